package ru.dorroria.xjob.job;

import java.util.EventListener;

/**
 * Интерфейс, который должен быть реализован в любом классе,
 * отображатель параметров(элементов параметрического задания).
 * Наследует интерфейс <b>EventListener</b>, что даёт возможность
 * элементам параметрического задания создавать событие для визуализации
 * изменений
 */
public interface JobVisualizer extends EventListener
{
    public void update(JobEvent event);
}
