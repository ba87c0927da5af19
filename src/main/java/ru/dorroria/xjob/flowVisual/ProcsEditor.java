/*
 * Binds a text field to the first PROCS instruction of a Job and registers itself as a visualizer
 * on both the job and that instruction, so job events keep the text current. User edits go to the
 * ProcsFieldController: document changes call textEdited, while Enter and loss of focus call
 * commit. Validation runs only when the field's text equals the instruction's stored value, so the
 * highlighted errors match what the model actually holds. Each check reports its error text
 * through a property change that FlowProcsDialog listens to. The field stays read-only while no
 * instruction is bound.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Highlighter;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.job.JobVisualizer;

/**
 * Поле ввода строки PROCS задания (под диаграммой потока и в диалоге {@link FlowProcsDialog}).
 * Показывает значение PROCS-инструкции задания, передает правку контроллеру {@link ProcsFieldController}
 * и подсвечивает синтаксические ошибки.
 */
public class ProcsEditor extends JTextField implements JobVisualizer {
    private static final long serialVersionUID = 4307345912268331552L;

    /** Свойство, об изменении которого сообщается после проверки: текст найденных ошибок. */
    static final String VALIDATION_MESSAGE_PROPERTY = "validationMessage";

    private static final Highlighter.HighlightPainter ERROR_PAINTER =
            new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 170, 170));

    private Job job;
    private JobPROCSInstruction procs;
    private ProcsFieldController controller;
    /**
     * Starts empty, which FlowProcsDialog treats as meaning no errors; the first check that finds
     * errors therefore produces a change event.
     */
    private String validationMessage = "";
    /**
     * Set while updateText writes the model value into the field, so the document events this
     * causes are not passed to the controller as user edits.
     */
    private boolean updating = false;

    public ProcsEditor() {
        ((AbstractDocument) getDocument()).setDocumentFilter(new UpperCaseFilter());
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                textEdited();
            }

            public void removeUpdate(DocumentEvent e) {
                textEdited();
            }

            // Attribute changes do not alter the text of a plain field, so they are ignored.
            public void changedUpdate(DocumentEvent e) {
            }
        });
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (controller != null)
                    controller.commit();
            }
        });
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                if (controller != null)
                    controller.editorFocusGained();
            }

            public void focusLost(FocusEvent e) {
                if (controller != null)
                    controller.commit();
            }
        });
        // The field stays read-only until updateText finds an instruction to edit.
        setEditable(false);
    }

    public void setController(ProcsFieldController controller) {
        this.controller = controller;
    }

    /**
     * Связывает поле с заданием: показывается первая PROCS-инструкция задания.
     */
    public void setJob(Job newJob) {
        // Binding the same job again does nothing, so the visualizer is not registered twice.
        if (newJob == job)
            return;
        // The old job's visualizer is removed before switching, so that job's events stop reaching
        // this field.
        if (job != null)
            job.removeVisualizer(this);
        job = newJob;
        if (job != null)
            job.addVisualizer(this);
        // setProcs moves the instruction registration in the same way, then updateText refreshes
        // the text, editability and validation.
        setProcs(getFirstProcs());
        updateText();
    }

    Job getJob() {
        return job;
    }

    JobPROCSInstruction getProcs() {
        return procs;
    }

    String getValidationMessage() {
        return validationMessage;
    }

    /**
     * Проверяет синтаксис PROCS: ошибочные участки подсвечиваются, их описания выводятся в подсказке.
     * Проверяется значение задания, пока текст поля еще не перенесен в задание, проверка не выполняется.
     */
    public void processValidation() {
        Highlighter highlighter = getHighlighter();
        highlighter.removeAllHighlights();
        StringBuilder message = new StringBuilder();
        String text = getText();
        // If the text differs, the user's edit has not yet reached the instruction and its error
        // intervals describe other text. In that case nothing is highlighted and the message
        // becomes empty.
        if (procs != null && text.equals(procs.getValue())) {
            List<JobPROCSInstruction.ErrorInterval> errors = procs.getErrorIntervals();
            // Error intervals are counted on the trimmed value, so shift is the number of leading
            // whitespace characters. For example, with "  ABC" the shift is 2, and an interval
            // from 0 to 1 highlights offsets 2 up to 4.
            int shift = text.indexOf(text.trim());
            for (JobPROCSInstruction.ErrorInterval error : errors) {
                try {
                    // Both ends are clamped to the text length. The interval end is inclusive, so
                    // +1 makes it exclusive for the highlighter.
                    int start = Math.min(shift + error.start, text.length());
                    int end = Math.min(shift + error.end + 1, text.length());
                    highlighter.addHighlight(start, end, ERROR_PAINTER);
                } catch (BadLocationException e) {
                    // интервал за пределами текста не подсвечивается
                }
                // Prompts are joined with newlines, which the tooltip then turns into <br> inside
                // an HTML wrapper.
                if (message.length() > 0)
                    message.append('\n');
                message.append(error.prompt);
            }
        }
        String oldMessage = validationMessage;
        validationMessage = message.toString();
        // A null tooltip text removes the tooltip when there are no errors.
        setToolTipText(validationMessage.length() == 0 ? null
                : "<html>" + validationMessage.replace("\n", "<br>") + "</html>");
        // This fires only when the message differs from the previous one, because
        // firePropertyChange drops equal non-null values.
        firePropertyChange(VALIDATION_MESSAGE_PROPERTY, oldMessage, validationMessage);
    }

    public void update(JobEvent event) {
        switch (event.getType()) {
            // Adding or removing an instruction can change which one is first, so the binding is
            // recomputed; events from other jobs are ignored.
            case PROCS_Added:
            case PROCS_Removed:
                if (event.getJobSource() == job) {
                    setProcs(getFirstProcs());
                    updateText();
                }
                break;
            // A value change matters only when it comes from the bound instruction itself.
            case PROCS_Changed:
                if (event.getJobSource() == procs)
                    updateText();
                break;
            default:
                break;
        }
    }

    private JobPROCSInstruction getFirstProcs() {
        if (job == null || job.getProcs().isEmpty())
            return null;
        // Only the first instruction is shown; any others in the list are not edited here.
        return job.getProcs().get(0);
    }

    private void setProcs(JobPROCSInstruction newProcs) {
        if (newProcs == procs)
            return;
        if (procs != null)
            procs.removeVisualizer(this);
        procs = newProcs;
        if (procs != null)
            procs.addVisualizer(this);
    }

    /** Показывает значение PROCS задания, если оно отличается от текста поля. */
    private void updateText() {
        String value = (procs == null) ? "" : procs.getValue();
        // The text is rewritten only when it differs, so the document is not replaced, and no edit
        // events fire, when the field already shows the model value.
        if (!value.equals(getText())) {
            // setText fires remove and insert events synchronously. Without this flag they would
            // reach the controller as edits.
            updating = true;
            setText(value);
            updating = false;
        }
        setEditable(procs != null);
        // Validation runs after every refresh, even when the text was already equal, so the
        // highlights reflect the instruction's current errors.
        processValidation();
    }

    private void textEdited() {
        // Edits are forwarded only when they come from the user, a controller is set and an
        // instruction is bound.
        if (updating || controller == null || procs == null)
            return;
        controller.textEdited(this);
    }

    /** Буквы PROCS (B, X, Y) вводятся заглавными. */
    private static class UpperCaseFilter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                throws BadLocationException {
            // A null string passes through unchanged, and toUpperCase uses the default locale.
            super.insertString(fb, offset, string == null ? null : string.toUpperCase(), attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            super.replace(fb, offset, length, text == null ? null : text.toUpperCase(), attrs);
        }
    }
}
