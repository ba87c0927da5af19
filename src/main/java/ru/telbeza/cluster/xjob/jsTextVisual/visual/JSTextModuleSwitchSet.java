/*
 * Lays out a list of switches on a new commentable line, indented by the given number of spaces.
 * Switches are separated by commas in normal mode only, because in GSL mode each switch writes its
 * own trailing comma.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobSwitch;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;

public class JSTextModuleSwitchSet extends JSTextVisualizer
{
    public JSTextModuleSwitchSet(JSTextVisualizer parent, JobModule m, List<JobSwitch> set, int indent)
    {
        this(parent,m,set,indent,parent.getElementCount());
    }

    public JSTextModuleSwitchSet(JSTextVisualizer parent, JobModule m, List<JobSwitch> set, int indent, int index)
    {
        super(parent, index);
        children = new ArrayList<>();
        // The width in the format sets the padding length; for example indent 4 gives "%4s" and
        // four spaces.
        String format = "%" + indent + "s", padding = String.format(format," ");
        // The line element gets its own copy of the switch list.
        new JSTextCommentableNewLine(this,m,new ArrayList<>(set));
        new JSTextSyntax(this, 1, padding);
        boolean GSLCodingMode = (document.getNames() == JSTextJobDocument.Names.GSLCoding);
        boolean first = true;
        for (JobSwitch sw : set)
        {
            if (first)
                first = false;
            else
            {
                // No separator goes before the first switch.
                if (!GSLCodingMode)
                    new JSTextSyntax(this, -1, ",");
            }
            new JSTextModuleSwitch(this, m, sw);
        }
    }
}
