/*
 * Stand-in for the company's ru.telbeza.xhtmlpad.XHTMLPad (not available): a scrolling view of help text
 * written in XHTML with the "xhtml:" namespace prefix.
 */
package ru.telbeza.xhtmlpad;

import java.awt.BorderLayout;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Просмотр справки в формате XHTML.
 * <p>
 * HTML-набор Swing не знает пространств имен: перед показом префикс {@code xhtml:} и объявление
 * {@code xmlns:xhtml} убираются, и текст показывается как HTML.
 */
@SuppressWarnings("serial")
public class XHTMLPad extends JPanel {

  private static final Pattern NAMESPACE_DECLARATION = Pattern.compile("\\s+xmlns(:\\w+)?\\s*=\\s*(\"[^\"]*\"|'[^']*')");
  private static final Pattern PREFIX = Pattern.compile("(</?)xhtml:");
  private static final Pattern XML_DECLARATION = Pattern.compile("<\\?xml[^>]*\\?>");

  private final JEditorPane pane_ = new JEditorPane();

  public XHTMLPad() {
    super(new BorderLayout());
    pane_.setEditorKit(new HTMLEditorKit() {
      @Override
      public Document createDefaultDocument() {
        // the document's own style sheet (the kit's default one is shared by every HTML view)
        HTMLDocument document = (HTMLDocument) super.createDefaultDocument();
        StyleSheet styles = document.getStyleSheet();
        styles.addRule("body { font-family: SansSerif; margin: 4px; }");
        styles.addRule(".warning { color: #a00000; }");
        styles.addRule("td, th { border: 1px solid #a0a0a0; padding: 2px; }");
        return document;
      }
    });
    add(new JScrollPane(pane_), BorderLayout.CENTER);
  }

  /** Показывает текст XHTML (или HTML, или простой текст в теге) с начала. */
  public void setText(String xhtml) {
    pane_.setText(toHtml(xhtml));
    pane_.setCaretPosition(0);
  }

  public void setEditable(boolean editable) {
    pane_.setEditable(editable);
  }

  private static String toHtml(String xhtml) {
    if (xhtml == null) {
      return "";
    }
    String html = XML_DECLARATION.matcher(xhtml).replaceAll("");
    html = PREFIX.matcher(html).replaceAll("$1");
    html = NAMESPACE_DECLARATION.matcher(html).replaceAll("");
    if (!html.trim().regionMatches(true, 0, "<html", 0, 5)) {
      html = "<html>" + html + "</html>";
    }
    return html;
  }
}
