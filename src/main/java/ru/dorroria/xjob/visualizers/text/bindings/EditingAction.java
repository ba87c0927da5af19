/*
 * Swing action that holds one integer operation code, fixed at construction, and forwards each
 * firing to the matching editing call on the owning editor. KeyBindings creates one instance per
 * bound key, choosing the code from the constants below, and the switch in actionPerformed is the
 * only place the code is read. A code with no case in the switch, including any value outside the
 * listed constants, reaches default and does nothing, so a new constant also needs a matching case
 * to have any effect.
 */
package ru.dorroria.xjob.visualizers.text.bindings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.dorroria.xjob.visualizers.text.Editor;

public class EditingAction extends AbstractAction
{
  //~ Static fields ------------------------------------------------------

  /**
   * insert line
   */
  public static final int INSERT_LINE = 0;
  /**
   * remove line
   */
  @SuppressWarnings("unused")
  public static final int REMOVE_LINE = 1;
  /**
   * delete symbol after caret
   */
  public static final int DELETE_CHARACTER1 = 2;
  /**
   * delete symbol before caret
   */
  public static final int DELETE_CHARACTER2 = 3;
  /**
   * cut
   */
  public static final int CUT = 4;
  /**
   * copy
   */
  public static final int COPY = 5;
  /**
   * paste
   */
  public static final int PASTE = 6;
  /**
   * find window
   */
  public static final int FIND = 7;
  /**
   * replace
   */
  public static final int REPLACE = 8;
  /**
   * goto dialog
   */
  public static final int GO_TO_LINE = 9;
  /**
   * insert tab
   */
  public static final int INSERT_TAB = 10;
  /**
   * comment
   */
  public static final int COMMENT_BLOCK = 11;
  /**
   * uncomment
   */
  public static final int UNCOMMENT_BLOCK = 12;
  /**
   * toggle case
   */
  public static final int TOGGLE_CASE = 13;
  /**
   * print
   */
  public static final int PRINT = 14;
  /**
   * show selection dialog
   */
  public static final int SHOW_SELECTION = 15;
  /**
   * show attribute dialog
   */
  public static final int SHOW_ATTRIBUTE = 16;

  /**
   * only repaints the editor
   */
  public static final int NONE = 17;
  //~ Instance fields --------------------------------------------------------

  /* Action constant */
  private final int action;

  /* OWNER */
  private final Editor pane;

  //~ Constructors -----------------------------------------------------------

  public EditingAction( Editor pane, int action )
  {
    this.pane = pane;
    // The code is final, so an instance always performs the same operation; binding a key to
    // another operation means creating a new instance.
    this.action = action;
  }

  //~ Methods ----------------------------------------------------------------

  @Override
  public void actionPerformed( ActionEvent event )
  {
    switch( action )
    {
      case INSERT_LINE:
        pane.startNewLine();
        break;
      // DELETE_CHARACTER1 passes true and DELETE_CHARACTER2 passes false to the same delete call;
      // KeyBindings binds the first to Delete and the second to Backspace, each with and without
      // Shift.
      case DELETE_CHARACTER1:
        pane.deleteCharacter( true );
        break;
      case DELETE_CHARACTER2:
        pane.deleteCharacter( false );
        break;
      case CUT:
        pane.cut();
        break;
      case COPY:
        pane.copy();
        break;
      case PASTE:
        pane.paste();
        break;
      // FIND and REPLACE open the same dialogue and differ only in the flag passed, false for FIND
      // and true for REPLACE.
      case FIND:
        pane.showFindReplaceDialogue( false );
        break;
      case REPLACE:
        pane.showFindReplaceDialogue( true );
        break;
      case GO_TO_LINE:
        pane.showGotoLineDialogue();
        break;
      case INSERT_TAB:
        pane.insertTab();
        break;
      case COMMENT_BLOCK:
        pane.commentBlock();
        break;
      case UNCOMMENT_BLOCK:
        pane.unCommentBlock();
        break;
      case TOGGLE_CASE:
        pane.toggleCaseOfSelection();
        break;
      case PRINT:
        pane.printEditor();
        break;
      case SHOW_SELECTION:
        pane.showRepairFacilityDialogue();
        break;
      case SHOW_ATTRIBUTE:
        pane.showAttributeHelperPopup();
        break;
      // NONE changes nothing in the text and only requests a repaint of the editor.
      case NONE:
        pane.repaint();
        break;
      default:
        break;
    }
  }
}
