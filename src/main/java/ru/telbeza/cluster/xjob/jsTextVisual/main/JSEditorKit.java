/*
 * Styled editor kit that reports "text/js" as the content type it handles.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.main;

import javax.swing.text.StyledEditorKit;

public class JSEditorKit extends StyledEditorKit {
  public String getContentType() {
    return "text/js";
  }  
}
