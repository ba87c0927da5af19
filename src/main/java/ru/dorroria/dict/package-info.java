/**
 * Словарь модулей GSL: модель, читаемая JAXB из dict.xml уровня (lv&lt;LEVEL&gt;/dict/dict.xml).
 * Отображаются только явно помеченные поля.
 */
@XmlAccessorType(XmlAccessType.NONE)
package ru.dorroria.dict;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
