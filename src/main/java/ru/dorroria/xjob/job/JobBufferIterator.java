/*
 * Returns a module's buffers one per call: input, output, the pseudo-buffer of compound if-then
 * modules, then auxiliary buffers, and null after the last.
 */
package ru.dorroria.xjob.job;

public class JobBufferIterator {
    final JobModule module;
    private int index = -4;

    public JobBufferIterator(JobModule module) {
        this.module = module;
    }

    public JobBufferable next() {
        index++;
        if (index == -3)
            return module.getInput();
        if (index == -2)
            return module.getOutput();
        if (index == -1) {
            if (JobUtilities.isCompoundIfthn(module)) {
                return ((JobIfthnModule) module).getPseudoBuffer();
            }
            // Modules without a pseudo-buffer skip that slot and go straight to auxiliary index 0.
            index++;
        }
        if (index >= module.getAuxiliaryBuffers().size())
            return null;
        return module.getAuxiliaryBuffers().get(index);
    }
}
