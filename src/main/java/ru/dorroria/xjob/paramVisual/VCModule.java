/*
 * Shows and edits the parameters of one job module as a Swing panel. The top holds a title bar
 * with a fold-all checkbox, an option combo box and help buttons. Below it, a split pane puts a
 * scrollable vertical box of top-group visualizers above a ParameterEditor. Choosing an option
 * goes through FirstOptionListModel, which changes the module, commits undo, rebuilds the group
 * components and re-validates. The shared lock flag keeps update and that model from triggering
 * each other. Validation failures mark components with icons, and those marks are recorded so the
 * next validation can clear them. Change notifications are merged by VCChangesProcessor into one
 * deferred scroll for each event-queue pass.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;

import ru.dorroria.dict.DtOption;
import ru.dorroria.gui.ArrowIcon;
import ru.dorroria.gui.CustomIconCheckBox;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.JobViolation;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.utils.Translator;

/**
 * Registers itself on its JobModule as a JobVisualizer, so module events reach update.
 */
public class VCModule extends JPanel implements JobVisualizer {

    private static final Color TITLE_PANEL_COLOR = new Color(148, 182, 210);

    public static final Color WHEAT = new Color(235, 229, 212);
    /**
     * Masking with 0xffffff drops the alpha byte, leaving only red, green and blue. For WHEAT
     * (235, 229, 212) this gives "ebe5d4". toHexString adds no zero padding.
     */
    public static final String WHEAT_HEX = Integer.toHexString(WHEAT.getRGB() & 0xffffff);
    /**
     * Pixels scrolled per scroll-bar unit step in the groups pane.
     */
    private static final int GROUP_SCROLL_UNIT_INCREMENT = 20;
    private static final int OPTION_COMBOBOX_HEIGHT = 24;
    private static final int MIN_OPTION_COMBOBOX_WIDTH = 200;
    private static final int MAX_OPTION_COMBOBOX_WIDTH = 360;

    /**
     * Re-entrancy guard shared by update and FirstOptionListModel.setSelectedItem. While it is
     * true, setSelectedItem does nothing, so syncing the combo box to the module's option does not
     * start a second option change. It also makes update ignore events raised while this panel is
     * changing the option itself.
     */
    private boolean lock = false;

    private final JobModule jobModule;
    /**
     * One entry per module group, in the module's group order. It is null until the constructor's
     * updateOptionsView runs and is replaced on every rebuild.
     */
    private VCTopGroup[] vcTopGroups = null;

    /**
     * Components that currently carry a violation icon, created lazily. clearMismatches walks it
     * and then sets it back to null, so each validation starts without old marks.
     */
    private List<MismatchData> mismatches = null;

    private final VisualizerFocusListener vcFocusListener = new VisualizerFocusListener();
    private final MenuItemListener vcItemListener = new MenuItemListener();
    /**
     * The visualizer that last gained focus through VisualizerFocusListener. Its focusLost is
     * called before another component takes over, or from focusLost().
     */
    private VisualizerComponent focusedComponent = null;

    private final VCChangesProcessor vcChangesProcessor = new VCChangesProcessor();

    private final JPanel pModuleTitle = new JPanel(new GridBagLayout());
    private final JPanel _propertiesPanel = new JPanel(new BorderLayout());
    private final CustomIconCheckBox chBoxModuleTitle = new CustomIconCheckBox(new ArrowIcon(18, 18, 8, 5, Color.WHITE, false), new ArrowIcon(18, 18, 8, 3, Color.WHITE, false));
    private final JComboBox<DtOption> cBoxFirstOption = new JComboBox<>();
    private final JButton bModuleHelp = new JButton();
    private final JButton bModuleWikiHelp = new JButton();
    private final JPanel buttonPanel = new JPanel();

    private final JScrollPane scPaneGroups = new JScrollPane();
    /**
     * View of the scroll pane, holding each top group's wrapper followed by vertical glue. Every
     * rectangle passed to scrollRectToVisible is first converted into this box's coordinates.
     */
    private final Box boxGroups = Box.createVerticalBox();

    /**
     * Bottom half of the split pane. It shows the value chosen through setJobValue and the
     * messages from validation.
     */
    private final ParameterEditor paramEditor = new ParameterEditor();

