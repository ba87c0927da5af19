/*
 * Paints an editor's text buffer line by line, and hosts the editor's context menu and an
 * auto-complete popup. paint draws in layers: current-line and selection backgrounds, then the
 * left edge line and column rules, then syntax-coloured text, and finally a box around the
 * matching bracket. Colours, font and anti-aliasing come from the GSLSyntaxFactory singleton, and
 * the three highlight colours are re-read on every paint. As a Scrollable view it scrolls by one
 * character or one line and sizes itself from the longest buffer line. Callers drive auto-complete
 * by calling showAutoCompleteWindow, filling it with setAutoCompleteList, then moving the
 * selection and reading getAutoCompleteValue.
 */
package ru.dorroria.xjob.visualizers.text;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import ru.dorroria.xjob.parser.GSLSyntaxAttribute;
import ru.dorroria.xjob.parser.GSLSyntaxFactory;
import ru.dorroria.xjob.parser.tree.NodeLeaf;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.dorroria.xjob.visualizers.text.buffer.Line;
import ru.dorroria.xjob.visualizers.text.buffer.Position;
import ru.telbeza.utils.Translator;

public class TextPane extends AbstractPane implements Scrollable {

	private final Color horizontalLineColor = new Color(214, 214, 214);
	private final Color rulesColor = new Color(240, 240, 240);
	/**
	 * Not final, because paint overwrites this and the next two colours with the factory's current
	 * values on every call; these initial values only hold until the first paint.
	 */
	private Color currentLineColor = new Color(232, 242, 254);
	private Color currentValueColor = new Color(220, 230, 240);
	private Color selectionColor = new Color(164, 223, 255);
	private final Color bracketColor = new Color(192, 192, 192);
	private final Caret caret;
	private final JPopupMenu popUpMenu;
	private final JPopupMenu autoCompleteWindow;
	private final JList autoCompleteList;
	/**
	 * Line and column passed to the last showAutoCompleteWindow call, kept so callers can tell
	 * where the completion was requested.
	 */
	private int autoCompleteLine = 0;
	private int autoCompletePos = 0;

	/**
	 * Only the actions whose label or enabled state showPopUpMenu changes are kept as fields; the
	 * others stay local once they are added to the menu.
	 */
	private final AbstractAction actionCUT;
	private final AbstractAction actionCOPY;
	private final AbstractAction actionPASTE;
	private final AbstractAction actionTOGGLE_CASE;
	private final AbstractAction actionSHOW_SELECTION;
	private final AbstractAction actionSHOW_CONTENT;

