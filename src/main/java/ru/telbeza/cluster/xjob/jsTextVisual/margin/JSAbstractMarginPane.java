package ru.telbeza.cluster.xjob.jsTextVisual.margin;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSEditor;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;

/**
 * Base of the panes shown in the margin of the UI editor: one column of marks,
 * a mark per line of the text pane.
 */
public abstract class JSAbstractMarginPane extends JComponent
{
	/** The editor whose lines are marked */
	protected final JSEditor editor;
	/** Width of the pane */
	protected int width;
	/** Height of a mark */
	protected int height;

	protected JSAbstractMarginPane(JSEditor editor)
	{
		this.editor = editor;
		setOpaque(true);
	}

	/**
	 * Paints the marks of the given area of the pane
	 */
	protected abstract void paint(Graphics g, int x, int y, int width, int height);

	@Override
	protected void paintComponent(Graphics g)
	{
		Rectangle clip = g.getClipBounds();
		if( clip == null )
			clip = new Rectangle(0, 0, getWidth(), getHeight());
		paint(g, clip.x, clip.y, clip.width, clip.height);
	}

	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(width, editor.getPreferredHeight());
	}

	@Override
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	/**
	 * @return height of a text line of the editor
	 */
	protected int getLineHeight()
	{
		JSTextPane pane = editor.getTextEditor();
		try {
			if( pane.getDocument().getLength() > 0 ) {
				Rectangle r = pane.modelToView(0);
				if( r != null && r.height > 0 )
					return r.height;
			}
		} catch( BadLocationException e ) {}
		Font font = getFont() != null ? getFont() : pane.getFont();
		return getFontMetrics(font).getHeight();
	}

	/**
	 * @return the first line drawn at this vertical position, or -1 below the last line
	 */
	protected int getLineIndex(int y)
	{
		int lineHeight = getLineHeight();
		if( lineHeight <= 0 )
			return -1;
		int line = Math.max(0, (y - editor.getTextEditor().getInsets().top) / lineHeight);
		return line <= getLastLineIndex() ? line : -1;
	}

	/**
	 * @return index of the last line of the editor
	 */
	protected int getLastLineIndex()
	{
		return Math.max(0, editor.getLineCount() - 1);
	}
}
