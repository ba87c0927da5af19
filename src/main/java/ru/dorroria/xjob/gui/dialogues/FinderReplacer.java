/*
 * Declares what a find-and-replace dialogue can call on the component it searches: find, find
 * next, replace, the current search options, and its on-screen bounds.
 */
package ru.dorroria.xjob.gui.dialogues;

import java.awt.Point;

import javax.swing.JComponent;

/**
 * Interface for Find and replace dialogue.
 */
public interface FinderReplacer {

    void find(String findText);

    void findNext(String findText, JComponent button);

    void replace(String findText, String replaceText, boolean replaceAll, JComponent button);

    SearchFlags getSearchFlags();

    Point getLocationOnScreen();

    int getWidth();

    int getHeight();
}
