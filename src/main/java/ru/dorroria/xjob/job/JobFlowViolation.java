/*
 * Describes one flow problem found in a job: the JobObject involved, the violation kind from Type
 * and an untyped payload.
 */
package ru.dorroria.xjob.job;

public class JobFlowViolation {
    public static enum Type {
        JOB_VALUE_VIOLATION,
        NON_LINKED_INPUT,
        LOOP_OUT_OF_PROCS,
        PROCS_SYNTAX_VIOLATION,
        WRONG_IFTHN_COMPONENT,
        BROKEN_PATCH,
        BROKEN_READ,
        BROKEN_LIBRARY,
        BROKEN_PATCHLIST,
        BROKEN_GEOMOD,
        BROKEN_GEOLIB,
        WRONG_PATCH_TYPE,
        DUPLICATE_PATCH_TYPE,
        STORE_MISSED
    }

    private final JobObject jobObject;
    private final Type type;
    private final Object data;

    /**
     * Package-private, so only code in ru.dorroria.xjob.job creates violations; all three fields
     * are final and set once here.
     */
    JobFlowViolation(JobObject jobObject, Type type, Object data) {
        this.jobObject = jobObject;
        this.type = type;
        this.data = data;
    }

    public JobObject getJobObject() {
        return jobObject;
    }

    public Type getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
