/*
 * Builds and drives one dockable Swing view of a SeismicDataSet: a SeismicDataPlot with a
 * stop-type combo box above it, wrapped in an InfoNode View whose tab icon shows whether the run
 * is paused. Incoming traces go through addTrace, which may pause the view according to the combo
 * choice or a pending pause request. Mouse and scroll events on the plot are forwarded to the
 * parent TraceDebuggerView, which supplies the status bar and receives trace selection and scroll
 * positions. The selection itself is stored in the data set's selectedTrace.
 */
package ru.dorroria.xtrd;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.infonode.docking.View;

import ru.telbeza.utils.Translator;

public class SeismicDataSetView {

    /**
     * Both icons are loaded as resources relative to this class each time a view is created.
     */
    private final Icon breakpoint = new ImageIcon(getClass().getResource("images/breakpoint.gif"));
    private final Icon breakpoint_na = new ImageIcon(getClass().getResource("images/breakpoint_na.png"));

    private JComboBox<String> cbStopType; // combo box to choose stop on each trace
    /**
     * Only changed through setCompleted and read through isCompleted.
     */
    private boolean completed = false;
    private View containerFrame = null;
    private SeismicDataPlot dataPlot = null; // The plot all data is drawn onto
    private final SeismicDataSet dataSet;
    private final String dataSetName; // The real name given to the data set
    private final TraceDebuggerView parent; // The application main window we belong to
    private boolean paused = false;
    /**
     * A one-shot pause request: the next addTrace pauses the view, and setPaused clears it in
     * either direction.
     */
    private boolean waitForPause = false;

    public SeismicDataSetView(TraceDebuggerView parent, SeismicDataSet data_set,
                          double traceSpace, double timeScale, double gain, String title)
    {
        this.parent = parent;
        dataSet = data_set;
        // Must be set before createDataViewFrame, which uses getName as the tab title.
        dataSetName = title;

        // Creates dataPlot, so the setters below would hit a null plot if called earlier.
        createDataViewFrame();
        dataPlot.setTraceSpacing(traceSpace);
        dataPlot.setTimeScale(timeScale);
        dataPlot.setGain(gain);
    }

    public void addTrace(float[] samples, byte[] header, int yFlag) {
        // The trace reaches the plot first, so it is shown before the view pauses.
        dataPlot.addTrace(samples, header);
        // Combo indices: 0 never stops, 1 pauses after every trace, 2 pauses only when yFlag is
        // non-zero; e.g. index 2 with yFlag 0 keeps running unless a pause was requested.
        if (waitForPause
                || (cbStopType.getSelectedIndex() == 1) // stop after each trace
                || (cbStopType.getSelectedIndex() == 2 && yFlag != 0)) { // stop after traces with the y flag set
            setPaused(true);
        }
    }

    public void close() {

    }

    protected View createDataViewFrame()
    {
        dataPlot = new SeismicDataPlot(dataSet);

        SeismicDataViewMouseHandler mHandler = new SeismicDataViewMouseHandler();
        // One handler instance serves both click and motion events.
        dataPlot.addMouseListener(mHandler);
        dataPlot.addMouseMotionListener(mHandler);

        SeismicDataViewScrollHandler sHandler = new SeismicDataViewScrollHandler();
        // Only the vertical scroll bar is watched; its value is forwarded to the parent.
        dataPlot.getVerticalScrollBar().addAdjustmentListener(sHandler);

        // add plot to dataViewFrame
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(dataPlot, BorderLayout.CENTER);

        // panel with tools
        JPanel toolsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // add combo for stop type
        cbStopType = new JComboBox<>(new String[] {Translator.translateJobEditor("DO_NOT_STOP"),
                Translator.translateJobEditor("STOP_AFTER_EACH_TRACE"), Translator.translateJobEditor("STOP_AFTER_Y")});
        // Item order must match the index checks in addTrace.
        toolsPanel.add(cbStopType);

        mainPanel.add(toolsPanel, BorderLayout.NORTH);

        // The view starts with the not-paused icon.
        containerFrame = new View(getName(), breakpoint_na, mainPanel);
        return containerFrame;
    }

    public void deselectViewTraces()
    {
        int currentSelectedTrace = dataSet.getSelectedTrace();
        // Repaints only when a trace was actually selected, avoiding a redraw when the selection
        // is already -1.
        if (currentSelectedTrace != -1) {
            dataSet.setSelectedTrace(-1);
            dataPlot.repaint();
        }
    }

    public SeismicDataPlot getDataPlot()
    {
        return dataPlot;
    }

    public SeismicDataSet getDataSet() {
        return dataSet;
    }

    public View getDataViewFrame() {
        return containerFrame;
    }

