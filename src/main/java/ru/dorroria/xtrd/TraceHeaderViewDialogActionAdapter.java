/*
 * Forwards the close button's action events to TraceHeaderViewDialog.actionPerformed, which checks
 * the action command to decide what to do.
 */
package ru.dorroria.xtrd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TraceHeaderViewDialogActionAdapter implements ActionListener {
    private final TraceHeaderViewDialog adaptee;
    TraceHeaderViewDialogActionAdapter(TraceHeaderViewDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.actionPerformed(e);
    }
}
