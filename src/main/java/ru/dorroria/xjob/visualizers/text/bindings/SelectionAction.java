/*
 * Swing action for Shift-modified movement: it takes NavigationAction's movement codes and calls
 * the same editor shift methods as NavigationAction, but with true instead of false. Only the
 * eight codes UP through PAGEDOWN have cases; any other code, such as GOTOLINE, reaches default
 * and does nothing. The constructor is package-private, so instances are made within this package,
 * as KeyBindings does for the Shift+arrow, Home, End and page keys.
 */
package ru.dorroria.xjob.visualizers.text.bindings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.dorroria.xjob.visualizers.text.Editor;

public class SelectionAction extends AbstractAction
{
  //~ Static fields ----------------------------------------------------------

  /* Version  */
  private static final long serialVersionUID = 681094698768359384L;
  //~ Instance fields --------------------------------------------------------

  /* Action constant */
  private final int action;
  /* OWNER */
  private final Editor pane;

  //~ Constructors -----------------------------------------------------------

  SelectionAction( Editor pane, int action )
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
      case NavigationAction.UP:
        pane.shiftUp( true );
        break;
      case NavigationAction.DOWN:
        pane.shiftDown( true );
        break;
      case NavigationAction.LEFT:
        pane.shiftLeft( true );
        break;
      case NavigationAction.RIGHT:
        pane.shiftRight( true );
        break;
      case NavigationAction.HOME:
        pane.shiftHome( true );
        break;
      case NavigationAction.END:
        pane.shiftEnd( true );
        break;
      case NavigationAction.PAGEUP:
        pane.shiftPageUp( true );
        break;
      case NavigationAction.PAGEDOWN:
        pane.shiftPageDown( true );
        break;
      default:
        break;
    }
  }
}
