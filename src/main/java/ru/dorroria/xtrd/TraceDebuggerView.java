/*
 * Main debugger window: a Swing frame whose docking desktop holds one SeismicDataSetView per data
 * set. Views are created by id through addNewDataSetView and receive traces through addNewTrace.
 * Each new view is split into the desktop beside the existing ones and kept in dataSetViews, which
 * the lookup and display-setting methods walk to find a view by data set id or to push a value to
 * every plot. After a change to pause, completion, job or selection state, validateCommands works
 * out again which toolbar and menu commands are enabled. The constructor must build the commands
 * before the menus and toolbar, which reuse the same command objects.
 */
package ru.dorroria.xtrd;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import net.infonode.docking.DockingWindow;
import net.infonode.docking.DockingWindowAdapter;
import net.infonode.docking.RootWindow;
import net.infonode.docking.SplitWindow;
import net.infonode.docking.View;
import net.infonode.docking.properties.RootWindowProperties;
import net.infonode.docking.properties.TabWindowProperties;
import net.infonode.docking.theme.ShapedGradientDockingTheme;

import ru.dorroria.xtrd.command.AppExit;
import ru.dorroria.xtrd.command.ConfigCmd;
import ru.dorroria.xtrd.command.ContinueJobCmd;
import ru.dorroria.xtrd.command.PauseJobCmd;
import ru.dorroria.xtrd.command.TerminateJobCmd;
import ru.dorroria.xtrd.command.TraceHeaderView;
import ru.telbeza.utils.Translator;

public class TraceDebuggerView extends JFrame {

    private static final String appVersionDate = "April 2023";
    private static final String appVersionNumber = "1.0";
    private RootWindow appDesktop = null;
    private AppExit appExitCmd = null;
    /**
     * Stored here and pushed to every plot by setAutoScrolling; isAutoScrolling reads it back.
     */
    private boolean autoScrolling = true;
    private ConfigCmd configCmd = null;
    private ContinueJobCmd continueJobCmd = null;
    /**
     * Views in the order they were docked. The list is created in initApp, grows through
     * addViewToList and shrinks when a view's docking window closes. Lookups by id scan it and
     * take the first match.
     */
    private Vector<SeismicDataSetView> dataSetViews = null;
    /**
     * Drives the pause and terminate commands in validateCommands; it is changed only through
     * setJobInProgress.
     */
    private boolean jobInProgressSignal = false;
    private final TraceDebugger mgr;
    private PauseJobCmd pauseJobCmd = null;
    private boolean selectLastTrace = true;
    /**
     * Only stored and returned in this class; setShutdownSignal and isShutdownSignal are its only
     * accessors here.
     */
    private boolean shutdownSignal = false;
    private JLabel statusLabel = null;
    private TerminateJobCmd terminateJobCmd = null;
    /**
     * When true, syncTimeScales copies one vertical scroll position to every plot.
     */
    private boolean timeScaleSync = true;
    private TraceHeaderView traceHeaderViewCmd = null;
    /**
     * One settings dialog, reused for whichever view showViewConfigDialog picks.
     */
    ViewSettingsDialog viewSettings = new ViewSettingsDialog(this);
    
    TraceDebuggerSocketListener listener;
    JPanel viewPanel;
    /**
     * Single trace header dialog shared by all views; selectViewTrace refreshes it only while it
     * is visible.
     */
    TraceHeaderViewDialog dlg;    

    public TraceDebuggerView(TraceDebugger mgr, TraceDebuggerSocketListener listener, JPanel viewPanel, String titlebar_string, int x, int y, int width, int height) {
        super(titlebar_string);
        
        this.mgr = mgr;
        this.listener = listener;
        this.viewPanel = viewPanel;
        
        dlg = new TraceHeaderViewDialog(this);        
        
        initApp(width, height);
        pack();
        
        // Position and size are applied after pack, so the requested width and height replace the
        // packed preferred size.
        this.setLocation(x, y);
        this.setSize(width, height);
        
        // With no views and no job running, this leaves the configuration command as the only one
        // of the four that validateCommands sets which starts enabled.
        validateCommands();

    }

