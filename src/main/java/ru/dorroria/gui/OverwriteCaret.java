/*
 * Draws the caret as a block covering the character after the caret position, for overwrite
 * typing. Both damage and paint take the block's left edge from the caret position's view
 * rectangle. They take its width from the next position's x, or use a fixed width when that
 * position has no view rectangle or sits at the same x. paint fills the block in XOR mode, so the
 * character under it stays visible.
 */
package ru.dorroria.gui;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

class OverwriteCaret extends DefaultCaret {
	private static final int MIN_WIDTH = 8;
	/**
	 * UIManager.getInt gives 0 when the key holds no Integer, and a blink rate of 0 leaves the
	 * caret steady.
	 */
	private static final int BLINK_RATE = UIManager.getInt("TextField.caretBlinkRate");
	
	OverwriteCaret() {
		setBlinkRate(BLINK_RATE);
	}
	
	@Override
	protected synchronized void damage(Rectangle r) {
		if (r == null) {
			return;
		}
		
		final JTextComponent comp = getComponent();
		final Rectangle r2 = safeModelToView(getDot() + 1);	// getDot+1 may be OUT of bounds
		// Example: caret at x=40 with the next character at x=47 gives a 7-pixel block.
		int width = (r2 == null ? MIN_WIDTH : r2.x - r.x);
		if (width == 0) {
			width = MIN_WIDTH;
		}
		
		comp.repaint(r.x, r.y, width, r.height);
		// DefaultCaret is itself a Rectangle; storing the painted area here lets later caret
		// repaints cover the same block.
		x = r.x;
		y = r.y;
		this.width = width;
		height = r.height;
	}
		
	@Override
	public void paint(Graphics g) {
		if (! isVisible()) {
			return;
		}
		
		final Rectangle r1 = safeModelToView(getDot());
		if (r1 == null) {
			return;
		}
		
		final Rectangle r2 = safeModelToView(getDot() + 1);	// getDot+1 may be OUT of bounds
		g.setColor(getComponent().getForeground());
		g.setXORMode(getComponent().getBackground());
		
		int width = (r2 == null ? MIN_WIDTH : r2.x - r1.x);
		if (width == 0) {
			width = MIN_WIDTH;
		}
		g.fillRect(r1.x, r1.y, width, r1.height);
	}

	private Rectangle safeModelToView(int dot) {
		try {
			final JTextComponent comp = getComponent();
			return comp.getUI().modelToView(comp, dot);
		}
		catch (BadLocationException  e) {
			return null;
		}
	}

}
