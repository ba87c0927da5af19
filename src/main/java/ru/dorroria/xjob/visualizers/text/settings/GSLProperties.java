/*
 * Settings page with a single checkbox bound to the factory's "ShowModuleDescription" property.
 * Its action takes the checkbox state from the property when built. On each click it writes the
 * new state back and hands the factory's whole property set to the current job's buffer.
 */
package ru.dorroria.xjob.visualizers.text.settings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import ru.dorroria.xjob.visualizers.text.TextViewFactory;
import ru.telbeza.utils.Translator;

public class GSLProperties
	extends JPanel
{
    private static final long serialVersionUID = -2022808032720725327L;

    public static final String TITLE = "GSL";

	private final TextViewFactory factory;

	public GSLProperties( final TextViewFactory factory )
	{
		this.factory = factory;

		final JPanel properties = new JPanel( new GridBagLayout() );
		properties.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
		// Column 0, row 0, with horizontal weight 1 so the checkbox spans the width, anchored west
		// with an 8-pixel top inset.
		properties.add( new JCheckBox( new ShowModuleDescriptionAction() ), new GridBagConstraints( 0, 0, 1, 1, 1.0,
			0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 8, 0, 0, 0 ), 0 , 0 ) );

		setBorder( BorderFactory.createEtchedBorder() );
		setLayout( new BorderLayout() );
		// Placing the inner panel at NORTH keeps the checkbox at the top instead of stretching it
		// over the whole page.
		add( properties, BorderLayout.NORTH );
	}

	private class ShowModuleDescriptionAction
		extends AbstractAction
	{
        private static final long serialVersionUID = -8380114594537831008L;

        ShowModuleDescriptionAction()
		{
		    putValue(Action.NAME, Translator.translateJobEditor("ADD_THE_OPTION"));
		    // SELECTED_KEY sets the checkbox's initial checked state from the stored property.
		    putValue( Action.SELECTED_KEY, Boolean.valueOf( factory.getProperty( "ShowModuleDescription" ) ) );
		}

		public void actionPerformed( final ActionEvent event )
		{
			factory.setProperty( "ShowModuleDescription", ( ( JCheckBox )event.getSource() ).isSelected() );
			// After the property is stored, the full property set goes to the current job's buffer
			// so the change reaches the open editor.
			factory.getModel().getCurrentJob().getBuffer().changeEditorProperty( factory.getProperties() );
		}
	}
}
