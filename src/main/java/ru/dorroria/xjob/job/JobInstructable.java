package ru.dorroria.xjob.job;

import java.util.List;

/**
 * Интерфейс визуального отображения, который умеет хранить в себе
 * отображения инструкций
 */
public interface JobInstructable extends JobObject, JobVisualizable
{
    public List<? extends JobInstruction> getInstructions();
    public void addInstruction (JobInstruction instr);
    public void addInstruction (int index, JobInstruction instr);

    /**
     * Удаляет из текущего элемента указанную инструкцию.
     * 
     * @param instr        инструкция, которую нужно удалить из текущего элемента.
     */
    public int removeInstruction (JobInstruction instr);
}
