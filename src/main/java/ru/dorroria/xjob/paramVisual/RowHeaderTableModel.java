/*
 * Serves as the row-header model for a parameter table, with one row per occurrence of a job
 * group. Column 0 shows the row number and column 1 the occurrence's enable flag. It keeps its own
 * copy of the occurrence list and listens to the group, so it can find the row of a removed
 * occurrence. It then passes each removal or insertion on to the base model by index. When the
 * base model's rows change, this header table is refreshed as a whole.
 */
package ru.dorroria.xjob.paramVisual;

import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.undo.JobUndoManager;

class RowHeaderTableModel extends  AbstractTableModel implements  JobValueVisualizer
    {

        private final JobGroup jobGroup;
        private final VisualisersTableModel baseModel;
        private final ArrayList<JobOccurence> occurrences;
        
        public RowHeaderTableModel(VisualisersTableModel baseModel)
        {
            super();
            jobGroup = baseModel.getJobGroup();
            this.baseModel = baseModel;
            // The copy is still in the order the rows were last shown, so a removal event can be
            // matched to its row index.
            occurrences = new ArrayList<JobOccurence>(jobGroup.getOccurences());
            jobGroup.addVisualizer(this);
            
            baseModel.addTableModelListener(new TableModelListener()
                {
                    public void tableChanged(TableModelEvent e)
                    {
                        // Cell edits in the base model leave the row count and numbering
                        // unchanged, so only inserts, deletes and full changes cause a header
                        // refresh.
                        if (e.getType() != TableModelEvent.UPDATE)
                            fireTableDataChanged();
                    }
                });
        }

        public void update(JobValueEvent e)
        {
            JobValueEvent.Type evType = e.getType();
            switch (evType)
            {
                case Occur_Removed:
                {
                    JobOccurence o = (JobOccurence) e.getData();
                    // The position is looked up in the local copy, and the same index is then used
                    // for this table and for the base model.
                    int i = occurrences.indexOf(o);
                    occurrences.remove(i);
                    fireTableRowsDeleted(i,i);
                    baseModel.fireOccurenceRemoved(i);
                    break;
                }
                case Occur_Recovered:
                case Occur_Added:
                {
                    // For additions and recoveries the event data is an index, and the occurrence
                    // at that index is read from the group's own list.
                    int i = (Integer) e.getData();
                    occurrences.add(i, jobGroup.getOccurences().get(i));
                    fireTableRowsInserted(i, i);
                    baseModel.fireOccurenceAdded(i);
                    break;
                }
                case Occur_Enable_changed:
                    int i = (Integer) e.getData();
                    fireTableCellUpdated(i, 1);
            }
            
        }

        /**
         * Unregisters from the group, so events stop reaching a model that has been discarded.
         */
        public void freeVisualizers()
        {
            jobGroup.removeVisualizer(this);
        }

        public int getColumnCount()
        {
            return 2;
        }

        public void setValueAt(Object o, int row, int col)
        {
            switch (col)
            {
                case 0:
                    return;

                case 1:
                {
                    JobOccurence occur = jobGroup.getOccurences().get(row);
                    occur.setEnable((Boolean) o);
                    // Records the enable change with the undo manager, with the group as the
                    // changed object.
                    JobUndoManager.getInstance().commit(jobGroup.getJob(), ParameterizationJobViewFactory.class, jobGroup);
                }
                break;
            }
        }

        public int getRowCount()
        {
            return jobGroup.getOccurences().size();
        }

        public boolean isCellEditable(int row, int col)
        {
            return col != 0;
        }

        public Object getValueAt(int row, int col)
        {
            // Numbers are 1-based, so row 0 shows 1; column 1 reads the group's list directly, not
            // the local copy.
            return col == 0 ? row + 1 : jobGroup.getOccurences().get(row).isEnable();
        }

        public Class getColumnClass(int col)
        {
            return col == 0 ?
                    String.class: Boolean.class;
        }

    }   //end of class RowHeaderTableModel
