/*
 * Measures, paints, hit-tests and edits comment boxes on a flow layout. The renderer text area is
 * never added to the layout and is reused to lay out and draw every box that is not being edited.
 * The editor text area is added to the layout as a live component for the one box in edit mode.
 * Typed text is copied back into that box and committed to the undo manager. When the editor loses
 * focus, editing ends, a comment left empty is deleted, and the editor is detached. Fonts are
 * cached by point size, clamped to 6..48.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.undo.JobUndoManager;

class CommentBoxView {
	/**
	 * Font sizes outside this range are clamped in getFont, and the cache array is sized by the
	 * maximum.
	 */
	static final int MIN_FONT_SIZE = 6;
	static final int MAX_FONT_SIZE = 48;

	/**
	 * Size of the resize handle on the right edge of the selected box, centred vertically;
	 * isPointInHandle uses the same geometry.
	 */
	static final int HANDLE_WIDTH = 5;
	static final int HANDLE_HEIGHT = 10;
	static final Border SELECTION_BORDER = BorderFactory.createLineBorder(Color.GRAY);
	/**
	 * One empty pixel on each side matches the one-pixel line border, so selecting a box neither
	 * shifts nor rewraps its text.
	 */
	static final Border USUAL_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);

	/**
	 * Компонент, используемый для отрисовки комментария.
	 */
	private final JTextArea renderer;
	/**
	 * Live component placed into the layout while a box is edited; its document listener pushes
	 * every change back into editedCommentBox.
	 */
	private final JTextArea editor;
	/**
	 * Cache indexed directly by point size, so slots below MIN_FONT_SIZE stay null.
	 */
	private final Font[] fonts;
	private JobCommentBox selectedCommentBox;
	/**
	 * Комментарий в режиме редактирования.
	 */
	private JobCommentBox editedCommentBox;

	CommentBoxView() {
		editedCommentBox = null;
		selectedCommentBox = null;

		renderer = new JTextArea();
		renderer.setOpaque(false);
		renderer.setLineWrap(true);
		renderer.setWrapStyleWord(true);

		editor = new JTextArea();
		editor.setOpaque(false);
		editor.setLineWrap(true);
		editor.setWrapStyleWord(true);
		editor.setBorder(SELECTION_BORDER);
		editor.getDocument().addDocumentListener(new EditorDocumentListener());

		// MAX_FONT_SIZE + 1 slots so that index 48 is valid.
		fonts = new Font[MAX_FONT_SIZE + 1];
		Arrays.fill(fonts, null);
	}

	/**
	 * Получает высоту комментария при условии, что его текущая ширина установлена верно.
	 * 
	 * @param commentBox
	 *            Комментарий.
	 * @return Высота комментария в пикселях.
	 */
	int getHeight(JobCommentBox commentBox) {
		// The width is set before the text, so the preferred height reflects word wrapping at the
		// box width.
		putCommentIntoTextArea(commentBox, renderer);
		return calculateHeight();
	}

	/**
	 * Получает максимальное значение ширины комментария, при условии, что он не разрывается на строки.
	 * 
	 * @param commentBox
	 *            Комментарий.
	 * @return Максимальное значение ширины комментария в пикселях.
	 */
	int getMaxWidth(JobCommentBox commentBox) {
		// Each row is measured in the box's clamped font without wrapping; e.g. rows of 40 and 75
		// pixels give 75 + 2 + 3 = 80.
		int maxWidth = 0;
		// разбор текста комментария на отдельные строки
		String[] rows = commentBox.getText().split("\\n");
		FontMetrics metrics = renderer.getFontMetrics(getFont(commentBox.getFontSize()));
		for (int i = 0; i < rows.length; i++) {
			int width = metrics.stringWidth(rows[i]);
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		return maxWidth + 2 /* border */+ 3 /* margin */;
	}

	void paint(Graphics2D g2, JobCommentBox commentBox, int x, int y) {
		// The box in edit mode is shown by the live editor component, so painting it here too
		// would draw its text twice.
		if (commentBox == editedCommentBox) {
			return;
		}
		putCommentIntoTextArea(commentBox, renderer);
		renderer.setSize(commentBox.getWidth(), calculateHeight());
		// The renderer has no parent component, so the graphics origin is moved to (x, y) and
		// restored instead of positioning the component.
		g2.translate(x, y);
		renderer.setLocation(0, 0);
		renderer.paint(g2);
		g2.translate(-x, -y);

		if (commentBox == selectedCommentBox) {
			// The handle starts three pixels left of the right edge and is centred vertically;
			// e.g. width 100 and height 40 at (10, 20) put it at (107, 35).
			int handleX = x + renderer.getWidth() - 2 /* border */- 1 /* once pixel */;
			int handleY = y + (renderer.getHeight() - HANDLE_HEIGHT) / 2;
			g2.setColor(Color.GRAY);
			g2.drawRect(handleX, handleY, HANDLE_WIDTH, HANDLE_HEIGHT);
			g2.fillRect(handleX, handleY, HANDLE_WIDTH, HANDLE_HEIGHT);
		}
	}

	JobCommentBox getSelectedCommentBox() {
		return selectedCommentBox;
	}

	void setSelectedCommentBox(JobCommentBox commentBox) {
		selectedCommentBox = commentBox;
	}

	boolean isEditing() {
		return editedCommentBox != null;
	}

	/**
	 * Rebuilds the rectangle that paint draws, but from layout coordinates; both ends are
	 * inclusive.
	 */
	boolean isPointInHandle(Point point, JobCommentBox commentBox, FlowLayoutView layoutView) {
		int height = getHeight(commentBox);
		int handleX = layoutView.getX(commentBox.getX()) + commentBox.getWidth() - 2 /* border */- 1 /* once pixel */;
		int handleY = layoutView.getY(commentBox.getY()) + (height - HANDLE_HEIGHT) / 2;
		return point.x >= handleX && point.y >= handleY && point.x <= handleX + HANDLE_WIDTH && point.y <= handleY
				+ HANDLE_HEIGHT;
	}

	boolean isPointInBox(Point point, JobCommentBox commentBox, FlowLayoutView layoutView) {
		int x = layoutView.getX(commentBox.getX());
		int y = layoutView.getY(commentBox.getY());
		// Cheap bounds checks come before getHeight, which lays out the text again; the right
		// limit reaches three pixels past the width so the handle can be hit.
		if (point.x < x || point.y < y || point.x > x + commentBox.getWidth() + 2 /* border */+ 1 /* once pixel */) {
			return false;
		}
		int height = getHeight(commentBox);
		if (point.y > y + height) {
			return false;
		}
		// Inside the text width counts as a hit; the strip past the right edge counts only on the
		// handle.
		if (point.x < x + commentBox.getWidth()) {
			return true;
		}
		return isPointInHandle(point, commentBox, layoutView);
	}

	void viewCommentEditor(final JobCommentBox commentBox, final FlowLayoutView layoutView, final Point point) {
		// The editor is shared, so it is first taken out of whatever parent holds it from an
		// earlier edit.
		if (editor.getParent() != null) {
			Container parent = editor.getParent();
			parent.remove(editor);
			parent.repaint();
		}
		putCommentIntoTextArea(commentBox, editor);
		// Set before the repaint so that paint skips this box from now on.
		editedCommentBox = commentBox;
		editor.setSize(commentBox.getWidth(), calculateHeight());
		int x = layoutView.getX(commentBox.getX());
		int y = layoutView.getY(commentBox.getY());
		editor.setLocation(x, y);
		layoutView.add(editor);
		editor.requestFocus();

		// A new listener is added for each edit; it removes itself when focus is lost.
		editor.addFocusListener(new EditorFocusListener(layoutView, editor));

		layoutView.validate();
		layoutView.repaint();

		// Deferred until the editor is laid out, so the click point, converted from layout to
		// editor coordinates, can be mapped to a caret position.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				int index = editor.viewToModel(SwingUtilities.convertPoint(layoutView, point, editor));
				editor.setCaretPosition(index);
			}
		});
	}

	/**
	 * A placeholder height is given with the width so that wrapping happens at the box width when
	 * the preferred size is asked for; the border follows selection.
	 */
	private void putCommentIntoTextArea(JobCommentBox commentBox, JTextArea commentTextArea) {
		commentTextArea.setFont(getFont(commentBox.getFontSize()));
		commentTextArea.setSize(commentBox.getWidth(), 10);
		commentTextArea.setText(commentBox.getText());
		if (commentBox == selectedCommentBox) {
			commentTextArea.setBorder(SELECTION_BORDER);
		} else {
			commentTextArea.setBorder(USUAL_BORDER);
		}
	}

	/**
	 * Preferred height of the renderer at its current width and text.
	 */
	private int calculateHeight() {
		return renderer.getPreferredSize().height;
	}

	/**
	 * e.g. size 60 returns the cached 48-point font and size 3 the 6-point one; each size is
	 * created once.
	 */
	private Font getFont(int size) {
		if (size < MIN_FONT_SIZE) {
			size = MIN_FONT_SIZE;
		} else if (size > MAX_FONT_SIZE) {
			size = MAX_FONT_SIZE;
		}
		if (fonts[size] == null) {
			fonts[size] = new Font("Dialog", Font.PLAIN, size);
		}
		return fonts[size];
	}

	private class EditorFocusListener implements FocusListener {
		private final FlowLayoutView layoutView;
		private final JTextArea editor;

		EditorFocusListener(FlowLayoutView layoutView, JTextArea editor) {
			this.editor = editor;
			this.layoutView = layoutView;
		}

		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			// An edit that ends with empty text deletes the comment from its parent, whether a
			// module or the job, and records the deletion as an undo step.
			if (editedCommentBox.getText().equals("")) {
				if (editedCommentBox.getParent() instanceof JobModule) {
					((JobModule) editedCommentBox.getParent()).removeComment(editedCommentBox);
				} else if (editedCommentBox.getParent() instanceof Job) {
					((Job) editedCommentBox.getParent()).removeComment(editedCommentBox);
				}
				JobUndoManager.getInstance().commit(layoutView.getJob(), FlowJobViewFactory.class);
			}

			// Pending updateComment runnables check this field and return, so no text is written
			// after editing ends.
			editedCommentBox = null;
			editor.removeFocusListener(this);
			// Detached only if still inside this layout; the repaint lets the renderer draw the
			// box again.
			if (editor.getParent() == layoutView) {
				layoutView.remove(editor);
				layoutView.repaint();
			}
		}
	}

	class EditorDocumentListener implements DocumentListener {
		/**
		 * Runs later on the event thread, after the document change is complete. It grows the
		 * editor to its preferred size, copies the text into the box and commits one undo step for
		 * each insert or removal.
		 */
		public void updateComment() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (editedCommentBox == null) {
						// редактирование комментария уже завершено
						return;
					}
					editor.setSize(editor.getPreferredSize());
					editedCommentBox.setText(editor.getText());
					JobUndoManager.getInstance().commit(editedCommentBox.getJob(), FlowJobViewFactory.class);
				}
			});
		}

		public void insertUpdate(DocumentEvent e) {
			updateComment();
		}

		public void removeUpdate(DocumentEvent e) {
			updateComment();
		}

		/**
		 * Attribute changes leave the plain text unchanged, so they are ignored.
		 */
		public void changedUpdate(DocumentEvent e) {
		}
	}
}
