/*
 * Contract for a value decoded from a JobGSLValue into an insertion-ordered map of JobParameter to
 * Integer; rollbackDecoding takes separate flags for undoing renames and undoing additions.
 */
package ru.dorroria.xjob.job;

import java.util.LinkedHashMap;

public interface JobDecodedValue {
    boolean isReadyToDecode();
    void unCancel();
    boolean decode(JobGSLValue jgv, LinkedHashMap<JobParameter, Integer> parameters, String renameFrom, StarterOfDecoding starter);
    void rollbackDecoding(JobGSLValue jgv, LinkedHashMap<JobParameter, Integer> parameters,
                          boolean undoRename, boolean undoAdd);

    JobGSLValue getJobGSLValue();

    /**
     * Wraps the JobDecodedValue that begins a decode; its field is package-visible.
     */
    class StarterOfDecoding {
        JobDecodedValue jp;

        public StarterOfDecoding(JobDecodedValue jpar){
            jp = jpar;
        }
    }
}
