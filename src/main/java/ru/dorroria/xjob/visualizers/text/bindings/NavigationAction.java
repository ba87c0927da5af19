/*
 * Swing action that turns one fixed integer code into a caret movement or a dialogue or popup call
 * on the owning editor. Movement codes call the editor's shift methods with false, while
 * SelectionAction reuses the same UP to PAGEDOWN codes and passes true, so these constants are
 * shared by both classes and their values must stay distinct. Codes without a case in the switch
 * reach default and do nothing.
 */
package ru.dorroria.xjob.visualizers.text.bindings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.dorroria.xjob.visualizers.text.Editor;

public class NavigationAction extends AbstractAction
{
  //~ Static fields ------------------------------------------------------

  public static final int UP = 0;
  public static final int DOWN = 1;
  public static final int LEFT = 2;
  public static final int RIGHT = 3;
  public static final int HOME = 4;
  public static final int END = 5;
  public static final int PAGEUP = 6;
  public static final int PAGEDOWN = 7;
  public static final int GOTOLINE = 8;
  public static final int FINDFIRST = 9;
  public static final int FINDNEXT = 10;
  public static final int FINDPREV = 11;
  public static final int SHOWAUTOCOMPLETEWINDOW = 12;
  public static final int HIDEAUTOCOMPLETEWINDOW = 13;

  //~ Instance fields --------------------------------------------------------

  /* Action constant */
  private final int action;
  /* OWNER */
  private final Editor pane;

  //~ Constructors -----------------------------------------------------------

  public NavigationAction( Editor pane, int action )
  {
    this.pane = pane;
    this.action = action;
  }

  //~ Methods ----------------------------------------------------------------

  @Override
  public void actionPerformed( ActionEvent event )
  {
    switch( action )
    {
      case UP:
        pane.shiftUp( false );
        break;
      case DOWN:
        pane.shiftDown( false );
        break;
      case LEFT:
        pane.shiftLeft( false );
        break;
      case RIGHT:
        pane.shiftRight( false );
        break;
      case HOME:
        pane.shiftHome( false );
        break;
      case END:
        pane.shiftEnd( false );
        break;
      case PAGEUP:
        pane.shiftPageUp( false );
        break;
      case PAGEDOWN:
        pane.shiftPageDown( false );
        break;
      case GOTOLINE:
        pane.showGotoLineDialogue();
        break;
      // FINDFIRST opens the same dialogue as EditingAction.FIND, also passing false.
      case FINDFIRST:
        pane.showFindReplaceDialogue( false );
        break;
      // SHOWAUTOCOMPLETEWINDOW passes true and HIDEAUTOCOMPLETEWINDOW passes false to the same
      // editor call; KeyBindings binds them to Ctrl+Space and Escape.
      case SHOWAUTOCOMPLETEWINDOW:
        pane.showAutoCompleteWindow( true );
        break;
      case HIDEAUTOCOMPLETEWINDOW:
        pane.showAutoCompleteWindow( false );
        break;
      default:
        break;
    }
  }
}
