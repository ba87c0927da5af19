package ru.dorroria.xjob.job;

import java.util.List;

/**
 * Interface of JobValue, which can contain
 * its <code>JobValues</code> in one List
 * (so that all the <code>JobValue</code> in the list), 
 */
public interface JobValueContainer {

    public List<JobValue> getChildren();
   
}
