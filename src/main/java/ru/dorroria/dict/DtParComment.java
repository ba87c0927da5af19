package ru.dorroria.dict;

/**
 * Постоянный текст в GSL без значения
 */
public class DtParComment extends DtParameter {
}
