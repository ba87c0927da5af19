/*
 * Swing action that shows external help for the module selected in the editor's job. It takes the
 * first entry from JobUtilities.getSelectedModules, and stops if that entry is null. Otherwise it
 * forwards the module to the job's help view through viewExternalHelp.
 */
package ru.dorroria.xjob.visualizers.text.bindings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.visualizers.text.Editor;

/*
 * Вызов контекстной подсказки из редактора
 */
public class HelpAction extends AbstractAction
{

	private static final long serialVersionUID = 9061604941941705696L;
	private final Editor editor;

	public HelpAction(Editor editor)
	{
		this.editor = editor;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		JobModule mod;
		try
		{
			// Only the first selected module is used. Any exception raised during the lookup or
			// the help call is caught and ignored, so the action then does nothing.
			mod = JobUtilities.getSelectedModules( editor.getJob() ).get(0);
			if( mod == null )
				return;
			// Without a help view for the job the action ends quietly.
			if( Xjob.getXjob( editor.getJob() ).getHelpView( editor.getJob() ) != null )
				Xjob.getXjob( editor.getJob() ).getHelpView( editor.getJob() ).viewExternalHelp( mod );
		}
		catch( Exception e )
		{
		}
	}
}
