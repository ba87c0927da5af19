package ru.dorroria.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.metal.MetalToolBarUI;

/**
 * Отрисовка границы вокруг кнопки в тулбаре происходит в BasicButtonUI (!),
 * ее можно только переопределить, но не отключить...
 * 
 */
public class NotBorderedButtonsToolBarUI extends MetalToolBarUI {
	private final Border rolloverBorder = new RolloverBorder();
	
	@Override
	protected Border createRolloverBorder() {
		return rolloverBorder;
	}
	
	//	составляем границу следующим образом:
	//	EMPTY_OUTSIDE_BORDER -- EmptyBorder
	//	VISIBLE_OUTSIDE_BORDER -- LineBorder (при наведении мыши)
	//	внутренняя граница -- EmptyBorder для создания смещения
	private static class RolloverBorder extends BorderUIResource.CompoundBorderUIResource {
		private static final Border EMPTY_OUTSIDE_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 1);
		private static final Border VISIBLE_OUTSIDE_BORDER = BorderFactory.createLineBorder(UIManager.getColor("Button.toolBarBorderBackground"));
		
		
		RolloverBorder() {
			super(EMPTY_OUTSIDE_BORDER, BorderFactory.createEmptyBorder(3, 3, 3, 3));
		}
		
		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			if (c instanceof JButton) {
				final JButton b = (JButton) c;
				if (b.getModel().isRollover()) {
					outsideBorder = VISIBLE_OUTSIDE_BORDER;
				} else {
					outsideBorder = EMPTY_OUTSIDE_BORDER;
				}
			}
			
			super.paintBorder(c, g, x, y, width, height);
		}

	}

}
