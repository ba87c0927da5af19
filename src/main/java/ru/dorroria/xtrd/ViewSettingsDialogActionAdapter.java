/*
 * Forwards each action event it receives, unchanged, to the actionPerformed method of the
 * ViewSettingsDialog given at construction.
 */
package ru.dorroria.xtrd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ViewSettingsDialogActionAdapter
    implements ActionListener
{
    private final ViewSettingsDialog adaptee;

    ViewSettingsDialogActionAdapter(ViewSettingsDialog adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        this.adaptee.actionPerformed(e);
    }
}
