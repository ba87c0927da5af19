package ru.dorroria.xjob.job;

import java.util.List;

/**
 * Интерфейс, который должны реализовывать все элементы параметрического задания
 * для отображения их на панели.
 */
public interface JobVisualizable extends JobObject {

    /**
     * Добавить объект-отображатель.
     * @param visualizer добавляемый объект
     */
    public void        addVisualizer(JobVisualizer visualizer);

    /**
     * Удалить объект-отображатель
     * @param visualizer передаваемый объект
     */
    public void        removeVisualizer(JobVisualizer visualizer);

    /**
     * Возвращает список объектов-отображателей.
     */
    public List<JobVisualizer>getVisualizers();
}
