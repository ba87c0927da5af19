package ru.dorroria.gui;

import static org.junit.Assert.assertEquals;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

import org.junit.Test;

/**
 * The case filter of the attribute helper's name fields: typed and pasted text comes out in one case.
 */
public class CaseDocumentFilterTest {

  /**
   * Text set, inserted and pasted into the field all pass through the filter, so none of them can
   * bypass the case rule.
   */
  @Test
  public void typedAndReplacedTextTakesTheCaseOfTheFilter() throws Exception {
    JTextField field = new JTextField();
    ((AbstractDocument) field.getDocument()).setDocumentFilter(new CaseDocumentFilter(true));
    field.setText("cdp");
    // An insert after setText shows that the filter also acts on plain document inserts: "_x"
    // comes out as "_X".
    field.getDocument().insertString(3, "_x", null);
    assertEquals("CDP_X", field.getText());
    // Replacing the selection goes through the filter's replace path, so "offset" over "CDP"
    // becomes "OFFSET".
    field.select(0, 3);
    field.replaceSelection("offset");
    assertEquals("OFFSET_X", field.getText());

    ((AbstractDocument) field.getDocument()).setDocumentFilter(new CaseDocumentFilter(false));
    field.setText("Chan");
    assertEquals("chan", field.getText());
  }
}
