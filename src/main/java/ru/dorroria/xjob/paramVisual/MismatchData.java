package ru.dorroria.xjob.paramVisual;

import javax.swing.Icon;

/**
 * Данные о несоответствии: визуализатор группы, визуализатор значения и иконка.
 */
class MismatchData {
    VCGroup groupVisualizer;
    VisualizerComponent visualizer;
    Icon icon;

    MismatchData(VCGroup groupVisualizer, VisualizerComponent visualizer, Icon icon) {
        this.groupVisualizer = groupVisualizer;
        this.visualizer = visualizer;
        this.icon = icon;
    }
}
