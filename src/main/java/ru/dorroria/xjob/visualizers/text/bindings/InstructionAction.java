/*
 * Swing action that inspects the syntax object at the start of the editor's selection and opens a
 * content dialog for it. For a JobParameter it walks up to the nearest JobValue, requires that
 * value's definition to be a database parameter, fetches its content and shows it in a
 * database-content dialog; for a READ instruction it shows a READ-content dialog directly. Other
 * object kinds, and a parameter with no enclosing value, produce neither a dialog nor a message.
 */
package ru.dorroria.xjob.visualizers.text.bindings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import ru.dorroria.dict.DtParDataBase;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.util.DataBaseUtil;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.gui.XJobShowDataBaseContentDialog;
import ru.dorroria.xjob.gui.XJobShowReadContentDialog;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.main.XJobContext;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.parser.GSLSyntaxEngine;
import ru.dorroria.xjob.visualizers.text.Editor;
import ru.dorroria.xjob.visualizers.text.buffer.Position;
import ru.telbeza.core.business.model.GeoData;
import ru.telbeza.utils.Translator;

/*
 * Показ содержимого параметра базы данных или инструкции READ под курсором
 */
public class InstructionAction extends AbstractAction
{

  private final Editor editor;

  public InstructionAction( Editor editor )
  {
    this.editor = editor;
  }

  @Override
  public void actionPerformed( ActionEvent event )
  {
    showContentAction( event );
  }

  private void showContentAction( ActionEvent event )
  {

    GSLSyntaxEngine eng = editor.getEngine();
    XJobContext context = Xjob.getXjobContext();

    // The lookup uses the selection start, not its end, so in a multi-line selection the first
    // line and its begin shift decide which object is inspected.
    int lIx = editor.getBuffer().getSelectionStartLineIndex();
    Position pos = editor.getBuffer().getSelection().getBegin();
    int shift = pos.getShift();

    JobObject jobObj = eng.getJobObject( lIx, shift );

    JobValue jobVal = null;
    JobObject jo = jobObj;
    if( jobObj instanceof JobParameter )
    {

      // nearest enclosing value
      do
      {

        // The walk starts at the parameter itself and follows getParent until a JobValue is found
        // or the chain ends at null.
        if( jo instanceof JobValue )
        {
          jobVal = (JobValue) jo;
          break;
        }
        jo = jo.getParent();

      }
      while( jo != null );

      if( jobVal == null )
      {
        return;
      }

      DtParameter dtObj = (DtParameter) jobVal.getDtObject();

      // Parameters whose definition is not a database parameter get a translated message box and
      // no content lookup.
      if( !( dtObj instanceof DtParDataBase ) )
      {
        JOptionPane.showMessageDialog( context.getContainer(), Translator.translateJobEditor( "SHOW_CONTENT_DB_AVAILABLE" ) );

        return;
      }
      GeoData content = DataBaseUtil.getContent( DtParDataBase.DataBaseIdentifiers.XPS_V, jobVal );
      // A null result means no content was found for this value; the message fills in the
      // parameter's value and the project name.
      if( content == null )
      {
        JOptionPane.showMessageDialog( context.getContainer(),
            String.format( Translator.translateJobEditor( "NO_DATA_DB_VERSION" ), ( (JobParameter) jobVal ).getValue(), Util.getProjectName() ) );
        return;
      }
      XJobShowDataBaseContentDialog dialog = new XJobShowDataBaseContentDialog( context.getContainer(), true, false, content );
      dialog.showDialog();
    }
    else if( jobObj instanceof JobREADInstruction )
    {
      JobREADInstruction readInstr = (JobREADInstruction) jobObj;
      XJobShowReadContentDialog dialog = new XJobShowReadContentDialog( context.getContainer(), true, false, readInstr );
      dialog.showDialog();
    }
  }
}
