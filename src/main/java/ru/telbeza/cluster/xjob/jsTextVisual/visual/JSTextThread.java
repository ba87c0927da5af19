package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobModule;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * Text visualizer of a thread of the job in the flow layout: modules following each other
 * through their main buffers, shown in flow order with their buffers. When the thread ends in
 * the auxiliary input of another module, that buffer and module close the thread.
 */
public class JSTextThread extends JSTextVisualizer {

    /**
     * @param parent the job visualizer
     * @param thread the modules of the thread, in flow order
     * @param aux the auxiliary buffer fed by the last module, or null
     * @param job the job the thread belongs to
     */
    public JSTextThread(JSTextJob parent, List<JobModule> thread, JobBufferable aux, Job job) {
        super(parent);
        children = new ArrayList<>(thread.size() + 2);
        setOwnStyle(null, null, null);

        for (JobModule module : thread) {
            if (module.getJob() == job)
                new JSTextModule(this, module, true);
        }
        if (aux != null)
            new AuxiliaryOutput(this, aux);
        // blank line between the threads
        new JSTextSyntax(this, -1, "\n");
    }

    /**
     * Closing line of a thread that ends in an auxiliary buffer: arrow, buffer and module fed
     */
    private static class AuxiliaryOutput extends JSTextVisualizer {
        AuxiliaryOutput(JSTextVisualizer parent, JobBufferable aux) {
            super(parent);
            children = new ArrayList<>(2);
            new AnnotationDeclaration(this, "      " + JSTextLoop.AuxInputArrow + " " + aux.getValue() + " " + JSTextModule.getName(aux.getOwner()));
            new JSTextSyntax(this, -1, "\n");
        }
    }

    private static class AnnotationDeclaration extends JSTextDeclaration {
        AnnotationDeclaration(JSTextVisualizer parent, String content) {
            super(parent, content);
            setOwnStyle(document.getColour(JSTextColour.FlowAnnotationColour), null, null);
        }
    }
}
