/*
 * Shows a message that, after a delay, fades into the label's starting background colour and then
 * clears itself. viewMessage sets text, icon and background and starts a one-shot timer. When that
 * timer fires, a repeating 100 ms timer raises, on each tick, the alpha of a background-coloured
 * overlay painted over the label. On the last tick the label resets and notifies the registered
 * VanishListeners. Any setText, setIcon or setBackground call stops the fade at once.
 */
package ru.dorroria.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

public class VanishingLabel extends JLabel {
	public static final int DEFAULT_VANISH_BEGIN_TIME = 7 * 1000;	// begin vanish timer
	public static final int DEFAULT_VANISHING_TIME = 3 * 1000;	// transparency change time
	private static final int VANISHING_TIMER_DELAY = 100;
	
	/**
	 * Captured in the constructor, this is the colour the overlay fades toward and the background
	 * restored once the message vanishes.
	 */
	private final Color BACKGROUND_COLOR;
	
	private final Timer vanishBeginTimer = new Timer(DEFAULT_VANISH_BEGIN_TIME, new VanishBeginListener());
	private final Timer vanishingTimer = new Timer(VANISHING_TIMER_DELAY, new VanishingListener());
	
	private boolean vanishing = false;
	/**
	 * alphaChangesNumber is the tick count of a full fade and alphaChangesCount the ticks done so
	 * far.
	 */
	private int alphaChangesNumber;
	private int alphaChangesCount;
	private Color vanishColor;
	
	
	public VanishingLabel() {
		super();
		
		BACKGROUND_COLOR = getBackground();
		vanishBeginTimer.setRepeats(false);
		vanishingTimer.setRepeats(true);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if (! vanishing) {
			return;	// с оптимизацией отрисовки не очень...
		}
		
		g.setColor(vanishColor);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
	
	@Override
	public void setText(String text) {
		stopVanishing();
		super.setText(text);
	}

	@Override
	public void setIcon(Icon icon) {
		stopVanishing();
		super.setIcon(icon);
	}

	@Override
	public void setBackground(Color background) {
		stopVanishing();
		super.setBackground(background);
	}

	public void addVanishListener(VanishListener listener) {
		listenerList.add(VanishListener.class, listener);
	}
	
	public void removeVanishListener(VanishListener listener) {
		listenerList.remove(VanishListener.class, listener);
	}
	
	public void viewMessage(String message, Icon icon, Color background) {
		viewMessage(message, icon, background, DEFAULT_VANISH_BEGIN_TIME);
	}

	public void viewMessage(String message, Icon icon, Color background, int vanishBeginTime) {
		viewMessage(message, icon, background, vanishBeginTime, DEFAULT_VANISHING_TIME);
	}

	public void viewMessage(String message,	Icon icon, Color background, int vanishBeginTime, int vanishingTime) {
		stopVanishing();
		
		setText(message);
		setIcon(icon);
		setBackground(background);
		
		// No fade is scheduled when the start delay is not positive or the fade time is no longer
		// than one tick; the message then stays.
		if (vanishBeginTime > 0 && vanishingTime > VANISHING_TIMER_DELAY) {
			// Example: a 3000 ms fade gives 3000/100+1 = 31 ticks.
			alphaChangesNumber = vanishingTime / VANISHING_TIMER_DELAY + 1;
			alphaChangesCount = 0;
			vanishBeginTimer.setDelay(vanishBeginTime);
			vanishBeginTimer.start();
		}
	}
	
	private void stopVanishing() {
		// таймеры еще не созданы, если метод вызван из конструктора JLabel
		if (vanishBeginTimer != null) {
			vanishBeginTimer.stop();
		}
		if (vanishingTimer != null) {
			vanishingTimer.stop();
		}
		
		vanishing = false;
	}
	
	public interface VanishListener extends EventListener {
		public void messageVanished();
	}
	
	private class VanishBeginListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			vanishingTimer.start();
		}
	}
	
	private class VanishingListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			alphaChangesCount++;
			
			// The overlay is painted only from the first tick on, so the message shows unchanged
			// through the start delay.
			if (alphaChangesCount == 1) {
				vanishing = true;
			}
			
			if (alphaChangesCount == alphaChangesNumber) {
				vanishingTimer.stop();
				setText("");
				setBackground(BACKGROUND_COLOR);
				setIcon(null);
				vanishing = false;
				
				// Listeners are told only after the label has been reset to empty text, no icon
				// and the starting background.
				final VanishListener[] listeners = listenerList.getListeners(VanishListener.class);
				for (VanishListener listener : listeners) {
					listener.messageVanished();
				}
			}
			
			// Alpha rises with integer division as 255*count/number: with 31 ticks it is 8 after
			// the first tick and 246 after the thirtieth. On the last tick vanishing is already
			// false, so the overlay is not drawn.
			vanishColor = new Color(BACKGROUND_COLOR.getRed(), BACKGROUND_COLOR.getGreen(), BACKGROUND_COLOR.getBlue(), Math.round(255 * alphaChangesCount / alphaChangesNumber));
			repaint();
		}
	}
}
