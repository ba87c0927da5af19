package ru.telbeza.cluster.xjob.masproVisual;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import jsyntaxpane.actions.DocumentSearchData;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobMasproScript;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.telbeza.cluster.xjob.masproVisual.settings.MasproProperty;
import ru.telbeza.cluster.xjob.masproVisual.settings.MasproTextColour;
import ru.telbeza.cluster.xjob.masproVisual.settings.MasproTextProperty;

/**
 * View of the Mas·pro script of a job: the syntax-coloured text editor with its line numbers.
 * It follows the changes of the script made elsewhere (GSL text, undo, reparse).
 */
public class MasproEditor extends JPanel implements JobVisualizer {

    private final Job job;
    private final MasproTextEditor textEditor;
    // the script this view listens to
    private JobMasproScript script = null;

    public MasproEditor(Job job, Map<MasproProperty, Object> properties) {
        super(new BorderLayout());
        this.job = job;
        textEditor = new MasproTextEditor(job);
        JScrollPane scroll = new JScrollPane(textEditor);
        add(scroll, BorderLayout.CENTER);
        textEditor.installKit();
        textEditor.setEditorFont((String) properties.get(MasproTextProperty.FontName),
                (Integer) properties.get(MasproTextProperty.FontSize));
        job.addVisualizer(this);
        listenToScript();
    }

    /**
     * Follows the script object the job holds now
     */
    private void listenToScript() {
        JobMasproScript current = job.getMaspro();
        if (current == script)
            return;
        if (script != null)
            script.removeVisualizer(this);
        script = current;
        if (script != null)
            script.addVisualizer(this);
    }

    /**
     * Sets the view whose undo history records the changes made here (the UI editor when
     * this view is embedded in it)
     */
    public void setParentViewFactory(Class<? extends JobViewFactory> factoryClass) {
        textEditor.setUndoRedoClass(factoryClass);
    }

    public void showFindReplaceDialogue(boolean replace) {
        DocumentSearchData search = DocumentSearchData.getFromEditor(textEditor);
        if (replace)
            search.showReplaceDialog(textEditor);
        else
            search.showQuickFindDialog(textEditor);
    }

    /**
     * Applies a changed setting of the Mas·pro editor
     */
    public void setProperty(MasproProperty type, Object value) {
        if (type instanceof MasproTextColour) {
            textEditor.refreshStyles();
        } else if (type == MasproTextProperty.FontName) {
            textEditor.setEditorFont((String) value, textEditor.getFont().getSize());
        } else if (type == MasproTextProperty.FontSize) {
            textEditor.setEditorFont(textEditor.getFont().getFamily(), (Integer) value);
        }
    }

    /**
     * Writes the pending change and stops listening to the job
     */
    public void dispose() {
        textEditor.flush();
        job.removeVisualizer(this);
        if (script != null)
            script.removeVisualizer(this);
        script = null;
    }

    @Override
    public void update(JobEvent event) {
        switch (event.getType()) {
            case Maspro_Script_Changed:
            case Maspro_Enable_Changed:
            case Reparse_Complete:
                listenToScript();
                if (!textEditor.isWriting())
                    SwingUtilities.invokeLater(textEditor::loadScript);
                break;
            default:
                break;
        }
    }
}
