/*
 * Runs external commands and echoes their text to standard output and to a read-only text pane,
 * under two flags read from the shared ConsoleProperties. The panel is a single instance, and its
 * constructor registers a listener so that a change to either property re-reads both flags. The
 * type of the latest command, together with the flags, decides whether lines reach the pane.
 */
package ru.dorroria.xjob.console;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.telbeza.utils.Translator;

public class OutputConsole extends JPanel {
    public static final int UNDEFINED_COMMAND = 0;
    public static final int SUBMIT_COMMAND = 1;
    private static final long serialVersionUID = -8344682586765975414L;

    private static OutputConsole instance = null;

    /**
     * Set by each executeCommand and kept afterwards, so lines added later still follow the last
     * command's type.
     */
    private int type = UNDEFINED_COMMAND;

    private final SettingsPanel settings;
    private final JTextPane outputsList;

    private final ConsoleProperties properties;

    private boolean duplicateOutput;
    private boolean displayAllCommand;

    private class PropertyListener implements PropertyChangeListener {
        
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            updateProperties();
        }
    }

    public static OutputConsole getInstance() {
        if (instance == null) {
            instance = new OutputConsole();
        }
        return instance;
    }

    public Component getPropertiesComponent() {
        return settings;
    }
    
    /**
     * Runs with UNDEFINED_COMMAND and no status bar, so its lines reach the pane only when
     * DisplayAllCommand is set.
     */
    public boolean executeCommand(String[] command, boolean output, boolean exception) throws IOException {
        return executeCommand(UNDEFINED_COMMAND, command, null, output, exception);

    }
    public boolean executeCommand(int type, String[] command, XjobStatusBar statusBar, boolean output, boolean exception) throws IOException {

        this.type = type;
        StringBuilder command_str = new StringBuilder();
        // Each part is followed by a space, so ["ls","-l"] shows as "ls -l ".
        for (String s : command) {
            command_str.append(s).append(" ");
        }
        
        addLineToOutput(Translator.translateJobEditor("EXECUTION_OF_THE") + " " + command_str);
        if(statusBar != null) {
            statusBar.viewMessage(Translator.translateJobEditor("EXECUTION_OF_THE") + " " + command_str, XjobStatusBar.Type.INFORMATION);
        }
        try {
            // Returns true once the process starts and, when output is requested, its standard
            // output has been read to the end; the exit code is not checked. If start fails and
            // exception is false, the error is logged and false is returned; otherwise it is
            // rethrown.
            Process process = Runtime.getRuntime().exec(command);
            if (output) {
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String s;
                while ((s = stdInput.readLine()) != null) {
                    addLineToOutput(s);
                }
            }
            return true;
        } catch (IOException e) {
            if (!exception) {
                addLineToOutput(Translator.translateJobEditor("EXECUTION_ERROR") + " " + e.getMessage());
            } else {
                throw e;
            }
        }
        return false;
    }

    public String getCommandsHistory() {
        return outputsList.getText();
    }

    public void addLineToOutput(String str) {
        addLineToOutput(System.out, str);
    }

    public void addLineToOutput(PrintStream stream, String str) {
        if (duplicateOutput) {
            print(stream, str);
        }
        if (displayAllCommand || type == SUBMIT_COMMAND) {
            // Rewrites the whole document text for every added line.
            outputsList.setText(outputsList.getText() + str + "\n");
            outputsList.repaint();
        }
    }

    private OutputConsole() {
        setLayout(new BorderLayout());

        outputsList = new JTextPane();
        outputsList.setEditable(false);
        JScrollPane outputsScrollPane = new JScrollPane(outputsList);
        add(outputsScrollPane, BorderLayout.CENTER);

        // updateProperties comes last because it reads from properties, which is set here.
        properties = XjobModel.getInstance().getConsoleProperties();
        properties.addListener(new PropertyListener());
        settings = new SettingsPanel(properties);

        updateProperties();
    }

    private void print(PrintStream stream, String str) {
        if (stream != null) {
            stream.println(str);
        } else {
            System.out.println(str);
        }
    }

    private void updateProperties() {
        // An unknown name gives null, and parseBoolean(null) is false.
        duplicateOutput = Boolean.parseBoolean(properties.getProperty("DuplicateOutput"));
        displayAllCommand = Boolean.parseBoolean(properties.getProperty("DisplayAllCommand"));
    }

}
