/*
 * Maps a dictionary object to the Swing component that displays and edits it. The value-based
 * entry point sends group objects to VCGroup and everything else through the parameter-based
 * overload, then binds the job value to the result. The parameter overload picks a component class
 * with a chain of instanceof checks, so the order of the checks decides which class wins when a
 * parameter type matches more than one branch.
 */
package ru.dorroria.xjob.paramVisual;

import java.io.IOException;

import javax.swing.JComponent;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtParAttribute;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParComment;
import ru.dorroria.dict.DtParDataBase;
import ru.dorroria.dict.DtParFile;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParMainBuffer;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParRange;
import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParText;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobValue;

/**
 * Утилитарный класс, содержащий методы для создания
 * визуализаторов параметров.
 */
class VisualizerFactory {

    /**
     * Создаёт визуализатор для значения параметра. Назначение
     * визуализатора значению.
     *
     * @param jobValue Значение параметра
     * @return Созданный визуализатор
     */
    static JComponent createVisualizer(JobValue jobValue, boolean labelAvailable) {
        JComponent visualizer;
        // The dictionary object attached to the value decides the component kind; the value itself
        // is only handed over after construction.
        DtDrawObject dtObject = jobValue.getDtObject();
        // Groups get their own container component built from the whole job value, so they skip
        // the per-parameter dispatch and the later setJobValue call.
        if (dtObject instanceof DtGroup)
            visualizer = new VCGroup(jobValue, labelAvailable);
        else {
            // Any non-group object is taken to be a DtParameter, and the component built for it
            // must implement VisualizerComponent. Otherwise one of these casts throws
            // ClassCastException, and a null component would make the call below throw
            // NullPointerException.
            visualizer = createVisualizer((DtParameter) dtObject, labelAvailable);
            ((VisualizerComponent) visualizer).setJobValue(jobValue);
        }
        return visualizer;
    }

    /**
     * Создаёт компонент верхней группы.
     */
    static VCTopGroup createTopGroupComponent(JobGroup jobGroup) {
        return new VCTopGroup(jobGroup);
    }

    /**
     * Создаёт визуализатор для параметра.
     */
    static JComponent createVisualizer(DtParameter dtParam, boolean labelAvailable) {
        // Stays null when the parameter matches none of the checked types.
        JComponent visualizer = null;

        if (dtParam instanceof DtParValue) {
            // DtParRange is tested inside the DtParValue branch, so a range gets VCRange rather
            // than the generic VCValue.
            if ((Object) dtParam instanceof DtParRange)
                visualizer = new VCRange(dtParam, labelAvailable);
            else
                visualizer = new VCValue((DtParValue) dtParam, labelAvailable);
        } else if ((Object) dtParam instanceof DtParFile) {
            visualizer = new VCFile((DtParFile) (Object) dtParam, labelAvailable);
        } else if (dtParam instanceof DtParText) {
            visualizer = new VCText((DtParText) dtParam, labelAvailable);
        } else if (dtParam instanceof DtParLibrary) {
            visualizer = new VCLibrary((DtParLibrary) dtParam, labelAvailable);
        } else if ((Object) dtParam instanceof DtParSeries) {
            visualizer = new VCSeries(dtParam, labelAvailable);
        } else if (dtParam instanceof DtParMainBuffer) {
            visualizer = new VCMainBuffer((DtParMainBuffer) dtParam, labelAvailable);
        } else if (dtParam instanceof DtParAuxBuffer) {
            visualizer = new VCAuxBuffer((DtParAuxBuffer) dtParam, labelAvailable);
        } else if (dtParam instanceof DtParCallLoop) {
            visualizer = new VCCallLoop((DtParCallLoop) dtParam, labelAvailable);
        } else if (dtParam instanceof DtParCheckBox) {
            visualizer = new VCCheckBox((DtParCheckBox) dtParam, labelAvailable);
        } else if (dtParam instanceof DtParMenu) {
            visualizer = new VCMenu((DtParMenu) dtParam, labelAvailable);
        } else if ((Object) dtParam instanceof DtParComment) {
            // Unlike the other branches, the comment component takes no labelAvailable flag.
            visualizer = new VCComment((DtParComment) (Object) dtParam);
        } else if ((Object) dtParam instanceof DtParAttribute) {
            visualizer = new VChooseAttribute((DtParAttribute) (Object) dtParam, labelAvailable);
        } else if (dtParam instanceof DtParDataBase) {
            try {
                visualizer = new VCDataBase((DtParDataBase) dtParam, labelAvailable);
            } catch (IOException ex) {
            }
        }

        // The caller gets the bare component; no job value is bound here.
        return visualizer;
    }
}
