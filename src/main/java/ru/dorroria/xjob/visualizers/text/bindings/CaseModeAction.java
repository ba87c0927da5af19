/*
 * Swing action that asks the owning editor to switch its letter-case mode each time it fires;
 * KeyBindings binds it to plain F12, and the package-private constructor keeps creation inside
 * this package.
 */
package ru.dorroria.xjob.visualizers.text.bindings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ru.dorroria.xjob.visualizers.text.Editor;

public class CaseModeAction extends AbstractAction
{
  //~ Instance fields --------------------------------------------------------

  /* OWNER */
  private final Editor pane;

  //~ Constructors -----------------------------------------------------------

  CaseModeAction( Editor pane )
  {
    this.pane = pane;
  }

  //~ Methods ----------------------------------------------------------------

  @Override
  public void actionPerformed( ActionEvent event )
  {
    pane.switchLetterCaseMode();
  }
}
