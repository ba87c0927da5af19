/*
 * Wraps whatever non-blank text remains on the current line in a NodeError, and returns null if
 * only whitespace remains. It does no column check, so it can take the tail of a line that was
 * partly parsed.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeError;
import ru.dorroria.xjob.parser.tree.NodeRoot;

class GSLRecordError extends GSLRecord {
  GSLRecordError(GSLParser parser) {
    super(parser);
  }
  
  @Override
  public Node match(NodeRoot root) {
    return match(root, -1);
  }
  
  Node match(NodeRoot root, int data_records) {
    this.parser.skipWhitespace();
    if (this.parser.isEOL())
      return null; 
    // This overwrites the shared start field that other matches of this record also use.
    this.start = this.parser.getStreamState();
    while (!this.parser.isEOL())
      this.parser.consume(); 
    return new NodeError(root, this.parser.getText(this.start, this.parser.getStreamState()), this.start, this.parser.getStreamState(), false);
  }
}
