/*
 * Wraps a supplied settings panel in a non-modal window with a single Close button. Closing only
 * hides the window, so the same dialog and panel can be shown again with their state intact.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import ru.telbeza.utils.Translator;

/**
 * Диалог настроек JobEditor (File > Preferences). Настройки применяются сразу при изменении,
 * поэтому диалог немодальный и только закрывается; созданный однажды, он показывается снова.
 */
public class XjobPropertiesDialog extends JDialog {
    private static final long serialVersionUID = 5370528342962427174L;

    public XjobPropertiesDialog(Frame owner, XjobPropertiesPanel propertiesPanel) {
        super(owner, Translator.translateJobEditor("PREFERENCES_WITHOUT_DOTS"), false);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        // The same listener serves the Close button and the Escape key registered below, so both
        // paths only hide the dialog.
        ActionListener closeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        };
        JButton bClose = new JButton(Translator.translateJobEditor("CLOSE"));
        bClose.addActionListener(closeListener);
        JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pButtons.add(bClose);

        propertiesPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        getContentPane().add(propertiesPanel, BorderLayout.CENTER);
        getContentPane().add(pButtons, BorderLayout.SOUTH);
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child component currently
        // has focus.
        getRootPane().registerKeyboardAction(closeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Sized once here from the preferred sizes of the panel and the button row.
        pack();
    }
}
