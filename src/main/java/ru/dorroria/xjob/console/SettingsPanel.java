/*
 * Shows two checkboxes bound to the DuplicateOutput and DisplayAllCommand console properties. Each
 * checkbox takes its label and starting state from its Action. A click writes the new state back
 * through setProperty, which fires the listeners OutputConsole uses to re-read its flags.
 */
package ru.dorroria.xjob.console;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import ru.telbeza.utils.Translator;

public class SettingsPanel extends JPanel {

  private static final long serialVersionUID = -1832407149823338168L;

  private final ConsoleProperties properties;

  private class DuplicateOutputAction extends AbstractAction {
    private static final long serialVersionUID = -8380114594537831008L;

    DuplicateOutputAction() {
      putValue(NAME, Translator.translateJobEditor("DUPLICATE_OUTPUT"));
      // Reading the property here also stores its default, and a null value becomes false.
      putValue(SELECTED_KEY, Boolean.valueOf(properties.getProperty("DuplicateOutput")));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The cast holds because this action is attached only to a JCheckBox in the constructor.
      properties.setProperty("DuplicateOutput", ((JCheckBox) e.getSource()).isSelected());
    }
  }

  private class DisplayAllCommandAction extends AbstractAction {
    private static final long serialVersionUID = 4353800369733007292L;

    DisplayAllCommandAction() {
      putValue(NAME, Translator.translateJobEditor("DISPLAY_ALL_COMMAND"));
      putValue(SELECTED_KEY, Boolean.valueOf(properties.getProperty("DisplayAllCommand")));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      properties.setProperty("DisplayAllCommand", ((JCheckBox) e.getSource()).isSelected());
    }
  }

  SettingsPanel(ConsoleProperties properties) {
    super();
    setName(Translator.translateJobEditor("OUTPUT_CONSOLE"));
    // Must be set before the actions are built, since their constructors read it.
    this.properties = properties;

    JPanel additionalPropertiesPanel = new JPanel(new GridBagLayout());
    additionalPropertiesPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

    // Column 0, row 0, horizontal weight 1 with horizontal fill, left-anchored with an 8-pixel top
    // gap. The second checkbox uses row 1 with the same settings.
    additionalPropertiesPanel.add(new JCheckBox(new DuplicateOutputAction()),
        new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(8, 0, 0, 0), 0, 0));

    additionalPropertiesPanel.add(new JCheckBox(new DisplayAllCommandAction()),
        new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(8, 0, 0, 0), 0, 0));

    setBorder(BorderFactory.createEtchedBorder());
    setLayout(new BorderLayout());

    // Placed NORTH so the checkboxes keep their height at the top.
    add(additionalPropertiesPanel, BorderLayout.NORTH);
  }

}
