/*
 * Margin pane that draws a plus or minus box on each line whose folding point reports itself
 * unfoldable. Painting and the mouse handlers both find the point through
 * editor.getFoldingPointOnLine. The line is taken from the y position by the base class. Hovering
 * over a box shows a hand cursor, and clicking it toggles the fold and repaints the pane.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.margin;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSEditor;

/**
 * Margin pane with the fold/unfold boxes of the foldable lines: a click toggles the fold
 */
public class JSFoldingPane extends JSAbstractMarginPane implements MouseMotionListener, MouseListener
{
	/**
	 * Side of the box in pixels. The pane width is BOX_SIZE + 4, which is 12, leaving 2 pixels on
	 * each side of the box drawn at x = 2.
	 */
	final int BOX_SIZE = 8;

	public JSFoldingPane(JSEditor editor)
	{
		super(editor);
		this.width = BOX_SIZE + 4;
		this.height = BOX_SIZE;
		setBackground(Color.WHITE);
		addMouseMotionListener(this);
		addMouseListener(this);
	}

	@Override
	protected void paint(Graphics g, int x, int y, int width, int height)
	{
		g.setColor( getBackground() );
		g.fillRect( x, y, width, height );

		// Clip edges below the last line give -1 and are clamped to the last line, so the bottom
		// lines still repaint.
		int startLine = getLineIndex(y);//top of clip area
		if( startLine==-1 ) startLine = getLastLineIndex();
		int stopLine = getLineIndex(y+height);//bottom of clip area
		if( stopLine==-1 ) stopLine = getLastLineIndex();

		int lineHeight = getLineHeight();
		int shift = ( lineHeight - this.height ) / 2;
		for( int line=startLine; line<=stopLine; ++line ) {
			JSFoldingPoint fp = editor.getFoldingPointOnLine(line);
			if( fp != null && fp.isUnfoldable() )
				paintBox(g, 2, 3 + line*lineHeight + shift, fp.isUnfolded());
		}
	}

	// box with a minus (unfolded) or a plus (folded)
	private void paintBox(Graphics g, int x, int y, boolean unfolded)
	{
		g.setColor( Color.WHITE );
		g.fillRect( x, y, BOX_SIZE, BOX_SIZE );
		g.setColor( Color.GRAY );
		// drawRect covers width + 1 pixels, so the grey border frames the filled 8x8 square as a
		// 9x9 outline.
		g.drawRect( x, y, BOX_SIZE, BOX_SIZE );
		g.setColor( Color.BLACK );
		// The horizontal stroke gives a minus. The vertical stroke is added only when the point is
		// folded, turning it into a plus.
		g.drawLine( x+2, y+BOX_SIZE/2, x+BOX_SIZE-2, y+BOX_SIZE/2 );
		if( !unfolded )
			g.drawLine( x+BOX_SIZE/2, y+2, x+BOX_SIZE/2, y+BOX_SIZE-2 );
	}

	/**
	 * Shared by mouseMoved and mouseClicked, so the hand cursor appears exactly where a click
	 * would toggle. Returns null below the last line or where no unfoldable point exists.
	 */
	private JSFoldingPoint getFoldingPoint(MouseEvent e)
	{
		int line = getLineIndex(e.getY());
		if( line==-1 ) return null;
		JSFoldingPoint fp = editor.getFoldingPointOnLine(line);
		return fp != null && fp.isUnfoldable() ? fp : null;
	}

	/**
	 * Event processing for events of mouse actions in the margin
	 * 
	 * @param e    The action as MouseEvent
	 */

	@Override
	public void mouseDragged(MouseEvent e)
	{
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		JSFoldingPoint fp = getFoldingPoint(e);
		setCursor( fp == null ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		JSFoldingPoint fp = getFoldingPoint(e);
		if( fp != null ) {
			fp.toggleFolded();
			// Only this pane is repainted here. Redrawing the folded text is left to the folding
			// point.
			repaint();
		}
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}
}
