/*
 * Builds the editor's keyboard map by pairing a name, a KeyStroke and an action instance.
 * addDefaultKeyBindings registers the standard set in one pass, and each registration goes through
 * addKeyBinding, which stores the action under the name in the editor's action map and maps the
 * stroke to that name in its input map. A keystroke is therefore resolved in two steps, stroke to
 * name and name to action, so strokes sharing one name share whichever action was registered last
 * under it. The class keeps no state beyond the owning editor.
 */
package ru.dorroria.xjob.visualizers.text.bindings;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ru.dorroria.xjob.visualizers.text.Editor;

public class KeyBindings
{

  //~ Instance fields --------------------------------------------------------

  /* OWNER */
  private final Editor editor;

  //~ Constructors -----------------------------------------------------------

  public KeyBindings( Editor editor )
  {
    this.editor = editor;
  }

  //~ Methods ----------------------------------------------------------------

  public void addDefaultKeyBindings()
  {
    /*<-Navigation->*/
    addKeyBinding( "UP_LINE", KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), new NavigationAction( editor, NavigationAction.UP ) );
    // Plain arrow, Home, End and page keys (modifier 0) create NavigationAction instances that
    // move without the selection flag; each call creates a fresh action object.
    addKeyBinding( "DOWN_LINE", KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), new NavigationAction( editor, NavigationAction.DOWN ) );
    addKeyBinding( "BACKWARD_CHARACTER", KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), new NavigationAction( editor, NavigationAction.LEFT ) );
    addKeyBinding( "FORWARD_CHARACTER", KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), new NavigationAction( editor, NavigationAction.RIGHT ) );
    addKeyBinding( "HOME_LINE", KeyStroke.getKeyStroke( KeyEvent.VK_HOME, 0 ), new NavigationAction( editor, NavigationAction.HOME ) );
    addKeyBinding( "END_LINE", KeyStroke.getKeyStroke( KeyEvent.VK_END, 0 ), new NavigationAction( editor, NavigationAction.END ) );
    addKeyBinding( "PAGE_UP", KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 ), new NavigationAction( editor, NavigationAction.PAGEUP ) );
    addKeyBinding( "PAGE_DOWN", KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 ), new NavigationAction( editor, NavigationAction.PAGEDOWN ) );
    // Ctrl+L and Ctrl+F go through NavigationAction to the go-to-line and find dialogues, the same
    // editor calls EditingAction offers under GO_TO_LINE and FIND.
    addKeyBinding( "GOTO_LINE", KeyStroke.getKeyStroke( KeyEvent.VK_L, KeyEvent.CTRL_MASK ), new NavigationAction( editor, NavigationAction.GOTOLINE ) );
    addKeyBinding( "FIND_FIRST", KeyStroke.getKeyStroke( KeyEvent.VK_F, KeyEvent.CTRL_MASK ), new NavigationAction( editor, NavigationAction.FINDFIRST ) );
    /*<-SelectionNavigation->*/
    addKeyBinding( "SELECTION_UP_LINE", KeyStroke.getKeyStroke( KeyEvent.VK_UP, KeyEvent.SHIFT_MASK ), new SelectionAction( editor, NavigationAction.UP ) );
    // The Shift variants reuse NavigationAction's codes but wrap them in SelectionAction, which
    // passes true to the same editor shift methods.
    addKeyBinding( "SELECTION_DOWN_LINE", KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK ), new SelectionAction( editor, NavigationAction.DOWN ) );
    addKeyBinding( "SELECTION_BACKWARD_CHARACTER", KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK ), new SelectionAction( editor, NavigationAction.LEFT ) );
    addKeyBinding( "SELECTION_FORWARD_CHARACTER", KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK ), new SelectionAction( editor, NavigationAction.RIGHT ) );
    addKeyBinding( "SELECTION_HOME_LINE", KeyStroke.getKeyStroke( KeyEvent.VK_HOME, KeyEvent.SHIFT_MASK ), new SelectionAction( editor, NavigationAction.HOME ) );
    addKeyBinding( "SELECTION_END_LINE", KeyStroke.getKeyStroke( KeyEvent.VK_END, KeyEvent.SHIFT_MASK ), new SelectionAction( editor, NavigationAction.END ) );
    addKeyBinding( "SELECTION_PAGE_UP", KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, KeyEvent.SHIFT_MASK ), new SelectionAction( editor, NavigationAction.PAGEUP ) );
    addKeyBinding( "SELECTION_PAGE_DOWN", KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, KeyEvent.SHIFT_MASK ), new SelectionAction( editor, NavigationAction.PAGEDOWN ) );
    /*<-ModeSwitch->*/
    addKeyBinding( "SWITCH_MODE", KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, 0 ), new ModeAction( editor ) );
    // Plain F12 switches the letter-case mode here, while Ctrl+F12 further down opens the
    // attribute helper; the modifier alone tells the two strokes apart.
    addKeyBinding( "CASE_MODE", KeyStroke.getKeyStroke( KeyEvent.VK_F12, 0 ), new CaseModeAction( editor ) );
    /*<-Different->*/
    addKeyBinding( "INSERT_LINE1", KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), new EditingAction( editor, EditingAction.INSERT_LINE ) );
    // Modifier 2 is the value of KeyEvent.CTRL_MASK, so this binds Ctrl+Enter, under its own name,
    // to a NewLineAction, while plain Enter above goes through EditingAction.INSERT_LINE.
    addKeyBinding( "INSERT_LINE2", KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 2 ), new NewLineAction( editor, 30 ) );
    addKeyBinding( "SHOWAUTOCOMPLETEWINDOW", KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK ), new NavigationAction( editor, NavigationAction.SHOWAUTOCOMPLETEWINDOW ) );
    addKeyBinding( "HIDEAUTOCOMPLETEWINDOW", KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), new NavigationAction( editor, NavigationAction.HIDEAUTOCOMPLETEWINDOW ) );

    addKeyBinding( "DELETE_CHARACTER1", KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), new EditingAction( editor, EditingAction.DELETE_CHARACTER1 ) );
    // Delete and Shift+Delete are registered under the same name, so the second put replaces the
    // first action in the action map with an equivalent one and both strokes resolve to it; the
    // Backspace pair below works the same way.
    addKeyBinding( "DELETE_CHARACTER1", KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK ), new EditingAction( editor, EditingAction.DELETE_CHARACTER1 ) );
    addKeyBinding( "INSERT_TAB", KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ), new EditingAction( editor, EditingAction.INSERT_TAB ) );
    addKeyBinding( "DELETE_CHARACTER2", KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ), new EditingAction( editor, EditingAction.DELETE_CHARACTER2 ) );
    addKeyBinding( "DELETE_CHARACTER2", KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, KeyEvent.SHIFT_MASK ), new EditingAction( editor, EditingAction.DELETE_CHARACTER2 ) );

    // Each stroke matches its modifiers exactly, so this binding covers Ctrl+X only and not, for
    // example, Ctrl+Shift+X.
    addKeyBinding( "CUT_LOWER_CASE", KeyStroke.getKeyStroke( KeyEvent.VK_X, KeyEvent.CTRL_MASK ), new EditingAction( editor, EditingAction.CUT ) );
    addKeyBinding( "COPY_LOWER_CASE", KeyStroke.getKeyStroke( KeyEvent.VK_C, KeyEvent.CTRL_MASK ), new EditingAction( editor, EditingAction.COPY ) );
    addKeyBinding( "PASTE_LOWER_CASE", KeyStroke.getKeyStroke( KeyEvent.VK_V, KeyEvent.CTRL_MASK ), new EditingAction( editor, EditingAction.PASTE ) );
    addKeyBinding( "REPLACE", KeyStroke.getKeyStroke( KeyEvent.VK_R, KeyEvent.CTRL_MASK ), new EditingAction( editor, EditingAction.REPLACE ) );
    addKeyBinding( "HELP", KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), new HelpAction( editor ) );
    addKeyBinding( "QED", KeyStroke.getKeyStroke( KeyEvent.VK_F4, 0 ), new QEDHelpAction( editor ) );
    addKeyBinding( "SHOW_SELECTION", KeyStroke.getKeyStroke( KeyEvent.VK_F2, 0 ), new EditingAction( editor, EditingAction.SHOW_SELECTION ) );

    addKeyBinding( "SHOW_ATTRIBUTE", KeyStroke.getKeyStroke( KeyEvent.VK_F12, KeyEvent.CTRL_MASK ), new EditingAction( editor, EditingAction.SHOW_ATTRIBUTE ) );

    // This binding uses the action's public NAME constant as its key, so other code can look the
    // action up in the editor's action map by that constant.
    addKeyBinding( ShowObjectParametrization.NAME, KeyStroke.getKeyStroke( KeyEvent.VK_P, KeyEvent.CTRL_MASK ), new ShowObjectParametrization( editor ) );
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * A convenience method for mapping a key stroke to some predefined action
   * in this editor's action and input maps.
   *
   * @param  name action name
   * @param  keyStroke key stroke object
   * @param  action action object
   */
  public void addKeyBinding( String name, KeyStroke keyStroke, AbstractAction action )
  {
    // The action is stored first under its name and the stroke then points at that name; reusing a
    // name replaces the stored action for every stroke already mapped to that name.
    editor.getActionMap().put( name, action );
    editor.getInputMap().put( keyStroke, name );
  }

  /**
   * API method for removing of any key bindings
   *
   * @param  keyStroke key stroke
   */
  public void removeKeyBinding( KeyStroke keyStroke )
  {
    editor.getActionMap().remove( keyStroke );
    editor.getInputMap().remove( keyStroke );
  }
}