    protected void aboutApp() {
        JOptionPane.showMessageDialog(
            this,
            Translator.translateJobEditor("TRACE_DEBUGGER")+"\n"
                + "v"
                + getVersion()
                + "\n"
                + getVersionDate()
                + "\n"
                + Translator.translateJobEditor("COPYRIGHT"),
            Translator.translateJobEditor("INFORMATION"),
            JOptionPane.INFORMATION_MESSAGE,
            null);
    }

    /**
     * Hook for extra help entries that returns how many it added, so initHelpMenu knows whether to
     * put a separator before the about item; it adds none here, so no separator is drawn.
     */
    protected int addHelpMenuItems(JMenu help_menu) {
        return 0;
    }

    /**
     * Creates a data set for the given id and docks a new view for it; traces sent later with the
     * same id are routed to this view by addNewTrace.
     */
    public void addNewDataSetView(int id, int samplesInterval, int traceLenght, String hdrDescr, double traceSpace,
        double timeScale, double gain, int align, String title) {
        final SeismicDataSet new_data_set = new SeismicDataSet(id, samplesInterval, traceLenght, hdrDescr);
        displayDataSet(new_data_set, samplesInterval, traceLenght, traceSpace, timeScale, gain, title, align);
    }

    /**
     * Routes a trace to the first view whose data set id matches and returns true, or returns
     * false when no view has that id. Selections in all views are cleared first. If the target
     * view was paused, the wait-for-pause flag is cleared on every view. Command states are
     * checked again on both paths.
     */
    public boolean addNewTrace(int id, float samples[], byte header[], int yflag) {
        for (final SeismicDataSetView view : dataSetViews) {
            if (view.getDataSet().getId() == id) {
                deselectViewTraces();
                view.addTrace(samples, header, yflag);
                if (view.isPaused()) {
                    setDataSetViewWaitForPause(false);
                }
                validateCommands();
                return true;
            }
        }
        validateCommands();
        return false;
    }

    /**
     * Adds the trace header command and reports one item, so initViewMenu follows it with a
     * separator.
     */
    protected int addViewMenuItems(JMenu view_menu) {
        view_menu.add(traceHeaderViewCmd).setToolTipText(null);
        return 1;
    }

    /**
     * The first view becomes the whole desktop. Each later view is paired with the current desktop
     * content in a new split that becomes the root. A wait cursor is shown while the tree is
     * rebuilt.
     */
    public void addViewToDesktop(SeismicDataSetView new_ds_view, int width, int height, int align) {

        appDesktop.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        final View containerFrame = new_ds_view.getDataViewFrame();
        if (appDesktop.getWindow() == null) {
            appDesktop.setWindow(containerFrame);
        } else {
            // align 0 splits horizontally; the new view gets an equal share of the desktop
            final SplitWindow split =
                new SplitWindow(
                    align == 0,
                    1.0F - (1.0F / (dataSetViews.size() + 1)),
                    appDesktop.getWindow(),
                    containerFrame);
            appDesktop.setWindow(split);
        }
        appDesktop.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // The listener drops this view from dataSetViews when its docking window closes, which
        // keeps the list in step with the desktop.
        containerFrame.addListener(new SeismicDataViewWindowHandler());
        addViewToList(new_ds_view);
    }

    public void addViewToList(SeismicDataSetView data_set_view) {
        dataSetViews.add(data_set_view);
    }

    /**
     * Clears the selection in every view, then checks command states again.
     */
    public void deselectViewTraces() {
        for (final SeismicDataSetView view : dataSetViews) {
            view.deselectViewTraces();
        }
        validateCommands();
    }

