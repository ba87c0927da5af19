package ru.dorroria.xjob.job;

import java.util.EventListener;

/** 
 * <code>ValueVisualizer</code> identifies objects which are interested
 * in changing (valueChanged) of <code>Values</code> by their
 * users by
 * sending specific <code>ValueEvent</code> objects.
 */
public interface JobValueVisualizer extends EventListener {
    
    /** 
     * Increases the <code>visualThread</code> event counter,
     * marks it as <code>dirty</code>,
     * marks the parent <code>JobObjects</code> up to the top
     * of the <code>Job</code> hierarchy as <code>dirty</code>
     * as well, which activates painting
     */
    void update(JobValueEvent event);
}
