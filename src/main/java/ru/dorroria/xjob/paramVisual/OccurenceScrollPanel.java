/*
 * A horizontal Swing strip bound to one VCGroup that steps through the group's occurrences and
 * switches the current one on or off. The arrow buttons move the group's current occurrence index,
 * and the check box enables or disables the current occurrence and shows its rank among the
 * enabled ones. The label shows the 1-based index, and the edit button opens the group's
 * occurrence editor. updateOccurenceScroll rebuilds all of this from the group's JobGroup and
 * caches one empty mandatory value per side, which setEnabled uses to colour the arrows.
 * updateLeftRightBackground patches those caches as single values change, and moving right from
 * the last existing occurrence appends a new one.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import ru.dorroria.gui.ArrowIcon;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.utils.Translator;

/**
 * Панель перемотки вхождений группы и включения/выключения вхождений. А также
 * откртие панели добавления/удаления вхождений.
 *
 */
class OccurenceScrollPanel extends JPanel {

    /**
     * Arrow background when no empty mandatory value is cached for that side, and for both arrows
     * whenever the panel is disabled.
     */
    private static final Color USUAL_COLOR = UIManager.getColor("Panel.background");
    private static final Dimension SCROLL_BUTTON_SIZE = new Dimension(18, 18);
    private static final Dimension CHECK_BOX_SIZE = new Dimension(65, 18);
    private static final Dimension LABEL_SIZE = new Dimension(30, 18);
    private static final Dimension EDIT_BUTTON_SIZE = new Dimension(55, 18);

    /**
     * Cached empty mandatory value found in an enabled occurrence before the current one; null
     * means none is known and keeps bLeft in USUAL_COLOR.
     */
    private JobValue leftEmptyMandatoryValue = null;
    /**
     * Same cache for the occurrences after the current one, driving bRight's colour.
     */
    private JobValue rightEmptyMandatoryValue = null;
    private final VCGroup vcGroup;

    private final JButton bLeft = new JButton();
    private final JCheckBox chBoxSelectedOccurrence = new JCheckBox();
    private final JButton bRight = new JButton();
    private final JLabel lCurrentOccurrence = new JLabel();
    private final JButton bEditOccurrence = new JButton();

