/*
 * Offers a library number in a popup menu through one shared panel. getInstance rebinds the panel
 * to the given library and menu on every call. setLibrary marks the library's own number as
 * pressed and disables the numbers held by the job's other libraries of the same type.
 * numberSelected writes a changed number back, records an undo step and hides the menu.
 */
package ru.dorroria.xjob.flowVisual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPopupMenu;

import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.undo.JobUndoManager;

/**
 * Выбор номера библиотеки (1..99) во всплывающем меню библиотеки панели инструкций вне циклов.
 * Номера других библиотек того же типа недоступны; при смене номера обновляются ссылающиеся на него параметры.
 */
public class SelectLibriNumberPanel extends SelectMultiNumberPanel {
    private static final long serialVersionUID = 2195836472530187114L;

    private static final int MAX_LIBRI_NUMBER = 99;

    /**
     * One panel serves all libraries; its library and menu are replaced on every getInstance call,
     * so it acts only for the last one requested.
     */
    private static SelectLibriNumberPanel instance = null;

    private JobDefinedLibrary library;
    private JPopupMenu popupMenu;

    public static SelectLibriNumberPanel getInstance(JobDefinedLibrary library, JPopupMenu menu) {
        if (instance == null)
            instance = new SelectLibriNumberPanel();

        instance.setLibrary(library);
        instance.popupMenu = menu;

        return instance;
    }

    private SelectLibriNumberPanel() {
        super(MAX_LIBRI_NUMBER);
    }

    private void setLibrary(JobDefinedLibrary library) {
        this.library = library;

        List<Integer> busyNumbers = new ArrayList<Integer>();
        // The library itself is skipped by identity, so its own number is never counted as busy.
        for (JobLibrary other : library.getJob().getLibraries(library.getType())) {
            if (other != library)
                busyNumbers.add((int) other.getNumber());
        }
        setCurrentNumbers(Collections.singletonList((int) library.getNumber()), busyNumbers);
    }

    @Override
    protected void numberSelected(int number) {
        // Choosing the current number changes nothing and records no undo step, but the menu is
        // still closed; 0 from the "none" button passes through the same test.
        if (library.getNumber() != number) {
            library.setNumber((byte) number, true);
            JobUndoManager.getInstance().commit(library.getJob(), FlowJobViewFactory.class);
        }

        if (popupMenu != null)
            popupMenu.setVisible(false);
    }
}
