package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Highlighter of the UI editor: besides the selection it underlines the erroneous parts
 * of the text with a wavy line of the error colour.
 */
public class JSErrorHighlighter extends DefaultHighlighter
{
	private Color color;
	private final ErrorPainter painter = new ErrorPainter();
	private JTextComponent component = null;

	public JSErrorHighlighter(Color c)
	{
		color = c;
		setDrawsLayeredHighlights(true);
	}

	@Override
	public void install(JTextComponent c)
	{
		super.install(c);
		component = c;
	}

	@Override
	public void deinstall(JTextComponent c)
	{
		super.deinstall(c);
		component = null;
	}

	/**
	 * Changes the colour of all the error underlines
	 */
	public void setColor(Color c)
	{
		color = c;
		if (component != null)
			component.repaint();
	}

	/**
	 * Underlines the text between the given offsets as erroneous
	 * @return the tag to remove the underline with
	 */
	public Object addHighlight(int p0, int p1) throws BadLocationException
	{
		return addHighlight(p0, p1, painter);
	}

	/**
	 * Wavy underline painter
	 */
	private class ErrorPainter extends LayeredHighlighter.LayerPainter
	{
		@Override
		public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c)
		{
			try
			{
				Rectangle r0 = c.modelToView(p0);
				Rectangle r1 = c.modelToView(p1);
				if (r0 == null || r1 == null)
					return;
				if (r0.y == r1.y)
					underline(g, r0.x, r1.x, r0.y + r0.height);
				else
				{
					// several lines: underline up to the right border, then from the left one
					Rectangle area = bounds instanceof Rectangle ? (Rectangle) bounds : bounds.getBounds();
					underline(g, r0.x, area.x + area.width, r0.y + r0.height);
					underline(g, area.x, r1.x, r1.y + r1.height);
				}
			}
			catch (BadLocationException e) {}
		}

		@Override
		public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view)
		{
			Rectangle r;
			if (offs0 == view.getStartOffset() && offs1 == view.getEndOffset())
			{
				r = bounds instanceof Rectangle ? (Rectangle) bounds : bounds.getBounds();
			}
			else
			{
				try
				{
					Shape shape = view.modelToView(offs0, Position.Bias.Forward, offs1, Position.Bias.Backward, bounds);
					r = shape instanceof Rectangle ? (Rectangle) shape : shape.getBounds();
				}
				catch (BadLocationException e)
				{
					return null;
				}
			}
			underline(g, r.x, r.x + r.width, r.y + r.height);
			return r;
		}

		private void underline(Graphics g, int x0, int x1, int y)
		{
			if (x1 <= x0)
				x1 = x0 + 4; // an empty range still gets a visible mark
			g.setColor(color);
			int base = y - 2;
			boolean up = true;
			for (int x = x0; x < x1; x += 2)
			{
				g.drawLine(x, up ? base : base - 2, Math.min(x + 2, x1), up ? base - 2 : base);
				up = !up;
			}
		}
	}
}
