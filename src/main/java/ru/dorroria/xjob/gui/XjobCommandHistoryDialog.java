/*
 * Shows a read-only HTML pane that the user log writes into; setJob fills it with the job's module
 * version identifiers and its command history from the undo manager. The send action saves the
 * pane's HTML to a temp file, may also write the job's patch names to a second temp file, and
 * passes these paths to Xjob.fatalError. The job file path that setJob collects goes with them.
 * setJob should therefore run before send, or no job file or patch file is included.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.PVRMod;
import ru.dorroria.xjob.job.log.DocumentAppender;
import ru.dorroria.xjob.job.log.Log;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.telbeza.utils.Translator;

/**
 * @brief Dialog which shows command history and lets the user send it.
 *
 */
public class XjobCommandHistoryDialog extends JDialog{
	/**
	 * This pane is set as the component of the "userAppender" document appender, so Log.user
	 * messages show here, and send reads its HTML back with getText.
	 */
	private final JTextPane text = new JTextPane();
	/**
	 * Holds the paths handed to fatalError: setJob adds the job file, and each send adds the patch
	 * and history paths. Nothing in this class removes entries.
	 */
	List<String> args = new ArrayList<>();
	/**
	 * Null until setJob runs; while null, send skips the patch file.
	 */
	private Job job_;

	/**
	 * @brief Ctor
	 * @param parent Parent frame
	 */
	public XjobCommandHistoryDialog(final Frame parent){
		super(parent);
		setTitle(Translator.translateJobEditor("COMMAND_HISTORY"));

		final JPanel paneButton = new JPanel();

		final JButton close = new JButton(Translator.translateJobEditor("CLOSE"));
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setVisible(false);
			}
		} );

		final JButton send = new JButton(Translator.translateJobEditor("SEND"));
		send.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				//create temp file with command history and pass its name to fatalError
				final String user = System.getProperty("user.name");
				String pid = ManagementFactory.getRuntimeMXBean().getName();
				// On some systems pid has form "2145@hostname", so get only first part.
				int at = pid.indexOf('@');
				// indexOf returns -1 when there is no '@', and 0 when it is the first character;
				// in both cases the whole name is kept.
				if (at > 0)
					pid = pid.substring(0, at);
				String tmpDirName = System.getProperty("java.io.tmpdir");
				// For user "dev" and pid "2145" this gives <tmpdir>/command-history-dev-2145.html,
				// so users and processes do not share a file.
				final String commandHistoryFilePath = tmpDirName + File.separator + "command-history-" + user + "-" + pid + ".html";
				final File file = new File(commandHistoryFilePath);
				// The file is removed only when the JVM exits normally, so it still exists while
				// fatalError uses it.
				file.deleteOnExit();
				try {
					final FileWriter fw = new FileWriter(file);
					// With the text/html content type, getText returns HTML markup rather than
					// plain text.
					fw.write(text.getText());
					fw.close();
				} catch (IOException e1) {
					// On a write failure only the stack trace is printed, and the path is still
					// added to args below.
					e1.printStackTrace();
				}
				if(job_ != null){
					final Set<JobPatch> jobPath = PVRMod.getPVRModPatches(job_);
					// The name is fixed and not per user or pid, so each send overwrites it.
					final File patchFile = new File(tmpDirName + File.separator + "geovation_mod");

					// If the patch set is null nothing is written, but the path is still added at
					// the next step.
					if(jobPath != null){
						try{
							final FileWriter fw = new FileWriter(patchFile);
							for(final JobPatch jp : jobPath)
							 	fw.write(jp.getName() + "\n");
							fw.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					args.add(patchFile.getPath());
				}
				args.add(commandHistoryFilePath);
				Xjob.fatalError(null, null, false, args.toArray(new String[0]), false, "");
			}
		});

		paneButton.add(send);
		paneButton.add(close);

		text.setEditable(false);
		text.setContentType("text/html");
		text.setMinimumSize(new Dimension(10, 10));

		((DocumentAppender)Log.user.getAppender("userAppender")).setComponent(text);

		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(text);
		scrollPane.setBorder(BorderFactory.createEtchedBorder());

		final JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		pane.setBorder(null);
		pane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		pane.add(scrollPane, BorderLayout.CENTER);

		getContentPane().add(pane, BorderLayout.CENTER);
		getContentPane().add(paneButton, BorderLayout.SOUTH);
		setSize(new Dimension(500, 400));
	}

	/**
	 * @brief Sets the job whose versions and command history are shown
	 * @param job Job
	 */
	public void setJob(final Job job) {
		// Stored for the send action, which looks up PVR patches for this job.
		job_ = job;
		final XjobModel model = XjobModel.getCreatedInstance();
		// A null result adds no job file path to args.
		File f = model.getFile(job_);
		if( f != null )
			args.add(f.getPath());

		setTitle(Translator.translateJobEditor("COMMAND_HISTORY_FOR_JOB") + " " + model.getCurrentName());

		Map<String, String> version = job.getVersions();
	    StringBuilder help = new StringBuilder("<html><body><b><u>")
	    	.append(Translator.translateJobEditor("PERFORCE_IDENT_FOR_MODULES")).append(":").append("</u></b>").append("\n");


	    // Two iterators walk the keys and values of the same unchanged map in step, so each key is
	    // paired with its own value and each pair becomes one list item.
	    Iterator<String> itKey = version.keySet().iterator();
	    Iterator<String> itValue = version.values().iterator();
	    help.append("<ul>\n");
	    while(itKey.hasNext()) {
		   help
		   	.append("<li>")
		   	.append(itKey.next())
		   	.append(" : ").append(itValue.next())
		   	.append("\n");
	    }
	    help.append("</ul>\n");
	    help.append("<b><u>");
	    help.append(Translator.translateJobEditor("COMMAND_HISTORY_OF_THE_JOB"));
	    help.append(":");
	    help.append("</u></b>");
	    help.append("\n");
	    // The undo manager's history text is inserted into the HTML as is.
	    help.append("<div>").append(JobUndoManager.getInstance().getHistoryCommand(job)).append("</div>");
	    help.append("</body></html>");

		// Writing through Log.user sends this HTML to the appender bound to the pane, which is how
		// it appears in the dialog.
		Log.user.info(help.toString());
	}
}
