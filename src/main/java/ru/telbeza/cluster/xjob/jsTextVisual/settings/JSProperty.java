package ru.telbeza.cluster.xjob.jsTextVisual.settings;

import ru.telbeza.utils.Translator;

/**
 * general representation for any property associated to JSTextJob
 *
 */
public interface JSProperty {

    String TRUE_VALUE = Translator.translateJobEditor("TRUE");
    String FALSE_VALUE = Translator.translateJobEditor("FALSE");

   /**
    * returns default value
    *
    * @return value
    */
   public Object getDefaultValue();
   
   /**
    * returns java object parsed from string
    *
    * @param strValue value as string
    * @return java object (Boolean, Integer, String, Color, etc.)
    */
   public Object getValue(String strValue);
}
