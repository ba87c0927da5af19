/*
 * Hosts a ProcsEditor in a non-modal dialog and keeps a read-only text area beneath it in step
 * with the editor's validation result. The editor fires VALIDATION_MESSAGE_PROPERTY from its
 * checks, which calls updateMessage, and setJob also calls it directly after binding the job. When
 * there is no error text and a job is bound, the area instead lists the job's loops that the job
 * manager reports as loop inputs. Closing the window or pressing Escape only hides the dialog, so
 * the same instance can be shown again for another job.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobLoop;
import ru.telbeza.utils.Translator;

/**
 * Немодальный диалог редактирования строки PROCS задания, открытого в редакторе потока.
 * Под полем ввода выводятся найденные синтаксические ошибки, а при их отсутствии -
 * циклы задания, которые можно вызвать из PROCS.
 */
public class FlowProcsDialog extends JDialog {
    private static final long serialVersionUID = -2811046526407425790L;

    private final ProcsEditor procsEditor = new ProcsEditor();
    private final JTextArea taMessage = new JTextArea(3, 32);

    public FlowProcsDialog(Frame owner, ProcsFieldController controller) {
        super(owner, Translator.translateJobEditor("EDIT_PROCESS"), false);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        procsEditor.setController(controller);
        procsEditor.setFont(new Font("Monospaced", Font.BOLD, 14));
        // firePropertyChange skips equal old and new values, so this listener runs only when the
        // error text actually changes.
        procsEditor.addPropertyChangeListener(ProcsEditor.VALIDATION_MESSAGE_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateMessage();
            }
        });

        // The message area is display-only: it is neither editable nor focusable, so Tab never
        // stops in it. Word wrapping keeps long error lists within the 32-column width, and the
        // panel background makes it read like a label.
        taMessage.setEditable(false);
        taMessage.setFocusable(false);
        taMessage.setLineWrap(true);
        taMessage.setWrapStyleWord(true);
        taMessage.setBackground(UIManager.getColor("Panel.background"));

        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JLabel(Translator.translateJobEditor("PROCS_EXPRESSION")), BorderLayout.NORTH);
        content.add(procsEditor, BorderLayout.CENTER);
        content.add(taMessage, BorderLayout.SOUTH);
        setContentPane(content);

        // Escape anywhere in the window hides the dialog, as HIDE_ON_CLOSE does, so the instance
        // and its editor binding stay intact.
        getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // pack sizes the dialog from the 3x32 message area and the editor's preferred size before
        // centering it on the owner.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Показывает в диалоге PROCS задания {@code job}.
     */
    public void setJob(Job job) {
        procsEditor.setJob(job);
        // The editor's setJob can leave the validation message unchanged (for example empty before
        // and after), and then no property event fires; this direct call keeps the loop list in
        // step with the new job.
        updateMessage();
    }

    private void updateMessage() {
        String message = procsEditor.getValidationMessage();
        Job job = procsEditor.getJob();
        // Loops are listed only when there are no errors and a job is bound; otherwise the error
        // text is shown as is, which is empty when no job is bound.
        if (message.length() == 0 && job != null) {
            StringBuilder loops = new StringBuilder();
            for (JobLoop loop : job.getLoops()) {
                // Example: loops 1, 2 and 5, of which the manager reports 1 and 5 as loop inputs,
                // produce "B1, B5"; the separator depends on whether the builder is still empty.
                if (job.getManager().isLoopInput(loop.getNumber()))
                    loops.append(loops.length() == 0 ? "B" : ", B").append(loop.getNumber());
            }
            // With no qualifying loops a fixed translated notice is shown; otherwise the list
            // follows a translated prefix and ends with a period.
            message = loops.length() == 0 ? Translator.translateJobEditor("NO_CURRENTLY_AVAILABLE_LOOPS")
                    : Translator.translateJobEditor("CURRENTLY_AVAILABLE_LOOPS") + ": " + loops + ".";
        }
        taMessage.setText(message);
    }
}
