/*
 * Swing text action registered as "REDO" that casts the event's text component to MasproTextEditor
 * and calls its redo method. The jsyntaxpane configuration and install hooks do nothing, and
 * getAction returns this same instance for any name.
 */
package ru.telbeza.cluster.xjob.masproVisual.jsyntaxpane.actions;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.TextAction;

import jsyntaxpane.actions.SyntaxAction;
import jsyntaxpane.util.Configuration;

import ru.telbeza.cluster.xjob.masproVisual.MasproTextEditor;

public class RedoAction extends TextAction implements SyntaxAction {

    public RedoAction() {
        super("REDO");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // A target of any other component type makes this cast throw ClassCastException; a null
        // component is skipped below.
        MasproTextEditor target = (MasproTextEditor)getTextComponent(evt);
        if (target != null) {
            target.redo();
        }
    }

    public void config(Configuration config, String prefix) {
        // nothing to do in this class
    }

    public TextAction getAction(String name) {
        return this;
    }

    public void install(JEditorPane editor, Configuration config, String prefix) {
    }

    public void deinstall(JEditorPane editorPane) {
    }
}
