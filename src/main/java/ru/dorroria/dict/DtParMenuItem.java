package ru.dorroria.dict;

/**
 * Пункт меню; его идентификатор -- значение меню в задании.
 * Пункт без имени и кода означает "ничего не выбрано".
 */
public class DtParMenuItem extends DtParameter {
}
