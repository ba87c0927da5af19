package ru.dorroria.xjob.job;

import java.util.List;

import ru.dorroria.dict.DtParAuxBuffer;

/**
 * Вспомогательный буфер.
 */
public interface JobBufferable extends JobVisualizable, JobUnique {

    String UNDEFINED = "TO REMOVE";

    /**
     * Возвращает значение вспомогательного буфера.
     *
     * @return string Значение вспомогательного буфера.
     */
    String getValue();

    /**
     * Устанавливает значение вспомогательного буфера.
     *
     * @param value Устанавливаемое значение.
     */
    void setValue(String value);

    /**
     * Постпроцессорная петля вспомогательного буфера
     */
    JobParCallLoop getPostProcessingLoop();

    /**
     * Установлена ли постпроцессорная петля вспомогательного буфера
     */
    boolean isSetPostProcessingLoop();

    /**
     * Тип вспомогательного буфера
     */
    DtParAuxBuffer.BufferType getType();

    /**
     * Получает список противоположных буферов.
     *
     * @return Список противоположных буферов.
     */
    List<JobBufferable> getOppositeBuffers();

    /**
     * Добавляет новый противоположный буфер.
     *
     * @param buf Новый противоположный буфер.
     */
    void addOppositeBuffer(JobBufferable buf);

    /**
     * Удаляет противоположные буфер.
     *
     * @param buf Буфер, который надо удалить.
     */
    void removeOppositeBuffer(JobBufferable buf);

    /**
     * Находит в родительском узле постпроцессорную петлю.
     */
    void findPostrocessingLoop();

    /**
     * Получает владельца вспомогательного буфера
     *
     * @return JobModule
     */
    JobModule getOwner();

    /**
     * Координата X вспомогательного буфера в редакторе.
     *
     * @param x Координата X вспомогательного буфера в редакторе.
     */
    void setX(int x);

    /**
     * Координата Y вспомогательного буфера в редакторе.
     *
     * @param y Координата Y вспомогательного буфера в редакторе.
     */
    void setY(int y);

    /**
     * Координата X вспомогательного буфера в редакторе.
     *
     * @return Координата X вспомогательного буфера в редакторе.
     */
    int getX();

    /**
     * Координата Y вспомогательного буфера в редакторе.
     *
     * @return Координата Y вспомогательного буфера в редакторе.
     */
    int getY();

    /**
     * Возвращает временные данные буфера.
     *
     * @return Временные данные буфера.
     */
    TempBufferData getData();
}