    public VCModule(JobModule jobModule) {
        // The undo manager is locked for the whole setup and unlocked near the end. initView runs
        // before jobModule is assigned, which works because initView never reads it; its listeners
        // read it only when events arrive.
        JobUndoManager.getInstance().lock(this);
        initView();
        this.jobModule = jobModule;

        // A module whose chapter is named C gets the title text name + "(C)" with no space between
        // them. With no chapter the suffix is empty.
        String chapterStr = jobModule.getDtModule().getChapter() != null
                ? "(" + jobModule.getDtModule().getChapter().getName() + ")"
                : "";
        chBoxModuleTitle.setText(ModuleNaming.getName(jobModule) + chapterStr);
        chBoxModuleTitle.setToolTipText(jobModule.getDtModule().getModulePath());
        chBoxModuleTitle.setBorder(BorderFactory.createLineBorder(Color.black));

        FirstOptionListModel firstOptionModel = new FirstOptionListModel();

        // Measures the widest option name in the combo box's own font, adds 35 and clamps the
        // result to 200..360. For example, 120 px gives max(155, 200) = 200, 250 px gives 285, and
        // 400 px gives min(360, 435) = 360. With no options the width is 200.
        int maxNameWidth = 0;
        FontMetrics fontMetrics = cBoxFirstOption.getFontMetrics(cBoxFirstOption.getFont());
        for (int i = 0; i < firstOptionModel.getSize(); i++) {
            int nameWidth = fontMetrics.stringWidth(firstOptionModel.getElementAt(i).toString());
            if (nameWidth > maxNameWidth) {
                maxNameWidth = nameWidth;
            }
        }
        int preferredWidth = Math.min(MAX_OPTION_COMBOBOX_WIDTH, Math.max(maxNameWidth + 35, MIN_OPTION_COMBOBOX_WIDTH));
        cBoxFirstOption.setPreferredSize(new Dimension(preferredWidth, OPTION_COMBOBOX_HEIGHT));

        cBoxFirstOption.setModel(firstOptionModel);
        chBoxModuleTitle.setBorder(BorderFactory.createLineBorder(Color.black));
        // Sets the popup's row count to the number of options, so every option shows without a
        // scroll bar.
        cBoxFirstOption.setMaximumRowCount(firstOptionModel.getSize());

        cBoxFirstOption.setToolTipText(Translator.translateJobEditor("OPTION_NAME"));
        cBoxFirstOption.addFocusListener(new VisualizerFocusListener());

        // Builds boxGroups and vcTopGroups for the current option. vcTopGroups is null until this
        // runs.
        updateOptionsView();

        jobModule.addVisualizer(this);
        JobUndoManager.getInstance().unlock(this);
        ParameterizationUndoListener.initInstance();
    }

    public void setParameterEditorVisible(boolean isVisible) {
        paramEditor.setVisible(isVisible);
    }

    public String getOriginalName() {
        return jobModule.getName();
    }

    @Override
    public void update(JobEvent jobEvent) {
        // Only Module_Option_Changed is handled. Setting lock first means the combo box's
        // setSelectedItem reaches a model that skips the change, so only the view is resynced and
        // rebuilt.
        if (!lock) {
            if (jobEvent.getType() == JobEvent.Type.Module_Option_Changed) {
                lock = true;
                cBoxFirstOption.setSelectedItem(jobModule.getDtOption());
                cBoxFirstOption.repaint();
                updateOptionsView();
                lock = false;
            }
        }
    }

    public JobModule getJobModule() {
        return jobModule;
    }

    FocusListener getHelpFocusListener() {
        return vcFocusListener;
    }

    ItemListener getHelpItemListener() {
        return vcItemListener;
    }

    /**
     * Does nothing while the panel is off screen. A single change scrolls to its value at once.
     * Other changes are queued in vcChangesProcessor, so a burst of changes leads to one scroll.
     */
    void viewChanging(JobValue jobValue, boolean single) {
        if (!isShowing()) {
            return;
        }
        if (single) {
            scrollToVisible(jobValue, false);
        } else {
            vcChangesProcessor.processVCChanged(jobValue);
        }
    }

    void viewChanging(JobOccurence jobOccurence) {
        if (!isShowing()) {
            return;
        }
        vcChangesProcessor.processVCChanged(jobOccurence);
    }

    /**
     * Matches by identity against each top group's value. Returns null before the groups are
     * built, or for a group that is not a direct child of this module.
     */
    public VCTopGroup getGroupComponent(JobGroup jobGroup) {
        if (vcTopGroups == null) {
            return null;
        }
        for (VCTopGroup vcTopGroup : vcTopGroups) {
            if (vcTopGroup.getJobValue() == jobGroup) {
                return vcTopGroup;
            }
        }
        return null;
    }

