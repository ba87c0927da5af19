/*
 * Swing action for the Enter key in the text editor. It inserts a line separator followed by an
 * indent of a fixed width, chosen when the action is built. If there is a selection, the separator
 * and indent replace it. The caret then moves to the start of the indent on the new line. All
 * edits go into one BufferModsContainer, which is sent out in a single Lines_Changed event before
 * the caret moves. On a collapsed line the action only expands it and edits nothing.
 */
package ru.dorroria.xjob.visualizers.text.bindings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.dorroria.util.Util;
import ru.dorroria.xjob.visualizers.text.Editor;
import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.dorroria.xjob.visualizers.text.buffer.BufferModsContainer;
import ru.dorroria.xjob.visualizers.text.buffer.Line;
import ru.dorroria.xjob.visualizers.text.buffer.Position;
import ru.dorroria.xjob.visualizers.text.buffer.Selection;
import ru.dorroria.xjob.visualizers.text.buffer.TextBufferEvent;

public class NewLineAction extends AbstractAction
{
  //~ Static fields ------------------------------------------------------

  private static final long serialVersionUID = -1860373245997672910L;
  /**
   * Falls back to "\n" when the system property is absent.
   */
  private static final String LINE_SEPARATOR = System.getProperty( "line.separator", "\n" );

  //~ Instance fields --------------------------------------------------------

  private final int shift;

  /* line separator followed by the indent */
  private final String string;

  /* owner */
  private final Editor editor;

  //~ Constructors -----------------------------------------------------------

  /**
   * Создается экшн
   *
   * @param  editor the editor
   * @param  shift сдвиг строки ввода на shift позиций вправо
   */
  NewLineAction( Editor editor, int shift )
  {
    if( editor == null )
      throw new NullPointerException();

    // Rejects a negative shift, so the indent length and the caret column are never below zero.
    if( shift < 0 )
      throw new IllegalStateException( "Shift is less than zero." );

    this.editor = editor;
    this.shift = shift;
    // Built once, so each press inserts the same text; for example, shift 4 gives the separator
    // plus Util.getEmptyString(4).
    this.string = LINE_SEPARATOR + Util.getEmptyString( shift );
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * {@inheritDoc }
   */
  @Override
  public void actionPerformed( ActionEvent event )
  {
    Buffer buffer = getBuffer();

    // With no buffer in the editor there is nothing to edit.
    if( buffer == null )
      return;

    BufferModsContainer mods = new BufferModsContainer( buffer );

    Position oldPosition = getPosition();

    // case line is collapsed
    {
      Line line = getLine( oldPosition );
      // Enter on a collapsed line only expands that line; no text is inserted and no event is
      // sent.
      if( line.isCollapsed() )

      {
        buffer.expand( oldPosition.getLineIndex() );
        return;
      }
    }

    Selection selection = getSelection();
    if( ( selection != null ) && selection.hasSelection() )
    {
      Position begin = selection.getBegin();
      Position end = selection.getEnd();

      buffer.dropSelection();

      buffer.replace( begin, end, string, mods, true );
      // The new line now follows the selection's begin, so the caret target is computed from begin
      // rather than from the old caret.
      oldPosition = begin;
    }
    else
      buffer.insert( oldPosition, string, mods, true );

    // Listeners get one event that carries every modification recorded in mods.
    buffer.sendEvent( new TextBufferEvent( this, TextBufferEvent.Type.Lines_Changed, mods ) );
    buffer.move( new Position( oldPosition.getLineIndex() + 1, shift ) );
  }

  //<editor-fold defaultstate="collapsed">
  private Buffer getBuffer()
  {
    return editor.getBuffer();
  }

  private Position getPosition()
  {
    return getBuffer().getCurrentPosition();
  }

  private Line getLine( Position position )
  {
    return getBuffer().getLine( position.getLineIndex() );
  }

  private Selection getSelection()
  {
    return getBuffer().getSelection();
  }

  //</editor-fold>
}
