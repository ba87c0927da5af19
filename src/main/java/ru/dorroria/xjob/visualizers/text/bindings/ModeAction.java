/*
 * Swing action that asks the owning editor to switch its editing mode each time it fires;
 * KeyBindings binds it to the Insert key, and the package-private constructor limits creation to
 * this package.
 */
package ru.dorroria.xjob.visualizers.text.bindings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.dorroria.xjob.visualizers.text.Editor;

public class ModeAction extends AbstractAction
{
  //~ Instance fields --------------------------------------------------------

  /* owner */
  private final Editor pane;

  //~ Constructors -----------------------------------------------------------

  ModeAction( Editor pane )
  {
    this.pane = pane;
  }

  //~ Methods ----------------------------------------------------------------

  @Override
  public void actionPerformed( ActionEvent event )
  {
    pane.switchEditingMode();
  }
}
