/*
 * Adapts a JobGroup to a Swing table model: each row is one occurrence of the group and each
 * column is one child of the occurrence that is neither a DtGroup nor a DtParComment. The
 * constructor pads the group with occurrences, builds the column-to-child index map from the first
 * occurrence, and creates one CellVisualizer per cell, registering it with its JobValue.
 * getValueAt hands out those visualizers rather than raw values. fireOccurenceAdded and
 * fireOccurenceRemoved are called after the group's occurrence list has changed, to keep each
 * visualizer's row equal to its occurrence's position; freeVisualizers detaches the visualizers
 * from their values.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtParComment;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.undo.JobUndoManager;

/**
 * Описывает таблицу вхождений группы.
 */
class VisualisersTableModel extends AbstractTableModel {
    /**
     * Upper bound on how many occurrences the constructor creates up front, lowered by the group's
     * maxOccurs: maxOccurs 3 gives 3 rows, maxOccurs 50 gives 10.
     */
    private static final int FIRST_OCCURRENCE_COUNT = 10;

    /**
     * Группа вхождений.
     */
    private final JobGroup jobGroup;

    /**
     * Визуализаторы ячеек таблицы (JobValue -> JComponent).
     */
    private ArrayList<CellVisualizer> visualizers;

    /**
     * Соответствие номера столбца в таблице и номера ребёнка в
     * группе параметров (вхождениии).
     */
    private final int[] paramNumbers;

    /**
     * Графический модуль.
     */
    VCModule vcModule;