	public TextPane(Editor editor) {
		super(editor);
		setBackground(Color.WHITE);
		setForeground(Color.BLACK);
		caret = new Caret(this);
		setCursor(new Cursor(Cursor.TEXT_CURSOR));
		setFont(new Font(GSLSyntaxFactory.getInstance()
				.getEditorFontFamily(), GSLSyntaxFactory.getInstance()
				.getEditorFontStyle(), GSLSyntaxFactory.getInstance()
				.getEditorFontSize()));
		setDoubleBuffered(true);
		autoCompleteWindow = new JPopupMenu();
		Color autoCompleteColor = new Color(255, 255, 200);
		autoCompleteWindow.setBackground(autoCompleteColor);
		autoCompleteList = new JList();
		autoCompleteList.setBorder(new EmptyBorder(0, 0, 0, 0));
		autoCompleteList.setBackground( autoCompleteColor );
		autoCompleteList
				.setCellRenderer(new AutoCompleteCellRenderer());

		// The editor builds each action from a numeric id; the order of popUpMenu.add calls below
		// sets the menu order.
		actionCUT = editor
				.createPopUpMenuAction(4);
		actionCOPY = editor
				.createPopUpMenuAction(5);
		actionPASTE = editor
				.createPopUpMenuAction(6);
		AbstractAction actionCOMMENT_BLOCK = editor
				.createPopUpMenuAction(11);
		AbstractAction actionUNCOMMENT_BLOCK = editor
				.createPopUpMenuAction(12);
		actionTOGGLE_CASE = editor
				.createPopUpMenuAction(13);
		AbstractAction actionFIND = editor
				.createPopUpMenuAction(7);
		AbstractAction actionREPLACE = editor
				.createPopUpMenuAction(8);
		AbstractAction actionGOTOLINE = editor
				.createPopUpMenuAction(9);
		AbstractAction actionPRINT = editor
				.createPopUpMenuAction(14);
		actionSHOW_SELECTION = editor
				.createPopUpMenuAction(15);
		// created but not placed in the menu
		editor.createPopUpMenuAction(16);
		actionSHOW_CONTENT = editor
				.createPopUpMenuAction(0);

		popUpMenu = new JPopupMenu();

		popUpMenu.add(actionCUT);
		popUpMenu.add(actionCOPY);
		popUpMenu.add(actionPASTE);
		popUpMenu.add(actionCOMMENT_BLOCK);
		popUpMenu.add(actionUNCOMMENT_BLOCK);
		popUpMenu.add(actionTOGGLE_CASE);
		popUpMenu.addSeparator();
		popUpMenu.add(actionFIND);
		popUpMenu.add(actionREPLACE);
		popUpMenu.add(actionGOTOLINE);
		popUpMenu.addSeparator();
		popUpMenu.add(actionPRINT);
		popUpMenu.addSeparator();
		popUpMenu.add(actionSHOW_SELECTION);
		popUpMenu.addSeparator();
		popUpMenu.add(actionSHOW_CONTENT);

		// Wrapping the list in a scroll pane lets long candidate lists scroll inside the fixed
		// 200x300 popup.
		JScrollPane scroll = new JScrollPane(autoCompleteList);
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));

		autoCompleteWindow.add(scroll);

	}

	public void showAutoCompleteWindow(int line, int pos) {
		autoCompleteLine = line;
		autoCompletePos = pos;
		autoCompleteWindow.setLocation(getLocationOnScreen().x + pos
				* getFontWidth(), getLocationOnScreen().y
				+ (line + 1) * getLineHeight());
		autoCompleteWindow.setPreferredSize(new Dimension(200, 300));

		// A repeat call while the popup is open only updates the stored position and location and
		// does not show it again.
		if (!autoCompleteWindow.isVisible()) {
			autoCompleteWindow.setVisible(true);
		}
	}

	public int getAutoCompleteCurrentLine() {
		return autoCompleteLine;
	}

	public int getAutoCompleteCurrentPos() {
		return autoCompletePos;
	}

	/**
	 * The descriptions go to the renderer before the list data, and the renderer looks them up by
	 * the same row index, so desc needs an entry for every row of array.
	 */
	public void setAutoCompleteList(Object[] array, Object[] desc) {
		((AutoCompleteCellRenderer) (autoCompleteList.getCellRenderer()))
				.setListDesc(desc);
		autoCompleteList.setListData(array);
		selectAutoCompleteItem(0);
	}

	public void setAutoMouseListener(MouseListener listener) {
		autoCompleteList.addMouseListener(listener);
	}

	public void hideAutoCompleteWindow() {
		autoCompleteWindow.setVisible(false);
	}

	public boolean isAutoCompleteWindowVisible() {
		return autoCompleteWindow.isVisible();
	}

	
	/**
	 * The move is relative and clamped, with no wrap-around: from row 0 a move of -1 stays on row
	 * 0. With nothing selected the index is -1, so a move of +1 selects row 0.
	 */
	public void moveAutoCompleteSelection(int num) {
		selectAutoCompleteItem(autoCompleteList.getSelectedIndex() + num);
	}

	/**
	 * Out-of-range rows snap to the first or last row. On an empty list the size is 0, so pos
	 * becomes -1 and nothing is selected.
	 */
	public void selectAutoCompleteItem(int pos) {
		if (pos < 0)
			pos = 0;
		if (pos >= autoCompleteList.getModel().getSize())
			pos = autoCompleteList.getModel().getSize() - 1;
		if (pos < 0)
			return;
		autoCompleteList.setSelectedIndex(pos);
		autoCompleteList.scrollRectToVisible(autoCompleteList.getCellBounds(
				pos, pos));
	}

	/**
	 * Requires a selected row; with an empty list the selected index is -1.
	 */
	public String getAutoCompleteValue() {
		return autoCompleteList.getModel()
				.getElementAt(autoCompleteList.getSelectedIndex()).toString();
	}

	public void updateCaretPosition() {
		caret.update();
	}

	public void resetCaretStatus() {
		editor.resetCaretStatus();
	}

	/**
	 * The parse-selection action is relabelled by the job's auto-parse mode every time the menu
	 * opens. Cut, copy, toggle case and show content need a selection, paste needs clipboard
	 * content, and show selection also needs the job's dictionary.
	 */
	public void showPopUpMenu(int x, int y) {
		if (editor.getJob().isAutoParseMode()) {
			actionSHOW_SELECTION.putValue(Action.NAME, Translator
					.translateJobEditor("REPAIR_FACILITY"));
			actionSHOW_SELECTION.putValue(Action.SHORT_DESCRIPTION, Translator
					.translateJobEditor("REPAIR_FACILITY"));
		} else {
			actionSHOW_SELECTION.putValue(Action.NAME, Translator
					.translateJobEditor("PARSE_SELECTION..."));
			actionSHOW_SELECTION.putValue(Action.SHORT_DESCRIPTION, Translator
					.translateJobEditor("DISPLAY_SELECTION_AFTER_PARSE"));
		}
		actionCUT.setEnabled(editor.getBuffer().hasSelection());
		actionCOPY.setEnabled(editor.getBuffer().hasSelection());
		actionPASTE.setEnabled(editor.hasClipboard());
		actionTOGGLE_CASE.setEnabled(editor.getBuffer().hasSelection());
		actionSHOW_CONTENT.setEnabled(editor.getBuffer().hasSelection());
		actionSHOW_SELECTION.setEnabled(editor.getBuffer().hasSelection()
				&& editor.getJob().getDict() != null);
		popUpMenu.show(this, x, y);
	}

	@Override
	protected void paint(Graphics g, int x, int y, int width, int height) {
		if (GSLSyntaxFactory.getInstance().getEditorFontAntiAlias()) {
			((Graphics2D) g).setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
		}
		currentLineColor = GSLSyntaxFactory.getInstance().getHightlightColor();
		currentValueColor = GSLSyntaxFactory.getInstance()
				.getValueHightlightColor();
		selectionColor = GSLSyntaxFactory.getInstance().getSelectionColor();
		g.setColor(getBackground());
		g.fillRect(x, y, width, height);
		g.setFont(getFont());
		g.setColor(getForeground());
		int startLine = getLineIndex(y);
		if (startLine == -1)
			startLine = getLastLineIndex();
		int stopLine = getLineIndex(y + height);
		if (stopLine == -1)
			stopLine = getLastLineIndex();
		if (startLine > 0)
			startLine--;
		if (stopLine < getLastLineIndex())
			stopLine++;
		int index;
		for (index = startLine; index <= stopLine; index++) {
			drawCurrentLineBackground(index, g, x, y, width, height);
			drawSelectionBackground(index, g, x, y, width, height);
		}
		drawLine(g, x, y, width, height);
		drawRules(g, x, y, width, height);
		for (index = startLine; index <= stopLine; index++) {
			drawText(index, g, x, y, width, height);
		}
		drawBracket(g, x, y, width, height);
	}

	/**
	 * Same line range and layering as paint, but without current-line, selection or bracket marks.
	 * The highlight colours are not refreshed from the factory here.
	 */
	protected void print(Graphics g, int x, int y, int width, int height) {
		if (GSLSyntaxFactory.getInstance().getEditorFontAntiAlias()) {
			((Graphics2D) g).setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
		}
		g.setColor(getBackground());
		g.fillRect(x, y, width, height);
		g.setFont(getFont());
		g.setColor(getForeground());
		int startLine = getLineIndex(y);
		if (startLine == -1)
			startLine = getLastLineIndex();
		int stopLine = getLineIndex(y + height);
		if (stopLine == -1)
			stopLine = getLastLineIndex();
		if (startLine > 0)
			startLine--;
		if (stopLine < getLastLineIndex())
			stopLine++;
		drawLine(g, x, y, width, height);
		drawRules(g, x, y, width, height);
		for (int index = startLine; index <= stopLine; index++) {
			drawText(index, g, x, y, width, height);
		}
	}

	/**
	 * Width is 1 px for the text's left offset, plus the pixel width of the longest line, plus one
	 * character of room for a trailing caret. Height is one line height per buffer line plus 1.
	 * For example, a 40-character longest line at 7 px and 100 lines at 16 px give 288 x 1601.
	 */
	public Dimension getPreferredSize() {
		if (null == getBuffer() || null == getBuffer().getLineWithMaxLength()) {
			return new Dimension(0, 0);
		}
		return new Dimension(1 + getFontMetrics(getFont()).stringWidth(
				getBuffer().getLineWithMaxLength().getText())
				+ getFontWidth(), getLineHeight() * getBuffer().size() + 1);
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	/**
	 * A block scroll moves one whole visible page along the given axis.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		switch (orientation) {
		case SwingConstants.HORIZONTAL:
			return visibleRect.width;
		case SwingConstants.VERTICAL:
			return visibleRect.height;
		default:
			throw new IllegalArgumentException("Invalid orientation: "
					+ orientation);
		}
	}

	/**
	 * A unit scroll moves one character horizontally or one line vertically.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		switch (orientation) {
		case SwingConstants.HORIZONTAL:
			return getFontWidth();
		case SwingConstants.VERTICAL:
			return getLineHeight();
		default:
			throw new IllegalArgumentException("Invalid orientation: "
					+ orientation);
		}
	}

	/**
	 * When the viewport is taller than the text, the pane stretches to fill it so its background
	 * covers the empty area; otherwise scrolling takes over.
	 */
	public boolean getScrollableTracksViewportHeight() {
		Component parent = getParent();
		if (parent instanceof JViewport) {
			return (parent.getHeight() > getPreferredSize().height);
		}
		return false;
	}

	public boolean getScrollableTracksViewportWidth() {
		Component parent = getParent();
		if (parent instanceof JViewport) {
			return (parent.getWidth() > getPreferredSize().width);
		}
		return false;
	}

	/**
	 * revalidate comes first so the preferred size reflects newly added text before scrolling. The
	 * target rectangle starts at the pixel width of the caret line's text before the caret and is
	 * one character wide and one line plus 2 px tall. Any exception while building it ends the
	 * call without scrolling.
	 */
	void scroll() {
		try {
			revalidate();
			Position position = getBuffer().getCurrentPosition();
			scrollRectToVisible(new Rectangle(getFontMetrics(getFont())
					.stringWidth(getBuffer().getLine(position.getLineIndex())
							.getSubstring(0, position.getShift())),
					getLineHeight() * position.getLineIndex(), getFontWidth(),
					getLineHeight() + 2));
		} catch (Exception e) {
		}
	}

	/**
	 * revalidate updates the size before scrolling, so a rectangle past the old end can still be
	 * reached.
	 */
	void scroll(Rectangle rectangle) {
		revalidate();
		scrollRectToVisible(rectangle);
	}

	/**
	 * The 1 px left edge line is drawn only when the clip's left edge equals the viewport's scroll
	 * position, i.e. when the repainted area starts at the visible left edge. Without a viewport
	 * this means x == 0.
	 */
	private void drawLine(Graphics g, int x, int y, int width, int height) {
		Component parent = getParent();
		Point point;
		if (parent instanceof JViewport) {
			point = ((JViewport) parent).getViewPosition();
		} else
			point = new Point(0, 0);
		if (point.x != x)
			return;
		g.setColor(horizontalLineColor);
		g.fillRect(x, y, 1, height);
	}

	/**
	 * A line inside any highlight mark gets a full-width band. A second, value-coloured band then
	 * covers the sub-highlight range, which is skipped in multi-selection. It runs from the start
	 * column on its first line to the stop column on its last line, and across the full clip on
	 * lines in between. For example, a single line with columns 3 to 7 at 8 px and clip x 0 gives
	 * x1 = 24 and width 56 - 24 = 32.
	 */
	private void drawCurrentLineBackground(int index, Graphics g, int x, int y,
			int width, int height) {
		boolean hit = false;
		for (Buffer.Mark m : getBuffer().getHighlights()) {
			if (index >= m.getStart() && index <= m.getStop())
				hit = true;
		}
		if (!hit)
			return;
		g.setColor(currentLineColor);
		g.fillRect(x, index * getLineHeight(), width, getLineHeight() + 2);
		g.setColor(getForeground());
		final int startLine = getBuffer().getSubHighlightStartLine();
		final int startPos = getBuffer().getSubHighlightStartPos();
		final int stopLine = getBuffer().getSubHighlightStopLine();
		final int stopPos = getBuffer().getSubHighlightStopPos();
		if (index < startLine || index > stopLine
				|| getBuffer().isMultiSelection()) {
			return;
		}
		int x1 = Math.max(x, startPos * getFontWidth());
		if (index > startLine) {
			x1 = x;
		}
		int y1 = index * getLineHeight();
		int x2 = Math.min(x + width, stopPos * getFontWidth()) - x1;
		if (index < stopLine) {
			x2 = width;
		}
		int y2 = getLineHeight() + 2;
		g.setColor(currentValueColor);
		g.fillRect(x1, y1, x2, y2);
		g.setColor(getForeground());
	}

	/**
	 * Faint one-pixel vertical guides sit at fixed character columns, and a darker one sits at
	 * column 80. They are placed at column * font width, without the 1 px text offset.
	 */
	private void drawRules(Graphics g, int x, int y, int width, int height) {
		int fw = getFontWidth();
		g.setColor(rulesColor);
		g.fillRect(8 * fw, y, 1, height);
		g.fillRect(10 * fw, y, 1, height);
		g.fillRect(11 * fw, y, 1, height);
		g.fillRect(13 * fw, y, 1, height);
		g.fillRect(14 * fw, y, 1, height);
		g.fillRect(16 * fw, y, 1, height);
		g.fillRect(19 * fw, y, 1, height);
		g.fillRect(21 * fw, y, 1, height);
		g.fillRect(22 * fw, y, 1, height);
		g.fillRect(24 * fw, y, 1, height);
		g.fillRect(30 * fw, y, 1, height);
		g.setPaintMode();
		g.setColor(rulesColor.darker());
		g.fillRect(80 * fw, y, 1, height);
	}

	/**
	 * In multi-selection the first line is filled from its start column to the right of the clip,
	 * the last line from the clip's left edge to its stop column, and lines between across the
	 * full width. Otherwise each line uses its own start and stop columns from the buffer. For
	 * example, columns 2 to 5 at 8 px fill from x 17 with width 24.
	 */
	private void drawSelectionBackground(int index, Graphics g, int x, int y,
			int width, int height) {
		if (!getBuffer().hasSelection(index))
			return;
		g.setColor(selectionColor);
		int startLineIndex;
		int stopLineIndex;
		int startIndex;
		int stopIndex;
		if (getBuffer().isMultiSelection()) {
			startLineIndex = getBuffer().getSelectionStartLineIndex();
			stopLineIndex = getBuffer().getSelectionStopLineIndex();
			if (index == startLineIndex) {
				startIndex = getBuffer().getSelectionStartIndex(index);
				int sx = 1 + startIndex * getFontWidth();
				g.fillRect(Math.max(sx, x), index * getLineHeight(), width,
						getLineHeight() + 2);
			} else if (index == stopLineIndex) {
				stopIndex = getBuffer().getSelectionStopIndex(index);
				// The width is measured from the clip's left edge, so a stop column left of the
				// clip gives sw <= 0 and nothing is drawn.
				int sw = 1 + stopIndex * getFontWidth() - x;
				if (sw > 0)
					g.fillRect(x, index * getLineHeight(), sw,
							getLineHeight() + 2);
			} else {
				g.fillRect(x, index * getLineHeight(), width,
						getLineHeight() + 2);
			}
		} else {
			startIndex = getBuffer().getSelectionStartIndex(index);
			stopIndex = getBuffer().getSelectionStopIndex(index);
			int sx = 1 + startIndex * getFontWidth();
			int sw = (stopIndex - startIndex) * getFontWidth();
			g.fillRect(sx, index * getLineHeight(), sw, getLineHeight() + 2);
		}
		g.setColor(getForeground());
	}

	private void drawText(int index, Graphics g, int x, int y, int width,
			int height) {
		Line line = getLineByIndex(index);
		if (line == null)
			return;
		String text = line.getText();
		// Only columns in the clip are visited, from the column at x to one past the right edge,
		// capped at the text length.
		int pos = x / getFontWidth();
		int len = Math.min(((x + width) / getFontWidth()) + 1, text.length());

		while (pos < len) {
			// An attribute from the editor's position lookup wins. If there is none, and the job
			// is not in auto-parse mode, the editor is asked again with the line text. If there is
			// still no attribute, a single character is drawn in the default colour and the loop
			// advances by one.
			GSLSyntaxAttribute attr = getEditor().getAttribute(index,
					pos);
			if (attr == null) {
				if (!editor.getJob().isAutoParseMode()) {
					attr = getEditor().getAttribute(text,
							index, pos);
					if (attr == null) {
						g.setColor(getForeground());
						if (pos >= 0)
							g.drawString(text.substring(pos, pos + 1), 1 + pos
									* getFontWidth(), getLineAscent() + index
									* getLineHeight());
						pos++;
						continue;
					} else {
						g.setFont(attr.font);
						g.setColor(attr.color);

						final int stop;

						// A run spanning several lines stops at attr.stopPos only on its last
						// line; on earlier lines it covers the rest of the visible columns. The
						// loop then jumps pos to stop, so each attribute must end after pos for
						// the loop to advance.
						if (attr.startLine != attr.stopLine) {
							if (attr.stopLine == index) {
								stop = attr.stopPos;
							} else {
								stop = len;
							}
						} else {
							stop = attr.stopPos;
						}

						if (pos >= 0 && stop >= 0)
							g.drawString(
									text.substring(pos, Math.min(stop, text
											.length())), 1 + pos
											* getFontWidth(), getLineAscent()
											+ index * getLineHeight());
						pos = stop;
						continue;
					}
				} else {
					g.setColor(getForeground());
					if (pos >= 0)
						g.drawString(text.substring(pos, pos + 1), 1 + pos
								* getFontWidth(), getLineAscent() + index
								* getLineHeight());
					pos++;
					continue;
				}
			} else {

				final int stop;
				
				if (attr.startLine != attr.stopLine) {
					if (attr.stopLine == index) {
						stop = attr.stopPos;
					} else {
						stop = len;
					}
				} else {
					stop = attr.stopPos;
				}

				// The current font is saved and restored after the run, so an attribute font does
				// not carry over to the following characters.
				Font font = g.getFont();
				if (attr.font != null) {
					g.setFont(attr.font);
				}

				// Errors are underlined in red and warnings in a dark yellow. x, y and width are
				// reused here as scratch values; pos and len were already computed from the
				// originals, so later iterations are unaffected.
				if (attr.error || attr.warning) {

					if (attr.error)
						g.setColor(Color.RED);
					else
						g.setColor(new Color(200, 200, 0));

					// wavy underline beneath the marked range
					x = 1 + pos * getFontWidth();
					y = (index + 1) * getLineHeight() - 1;
					width = getFontWidth()
							* (Math.min(stop, text.length()) - pos);

					// Each 2 px step draws an up stroke and a down stroke, forming a zigzag across
					// the run's width.
					for (int i = 0; i < width; i += 2) {
						g.drawLine(x + i, y, x + i + 1, y - 1);
						g.drawLine(x + i + 1, y - 1, x + i + 2, y);
					}

				}

				g.setColor(attr.color);
				g.drawString(text.substring(pos, Math.min(stop, text.length())),
						1 + pos * getFontWidth(), getLineAscent() + index
								* getLineHeight());

				if (attr.font != null) {
					g.setFont(font);
				}

				pos = stop;
			}

		}

		g.setColor(getForeground());
	}

	/**
	 * Looks at the character just before the caret; at column 0 shift is -1 and nothing is drawn.
	 * For '(' the parse leaf's parent is searched for its right part and the ')' inside it, and
	 * for ')' the left part and '('. A box is then drawn around that bracket. Any exception while
	 * resolving the leaf ends the call without a box.
	 */
	private void drawBracket(Graphics g, int x, int y, int width, int height) {
		try {

			Buffer buffer = getBuffer();
			Position position = buffer.getCurrentPosition();
			final int line = position.getLineIndex();
			int shift = position.getShift() - 1;
			if (shift < 0)
				return;
			char c = buffer.getLine(line).charAt(shift);
			if (c != '(' && c != ')')
				return;

			NodeLeaf leaf = null;

			switch (c) {
			case '(':
				leaf = (NodeLeaf) buffer.getLeaf(line, shift).parent().find(
						NodeRightPart.class);
				shift = leaf.getValue().indexOf(')');
				break;
			case ')':
				leaf = (NodeLeaf) buffer.getLeaf(line, shift).parent().find(
						NodeLeftPart.class);
				shift = leaf.getValue().indexOf('(');
				break;
			}

			if (shift == -1)
				return;

			FontMetrics metrics = getEditor().getFontMetrics(
					getEditor().getFont());

			// The box x is the pixel width of the leaf's line up to the bracket column, measured
			// with the editor's font metrics. Its y is the leaf's start line times the metrics
			// height.
			int x1 = metrics.stringWidth(buffer.getLine(leaf.getStartLine())
					.getText()
					.substring(0, leaf.getStartPosition() + shift));
			int y1 = leaf.getStartLine() * metrics.getHeight();
			g.setColor(bracketColor);
			g.drawRect(x1 + 1, y1, metrics.charWidth(')'), metrics.getHeight() + 1);

		} catch (Exception e) {
		}

	}

	/**
	 * Shows each candidate's text with its description, taken from the desc array at the same row
	 * index, as a tooltip.
	 */
	private static class AutoCompleteCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 3337105208630263656L;
		/**
		 * Starts true, so setBackground calls made after construction but before the first cell is
		 * rendered are ignored. The first render clears it for good, and from then on the
		 * superclass's selected and unselected backgrounds apply.
		 */
		private boolean backgroundLock = true;
		private Object[] desc_;

		public AutoCompleteCellRenderer() {
			setOpaque(true);
			Dimension rect = new Dimension(500, 25);
			rect.height = getFontMetrics(getFont()).getHeight() + 2;
		}

		public void setListDesc(Object[] desc) {
			desc_ = desc;
		}

		public void setBackground(Color color) {
			if (!backgroundLock)
				super.setBackground(color);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			backgroundLock = false;
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			if (value == null) {
				setText("");
			} else {
				// Only a non-empty value with a non-null description at its index gets a tooltip.
				if (!value.toString().equals("") && desc_ != null
						&& desc_[index] != null) {
					setToolTipText(desc_[index].toString());
				}

				setText(value.toString());
			}
			return this;
		}

	}

}
