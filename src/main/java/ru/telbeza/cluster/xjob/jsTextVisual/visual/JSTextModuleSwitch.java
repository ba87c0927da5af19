/*
 * Renders one module switch as an "SW" label followed by an editable value element, and flags the
 * label when the switch is invalid. It registers itself as a visualizer of the switch, so
 * Switch_Changed events re-run validation, and kill unregisters it. Editing is handed to the value
 * element: startEditing begins it and stopEditing succeeds only if the value commits. In GSL
 * coding mode the label is a GSL coding element and a trailing comma is appended.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

public class JSTextModuleSwitch extends JSTextVisualizer implements JSJobReflecter, JobVisualizer
{
    private final JobModule module;
    private final JobSwitch jobSwitch;
    private JSTextVisualizer title;
    private JSTextModuleSwitchValue value;

    public JSTextModuleSwitch(JSTextVisualizer parent, JobModule m, JobSwitch sw)
    {
        super(parent);
        module = m;
        jobSwitch = sw;
        children = new ArrayList<>();
        jobSwitch.addVisualizer(this);
        buildElements();
        // Validation is deferred to the event thread, so it runs after construction and element
        // building finish.
        SwingUtilities.invokeLater(this::checkViolation);
    }

    public void buildElements()
    {
        boolean GSLCodingMode = (document.getNames() == JSTextJobDocument.Names.GSLCoding);
        if (GSLCodingMode)
        {
            title = new JSTextGSLCoding(this, "SW", true, 0);
            value = new JSTextModuleSwitchValue(this, module, jobSwitch);
            new JSTextGSLCoding(this, ",", false, -1);
        }
        else
        {
            title = new SwitchDeclaration(this, "SW");
            value = new JSTextModuleSwitchValue(this, module, jobSwitch);
        }
        // The value element, not this visualizer, is the tab stop.
        document.markAsTabbable(value);
    }

    @Override
    protected void kill()
    {
        super.kill();
        // Unregistering after the superclass teardown stops switch events from reaching a killed
        // visualizer.
        jobSwitch.removeVisualizer(this);
    }

    @Override
    public JobObject getJobObject()
    {
        return jobSwitch;
    }

    @Override
    public JobObject getPreviousJobObject()
    {
        // Previous and next both resolve to the switch's parent.
        return jobSwitch.getParent();
    }

    @Override
    public JobObject getNextJobObject()
    {
        return jobSwitch.getParent();
    }

    @Override
    public boolean startEditing(JSTextVisualizer newVis)
    {
        JSTextVisualizer current = document.getActiveVisualizer();
        // When the value is already active, only its caret check runs; the label is not redrawn.
        if (current == value)
        {
            value.checkCaretPosition(document.getCaretPosition());
            return true;
        }
        else
        {
            if (current != null && !current.stopEditing())
                return false;
        }
        title.setUnderlined(true);
        title.paint(true);
        value.beginEdit();
        return true;
    }

    @Override
    public boolean stopEditing()
    {
        // A refused commit keeps editing active and leaves the label underlined.
        if (!value.commitEdit())
            return false;
        title.setUnderlined(false);
        title.paint(true);
        return true;
    }

    @Override
    public JSTextVisualizer assignFocus()
    {
        return this;
    }

    public void checkViolation()
    {
        // Old errors and highlight are cleared first, so a switch that has become valid shows no
        // error.
        title.clearErrors();
        removeErrorHighlight();
        if (!jobSwitch.isCorrect())
        {
            title.addError(Translator.translateJobEditor("INVALID_SWITCH_VALUE"));
            addErrorHighlight(getStartOffset(), getEndOffset());
        }
        paint(true);
    }

    @Override
    public void update(JobEvent event)
    {
        switch (event.getType())
        {
            // Other event types are ignored.
            case Switch_Changed : checkViolation(); break;
        }
    }

    private static class SwitchDeclaration extends JSTextDeclaration
    {
        SwitchDeclaration(JSTextVisualizer parent, String content)
        {
            super(parent,content);
            setOwnStyle(document.getColour(JSTextColour.ModuleSwitchColour),null,null);
        }
    }
}
