package ru.dorroria.xjob.gui;

import java.awt.Component;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.dorroria.xjob.main.XjobStatusBar;

/**
 * Интерфейс для основного представдения.
 */
public interface XjobMainView {
    /**
     * Показать анкету задания.
     *
     * @param updateLayout Перестроить лэй-аут.
     */
    void showXjob(boolean updateLayout);

    /**
     * Получить панель плагинов дл задания.
     *
     * @param job Задание
     * @return Панель плагинов
     */
    JobViewsPanel getPluginsView(Job job);

    /**
     * Получить панель статуса заданий.
     *
     * @return Панель статуса заданий.
     */
    XjobStatusBar getStatusBar();

    /**
     * Получить текущий активный плагин.
     *
     * @return Плагин.
     */
    XjobPlugin getPluginFocusView();

    /**
     * Получить текущий активный компонент.
     *
     * @return Компоненты
     */
    Component getFocusView();

    /**
     * Задать текст заголовка.
     *
     * @param title Текст заголовка.
     */
    void setViewTitle(String title);

    /**
     * Обновить задание на виде задания.
     *
     * @param job Задание.
     */
    void updateJobView(Job job);

    /**
     * Показать что занят, бизи.
     */
    void setBusyCursor();

    /**
     * Сбросить изменения параметров вида при бизи.
     */
    void setDefaultCursor();

}
