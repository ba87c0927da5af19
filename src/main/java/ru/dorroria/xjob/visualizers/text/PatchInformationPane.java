/*
 * Side strip beside the editor text that draws an icon for each visible line heading a job module
 * with a patch, picked by the patch's "Status" property. Hovering such a line shows the patch name
 * as a tooltip. Both paint and mouseMoved use the same line, module, name and patch checks.
 */
package ru.dorroria.xjob.visualizers.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

import ru.dorroria.gui.resources.ResourceManager;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.visualizers.text.buffer.Line;

/**
 * Страница с информацией по патчам
 * 
 */
public class PatchInformationPane extends InformationPane
{
	private static final long serialVersionUID = 1L;

	/**
	 * Конструктор
	 * @param editor ссылка на редактор
	 */
	public PatchInformationPane(Editor editor)
	{
		super(editor);
		// The inherited width and height grow to fit the patch icon; a width still 0 hides the
		// pane.
		width = Math.max(width, ResourceManager.PATCH_OK_16.getIconWidth());
		height = Math.max(height, ResourceManager.PATCH_OK_16.getIconHeight());
		if (width == 0)
			setVisible(false);
		setBackground(Color.WHITE);
		// Registers itself, so its own mouseMoved gets the events.
		addMouseMotionListener(this);
		addMouseListener(this);
	}

	@Override protected void paint(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setColor(getBackground());
		graphics.fillRect(x, y, width, height);

		// -1 is taken as a row past the text, so the last line index is used.
		int startLine = getLineIndex(y);
		if (startLine == -1)
			startLine = getLastLineIndex();

		int stopLine = getLineIndex(y + height);
		if (stopLine == -1)
			stopLine = getLastLineIndex();

		final int lineHeight = getLineHeight();
		// Centres the icon in the row: a line height of 20 and an icon height of 16 give 2.
		final int shift = (lineHeight - this.height) / 2;

		for (int i = startLine; i <= stopLine; ++i)
		{
			Line line = getLineByIndex(i);
			if (line == null)
				continue;

			Node root = line.getRoot();
			if (root == null)
				continue;

			if (!(root.getJobObject() instanceof JobModule))
				continue;

			JobModule module = (JobModule) root.getJobObject();

			// Only a line whose text contains the module name gets an icon, not every line of the
			// module.
			if (!line.getText().contains(module.getName()))
				continue;

			if (module.getPatch() == null)
				continue;

			// OK, OBS and BAD each have an icon, a missing status draws the unknown icon, and any
			// other value draws nothing.
			String status = module.getPatch().getDtPatch().getProperties().get("Status");

			Image image = null;
			if (status != null)
			{
				switch (status)
				{
				case "OK": //$NON-NLS-1$
					image = ResourceManager.PATCH_OK_16.getImage();
					break;
				case "OBS": //$NON-NLS-1$
					image = ResourceManager.PATCH_OBS_16.getImage();
					break;
				case "BAD": //$NON-NLS-1$
					image = ResourceManager.PATCH_BAD_16.getImage();
					break;
				default:
					break;
				}
			}
			else
			{
				image = ResourceManager.PATCH_UNKNOWN_16.getImage();
			}

			if (image != null)
				graphics.drawImage(image, 0, 1 + i * lineHeight + shift, null);
		}
	}

	@Override public void mouseMoved(MouseEvent event)
	{
		setToolTipText(null);

		int startLine = getLineIndex(event.getY());
		if (startLine == -1)
			return;

		Line line = getLineByIndex(startLine);
		if (line == null)
			return;

		Node root = line.getRoot();
		if (root == null)
			return;

		if (!(root.getJobObject() instanceof JobModule))
			return;

		JobModule module = (JobModule) root.getJobObject();

		if (!line.getText().contains(module.getName()))
			return;

		if (module.getPatch() == null)
			return;

		setToolTipText(module.getPatch().getName());
	}
}
