/*
 * Produces GSL text for a whole Job or a single JobModule, either returned as a String or appended
 * to a caller's StringBuffer.
 */
package ru.dorroria.xjob.job;

public interface JobGSLGeneratable {

    String generate(Job job);

    void generate(Job job, StringBuffer sb);

    String generate(JobModule mod);

    void generate(JobModule mod, StringBuffer sb);
}
