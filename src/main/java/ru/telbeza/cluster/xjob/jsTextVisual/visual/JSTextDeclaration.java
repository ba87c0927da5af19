/*
 * Inserts a piece of neutral text into the shared document as a child visualizer and records its
 * length. The two public constructors differ only in where the text goes: at this visualizer's own
 * start offset, or at the start offset of the parent's element at a given index.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import javax.swing.text.BadLocationException;

/**
 * Class to represent any neutral text declaration in the document
 */
public class JSTextDeclaration extends JSTextVisualizer {
  

  /**
   * Inserts no text, so the length stays whatever the superclass constructor leaves; subclasses
   * that fill in content themselves use this one.
   */
  JSTextDeclaration(JSTextVisualizer parent) {
    super(parent);
  }
  
  public JSTextDeclaration(JSTextVisualizer parent, String content) {
    super(parent);
    // The insertion is bracketed by lockJobListener and unlockJobListener for this visualizer; on
    // a bad offset the error is only printed and setLength is skipped.
    document.lockJobListener(this);
    try {
      document.insertString(getStartOffset(), content, null);
      setLength(content.length());
    } 
    catch (BadLocationException ble) {
      System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
      ble.printStackTrace();
    }
    document.unlockJobListener(this);
  }
  
  public JSTextDeclaration(JSTextVisualizer parent, String content, int index) {
    super(parent, index);
    document.lockJobListener(this);
    try {
      // Text is placed at the start offset of the parent's element at index, not at
      // getStartOffset().
      document.insertString(parent.getElement(index).getStartOffset(), content, null);
      setLength(content.length());
    } 
    catch (BadLocationException ble) {
      System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
      ble.printStackTrace();
    }
    document.unlockJobListener(this);
  }
}