    /**
     * Old marks are cleared before new ones are drawn, and the method returns true only when the
     * module has no violation. With showGoodResultMessage false, failures are still marked but
     * nothing scrolls, no message is shown and there is no beep.
     */
    public boolean checkParamsValidation(boolean showGoodResultMessage) {
        JobViolation err = jobModule.getAllViolations();
        clearMismatches();
        if (err == null) {
            if (showGoodResultMessage) {
                paramEditor.viewMessage(Translator.translateJobEditor("EVERYTHING_IS_OK"));
            }
            return true;
        }
        Rectangle rect = processError(err, true);
        if (showGoodResultMessage) {
            // If the marked area is not fully visible and is shorter than the viewport, it is
            // stretched to the viewport height minus 10 and moved up by half the slack plus 5, so
            // the target lands near the middle. Example: view height 400, rect y=1000 h=40 gives
            // y=815 h=390, clamped at 0.
            if (rect != null && !scPaneGroups.getViewport().getViewRect().contains(rect)) {
                int viewHeight = scPaneGroups.getViewport().getViewRect().height;
                if (viewHeight > rect.height) {
                    rect.y -= (viewHeight - rect.height) / 2 + 5;
                    if (rect.y < 0) {
                        rect.y = 0;
                    }
                    rect.height = viewHeight - 10;
                }
                // Widens the area to the left by the exception icon's width so the marked spot is
                // fully in view.
                rect.x -= JobEditorResourceManager.PARAM_EXCEPTION_ICON.getIconWidth();
                rect.width += JobEditorResourceManager.PARAM_EXCEPTION_ICON.getIconWidth();
                boxGroups.scrollRectToVisible(rect);
            }
            paramEditor.viewMessage(err.getMessage());
            Toolkit.getDefaultToolkit().beep();
        }
        return false;
    }

    /**
     * Two values of the same DtObject mark only the second with the plain icon. Two different
     * objects get the numbered icons 1 and 2, and the area is their union. Returns the area to
     * scroll to, in boxGroups coordinates.
     */
    private Rectangle processError(JobViolation err, boolean processAdditional) {
        Rectangle rect = null;
        if (err.getValues().size() == 1) {
            JComponent vc = viewMismatch(err.getValues().get(0), JobEditorResourceManager.PARAM_EXCEPTION_ICON_24, err.getFullMessage());
            // When a single value has no component, this returns before its additional violations
            // are processed.
            if (vc == null) {
                return null;
            }
            rect = SwingUtilities.convertRectangle(vc.getParent(), vc.getBounds(), boxGroups);
        } else if (err.getValues().size() == 2) {
            JobValue jobValue1 = err.getValues().get(0);
            JobValue jobValue2 = err.getValues().get(1);
            if (jobValue1.getDtObject() == jobValue2.getDtObject()) {
                JComponent vc = viewMismatch(jobValue2, JobEditorResourceManager.PARAM_EXCEPTION_ICON_24, err.getFullMessage());
                if (vc != null) {
                    rect = SwingUtilities.convertRectangle(vc.getParent(), vc.getBounds(), boxGroups);
                }
            } else {
                JComponent vc1 = viewMismatch(err.getValues().get(0), JobEditorResourceManager.PARAM_EXCEPTION_ICON_1_24, err.getFullMessage());
                JComponent vc2 = viewMismatch(err.getValues().get(1), JobEditorResourceManager.PARAM_EXCEPTION_ICON_2_24, err.getFullMessage());
                Rectangle rect1 = vc1 == null ? null : SwingUtilities.convertRectangle(vc1.getParent(), vc1.getBounds(), boxGroups);
                Rectangle rect2 = vc2 == null ? null : SwingUtilities.convertRectangle(vc2.getParent(), vc2.getBounds(), boxGroups);
                // If only one of the two has a component, that one's rectangle is used. When the
                // union is taller than the viewport, the second one is kept if it is already
                // visible; otherwise the first is used.
                rect = rect1 == null ? rect2 : rect2 == null ? rect1 : rect1.union(rect2);
                if (rect1 != null && rect2 != null && rect.height > scPaneGroups.getViewport().getViewRect().height) {
                    if (scPaneGroups.getViewport().getViewRect().contains(rect2)) {
                        rect = rect2;
                    } else {
                        rect = rect1;
                    }
                }
            }
        }
        // Additional violations are marked recursively, but their rectangles are dropped; only the
        // top violation decides where to scroll. Value counts other than 1 or 2 mark nothing here.
        if (err.getAddViols() != null && processAdditional) {
            for (JobViolation jobViolation : err.getAddViols()) {
                processError(jobViolation, true);
            }
        }
        return rect;
    }

    public void scrollToTheTop() {
        scPaneGroups.getVerticalScrollBar().setValue(0);
    }

    public void scrollToTheBottom() {
        // Setting the value to the maximum works because the scroll bar model clamps it to maximum
        // minus visible extent.
        int height = scPaneGroups.getVerticalScrollBar().getMaximum();
        scPaneGroups.getVerticalScrollBar().setValue(height);
    }

