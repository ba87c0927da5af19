/*
 * Wraps a patch-management component's GUI in a modal dialog with Cancel, Apply and Save As
 * buttons. Because the dialog is modal, showDialog blocks in setVisible(true) and then returns
 * whatever list the closing button stored. Apply copies the node table's rows and Cancel takes the
 * component's default list. Save As writes the node table's rows to a text file through
 * savePatchList and leaves the dialog open.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import ru.telbeza.core.component.patchmanagement.AbstractModuleVersionTable;
import ru.telbeza.core.component.patchmanagement.ModuleVersion;
import ru.telbeza.core.component.patchmanagement.ModuleVersionTable;
import ru.telbeza.core.component.patchmanagement.ModuleVersionTableModel;
import ru.telbeza.core.component.patchmanagement.PatchManagementComponent;
import ru.telbeza.core.component.patchmanagement.PatchManagementGUI;
import ru.telbeza.toolkit.gui.palette.management.PVRFileChooser;
import ru.telbeza.utils.Translator;

@SuppressWarnings("serial")
class XjobPatchManagementDialog extends JDialog {

	/**
	 * Exposed through getBCancel so callers can reach the button.
	 */
	private final JButton bCancel = new JButton("Cancel");
	private final PatchManagementComponent patchManagementComponent;
	/**
	 * Returned by showDialog; it stays null until a button sets it and keeps its value between
	 * calls.
	 */
	private List<ModuleVersion> myModuleversionList;

	XjobPatchManagementDialog(final Frame frame,
			final PatchManagementComponent patchManagementComponent) {
		super(frame, true);

		this.patchManagementComponent = patchManagementComponent;

		final JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pButtons.setBorder(BorderFactory.createEtchedBorder());
		pButtons.add(bCancel);
		pButtons.add(Box.createHorizontalStrut(5));
		final JButton bApply = new JButton(Translator.translate("APPLY"));
		pButtons.add(bApply);
		pButtons.add(Box.createHorizontalStrut(5));
		final JButton bSave = new JButton(Translator.translate("SAVE_AS"));
		pButtons.add(bSave);

		getContentPane().add(
				patchManagementComponent.getGUI(),
				BorderLayout.CENTER);
		getContentPane().add(pButtons, BorderLayout.SOUTH);

		this.setTitle(Translator.translate("PVR_JOBEDITOR_PATCH_MANAGEMENT"));
		this.setSize(1000, 1000);

		bCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
					// Cancel returns the component's default module versions, not null.
					myModuleversionList = patchManagementComponent
							.getMyDefaultNodeMVS();
					setVisible(false);
			}
		});

		bApply.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {

				final ModuleVersionTable nodeTable = ((PatchManagementGUI) patchManagementComponent
						.getGUI()).getNode();

				// Rows are read from the node table of the component's GUI, whose model is cast to
				// ModuleVersionTableModel.
				final ModuleVersionTableModel mvtm = (ModuleVersionTableModel) nodeTable.getModel();

				// With an empty table, Apply does nothing and the dialog stays open.
				if(mvtm.getRowCount()<=0)
					return;

				// A new list is built on each Apply, holding the rows in table order.
				myModuleversionList = new ArrayList<ModuleVersion>(
						mvtm.getRowCount());
				for (int i = 0; i < mvtm.getRowCount(); i++) {
					final ModuleVersion mv = mvtm.get(i);
					myModuleversionList.add(mv);

				}


				setVisible(false);
			}
		});

		bSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

				final ModuleVersionTable nodeTable = ((PatchManagementGUI) patchManagementComponent
						.getGUI()).getNode();

				final JFileChooser fc = PVRFileChooser.createPVRFileChooser();
				final int returnVal = fc.showOpenDialog(getOwner());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					final File file = fc.getSelectedFile();
					// The selected file is split into its parent directory and name, which
					// savePatchList joins again.
					savePatchList(
							(PatchManagementGUI) patchManagementComponent
									.getGUI(), nodeTable,
							file.getParentFile(), file.getName());

				} else {
					System.out.println("Save As command cancelled by user.");
				}


				((PatchManagementGUI) patchManagementComponent
						.getGUI()).getNode();

			}


		});

	}

	/**
	 * Writes one line per table row, "** PATCH label" or "** UNPATCH label" depending on
	 * isUnpatch. For example, an unpatch row labelled X gives "** UNPATCH X". An empty table shows
	 * a message, and the file is still created with no lines.
	 */
	public static void savePatchList(PatchManagementGUI device, AbstractModuleVersionTable selected,
			File directoryFile, final String filename) {
		try {
			final FileWriter saveFile = new FileWriter(directoryFile.getAbsolutePath() + File.separator + filename);
			final ModuleVersionTableModel mvtm = (ModuleVersionTableModel) selected.getModel();


			if(mvtm.getRowCount()<=0) {
				JOptionPane.showMessageDialog(device,
						Translator.translate("NO_PATCH_LIST_SAVE_FOR")+ " " + filename + " " + Translator.translate("TAB"));
			}
			final BufferedWriter buffWriter = new BufferedWriter(saveFile);
			for (int i = 0; i < mvtm.getRowCount(); i++) {

				final ModuleVersion mv = mvtm.get(i);

				if(!mv.isUnpatch())
					buffWriter.append("** PATCH " + mv.getLabel());
				else
					buffWriter.append("** UNPATCH " + mv.getLabel());

				buffWriter.newLine();
			}

			buffWriter.close();
			saveFile.close();
		} catch (IOException ie) {
			// An IOException is only printed, so the caller gets no sign that the save failed.
			System.out.println("Can not save file in  " + directoryFile);
		}
	}

	public List<ModuleVersion> showDialog() {
		setVisible(true);

		return myModuleversionList;
	}

	public JButton getBCancel() {
		return bCancel;
	}

}
