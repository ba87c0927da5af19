/*
 * Lets the user edit how seismic traces are drawn and apply the values to one data-set view or to
 * the whole TraceDebuggerView. showDialog rebuilds the target list from the main view's data-set
 * views, preloads the fields from a given view's plot and shows the dialog. Apply parses the three
 * numeric fields and writes them, with the three combo indices, to the chosen target. The check
 * boxes are always written to the main view. Combo indices serve as the integer codes for
 * polarity, line style and normalization, so item order must match those codes.
 */
package ru.dorroria.xtrd;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import ru.dorroria.gui.FloatingDialog;
import ru.telbeza.utils.Translator;

public class ViewSettingsDialog
        extends FloatingDialog
{
    private final JPanel bottomSpace = new JPanel();
    /**
     * Raw type because showDialog replaces these two placeholder strings with an "all views"
     * string followed by SeismicDataSetView objects.
     */
    private final JComboBox cbApplyTo = new JComboBox(new String[] { Translator.translateJobEditor("ALL_SETS"), Translator.translateJobEditor("CURRENT_SET") });
    /**
     * The selected index is passed on as the line style code and showDialog restores it with
     * setSelectedIndex, so the item order must follow the plot's codes.
     */
    private final JComboBox<String> cbLineStyle = new JComboBox<>(new String[] { Translator.translateJobEditor("WIGGLE_FILL"), Translator.translateJobEditor("WIGGLE"), Translator.translateJobEditor("FILL") });
    private final JComboBox<String> cbNormalization = new JComboBox<>(new String[] { Translator.translateJobEditor("TRACE"), Translator.translateJobEditor("SECTION") });
    private final JComboBox<String> cbPolarity = new JComboBox<>(new String[] { Translator.translateJobEditor("NORMAL"), Translator.translateJobEditor("REVERSE") });
    private final JCheckBox autoScrolling = new JCheckBox(Translator.translateJobEditor("AUTO_SCROLLING"));
    private final JCheckBox chSelectLastTrace = new JCheckBox(Translator.translateJobEditor("SELECT_LAST_TRACE"));
    private final JCheckBox chTimeSync = new JCheckBox(Translator.translateJobEditor("TIME_SYNC"));
    private final JButton closeButton = new JButton();
    private final JPanel controlsSpace = new JPanel();
    private final GridBagLayout gridBagControls = new GridBagLayout();
    private final GridBagLayout gridBagMain = new GridBagLayout();
    private final GridBagLayout gridBagScales = new GridBagLayout();
    private final GridBagLayout gridBagTargets = new GridBagLayout();
    
    private final JLabel lbApplyTo = new JLabel(Translator.translateJobEditor("APPLY_TO"));
    private final JLabel lbGain = new JLabel(Translator.translateJobEditor("GAIN"));
    private final JLabel lbLineStyle = new JLabel(Translator.translateJobEditor("LINE_STYLE"));
    private final JLabel lbNormalization = new JLabel(Translator.translateJobEditor("NORMALIZATION"));
    private final JLabel lbPolarity = new JLabel(Translator.translateJobEditor("POLARITY"));
    private final JLabel lbTimeScale = new JLabel(Translator.translateJobEditor("TIME_SCALE"));
    private final JLabel lbTracesSpacing = new JLabel(Translator.translateJobEditor("TRACE_SPACING"));

    /**
     * Owner of the dialog, source of the data-set views, and the target whenever the first
     * apply-to entry is selected.
     */
    private final TraceDebuggerView mainView;
    private final JButton saveButton = new JButton();
    private final JPanel scalesSpace = new JPanel();
    private final JPanel targetsSpace = new JPanel();
    private final JTextField tfGain = new JTextField();
    private final JTextField tfTimeScale = new JTextField();
    private final JTextField tfTracesSpacing = new JTextField();

    public ViewSettingsDialog(TraceDebuggerView _mainView)
    {
        super(_mainView, Translator.translateJobEditor("VIEW_SETTINGS"), false);

        this.mainView = _mainView;
        jbInit();
    }

    /**
     * Handles both buttons and tells them apart only by action command.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(this.saveButton.getActionCommand())) {
            SeismicDataPlot plot;
            double timeScale;
            double gain;
            double traceSpacing;
            // All three fields are parsed before anything is written, so one bad value, such as a
            // gain of "1,5", aborts the whole apply with no feedback and leaves every setting
            // unchanged, the check boxes included.
            try {
                timeScale = Double.parseDouble(this.tfTimeScale.getText());
                gain = Double.parseDouble(this.tfGain.getText());
                traceSpacing = Double.parseDouble(this.tfTracesSpacing.getText());
            } catch (NumberFormatException ex) {
                return;
            }
            // Index 0 is the "all views" string added by showDialog. Higher indices hold views in
            // the order that getDataSetViews returned them.
            if (this.cbApplyTo.getSelectedIndex() > 0) {
                SeismicDataSetView view = (SeismicDataSetView)this.cbApplyTo.getSelectedItem();
                plot = view.getDataPlot();

                plot.setTimeScale(timeScale);
                plot.setGain(gain);
                plot.setPolarity(this.cbPolarity.getSelectedIndex());
                plot.setLineStyle(this.cbLineStyle.getSelectedIndex());
                plot.setNormalization(this.cbNormalization.getSelectedIndex());
                plot.setTraceSpacing(traceSpacing);
                // Called once after every setter, so the plot is revalidated a single time with
                // the complete new state.
                plot.validatePlot();
            } else {
                // Index 0 sends the same values to the main view, which then revalidates all its
                // plots together.
                this.mainView.setTimeScale(timeScale);
                this.mainView.setGain(gain);
                this.mainView.setPolarity(this.cbPolarity.getSelectedIndex());
                this.mainView.setLineStyle(this.cbLineStyle.getSelectedIndex());
                this.mainView.setNormalization(this.cbNormalization.getSelectedIndex());
                this.mainView.setTraceSpacing(traceSpacing);
                this.mainView.validatePlots();
            }

            // These flags belong to the main view as a whole, so they are applied even when only
            // one data set was chosen as the target.
            this.mainView.setAutoScrolling(this.autoScrolling.isSelected());
            this.mainView.setSelectLastTrace(this.chSelectLastTrace.isSelected());
            this.mainView.setTimeScaleSync(this.chTimeSync.isSelected());
        } else if (e.getActionCommand().equals(closeButton.getActionCommand())) {
            // Only hides the dialog, so showDialog can display the same instance again.
            setVisible(false);
        }
    }

    private void jbInit() {
        setAlwaysOnTop(true);
        this.getContentPane().setLayout(this.gridBagMain);
        this.closeButton.setText(Translator.translateJobEditor("CLOSE"));
        this.saveButton.setText(Translator.translateJobEditor("APPLY"));

        // The buttons have no explicit action command, so Swing reports their label text.
        // actionPerformed therefore tells them apart by the translated "APPLY" and "CLOSE" labels.
        this.saveButton.addActionListener(new ViewSettingsDialogActionAdapter(this));
        this.closeButton.addActionListener(new ViewSettingsDialogActionAdapter(this));

        this.bottomSpace.add(this.saveButton);
        this.bottomSpace.add(this.closeButton);

        // The content pane stacks four rows: target, scales, check boxes and buttons. Anchor 10 is
        // CENTER and fill 1 is BOTH.
        this.getContentPane().add(this.targetsSpace, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 10, 1, new Insets(8, 8, 4, 8), 0, 0));

        this.getContentPane().add(this.scalesSpace, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 10, 1, new Insets(8, 8, 4, 8), 0, 0));

        // This is the only row with weighty 1.0, so it takes any extra height when the dialog
        // grows.
        this.getContentPane().add(this.controlsSpace, new GridBagConstraints(0, 2, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(4, 8, 4, 8), 0, 0));

        // Anchor 13 (EAST) with fill 0 (NONE) keeps the buttons at their natural size against the
        // right edge.
        this.getContentPane().add(this.bottomSpace, new GridBagConstraints(0, 3, 1, 1, 1.0D, 0.0D, 13, 0, new Insets(4, 8, 8, 8), 0, 0));

        this.targetsSpace.setLayout(gridBagTargets);
        // Every label and control pair uses anchor 17 (WEST) and fill 2 (HORIZONTAL), with the
        // label in column 0 and the control in column 1.
        this.targetsSpace.add(this.lbApplyTo, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 17, 2, new Insets(4, 4, 4, 4), 0, 0));

        this.targetsSpace.add(this.cbApplyTo, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 4, 4, 4), 0, 0));

        this.scalesSpace.setLayout(gridBagScales);
        this.scalesSpace.setBorder(new LineBorder(Color.GRAY));
        this.scalesSpace.add(this.lbTimeScale, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 8, 4, 4), 0, 0));

        this.scalesSpace.add(this.tfTimeScale, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 4, 4, 8), 0, 0));

        // In the scales panel only the gain row has weighty 1.0, so it absorbs the panel's spare
        // height.
        this.scalesSpace.add(this.lbGain, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 17, 2, new Insets(4, 8, 4, 4), 0, 0));

        this.scalesSpace.add(this.tfGain, new GridBagConstraints(1, 1, 1, 1, 1.0D, 1.0D, 17, 2, new Insets(4, 4, 4, 8), 0, 0));

        this.scalesSpace.add(this.lbPolarity, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 8, 4, 4), 0, 0));

        this.scalesSpace.add(this.cbPolarity, new GridBagConstraints(1, 2, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 4, 4, 8), 0, 0));

        this.scalesSpace.add(this.lbLineStyle, new GridBagConstraints(0, 3, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 8, 4, 4), 0, 0));

        this.scalesSpace.add(this.cbLineStyle, new GridBagConstraints(1, 3, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 4, 4, 8), 0, 0));

        this.scalesSpace.add(this.lbNormalization, new GridBagConstraints(0, 4, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 8, 4, 4), 0, 0));

        this.scalesSpace.add(this.cbNormalization, new GridBagConstraints(1, 4, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 4, 4, 8), 0, 0));

        this.scalesSpace.add(this.lbTracesSpacing, new GridBagConstraints(0, 5, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 8, 4, 4), 0, 0));

        this.scalesSpace.add(this.tfTracesSpacing, new GridBagConstraints(1, 5, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 4, 4, 8), 0, 0));

        this.controlsSpace.setLayout(gridBagControls);
        this.controlsSpace.setBorder(new LineBorder(Color.GRAY));
        // Each check box spans both grid columns and sits on its own row.
        this.controlsSpace.add(this.autoScrolling, new GridBagConstraints(0, 0, 2, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 4, 4, 4), 0, 0));

        this.controlsSpace.add(this.chSelectLastTrace, new GridBagConstraints(0, 1, 2, 1, 1.0D, 0.0D, 17, 2, new Insets(4, 4, 4, 4), 0, 0));

        this.controlsSpace.add(this.chTimeSync, new GridBagConstraints(0, 2, 2, 1, 1.0D, 1.0D, 17, 2, new Insets(4, 4, 4, 4), 0, 0));
        
        // Packing after all components are added sizes the dialog to fit them. It is then centred
        // on its owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    public void showDialog(SeismicDataSetView _view) {
        // The list is rebuilt on every call so that it matches the current views. The first item
        // added to the emptied combo becomes selected, so a null _view leaves the target at "all
        // views".
        this.cbApplyTo.removeAllItems();
        this.cbApplyTo.addItem(Translator.translateJobEditor("ALL_VIEWS"));
        for (SeismicDataSetView view : this.mainView.getDataSetViews()) {
            this.cbApplyTo.addItem(view);
        }

        // With a null _view the numeric fields and style combos keep whatever they last held.
        if (_view != null) {
            SeismicDataPlot plot = _view.getDataPlot();

            this.tfTimeScale.setText(Double.toString(plot.getTimeScale()));
            this.tfGain.setText(Double.toString(plot.getGain()));
            // Each getter must return a valid index. For example, a polarity of 2 with two items
            // makes setSelectedIndex throw IllegalArgumentException.
            this.cbPolarity.setSelectedIndex(plot.getPolarity());
            this.cbLineStyle.setSelectedIndex(plot.getLineStyle());
            this.cbNormalization.setSelectedIndex(plot.getNormalization());
            this.tfTracesSpacing.setText(Double.toString(plot.getTraceSpacing()));

            // A non-editable JComboBox selects this item only if it is in the list. Otherwise "all
            // views" stays selected.
            this.cbApplyTo.setSelectedItem(_view);
        }

        // The check boxes always reflect the main view's current flags, whichever view was passed
        // in.
        this.autoScrolling.setSelected(this.mainView.isAutoScrolling());
        this.chSelectLastTrace.setSelected(this.mainView.isSelectLastTrace());
        this.chTimeSync.setSelected(this.mainView.isTimeScaleSync());

        setVisible(true);
    }
}
