/*
 * Shows an undecorated window holding a splash image, with a progress box and a version string
 * drawn over it. The constructor waits for the image to load, sizes the window to it and centres
 * it on screen. Each setProgress call stores text and percentage in the window and repaints it.
 * The content pane paints the image, hands its Graphics to the shared SplashPainter and lets it
 * draw the box from those stored values. The painter draws on whichever Graphics it last received.
 */
package ru.dorroria.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JWindow;

import ru.dorroria.xjob.job.log.Log;

/**
 * Окно-заставка
 */
public class SplashWindow extends JWindow {
	private SplashPainter updater_;
	private String text_;
	private int percentage_;
	
	private final ImageIcon icon_;
	
	public SplashWindow(URL imageURL, String version) {
		setBackground(Color.BLACK);
		
		icon_ = new ImageIcon(imageURL);
		MyContentPane contentPane = new MyContentPane();
		setContentPane(contentPane);
		
		// The image may still be loading; the tracker blocks until it is done, so the icon's width
		// and height read below are real.
		MediaTracker tracker = new MediaTracker(contentPane);
		tracker.addImage(icon_.getImage(), 1);
		try {
			tracker.waitForID(1);
		}
		catch (InterruptedException e) {
			Log.dev.error("Interrupted!", e);
			return;
		}
		
		final Dimension size = new Dimension(icon_.getIconWidth(), icon_.getIconHeight());
		contentPane.setSize(size);
		contentPane.setPreferredSize(size);
		pack();

		final Point center = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();

		updater_ = new SplashPainter((Graphics2D)getGraphics(), size, version);
		// The clearing step is turned off; the image painted just before the box already covers
		// that area.
		updater_.needClear_ = false;
		setLocation(center.x - size.width / 2, center.y - size.height / 2);
    }
    		
	public void setProgress(String text, int percentage) {
		// A null text is replaced by a placeholder so the painter gets a string to measure.
		text_ = text == null ? "[ ? ]" : text;
		percentage_ = percentage;
		// JWindow.update paints the window directly, which runs MyContentPane.paintComponent and
		// redraws the box with the new values.
		update(getGraphics());
	}
		
	class MyContentPane extends JPanel {
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			icon_.paintIcon(this, g, 0, 0);
			// The painter is switched to this paint call's Graphics, so the box lands on the
			// surface the image was just painted on.
			updater_.g_ = (Graphics2D)g;
			updater_.update(text_, percentage_);
		}
	}
		
    
	public static class SplashPainter {
		private Graphics2D g_;
		private final Dimension size_;
		
		private final RenderingHints hints_;
		
		private boolean needClear_ = true;
		/**
		 * A zero-length dash with round caps every 8 pixels draws the line as a row of 5-pixel
		 * dots.
		 */
		private final BasicStroke dotted = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[] {0, 8}, 0);
		
	    private final String version_;    
	    private static final Color TRANS_BLACK = new Color(0, 0, 0, 127);
		private int percentage_;
		private String text_;
    
 		public SplashPainter(Graphics2D g, Dimension size, String version) {
 			g_ = g;				
			size_ = size;
			version_ = version;			
			hints_ = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			hints_.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			hints_.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			hints_.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			hints_.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g_.setRenderingHints(hints_);
			g_.setPaintMode();
			g_.setColor(Color.WHITE);
		}
 
		public void update(String text, int percentage) {
			percentage_ = percentage;
			text_ = text;
			redraw();
		}

		public void redraw() {			
		    // The box is 36 pixels high, inset 20 pixels left and right, with its top at eleven
		    // sixteenths of the height; for a 400x300 image it spans x 20 to 380 from y 206.
		    final int x = 20;
		    final int y = size_.height * 11 / 16;
		    final int w = size_.width - 2 * x;
		    final int h = 36;
		    
			if (needClear_) {
				// Under the Clear composite the colour is ignored and the box pixels become fully
				// transparent, so repeated translucent fills do not stack up.
				g_.setComposite(AlphaComposite.Clear);
				g_.setColor(TRANS_BLACK);
				g_.fillRect(x, y, w, h);
				g_.setPaintMode();
			}
			
			g_.setRenderingHints(hints_);
			g_.setColor(TRANS_BLACK);
			g_.fillRoundRect(x, y, w, h, 12, 12);
			g_.setColor(Color.WHITE);
		    int textWidth = g_.getFontMetrics().stringWidth(text_);
		    // The text is centred in the box, shifted 8 pixels right, with its baseline 18 pixels
		    // below the box top.
		    g_.drawString(text_, x + 8 + (w - textWidth) / 2, y + 18);
			g_.setStroke(dotted);
			g_.setColor(TRANS_BLACK);
			g_.draw(new Line2D.Double(x + 8, y + 27, x + w - 8, y + 27));	
			g_.setColor(Color.WHITE);
			// The white dots cover the given percentage of the inner track; with w 360 and 50
			// percent they run 172 pixels from x+8.
			g_.draw(new Line2D.Double(x + 8, y + 27, x + 8 + (w - 16) * percentage_ / 100, y + 27));

			g_.setColor(Color.WHITE);
			textWidth = g_.getFontMetrics().stringWidth(version_);
			// The version is right-aligned 8 pixels from the image's right edge, with its baseline
			// 22 pixels from the top.
			g_.drawString(version_, size_.width - textWidth - 8, 22);
		}
	}
}
