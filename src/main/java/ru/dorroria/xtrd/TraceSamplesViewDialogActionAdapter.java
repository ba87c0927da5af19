/*
 * Forwards each action event it receives from the close button to
 * TraceSamplesViewDialog.actionPerformed, which compares the action command and decides whether to
 * hide the dialog.
 */
package ru.dorroria.xtrd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TraceSamplesViewDialogActionAdapter
    implements ActionListener
{
    private final TraceSamplesViewDialog traceSamplesViewDialog;

    TraceSamplesViewDialogActionAdapter(TraceSamplesViewDialog adaptee)
    {
        this.traceSamplesViewDialog = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        this.traceSamplesViewDialog.actionPerformed(e);
    }
}