    public OccurenceScrollPanel(VCGroup vc) {
        vcGroup = vc;

        bLeft.setPreferredSize(SCROLL_BUTTON_SIZE);
        bLeft.setMaximumSize(SCROLL_BUTTON_SIZE);
        bLeft.setMargin(new Insets(2, 0, 2, 0));
        bLeft.setIcon(ArrowIcon.SIMPLE_WEST_ICON);
        bLeft.addActionListener(new LeftOccurActionListener());

        bRight.setPreferredSize(SCROLL_BUTTON_SIZE);
        bRight.setMaximumSize(SCROLL_BUTTON_SIZE);
        bRight.setMargin(new Insets(2, 0, 2, 0));
        bRight.setIcon(ArrowIcon.SIMPLE_EAST_ICON);
        bRight.addActionListener(new RightOccurActionListener());

        chBoxSelectedOccurrence.setPreferredSize(CHECK_BOX_SIZE);
        chBoxSelectedOccurrence.setMaximumSize(CHECK_BOX_SIZE);
        chBoxSelectedOccurrence.setMinimumSize(CHECK_BOX_SIZE);
        chBoxSelectedOccurrence.setFocusable(false);
        chBoxSelectedOccurrence.setMargin(new Insets(0, 0, 0, 0));
        chBoxSelectedOccurrence.addActionListener(new EnableOccurActionListener());

        lCurrentOccurrence.setPreferredSize(LABEL_SIZE);
        lCurrentOccurrence.setMaximumSize(LABEL_SIZE);
        lCurrentOccurrence.setMinimumSize(LABEL_SIZE);
        // Initial text only; updateOccurenceScroll overwrites it with the 1-based current index.
        lCurrentOccurrence.setText("23");

        bEditOccurrence.setPreferredSize(EDIT_BUTTON_SIZE);
        bEditOccurrence.setMaximumSize(EDIT_BUTTON_SIZE);
        bEditOccurrence.setMinimumSize(EDIT_BUTTON_SIZE);
        bEditOccurrence.setMargin(new Insets(2, 0, 2, 0));
        bEditOccurrence.setFocusable(false);
        bEditOccurrence.setText(Translator.translateJobEditor("EDIT_ABBR"));
        bEditOccurrence.addActionListener(new EditOccurActionListener());

        // BoxLayout along X honours the maximum sizes set above, so the controls keep their fixed
        // widths and the trailing glue takes any extra space.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(Box.createHorizontalStrut(2));
        add(bLeft);
        add(Box.createHorizontalStrut(2));
        add(chBoxSelectedOccurrence);
        add(Box.createHorizontalStrut(2));
        add(bRight);
        add(Box.createHorizontalStrut(2));
        add(lCurrentOccurrence);
        add(Box.createHorizontalStrut(2));
        add(bEditOccurrence);
        add(Box.createHorizontalGlue());

        setPreferredSize(new Dimension(203, 24));
        setSize(new Dimension(203, 24));

        // updateOccurenceScroll casts getJobValue() to JobGroup and dereferences it, so the first
        // refresh runs here only when a value is present.
        if (vcGroup.getJobValue() != null) {
            updateOccurenceScroll();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        lCurrentOccurrence.setEnabled(enabled);
        bEditOccurrence.setEnabled(enabled);
        chBoxSelectedOccurrence.setEnabled(enabled);

        JobGroup jobGroup = (JobGroup) vcGroup.getJobValue();
        bLeft.setEnabled(enabled && vcGroup.getCurrentOccurenceIndex() > 0);
        bRight.setEnabled(enabled && vcGroup.getCurrentOccurenceIndex() < jobGroup.getDtGroup().getMaxOccurs() - 1);

        // Highlighting applies only while enabled; a disabled strip shows the usual colour even if
        // the caches hold values.
        if (enabled) {
            if (leftEmptyMandatoryValue == null) {
                bLeft.setBackground(USUAL_COLOR);
            } else {
                bLeft.setBackground(VisualizerComponent.MANDATORY_COLOR);
            }
            if (rightEmptyMandatoryValue == null) {
                bRight.setBackground(USUAL_COLOR);
            } else {
                bRight.setBackground(VisualizerComponent.MANDATORY_COLOR);
            }
        } else {
            bLeft.setBackground(USUAL_COLOR);
            bRight.setBackground(USUAL_COLOR);
        }
    }

    /**
     * Обносить подменю панели перемотки вхождений: кнопки перемещения,
     * номер текущей выбранной вхождения.
     */
    void updateOccurenceScroll() {
        JobGroup jobGroup = (JobGroup) vcGroup.getJobValue();
        JobOccurence occurrence = vcGroup.getCurrentOccurence();
        int occurrenceNumber = vcGroup.getCurrentOccurenceIndex();

        // For an enabled occurrence the text is "k/n": n is the number of enabled occurrences, and
        // k is the number enabled up to and including the current one. Example: [on, off, on, on]
        // at index 2 gives selectedCount 1, 1, 2 (k = 2 is captured here), then 3, so the text is
        // "2/3".
        if (occurrence.isEnable()) {
            int selectedCount = 0;  // количество включенных вхождений
            int thisSelectedNum = 0;    // номер текущего вхождения среди включенных
            int count = 0;
            for (JobOccurence jobOccur : jobGroup.getOccurences()) {
                if (jobOccur.isEnable()) {
                    selectedCount++;
                }
                if (occurrenceNumber == count) {
                    thisSelectedNum = selectedCount;
                }
                count++;
            }
            chBoxSelectedOccurrence.setSelected(true);
            chBoxSelectedOccurrence.setText(thisSelectedNum + "/" + selectedCount);
        } else {
            chBoxSelectedOccurrence.setSelected(false);
            chBoxSelectedOccurrence.setText("");
        }
        // The label counts every occurrence, enabled or not, starting from 1.
        lCurrentOccurrence.setText(String.valueOf(occurrenceNumber + 1));

        // At index 0 the left range is 0..-1, and at the last index the right range is empty, so
        // the search returns null and that arrow is not highlighted.
        leftEmptyMandatoryValue = findEmptyMandatoryChild(jobGroup, 0, occurrenceNumber - 1);
        rightEmptyMandatoryValue = findEmptyMandatoryChild(jobGroup, occurrenceNumber + 1,
                jobGroup.getOccurences().size() - 1);

        // Called last so the freshly cached values recolour the arrows; a DISABLED group disables
        // the whole strip.
        setEnabled(jobGroup.getState() != JobValueState.DISABLED);
    }

    /**
     * Обновляет текущее состояние для кнопок Влево / Ввправо! Будет подсвечивать
     * закраской в случае, если появился неввденый обязательный параметр!
     */
    void updateLeftRightBackground(JobValue jobValue) {
        // While disabled the caches are left untouched until the next updateOccurenceScroll
        // recomputes them.
        if (!isEnabled()) {
            return; // не надо там ничего обновлять
        }
        // Случай, когда значение в параметре:
        if (jobValue.isContainValue()) {
            return; // если у нас тут заполненное значение ... то ничего не делать
        }
        JobGroup jobGroup = (JobGroup) vcGroup.getJobValue();
        int currentOccurNum = vcGroup.getCurrentOccurenceIndex();
        // Если имееем дело с тем, что изменилось в текущем вхождении ... то проверка не нужна!
        if (jobValue.getParent() == vcGroup.getCurrentOccurence()) {
            return; // ничего не делаем - небыло и небыло!
        }
        // Reaching this point means the value is empty, so MANDATORY here means "empty and
        // mandatory".
        boolean emptyAndMandatory = jobValue.getState()  == JobValueState.MANDATORY;
        if (emptyAndMandatory) {
            int occurIndex = -1;

            // The left side is searched only if nothing is cached for it yet. The search starts at
            // 0, and -1 means the value's occurrence chain never reaches this group.
            if (bLeft.isEnabled() && (leftEmptyMandatoryValue == null)) {
                occurIndex = getOccurNumInGroup(jobGroup, jobValue, 0);
                if (occurIndex < 0) {
                    return; // это какой-то обыск по значению ... его нет в этой группе
                }
                // Only an occurrence strictly before the current one belongs to the left side.
                if (occurIndex < currentOccurNum) {
                    leftEmptyMandatoryValue = jobValue;
                    bLeft.setBackground(VisualizerComponent.MANDATORY_COLOR);
                    return;
                }
            }
            // If the left search already ran, its occurIndex is reused. Otherwise, when more
            // occurrences lie before the current one than after, the search starts at current + 1,
            // since only a larger index matters. Example: with size 10 and current 6, 6 > 4, so it
            // starts at 7. With size 10 and current 3 it starts at 0, and any result of 3 or less
            // is ignored by the check below.
            if ((rightEmptyMandatoryValue == null) && bRight.isEnabled()) {
                // Определяем начало пробега в зависимости от количества вхождений до
                // и после текущего
                if (occurIndex < 0) {
                    if (currentOccurNum > jobGroup.getOccurences().size() - currentOccurNum) {
                        occurIndex = getOccurNumInGroup(jobGroup, jobValue, currentOccurNum + 1);
                    } else {
                        occurIndex = getOccurNumInGroup(jobGroup, jobValue, 0);
                    }
                }
                if (occurIndex > currentOccurNum) {
                    rightEmptyMandatoryValue = jobValue;
                    bRight.setBackground(VisualizerComponent.MANDATORY_COLOR);
                }
            }
        } else if (leftEmptyMandatoryValue == jobValue) {
            leftEmptyMandatoryValue = findEmptyMandatoryChild(jobGroup, 0, currentOccurNum - 1);
            if (leftEmptyMandatoryValue == null) {
                bLeft.setBackground(USUAL_COLOR);
            } else {
                bLeft.setBackground(VisualizerComponent.MANDATORY_COLOR);
            }
        } else if (rightEmptyMandatoryValue == jobValue) {
            rightEmptyMandatoryValue = findEmptyMandatoryChild(jobGroup, currentOccurNum + 1,
                    jobGroup.getOccurences().size() - 1);
            if (rightEmptyMandatoryValue == null) {
                bRight.setBackground(USUAL_COLOR);
            } else {
                bRight.setBackground(VisualizerComponent.MANDATORY_COLOR);
            }
        }
    }

    /**
     * Поиск первого пустого обязательного значения во включенных вхождениях группы,
     * включая вложенные группы. Вхождения просматриваются от последнего к первому.
     *
     * @param group - группа
     * @param minOccurNum - минимально допустимый номер вхождения
     * @param maxOccurNum - максимально допустимый номер вхождения
     * @return первый найденый объект, иначе null
     */
    private JobValue findEmptyMandatoryChild(JobGroup group, int minOccurNum, int maxOccurNum) {
        // Walks occurrences from maxOccurNum down to minOccurNum, which must lie within 0..size-1
        // for get(i). An empty range (min > max) returns null at once.
        for (int i = maxOccurNum; i >= minOccurNum; i--) {
            JobOccurence occur = group.getOccurences().get(i);
            if (occur.isEnable()) {
                // Each child is tested itself first; if it is a group, all of its occurrences are
                // searched recursively. Disabled occurrences are skipped at every level, because
                // the recursion applies the same isEnable check.
                for (int j = 0; j < occur.getChildren().size(); j++) {
                    JobValue value = occur.getChildren().get(j);
                    if (value.getState() == JobValueState.MANDATORY && !value.isContainValue()) {
                        return value;
                    }
                    if (value instanceof JobGroup) {
                        JobGroup interGroup = (JobGroup) value;
                        JobValue interValue = findEmptyMandatoryChild(interGroup, 0, interGroup.getOccurences().size() - 1);
                        if (interValue != null) {
                            return interValue;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Доходит от параметра до объекта, который находится в группе, и возвращает его номер
     * в группе (поиск начиная с firstNum), если таковой объект содержится в данной группе, иначе -1.
     */
    private int getOccurNumInGroup(JobGroup group, JobValue value, int firstNum) {
        // Climbs from the value's parent until reaching the object whose parent is the group,
        // which is the occurrence holding the value. If the chain runs out to null, the value is
        // outside this group.
        JobObject jobObj = value.getParent();
        while (jobObj.getParent() != group) {
            jobObj = jobObj.getParent();
            if (jobObj == null) {
                return -1;
            }
        }
        // Matches by identity, so an occurrence positioned before firstNum is reported as -1.
        for (int i = firstNum; i < group.getOccurences().size(); i++) {
            if (group.getOccurences().get(i) == jobObj) {
                return i;
            }
        }
        return -1;
    }

    class LeftOccurActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Guards index 0 even though setEnabled already disables bLeft there.
            if (vcGroup.getCurrentOccurenceIndex() == 0) {
                return;
            }
            vcGroup.setCurrentOccurenceIndex(vcGroup.getCurrentOccurenceIndex() - 1);
        }
    }

    class RightOccurActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            JobGroup jobGroup = (JobGroup) vcGroup.getJobValue();
            int currentOccurNum = vcGroup.getCurrentOccurenceIndex();
            // Stops at the last index the schema's maxOccurs allows.
            if (currentOccurNum >= jobGroup.getDtGroup().getMaxOccurs() - 1) {
                return; // вхождений и так достаточно --> ничего делать не надо - мы уже в конце.
            }
            // On the last existing occurrence, a new one is appended at position size before
            // moving. lock is paired with unlock in finally, so it is released whether
            // addOccurence succeeds or throws; on JobException the index is not advanced.
            if (currentOccurNum == jobGroup.getOccurences().size() - 1) {
                // Случай, когда добавляем новое вхождение в конец
                try {
                    JobUndoManager.getInstance().lock(this);
                    jobGroup.addOccurence(jobGroup.getOccurences().size(), true);
                } catch (JobException exc) {
                    // todo сообщить о проблеме!!!
                    return;
                } finally {
                    JobUndoManager.getInstance().unlock(this);
                }
            }
            vcGroup.setCurrentOccurenceIndex(currentOccurNum + 1);
        }
    }

    class EnableOccurActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            JobGroup jobGroup = (JobGroup) vcGroup.getJobValue();
            // Copies the check box's new state to the current occurrence, then commits the change
            // through JobUndoManager, passing the group's job and the group itself.
            vcGroup.getCurrentOccurence().setEnable(chBoxSelectedOccurrence.isSelected());

            // Фиксируем и обновляем - ничего другого не надо делать!
            JobUndoManager.getInstance().commit(jobGroup.getJob(),
                    ParameterizationJobViewFactory.class, jobGroup);
        }
    }

    class EditOccurActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Adding and removing occurrences is left to the group's own editor.
            vcGroup.showOccEditor();
        }
    }
}
