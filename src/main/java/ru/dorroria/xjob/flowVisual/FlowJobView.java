/*
 * Builds the flow editor panel for one job and forwards display settings into it. A scrolled
 * FlowLayoutView sits in the centre of pWorkArea, with a row holding the procs editor and the
 * Check and Help buttons below it. An outloop list on the west and a switch list on the east are
 * added or removed on request. The constructor passes one FlowViewController to every sub-view and
 * button. It also registers the panel with the comment manager and binds Ctrl+Z and Ctrl+Y to undo
 * and redo on the job. setProperty is the entry point for property changes; it toggles side
 * panels, sets flags on the layout view or just repaints.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobCommentManager;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobModelEvent;
import ru.dorroria.xjob.main.XjobModelListener;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

class FlowJobView extends JPanel implements XjobCommentManager.Listener {
    private static final long serialVersionUID = -783308715642986538L;
    
    private static final Insets PROCS_EDITOR_MARGIN = new Insets(5, 5, 5, 5);
    
    private static final int LAYOUT_SCROLL_UNIT_INCREMENT = 20;
    
    /**
     * Background colour and font for the violation text area.
     */
    private static final Color VIOLATION_TEXT_COLOR = new Color(235, 229, 212);
    private static final Font VIOLATION_TEXT_FONT = new Font("Serif", Font.BOLD, 12);
    
    FlowLayoutView layoutView;
    
    /**
     * Holds the layout scroll pane in CENTER and the procs row in SOUTH, plus the outloop pane in
     * WEST and the switch list in EAST when those are shown; side-panel visibility is judged by
     * membership in this panel.
     */
    JPanel pWorkArea = new JPanel(new BorderLayout());
    
    /**
     * Created together with outloopView in createOutloopView; it counts as visible only while it
     * is a child of pWorkArea.
     */
    JScrollPane scPaneOutloop;
    
    FlowOutloopView outloopView;
    
    /**
     * setSwitchesVisible treats this panel as visible exactly when it has a parent.
     */
    JPanel pSwitchColorsView = new JPanel();

    FlowSwitchesList switchesList;
    
    JPanel pProcsView = new JPanel(new BorderLayout());
    
    ProcsEditor procsEditor = new ProcsEditor();
    
    JButton bCheckJob = new JButton("Check");
    
    JButton bHelpAction = new JButton("Open help");
    
    JTextArea taViolationMessage = new JTextArea();
    
    private final Job job;
    
    /**
     * Read by paint to decide whether to draw the exception icon over the procs row.
     */
    private boolean violationAtProcsVisible = false;
    
    FlowJobView(Job job, FlowViewController controller) {
        this.job = job;
        
        setLayout(new BorderLayout());
        layoutView = new FlowLayoutView(job, this);
        
        JScrollPane scPaneFlowView = new JScrollPane(layoutView);
        scPaneFlowView.getVerticalScrollBar().setUnitIncrement(LAYOUT_SCROLL_UNIT_INCREMENT);
        
        // Must run before setFlowViewController, which calls outloopView.setController.
        createOutloopView();
        
        switchesList = new FlowSwitchesList(job);
        // The switch column is fixed at 55 pixels wide and may grow to any height.
        pSwitchColorsView.setPreferredSize(new Dimension(55, Integer.MAX_VALUE));
        pSwitchColorsView.setMaximumSize(new Dimension(55, Integer.MAX_VALUE));
        pSwitchColorsView.setBorder(BorderFactory.createEtchedBorder());
        pSwitchColorsView.setLayout(new BoxLayout(pSwitchColorsView, BoxLayout.Y_AXIS));
        Border buttonsBorder = BorderFactory.createEmptyBorder(0, 5, 0, 0);
        JLabel lSwitchColors = new JLabel("Switch");
        lSwitchColors.setBorder(buttonsBorder);
        lSwitchColors.setHorizontalAlignment(SwingConstants.LEFT);
        lSwitchColors.setPreferredSize(new Dimension(55, 25));
        lSwitchColors.setMinimumSize(new Dimension(55, 25));
        lSwitchColors.setMaximumSize(new Dimension(55, 25));
        pSwitchColorsView.add(lSwitchColors);
        pSwitchColorsView.removeAll();
        // After removeAll the panel uses BorderLayout, so the switch list fills the whole column.
        pSwitchColorsView.setLayout(new BorderLayout());
        pSwitchColorsView.add(switchesList, BorderLayout.CENTER);
        
        procsEditor.setJob(job);
        procsEditor.setMargin(PROCS_EDITOR_MARGIN);
        procsEditor.setBackground(FlowLayoutView.FLOW_BACKGROUND);
        // The buttons do not take keyboard focus when clicked, so focus stays on the component
        // that had it.
        bCheckJob.setFocusable(false);
        bHelpAction.setFocusable(false);
        // The BorderLayout given at construction is replaced by a horizontal box: editor first,
        // then the two buttons, left to right.
        pProcsView.setLayout(new BoxLayout(pProcsView, BoxLayout.X_AXIS));
        pProcsView.add(procsEditor);
        pProcsView.add(bCheckJob);
        pProcsView.add(bHelpAction);
        
        pWorkArea.add(scPaneFlowView, BorderLayout.CENTER);
        pWorkArea.add(pProcsView, BorderLayout.SOUTH);
        
        // Lowered bevel plus 8-pixel padding; the text area is not added here, and
        // hideViolationMessage removes it only if something else has attached it.
        taViolationMessage.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createBevelBorder(BevelBorder.LOWERED)
                , BorderFactory.createEmptyBorder(8, 8, 8, 8)));
        taViolationMessage.setBackground(VIOLATION_TEXT_COLOR);
        taViolationMessage.setFont(VIOLATION_TEXT_FONT);
        // A 1x1 minimum lets the enclosing layout shrink the area as far as needed.
        taViolationMessage.setMinimumSize(new Dimension(1, 1));
        taViolationMessage.setWrapStyleWord(true);
        taViolationMessage.setLineWrap(true);
        
        // Only the work area is added here; side panels appear later through setProperty.
        add(pWorkArea, BorderLayout.CENTER);
        
        Xjob.getCommentManager().addListener(this);
        
        // Runs after every sub-view exists, because it touches all of them.
        setFlowViewController(controller);
        
        // WHEN_IN_FOCUSED_WINDOW makes the shortcut fire whenever the window containing this panel
        // has focus, not only when the panel itself does.
        this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
        this.getActionMap().put("undo", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                JobUndoManager.getInstance().undo(job);
            }
        });
        this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "redo");
        this.getActionMap().put("redo", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                JobUndoManager.getInstance().redo(job);
            }
        });
    }
    
    /**
     * Hands one controller to the layout view, switch list and outloop view, and to the procs
     * editor's focus listener, controller and action. Also registers it for this panel's hierarchy
     * events. Both buttons take their action and their icon from the action's "SmallIcon" entry.
     */
    private void setFlowViewController(FlowViewController controller) {
        layoutView.setController(controller);
        switchesList.setController(controller);
        outloopView.setController(controller);
        procsEditor.addFocusListener(controller.getProcsFieldFocusListener());
        procsEditor.setController(controller.getProcsController());
        procsEditor.setAction(controller.getAction(FlowViewController.ActionType.ShowProcsDialog));
        addHierarchyListener(controller);
        bCheckJob.setAction(controller.getAction(FlowViewController.ActionType.CheckJob));
        bCheckJob.setIcon((Icon) controller.getAction(
                FlowViewController.ActionType.CheckJob).getValue("SmallIcon"));
        bHelpAction.setAction(controller.getAction(FlowViewController.ActionType.OpenHelpAction));
        bHelpAction.setIcon((Icon) controller.getAction(
                FlowViewController.ActionType.OpenHelpAction).getValue("SmallIcon"));
    }
    
    @Override
    public void paint(Graphics g) {
        // Children are painted first, so the icon is drawn on top of the procs row.
        super.paint(g);
        
        if (violationAtProcsVisible) {
            ImageIcon icon = JobEditorResourceManager.PARAM_EXCEPTION_ICON;
            // Centres the icon horizontally over pProcsView and aligns its bottom edge with the
            // row's bottom; for a row at x=0 and 400 wide with a 16-pixel icon, x = 0 + (400 - 16)
            // / 2 = 192.
            int x = pProcsView.getX() + (pProcsView.getWidth() - icon.getIconWidth()) / 2;
            int y = pProcsView.getY() + pProcsView.getHeight() - icon.getIconHeight();
            g.drawImage(icon.getImage(), x, y, icon.getImageObserver());
        }
    }
    
    public Job getJob() {
        return job;
    }
    
    public void setOutloopViewVisible(boolean value) {
        // A request for the current state does nothing; otherwise the outloop pane is built if
        // needed, added at WEST or removed, then the layout is revalidated and repainted.
        if (value == isOutloopViewVisible())
            return;
        if (value) {
            if (outloopView == null)
                createOutloopView();
            pWorkArea.add(scPaneOutloop, BorderLayout.WEST);
        } else {
            pWorkArea.remove(scPaneOutloop);
        }
        validate();
        repaint();
    }
    
    public boolean isOutloopViewVisible() {
        // Compares by identity, so only the current scPaneOutloop instance counts.
        for (int i = 0; i < pWorkArea.getComponentCount(); i++)
            if (pWorkArea.getComponent(i) == scPaneOutloop)
                return true;
        return false;
    }
    
    void setViolationAtProcsVisible(boolean value) {
        this.violationAtProcsVisible = value;
        // The flag is set at once, but the repaint is queued on the AWT event dispatch thread
        // whichever thread calls this.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                repaint();
            }
        });
    }
    
    FlowLayoutView getLayoutView() {
        return layoutView;
    }
    
    FlowSwitchesList getSwitchesList() {
        return switchesList;
    }
    
    void setProperty(FlowPropertyType type, Object value) {
        // Boolean properties are cast from value; property types not listed here are ignored. The
        // cases that only repaint rely on state held outside this panel; for abbreviations and
        // warnings, FlowJobViewFactory.putProperty stores it statically in FlowInstructionIcon
        // before views are notified.
        switch (type) {
            case LibrariesVisible:
                setOutloopViewVisible((Boolean) value);
                break;
            case BuffersVisible:
                getLayoutView().setBufferNamesVisible((Boolean) value);
                getLayoutView().repaint();
                break;
            case SwitchesVisible:
                setSwitchesVisible((Boolean) value);
                break;
            case AbbreviationsVisible:
            case WarningsVisible:
            case CommentedVisible:
                repaint();
                break;
            case CommentsVisible:
                getLayoutView().setCommentsVisible((Boolean) value);
                repaint();
                break;
            case LoopsVisible:
                getLayoutView().setLoopsVisible((Boolean) value);
                repaint();
                break;
        }
    }
    
    /**
     * Called by the comment manager this panel registered with in the constructor.
     */
    public void xjobCommentDisplayChanged() {
        repaint();
    }
    
    void showViolationMessage(String message, boolean warn) {
        // The message goes to the status bar of the Xjob owning the job and returns silently if
        // there is none; warn chooses WARNING over INFORMATION, both passing 5000 to viewMessage.
        Xjob xjob = Xjob.getXjob(job);
        if (xjob == null)
            return;
        XjobStatusBar statusBar = xjob.getStatusBar();
        if (statusBar == null)
            return;
        if (warn)
            statusBar.viewMessage(message, XjobStatusBar.Type.WARNING, 5000);
        else
            statusBar.viewMessage(message, XjobStatusBar.Type.INFORMATION, 5000);
    }
    
    void hideViolationMessage() {
        // Does nothing unless the text area is currently attached to a parent.
        if (taViolationMessage.getParent() == null)
            return;
        remove(taViolationMessage);
        validate();
        repaint();
    }
    
    /**
     * The pane is 100 pixels wide by default and never scrolls horizontally. Each call registers a
     * new XjobModel listener that resizes on every model event. With ModuleNaming ASL or GSL the
     * width is 100 and cells are 60 high; any other naming gives 150 and 80.
     */
    private void createOutloopView() {
        outloopView = new FlowOutloopView(job);
        scPaneOutloop = new JScrollPane(outloopView);
        scPaneOutloop.setPreferredSize(new Dimension(100, 100));
        scPaneOutloop.setMaximumSize(new Dimension(100, Integer.MAX_VALUE));
        scPaneOutloop.setMinimumSize(new Dimension(100, Integer.MIN_VALUE));
        scPaneOutloop.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scPaneOutloop.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scPaneOutloop.setBackground(FlowLayoutView.FLOW_BACKGROUND);
        scPaneOutloop.getViewport().setBackground(FlowLayoutView.FLOW_BACKGROUND);
        XjobModel.getCreatedInstance().addListener(new XjobModelListener() {
            public void xjobModelActionPerformed(XjobModelEvent event) {
                ModuleNaming naming = (ModuleNaming) 
                        XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
                int width = (naming == ModuleNaming.ASL || naming == ModuleNaming.GSL) ? 100 : 150;
                int height = (naming == ModuleNaming.ASL || naming == ModuleNaming.GSL) ? 60 : 80;
                scPaneOutloop.setPreferredSize(new Dimension(width, 100));
                scPaneOutloop.updateUI();
                // The listener reads outloopView when the event arrives, so it acts on whichever
                // view the field holds then.
                outloopView.setFixedCellHeight(height);
            }
        });
    }
    
    private void setSwitchesVisible(boolean value) {
        // Nothing happens if the requested state already matches whether the switch panel has a
        // parent.
        if (value == (pSwitchColorsView.getParent() != null))
            return;
        if (value)
            pWorkArea.add(pSwitchColorsView, BorderLayout.EAST);
        else
            pWorkArea.remove(pSwitchColorsView);
        layoutView.setSwitchesVisible(value);
        // validate runs before validateBounds, so the layout view recomputes its bounds against
        // the width left after the switch column is added or removed.
        validate();
        layoutView.validateBounds();
        repaint();
    }
}