    /**
     * Selects the trace in sview and clears the selection in every other view. A null view is
     * ignored, with no state change. The header dialog is refreshed only if it is already open; it
     * is never opened here.
     */
    public void selectViewTrace(SeismicDataSetView sview, int trace_num) {
        if (sview == null) {
            return;
        }
        for (final SeismicDataSetView view : dataSetViews) {
            if (view != sview) {
                view.deselectViewTraces(); 
            } else {
                view.selectViewTrace(trace_num);
            }
        }
        if(dlg.isVisible()) {
            dlg.showTraceHeader(sview.getName(), sview.getDataSet());
        }
        validateCommands();
    }

    /**
     * Wraps the data set in a view with the given display settings and docks it through
     * addViewToDesktop.
     */
    public final void displayDataSet(
        SeismicDataSet data_set,
        int width,
        int height,
        double traceSpace,
        double timeScale,
        double gain,
        String title,
        int align) {
        final SeismicDataSetView new_ds_view = new SeismicDataSetView(this, data_set, traceSpace, timeScale, gain, title);

        addViewToDesktop(new_ds_view, width, height, align);
    }

    /**
     * Returns the live list itself, so changes made by callers affect this frame's bookkeeping.
     */
    public Vector<SeismicDataSetView> getDataSetViews() {
        return dataSetViews;
    }

    /**
     * Returns an empty string, not null, when no view is selected.
     */
    public String getInFocusDataSetName() {
        final SeismicDataSetView view = getInFocusDataSetView();
        if (view != null) {
            return view.getName();
        } else {
            return "";
        }
    }

    /**
     * Scans the views in docking order and returns the first whose isSelected() is true. Returns
     * null when the list is empty or no view is selected.
     */
    public SeismicDataSetView getInFocusDataSetView() {
        SeismicDataSetView focused_view = null;
        if (dataSetViews.size() == 0) {
            return null;
        }

        boolean focusedViewFound = false;
        int view_count = 0;

        while (view_count < dataSetViews.size() && focusedViewFound == false) {
            focused_view = dataSetViews.get(view_count);
            if (focused_view.isSelected()) {
                focusedViewFound = true;
            } else {
                view_count++;
            }
        }
        if (focusedViewFound) {
            return focused_view;
        } else {
            return null;
        }
    }

    public JLabel getStatusBar() {
        return statusLabel;
    }

    /**
     * Groups on the toolbar are job control (continue, pause, terminate), trace header,
     * configuration and exit. The menus hold the same command objects, so enabling one in
     * validateCommands affects both places.
     */
    protected JToolBar getToolbar() {
        final JToolBar toolbar = new JToolBar();
        toolbar.setOrientation(SwingConstants.HORIZONTAL);
        toolbar.setFloatable(false);
        toolbar.add(continueJobCmd);
        toolbar.add(pauseJobCmd);
        toolbar.add(terminateJobCmd);
        toolbar.addSeparator();
        toolbar.add(traceHeaderViewCmd);
        toolbar.addSeparator();
        toolbar.add(configCmd);
        toolbar.addSeparator();
        toolbar.add(appExitCmd);
        return toolbar;
    }

    public String getVersion() {
        return appVersionNumber;
    }

    public String getVersionDate() {
        return appVersionDate;
    }

