package ru.dorroria.xjob.job;

/**
 * Временные данные блока, которыми пользуются алгоритмы перестроения потока
 * (соединение буферов, раскладка).
 */
public class TempModuleData {
    /** Блок уже размещен (закреплен) раскладкой. */
    public boolean lock = false;
    /** Блок сейчас обходится рекурсивно. */
    public boolean inRecursion = false;
    /** Узел графа блоков (JobModuleNode), построенный для блока. */
    public Object obj = null;

    /**
     * Сбрасывает флаги. Узел графа сохраняется: его сбрасывает сам JobModuleNode.
     */
    public void reset() {
        lock = false;
        inRecursion = false;
    }
}
