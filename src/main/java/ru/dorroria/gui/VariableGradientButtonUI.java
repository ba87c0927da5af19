/*
 * Provides one shared Metal button UI that paints a button with a non-default background using a
 * gradient tinted with that colour. getInstance creates it once, keeping the look and feel's
 * default gradient and a copy to edit. update swaps the edited copy into UIManager only while the
 * superclass paints, then puts the default back.
 */
package ru.dorroria.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * Коверкаем UI этой кнопки с целью изменения цвета ее фона.
 */
public class VariableGradientButtonUI extends MetalButtonUI {
	private static Color defaultBackground;
	private static List defaultGradient;
	private static List backgroundGradient;
	
	private static MetalButtonUI buttonUI = null;
	
	
	public static MetalButtonUI getInstance() {
		if (buttonUI != null) {
			return buttonUI;
		}
		
		final Object obj = UIManager.get("Button.gradient");
		if (obj != null && obj instanceof List) {
			defaultBackground = UIManager.getColor("Button.background");
			defaultGradient = (List) obj;
			backgroundGradient = new ArrayList(defaultGradient);
			
			buttonUI = new VariableGradientButtonUI();
		} else {
			// When the look and feel supplies no gradient list, a plain Metal button UI is shared
			// instead.
			buttonUI = new MetalButtonUI();
		}
		
		return buttonUI;
	}
	
	@Override
	public void update(Graphics g, JComponent c) {
		// The colour is compared by identity, so only the exact Color object the look and feel
		// supplied takes the default path.
		if (c.getBackground() == defaultBackground) {
			super.update(g, c);
		} else {
			// третий элемент градиента -- цвет фона кнопки
			backgroundGradient.set(2, c.getBackground());
			
			UIManager.put("Button.gradient", backgroundGradient);
			super.update(g, c);
			UIManager.put("Button.gradient", defaultGradient);
		}
	}

}
