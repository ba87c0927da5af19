/*
 * Shows the file named by a READ instruction as plain text in a scrollable dialog with only a
 * Cancel action. For files over 1,000,000 bytes, the user is asked first and can decline. When the
 * file is missing or cannot be read, a message is printed to standard output and no dialog is
 * shown.
 */
package ru.dorroria.xjob.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.main.XJobContext;
import ru.dorroria.xjob.main.Xjob;
import ru.telbeza.core.foundation.component.genericdialog.GenericDialog;
import ru.telbeza.core.foundation.component.genericdialog.SimpleDialog;
import ru.telbeza.utils.Translator;

public class XJobShowReadContentDialog extends SimpleDialog {

	private final JobREADInstruction readInstr_;
	private final XJobContext context_ = Xjob.getXjobContext();

	public XJobShowReadContentDialog(Container parent, boolean initialize, boolean modal, JobREADInstruction readInstr) {
		super(parent, initialize, modal);
		readInstr_ = readInstr;
	}

	public void showDialog() {
		String path = readInstr_.getFilePath();
		File f = new File(path);
		// File.length gives 0 for a missing file, so a missing file skips the size prompt and
		// fails at the open below.
		long size_file = f.length();
		if (size_file > 1000000) {
			int rep = JOptionPane.showConfirmDialog(context_.getContainer(), Translator.translateJobEditor("READ_LARGE_FILE"), Translator.translateJobEditor("INFORMATION"), JOptionPane.YES_NO_OPTION);
			// Only an explicit No aborts. Closing the confirmation window counts as going ahead.
			if (rep == JOptionPane.NO_OPTION) {
				return;
			}
		}
		JTextArea ta = new JTextArea();
		JScrollPane pane = new JScrollPane(ta);
		try {
			// Open the file
			FileInputStream in = new FileInputStream(f);
			// Convert our input stream to a BufferedReader
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			String strLine;
			// Read File Line By Line
			while ((strLine = br.readLine()) != null) {
				// Append the line to the text area
				ta.append(strLine + "\n");
			}
			br.close();
			// Appending leaves the caret at the end, so it is moved back to show the file from its
			// first line.
			ta.setCaretPosition(0);
			setVisibleActions(new String[]{"Cancel"});
			this.setTitle(Translator.translateJobEditor("READ_INSTRUCTIONS_VIEWER"));
			setContent(pane);
			GenericDialog dialog = (GenericDialog) getGUI();
			// The preferred size is set before pack, so the dialog opens at 400 by 200 and the
			// scroll pane handles longer content.
			dialog.setPreferredSize(new Dimension(400, 200));
			dialog.setLocationRelativeTo(context_.getContainer());
			dialog.pack();
			setVisible(true);
		}// Catch exception if any
		catch (FileNotFoundException fe) {
			System.out.println("File :" + path + " not found.");
		} catch (IOException ie) {
			System.out.println("Can not open File :" + path + ".");
		}

	}
}
