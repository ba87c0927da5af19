package ru.dorroria.xtrd.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;

/**
 * Base for dialogs placed at arbitrary screen points; every show method keeps the dialog within
 * the default screen.
 */
public abstract class FloatingDialog extends JDialog {

	/**
	 * Constructore for Floating entry dialog which can be placed in an arbitrary coordinates on the screen.
	 * @param parent - parent window (or null)
	 * @param modal - is this dialog is modal or not.
	 */
	public FloatingDialog(Frame parent, boolean modal) {
		super(parent,modal);
	}
	
	public FloatingDialog(Frame parent, String caption, boolean modal) {
		super(parent,caption,modal);
	}

	/**
	 * Correct location of this dialog if dialog coordinates are lies out of visible area.
	 */
	private void correctDialogPosition() {
		int dialogLocationX = getLocation().x;
		int dialogLocationY = getLocation().y;		
		dialogLocationX = Math.max(dialogLocationX, 0);
		dialogLocationY = Math.max(dialogLocationY, 0);
		// The upper bound never drops below 0, so a dialog wider than the screen stays at the left
		// edge; e.g. screen 1920, width 400, x 1800 gives 1520.
		dialogLocationX = Math.min(dialogLocationX, Math.max(0, Toolkit.getDefaultToolkit().getScreenSize().width - getWidth()));
		dialogLocationY = Math.min(dialogLocationY, Math.max(0, Toolkit.getDefaultToolkit().getScreenSize().height - getHeight()));
		setLocation(dialogLocationX, dialogLocationY);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = getSize();
		setSize(Math.min(dialogSize.width, screenSize.width), Math.min(dialogSize.height, screenSize.height));
	}
	
	/**
	 * Shows dialog in the center of the screen.
	 */
	public void showOnCenterOfScreen() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    Dimension frameSize = getSize();
	    correctDialogPosition();
	    setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	    setVisible(true);
	}

	/**
	 * Shows dialog so that the given component is under the mouse position.
	 */
	public void showUnderMouse(Component parent, Point mouse) {
		Dimension s = getSize(); 
		// Packing lays out child components so their locations are valid, then the previous size
		// is restored.
		pack();
		setSize(s);
		validate();
		Point thisLeftTop = new Point(parent.getWidth() / 2, parent.getHeight() / 2);
		Component thisNeededParent = parent;
		// The parent must lie inside this kind of dialog; the sum gives its center relative to the
		// dialog's top-left.
		while (!(thisNeededParent instanceof FloatingDialog)) {
			thisLeftTop.x += thisNeededParent.getLocation().x;
			thisLeftTop.y += thisNeededParent.getLocation().y;
			thisNeededParent = thisNeededParent.getParent();
		}
	    setLocation(mouse.x - thisLeftTop.x, mouse.y - thisLeftTop.y);
	    correctDialogPosition();
	    setVisible(true);

	}

	/**
	 * Shows dialog with center at the position of the mouse button.
	 */
	public void showWithMouseInCenter(Point mouse) {
	    setLocation(mouse.x - getWidth() / 2, mouse.y - getHeight() / 2);
	    correctDialogPosition();
	    setVisible(true);

	}

}
