package ru.dorroria.xjob.job;

import java.util.List;

/**
 * Временные данные буфера, которыми пользуются алгоритмы перестроения потока
 * (соединение буферов, раскладка, назначение имен).
 */
public class TempBufferData {
    /** Буфер уже обработан (закреплен). */
    public boolean lock = false;
    /** Буфер сейчас обходится рекурсивно. */
    public boolean inRecursion = false;
    /**
     * Противоположные буфера при отложенном соединении (FlowConnector);
     * null - соединение не вычислялось.
     */
    public List<JobBufferable> oppositeBuffers = null;

    /**
     * Сбрасывает флаги.
     * @param clearOpposite true - забыть и противоположные буфера отложенного соединения
     */
    public void reset(boolean clearOpposite) {
        lock = false;
        inRecursion = false;
        if (clearOpposite)
            oppositeBuffers = null;
    }
}