    public String getName() {
        return dataSetName;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isSelected() {
        // Reflects focus of the InfoNode View component, not trace selection.
        return containerFrame.isFocusOwner();
    }

    public boolean isWaitForPause() {
        return waitForPause;
    }

    public void setCompleted(boolean b) {
        completed = b;
    }

    public void setPaused(boolean b)
    {
        // Both the normal and highlighted tab states get the icon so it shows whether or not the
        // tab is highlighted.
        if (b) {
            containerFrame.getWindowProperties().getTabProperties().getTitledTabProperties().getNormalProperties().setIcon(breakpoint);
            containerFrame.getWindowProperties().getTabProperties().getTitledTabProperties().getHighlightedProperties().setIcon(breakpoint);
        } else {
            containerFrame.getWindowProperties().getTabProperties().getTitledTabProperties().getNormalProperties().setIcon(breakpoint_na);
            containerFrame.getWindowProperties().getTabProperties().getTitledTabProperties().getHighlightedProperties().setIcon(breakpoint_na);
        }

        paused = b;
        // Any pending pause request is consumed here, so pausing and resuming both cancel it.
        waitForPause = false;
    }

    public void setWaitForPause(boolean b)
    {
        waitForPause = b;
    }

    public void setSelectedTrace(int trace_num)
    {
        // Selection is handed to the parent with this view rather than stored here;
        // selectViewTrace below does the store and repaint.
        parent.selectViewTrace(this, trace_num); // ref to parent
    }

    public void selectViewTrace(int trace_num)
    {
        // Sets the selected trace and repaints the plot. Note that no
        // logic to deselect a previously selected trace in another dataview is
        // implemented!
        dataSet.setSelectedTrace(trace_num);
        dataPlot.repaint();
    }

    @Override
    public String toString() {
        return getName();
    }

    class SeismicDataViewMouseHandler implements MouseListener, MouseMotionListener
    {
        private final JLabel statusBar;

        public SeismicDataViewMouseHandler()
        {
            // Captured once from the parent, so the label is the parent's status bar.
            statusBar = parent.getStatusBar();
        }

        @Override
        public void mouseClicked(MouseEvent me)
        {
            // Swing reports a double click as a click with count 1 followed by one with count 2,
            // so the trace is selected on the first and selected again before its header is shown
            // on the second.
            if (me.getClickCount() == 1 && me.getButton() == MouseEvent.BUTTON1) {
                // single left click selects trace under mouse pointer. note, no
                // logic implemented to deselect trace in other view
                selectTraceUnderMouse(me.getX(), me.getY());
            } else if (me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                // double left click selects the trace under mouse and shows its
                // header. if no trace underneath, nothing happens.
                showTraceHeader(me.getX(), me.getY());
            }
        }

        @Override
        public void mouseDragged(MouseEvent me) {}

        @Override
        public void mouseEntered(MouseEvent me) {}

        @Override
        public void mouseExited(MouseEvent me)
        {
            // A single space replaces the text rather than an empty string.
            statusBar.setText(" ");
            statusBar.repaint();
        }

        @Override
        public void mouseMoved(MouseEvent me)
        {
            showMouseLocation(me.getX(), me.getY());
        }

        @Override
        public void mousePressed(MouseEvent me) {}

        @Override
        public void mouseReleased(MouseEvent me) {}

        private void showMouseLocation(int xPixel, int yPixel)
        {
            // create point model
            Point2D.Double model_info = dataPlot.getTraceFromScreen(xPixel, yPixel);
            if (model_info != null) {
                // Model x is a zero-based trace index shown one-based, and y is divided by 1000,
                // so a model point (4, 2500) displays trace 5 at 2.5.
                int trace_num = (int)model_info.getX() + 1;
                double sample_time = model_info.getY() / 1000.0;
                statusBar.setText(String.format(Translator.translateJobEditor("TRACE_SAMPLE_TIME"), trace_num, sample_time));
                statusBar.repaint();
            } else {
                statusBar.setText(" ");
                statusBar.repaint();
            }
        }

        public void showTraceHeader(int xPixel, int yPixel)
        {
            Point2D.Double model_info = selectTraceUnderMouse(xPixel, yPixel);
            if (model_info != null) { // selected some trace
                // Called only after a trace was found and selected.
                parent.showTraceHeader();
            }
        }

        public Point2D.Double selectTraceUnderMouse(int xPixel, int yPixel)
        {
            Point2D.Double model_info = dataPlot.getTraceFromScreen(xPixel, yPixel);
            if (model_info != null) { // selected some trace
                // The selection stays zero-based, unlike the number in the status bar.
                setSelectedTrace((int)model_info.getX()); // note, other trace will not get deselected when this selection happens!
            }
            return model_info;
        }
    }

    /**
     * Scroll handler class, propagates changes made to this view time scroll bar to all other time scroll bars
     */
    class SeismicDataViewScrollHandler implements AdjustmentListener
    {
        @Override
        public void adjustmentValueChanged(AdjustmentEvent event)
        {
            // Passes the raw scroll bar value on to the parent without checking the event type.
            parent.syncTimeScales(event.getValue());
        }
    }
}
