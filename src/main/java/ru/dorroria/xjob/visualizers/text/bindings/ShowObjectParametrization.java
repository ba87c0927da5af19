/*
 * Swing action, bound by KeyBindings to Ctrl+P under NAME, that asks the editor's syntax engine to
 * show parametrization for the object at the buffer's current position, given as line index and
 * shift.
 */
package ru.dorroria.xjob.visualizers.text.bindings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.dorroria.xjob.visualizers.text.Editor;
import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.dorroria.xjob.visualizers.text.buffer.Position;

public class ShowObjectParametrization extends AbstractAction
{

  private static final long serialVersionUID = 7950204742102482892L;
  private final Editor editor;
  public static final String NAME = "SHOW_OBJECT_PARAMETRIZAION";

  public ShowObjectParametrization( Editor editor )
  {

    this.editor = editor;

  }

  @Override
  public void actionPerformed( ActionEvent e )
  {
    final Buffer buffer = getBuffer();

    // A missing editor or buffer, or a null current position below, ends the action silently with
    // no message.
    if( buffer == null )
    {
      return;
    }

    Position position = buffer.getCurrentPosition();

    if( position == null )
      return;
    editor.getEngine().showObjectParametrization( position.getLineIndex(), position.getShift() );
  }

  private Buffer getBuffer()
  {
    if( editor == null )
    {
      return null;
    }
    else
    {
      return editor.getBuffer();
    }
  }
}
