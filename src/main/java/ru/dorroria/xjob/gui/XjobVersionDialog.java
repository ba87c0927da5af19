/*
 * Builds an about dialog whose content is an AboutPanel made from the about icon and the
 * application's factories; the constructor creates the panel, then jbInit places it.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

import ru.dorroria.gui.AboutPanel;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.main.Xjob;
import ru.telbeza.utils.Translator;

public class XjobVersionDialog extends JDialog
{
    private final JPanel aboutPanel;

    public XjobVersionDialog(Frame frame, boolean modal)
    {
        super(frame, Translator.translateJobEditor("ABOUT_PVR_JOBEDITOR"), modal);
        
        final Image img = JobEditorResourceManager.PVR_ABOUT_ICON.getImage();
        aboutPanel = new AboutPanel(img, Xjob.getFactories());
        
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            // Exceptions from jbInit are only printed, so the constructor still returns a dialog.
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        getContentPane().add(aboutPanel, BorderLayout.CENTER);
        aboutPanel.setBorder(BorderFactory.createEtchedBorder());
        // The size is fixed at the panel's preferred size and resizing is disabled.
        setSize(aboutPanel.getPreferredSize());
        setResizable(false);
    }
}
