/*
 * Paints an icon beside each visible editor line, chosen by the status string of that line's
 * information provider, and shows the patch name as a tooltip when the pointer rests on such a
 * line. paint turns the clip rectangle into a range of line indices through the inherited line
 * lookup and asks the editor for each line's provider. mouseMoved does the same lookup for a
 * single y coordinate. The pane's size is taken from the OK icon.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.margin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import ru.dorroria.gui.resources.ResourceManager;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSEditor;
import ru.telbeza.cluster.xjob.jsTextVisual.visual.JSTextModule;

public class JSPatchInformationPane extends JSAbstractMarginPane implements MouseMotionListener
{
	public JSPatchInformationPane(JSEditor editor)
	{
		super(editor);
		// Width and height can only grow here, so a larger size set by the superclass is kept; if
		// the width is still 0 afterwards, the pane is hidden.
		this.width = Math.max(this.width, ResourceManager.PATCH_OK_16.getIconWidth());
		this.height = Math.max(this.height, ResourceManager.PATCH_OK_16.getIconHeight());
		if( this.width == 0 ) 
			this.setVisible(false);
		
		setBackground(Color.WHITE);
		addMouseMotionListener(this);
	}

	/**
	 * Statuses other than OK, OBS and BAD draw nothing, which is why the incomplete-switch warning
	 * is suppressed.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	protected void paint(Graphics g, int x, int y, int width, int height)
	{
		g.setColor( getBackground() );
		g.fillRect( x, y, width, height );
		
		int startLine = getLineIndex(y);//top of clip area
		// A -1 result is replaced by the last line index, so the loop still runs up to the end of
		// the text instead of being skipped.
		if( startLine==-1 ) startLine = getLastLineIndex();
		int stopLine = getLineIndex(y+height);//bottom of clip area
		if( stopLine==-1 ) stopLine = getLastLineIndex();
		
		int lineHeight = getLineHeight();
		// Centres the icon vertically, e.g. lineHeight 20 and icon height 16 give shift 2; the
		// constant 3 in the draw y is a fixed extra offset on top.
		int shift = ( lineHeight - this.height ) / 2;
		for( int line = startLine; line <= stopLine; line++ ) {
			// Lines with no provider, or whose provider has a null status, get no icon.
			JSInformationProvider ip = editor.getInformationProviderOnLine(line);
			if( ip == null )
				continue;
			String status = ip.getStatus();
			if( status == null )
				continue;
				
			switch( status ) {
			
				case "OK":
				g.drawImage(ResourceManager.PATCH_OK_16.getImage(), 0, 3 + line*lineHeight + shift, null);				
				break;				
					
				case "OBS":
				g.drawImage(ResourceManager.PATCH_OBS_16.getImage(), 0, 3 + line*lineHeight + shift, null);					
				break;	

				case "BAD":
				g.drawImage(ResourceManager.PATCH_BAD_16.getImage(), 0, 3 + line*lineHeight + shift, null);					
				break;	
			}
		}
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
		// Clearing first means every early return below leaves no tooltip from a previously
		// hovered line.
		setToolTipText(null);
		int line = getLineIndex(e.getY());
		if( line==-1 ) return;
    	JSInformationProvider ip = editor.getInformationProviderOnLine(line);
    	if( ip == null )
    		return;
    	// Only a JSTextModule provider yields the module whose patch name becomes the tooltip;
    	// other providers get no tooltip, even when they have a status.
    	if( !(ip instanceof JSTextModule) )
    		return;
    	if( ip.getStatus() == null )
    		return;

    	String tText = ((JSTextModule)ip).getModule().getPatch().getName();    	    	
    	setToolTipText( tText );		
	}
	
}
