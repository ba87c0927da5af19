package ru.dorroria.xjob.job;

public interface JobLockableVisualizer extends JobVisualizer
{

    /**
     * Включает и отключает блокировку
     *
     * @param value  true - включить блокировку, false - отключить
     */
    public void setLock(boolean value);
}
