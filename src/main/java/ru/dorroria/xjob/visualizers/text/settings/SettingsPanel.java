/*
 * Tabbed settings container holding the GSL page and the text page, each built with the same
 * factory, with a 2-pixel empty border around the tabs.
 */
package ru.dorroria.xjob.visualizers.text.settings;

import javax.swing.BorderFactory;

import net.infonode.tabbedpanel.TabbedPanel;
import net.infonode.tabbedpanel.titledtab.TitledTab;

import ru.dorroria.xjob.visualizers.text.TextViewFactory;

public class SettingsPanel
	extends TabbedPanel
{
    private static final long serialVersionUID = 2226914102214224980L;

    public SettingsPanel( final TextViewFactory factory )
	{
		setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
		addTab( new TitledTab( GSLProperties.TITLE, null, new GSLProperties( factory ), null ) );
        addTab( new TitledTab( TextProperties.TITLE, null, new TextProperties( factory ), null ) );
	}
}
