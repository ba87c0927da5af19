/*
 * Draws a square switch mark beside each editor line that has a switchable switch point. The mark
 * is filled with the colour of the point's first switch, or drawn as a dim outline when the point
 * is not switched. Hovering shows the switch values, and clicking opens a popup for editing them.
 * Painting, tooltips and clicks all map a y coordinate to a line index and ask the editor for that
 * line's switch point.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.margin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPopupMenu;

import ru.dorroria.xjob.flowVisual.FlowSwitchesList;
import ru.dorroria.xjob.flowVisual.SelectSwitchPanel;
import ru.dorroria.xjob.job.JobSwitch;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSEditor;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

public class JSSwitchPane extends JSAbstractMarginPane implements MouseMotionListener, MouseListener
{
	/**
	 * Side of the mark in pixels; the pane is 13 wide because drawRect with this size covers
	 * TICK_SIZE+1 pixels.
	 */
	final int TICK_SIZE = 12;

	public JSSwitchPane(JSEditor editor)
	{
		super(editor);
		this.width = 13;
		this.height = TICK_SIZE;
		setBackground(Color.WHITE);
		addMouseMotionListener(this);
		addMouseListener(this);
	}

	@Override
	protected void paint(Graphics g, int x, int y, int width, int height)
	{
		g.setColor( getBackground() );
		g.fillRect( x, y, width, height );
		
		int startLine = getLineIndex(y);//top of clip area
		if( startLine==-1 ) startLine = getLastLineIndex();
		int stopLine = getLineIndex(y+height);//bottom of clip area
		if( stopLine==-1 ) stopLine = getLastLineIndex();
		
		int lineHeight = getLineHeight();
		int shift = ( lineHeight - this.height ) / 2;
		for( int line=startLine; line<=stopLine; ++line ) {
			JSSwitchPoint sp = editor.getSwitchPointOnLine(line);
			if( sp != null && sp.isSwitchable() ) {
				if( sp.isSwitched() ) {
					// Only the first switch's value chooses the colour, while the tooltip lists
					// every switch.
					paintSwitchMark(g, sp.getSwitches().get(0).getValue(), 0, 3 + line*lineHeight + shift );
				} else {
					paintEmptySwitchMark(g, 0, 3 + line*lineHeight + shift );
				}
			}
		}
	}

	private void paintSwitchMark(Graphics g, short switchNum, int x, int y )
	{
		// Values outside 1..32 draw nothing at all, not even an outline, so such a switched point
		// shows an empty margin.
		if( switchNum<=0 || switchNum>32 )
			return;
		Color switchColor = FlowSwitchesList.getSwitchColor(switchNum);
		g.setColor( switchColor );
		g.fillRect( x, y, TICK_SIZE, TICK_SIZE );
		g.setColor( switchColor.darker() );
		g.drawRect( x, y, TICK_SIZE, TICK_SIZE );
		g.setColor( Color.BLACK );
		g.fillRect( x+3, y+5, 2, 4 ); // base of switch mark
		g.drawLine( x+8, y+3, x+5, y+6 ); // hook of switch mark
		g.drawLine( x+8, y+4, x+5, y+7 ); // hook of switch mark
	}

	private void paintEmptySwitchMark(Graphics g, int x, int y )
	{
		// Same outline and glyph as the coloured mark, but in dimmed dark grey and without a fill.
		g.setColor( JSTextColour.makeDim( Color.DARK_GRAY ) );
		g.drawRect( x, y, TICK_SIZE, TICK_SIZE );
		g.fillRect( x+3, y+5, 2, 4 ); // base of switch mark
		g.drawLine( x+8, y+3, x+5, y+6 ); // hook of switch mark
		g.drawLine( x+8, y+4, x+5, y+7 ); // hook of switch mark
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
		// Cleared first so that lines without a switchable point show no stale tooltip.
		setToolTipText(null);
		int line = getLineIndex(e.getY());
		if( line==-1 ) return;
		JSSwitchPoint sp = editor.getSwitchPointOnLine(line);
		if( sp == null) return;
		if( sp.isSwitchable() ) {
			StringBuilder text = new StringBuilder();
			if( sp.isSwitched() ) {
				// The GSL values of all switches are appended one after another, each trimmed.
				for( JobSwitch sw : sp.getSwitches() ) {
					text.append( sw.getJobGSLValue().toString().trim() );
				}
			} else {
				// An unswitched line gives the NO_SWITCHES text, a comma, a space and then the
				// CLICK_TO_EDIT text.
				text.append( Translator.translateJobEditor("NO_SWITCHES")).append(",");
			}
			text.append(" ").append( Translator.translateJobEditor("CLICK_TO_EDIT") );
		    setToolTipText( text.toString() );
		}
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		int line = getLineIndex(e.getY());
		if( line==-1 ) return;
		JSSwitchPoint sp = editor.getSwitchPointOnLine(line);
		if( sp == null) return;
		if( sp.isSwitchable() ) {
			// A new popup is built on each click; the selection panel receives the switch point's
			// owner and the menu itself.
			JPopupMenu menu = new JPopupMenu();
			menu.add( SelectSwitchPanel.getInstance(sp.getOwner(),menu));
			menu.show(this, e.getX(), e.getY());
		}
	}

	/**
	 * The empty handlers exist only to satisfy MouseListener; only clicks are handled.
	 */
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
