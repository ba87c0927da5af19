/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.foundation.common.io;

/**
 * Читатель набора данных (выдается IOBuilder.getReader).
 */
public interface ReaderI {
}
