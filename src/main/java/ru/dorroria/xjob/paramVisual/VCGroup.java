/*
 * Shows one group of job parameters as a Swing panel. It builds one child visualizer per child
 * value of an occurrence, places them with absolute coordinates from the dictionary rectangles,
 * and rebinds the same child visualizers whenever a different occurrence becomes current. Events
 * arriving through update keep the current occurrence and its index consistent with additions,
 * recoveries and removals, and report view changes to the owning VCModule. Groups allowing more
 * than one occurrence also get a scroll panel and a right-click menu to insert, delete or edit
 * occurrences, and each insert or delete is committed to the undo manager. Mismatch icons are
 * drawn on this panel, on the child visualizer and on table cells, and are recorded so the
 * occurrence editor can show them again.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.gui.JXUtilities;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.utils.Translator;

class VCGroup extends JPanel implements VisualizerComponent {

    /**
     * Background given to the title label when the group state is not MANDATORY.
     */
    static final Color USUAL_COLOR = UIManager.getColor("Panel.background");

    /**
     * Gap kept between the scroll panel's right edge and the nested group's right edge in
     * setGroupBounds.
     */
    private static final int GROUP_SCROLL_RIGHT_IDENT = 5;

    /**
     * Default left offset of a nested group's label or help button from the group edge. It is also
     * the padding added to a label's preferred width and the left offset of parameter labels.
     */
    private static final int GROUP_LABEL_LEFT_IDENT = 5;

    private static final int HELP_BUTTON_WIDTH = 16;

    /**
     * Besides sizing the help button, this height sets how far above a nested group a mismatch
     * icon is placed.
     */
    private static final int HELP_BUTTON_HEIGHT = 18;

    /**
     * The label is raised by half this height so that it straddles the nested group's top border.
     */
    private static final int GROUP_LABEL_HEIGHT = 16;

    /**
     * The group currently shown; setJobValue replaces it.
     */
    protected JobGroup jobGroup;

    /**
     * Stays null unless the group allows more than one occurrence, so every use checks it first.
     */
    OccurenceScrollPanel occurenceScrollPanel = null;

    /**
     * Entry i shows child i of whichever occurrence is current. The array is built once and reused
     * for all occurrences.
     */
    VisualizerComponent visualisers[];

    LocatedIconList iconList = new LocatedIconList();

    JLabel lTitle = null;

    protected JButton bHelp;

    /**
     * Null until setVCModule is called, so each use in update checks it.
     */
    private VCModule vcModule;

    /**
     * Kept in step with currentOccurrenceIndex. updateCurrentOccurrenceIndex repairs the pair when
     * the occurrence list shifts.
     */
    private JobOccurence currentOccurrence;

    private int currentOccurrenceIndex;

    /**
     * Set by showOccEditor so that repaintWithParents also repaints the dialog.
     */
    OccurencesEditorDialog editorDialog = null;

    /**
     * Null while no mismatch is shown. It is created on first use and dropped as a whole by
     * clearMismatchSign.
     */
    private List<MismatchValue> mismatches = null;


    /**
     * Icons are painted after the standard painting so they appear on top of the child components.
     */
    public void paint(Graphics g) {
        super.paint(g);
        iconList.paint(this, g);
    }


    /**
     * Occurrence events whose group has a different dictionary object return early. The identity
     * checks against jobGroup then limit scroll refreshes to the group instance on screen.
     */
    public void update(JobValueEvent e) {
        switch (e.getType()) {
            case State_changed:
                if (jobGroup == e.getJobValue()) {
                    // A state change of this group itself updates enabling and label colour. A
                    // change in another value only matters for the scroll panel's side
                    // backgrounds.
                    updateState();
                } else if (occurenceScrollPanel != null && jobGroup.getDtObject() != e.getJobValue().getDtObject()) {
                    //Если состояние детей изменилось, то возможно и группа переменится
                    //Обновляем все иконки состояния в скроллинге
                    boolean newStateIsMandatory = JobValueState.MANDATORY == e.getJobValue().getState();
                    // The event data is compared as the previous state, so only a move into or out
                    // of MANDATORY refreshes the scroll. For example, OPTIONAL to DISABLED changes
                    // nothing.
                    boolean oldStateIsMandatory = JobValueState.MANDATORY == e.getData();
                    if (newStateIsMandatory != oldStateIsMandatory)
                        occurenceScrollPanel.updateLeftRightBackground(e.getJobValue());
                }
                break;
            case Occur_Enable_changed:
                JobGroup changedGroup = (JobGroup) e.getJobValue();
                if (jobGroup.getDtObject() != changedGroup.getDtObject()) return;

                if (vcModule != null) {
                    // The event data here is the index of the occurrence whose enabling changed.
                    int index = (Integer) e.getData();
                    vcModule.viewChanging(changedGroup.getOccurences().get(index));
                }

                if (occurenceScrollPanel != null && changedGroup == jobGroup)
                    occurenceScrollPanel.updateOccurenceScroll();

                break;
            case Occur_Added:
            case Occur_Recovered:
                // Added and Recovered share this path. The data is the index of the new
                // occurrence, whose children must be attached to the child visualizers so that
                // later changes reach them.
                JobGroup ac = (JobGroup) e.getJobValue();
                if (jobGroup.getDtObject() != ac.getDtObject()) return;

                //добавим все дочерние элементы в рамку наблюдения
                int index = (Integer) e.getData();

                putUnderObservation(ac.getOccurences().get(index));

                // An insertion before the current occurrence shifts its index, for example from 2
                // to 3. The scroll is refreshed only when the index had to be re-resolved.
                if (ac == jobGroup && occurenceScrollPanel != null)
                    if (updateCurrentOccurrenceIndex()) {
                        occurenceScrollPanel.updateOccurenceScroll();
                    }

                // Only a recovery reports the whole group to the module.
                if (vcModule != null && e.getType() == JobValueEvent.Type.Occur_Recovered)
                    vcModule.viewChanging(ac, false);

                break;

            case Occur_Removed:
                if (jobGroup.getDtObject() != e.getJobValue().getDtObject()) return;

                if (occurenceScrollPanel != null && e.getJobValue() == jobGroup) {
                    // For this event the data is the removed occurrence object itself, not an
                    // index.
                    JobOccurence removedOccurrence = (JobOccurence) e.getData();
                    // If another occurrence was removed, the current one still exists and only its
                    // index may have moved.
                    if (currentOccurrence != removedOccurrence) {
                        if (updateCurrentOccurrenceIndex()) {
                            occurenceScrollPanel.updateOccurenceScroll();
                        }
                    } else {
                        // When the current occurrence was removed, the same index is kept, clamped
                        // to the last element. Removing the third of three at index 2 gives index
                        // 1.
                        if (currentOccurrenceIndex >= jobGroup.getOccurences().size()) {
                            currentOccurrenceIndex = jobGroup.getOccurences().size() - 1;
                        }
                        currentOccurrence = jobGroup.getOccurences().get(currentOccurrenceIndex);
                        updateCurrentOccurence();
                    }
                }

                if (vcModule != null)
                    vcModule.viewChanging(e.getJobValue(), false);

                break;

            case Correct_Changed:
                // A change in correctness makes the module re-run parameter validation.
                if (vcModule != null)
                    vcModule.checkParamsValidation(false);
                break;
        }
    }


    public JobValue getJobValue() {
        return jobGroup;
    }


    /**
     * The index is clamped before reading, so moving to a group with fewer occurrences keeps it in
     * range. For example, index 4 with three occurrences becomes 2. jobGroup must be assigned
     * before updateState, which reads it.
     */
    public void setJobValue(JobValue jobValue) {
        JobGroup newJobGroup = (JobGroup) jobValue;
        if (newJobGroup.getOccurences().size() <= currentOccurrenceIndex)
            currentOccurrenceIndex = newJobGroup.getOccurences().size() - 1;

        currentOccurrence = newJobGroup.getOccurences().get(currentOccurrenceIndex);

        jobGroup = newJobGroup;

        //Если состояние поменялось, то поменяется состояние группы
        updateState();

        updateCurrentOccurence();
    }


    /**
     * The help listener reads the vcModule field when clicked. The module is also passed to every
     * child, so nested groups receive it recursively.
     */
    public void setVCModule(VCModule newVCModule) {
        vcModule = newVCModule;
        bHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                vcModule.viewHelpInfo(jobGroup);
            }
        });

        for (VisualizerComponent visualiser : visualisers) {
            visualiser.setVCModule(vcModule);
        }
    }


    public JLabel getVisualizerLabel() {
        return lTitle;
    }


    /**
     * Stores the icon on this panel only. removeIcon, by contrast, also clears the children,
     * because viewMismatchSign gives them the icon too.
     */
    public void addIcon(Icon icon, int x, int y) {
        iconList.addIcon(icon, x, y);
    }


    public void removeIcon(Icon icon) {
        iconList.removeIcon(icon);
        for (VisualizerComponent visualiser : visualisers) {
            visualiser.removeIcon(icon);
        }
    }


    public void focusGained() {
    }


    public void focusLost() {
    }


    public LocatedIconList getIcons() {
        return null;
    }


    /**
     * Binds child visualizer i to child i of the current occurrence. This relies on every
     * occurrence having the same children in the same order as the array.
     */
    void updateCurrentOccurence() {
        for (int i = 0; i < visualisers.length; i++) {
            visualisers[i].setJobValue(currentOccurrence.getChildren().get(i));
        }

        if (occurenceScrollPanel != null)
            occurenceScrollPanel.updateOccurenceScroll();
    }


    /**
     * Matches by dictionary object rather than by instance, so it finds the visualizer whichever
     * occurrence is current. It returns null when nothing matches.
     */
    VisualizerComponent getVisualizer(JobValue jobValue) {
        for (VisualizerComponent visualiser : visualisers) {
            if (visualiser.getJobValue().getDtObject() == jobValue.getDtObject())
                return visualiser;
        }
        return null;
    }


    int getCurrentOccurenceIndex() {
        return currentOccurrenceIndex;
    }


    /**
     * Out-of-range indexes and the index already shown are ignored, so no needless rebinding
     * happens.
     */
    void setCurrentOccurenceIndex(int index) {
        if (index >= 0 && index < jobGroup.getOccurences().size()
                && currentOccurrenceIndex != index) {
            currentOccurrenceIndex = index;
            currentOccurrence = jobGroup.getOccurences().get(currentOccurrenceIndex);
            updateCurrentOccurence();
        }
    }


    JobOccurence getCurrentOccurence() {
        return currentOccurrence;
    }


    /**
     * An occurrence not found in the group's list is ignored and leaves the current one unchanged.
     */
    void setCurrentOccurence(JobOccurence newCurrentOccurrence) {
        if (currentOccurrence == newCurrentOccurrence)
            return;

        int newIndex = jobGroup.getOccurences().indexOf(newCurrentOccurrence);
        if (newIndex < 0) {
            return;
        }

        currentOccurrenceIndex = newIndex;
        currentOccurrence = newCurrentOccurrence;
        updateCurrentOccurence();
    }


    void viewMismatchSign(JobValue jobValue,
                          VisualizerComponent visualizer,
                          Icon mismatchIcon,
                          String errMessage) {
        JComponent component = (JComponent) visualizer;
        int iconWidth = mismatchIcon.getIconWidth();
        int iconHeight = mismatchIcon.getIconHeight();

        visualizer.setToolTipText(errMessage);

        // For a nested group the icon sits 15 pixels left of its corner and 10 pixels above it.
        // The label indent becomes iconWidth - 13 so the label moves aside; a 16-pixel icon gives
        // an indent of 3.
        if (visualizer instanceof VCGroup) {
            int LEFT_SIGN_TIP = 10;
            int TOP_SIGN_TIP = Math.max(GROUP_LABEL_HEIGHT, HELP_BUTTON_HEIGHT) / 2 + 1;
            VCGroup groupVisual = (VCGroup) visualizer;
            int x = component.getX() - LEFT_SIGN_TIP - GROUP_LABEL_LEFT_IDENT;
            int y = component.getY() - TOP_SIGN_TIP;

            iconList.addIcon(mismatchIcon, x, y);
            setGroupBounds(groupVisual, iconWidth - LEFT_SIGN_TIP - GROUP_SCROLL_RIGHT_IDENT + 2);
        } else {

            // Starting at -iconWidth puts the icon's right edge on the reference x used below, for
            // example the left edge of the visualizer's label.
            int x = -iconWidth;
            if (visualizer instanceof VCComboBox
                    || visualizer instanceof VCTextField
                    || visualizer instanceof VCFile
                    || visualizer instanceof VCSeries
                    || visualizer instanceof VCAutoCompleteComboBox
                    || visualizer instanceof VCRange) {
                //иконка ставится слева от метки компонента
                x += visualizer.getVisualizerLabel().getX();
            } else if (visualizer instanceof JCheckBox)
                x += ((VCCheckBox) visualizer).getX() + 5;
            else if (visualizer instanceof VChooseAttribute) {
                // Attribute choosers place the icon 5 pixels further left. A negative result is
                // clamped to -5.
                x += visualizer.getVisualizerLabel().getX() - 5;
                if (x < 0)
                    x = -5;
            } else {
                // Если иконка слева от компонента не поместится,
                // она размещается по центру компонента
                x = component.getX() - iconWidth;
                if (x < 1)
                    x = component.getX() + (component.getWidth() - iconWidth) / 2;
            }
            // The icon is centred vertically on the component and then moved up if its bottom
            // would pass the panel's height.
            int y = component.getY() + (component.getHeight() - iconHeight) / 2 + 1;

            if (y + iconHeight > getHeight())
                y = getHeight() - iconHeight;

            iconList.addIcon(mismatchIcon, x, y);
            // The child receives the same icon in its own coordinates, by subtracting the
            // component's position.
            visualizer.addIcon(mismatchIcon, x - component.getX(), y - component.getY());
        }

        // Recorded so clearMismatchSign can remove the icon from table cells and the occurrence
        // editor can show it again.
        if (mismatches == null)
            mismatches = new ArrayList<MismatchValue>(2);

        mismatches.add(new MismatchValue(jobValue, mismatchIcon, errMessage));

        // Table cell visualizers of the value get the icon at their origin and the error text as
        // tooltip.
        for (JobValueVisualizer jobValueVisualizer : jobValue.getValueVisualizers()) {
            if (jobValueVisualizer instanceof VisualisersTableModel.CellVisualizer) {
                VisualisersTableModel.CellVisualizer vc =
                        (VisualisersTableModel.CellVisualizer) jobValueVisualizer;
                vc.addIcon(mismatchIcon, 0, 0);
                vc.setToolTipText(errMessage);
            }
        }

        // Icons can lie outside this panel, for example at negative x, so the enclosing top group
        // is repainted.
        repaintWithParents();
    }


    VCGroup(JobValue jobValue, boolean labelAvailable) {
        // The undo manager is locked on the value for the whole construction and unlocked at the
        // end. The first occurrence is always shown first.
        JobUndoManager.getInstance().lock(jobValue);
        DtGroup dtGroup = (DtGroup) jobValue.getDtObject();
        jobGroup = (JobGroup) jobValue;
        currentOccurrenceIndex = 0;
        currentOccurrence = jobGroup.getOccurences().get(0);

        // With no label available or an empty name, no label is created and the help button takes
        // the label's place in setGroupBounds.
        if (labelAvailable && !dtGroup.getName().equals("")) {
            lTitle = new JLabel(dtGroup.getName());
            lTitle.setVerticalAlignment(SwingConstants.CENTER);
            lTitle.setVerticalTextPosition(SwingConstants.CENTER);
            lTitle.setFont(new Font(lTitle.getFont().getName(), Font.BOLD | Font.ITALIC, lTitle.getFont().getSize()));
        }

        bHelp = new JButton("?");
        bHelp.setMargin(new Insets(0, 0, 0, 0));
        bHelp.setFocusable(false);

        // The scroll panel and the right-click menu exist only when more than one occurrence is
        // allowed.
        if (dtGroup.getMaxOccurs() > 1) {
            occurenceScrollPanel = new OccurenceScrollPanel(this);
            occurenceScrollPanel.setBorder(BorderFactory.createEtchedBorder());
            addMouseListener(new MouseClickListener());
        }

        // A null layout is used because every child position comes from dictionary rectangles.
        setLayout(null);
        setBorder(BorderFactory.createEtchedBorder());
        addVisualisersOnPanel();

        updateState();
        JobUndoManager.getInstance().unlock(jobValue);
    }


    /**
     * Clears icon and tooltip from table cells of every recorded mismatch and forgets them all.
     * removeIcon strips the icon from this panel and each child, and a nested group gets its
     * default label indent back.
     */
    void clearMismatchSign(VisualizerComponent visualizer, Icon icon) {
        if (mismatches != null) {
            for (MismatchValue mismatch : mismatches) {
                for (JobValueVisualizer jobValueVisualizer : mismatch.value.getValueVisualizers()) {
                    if (jobValueVisualizer instanceof VisualisersTableModel.CellVisualizer) {
                        VisualisersTableModel.CellVisualizer vc =
                                (VisualisersTableModel.CellVisualizer) jobValueVisualizer;
                        vc.removeIcon(icon);
                        vc.setToolTipText(null);
                    }
                }
            }
            mismatches = null;
        }

        removeIcon(icon);

        if (visualizer instanceof VCGroup)
            setGroupBounds((VCGroup) visualizer, GROUP_LABEL_LEFT_IDENT);

        repaintWithParents();
    }


    /**
     * The group counts as enabled unless its state is DISABLED. The mandatory colour shows on the
     * label because setGroupBounds makes the label opaque.
     */
    void updateState() {
        boolean enabled = jobGroup.getState() != JobValueState.DISABLED;
        Color backgroundColor = jobGroup.getState() == JobValueState.MANDATORY ? MANDATORY_COLOR : USUAL_COLOR;

        if (bHelp != null)
            bHelp.setEnabled(enabled);

        if (occurenceScrollPanel != null)
            occurenceScrollPanel.setEnabled(enabled);

        if (lTitle != null) {
            lTitle.setBackground(backgroundColor);
            lTitle.setEnabled(enabled);
        }
    }


    /**
     * Registers each child visualizer as observer of the matching child value. A nested group
     * recurses into every occurrence of its child group, because one nested VCGroup serves them
     * all.
     */
    void putUnderObservation(JobOccurence occurrence) {
        for (int i = 0; i < visualisers.length; i++) {
            JobValue jobValue = occurrence.getChildren().get(i);
            jobValue.addVisualizer(visualisers[i]);
            if (jobValue instanceof JobGroup) {
                VCGroup vcGroup = (VCGroup) visualisers[i];
                vcGroup.putUnderObservation(((JobGroup) jobValue).getOccurences());
            }
        }
    }


    void putUnderObservation(List<JobOccurence> occurrences) {
        for (JobOccurence occurrence : occurrences) {
            putUnderObservation(occurrence);
        }
    }


    /**
     * Returns true when the index had to be repaired. A current occurrence still in the list gets
     * its new position; one no longer present falls back to the first occurrence.
     */
    private boolean updateCurrentOccurrenceIndex() {
        if (currentOccurrenceIndex < 0
                || currentOccurrenceIndex >= jobGroup.getOccurences().size()
                || currentOccurrence != jobGroup.getOccurences().get(currentOccurrenceIndex)) {
            currentOccurrenceIndex = jobGroup.getOccurences().indexOf(currentOccurrence);
            if (currentOccurrenceIndex < 0) {
                currentOccurrenceIndex = 0;
                currentOccurrence = jobGroup.getOccurences().get(0);
            }
            return true;
        }
        return false;
    }


    /**
     * The array is sized from the first occurrence's children, which fixes the child layout for
     * every occurrence shown later.
     */
    private void addVisualisersOnPanel() {
        Iterator<JobValue> jobvIterator = currentOccurrence.getChildren().iterator();
        JobValue jobValue;
        VisualizerComponent visualiser;
        DtParameter dtParam;
        JComponent component;
        int visualizerCount = 0;
        visualisers = new VisualizerComponent[currentOccurrence.getChildren().size()];

        while (jobvIterator.hasNext()) {
            jobValue = jobvIterator.next();
            component = VisualizerFactory.createVisualizer(jobValue, true);
            visualiser = (VisualizerComponent) component;
            visualisers[visualizerCount++] = visualiser;

            if (component != null) {
                // A nested group's label, help button and scroll panel are added to this panel as
                // siblings. They are positioned in this panel's coordinates so they can sit on the
                // nested group's border.
                if (visualiser instanceof VCGroup) {
                    VCGroup groupVisualizer = (VCGroup) visualiser;
                    setGroupBounds(groupVisualizer, GROUP_LABEL_LEFT_IDENT);

                    if (groupVisualizer.getVisualizerLabel() != null)
                        add(groupVisualizer.getVisualizerLabel());

                    if (groupVisualizer.bHelp != null)
                        add(groupVisualizer.bHelp);

                    if (groupVisualizer.occurenceScrollPanel != null)
                        add(groupVisualizer.occurenceScrollPanel);

                } else {
                    dtParam = (DtParameter) jobValue.getDtObject();
                    Rectangle mainRect = new Rectangle(dtParam.getRectangle());
                    JLabel vLabel = visualiser.getVisualizerLabel();

                    // An unlabelled parameter fills its whole rectangle, with a 5-pixel empty left
                    // border.
                    if (vLabel == null) {
                        component.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
                        component.setBounds(mainRect);
                    } else {
                        // The small rectangle is relative to the main one. With main x = 10 and
                        // small x = 100, the component starts at 110 and the label spans from 15
                        // with width 95.
                        Rectangle smallRect = new Rectangle(dtParam.getSmallRectangle());
                        smallRect.x += mainRect.x;
                        smallRect.y += mainRect.y;

                        component.setBounds(smallRect);

                        vLabel.setLocation(mainRect.x + GROUP_LABEL_LEFT_IDENT, smallRect.y);
                        vLabel.setSize(smallRect.x - mainRect.x - GROUP_LABEL_LEFT_IDENT, smallRect.height);
                        add(vLabel);
                    }
                }

                add(component);
            }
        }
    }


    /**
     * The group gets its dictionary rectangle. The label width is its preferred width plus 5,
     * capped so that label and help button fit within the group width.
     */
    private static void setGroupBounds(VCGroup groupVisualizer, int groupLabelLeftIdent) {
        DtGroup dtInterGroup = (DtGroup) groupVisualizer.getJobValue().getDtObject();
        Rectangle groupRect = new Rectangle(dtInterGroup.getRectangle());
        groupVisualizer.setBounds(groupRect);

        JLabel groupLabel = groupVisualizer.getVisualizerLabel();
        JButton helpButton = groupVisualizer.bHelp;
        OccurenceScrollPanel scrollPanel = groupVisualizer.occurenceScrollPanel;

        if (groupLabel != null) {
            groupLabel.setSize(
                    Math.min(groupLabel.getPreferredSize().width + GROUP_LABEL_LEFT_IDENT,
                            groupRect.width - groupLabelLeftIdent - HELP_BUTTON_WIDTH),
                    GROUP_LABEL_HEIGHT);
            groupLabel.setLocation(
                    groupRect.x + groupLabelLeftIdent,
                    groupRect.y - GROUP_LABEL_HEIGHT / 2);

            groupLabel.setOpaque(true);
        }

        if (helpButton != null) {
            helpButton.setSize(HELP_BUTTON_WIDTH, HELP_BUTTON_HEIGHT);
            if (groupLabel == null)
                helpButton.setLocation(groupRect.x + groupLabelLeftIdent,
                        groupRect.y - HELP_BUTTON_HEIGHT / 2);
            else
                helpButton.setLocation(groupLabel.getX() + groupLabel.getWidth(),
                        groupRect.y - HELP_BUTTON_HEIGHT / 2);
        }

        // The scroll panel straddles the bottom border and is right-aligned with a 5-pixel gap.
        // For a group at x = 0 with width 200 and a 60-pixel scroll panel, x becomes 135; it never
        // starts left of the group.
        if (scrollPanel != null) {
            int x = groupRect.x
                    + groupRect.width
                    - scrollPanel.getWidth()
                    - GROUP_SCROLL_RIGHT_IDENT;
            int y = groupRect.y + groupRect.height
                    - scrollPanel.getHeight() / 2;
            scrollPanel.setLocation(Math.max(x, groupRect.x), y);
        }
    }


    /**
     * Repaints the nearest VCTopGroup ancestor if there is one, otherwise only this panel. The
     * editor dialog is repainted as well.
     */
    private void repaintWithParents() {
        //перерисуем родительские компоненты
        Component groupComponent = this;
        while (!(groupComponent instanceof VCTopGroup)
                && groupComponent != null)
            groupComponent = groupComponent.getParent();
        if (groupComponent == null)
            repaint();
        else
            groupComponent.repaint();

        if (editorDialog != null) {
            editorDialog.repaint();
        }
    }


    class MouseClickListener extends MouseAdapter {

        /**
         * Only the right button opens the menu. With min 1, max 3 and three occurrences, Insert is
         * disabled and Delete is enabled.
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON3)
                return;

            JPopupMenu jPopupMenu = new JPopupMenu();

            JMenuItem miInsert = new JMenuItem(Translator.translateJobEditor("INSERT"));
            JMenuItem miDelete = new JMenuItem(Translator.translateJobEditor("DELETE"));
            JMenuItem miEdit = new JMenuItem(Translator.translateJobEditor("EDIT"));

            miInsert.addActionListener(new InsertActionListener());
            miDelete.addActionListener(new DeleteActionListener());
            miEdit.addActionListener(new EditActionListener());

            miInsert.setEnabled(jobGroup.getOccurences().size() < jobGroup.getDtGroup().getMaxOccurs());
            miDelete.setEnabled(jobGroup.getOccurences().size() > jobGroup.getDtGroup().getMinOccurs());

            jPopupMenu.add(miInsert);
            jPopupMenu.add(miDelete);
            jPopupMenu.add(miEdit);
            jPopupMenu.show(VCGroup.this, e.getX(), e.getY());
        }
    }


    class InsertActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            try{
                // The returned occurrence becomes current. Its index is looked up and repaired
                // before the children are rebound.
                currentOccurrence = jobGroup.addOccurence(currentOccurrenceIndex, true);
                currentOccurrenceIndex = jobGroup.getOccurences().indexOf(currentOccurrence);
                updateCurrentOccurrenceIndex();
                updateCurrentOccurence();

            } catch (JobException exc) {
                // A failure is only printed. The commit in finally still runs, so the undo manager
                // records the state either way.
                System.err.println("ERROR: Can't insert new occurrence.");
            } finally {
                //сохраняем состояние процесса в буфер
                JobUndoManager.getInstance().commit(jobGroup.getJob(), ParameterizationJobViewFactory.class, jobGroup);
            }
        }
    }


    class DeleteActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Removes the occurrence at the current index, then commits the job state to the undo
            // manager.
            jobGroup.removeOccurence(currentOccurrenceIndex);

            //сохраняем состояние процесса в буфер
            JobUndoManager.getInstance().commit(jobGroup.getJob(), ParameterizationJobViewFactory.class, jobGroup);
        }
    }


    class EditActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            showOccEditor();
        }
    }


    public void showOccEditor() {
        // The owner is the nearest Frame ancestor. If there is none, the loop ends with null and
        // that is passed to the dialog.
        Component parent = getParent();
        while (parent != null && !(parent instanceof Frame)) {
            parent = parent.getParent();
        }

        editorDialog = new OccurencesEditorDialog((Frame) parent, jobGroup, vcModule);

        // The recorded icons are applied after the dialog is built, so cell visualizers registered
        // on the values by then show the same icons and tooltips.
        if (mismatches != null) {
            for (MismatchValue mismatch : mismatches) {
                for (JobValueVisualizer jobValueVisualizer : mismatch.value.getValueVisualizers()) {
                    if (jobValueVisualizer instanceof VisualisersTableModel.CellVisualizer) {
                        VisualisersTableModel.CellVisualizer vc =
                                (VisualisersTableModel.CellVisualizer) jobValueVisualizer;
                        vc.addIcon(mismatch.icon, 0, 0);
                        vc.setToolTipText(mismatch.text);
                    }
                }
            }
        }

        JXUtilities.centreWindow(editorDialog);
        editorDialog.setVisible(true);

    }


    /**
     * Holds one shown mismatch: the value, its icon and its message, for showOccEditor and
     * clearMismatchSign.
     */
    private static class MismatchValue {

        JobValue value;

        Icon icon;

        String text;


        MismatchValue(JobValue value, Icon icon, String text) {
            this.value = value;
            this.text = text;
            this.icon = icon;
        }
    }

}
