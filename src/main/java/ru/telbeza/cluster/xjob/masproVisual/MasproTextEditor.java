package ru.telbeza.cluster.xjob.masproVisual;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JEditorPane;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jsyntaxpane.DefaultSyntaxKit;
import jsyntaxpane.SyntaxDocument;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobMasproScript;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.masproVisual.jsyntaxpane.MasproSyntaxKit;
import ru.telbeza.cluster.xjob.masproVisual.settings.MasproTextColour;

/**
 * Syntax-coloured text editor of the Mas·pro script of a job ({@code /MASPRO} … {@code /EOF}).
 * The text is written back to the job a moment after the typing stops (and when the editor
 * loses the focus); undo and redo go through the job's undo stack, so they also restore the
 * changes made to the script in the other views.
 */
public class MasproTextEditor extends JEditorPane {

    /** Script header and end directives */
    public static final String HEADER = "/MASPRO";
    public static final String END = "/EOF";

    /** Pause after the last change before the text is written to the job, ms */
    private static final int COMMIT_DELAY = 500;

    private final Job job;
    private Class<? extends JobViewFactory> undoRedoClass = MasproJobViewFactory.class;
    private final Timer commitTimer;
    // text is being loaded from the job / written to the job
    private boolean loading = false;
    private boolean writing = false;

    public MasproTextEditor(Job job) {
        this.job = job;
        commitTimer = new Timer(COMMIT_DELAY, e -> writeScript());
        commitTimer.setRepeats(false);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                flush();
            }
        });
    }

    /**
     * Installs the Mas·pro syntax kit. The editor must already be in its scroll pane,
     * which receives the line numbers.
     */
    void installKit() {
        DefaultSyntaxKit.initKit();
        setEditorKit(new MasproSyntaxKit());
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        loadScript();
    }

    /**
     * Sets the view factory the undoable changes of this editor are recorded for
     */
    void setUndoRedoClass(Class<? extends JobViewFactory> factoryClass) {
        undoRedoClass = factoryClass;
    }

    boolean isWriting() {
        return writing;
    }

    private void textChanged() {
        if (!loading)
            commitTimer.restart();
    }

    /**
     * Writes the pending change at once
     */
    void flush() {
        if (commitTimer.isRunning()) {
            commitTimer.stop();
            writeScript();
        }
    }

    /**
     * Shows the script of the job (nothing when the job has no Mas·pro script)
     */
    void loadScript() {
        JobMasproScript script = job.getMaspro();
        String text = script != null && job.isMasproEnabled() && script.getValue() != null ? script.getValue() : "";
        if (text.equals(getText()))
            return;
        commitTimer.stop();
        int pos = getCaretPosition();
        loading = true;
        try {
            setText(text);
        } finally {
            loading = false;
        }
        setCaretPosition(Math.min(pos, getDocument().getLength()));
        if (getDocument() instanceof SyntaxDocument)
            ((SyntaxDocument) getDocument()).clearUndos();
    }

    /**
     * Writes the text to the job: an empty text removes the script, a text without the
     * {@code /MASPRO} header is completed into a script block
     */
    private void writeScript() {
        String text = getText();
        if (text.trim().isEmpty()) {
            if (!job.isMasproEnabled())
                return;
            writing = true;
            try {
                job.disableMaspro();
            } finally {
                writing = false;
            }
        } else {
            if (!text.trim().toUpperCase().startsWith(HEADER)) {
                int pos = getCaretPosition();
                text = HEADER + "\n" + text + (text.endsWith("\n") ? "" : "\n") + END;
                loading = true;
                try {
                    setText(text);
                } finally {
                    loading = false;
                }
                setCaretPosition(Math.min(pos + HEADER.length() + 1, getDocument().getLength()));
            }
            JobMasproScript script = job.getMaspro();
            if (job.isMasproEnabled() && script != null && text.equals(script.getValue()))
                return;
            writing = true;
            try {
                if (!job.isMasproEnabled())
                    job.enableMaspro();
                script = job.getMaspro();
                if (script != null)
                    script.setValue(text);
            } finally {
                writing = false;
            }
        }
        JobUndoManager.getInstance().commit(job, undoRedoClass);
    }

    /**
     * Undoes the last change of the job
     */
    public void undo() {
        flush();
        if (JobUndoManager.getInstance().canUndo(job))
            JobUndoManager.getInstance().undo(job);
    }

    /**
     * Redoes the last undone change of the job
     */
    public void redo() {
        flush();
        if (JobUndoManager.getInstance().canRedo(job))
            JobUndoManager.getInstance().redo(job);
    }

    /**
     * Applies the font of the settings
     */
    void setEditorFont(String name, int size) {
        setFont(new Font(name, Font.PLAIN, size));
    }

    /**
     * Rebuilds the views so that changed colours are used
     */
    void refreshStyles() {
        int pos = getCaretPosition();
        Font font = getFont();
        updateUI();
        setFont(font);
        setCaretPosition(Math.min(pos, getDocument().getLength()));
    }

    /**
     * Sets the colour and the font style of a token type of all the Mas·pro editors
     */
    static void setStyle(MasproTextColour colour, Color value) {
        if (value == null)
            return;
        int style = (colour.isBold() ? Font.BOLD : 0) | (colour.isItalic() ? Font.ITALIC : 0);
        DefaultSyntaxKit.getConfig(MasproSyntaxKit.class).put("Style." + colour.getType().name(),
                String.format("0x%06x, %d", value.getRGB() & 0xffffff, style));
    }
}
