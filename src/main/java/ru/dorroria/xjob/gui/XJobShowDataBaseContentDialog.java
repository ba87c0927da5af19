/*
 * A read-only viewer for a data item's parameters. When the item is parameter-set data, its
 * parameter set is turned into a config and shown in a non-editable config editor inside a dialog
 * that offers only Cancel. For any other kind of data, only an informational message box appears.
 */
package ru.dorroria.xjob.gui;

import java.awt.Container;

import javax.swing.JOptionPane;

import ru.dorroria.xjob.main.XJobContext;
import ru.dorroria.xjob.main.Xjob;
import ru.telbeza.core.business.model.GeoData;
import ru.telbeza.core.business.model.ParameterSetData;
import ru.telbeza.core.foundation.common.config.ConfigI;
import ru.telbeza.core.foundation.component.configeditor.ConfigEditor;
import ru.telbeza.core.foundation.component.genericdialog.GenericDialog;
import ru.telbeza.core.foundation.component.genericdialog.SimpleDialog;
import ru.telbeza.utils.Translator;

public class XJobShowDataBaseContentDialog extends SimpleDialog {

	private final XJobContext context_ = Xjob.getXjobContext();
	private final GeoData geoData_;

	public XJobShowDataBaseContentDialog(Container parent, boolean initialize, boolean modal, GeoData geoData) {
		super(parent, initialize, modal);
		geoData_ = geoData;
	}

	public void showDialog() {
		if (geoData_ instanceof ParameterSetData) {
			ConfigI cfg = ((ParameterSetData) geoData_).getParameterSet().asConfig();
			ConfigEditor cfe = new ConfigEditor(context_.getContainer());
			// Editing and direct edition are both turned off, so the config can be viewed but not
			// changed.
			cfe.allowEdition(false);
			cfe.setDirectEditionMode(false);
			cfe.setConfig(cfg);
			cfe.setVisible(true);
			setVisibleActions(new String[]{"Cancel"});
			setTitle(Translator.translateJobEditor("PARAMETERS_VIEWER") + " : " + geoData_.getDataName());
			setContent(cfe.getGUI());
			// The dialog is centred on the application container and packed after the content is
			// set, so its size fits the editor.
			GenericDialog dialog = (GenericDialog) getGUI();
			dialog.setLocationRelativeTo(context_.getContainer());
			dialog.pack();
			setVisible(true);
		} else {
			JOptionPane.showMessageDialog(context_.getContainer(), Translator.translateJobEditor("AVAILABLE_3D_GRID"));
		}
	}
}
