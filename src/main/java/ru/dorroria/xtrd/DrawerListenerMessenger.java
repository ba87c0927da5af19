/*
 * Passes status text to a Swing label given at construction, replacing whatever the label showed
 * before.
 */
package ru.dorroria.xtrd;

import javax.swing.JLabel;

class DrawerListenerMessenger {
    
    private final JLabel status_label;
    
    public DrawerListenerMessenger(JLabel status_label) {
        this.status_label = status_label;
    }
    
    public void sendMessage(String status_message) {
        status_label.setText(status_message);
    }
    
    
}
