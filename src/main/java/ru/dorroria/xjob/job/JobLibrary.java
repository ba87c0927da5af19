/*
 * Contract for nested libraries: type, origin, dictionary library module and a byte number, with a
 * second setter that takes an event flag.
 */
package ru.dorroria.xjob.job;

import ru.dorroria.dict.DtModule;

/**
 * Интерфейс описания вложенных библиотек.
 */
public interface JobLibrary extends JobObject, JobVisualizable {

    public String  getType();
    public byte    getNumber();
    public void    setNumber (byte value);
    public void    setNumber (byte value, boolean sendEventWhenNegative);
    public String  getOrigin();
    public DtModule getDtLibrary();

}
