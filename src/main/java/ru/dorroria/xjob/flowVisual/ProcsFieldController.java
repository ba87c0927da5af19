package ru.dorroria.xjob.flowVisual;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import ru.dorroria.xjob.job.JobPROCSInstruction;
import ru.dorroria.xjob.job.undo.JobUndoManager;

/**
 * Контроллер полей ввода PROCS ({@link ProcsEditor} под диаграммой потока и в {@link FlowProcsDialog}).
 * Переносит правку строки PROCS в задание с небольшой задержкой (чтобы в истории отмены не оставалось
 * каждое нажатие клавиши) или сразу по Enter и при потере фокуса, после чего проверяет синтаксис
 * и показывает на диаграмме текущего задания метки циклов, которые можно вызвать из PROCS.
 */
public class ProcsFieldController {

    private static final int COMMIT_DELAY = 700;

    private FlowJobView currentFlowView;
    private ProcsEditor editedEditor;
    private final Timer commitTimer;

    public ProcsFieldController() {
        commitTimer = new Timer(COMMIT_DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commit();
            }
        });
        commitTimer.setRepeats(false);
    }

    /**
     * Задает представление потока, задание которого редактируется. Неперенесенная правка
     * прежнего задания переносится в него.
     */
    public void setCurrentFlowView(FlowJobView flowView) {
        commit();
        currentFlowView = flowView;
    }

    /** Текст поля изменен пользователем: правка будет перенесена в задание после паузы во вводе. */
    void textEdited(ProcsEditor editor) {
        if (editedEditor != null && editedEditor != editor)
            commit();
        editedEditor = editor;
        commitTimer.restart();
    }

    /** Сразу переносит в задание текст поля, в котором была правка. */
    void commit() {
        commitTimer.stop();
        ProcsEditor editor = editedEditor;
        editedEditor = null;
        if (editor == null)
            return;
        JobPROCSInstruction procs = editor.getProcs();
        if (procs == null)
            return;
        String value = editor.getText();
        if (!value.equals(procs.getValue())) {
            procs.setValue(value);
            JobUndoManager.getInstance().commit(procs.getJob(), FlowJobViewFactory.class);
        }
        editor.processValidation();
        repaintFlow();
    }

    /** Поле PROCS получило фокус: на диаграмме показываются метки вызываемых циклов. */
    void editorFocusGained() {
        if (currentFlowView == null)
            return;
        currentFlowView.getLayoutView().setProcsCallLoopsVisible(true);
        repaintFlow();
    }

    private void repaintFlow() {
        if (currentFlowView != null)
            currentFlowView.getLayoutView().repaint();
    }
}
