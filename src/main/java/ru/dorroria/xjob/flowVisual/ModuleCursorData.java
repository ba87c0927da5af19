package ru.dorroria.xjob.flowVisual;

import java.awt.Point;

import javax.swing.ImageIcon;

import ru.dorroria.gui.resources.JobEditorResourceManager;

/**
 * Класс. описывающий курсор, используемый при перетаскивании модуля или IF-THN
 */

public class ModuleCursorData
{
    public static final String MODULE_CURSOR = "module cursor";
    public static final String IFTHN_CURSOR = "ifthn cursor";
    /** Ширина прямоугольника модуля. */
    static final int MODULE_RECT_WIDTH = 63;
    /** Высота прямоугольника модуля. */
    static        int MODULE_RECT_HEIGHT = 46;
    /** Расстояние между прямоугольниками точек связи модуля и самим модулем. */
    static        int POINT_RECT_GAP     = 2;
    /** Радиус точки связи. */
    static        int POINT_RADIUS       = 2;
    /** Ширина курсора */
    static final int MODULE_CURSOR_WIDTH = 64;
    /** Высота курсора */
    static final int MODULE_CURSOR_HEIGHT = 4 * POINT_RADIUS + 2 * POINT_RECT_GAP + MODULE_RECT_HEIGHT + 1;

    /** Изображение курсора */
    public ImageIcon image;
    /** Вершина курсора */
    public Point hotSpot;
    /**
     * Смещение середины модуля относительно вершины курсора {@link #hotSpot}.
     */
    int centerDX = 0, centerDY = 0;
    /**
     * Смещение самого левого входа модуля относительно вершины курсора {@link #hotSpot}.
     */
    int inputDX = 0, inputDY = 0;
    /**
     * Смещение самого левого выхода модуля относительно вершины курсора {@link #hotSpot}.
     */
    int outputDX = 0, outputDY = 0;

    private String type;
    public String getType() { return type;}

    /**
     * Конструктор
     * @param type MODULE_CURSOR или IFTHN_CURSOR
     */
    public ModuleCursorData(String type)
    {
        if (type.equals(MODULE_CURSOR))
            initModuleCursor();
        if (type.equals(IFTHN_CURSOR))
            initIfthnCursor();
    }

    /** Первоначальная инициализация полей для модуля */
    private void initModuleCursor() { initModuleCursor(0, 0); }

    /** Первоначальная инициализация полей для IF-THN */
    private void initIfthnCursor() { initIfthnCursor(0, 0); }

    /** Выделение позиций расположений модуля, входов, выходов и положения "vertex" курсора  */
    private void initModuleCursor(int imageCenterDX, int imageCenterDY)
    {
        type = MODULE_CURSOR;
        // Точка в прямоугольнике главной иконки курсора, куда будет указывать "vertex" курсора
        int imageCenterX = (MODULE_CURSOR_WIDTH - 1)/2;
        int imageCenterY = POINT_RADIUS + 2 + MODULE_RECT_HEIGHT / 2;

        // Центр главной части иконки курсора
        this.centerDX = imageCenterDX;
        this.centerDY = imageCenterDY;

        // Самый левый вход
        inputDX = centerDX;
        inputDY = POINT_RADIUS + centerDY - imageCenterY;

        // Самый левый выход
        outputDX = centerDX;
        outputDY = MODULE_CURSOR_HEIGHT - POINT_RADIUS - 1 + centerDY - imageCenterY;

        // Позиция курсора
        hotSpot = new Point(imageCenterX - this.centerDX, imageCenterY - this.centerDY);
        if (hotSpot.x < 0) hotSpot.x = 0;
        if (hotSpot.x >= MODULE_CURSOR_WIDTH) hotSpot.x = MODULE_CURSOR_WIDTH - 1;
        if (hotSpot.y < 0) hotSpot.y = 0;
        if (hotSpot.y >= MODULE_CURSOR_HEIGHT) hotSpot.y = MODULE_CURSOR_HEIGHT - 1;

        image = JobEditorResourceManager.DRAG_MODULE_ICON;
    }

    /** Выделение позиций расположений модуля, входов, выходов и положения "vertex" курсора  */
    private void initIfthnCursor(int imageCenterDX, int imageCenterDY)
    {
        type = IFTHN_CURSOR;
        // Точка в прямоугольнике главной иконки курсора, куда будет указывать "vertex" курсора
        int imageCenterX = (MODULE_CURSOR_WIDTH - 1)/2;
        int imageCenterY = POINT_RADIUS + 2 + MODULE_RECT_HEIGHT / 2;

        // Самый левый вход
        int imageInputX = 25;
        int imageInputY = POINT_RADIUS;

        // Самый левый выход
        int imageOutputY = MODULE_CURSOR_HEIGHT - POINT_RADIUS - 1;

        // Центр главной части иконки курсора
        this.centerDX = imageCenterDX;
        this.centerDY = imageCenterDY;

        // Самый левый вход
        inputDX = centerDX + imageInputX - imageCenterX + imageCenterDX;
        inputDY = imageInputY + centerDY - imageCenterY;

        // Самый левый выход
        outputDX = centerDX + imageInputX - imageCenterX + imageCenterDX;
        outputDY = imageOutputY + centerDY - imageCenterY;

        // Позиция курсора
        hotSpot = new Point(imageCenterX - this.centerDX, imageCenterY - this.centerDY);
        if (hotSpot.x < 0) hotSpot.x = 0;
        if (hotSpot.x >= MODULE_CURSOR_WIDTH) hotSpot.x = MODULE_CURSOR_WIDTH - 1;
        if (hotSpot.y < 0) hotSpot.y = 0;
        if (hotSpot.y >= MODULE_CURSOR_HEIGHT) hotSpot.y = MODULE_CURSOR_HEIGHT - 1;

        image = JobEditorResourceManager.DRAG_IFTHN_ICON;
    }
}