    /**
     * The order matters: the views list and the commands must exist before the menus and toolbar
     * are built, since both add the command objects, and validateCommands reads them later.
     */
    private void initApp(int width, int height) {
        final ShapedGradientDockingTheme shapedGradientDockingTheme = new ShapedGradientDockingTheme();
        
        dataSetViews = new Vector<SeismicDataSetView>();

        initCommands();
        
        getContentPane().setLayout(new BorderLayout());

        // addViewToDesktop treats a null getWindow() on this root as an empty desktop.
        appDesktop = new RootWindow(null);
        
        // The theme's properties are layered underneath, so values set below on the root's own
        // properties take precedence.
        appDesktop.getRootWindowProperties().addSuperObject(shapedGradientDockingTheme.getRootWindowProperties());
        final RootWindowProperties properties = appDesktop.getRootWindowProperties();
        final TabWindowProperties tPr = properties.getTabWindowProperties();
        // Every tab button is hidden, so a view cannot be closed, docked, undocked, maximized or
        // minimized from its tab.
        tPr.getCloseButtonProperties().setVisible(false);
        tPr.getRestoreButtonProperties().setVisible(false);
        tPr.getDockButtonProperties().setVisible(false);
        tPr.getUndockButtonProperties().setVisible(false);
        tPr.getMaximizeButtonProperties().setVisible(false);
        tPr.getMinimizeButtonProperties().setVisible(false);
        properties.setRecursiveTabsEnabled(false);

        getContentPane().add(appDesktop, BorderLayout.CENTER);

        // A single space gives the empty status bar the height of one text line.
        statusLabel = new JLabel(" ");
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        getContentPane().add(statusLabel, BorderLayout.SOUTH);

        initMenus();

        final JToolBar appToolbar = getToolbar();
        // getToolbar is protected and may be overridden; a null result leaves the north edge
        // empty.
        if (appToolbar != null) {
            getContentPane().add(appToolbar, BorderLayout.NORTH);
        }

        addWindowListener(new AppViewWinEventListener());
    }

    protected void initCommands() {
        continueJobCmd = new ContinueJobCmd(this);
        pauseJobCmd = new PauseJobCmd(this);
        terminateJobCmd = new TerminateJobCmd(this);
        appExitCmd = new AppExit(this);
        traceHeaderViewCmd = new TraceHeaderView(this);
        configCmd = new ConfigCmd(this);
    }

    protected JMenu initDebugMenu() {
        final JMenu debug_menu = new JMenu(Translator.translateJobEditor("DEBUG"));
        debug_menu.setMnemonic(KeyEvent.VK_D);
        debug_menu.add(continueJobCmd);
        debug_menu.add(pauseJobCmd);
        debug_menu.add(terminateJobCmd);
        return debug_menu;
    }

    private JMenu initFileMenu() {
        final JMenu file_menu = new JMenu(Translator.translateJobEditor("FILE"));

        file_menu.setMnemonic(KeyEvent.VK_F);

        // Tooltips are removed from the menu items; the toolbar buttons keep whatever tooltip the
        // command supplies.
        file_menu.add(configCmd).setToolTipText(null);
        
        file_menu.addSeparator();
        file_menu.add(appExitCmd).setToolTipText(null);
        return file_menu;
    }

    private JMenu initHelpMenu() {
        final JMenu help_menu = new JMenu(Translator.translateJobEditor("HELP"));
        help_menu.setMnemonic(KeyEvent.VK_H);

        final int num_addtl_items = addHelpMenuItems(help_menu);

        if (num_addtl_items > 0) {
            help_menu.addSeparator();
        }

        final JMenuItem aboutItem = new JMenuItem(Translator.translateJobEditor("INFORMATION"));
        aboutItem.addActionListener(e -> aboutApp());
        help_menu.add(aboutItem);
        return help_menu;
    }

    private void initMenus() {
        final JMenuBar appMenubar = new JMenuBar();
        appMenubar.add(initFileMenu());
        appMenubar.add(initViewMenu());
        appMenubar.add(initDebugMenu());
        appMenubar.add(initHelpMenu());

        setJMenuBar(appMenubar);
    }

    private JMenu initViewMenu() {
        final JMenu view_menu = new JMenu(Translator.translateJobEditor("VIEW"));
        view_menu.setMnemonic(KeyEvent.VK_V);
        final int num_addtl_items = addViewMenuItems(view_menu);
        if (num_addtl_items > 0) {
            view_menu.addSeparator();
        }
        return view_menu;
    }

    public boolean isAutoScrolling() {
        return autoScrolling;
    }

