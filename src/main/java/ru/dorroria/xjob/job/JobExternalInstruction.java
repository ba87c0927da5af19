/*
 * Visualizable job instruction that reports a Linked or Broken state and offers connect, which
 * returns a boolean.
 */
package ru.dorroria.xjob.job;

public interface JobExternalInstruction extends JobInstruction, JobVisualizable {

    enum State {
        Linked,
        Broken
    }

    State getState();
    boolean connect();
}
