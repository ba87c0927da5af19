package ru.telbeza.cluster.xjob.masproVisual.settings;

/**
 * Mas·pro text editor properties interface
 */
public interface MasproProperty {

    Object getDefaultValue();

    Object getValue(String strValue);
    
}
