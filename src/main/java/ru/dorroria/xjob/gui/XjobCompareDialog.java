/*
 * Lists job files given by setJobFiles and, when Compare is pressed, runs the compare tool from
 * the model's CompareTool property on the first two selected files through OutputConsole.
 * setJobFiles must run before Compare, because the tool is read from the model it stores.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.dorroria.xjob.console.OutputConsole;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.utils.Translator;

/**
 * @brief Select jobs to compare
 *
 */
public class XjobCompareDialog extends JDialog{
	/**
	 * JList allows multiple interval selection by default, which is what lets two files be picked.
	 */
	private final JList<File> job_list = new JList<File>();
	private final DefaultListModel<File> jobListModel = new DefaultListModel<File>();
	/**
	 * Null until setJobFiles runs.
	 */
	private XjobModel xjobModel;

	/**
	 * @brief Ctor
	 * @param parent Parent frame
	 */
	public XjobCompareDialog(final Frame parent){
		super(parent);
		setTitle(Translator.translateJobEditor("COMPARE_TWO_JOBS"));

		job_list.setModel(jobListModel);

		final JPanel paneButton = new JPanel();

		final JButton close = new JButton(Translator.translateJobEditor("CLOSE"));
		close.addActionListener(new ActionListener() {
			@Override public void actionPerformed(final ActionEvent e) {
				setVisible(false);
			}
		} );

		final JButton compare = new JButton(Translator.translateJobEditor("COMPARE"));
		compare.addActionListener(new ActionListener() {
			@Override public void actionPerformed(final ActionEvent e) {
				// The list comes back in increasing index order, so "first" means the file higher
				// in the list, not the one clicked first.
				final List<File> selectedValues = job_list.getSelectedValuesList();
				String first_job = null;
				String second_job = null;

				// With fewer than two selected, the dialog stays open after the message; with more
				// than two, only the first two are used.
				if(selectedValues.size() < 2) {
					JOptionPane.showMessageDialog(null, Translator.translateJobEditor("CHOOSE_TWO_JOBS"));
				} else {
					final File first_file = selectedValues.get(0);
					final File second_file = selectedValues.get(1);

					// A missing file leaves its path null, so no tool starts, but the dialog still
					// hides below.
					if(first_file.exists()) {
						first_job = first_file.getPath();
					} else {
						JOptionPane.showMessageDialog(null, Translator.translateJobEditor("BEFORE_COMPARING") + " " + first_file.getName());
					}

					if(second_file.exists()) {
						second_job = second_file.getPath();
					} else {
						JOptionPane.showMessageDialog(null, Translator.translateJobEditor("BEFORE_COMPARING") + " " + second_file.getName());
					}

					if(first_job != null && second_job != null) {
						try {
							// Runs the tool with the two paths as arguments; the property is cast
							// to String.
							final String [] commandArray = new String[] { (String)xjobModel.getProperty( XjobPropertyType.CompareTool ), first_job, second_job };
							OutputConsole.getInstance().executeCommand(commandArray, false, true);
						}
						catch(final IOException e1) {
							// The translated text is used as a format string filled with both
							// paths, and the exception message is appended after a colon.
							final String message = String.format(Translator.translateJobEditor("CANNOT_OPEN_COMPARE_TOOL"), first_job, second_job) + ":\n" + e1.getMessage();
							OutputConsole.getInstance().addLineToOutput(System.err, message);
						}
					}
					// Reached after every attempt with two or more selections, whether the tool
					// started, a file was missing or launching failed.
					setVisible(false);
				}
			}
		});

		paneButton.add(compare);
		paneButton.add(close);

		final JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		pane.setBorder(null);

		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(job_list);

		pane.add(scrollPane, BorderLayout.CENTER);
		pane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		getContentPane().add(new JLabel(Translator.translateJobEditor("CHOOSE_TWO_JOBS")), BorderLayout.NORTH);
		getContentPane().add(pane, BorderLayout.CENTER);
		getContentPane().add(paneButton, BorderLayout.SOUTH);

		setSize(new Dimension(500, 400));
	}

	/**
	 * @brief Sets job files which can be selected to compare
	 * @param files Files
	 * @param model Job model
	 */
	public void setJobFiles(final List<File> files, final XjobModel model) {
		xjobModel = model;
		// Each call replaces the whole list, so any earlier selection is lost.
		jobListModel.removeAllElements();
		for(final File f:files)
			jobListModel.addElement(f);
	}
}