    /**
     * viewVisualizer also unfolds the value's top group, so the component is laid out before it is
     * measured. The last path element is the deepest component found: the value's own component,
     * or its nearest group when it has none.
     */
    public void scrollToVisible(JobValue jobValue, boolean setFocus) {
        List<VisualizerComponent> path = viewVisualizer(jobValue);
        if (path.size() == 0) {
            return;
        }
        JComponent vc = (JComponent) path.get(path.size() - 1);
        Rectangle rect = SwingUtilities.convertRectangle(vc.getParent(), vc.getBounds(), boxGroups);
        // Parameter targets are widened 10 px to the left; the centering below is the same as in
        // checkParamsValidation.
        if (path.get(path.size() - 1).getJobValue() instanceof JobParameter) {
            rect.x -= 10;
            rect.width += 10;
        }
        if (!scPaneGroups.getViewport().getViewRect().contains(rect)) {
            int viewHeight = scPaneGroups.getViewport().getViewRect().height;
            if (viewHeight > rect.height) {
                rect.y -= (viewHeight - rect.height) / 2 + 5;
                if (rect.y < 0) {
                    rect.y = 0;
                }
                rect.height = viewHeight - 10;
            }
            boxGroups.scrollRectToVisible(rect);
        }
        if (setFocus) {
            // For a VCFile, focus goes to its file-name text field rather than the outer
            // component.
            if (vc instanceof VCFile) {
                ((VCFile) vc).getFileNameTextField().requestFocus();
            } else {
                vc.requestFocus();
            }
        }
        // Help is shown only for parameters; scrolling to a group leaves the editor as it was.
        if (jobValue instanceof JobParameter) {
            viewHelpInfo(jobValue);
        }
    }

    void viewHelpInfo(JobValue jobValue) {
        paramEditor.setJobValue(jobValue);
    }

    /**
     * Added with no constraint, so BorderLayout places it in the center of the properties panel.
     */
    public void setPropertiesPanel(JPanel panel) {
        _propertiesPanel.add(panel);
    }