    VisualisersTableModel(JobGroup jobGroup, VCModule vcModule) {
        this.jobGroup = jobGroup;
        this.vcModule = vcModule;

        /* Создать необходимое количество вхождений */
        try {
            // Appends occurrences at the end until there are min(maxOccurs, 10); with 4 existing
            // and maxOccurs 50, indexes 4 to 9 are added. The undo commit runs only if the padding
            // loop ran and did not throw, and an exception is only printed, so the table is built
            // from whatever occurrences exist.
            int firstOccurrenceCount = Math.min(jobGroup.getDtGroup().getMaxOccurs(), FIRST_OCCURRENCE_COUNT);
            if (jobGroup.getOccurences().size() < firstOccurrenceCount) {
                for (int k = jobGroup.getOccurences().size(); k < firstOccurrenceCount; k++) {
                    jobGroup.addOccurence(k, true);
                }
                JobUndoManager.getInstance().commit(jobGroup.getJob(), ParameterizationJobViewFactory.class, jobGroup);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //
        // Создать соответствующие данным модели объекты визуализации
        // (пройтись по первому вхождению и составить таблицу соответствия)
        //

        List<Integer> paramNumbersList = new ArrayList<Integer>();

        /*
         * Проходя по первому вхождению группы сформировать таблицу соответствия номеров столбцов номерам параметров
         */
        JobOccurence someOccurrence = jobGroup.getOccurences().get(0);
        Iterator<JobValue> jobValueIterator = someOccurrence.getChildren().iterator();
        int i;
        // The first occurrence is the layout for every row: the index of each child that is not a
        // DtGroup or DtParComment is recorded, so children [parameter, group, parameter] give
        // columns mapped to children 0 and 2. The get(0) above requires the group to have at least
        // one occurrence.
        for (i = 0; i < someOccurrence.getChildren().size(); i++) {
            JobValue jobValue = jobValueIterator.next();
            if (!(jobValue.getDtObject() instanceof DtGroup)
                    && !((Object) jobValue.getDtObject() instanceof DtParComment)) {
                paramNumbersList.add(i);
            }
        }
        // paramNumbers[column] is the child index used by isCellEditable, getValueAt,
        // getDtParameter and fireOccurenceAdded.
        paramNumbers = new int[paramNumbersList.size()];
        for (i = 0; i < paramNumbers.length; i++) {
            paramNumbers[i] = paramNumbersList.get(i).intValue();
        }


        /*
         * Создать массив визуализаторов для параметров всех вхождений
         */
        visualizers = new ArrayList<CellVisualizer>(jobGroup.getOccurences().size() * paramNumbers.length);

        Iterator<JobOccurence> occIterator = jobGroup.getOccurences().iterator();
        int j;
        // Applies the same filter to every occurrence; k counts only kept children, so it equals
        // the column number when each occurrence has the first occurrence's layout. Each
        // visualizer is stored both on its JobValue and in the list, which freeVisualizers and
        // fireOccurenceRemoved later undo.
        for (j = 0; j < jobGroup.getOccurences().size(); j++) {
            JobOccurence occurrence = occIterator.next();
            Iterator<JobValue> valueIterator = occurrence.getChildren().iterator();
            for (int k = 0; valueIterator.hasNext(); ) {
                JobValue jobValue = valueIterator.next();
                if (!(jobValue.getDtObject() instanceof DtGroup)
                        && !((Object) jobValue.getDtObject() instanceof DtParComment)) {
                    CellVisualizer visualizer = new CellVisualizer(jobValue, vcModule, j, k++);
                    jobValue.addVisualizer(visualizer);
                    getVisualizers().add(visualizer);
                }
            }
        }
        /*
         * Определить, какие вхождения запрещены
         */
        boolean[] occurrenceEnables = new boolean[jobGroup.getOccurences().size()];
        for (j = 0; j < jobGroup.getOccurences().size(); j++) {
            JobOccurence occurrence = jobGroup.getOccurences().get(j);
            occurrenceEnables[j] = occurrence.isEnable();
        }
    }

    /**
     * Возвращает визуализатор параметра.
     */
    public CellVisualizer getVisualizer(JobValue jobValue) {
        // Linear search by identity over every cell, returning null when the value has no
        // visualizer in this table.
        for (CellVisualizer visualizer : getVisualizers()) {
            if (visualizer.getJobValue() == jobValue) {
                return visualizer;
            }
        }
        return null;
    }

    /**
     * Does nothing, so the table cannot write values into the model through this method.
     */
    @Override
    public void setValueAt(Object aValue, int row, int column) {
    }

    /**
     * Gets the columnCount attribute of the VisualisersTableModel object
     *
     * @return The columnCount value
     */
    @Override
    public int getColumnCount() {
        return paramNumbers.length;
    }

    /**
     * Gets the rowCount attribute of the VisualisersTableModel object
     *
     * @return The rowCount value
     */
    @Override
    public int getRowCount() {
        return jobGroup.getOccurences().size();
    }

    /**
     * Ячейка редактируема, если значение параметра не запрещено.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        // row indexes the occurrence list and column is translated through paramNumbers to the
        // child; only a DISABLED value makes the cell read-only.
        JobOccurence occurrence = jobGroup.getOccurences().get(row);
        JobValue jobValue = occurrence.getChildren().get(paramNumbers[column]);
        return jobValue.getState() != JobValueState.DISABLED;
    }

    /**
     * Gets the valueAt attribute of the VisualisersTableModel object
     *
     * @return The valueAt value
     */
    @Override
    public Object getValueAt(int row, int column) {
        JobOccurence occurrence = jobGroup.getOccurences().get(row);
        // The cell value is the CellVisualizer wrapping the child's component, or null if none was
        // found.
        return getVisualizer(occurrence.getChildren().get(paramNumbers[column]));
    }

    @Override
    public String getColumnName(int column) {
        // Header text is the name of the parameter description for this column.
        return getDtParameter(column).getName();
    }

    /**
     * Gets the jobGroup attribute of the VisualisersTableModel object
     *
     * @return The jobGroup value
     */
    JobGroup getJobGroup() {
        return jobGroup;
    }

    /**
     * Возвращает описание параметра, отображаемого в столбце.
     */
    DtParameter getDtParameter(int i) {
        DtGroup dtGroup = jobGroup.getDtGroup();
        // Indexes the group description's children with the same child numbers as the occurrences,
        // so the cast expects every child kept by the constructor's filter to be a DtParameter at
        // the same position.
        return (DtParameter) dtGroup.getChildren().get(paramNumbers[i]);
    }

    /**
     * Отсоединяет визуализаторы ячеек от значений.
     */
    void freeVisualizers() {
        // Removes each CellVisualizer from its JobValue; the list itself is left as it is.
        for (CellVisualizer visualizer : getVisualizers()) {
            visualizer.getJobValue().removeVisualizer(visualizer);
        }
    }

    /**
     * Добавляет визуализаторы для вставленного вхождения.
     *
     * @param index номер нового вхождения
     */
    void fireOccurenceAdded(int index) {
        // Expects the new occurrence to be already inserted at index in the group.
        JobOccurence newOccur = jobGroup.getOccurences().get(index);

        // Сдвинуть номера строк
        for (CellVisualizer visualizer : getVisualizers()) {
            // Rows at or after the insertion point move down by one: inserting at 2 turns rows 2
            // and 3 into 3 and 4 while rows 0 and 1 stay.
            if (visualizer.row >= index) {
                visualizer.row++;
            }
        }
        // Добавить визуализаторы новых значений
        for (int i = 0; i < paramNumbers.length; i++) {
            // New cells reuse paramNumbers from the first occurrence, so the new occurrence must
            // have the same child layout.
            JobValue jobValue = newOccur.getChildren().get(paramNumbers[i]);
            CellVisualizer visualizer = new CellVisualizer(jobValue, vcModule, index, i);
            jobValue.addVisualizer(visualizer);
            getVisualizers().add(visualizer);
        }

        // The table is notified only after the list and the row numbers agree.
        fireTableRowsInserted(index, index);
    }

    /**
     * Удаляет визуализаторы удалённого вхождения.
     *
     * @param index номер удалённого вхождения
     */
    void fireOccurenceRemoved(int index) {
        //
        // Уничтожить визуализаторы строчки и перенумеровать строчки,
        // идущие за удаляемой
        //
        int removedVisCount = 0;
        // Single-pass compaction: each kept visualizer is moved left by the number removed so far,
        // and rows after index drop by one. Deleting row 1 of three rows with two columns removes
        // two entries, moves the four kept ones to positions 0 to 3 and renumbers old row 2 as row
        // 1.
        for (int i = 0; i < getVisualizers().size(); i++) {
            CellVisualizer vis = getVisualizers().get(i);
            if (vis.row == index) {
                removedVisCount++;
                vis.getJobValue().removeVisualizer(vis);
            } else {
                if (vis.row > index) {
                    vis.row--;
                }
                getVisualizers().set(i - removedVisCount, vis);
            }
        }
        // After compaction the tail holds leftover copies of moved entries; removing from the end
        // avoids shifting elements.
        int newSize = getVisualizers().size() - removedVisCount;
        for (int j = getVisualizers().size() - 1; j >= newSize; j--) {
            getVisualizers().remove(j);
        }

        fireTableRowsDeleted(index, index);
    }

    /**
     * Sets the visualizers attribute of the VisualisersTableModel object
     *
     * @param visualizers The new visualizers value
     */
    public void setVisualizers(ArrayList<CellVisualizer> visualizers) {
        this.visualizers = visualizers;
    }

    /**
     * Gets the visualizers attribute of the VisualisersTableModel object
     *
     * @return The visualizers value
     */
    public ArrayList<CellVisualizer> getVisualizers() {
        return visualizers;
    }

    /**
     * Визуализатор значения.
     */
    class CellVisualizer implements VisualizerComponent {
        /**
         * Визуальный объект для значения.
         */
        JComponent vc;

        /**
         * Label для отображения иконки.
         */
        private final JLabel iconLabel;

        /**
         * Набор компонентов ввода, который будет отображаться для
         * параметра в таблице
         */
        JPanel panel;

        /**
         * Строка и столбец таблицы, куда отображается визуализатор
         */
        int row, col;

        /**
         * Конструктор
         *
         * @param jobValue Значение параметра, для которого создаётся
         *                 визуализатор
         */
        CellVisualizer(JobValue jobValue, VCModule vcModule, int row, int col) {
            // The inner component is built by VisualizerFactory and registered on the JobValue
            // separately from this CellVisualizer wrapper; its bounds come from the parameter
            // description's rectangle.
            vc = VisualizerFactory.createVisualizer(jobValue, false);
            jobValue.addVisualizer((JobValueVisualizer) vc);
            // Copies the rectangle so the component does not share the description's Rectangle
            // object.
            Rectangle mainRect = new Rectangle(jobValue.getDtObject().getRectangle());
            vc.setBounds(mainRect);
            if (vc instanceof VCCheckBox) {
                VCCheckBox checkBox = (VCCheckBox) vc;
                checkBox.setHorizontalAlignment(SwingConstants.CENTER);
                checkBox.setOpaque(false);
                checkBox.setFocusable(true);
            }

            iconLabel = new JLabel();
            iconLabel.setPreferredSize(new Dimension(20, 20));

            // A component that is already a JPanel becomes the cell directly and gets no icon
            // label; any other component sits in a BorderLayout panel with the 20-pixel icon label
            // on the west, which is why the preferred width adds 20.
            if (vc instanceof JPanel) {
                panel = (JPanel) vc;
            } else {
                panel = new JPanel(new BorderLayout());
                panel.setPreferredSize(new Dimension(vc.getWidth() + 20, vc.getHeight()));
                panel.add(vc, BorderLayout.CENTER);
                panel.add(iconLabel, BorderLayout.WEST);
                panel.setOpaque(true);
            }

            panel.setFocusable(true);

            // Combo boxes open their popup as soon as they gain focus, so entering the cell shows
            // the choices.
            if (vc instanceof JComboBox) {
                vc.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        ((JComboBox) vc).setPopupVisible(true);
                    }
                });
            }

            if (vc instanceof VCTextField) {
                VCTextField textField = (VCTextField) vc;
                textField.setVCModule(vcModule);
            }

            // Focus given to the cell panel is passed on: for a VCFile to its file name field,
            // otherwise to the inner component.
            if (vc instanceof VCFile) {
                panel.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        ((VCFile) vc).getFileNameTextField().requestFocus();
                    }
                });
            } else {
                panel.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        vc.requestFocus();
                    }
                });
            }

            // row is later shifted by fireOccurenceAdded and fireOccurenceRemoved; col stays
            // fixed.
            this.row = row;
            this.col = col;
        }

        /**
         * Обновляет значение в ячейке таблицы при обновлении
         * связанного значения.
         */
        public void update(JobValueEvent e) {
            // Any change of the value repaints only this cell, using the current row so shifts
            // from inserted or removed occurrences are respected.
            fireTableCellUpdated(row, col);
        }

        @Override
        public String toString() {
            return "(" + row + ", " + col + ")";
        }

        public JobValue getJobValue() {
            // Reads the value back from the inner component, which must implement
            // VisualizerComponent for this cast to succeed.
            return ((VisualizerComponent) vc).getJobValue();
        }

        public void setToolTipText(String text) {
            // Set on both the component and its panel so the tip shows over either.
            vc.setToolTipText(text);
            panel.setToolTipText(text);
        }

        public void addIcon(Icon icon, int x, int y) {
            // The icon goes to the label west of the component, which is visible only when vc is
            // not a JPanel.
            iconLabel.setIcon(icon);
        }

        public void removeIcon(Icon icon) {
            // Clears the label whatever icon is passed.
            iconLabel.setIcon(null);
        }

        public JLabel getVisualizerLabel() {
            return null;
        }

        public void setJobValue(JobValue jobValue) {
        }

        public void setVCModule(VCModule vcModule) {
        }

        public void focusGained() {
        }

        public void focusLost() {
        }
    }
}
