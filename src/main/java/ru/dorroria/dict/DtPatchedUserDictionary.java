package ru.dorroria.dict;

/**
 * Словарь, открытый пользователем из произвольного каталога (getPath() показывается вместо уровня).
 * Заплатки -- те же, что у уровня, записанного в его dict.xml.
 */
public class DtPatchedUserDictionary extends DtPatchedDictionary {
}
