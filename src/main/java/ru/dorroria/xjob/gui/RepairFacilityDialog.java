/*
 * A dialog that shows a job's text in a separate editor bound to a freshly created job. refresh
 * builds a new job from the source job's dictionary and copies the source job's model into it. It
 * then applies the configured editor font and loads the selected text, or the whole buffer when
 * nothing is selected. Close disposes the dialog.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.parser.GSLSyntaxFactory;
import ru.dorroria.xjob.visualizers.text.Editor;
import ru.telbeza.utils.Translator;

public class RepairFacilityDialog extends JDialog {

	private final Editor newEditor_;

	public RepairFacilityDialog(Frame container) {
		super(container);
		this.setCursor(new Cursor(Cursor.TEXT_CURSOR));
		JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pButtons.setBorder(BorderFactory.createEtchedBorder());
		JButton bClose = new JButton(Translator.translateJobEditor("CLOSE"));
		pButtons.add(bClose);
		getContentPane().add(pButtons, BorderLayout.SOUTH);
		setTitle(Translator.translateJobEditor("REPAIR_FACILITY"));
		setSize(new Dimension(700, 400));
		newEditor_ = new Editor(false);
		getContentPane().add(newEditor_, BorderLayout.CENTER);

		bClose.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	public void refresh(Job job) {
		DtDictionary dict = job.getDict();
		Job newjob;
		try {
			// If the new job cannot be created, refresh returns quietly and the editor keeps
			// whatever it showed before.
			newjob = Job.createJob(dict);
		} catch (JobException e) {
			return;
		}
		newEditor_.assignJob(newjob);
		newjob.setJobModel(job.getModel());
		newjob.initPVRMod(true);
		// Family, style and size come from the shared syntax settings, so this editor matches the
		// main editor's font.
		Font new_font = new Font(GSLSyntaxFactory.getInstance().getEditorFontFamily(), GSLSyntaxFactory.getInstance().getEditorFontStyle(), GSLSyntaxFactory.getInstance().getEditorFontSize());
		this.setFont(new_font);
		// Each gutter part may be null, so each is checked before its font is set. The text pane
		// is always set.
		if (newEditor_.getInfo() != null) {
			newEditor_.getInfo().setFont(new_font);
		}
		if (newEditor_.getLine() != null) {
			newEditor_.getLine().setFont(new_font);
		}
		if (newEditor_.getFolding() != null) {
			newEditor_.getFolding().setFont(new_font);
		}
		if (newEditor_.getPatch() != null) {
			newEditor_.getPatch().setFont(new_font);
		}
		newEditor_.getTextPane().setFont(new_font);
		String content;
		// With no selection, the whole highlighted buffer is shown.
		if (job.getBuffer().getSelection() == null) {
			content = job.getBuffer().getHighLightStringBuffer().toString();
		} else {
			content = job.getBuffer().getSelectionStringBuffer().toString();
		}
		newEditor_.setText(content);
	}
}