    /**
     * The combo box's preferred size starts at its 100 px minimum; the constructor replaces it
     * once the option names are measured.
     */
    private void initView() {
        chBoxModuleTitle.setFocusable(false);
        chBoxModuleTitle.setIconTextGap(4);
        chBoxModuleTitle.setVerticalAlignment(SwingConstants.CENTER);
        chBoxModuleTitle.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, 18));
        chBoxModuleTitle.setForeground(new Color(36, 67, 96));
        chBoxModuleTitle.addActionListener(new ModuleTitleActionListener());

        cBoxFirstOption.setMinimumSize(new Dimension(100, OPTION_COMBOBOX_HEIGHT));
        cBoxFirstOption.setMaximumSize(new Dimension(MAX_OPTION_COMBOBOX_WIDTH, OPTION_COMBOBOX_HEIGHT));
        cBoxFirstOption.setPreferredSize(cBoxFirstOption.getMinimumSize());

        bModuleHelp.setIcon(JobEditorResourceManager.HELP_ICON_22);
        bModuleHelp.setFocusable(false);
        bModuleHelp.setToolTipText(Translator.translateJobEditor("HELP"));
        bModuleHelp.setText("");
        bModuleHelp.setBorder(BorderFactory.createEmptyBorder());
        bModuleHelp.setOpaque(false);
        bModuleHelp.setBackground(TITLE_PANEL_COLOR);
        bModuleHelp.addActionListener(new HelpButtonActionListener());

        bModuleWikiHelp.setIcon(JobEditorResourceManager.WIKI_LOGO_ICON_22);
        bModuleWikiHelp.setToolTipText(Translator.translateJobEditor("OPEN_WIKI_SOURCE"));
        bModuleWikiHelp.setText("");
        bModuleWikiHelp.setBorder(BorderFactory.createEmptyBorder());
        bModuleWikiHelp.setOpaque(false);
        bModuleWikiHelp.setBackground(TITLE_PANEL_COLOR);

        pModuleTitle.setBackground(TITLE_PANEL_COLOR);
        pModuleTitle.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Grid columns are title, combo box and buttons. Only the combo box has a weight (1.0), so
        // it alone takes any extra width.
        pModuleTitle.add(chBoxModuleTitle, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 12, 2, 12), 0, 0));
        pModuleTitle.add(cBoxFirstOption, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        pModuleTitle.add(buttonPanel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        buttonPanel.setBackground(TITLE_PANEL_COLOR);
        buttonPanel.add(bModuleHelp);

        scPaneGroups.getViewport().add(boxGroups, null);
        scPaneGroups.getVerticalScrollBar().setUnitIncrement(GROUP_SCROLL_UNIT_INCREMENT);
        scPaneGroups.setBorder(BorderFactory.createEmptyBorder());

        this.setLayout(new BorderLayout());

        JSplitPane scPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        scPane.setBorder(BorderFactory.createEmptyBorder());
        scPane.add(scPaneGroups, JSplitPane.TOP);
        scPane.add(paramEditor, JSplitPane.BOTTOM);
        scPane.setDividerSize(10);
        // A resize weight of 0.8 gives 80% of any extra height to the groups pane and the rest to
        // the parameter editor.
        scPane.setResizeWeight(0.8D);

        final JPanel headerPanel = new JPanel(new VerticalLayout());
        add(headerPanel, BorderLayout.NORTH);
        headerPanel.add(pModuleTitle, BorderLayout.NORTH);
        headerPanel.add(_propertiesPanel, BorderLayout.SOUTH);
        add(scPane, BorderLayout.CENTER);
    }

    public JPanel getButtonPanel() {
        return buttonPanel;
    }

    public List<JobGroup> getJobModuleGroups() {
        return jobModule.getGroups();
    }

    /**
     * The tooltip becomes the module name, replacing the module path set in the constructor.
     */
    public void setModuleTitle(String title) {
        chBoxModuleTitle.setText(title);
        chBoxModuleTitle.setToolTipText(getOriginalName());
    }

    /**
     * Only top groups have a wrapper found here; for any other group this does nothing.
     */
    public void setJobGroupVisible(JobGroup jobGroup, boolean visible) {
        VCTopGroup topGroup = getGroupComponent(jobGroup);
        if (topGroup != null) {
            topGroup.getWrapper().setVisible(visible);
        }
    }

    public void setOptionCheckBoxVisible(boolean isVisible) {
        cBoxFirstOption.setVisible(isVisible);
    }

    /**
     * Falls back to the first VCGroup visualizer registered on the group when it is not a top
     * group. It then recurses into subgroups found among the children of the group's first
     * occurrence, so nested groups follow the same setting.
     */
    public void setHelpButtonVisible(JobGroup jobGroup, boolean visible) {
        VCGroup topGroup = getGroupComponent(jobGroup);
        if (topGroup == null)
            topGroup = (VCGroup) jobGroup.getVisualizers(VCGroup.class)[0];

        if (topGroup != null) {
            topGroup.bHelp.setVisible(visible);
            List<JobValue> viz = jobGroup.getOccurences().get(0).getChildren();
            for (JobValue v : viz) {
                if (v instanceof JobGroup) {
                    setHelpButtonVisible((JobGroup) v, visible);
                }
            }
        }
    }

    /**
     * The title checkbox starts selected and is cleared as soon as any top group is folded. It
     * ends selected only when every top group is unfolded, or when there are none.
     */
    private void updateOptionsView() {
        boxGroups.removeAll();
        chBoxModuleTitle.setSelected(true);

        createGroupComponents();
        for (VCTopGroup vcTopGroup : vcTopGroups) {
            boxGroups.add(vcTopGroup.getWrapper());
            if (!vcTopGroup.getFoldControl().isSelected()) {
                chBoxModuleTitle.setSelected(false);
            }
        }
        // Trailing glue keeps the groups packed at the top when they are shorter than the
        // viewport. validate and repaint are needed because children were swapped on a panel that
        // may already be showing.
        boxGroups.add(Box.createVerticalGlue());
        scPaneGroups.validate();
        scPaneGroups.repaint();
    }

    /**
     * A group's first registered VCTopGroup is reused and only has its current occurrence
     * refreshed; otherwise the factory creates one. Each rebuild makes a new fold listener and
     * adds it to every top group. The array is swapped in only after it is fully built.
     */
    private void createGroupComponents() {
        GroupFoldChangeListener foldChangeListener = new GroupFoldChangeListener();
        VCTopGroup[] newVCTopGroups = new VCTopGroup[jobModule.getGroups().size()];
        for (int i = 0; i < jobModule.getGroups().size(); i++) {
            JobGroup jg = jobModule.getGroups().get(i);
            VCTopGroup vcTopGroup = findVC(jg);
            if (vcTopGroup == null) {
                vcTopGroup = VisualizerFactory.createTopGroupComponent(jg);
            } else {
                vcTopGroup.updateCurrentOccurence();
            }
            jg.addVisualizer(vcTopGroup);
            vcTopGroup.setVCModule(this);
            vcTopGroup.addPropertyChangeListener("unfolded", foldChangeListener);
            newVCTopGroups[i] = vcTopGroup;
        }
        vcTopGroups = newVCTopGroups;
    }

    private VCTopGroup findVC(JobGroup jobGroup) {
        Object[] vc = jobGroup.getVisualizers(VCTopGroup.class);
        if (vc == null || vc.length == 0) {
            return null;
        } else {
            return (VCTopGroup) vc[0];
        }
    }

    protected void focusLost() {
        if (focusedComponent != null) {
            focusedComponent.focusLost();
            focusedComponent = null;
        }
    }

    /**
     * When the path has one element the value is a top group and marks itself; otherwise its
     * parent group component draws the sign. Each mark is recorded so clearMismatches can undo
     * both the sign and the tooltip.
     */
    private JComponent viewMismatch(JobValue jobValue, Icon mismatchIcon, String errMessage) {
        List<VisualizerComponent> path = viewVisualizer(jobValue);
        if (path.size() == 0) {
            return null;
        }
        VisualizerComponent visualizer = path.get(path.size() - 1);
        VCGroup groupComp = path.size() == 1 ? (VCGroup) visualizer : (VCGroup) path.get(path.size() - 2);
        groupComp.viewMismatchSign(jobValue, visualizer, mismatchIcon, errMessage);
        if (mismatches == null) {
            mismatches = new ArrayList<>(2);
        }
        mismatches.add(new MismatchData(groupComp, visualizer, mismatchIcon));
        visualizer.setToolTipText(errMessage);
        return (JComponent) visualizer;
    }

    private void clearMismatches() {
        if (mismatches != null) {
            for (MismatchData mismatch : mismatches) {
                mismatch.groupVisualizer.clearMismatchSign(mismatch.visualizer, mismatch.icon);
                mismatch.visualizer.setToolTipText(null);
            }
            mismatches = null;
        }
    }

    /**
     * Counts the levels from the value up to the module, and the topmost ancestor below the module
     * becomes the first path element. Example: module, G, O1, H, O2, P gives a depth of 5 for P.
     * The loop then checks P's ancestors at 3, 2 and 1 steps up. O1 and O2 are occurrences and are
     * skipped, while H is added from G's component. Finally P's own component is looked up in H's,
     * giving [G, H, P].
     */
    private List<VisualizerComponent> viewVisualizer(JobValue jobValue) {
        List<VisualizerComponent> path = new ArrayList<>(3);
        int depthInModule = 1;

        JobObject moduleChild = jobValue;
        JobObject parent = jobValue.getParent();
        while (!(parent instanceof JobModule)) {
            moduleChild = parent;
            parent = parent.getParent();
            depthInModule++;
        }

        VCGroup vcGroup = getGroupComponent((JobGroup) moduleChild);
        if (vcGroup == null) {
            return path;
        }
        ((VCTopGroup) vcGroup).getFoldControl().setSelected(true);
        path.add(vcGroup);

        for (int depth = depthInModule - 2; depth > 0; depth--) {
            JobObject jobObject = jobValue;
            for (int i = 0; i < depth; i++) {
                jobObject = jobObject.getParent();
            }
            if (jobObject instanceof JobOccurence)
                continue;
            if (jobObject instanceof JobGroup) {
                vcGroup = (VCGroup) vcGroup.getVisualizer((JobValue) jobObject);
                path.add(vcGroup);
            } else {
                jobValue = (JobValue) jobObject;
                break;
            }
        }

        // Skipped when the value is itself the group just reached. The value's component is
        // appended only when its group returns one.
        if (vcGroup.getJobValue() != jobValue) {
            VisualizerComponent vc = vcGroup.getVisualizer(jobValue);
            if (vc != null) {
                path.add(vc);
            }
        }
        return path;
    }

    /**
     * Asks the job's Xjob for its help view and shows external help; it does nothing if either
     * lookup is null.
     */
    class HelpButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Xjob xjob = Xjob.getXjob(jobModule.getJob());
            if (xjob != null && xjob.getHelpView(jobModule.getJob()) != null) {
                xjob.getHelpView(jobModule.getJob()).viewExternalHelp(jobModule);
            }
        }
    }

    /**
     * Same lookup as the help button, but it opens viewQEDHelp.
     */
    class WikiHelpButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Xjob xjob = Xjob.getXjob(jobModule.getJob());
            if (xjob != null && xjob.getHelpView(jobModule.getJob()) != null) {
                xjob.getHelpView(jobModule.getJob()).viewQEDHelp(jobModule);
            }
        }
    }

    class VisualizerFocusListener implements FocusListener {
        @Override
        public void focusLost(FocusEvent e) {
        }

        @Override
        public void focusGained(final FocusEvent e) {
            // The handling runs later on the event thread. It walks up from the focused component
            // to the nearest VisualizerComponent, itself included. With none found, the editor is
            // cleared.
            SwingUtilities.invokeLater(() -> {
                Component c = e.getComponent();
                while (c != null) {
                    if (c instanceof VisualizerComponent) {
                        break;
                    }
                    c = c.getParent();
                }
                if (c == null) {
                    paramEditor.setJobValue(null);
                } else {
                    VisualizerComponent vc = (VisualizerComponent) c;
                    JobValue jobValue = vc.getJobValue();
                    paramEditor.setJobValue(jobValue);
                    // The previous component's focusLost runs before the new one's focusGained,
                    // even when both are the same component. focusedComponent is updated last.
                    if (focusedComponent != null) {
                        focusedComponent.focusLost();
                    }
                    scrollToVisible(jobValue, false);
                    vc.focusGained();
                    jobValue.notifyAboutFocused();
                    focusedComponent = vc;
                }
            });
        }
    }

    /**
     * Uses the same ancestor walk as the focus listener, but only refreshes the help view;
     * focusedComponent is left unchanged.
     */
    class MenuItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            Component c = (Component) e.getSource();
            while (c != null) {
                if (c instanceof VisualizerComponent) {
                    break;
                }
                c = c.getParent();
            }
            if (c == null) {
                return;
            }
            VisualizerComponent vc = (VisualizerComponent) c;
            JobValue jobValue = vc.getJobValue();
            viewHelpInfo(jobValue);
        }
    }

    class GroupFoldChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (!Objects.equals(evt.getPropertyName(), "unfolded")) {
                return;
            }
            // The viewport is validated first so the newly unfolded wrapper has current bounds
            // before it is scrolled into view.
            scPaneGroups.getViewport().validate();
            if (evt.getNewValue() == Boolean.TRUE) {
                VCTopGroup vcTopGroup = (VCTopGroup) evt.getSource();
                boxGroups.scrollRectToVisible(vcTopGroup.getWrapper().getBounds());
                // The title checkbox becomes selected only once every top group is unfolded.
                // Folding any group clears it.
                for (VCTopGroup topGroup : vcTopGroups) {
                    if (!topGroup.getFoldControl().isSelected()) {
                        return;
                    }
                }
                chBoxModuleTitle.setSelected(true);
            } else if (chBoxModuleTitle.isSelected()) {
                chBoxModuleTitle.setSelected(false);
            }
        }
    }

    class ModuleTitleActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // When the title is now selected, the first unfolded top group that overlaps the
            // viewport is the anchor, and its offset from the viewport top is saved. After
            // relayout the view is shifted so that offset stays the same. Example: view y=500 and
            // wrapper y=450 give viewY=-50; if the wrapper then sits at y=300, the view moves to
            // 350.
            JPanel centerWrapper = null;
            int viewY = 0;
            if (chBoxModuleTitle.isSelected()) {
                Rectangle rect = scPaneGroups.getViewport().getViewRect();
                for (VCTopGroup vcTopGroup : vcTopGroups) {
                    if (vcTopGroup.getFoldControl().isSelected() && vcTopGroup.getWrapper().getBounds().intersects(rect)) {
                        centerWrapper = vcTopGroup.getWrapper();
                        viewY = centerWrapper.getY() - rect.y;
                        break;
                    }
                }
            }
            // Ctrl-click unfolds only the groups that contain mandatory parameters
            if ((e.getModifiers() & InputEvent.CTRL_MASK) == 0) {
                for (VCTopGroup vcTopGroup : vcTopGroups) {
                    vcTopGroup.getFoldControl().setSelected(chBoxModuleTitle.isSelected());
                }
            } else {
                // The title ends up selected only when every top group has mandatory parameters.
                boolean unfoldedAll = true;
                for (VCTopGroup vcTopGroup : vcTopGroups) {
                    if (vcTopGroup.isContainsMandatoryParams()) {
                        vcTopGroup.getFoldControl().setSelected(true);
                    } else {
                        vcTopGroup.getFoldControl().setSelected(false);
                        unfoldedAll = false;
                    }
                }
                chBoxModuleTitle.setSelected(unfoldedAll);
            }

            scPaneGroups.validate();
            // With no anchor, an expand scrolls to the top. A collapse always resets to the top
            // when the view is not already there.
            if (chBoxModuleTitle.isSelected()) {
                if (centerWrapper == null) {
                    scPaneGroups.getViewport().setViewPosition(new Point(0, 0));
                } else {
                    Point p = scPaneGroups.getViewport().getViewPosition();
                    p.y = centerWrapper.getY() - viewY;
                    scPaneGroups.getViewport().setViewPosition(p);
                    scPaneGroups.validate();
                }
            }
            if (!chBoxModuleTitle.isSelected()) {
                if (scPaneGroups.getViewport().getViewPosition().y != 0) {
                    scPaneGroups.getViewport().setViewPosition(new Point(0, 0));
                    scPaneGroups.validate();
                }
            }
        }
    }

    /**
     * Returns false when the job, its model or the PreserveParameters property is missing;
     * otherwise it returns the property cast to boolean.
     */
    public boolean isPreserveValues() {
        if (jobModule.getJob() == null)
            return false;
        if (jobModule.getJob().getModel() == null)
            return false;
        if (jobModule.getJob().getModel().getProperty(XjobPropertyType.PreserveParameters) == null)
            return false;
        return (boolean) jobModule.getJob().getModel().getProperty(XjobPropertyType.PreserveParameters);
    }

    /**
     * Holds no data of its own: the size, elements and selection are read live from the module's
     * DtModule options and current option.
     */
    class FirstOptionListModel extends AbstractListModel<DtOption> implements ComboBoxModel<DtOption> {

        @Override
        public DtOption getElementAt(int index) {
            return jobModule.getDtModule().getOptions().get(index);
        }

        @Override
        public int getSize() {
            return jobModule.getDtModule().getOptions().size();
        }

        @Override
        public DtOption getSelectedItem() {
            return jobModule.getDtOption();
        }

        @Override
        public void setSelectedItem(Object anObject) {
            // Outside a job the option is set directly, using the preserve flag. Inside a job it
            // goes through FlowOperations by the option's string. lock stays set through the undo
            // commit, rebuild, help refresh and silent validation, so module events raised
            // meanwhile do not re-enter.
            if (!lock) {
                lock = true;
                if (jobModule.getJob() == null) {
                    jobModule.setDtOption((DtOption) anObject, true, isPreserveValues());
                } else {
                    FlowOperations.changeOption(jobModule, anObject.toString());
                }
                JobUndoManager.getInstance().commit(jobModule.getJob(), ParameterizationJobViewFactory.class, jobModule);
                updateOptionsView();
                Xjob xjob = Xjob.getXjob(jobModule.getJob());
                if (xjob != null && xjob.getHelpView(jobModule.getJob()) != null) {
                    xjob.getHelpView(jobModule.getJob()).viewHelp(jobModule);
                }
                checkParamsValidation(false);
                lock = false;
            }
        }
    }

    /**
     * Merges changes reported before its queued run into one target. pathToShow runs from the
     * first changed object (index 0) up to, but not including, the module. Later changes shrink it
     * to the deepest ancestor they share with it.
     */
    class VCChangesProcessor implements Runnable {
        private final List<JobObject> pathToShow = new ArrayList<>();
        private final List<JobObject> pathToCompare = new ArrayList<>();

        private boolean addedInEventQueue = false;

        void processVCChanged(JobObject changedObject) {
            // The first change fills the path and queues run once. If the path comes out empty,
            // for example for the module itself, nothing is queued. Once the path has been emptied
            // by diverging changes, further calls are ignored until run.
            if (!addedInEventQueue) {
                fillPath(changedObject, pathToShow);
                if (pathToShow.isEmpty()) {
                    return;
                }
                SwingUtilities.invokeLater(this);
                addedInEventQueue = true;
            } else {
                if (pathToShow.isEmpty()) {
                    return;
                }
                fillPath(changedObject, pathToCompare);
                checkPaths();
            }
        }

        private void fillPath(JobObject jobObject, List<JobObject> path) {
            path.clear();
            // If the chain never reaches the module, every ancestor up to the root is kept.
            while (jobObject != null) {
                if (jobObject == jobModule) {
                    return;
                }
                path.add(jobObject);
                jobObject = jobObject.getParent();
            }
        }

        /**
         * Compares both paths from the top down. If all of pathToShow matches, the new object is
         * the same or deeper and nothing changes. A mismatch at the top level means different top
         * groups, so the path is cleared. Otherwise it is refilled from the lowest shared
         * ancestor. Example: [P1, O, G] and [P2, O, G] leave i=0, so the path is refilled from O
         * to give [O, G].
         */
        private void checkPaths() {
            int i = pathToShow.size() - 1;
            int j = pathToCompare.size() - 1;
            while (i >= 0 && j >= 0) {
                if (pathToShow.get(i) != pathToCompare.get(j)) {
                    break;
                }
                i--;
                j--;
            }
            if (i < 0) {
                return;
            }
            if (i == pathToShow.size() - 1) {
                pathToShow.clear();
            } else {
                fillPath(pathToShow.get(i + 1), pathToShow);
            }
        }

        @Override
        public void run() {
            // The flag is reset first so the next change queues a new run.
            addedInEventQueue = false;
            if (pathToShow.isEmpty()) {
                return;
            }
            JobObject jobObjectToShow = pathToShow.get(0);
            if (jobObjectToShow instanceof JobValue) {
                scrollToVisible((JobValue) jobObjectToShow, false);
            } else if (jobObjectToShow instanceof JobOccurence) {
                JobOccurence occurrence = (JobOccurence) jobObjectToShow;
                if (occurrence.getParent() == null) {
                    return;
                }
                JobGroup group = (JobGroup) occurrence.getParent();
                for (JobValueVisualizer vis : group.getValueVisualizers()) {
                    if (vis instanceof VCGroup) {
                        ((VCGroup) vis).setCurrentOccurence(occurrence);
                    }
                }
                scrollToVisible(group, false);
            }
        }
    }
}
