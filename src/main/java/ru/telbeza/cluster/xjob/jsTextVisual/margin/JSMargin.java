package ru.telbeza.cluster.xjob.jsTextVisual.margin;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSEditor;

/**
 * Margin of the UI editor: the row of mark panes shown left of the text.
 * It follows the document so that the marks stay on their lines.
 */
public class JSMargin extends JPanel implements DocumentListener
{
	private boolean updatePending = false;

	public JSMargin(JSEditor editor)
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBackground(Color.WHITE);
		// the height of the margin is the height of the text
		editor.getTextEditor().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e)
			{
				scheduleUpdate();
			}
		});
	}

	/**
	 * Updates the size and the marks once the current changes are done
	 */
	private void scheduleUpdate()
	{
		if( updatePending )
			return;
		updatePending = true;
		SwingUtilities.invokeLater(() -> {
			updatePending = false;
			revalidate();
			repaint();
		});
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		scheduleUpdate();
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		scheduleUpdate();
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		scheduleUpdate();
	}
}