    /**
     * True if any view is paused; false when there are no views.
     */
    public boolean isDataSetViewPaused() {
        for (final SeismicDataSetView view : dataSetViews) {
            if (view.isPaused()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the first view with this id; an unknown id reads as not paused.
     */
    public boolean isDataSetViewPaused(int id) {
        for (final SeismicDataSetView view : dataSetViews) {
            if (view.getDataSet().getId() == id) {
                return view.isPaused();
            }
        }
        return false;
    }

    public boolean isJobInProgress() {
        return jobInProgressSignal;
    }

    public boolean isSelectLastTrace() {
        return selectLastTrace;
    }

    public boolean isShutdownSignal() {
        return shutdownSignal;
    }

    public boolean isTimeScaleSync() {
        return timeScaleSync;
    }

    /**
     * WINDOW_CLOSING is handled here by closeView without calling super, so the frame's default
     * close operation never runs; every other event takes the normal path.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            closeView(true);
        } else {
            super.processWindowEvent(e);
        }
    }

    /**
     * Unlike setGain and the similar setters, this one also stores the value, so isAutoScrolling
     * reports it.
     */
    public void setAutoScrolling(boolean autoScrolling) {
        this.autoScrolling = autoScrolling;
        for (final SeismicDataSetView view : dataSetViews) {
            view.getDataPlot().setAutoScroll(autoScrolling);
        }
    }

    /**
     * Closing is left to the manager, which is given both this frame and the socket listener it
     * serves.
     */
    public void closeView(boolean getUserConf) {
        mgr.closeView(listener, this);
    }

    /**
     * Applies to every view with this id, since the loop does not stop at the first match.
     */
    public void setDataSetViewCompleted(int id, boolean completed) {
        for (final SeismicDataSetView view : dataSetViews) {
            if (view.getDataSet().getId() == id) {
                view.setCompleted(completed);
            }
        }
        validateCommands();
    }

    /**
     * Pauses or resumes every view at once; the overload below changes only the views with a
     * matching id.
     */
    public void setDataSetViewPaused(boolean paused) {
        for (final SeismicDataSetView view : dataSetViews) {
            view.setPaused(paused);
        }
        validateCommands();
    }

    /**
     * Changes all views with a matching id and none for an unknown id; command states are still
     * checked again.
     */
    public void setDataSetViewPaused(int id, boolean paused) {
        for (final SeismicDataSetView view : dataSetViews) {
            if (view.getDataSet().getId() == id) {
                view.setPaused(paused);
            }
        }
        validateCommands();
    }

    public void setDataSetViewWaitForPause(boolean waitForPause) {
        for (final SeismicDataSetView view : dataSetViews) {
            view.setWaitForPause(waitForPause);
        }
        validateCommands();
    }

    /**
     * setGain, setLineStyle, setNormalization, setPolarity, setTimeScale and setTraceSpacing push
     * a value to each current plot without storing it. A view docked later starts from its own
     * constructor values.
     */
    public void setGain(double gain) {
        for (final SeismicDataSetView view : dataSetViews) {
            view.getDataPlot().setGain(gain);
        }
    }

    /**
     * Checks commands again at once, so pause and terminate follow the job state.
     */
    public void setJobInProgress(boolean jobInProgress) {
        jobInProgressSignal = jobInProgress;
        validateCommands();
    }

    public void setLineStyle(int lineStyle) {
        for (final SeismicDataSetView view : dataSetViews) {
            view.getDataPlot().setLineStyle(lineStyle);
        }

    }

    public void setNormalization(int normalization) {
        for (final SeismicDataSetView view : dataSetViews) {
            view.getDataPlot().setNormalization(normalization);
        }
    }

    public void setPolarity(int polarity) {
        for (final SeismicDataSetView view : dataSetViews) {
            view.getDataPlot().setPolarity(polarity);
        }
    }

    /**
     * Stored for isSelectLastTrace and pushed to every current plot.
     */
    public void setSelectLastTrace(boolean selectLastTrace) {
        this.selectLastTrace = selectLastTrace;
        for (final SeismicDataSetView view : dataSetViews) {
            view.getDataPlot().setSelectLastTrace(selectLastTrace);
        }
    }

    /**
     * Returns the first view, in docking order, whose data set has a trace selected (index 0 or
     * more), or null if there is none.
     */
    public SeismicDataSetView getSelectLastTraceView() {
        for (final SeismicDataSetView view : dataSetViews) {
            if (view.getDataSet().getSelectedTrace() >= 0) {
                return view;
            }
        }
        return null;
    }

    public void setShutdownSignal(boolean shutdownSignal) {
        this.shutdownSignal = shutdownSignal;
    }

    public void setTimeScale(double timeScale) {
        for (final SeismicDataSetView view : dataSetViews) {
            view.getDataPlot().setTimeScale(timeScale);
        }
    }

    /**
     * Only the flag changes; scroll positions line up on the next syncTimeScales call.
     */
    public void setTimeScaleSync(boolean timeScaleSync) {
        this.timeScaleSync = timeScaleSync;
    }

    public void setTraceSpacing(double traceSpacing) {
        for (final SeismicDataSetView view : dataSetViews) {
            view.getDataPlot().setTraceSpacing(traceSpacing);
        }

    }

    /**
     * Prefers the focused view and falls back to the first docked one. With no views it passes
     * null to the dialog.
     */
    public void showViewConfigDialog() {
        SeismicDataSetView view = this.getInFocusDataSetView();
        if(view==null && dataSetViews.size()>0) {
            view = dataSetViews.get(0);
        }
        viewSettings.showDialog(view);
    }
    
    /**
     * Shows or refreshes the header dialog for the view holding a selected trace. Does nothing
     * when no view has a trace selected.
     */
    public void showTraceHeader() {
        final SeismicDataSetView ds_view = getSelectLastTraceView();
        if (ds_view != null) {
            dlg.showTraceHeader(ds_view.getName(), ds_view.getDataSet());
        }
    }

    /**
     * Sets the value on every plot's vertical scroll bar, including the one it came from; with
     * sync off nothing moves.
     */
    public void syncTimeScales(int value) {
        if (timeScaleSync) {
            for (final SeismicDataSetView view : dataSetViews) {
                view.getDataPlot().getVerticalScrollBar().setValue(value);
            }
        }
    }

    /**
     * Example: with a job running and one view paused, continue and terminate are enabled but
     * pause is not. After setJobInProgress(false) with no view paused, only configuration stays
     * enabled.
     */
    protected void validateCommands() {
        continueJobCmd.setEnabled(isDataSetViewPaused());
        pauseJobCmd.setEnabled(!isDataSetViewPaused() && isJobInProgress());
        terminateJobCmd.setEnabled(isJobInProgress());
        configCmd.setEnabled(true);
    }

    /**
     * Asks every plot to validate itself; nothing else in the views changes.
     */
    public void validatePlots() {
        for (final SeismicDataSetView view : dataSetViews) {
            view.getDataPlot().validatePlot();
        }
    }

    /**
     * Maps windowClosing to closeView, the same target that processWindowEvent uses.
     */
    class AppViewWinEventListener extends WindowAdapter {

        public void windowClosing(WindowEvent e) {
            closeView(true);
        }
    }

    /**
     * Keeps dataSetViews in step with the desktop when a view's docking window closes.
     */
    class SeismicDataViewWindowHandler extends DockingWindowAdapter {

        public void windowClosed(DockingWindow window) {
            for (final SeismicDataSetView view : dataSetViews) {
                if (view.getDataViewFrame() == window) {
                    // The break right after remove is required: continuing the for-each over the
                    // changed Vector would throw ConcurrentModificationException.
                    dataSetViews.remove(view);
                    break;
                }
            }
        }
    }
}
