/*
 * Dialog for editing the occurrences of a JobGroup: a table with one row per occurrence and one
 * column per DtParameter, a row header with the occurrence number and a Boolean check-box column,
 * and buttons to insert, delete, undo and redo occurrences. The constructor builds the main table
 * on a VisualisersTableModel, sizes each column from its header text and its parameter's small
 * rectangle, then derives the row header from the same model and shares one selection model
 * between both tables. Insert and Delete change jobGroup directly and then commit to the
 * JobUndoManager singleton. The dialog listens to that manager to enable Undo and Redo, and
 * closing frees the visualizers of both models and unregisters the listener.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParFile;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.gui.FloatingDialog;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.undo.JobUndoEvent;
import ru.dorroria.xjob.job.undo.JobUndoListener;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.JobUndoable;
import ru.dorroria.xjob.paramVisual.VisualisersTableModel.CellVisualizer;
import ru.telbeza.utils.Translator;

/**
 * Диалоговое окно для редактирования числа повторений и аргументов его
 * параметров.
 */
class OccurencesEditorDialog extends FloatingDialog
                             implements JobUndoListener {
    /**
     * Row height of both tables; the column header is given CELL_HEIGHT - 4 = 20 pixels.
     */
    private static final int      CELL_HEIGHT             = 24;
    private static final int      COLUMN_MARGIN           = 10;
    /**
     * Applied by initView through setSize.
     */
    private static final int      DIALOG_WIDTH            = 750;
    private static final int      DIALOG_HEIGHT           = 350;
    
    /**
     * Viewport width for the row header; the two row-header columns get the N_ and NC_ preferred
     * widths.
     */
    private static final int      ROW_HEADER_WIDTH        = 75;
    private static final int      N_COLUMN_WIDTH          = 45;
    private static final int      NC_COLUMN_WIDTH         = 35;
    
    /**
     * Background of unselected cells, the row header and column headers, taken from the look and
     * feel.
     */
    private static final Color    USUAL_BACKGROUND        =
        UIManager.getColor("Panel.background");
    
    /**
     * Table selection colour lightened toward white, filled in by the static block below.
     */
    private static final Color    SELECTION_BACKGROUND;
    
    /**
     * Each channel c becomes 255 - (int)(0.7 * (255 - c)), which keeps 70% of its distance from
     * white; for c = 55 that is 255 - 140 = 115. The look and feel must define
     * Table.selectionBackground, since the block calls getRed on the returned colour.
     */
    static
    {
        Color    bkg   = UIManager.getColor("Table.selectionBackground");
        float    coefficient = 0.7f;
        
        SELECTION_BACKGROUND  = new Color(
                                   255 - (int)(coefficient * (255 - bkg.getRed())),
                                   255 - (int)(coefficient * (255 - bkg.getGreen())),
                                   255 - (int)(coefficient * (255 - bkg.getBlue()))
                                );
    }
    
    /**
     * Colour of the one-pixel lines that mark selected and focused cells in every renderer below.
     */
    private static final Color    FOCUS_COLOR             =
        UIManager.getColor("Button.focus");
    
    /**
     * Used both to measure column titles in the constructor and to paint headers and occurrence
     * numbers, so measured and painted widths agree.
     */
    private static final Font     LABEL_FONT              = UIManager.getFont("Label.font");
    
    /**
     * Undo history in JobUndoManager is keyed by this job, and undo events for any other job are
     * ignored.
     */
    private final Job                                   groupJob;
    private final JobGroup                              jobGroup;
    
    /**
     * The command that was current when the dialog opened; Undo is disabled once undoing reaches
     * it, so the dialog cannot undo changes made before it was opened.
     */
    private final JobUndoable   BOUNDARY_UNDO_COMMAND;
    
    private final JScrollPane                           scPaneParams =
        new JScrollPane();
    
    /**
     * Main table; its cells are CellVisualizer panels supplied by the model.
     */
    private final JTable                                jTableParams = new JTable();
    /**
     * Row header table that scrolls with jTableParams and shares its selection model.
     */
    private final JTable                                jTableRowHeader = new JTable();
    
    private final Box                                   boxButtons = new Box(BoxLayout.X_AXIS);
    
    private final JButton    bInsert   = new JButton(Translator.translateJobEditor("INSERT_VERB"));
    private final JButton    bDelete   = new JButton(Translator.translateJobEditor("DELETE"));
    private final JButton    bUndo     = new JButton(Translator.translateJobEditor("UNDO"));
    private final JButton    bRedo     = new JButton(Translator.translateJobEditor("REDO"));
    private final JButton    bOk       = new JButton(Translator.translateJobEditor("OK"));
    private final JButton    bCancel   = new JButton(Translator.translateJobEditor("CANCEL"));
    private final JButton    bClose    = new JButton(Translator.translateJobEditor("CLOSE"));
    
    /**
     * Building steps depend on each other: columns need the model, the row header needs the model
     * and the main table's selection model, and the initial row selection needs at least one
     * occurrence.
     */
    public OccurencesEditorDialog(Frame frame, JobGroup jobGroup, VCModule module)
    {
        super(frame, Translator.translateJobEditor("OCCURRENCE_EDITOR"), true);
        
        this.jobGroup  = jobGroup;
        // The group's job keys all calls to the undo manager made by this dialog.
        this.groupJob  = jobGroup.getJob();
        
        /* Создание политики обхода, будет переопределён метод возвращающий
         * следующий для способного получить фокус компонента.
         */
        this.setFocusTraversalPolicy(new OEDFocusTraversalPolicy());
        
        /* Создание JTable для параметров повторения группы.
         * Запрещается автоматическое создание колонок и автоматическая
         * настройка их ширины, задаётся постоянная высота строк, сетка и
         * межклеточные промежутки отключаются.
         */
        jTableParams.setAutoCreateColumnsFromModel(false);
        // Columns are added by hand below, so automatic column creation is switched off. With auto
        // resize off, columns keep their computed widths and the scroll pane scrolls horizontally
        // when they exceed the viewport.
        jTableParams.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTableParams.setRowHeight(CELL_HEIGHT);
        // With no spacing and no grid, cell panels touch; the borders set by the renderers draw
        // all separation.
        jTableParams.setIntercellSpacing(new Dimension(0, 0));
        jTableParams.setShowGrid(false);
        
        // One model per group and module; each cell value it returns is a CellVisualizer that the
        // renderer and editor below display.
        final    VisualisersTableModel    tableModel =
                     new VisualisersTableModel(jobGroup, module);
        
        jTableParams.setModel(tableModel);
        
        final TableHeaderRenderer   headerRenderer = new TableHeaderRenderer();
        // Metrics come from the header renderer with LABEL_FONT so that measured title widths
        // match what the header paints.
        final FontMetrics           fontMetrics    = headerRenderer.getFontMetrics(LABEL_FONT);
        
        // The _1 limits cap each column's width in the first pass by parameter kind; the _2 limits
        // cap the stretched width in the second pass.
        final int MAX_WIDTH_1                      = 110;
        final int MAX_WIDTH_2                      = 200;
        final int MAX_WIDTH_FILE_1                 = 130;
        final int MAX_WIDTH_FILE_2                 = 180;
        final int MAX_WIDTH_CHECK_1                = 70;
        final int MAX_WIDTH_CHECK_2                = 120;
        
        // minWidths keeps each column's natural width before capping; the second pass uses it as a
        // ceiling for columns that were truncated.
        int sumColumnsWidth = 0;
        int[] minWidths = new int[tableModel.getColumnCount()];
        
        for (int i = 0; i < tableModel.getColumnCount(); i++)
        {
            DtParameter dtParam = tableModel.getDtParameter(i);
            
            // Title width plus 7 pixels of padding; a 60-pixel title gives 67.
            int nameWidth = fontMetrics.stringWidth(dtParam.getName()) + 5 + 2;
            
            int width;
            // Check-box columns are sized by their title alone and capped at 70.
            if (dtParam instanceof DtParCheckBox)
            { 
                minWidths[i] = nameWidth;
                width = Math.min(nameWidth, MAX_WIDTH_CHECK_1);
            }
            else
            {
                // The visualizer needs its small rectangle width plus 30; a 100-pixel rectangle
                // gives 130, and with a 67-pixel title the natural width is 130, capped to 110 for
                // ordinary parameters and kept at 130 for files.
                int visualizerWidth =
                    dtParam.getSmallRectangle().width + 10 + 20;
                int maxPrefWidth = Math.max(visualizerWidth, nameWidth);
                
                minWidths[i] = maxPrefWidth;
                if (dtParam instanceof DtParFile)
                    width   = Math.min(maxPrefWidth, MAX_WIDTH_FILE_1);
                else
                    width = Math.min(maxPrefWidth, MAX_WIDTH_1);    
            }
            
            // The column maps to model index i, and two ParamCellRendererAndEditor instances are
            // created for it, one passed false as renderer and one passed true as editor.
            TableColumn column =
                new TableColumn(
                        i, width,
                        new ParamCellRendererAndEditor(dtParam, false, module),
                        new ParamCellRendererAndEditor(dtParam, true, module)
                    );
            
            jTableParams.addColumn(column);
            // Sum of capped widths; the second pass stretches columns only when this is below 660.
            sumColumnsWidth += width;
        }
        
        /* Размещение оставшегося пространства пропорционально размерам
         * колонок.
         */
        
        int tableWidth = 660;
        // With no columns the sum is 0 and k becomes infinite, but the loop then has no
        // iterations, so neither k nor the division by the column count is ever used.
        if (tableWidth > sumColumnsWidth) 
        {
            // Stretch factor above 1; for widths 100, 110 and 110 the sum is 320 and k = 660 / 320
            // = 2.0625.
            float k = (float)tableWidth/sumColumnsWidth;
            for (int j = 0; j < tableModel.getColumnCount(); j++ ) {
                DtParameter dtParam = tableModel.getDtParameter(j);
                TableColumn column =
                    jTableParams.getColumnModel().getColumn(j);
                // getWidth still returns the width passed to the TableColumn constructor in the
                // first pass.
                int wwid = column.getWidth();
                int maxWidth = MAX_WIDTH_2;
                // b is true when the first-pass width is below its kind's cap, so the column was
                // not truncated and grows by the mean of 1 and k.
                boolean b = wwid < MAX_WIDTH_1;
                if (dtParam instanceof DtParCheckBox) {
                    maxWidth = MAX_WIDTH_CHECK_2;
                    b = wwid < MAX_WIDTH_CHECK_1;
                }
                else if (dtParam instanceof DtParFile) {
                    maxWidth = MAX_WIDTH_FILE_2;
                    b = wwid < MAX_WIDTH_FILE_1;
                }
                int www;
                // For the 100-pixel column with k = 2.0625, lambda = 1.53125 and www = 153.
                if (b) {
                    float lamda = (1.f + k)/ 2;
                    www = (int)(lamda * wwid);
                } else {
                    // A truncated column grows at most back to its natural width; a 110-pixel
                    // column with natural width 130 gets min(130, 226) = 130.
                    www = Math.min(minWidths[j], (int)(k * wwid));
                }
                // Equal share of 660 per column, applied last so it overrides the _2 cap; with
                // three columns it is 220, so all three columns in the example end at 220, while
                // with eight columns it is 82 and 153 and 130 stand.
                int minColumnWidth = tableWidth / tableModel.getColumnCount();
                column.setPreferredWidth(Math.max(Math.min(www, maxWidth), minColumnWidth));
            }
        }
        
        /* Для заголовков таблицы назначается собственное средство отображения.
         * Перестановка колонок пользователем запрещена.
         */
        jTableParams.getTableHeader().setDefaultRenderer(headerRenderer);
        // Reordering stays off so the view column order always equals the model order given by the
        // column indices.
        jTableParams.getTableHeader().setReorderingAllowed(false);
        
        // A single contiguous interval lets Delete remove the range from the minimum to the
        // maximum selected index.
        jTableParams.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        jTableParams.setColumnSelectionAllowed(false);
        // A keystroke moves focus into the cell's editor component, and the client property makes
        // Swing end editing when focus leaves the table.
        jTableParams.setSurrendersFocusOnKeystroke(true);
        jTableParams.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // The header is placed explicitly so that the preferred size below applies to the header
        // viewport.
        scPaneParams.setColumnHeaderView(jTableParams.getTableHeader());
        
        // Width Integer.MAX_VALUE lets the header span any width; only the height of 20 pixels
        // matters here.
        if (scPaneParams.getColumnHeader() != null)
            scPaneParams.getColumnHeader().setPreferredSize(new Dimension(
                                                                Integer.MAX_VALUE,
                                                                CELL_HEIGHT - 4
                                                            ));
        
        /* Добавление слушателей состояния таблицы. Они отвечают за доступность
         * кнопок Вставить и Удалить.
         */
        TableStateListener tableListener = new TableStateListener(jobGroup);
        
        // The same listener reacts to selection changes and to row inserts and deletes, keeping
        // Insert and Delete availability current.
        jTableParams.getSelectionModel().addListSelectionListener(tableListener);
        tableModel.addTableModelListener(tableListener);
        
        // Selecting the first row enables Insert and Delete on opening; JTable rejects this
        // interval when the model has no rows.
        jTableParams.setRowSelectionInterval(0, 0);
        
        /* Создание заголовка строк на основе модели таблицы параметров.
         * Заголовок использует ту же модель выделения, что и основная таблица,
         * ту же высоту строк; сетка отключается.
         */
        RowHeaderTableModel rowHeaderModel = new RowHeaderTableModel(tableModel);
        
        // The row header model is built from the parameter model and supplies the occurrence
        // number in column 0 and a Boolean in column 1.
        jTableRowHeader.setModel(rowHeaderModel);
        jTableRowHeader.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // Sharing the selection model makes a selection in either table select the same rows in
        // both, and the listener registered above sees both.
        jTableRowHeader.setSelectionModel(jTableParams.getSelectionModel());
        jTableRowHeader.setRowHeight(CELL_HEIGHT);
        jTableRowHeader.setShowGrid(false);
        jTableRowHeader.setIntercellSpacing(new Dimension(0, 0));
        // Numbers are right-aligned in column 0 and Booleans shown as check boxes in column 1.
        jTableRowHeader.getColumnModel().getColumn(0).setPreferredWidth(N_COLUMN_WIDTH);
        jTableRowHeader.getColumnModel().getColumn(0).setCellRenderer(new RowHeaderNumberRenderer());
        jTableRowHeader.getColumnModel().getColumn(1).setPreferredWidth(NC_COLUMN_WIDTH);
        jTableRowHeader.getColumnModel().getColumn(1).setCellRenderer(new RowHeaderCheckRenderer());
        jTableRowHeader.setPreferredScrollableViewportSize(new Dimension(ROW_HEADER_WIDTH, Integer.MAX_VALUE));
        
        /* При прокрутке заголовка строк основная таблица прокручивается
         * вслед за ним.
         */
        jTableRowHeader.addComponentListener(new ComponentAdapter() {
            
            // The scroll pane moves the row header when the main table scrolls; this handles the
            // reverse case. The table's x inside its viewport is minus the horizontal offset, so
            // r.x keeps the current horizontal position while r.y takes the row header's vertical
            // offset.
            @Override
            public void componentMoved(ComponentEvent e)
            {
                Rectangle r = scPaneParams.getViewport().getViewRect();
                r.x = -jTableParams.getX();
                r.y = -jTableRowHeader.getY();
                jTableParams.scrollRectToVisible(r);
            }
            
        });
        
        // Installing the row header view makes the scroll pane keep the row header's vertical
        // position in step with the main viewport.
        scPaneParams.setRowHeaderView(jTableRowHeader);
        
        /* В левом верхнем углу помещается метка.
         * Устанавливаются границы заголовков.
         */
        JLabel lOccurrence = new JLabel("\u2116");
        
        lOccurrence.setHorizontalAlignment(JLabel.CENTER);
        
        // The label fills the corner above the row header, beside the column headers.
        scPaneParams.setCorner(JScrollPane.UPPER_LEFT_CORNER, lOccurrence);
        
        // The etched border's highlight and shadow colours build one-pixel matte lines; in the
        // compound border the shadow line sits inside the highlight line at the bottom, drawing an
        // etched rule under the headers.
        EtchedBorder etchedBorder   = (EtchedBorder)BorderFactory.createEtchedBorder();
        Border   bottomEtchedBorder = BorderFactory.createCompoundBorder(
                                         BorderFactory.createMatteBorder(
                                             0, 0, 1, 0, etchedBorder.getHighlightColor(lOccurrence)
                                         ),
                                         BorderFactory.createMatteBorder(
                                             0, 0, 1, 0, etchedBorder.getShadowColor(lOccurrence)
                                         )
                                      );
        jTableParams.getTableHeader().setBorder(bottomEtchedBorder);
        lOccurrence.setBorder(bottomEtchedBorder);
        // Two one-pixel lines on the viewport's left edge separate the row header from the
        // parameter cells.
        scPaneParams.setViewportBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(
                    0, 1, 0, 0, etchedBorder.getShadowColor(scPaneParams)
                ),
                BorderFactory.createMatteBorder(
                    0, 1, 0, 0, etchedBorder.getHighlightColor(scPaneParams)
                )
            )
        );
        
        /* Инициализация вида */
        initView();
        
        // The dialog is registered before the boundary command is read and is removed again only
        // in processWindowEvent on closing.
        JobUndoManager.getInstance().addListener(this);
        
        BOUNDARY_UNDO_COMMAND = JobUndoManager.getInstance().getCurrentCommand(groupJob);
    }
    
    /**
     * Обновляет доступность кнопок Отменить и Вернуть. Отмена недоступна,
     * если текущей стала команда, бывшая текущей при открытии окна.
     */
    @Override
    public void undoActionPerformed(JobUndoEvent e) {
        // The undo manager is a singleton shared by all jobs, so events for other jobs are
        // dropped.
        if (groupJob != e.getJob())
            return;
        // Any other event type leaves both buttons as they are.
        switch (e.getType()) {
        // A new commit always allows Undo and clears the redo branch, so Redo is disabled.
        case Commit:
            bUndo.setEnabled(true);
            bRedo.setEnabled(false);
            break;
        // After an undo, Undo stays enabled only while the manager can still undo and the current
        // command is not the one recorded when the dialog opened; for example, after one insert
        // and one undo the current command is the boundary again and Undo turns off.
        case AfterUndo:
            bUndo.setEnabled(JobUndoManager.getInstance().canUndo(groupJob) &&
                JobUndoManager.getInstance().getCurrentCommand(groupJob)
                != BOUNDARY_UNDO_COMMAND);
            bRedo.setEnabled(true);
            break;
        // After a redo there is always a command to undo; Redo stays enabled only while the
        // manager reports more to redo.
        case AfterRedo:
            bUndo.setEnabled(true);
            bRedo.setEnabled(JobUndoManager.getInstance().canRedo(groupJob));
            break;
        }
    }
    
    /**
     * Обработка событий окна. При закрытии окна освобождаются визуализаторы
     * обеих таблиц, снимается слушатель журнала и окно закрывается.
     * @param e Событие окна
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // The casts rely on the models set in the constructor. Both models free their visualizers,
        // the dialog stops listening to the undo manager, and then it is disposed.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            VisualisersTableModel dataModel = (VisualisersTableModel)jTableParams.getModel();
            RowHeaderTableModel rowHeaderModel = (RowHeaderTableModel)jTableRowHeader.getModel();
            dataModel.freeVisualizers();
            rowHeaderModel.freeVisualizers();
            JobUndoManager.getInstance().removeListener(this);
            dispose();
        }
        if (e.getID() == WindowEvent.WINDOW_CLOSED) {
        }
        // Every event, closing included, still goes to the superclass after the cleanup.
        super.processWindowEvent(e);
    }
    
    /**
     * Создаёт вид окна: добавляет компоненты и их слушатели, задаёт размер.
     */
    private void initView()
    {
        // Nothing has been done in this dialog yet, so Undo and Redo stay off until the first undo
        // event for groupJob.
        bUndo.setEnabled(false);
        bRedo.setEnabled(false);
        
        bInsert.setToolTipText(Translator.translateJobEditor("INSERT_NEW_OCCURRENCE"));
        bDelete.setToolTipText(Translator.translateJobEditor("DELETE_SELECTED_OCCURRENCES"));
        
        bInsert.addActionListener(new InsertActionListener());
        bDelete.addActionListener(new DeleteActionListener());
        bUndo.addActionListener(new UndoActionListener());
        bRedo.addActionListener(new RedoActionListener());
        bOk.addActionListener(new OkActionListener());
        bCancel.addActionListener(new CancelActionListener());
        bClose.addActionListener(new CloseActionListener());
        
        // Preferred width Integer.MAX_VALUE lets the box span the whole south edge at 40 pixels
        // high.
        boxButtons.setPreferredSize(new Dimension(Integer.MAX_VALUE, 40));
        
        boxButtons.add(Box.createHorizontalStrut(10));
        boxButtons.add(bInsert);
        boxButtons.add(Box.createHorizontalStrut(10));
        boxButtons.add(bDelete);
        // Glue pushes Undo, Redo and Close to the right edge, with Insert and Delete on the left.
        boxButtons.add(Box.createHorizontalGlue());
        boxButtons.add(bUndo);
        boxButtons.add(Box.createHorizontalStrut(10));
        boxButtons.add(bRedo);
        boxButtons.add(Box.createHorizontalStrut(10));
        boxButtons.add(bClose);
        boxButtons.add(Box.createHorizontalStrut(10));
        
        // The table becomes the viewport's view, below the header and to the right of the row
        // header set up in the constructor.
        scPaneParams.getViewport().add(jTableParams);
        
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(boxButtons, BorderLayout.SOUTH);
        this.getContentPane().add(scPaneParams, BorderLayout.CENTER);
        this.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
    }
    
    /**
     * Слушатель событий JTable. Устанавливает доступность кнопок Удалить и
     * Вставить в соответствии с текущим выбором строк, а также с учётом
     * минимально и максимально допустимого количества повторений группы.
     */
    class TableStateListener implements ListSelectionListener, TableModelListener {

        /**
         * Группа, с которой ассоциирован этот слушатель таблицы.
         */
        JobGroup jobGroup;
        
        /**
         * Создаёт новый экземпляр слушателя таблицы.
         * @param jobGroup Группа, для которой создаётся слушатель таблицы.
         */
        public TableStateListener(JobGroup jobGroup) {
            this.jobGroup = jobGroup;
        }
        
        /**
         * Этот метод вызывается, когда в таблице меняется выбор строк.
         * Изменяет доступность кнопок Удалить и Вставить.
         * @param e Событие выбора (не используется).
         */
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // The event argument is never read, which lets tableChanged call this method with
            // null.
            int selectedRowCount = jTableParams.getSelectedRowCount();
            int rowCount = jTableParams.getRowCount();

            // Delete is enabled only when rows are selected and the rows left after deleting still
            // reach minOccurs; with 5 rows and minOccurs 3, two selected rows leave 3 and allow
            // it, three selected leave 2 and do not.
            bDelete.setEnabled(selectedRowCount != 0 &&
                rowCount - selectedRowCount >= jobGroup.getDtGroup().getMinOccurs());
            // Insert needs a selected row as the insertion point and is disabled when the row
            // count equals maxOccurs; with maxOccurs 5, five rows disable it.
            bInsert.setEnabled(selectedRowCount != 0 &&
                rowCount != jobGroup.getDtGroup().getMaxOccurs());
        }

        /**
         * При вставке или удалении строк обновляет доступность кнопок.
         * @param e Событие изменения таблицы.
         */
        @Override
        public void tableChanged(TableModelEvent e) {
            // UPDATE events change cell contents but not the row count, so only inserts, deletes
            // and structure changes recompute the buttons.
            if  (e.getType() != TableModelEvent.UPDATE)
                valueChanged(null);
        }
        
    }

    /**
     * Класс для отрисовки номеров повторения.
     * Обеспечивает выравнивание по правому краю и выделение выбранных строк.
     */
    static class RowHeaderNumberRenderer extends DefaultTableCellRenderer {

        /**
         * The border is open on the right; together with the check column's border, which is open
         * on the left, a selected row header draws one frame across both columns.
         */
        private final Border SELECTION_BORDER = BorderFactory.createMatteBorder(
                                                   1, 1, 1, 0, FOCUS_COLOR
                                                );
        
        public RowHeaderNumberRenderer() {
            // Opaque so the background set per cell is actually painted.
            setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
            setOpaque(true);
        }
        
        @Override
        public Component getTableCellRendererComponent(
            JTable  table,
            Object  value,
            boolean isSelected,
            boolean hasFocus,
            int     row,
            int     column
        ) {
            super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column
            );
            
            // The background and border replace those chosen by the superclass call above, so the
            // row header uses the lightened selection colour of the main table.
            if (isSelected) {
                setBackground(SELECTION_BACKGROUND);
                setBorder(SELECTION_BORDER);
            }
            else {
                setBackground(USUAL_BACKGROUND);
                setBorder(null);
            }
            
            setFont(LABEL_FONT);
            
            return this;
        }
        
    }
    
    /**
     * Класс для отрисовки статусов повторения.
     */
    static class RowHeaderCheckRenderer extends JCheckBox
                                        implements TableCellRenderer {

        /**
         * Top, bottom and right lines only, completing the frame started by the number column.
         */
        private final Border   SELECTION_BORDER =
                                   BorderFactory.createMatteBorder(
                                       1, 0, 1, 1, FOCUS_COLOR
                                   );
        
        public RowHeaderCheckRenderer()
        {
            setHorizontalAlignment(JCheckBox.CENTER);
            // A JCheckBox paints its border only when border painting is on, which the selection
            // border requires.
            setBorderPainted(true);
        }
        
        @Override
        public Component getTableCellRendererComponent(
            JTable  table,
            Object  value,
            boolean isSelected,
            boolean hasFocus,
            int     row,
            int     column
        ) {
            // The row header model must supply a non-null Boolean here, since setSelected takes a
            // primitive.
            Boolean flag = (Boolean)value;
            
            setSelected(flag);
            
            if (isSelected) {
                setBackground(SELECTION_BACKGROUND);
                setBorder(SELECTION_BORDER);
            }
            else {
                setBackground(USUAL_BACKGROUND);
                setBorder(null);
            }

            return this;
        }
        
    }
    
    /**
     * Класс для отрисовки заголовков столбцов. Добавляет к своему
     * предку светло-серые полосы слева и справа.
     */
    static class TableHeaderRenderer extends DefaultTableCellRenderer {

        /**
         * The table grid is off, so these light grey side lines separate neighbouring column
         * titles.
         */
        public final Border RENDERER_BORDER =
            BorderFactory.createMatteBorder(0, 1, 0, 1, Color.LIGHT_GRAY);
        
        public TableHeaderRenderer()
        {
            setOpaque(true);
            setBackground(USUAL_BACKGROUND);
            setHorizontalAlignment(JLabel.CENTER);
        }
        
        @Override
        public Component getTableCellRendererComponent(
            JTable  table,
            Object  value,
            boolean isSelected,
            boolean hasFocus,
            int     row,
            int     column
        ) {
            super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column
            );
            
            // Border and font are set after the superclass call so that they override what it set.
            setBorder(RENDERER_BORDER);
            setFont(LABEL_FONT);
            
            return this;
        }
        
    }
    
    /**
     * Этот класс используется как слушатель ActionEvent объекта JButton.
     * Представляет слушателя для кнопки Вставить.
     */
    class InsertActionListener implements ActionListener
    {
        /**
         * Вставка нового повторения.
         * @param e Событие нажатия (не используется)
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The new occurrence is added at the first selected row. Only a successful add is
            // committed and reselected; a JobException skips both and the dialog shows nothing.
            if (jTableParams.getSelectedRowCount() != 0) {
                int    index = jTableParams.getSelectionModel().getMinSelectionIndex();
                
                try
                {
                    jobGroup.addOccurence(index, true);
                    JobUndoManager.getInstance().commit(
                        groupJob, ParameterizationJobViewFactory.class,
                        jobGroup
                    );
                
                    // Selecting the index again keeps the selection on the row now at the
                    // insertion point.
                    jTableParams.setRowSelectionInterval(index, index);
                }
                catch (JobException ex) /* Блок игнорирует исключение. */
                { }
            }
        }
    }
    
    /**
     * Этот класс используется как слушатель ActionEvent объекта JButton.
     * Представляет слушателя для кнопки Удалить.
     */
    class DeleteActionListener implements ActionListener
    {
        /**
         * Удаление повторений всех выделенных строк.
         * @param e Событие нажатия (не используется)
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Nothing is deleted without a selection, and no command is committed.
            if (jTableParams.getSelectionModel().isSelectionEmpty())
                return;
            int    first = jTableParams.getSelectionModel().getMinSelectionIndex(),
                   last  = jTableParams.getSelectionModel().getMaxSelectionIndex();

            // Rows are removed from the last index down so earlier indices stay valid; for first =
            // 2 and last = 4 rows 4, 3 and 2 are removed in that order.
            for (int i = last; i >= first; --i)
                jobGroup.removeOccurence(i);
            
            // One commit after the loop records the whole range removal together.
            JobUndoManager.getInstance().commit(
                groupJob, ParameterizationJobViewFactory.class, jobGroup);
            
            /* Если в таблице осталось больше строк чем первая выделенная,
             * то выделяется первая выделенная строка, иначе - предыдущая.
             */
            if (first < jTableParams.getRowCount()) {
                // Deleting rows 2 to 4 of 6 leaves 3 rows, so row 2 is selected; deleting rows 4
                // and 5 of 6 leaves 4 rows, so first is 4, not less than 4, and row 3 is selected.
                jTableParams.setRowSelectionInterval(first, first);
            }
            else
                jTableParams.setRowSelectionInterval(first - 1, first - 1);
        }
    }
    
    /**
     * Этот класс используется как слушатель ActionEvent объекта JButton.
     * Представляет слушателя для кнопки Отменить.
     */
    class UndoActionListener implements ActionListener
    {
        /**
         * При нажатии кнопки Отменить отменяется последняя команда журнала
         * для работы группы.
         * @param e Событие нажатия (не используется)
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Button states are not changed here; they follow from the AfterUndo event the manager
            // sends to undoActionPerformed.
            JobUndoManager.getInstance().undo(groupJob);
        }
    }
    
    /**
     * Этот класс используется как слушатель ActionEvent объекта JButton.
     * Представляет слушателя для кнопки Вернуть.
     */
    class RedoActionListener implements ActionListener
    {
        /**
         * При нажатии кнопки Вернуть происходит вызов метода Вернуть.
         * @param e Событие нажатия (не используется)
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Buttons are updated from the AfterRedo event, not here.
            JobUndoManager.getInstance().redo(groupJob);
        }
    }
    
    /**
     * Этот класс используется как слушатель ActionEvent объекта JButton.
     * Представляет слушателя для кнопки Ок.
     */
    class OkActionListener implements ActionListener
    {
        /**
         * При нажатии кнопки Ок происходит закрытие диалогового окна.
         * @param e Событие нажатия (не используется)
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The synthesized closing event goes straight to processWindowEvent rather than
            // through the event queue, so cleanup and disposal run before this call returns.
            // Committed commands stay in the undo manager.
            processWindowEvent(new WindowEvent(
                OccurencesEditorDialog.this, WindowEvent.WINDOW_CLOSING
            ));
        }
    }
    
    /**
     * Этот класс используется как слушатель ActionEvent объекта JButton.
     * Представляет слушателя для кнопки Отмена.
     */
    class CancelActionListener implements ActionListener
    {
        /**
         * При нажатии кнопки Отмена окно закрывается так же, как и при
         * нажатии кнопки Закрыть.
         * @param e Событие нажатия (не используется)
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Same path as Close: the synthesized closing event runs the cleanup and leaves
            // committed changes in place.
            processWindowEvent(new WindowEvent(
                OccurencesEditorDialog.this, WindowEvent.WINDOW_CLOSING
            ));
        }
    }
    
    /**
     * Этот класс используется как слушатель ActionEvent объекта JButton.
     * Представляет слушателя для кнопки Закрыть.
     */
    class CloseActionListener implements ActionListener
    {
        /**
         * При нажатии кнопки Закрыть происходит закрытие диалогового окна.
         * @param e Событие нажатия (не используется)
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Runs the same cleanup as the window's own close button.
            processWindowEvent(new WindowEvent(
                OccurencesEditorDialog.this, WindowEvent.WINDOW_CLOSING
            ));
        }
    }
    
    /**
     * Политика фокусирования для окна заполнения аргументов параметров.
     */
    class OEDFocusTraversalPolicy extends LayoutFocusTraversalPolicy
    {
        /**
         * Если компонент находится внутри jTableParams, следующим в цепочке
         * возвращается сама таблица.
         * @param aContainer Корень цикла фокуса.
         * @param aComponent Компонент, для которого необходимо установить
         * следующий в цепочке элемент.
         * @return Следующий компонент в цепочке элементов с фокусом.
         */
        @Override
        public Component getComponentAfter(
            Container aContainer, Component aComponent
        ) {
            // Walking up the parents finds whether the focused component is inside the table, such
            // as an editor panel in a cell; focus then returns to the table itself instead of
            // moving to a component inside the cell. Otherwise the layout order applies.
            for (Component c = aComponent.getParent(); c != null; c = c.getParent())
                if (c == OccurencesEditorDialog.this.jTableParams)
                    return OccurencesEditorDialog.this.jTableParams;
            return super.getComponentAfter(aContainer, aComponent);
        }
        
    }
    
    /**
     * Класс ячеек для работы с аргументами параметров. Объект класса
     * используется только как средство отображения; вся информация о
     * клетках хранится в самой модели (@see VisualisersTableModel).
     */
    static class ParamCellRendererAndEditor extends AbstractCellEditor
                                            implements TableCellEditor,
                                                       TableCellRenderer {

        /**
         * Insets of this border are 1, 5, 1, 5 (left 0 + 4 + 1, right 1 + 4 + 0), matching
         * USUAL_BORDER and SELECTION_BORDER, so switching borders never shifts the panel's
         * content.
         */
        private final Border FOCUS_BORDER = BorderFactory.createCompoundBorder(
                                               BorderFactory.createMatteBorder(
                                                   1, 0, 1, 0, FOCUS_COLOR
                                               ),
                                               BorderFactory.createCompoundBorder(
                                                   BorderFactory.createEmptyBorder(
                                                       0, 4, 0, 4
                                                   ),
                                                   BorderFactory.createMatteBorder(
                                                       0, 1, 0, 1, FOCUS_COLOR
                                                   )
                                               )
                                            );

        private final Border USUAL_BORDER = BorderFactory.createEmptyBorder(1, 5, 1, 5);

        private final Border SELECTION_BORDER = BorderFactory.createCompoundBorder(
                                                   BorderFactory.createMatteBorder(
                                                       1, 0, 1, 0, FOCUS_COLOR
                                                   ),
                                                   BorderFactory.createEmptyBorder(
                                                       0, 5, 0, 5
                                                   )
                                                );
        public ParamCellRendererAndEditor(
            DtParameter dtParam, boolean isEditor, VCModule vcModule
        ) {
        }
        
        @Override
        public Component getTableCellRendererComponent(
            JTable  table,
            Object  value,
            boolean isSelected,
            boolean hasFocus,
            int     row,
            int     column
        ) {
            // The value is the model's CellVisualizer, and its own panel is returned, so each cell
            // paints its own component rather than a shared stamp.
            CellVisualizer vc = (CellVisualizer)value;
            
            // Painting an editable cell that has focus starts editing it at once, so the focused
            // cell shows its live editor without a click.
            if (table.isCellEditable(row, column) && hasFocus)
                table.editCellAt(row, column);
            
            // Selected cells get the lightened background; the focus border adds side lines to the
            // top and bottom lines of the selection border.
            if (isSelected) {
                vc.panel.setBackground(SELECTION_BACKGROUND);
                
                if (hasFocus)
                    vc.panel.setBorder(FOCUS_BORDER);
                else
                    vc.panel.setBorder(SELECTION_BORDER);
            }
            else {
                vc.panel.setBackground(USUAL_BACKGROUND);
                vc.panel.setBorder(USUAL_BORDER);
            }
            
            return vc.panel;
        }

        @Override
        public Object getCellEditorValue() {
            return null;
        }

        @Override
        public Component getTableCellEditorComponent(
            JTable  table,
            Object  value,
            boolean isSelected,
            int     row,
            int     column
        ) {
            // The editor returns the same panel the renderer shows, styled as a focused selected
            // cell, so starting an edit does not change how the cell looks.
            CellVisualizer vc = (CellVisualizer)value;
            
            vc.panel.setBorder(FOCUS_BORDER);
            vc.panel.setBackground(SELECTION_BACKGROUND);
            
            return vc.panel;
        }
        
    }
}
