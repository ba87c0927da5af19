/*
 * Contract for attaching a job comment box at a given line; returns a boolean.
 */
package ru.dorroria.xjob.parser.tree;

import ru.dorroria.xjob.job.JobCommentBox;

public interface Comments {
    boolean add(JobCommentBox comment, int line);
}
