/*
 * Shows a library's number as a coloured two-digit text span in the job document and lets the user
 * change it from a pop-up list. The constructor registers this visualizer with the library and
 * builds a keymap in which Space, Ctrl+T, Ctrl+R and unmodified or shifted digit keys all reach
 * chooseNumber. startEditing installs that keymap, underlines the span and makes this the active
 * visualizer; stopEditing reverses the first two. A pick comes back through selectionMade, which
 * writes the number to the library and commits an undo step. update rebuilds the span whenever a
 * Library_Number_Changed event arrives, and kill unregisters from the library.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteMenu;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSLibriNumberChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

public class JSTextLibriNumber extends JSTextVisualizer implements JobVisualizer,
                                                                   JSAutoCompleteListener {

    private final JobDefinedLibrary jobDefinedLibrary;
    private JSTextVisualizer number;
    private final JSAutoCompleteMenu popup;
    private final Keymap keymap;
    /**
     * Every entry names "Choose", which loadKeymap matches against the one ChooseAction by its
     * action name.
     */
    private static final JTextComponent.KeyBinding[] bindings = {
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "Choose"),
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "Choose"),
        new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "Choose")
    };

    public JSTextLibriNumber(JSTextVisualizer parent,
                             JobDefinedLibrary library) {
        super(parent);
        document.markAsTabbable(this);
        jobDefinedLibrary = library;
        // Sized for a single child, the number span created below.
        children = new ArrayList<>(1);
        jobDefinedLibrary.addVisualizer(this);
        // Zero padding to two digits: 7 shows as "07" and 0 as "00".
        number = new NumberDeclaration(this, String.format("%02d", library.getNumber()));
        popup = new JSAutoCompleteMenu(null, false, true, true, true, null);
        // Child of the document's default keymap, so keys not bound here resolve through that
        // parent.
        keymap = JTextComponent.addKeymap("NumberMap", document.getDefaultKeymap());
        keymap.setDefaultAction(new DefaultAction());
        JTextComponent.loadKeymap(keymap, bindings, new Action[]{new JSSingleAction(new ChooseAction(), document)});
    }

    /**
     * Builds the choice list: 0 labelled with the HINT_NONE text, then 1 to 99 minus the numbers
     * held by other libraries of the same type in this job. For example, if two other libraries of
     * this type use 3 and 5, the list is None, 1, 2, 4, 6 … 99. A non-space key is passed to the
     * pop-up as starting text; a space means no starting text.
     */
    public void chooseNumber(char key) {
        List<JSAutoCompleteChoice> numbers = new ArrayList<>();
        Collection<JobLibrary> disabledLibraries = jobDefinedLibrary.getJob().getLibraries(jobDefinedLibrary.getType());
        List<Byte> disabledNumbers = new ArrayList<>();
        for (JobLibrary disabledLibri : disabledLibraries) {
            // Identity check, so this library's own current number stays selectable.
            if (disabledLibri != jobDefinedLibrary) {
                disabledNumbers.add(disabledLibri.getNumber());
            }
        }
        numbers.add(new JSLibriNumberChoice((byte) 0, Translator.translateJobEditor("HINT_NONE")));
        // The loop stops at 99, so the byte counter never passes 100 and cannot wrap.
        for (byte num = 1; num <= 99; num++) {
            // The byte autoboxes to Byte here, so contains compares by value against the collected
            // numbers.
            if (!disabledNumbers.contains(num)) {
                numbers.add(new JSLibriNumberChoice(num, null));
            }
        }
        popup.populate(new ArrayList<>(numbers));
        try {
            JSTextPane comp = document.getTextComponent();
            // The pop-up is anchored at the on-screen rectangle of the span's first character.
            Rectangle pos = comp.modelToView(number.getStartOffset());
            // The current value is shown unpadded: 7 appears as "7", and 0 as the HINT_NONE text.
            popup.display(this, comp, pos.x, pos.y,
                          jobDefinedLibrary.getNumber() == 0 ? Translator.translateJobEditor("HINT_NONE") :
                                  String.valueOf(jobDefinedLibrary.getNumber()),
                          key != ' ' ? Character.toString(key) : null,
                          null, -1);
        } catch (BadLocationException ex) {
            // If the offset cannot be mapped, the pop-up is not shown and only a stack trace is
            // printed.
            ex.printStackTrace();
        }
    }

    @Override
    public void kill() {
        super.kill();
        // After unregistering, the library no longer reaches this visualizer as one of its own.
        jobDefinedLibrary.removeVisualizer(this);
    }

    @Override
    public boolean startEditing(JSTextVisualizer newVis) {
        // Any active visualizer, including this one, is asked to stop first; if it refuses, this
        // one stays inactive.
        JSTextVisualizer current = document.getActiveVisualizer();
        if (current != null && !current.stopEditing()) {
            return false;
        }
        setUnderlined(true);
        paint(true);
        document.useKeymap(keymap);
        // The caret is placed at the start of the number span.
        document.setCaretPosition(getStartOffset(), true);
        document.setActiveVisualizer(this);
        return true;
    }

    @Override
    public boolean stopEditing() {
        setUnderlined(false);
        paint(true);
        document.useDefaultKeymap();
        return true;
    }

    @Override
    public JSTextVisualizer assignFocus() {
        return this;
    }

    @Override
    public boolean valueContextMenu(boolean ctrl) {
        // With Ctrl held, the request is declined by returning false; otherwise the full list
        // opens with no starting text.
        if (ctrl) {
            return false;
        }
        chooseNumber(' ');
        return true;
    }

    @Override
    public void selectionMade(JSAutoCompleteChoice selection, Enum id, Object context) {
        // The cast relies on chooseNumber filling the pop-up only with JSLibriNumberChoice
        // entries.
        Byte num = ((JSLibriNumberChoice) selection).getNumber();
        // Picking the current number changes nothing and records no undo step.
        if (jobDefinedLibrary.getNumber() == num) {
            return;
        }
        jobDefinedLibrary.setNumber(num, true);
        // Reactivates this visualizer, stopping whichever one is active, so the caret and keymap
        // return to the number.
        startEditing(this);
        document.noteUndoableCaretMove(number.getStartOffset(), number.getStartOffset());
        // Commits the pending change for this job as one undo step, tagged with the view factory
        // class.
        JobUndoManager.getInstance().commit(jobDefinedLibrary.getJob(), JSTextJobViewFactory.class);
    }

    @Override
    public void update(JobEvent event) {
        // Other event types are ignored. The old span is destroyed and a newly formatted one is
        // painted, bracketed by the job-listener lock for this visualizer.
        if (event.getType() == JobEvent.Type.Library_Number_Changed) {
            getJobDocument().lockJobListener(this);
            number.destroy();
            number = new NumberDeclaration(this, String.format("%02d", jobDefinedLibrary.getNumber()));
            number.paint(true);
            getJobDocument().unlockJobListener(this);
        }
    }

    private static class NumberDeclaration extends JSTextDeclaration {

        NumberDeclaration(JSTextVisualizer parent, String content) {
            // Empty content becomes two spaces, so the span always has at least one character for
            // the caret and for modelToView.
            super(parent, content.length() > 0 ? content : "  ");
            setOwnStyle(document.getColour(JSTextColour.LibriNumberColour), null, null);
        }

    }

    public class ChooseAction extends TextAction {

        public ChooseAction() {
            super("Choose");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            chooseNumber(' ');
        }

    }

    public class DefaultAction extends TextAction {

        public DefaultAction() {
            super("DefaultAction");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // When the emacsAction flag is set, it is cleared and this one keystroke is dropped.
            if (document.emacsAction) {
                document.emacsAction = false;
                return;
            }
            char c = e.getActionCommand().charAt(0);
            // Only digits, and only outside the Threads layout, open the list. The digit becomes
            // the starting text.
            if (document.getLayout() != JSTextJobDocument.Layout.Threads && Character.isDigit(c)) {
                // The result equals 1 only when the modifiers are 0 or SHIFT_MASK (1). Keys with
                // Ctrl, Alt or Meta held are therefore ignored.
                if ((e.getModifiers() | 1) == 1) {
                    chooseNumber(c);
                }
            }
        }

    }

}
