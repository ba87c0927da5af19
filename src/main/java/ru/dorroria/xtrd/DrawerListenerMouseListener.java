package ru.dorroria.xtrd;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse listener of the panel that stands for a trace view in the trace debugger window:
 * a click on the close icon (right side of the panel) closes the view,
 * a click elsewhere shows the view window and brings it to front.
 */
class DrawerListenerMouseListener extends MouseAdapter {

    private final TraceDebuggerView view;

    public DrawerListenerMouseListener(TraceDebuggerView view) {
        this.view = view;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (isOnCloseLabel(e)) {
            view.closeView(true);
            return;
        }
        if ((view.getExtendedState() & Frame.ICONIFIED) != 0) {
            view.setExtendedState(view.getExtendedState() & ~Frame.ICONIFIED);
        }
        view.setVisible(true);
        view.toFront();
        view.requestFocus();
    }

    /**
     * Whether the click is on the close icon, the component at the east side of the panel.
     */
    private boolean isOnCloseLabel(MouseEvent e) {
        if (!(e.getComponent() instanceof Container)) {
            return false;
        }
        final Container panel = (Container) e.getComponent();
        final LayoutManager layout = panel.getLayout();
        if (!(layout instanceof BorderLayout)) {
            return false;
        }
        final Component closeLabel = ((BorderLayout) layout).getLayoutComponent(BorderLayout.EAST);
        return closeLabel != null && closeLabel.isVisible()
                && closeLabel.getBounds().contains(e.getPoint());
    }
}
