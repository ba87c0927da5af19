/*
 * Defines what every parameter-value visualizer offers beyond JobValueVisualizer: access to the
 * bound JobValue, an optional label, icons, tooltip, focus hooks and module wiring, plus shared
 * colours. The default highlight method casts the implementor to JComponent and keeps the
 * background it had before highlighting in a client property.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueVisualizer;

/**
 * Интерфейс, который должны удовлетворять все визуализаторы
 * значений параметров.
 */
interface VisualizerComponent extends JobValueVisualizer {
    Color MANDATORY_COLOR = new ColorUIResource(new Color(204, 153, 102));

    /**
     * Фон графического объекта
     */
    Color LABEL_BACKGROUND = UIManager.getColor("Label.background");

    /**
     * Возвращает связанное значение параметра.
     */
    public JobValue getJobValue();

    /**
     * Устанавливает связанное значение.
     */
    public void setJobValue(JobValue jobValue);

    /**
     * Возвращает label, если нет - null.
     */
    public JLabel getVisualizerLabel();

    public void setVCModule(VCModule vcModule);

    public void addIcon(Icon icon, int x, int y);

    public void removeIcon(Icon icon);

    public void setToolTipText(String text);

    public void focusGained();

    public void focusLost();

    /**
     * Подсвечивает визуализатор цветом {@link VCHighlighter#HIGHLIGHT_COLOR} или снимает подсветку.
     */
    default void highlight(boolean value) {
        // The saved background under the VCHighlighter.class key doubles as the highlighted flag,
        // so repeating the same call returns early; highlighting stores the current background,
        // and unhighlighting restores it and clears the key.
        JComponent component = (JComponent) this;
        Object background = component.getClientProperty(VCHighlighter.class);
        if (value == (background != null))
            return;
        component.putClientProperty(VCHighlighter.class, value ? component.getBackground() : null);
        component.setBackground(value ? VCHighlighter.HIGHLIGHT_COLOR : (Color) background);
    }
}
