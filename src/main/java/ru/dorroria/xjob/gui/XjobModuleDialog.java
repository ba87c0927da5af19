/*
 * Hosts the parameter editor (a VCModule) for one job module in a single shared dialog, swapping
 * it with a placeholder label as the selection changes. Model events register the dialog's
 * visualizer on every added job. Module selection, removal or replacement events on a job, or loop
 * removal, then call setModule, which rebuilds the center of the content pane. In modal mode, undo
 * and redo buttons act on the shown module's job, and a hierarchy listener subscribes to the undo
 * manager only while the dialog is showing. canBeShown gates both setVisible and setModule, so
 * nothing is shown while a plugin with the same title is visible.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.undo.JobUndoEvent;
import ru.dorroria.xjob.job.undo.JobUndoListener;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.JobUndoable;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobModelEvent;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.dorroria.xjob.paramVisual.VCModule;
import ru.telbeza.utils.Translator;

public class XjobModuleDialog extends JDialog {

	private static final long serialVersionUID = 5551141607968120318L;
	private static final int BUTTONS_PANEL_HEIGHT = 40;

	/**
	 * Set only by initInstance, so getInstance returns null before the first call; each call
	 * builds a new dialog that adds a new listener and visualizer to the model.
	 */
	private static XjobModuleDialog instance = null;

	public static void initInstance(JFrame frame, boolean modal, XjobModel model) {
		instance = new XjobModuleDialog(frame, modal, model);
	}

	public static XjobModuleDialog getInstance() {
		return instance;
	}

	private final XjobModel model;
	private VCModule component;
	private final JButton bUndo = new JButton(Translator.translateJobEditor("UNDO"));
	private final JButton bRedo = new JButton(Translator.translateJobEditor("REDO"));
	private final JLabel lEmptyView = new JLabel(Translator.translateJobEditor("SELECT_PARAMETERIZATION_MODULE"));
	/**
	 * Registered on each job through Job_Added and on the parent loop of a shown module; every
	 * event is ignored while the dialog is hidden.
	 */
	private final JobVisualizer visualizer = new JobVisualizer() {

		@Override
		public void update(JobEvent event) {
			if (!isVisible())
				return;

			switch (event.getType()) {
			case Modules_Selected:
				// The event data is a collection of instructions, and JobUtilities.chooseModule
				// picks from it the module to show.
				setModule(JobUtilities.chooseModule((Collection<JobInstruction>) (event.getData())));
				break;
			case Module_Removed:
				// Compared by identity, so the view falls back to the placeholder only when the
				// removed module is the one on display.
				if (component != null && component.getJobModule() == event.getData())
					setModule(null);
				break;
			case Module_Replaced:
				// The data is an array whose element at index 1 is compared with the shown module.
				if (component != null && component.getJobModule() == ((Object[]) event.getData())[1])
					setModule(null);
				break;
			case Loop_Removed:
				// Loop events arrive because setModule adds this visualizer to the shown module's
				// parent loop.
				if (component != null && ((JobLoop) (event.getData())).getModules().contains(component.getJobModule()))
					setModule(null);
				break;
			}
		}
	};

	private XjobModuleDialog(Frame frame, boolean modal, XjobModel model) {
		super(frame, Translator.translateJobEditor("MODULE_PARAMETERIZATION"), modal);
		this.model = model;
		this.model.addListener(new XjobModelListener());
		this.model.addVisualizer(visualizer);
		this.lEmptyView.setHorizontalAlignment(JLabel.CENTER);
		this.lEmptyView.setForeground(Color.blue);

		JButton bClose = new JButton(Translator.translateJobEditor("CLOSE"));
		bClose.setFocusPainted(false);
		bClose.setToolTipText("Close window");
		bClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				setVisible(false);
			}
		});
		// A non-modal dialog gets only the Close button and no VisibleChangeListener.
		if (modal) {
			bUndo.setIcon(JobEditorResourceManager.UNDO_ICON_16);
			bUndo.setFocusPainted(false);
			bUndo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// getJob returns null when no module is shown; after undoing, validation is
					// re-run so the editor reflects the restored values.
					JobUndoManager.getInstance().undo(getJob());
					if (component != null) {
						component.checkParamsValidation(false);
					}
				}
			});
			bRedo.setIcon(JobEditorResourceManager.REDO_ICON_16);
			bRedo.setFocusPainted(false);
			bRedo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					JobUndoManager.getInstance().redo(getJob());
					if (component != null) {
						component.checkParamsValidation(false);
					}
				}
			});
			this.addHierarchyListener(new VisibleChangeListener());
		}

		Box boxControlButtons = new Box(BoxLayout.X_AXIS);
		boxControlButtons.setBorder(BorderFactory.createEtchedBorder());
		// Preferred, minimum and maximum heights are all 40, which keeps the button strip at a
		// fixed height at any window size.
		boxControlButtons.setPreferredSize(new Dimension(10, BUTTONS_PANEL_HEIGHT));
		boxControlButtons.setMaximumSize(new Dimension(Integer.MAX_VALUE, BUTTONS_PANEL_HEIGHT));
		boxControlButtons.setMinimumSize(new Dimension(10, BUTTONS_PANEL_HEIGHT));
		if (modal) {
			boxControlButtons.add(Box.createHorizontalStrut(10));
			boxControlButtons.add(bUndo);
			boxControlButtons.add(Box.createHorizontalStrut(10));
			boxControlButtons.add(bRedo);
		}
		// The glue pushes Close to the right edge while Undo and Redo stay on the left.
		boxControlButtons.add(Box.createHorizontalGlue());
		boxControlButtons.add(Box.createHorizontalStrut(10));
		boxControlButtons.add(bClose);
		boxControlButtons.add(Box.createHorizontalStrut(10));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(boxControlButtons, BorderLayout.SOUTH);
		setSize(new Dimension(1020, 1200));
		// Hiding instead of disposing keeps the single instance usable after the window's close
		// button is pressed.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		// Keyboard shortcuts: Escape closes, Home/End scroll the module view
		getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		getRootPane().getActionMap().put("close", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "topScroll");
		getRootPane().getActionMap().put("topScroll", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (component != null)
					component.scrollToTheTop();
			}
		});
		getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "bottomScroll");
		getRootPane().getActionMap().put("bottomScroll", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (component != null)
					component.scrollToTheBottom();
			}
		});
	}

	/**
	 * Showing is refused when canBeShown is false, but hiding always goes through; toFront and
	 * validation run in both cases.
	 */
	public void setVisible(boolean visible) {
		if (visible && !canBeShown())
			return;
		super.setVisible(visible);
		toFront();
		checkParamsValidation();
	}

	/**
	 * When the requested module is already shown, the existing component is only re-attached if it
	 * has left the content pane. Otherwise the current child (component or placeholder) is removed
	 * before the new one is added.
	 */
	public void setModule(JobModule module) {
		if (!canBeShown())
			return;

		if (component != null && module == component.getJobModule()) {
			if (component.getParent() != getContentPane()) {
				getContentPane().add(component, BorderLayout.CENTER);
			}
			return;
		}

		if (component != null)
			getContentPane().remove(component);
		else
			getContentPane().remove(this.lEmptyView);

		component = null;
		if (module != null) {
			// Registering on the parent loop lets Loop_Removed reach this dialog.
			if (module.getParent() != null && module.getParent() instanceof JobLoop) {
				((JobLoop) module.getParent()).addVisualizer(this.visualizer);
			}
			// Reuses a VCModule already registered as one of the module's visualizers and creates
			// a new one only if there is none.
			for (JobVisualizer visualizer : module.getVisualizers()) {
				if (visualizer instanceof VCModule) {
					component = (VCModule) visualizer;
					break;
				}
			}
			if (component == null)
				component = new VCModule(module);

			this.component.checkParamsValidation(false);
			getContentPane().add(component, BorderLayout.CENTER);
		} else
			getContentPane().add(this.lEmptyView, BorderLayout.CENTER);
		// Needed after swapping the center child so the layout and display update.
		validate();
		repaint();
	}

	public void checkParamsValidation() {
		if (this.component != null) {
			this.component.checkParamsValidation(false);
		}
	}

	// The dialog stays hidden while the plugin view with the same title is visible
	public boolean canBeShown() {
		// Applies only when there is a current job; the first plugin whose name equals the
		// translated dialog title decides, and with no match the answer is true.
		if (model != null && model.getCurrentJob() != null)
			for (XjobPlugin plugin : model.getPlugins())
				if (plugin.getName().equals(Translator.translateJobEditor("MODULE_PARAMETERIZATION")))
					return !plugin.isVisible();
		return true;
	}

	private Job getJob() {
		JobModule module = getModule();
		if (module == null) {
			return null;
		}
		return module.getJob();
	}

	private JobModule getModule() {
		if (component == null) {
			return null;
		}
		return component.getJobModule();
	}

	/**
	 * Keeps the visualizer attached to every job as jobs are added or removed. When the current
	 * job changes, shows the module chosen from its selected instructions, or the placeholder when
	 * there is no current job.
	 */
	private class XjobModelListener implements ru.dorroria.xjob.main.XjobModelListener {

		@Override
		public void xjobModelActionPerformed(XjobModelEvent event) {
			switch (event.getType()) {
			case Job_Added:
				((Job) event.getData()).addVisualizer(visualizer);
				break;
			case Job_Removed:
				((Job) event.getData()).removeVisualizer(visualizer);
				break;
			case Current_Job_Changed:
				Job job = model.getCurrentJob();
				if (job != null)
					setModule(JobUtilities.chooseModule(JobUtilities.getSelectedInstructions(job)));
				else
					setModule(null);
				break;
			}
		}
	}

	private class VisibleChangeListener implements HierarchyListener, JobUndoListener {

		private JobUndoable command;

		public void hierarchyChanged(HierarchyEvent event) {
			// Only SHOWING_CHANGED matters; other hierarchy changes are ignored.
			if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0)
				return;

			if (XjobModuleDialog.this.isShowing()) {
				if (component != null) {
					component.checkParamsValidation(false);
				}
				// Records the job's current command as a baseline and starts with both buttons
				// disabled. AfterUndo then turns Undo off once the current command is back at this
				// baseline.
				this.command = JobUndoManager.getInstance().getCurrentCommand(getJob());
				bUndo.setEnabled(false);
				bRedo.setEnabled(false);
				JobUndoManager.getInstance().addListener(this);
			} else {
				// Adding on show and removing on hide keeps exactly one subscription while
				// visible.
				JobUndoManager.getInstance().removeListener(this);
			}
		}

		@Override
		public void undoActionPerformed(JobUndoEvent event) {
			// Events from jobs other than the shown module's are ignored.
			if (event.getJob() != getJob())
				return;
			switch (event.getType()) {
			case Commit:
				bUndo.setEnabled(true);
				bRedo.setEnabled(false);
				break;
			case AfterUndo:
				JobUndoable command = JobUndoManager.getInstance().getCurrentCommand(event.getJob());
				// Example: the dialog opens with C0 current; committing C1 enables Undo. Undoing
				// makes C0 current again, which equals the baseline, so Undo is disabled and Redo
				// enabled.
				bUndo.setEnabled(this.command != command && JobUndoManager.getInstance().canUndo(event.getJob()));
				bRedo.setEnabled(true);
				break;
			case AfterRedo:
				bUndo.setEnabled(true);
				bRedo.setEnabled(JobUndoManager.getInstance().canRedo(event.getJob()));
				break;
			}
		}
	}
}
