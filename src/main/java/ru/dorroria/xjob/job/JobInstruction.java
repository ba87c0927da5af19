package ru.dorroria.xjob.job;

/**
 * Интерфейс визуального отображения инструкции.
 */
public interface JobInstruction extends JobVisualizable {

    /** Выделена ли инструкция */
    public boolean isSelected();
    /** Установить выделение инструкции */
    public void setSelected(boolean value);
    /** Проверка инструкции */
    public JobFlowViolation                check();

    /**
     * Возвращает true, если элемент закомментирован.
     */
    public boolean isCommentedOut();


    /**
     * Устанавливает значение закомментированности для данной инструкции.
     * @param value true, если нужно закомментировать,
     *              false - раскомментировать
     */
    public void setCommentedOut(boolean value);
}
