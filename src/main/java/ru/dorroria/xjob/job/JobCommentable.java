/*
 * Contract for a visualizable job element that holds a list of comment boxes, with index-based
 * insert and replace; add, insert and remove each also have an overload taking a needSend flag.
 */
package ru.dorroria.xjob.job;

import java.util.List;

public interface JobCommentable extends JobVisualizable {
    void addComment(JobCommentBox field);

    void addComment(JobCommentBox field, boolean needSend);

    void insertComment(int index, JobCommentBox field);

    void insertComment(int index, JobCommentBox field, boolean needSend);

    void setComment(int index, JobCommentBox field, boolean needSend);

    void removeComment(JobCommentBox field);

    void removeComment(JobCommentBox field, boolean needSend);

    List<JobCommentBox> getComments();
}
