/*
 * Margin pane that draws one mark per line from that line's information provider. An error wins
 * over a warning, and a warning wins over a comment, so only the most severe mark is drawn. Lines
 * without a provider, or whose provider reports none of the three, stay blank. Moving the mouse
 * over a marked line sets the pane's tooltip to the provider's message.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.margin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSEditor;

/**
 * Margin pane marking the lines that carry an error, a warning or a comment
 */
public class JSInformationPane extends JSAbstractMarginPane implements MouseMotionListener
{
	/**
	 * Side of a mark in pixels. The pane width is MARK_SIZE + 3, which is 13, for marks drawn at x
	 * = 1.
	 */
	private static final int MARK_SIZE = 10;

	public JSInformationPane(JSEditor editor)
	{
		super(editor);
		this.width = MARK_SIZE + 3;
		this.height = MARK_SIZE;
		setBackground(Color.WHITE);
		addMouseMotionListener(this);
	}

	@Override
	protected void paint(Graphics g, int x, int y, int width, int height)
	{
		g.setColor( getBackground() );
		g.fillRect( x, y, width, height );
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int startLine = getLineIndex(y);//top of clip area
		if( startLine==-1 ) startLine = getLastLineIndex();
		int stopLine = getLineIndex(y+height);//bottom of clip area
		if( stopLine==-1 ) stopLine = getLastLineIndex();

		int lineHeight = getLineHeight();
		int shift = ( lineHeight - this.height ) / 2;
		for( int line = startLine; line <= stopLine; line++ ) {
			JSInformationProvider ip = editor.getInformationProviderOnLine(line);
			if( ip == null )
				continue;
			int top = 3 + line*lineHeight + shift;
			// The checks run in severity order, so a line that has both an error and a comment
			// shows only the error mark.
			if( ip.hasError() )
				paintErrorMark(g, 1, top);
			else if( ip.hasWarning() )
				paintWarningMark(g, 1, top);
			else if( ip.hasComment() )
				paintCommentMark(g, 1, top);
		}
	}

	// red disc with a white cross
	private void paintErrorMark(Graphics g, int x, int y)
	{
		g.setColor( Color.RED );
		g.fillOval( x, y, MARK_SIZE, MARK_SIZE );
		g.setColor( Color.WHITE );
		// The two diagonals run from (x+3, y+3) to (x+6, y+6) and the reverse, forming a cross
		// inside the 10-pixel disc.
		g.drawLine( x+3, y+3, x+MARK_SIZE-4, y+MARK_SIZE-4 );
		g.drawLine( x+MARK_SIZE-4, y+3, x+3, y+MARK_SIZE-4 );
	}

	// orange triangle with an exclamation mark
	private void paintWarningMark(Graphics g, int x, int y)
	{
		// Triangle corners: bottom left, top middle, bottom right of the mark square.
		int[] xs = { x, x+MARK_SIZE/2, x+MARK_SIZE };
		int[] ys = { y+MARK_SIZE, y, y+MARK_SIZE };
		g.setColor( Color.ORANGE );
		g.fillPolygon( xs, ys, 3 );
		g.setColor( Color.BLACK );
		g.drawLine( x+MARK_SIZE/2, y+3, x+MARK_SIZE/2, y+MARK_SIZE-4 );
		// A zero-length line draws a single pixel, which is the dot of the exclamation mark, at y
		// + 8.
		g.drawLine( x+MARK_SIZE/2, y+MARK_SIZE-2, x+MARK_SIZE/2, y+MARK_SIZE-2 );
	}

	// note sheet with two lines of text
	private void paintCommentMark(Graphics g, int x, int y)
	{
		// Pale yellow sheet drawn one pixel in from each side.
		g.setColor( new Color(255, 255, 200) );
		g.fillRect( x+1, y, MARK_SIZE-2, MARK_SIZE );
		g.setColor( Color.GRAY );
		g.drawRect( x+1, y, MARK_SIZE-2, MARK_SIZE );
		g.drawLine( x+3, y+3, x+MARK_SIZE-3, y+3 );
		g.drawLine( x+3, y+6, x+MARK_SIZE-3, y+6 );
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
		// The tooltip is cleared first, so lines past the end, lines without a provider and lines
		// without a mark show no tooltip.
		setToolTipText(null);
		int line = getLineIndex(e.getY());
		if( line==-1 ) return;
		JSInformationProvider ip = editor.getInformationProviderOnLine(line);
		if( ip == null )
			return;
		if( ip.hasError() || ip.hasWarning() || ip.hasComment() )
			setToolTipText( ip.getMessage() );
	}
}
