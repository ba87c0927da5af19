/*
 * Holds a job's editable text as an ordered list of Line objects, together with a cursor Position,
 * an optional Selection and lists of highlighted line ranges. Editing methods usually register an
 * undo command with the JobUndoManager singleton before they change the text. They then notify
 * TextBufferListeners through sendEvent, passing a TextBufferEvent that often carries a
 * BufferModsContainer of changed, added and removed lines. Around parsing, the buffer locks the
 * visualizer and the undo manager, and assignLeafs maps parse-tree leaves and their owner nodes
 * back onto lines; the per-line root counts it computes drive collapse and expand. The inner
 * InsertCommand, RemoveCommand and ReplaceCommand record positions and text, so undo and redo can
 * replay an edit through insert, remove and replace.
 */
package ru.dorroria.xjob.visualizers.text.buffer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

import ru.dorroria.util.GSLConstants;
import ru.dorroria.xjob.gui.dialogues.SearchFlags;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.parser.GSLSyntaxEngine;
import ru.dorroria.xjob.parser.GSLSyntaxEngineDelegate;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeEmpty;
import ru.dorroria.xjob.parser.tree.NodeEmptyLine;
import ru.dorroria.xjob.parser.tree.NodeJob;
import ru.dorroria.xjob.parser.tree.NodeLeaf;
import ru.dorroria.xjob.parser.tree.NodeLoopNumber;
import ru.dorroria.xjob.parser.tree.NodeParameter;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.visualizers.text.Editor;
import ru.dorroria.xjob.visualizers.text.TextViewFactory;

/**
 * Implements GSLSyntaxEngineDelegate, so the syntax engine can lock and unlock the visualizer and
 * look up leaves and roots by line and column. Visible lines sit in the lines list; lines hidden
 * by a collapse are held inside the Line that collapsed them.
 */
public class Buffer implements GSLSyntaxEngineDelegate {

    /**
     * Each line read from source is handled by the first prefix test it passes. A full-store
     * signature sets flowCodeType to 1. A data-store signature appends its text from index 6
     * onward to flowCodeLine. A line starting with Editor.OPTION is dropped. Any other line
     * becomes a Line after its tabs are expanded. After reading, replaceElsif rewrites ELSIF
     * chains, and an empty result is seeded with the level header line.
     */
    public void load(Reader source, String level) {
        // Reset so that a second load does not append to data collected by an earlier one.
        flowCodeLine = "";
        
        try {
            LineNumberReader reader = new LineNumberReader(source);
            
            String line = reader.readLine();
            for (;line != null;) {
                if (line.startsWith(Job.fullStoreSignature))
                    flowCodeType = 1;
                else if (line.startsWith(Job.dataStoreSignature))
                    flowCodeLine = flowCodeLine + line.substring(6);
                else if (!line.startsWith(Editor.OPTION)) {
                    // Expands tabs to 8-column stops: each tab becomes 8 - pos % 8 spaces, so a
                    // tab at column 3 becomes 5 spaces and a tab at column 8 becomes 8 spaces.
                    // Only the first tab is replaced on each pass and the search is repeated, so
                    // every later tab's column is measured after the earlier ones have been
                    // expanded.
                    int pos = line.indexOf("\t");
                    while (pos >= 0) {
                        line = line.replaceFirst("\t", repeatSpaces(8 - pos % 8));
                        pos = line.indexOf("\t");
                    }

                    // add numbers the line with the new list size, so numbering is 1-based in read
                    // order.
                    add(new Line(line));
                }

                line = reader.readLine();
            }
            
            reader.close();
        }
        catch(IOException exception) {
            // On a read error the message is printed and the lines read before the error stay in
            // the buffer; the steps below still run.
            System.out.println(exception.getMessage());
        }

        // Runs on whatever lines were loaded, including a partial load.
        replaceElsif();

        // Only an empty result gets the single "** LEVEL " + level line from init.
        if (size() == 0)
            init(level);
    }

    /**
     * Parses exactly as load(Reader, String) does, but has no level to fall back on, so an empty
     * source leaves the buffer with zero lines.
     */
    public void load(Reader source) {
        flowCodeLine = "";
        
        try {
            LineNumberReader reader = new LineNumberReader(source);
            
            String line = reader.readLine();
            for (;line != null;) {
                if (line.startsWith(Job.fullStoreSignature))
                    flowCodeType = 1;
                else if (line.startsWith(Job.dataStoreSignature))
                    flowCodeLine = flowCodeLine + line.substring(6);
                else if (!line.startsWith(Editor.OPTION)) {
                    int pos = line.indexOf("\t");
                    while (pos >= 0) {
                        line = line.replaceFirst("\t", repeatSpaces(8 - pos % 8));
                        pos = line.indexOf("\t");
                    }

                    add(new Line(line));
                }

                line = reader.readLine();
            }
            
            reader.close();
        }
        catch(IOException exception) {
            System.out.println(exception.getMessage());
        }

        replaceElsif();
    }
    
    /**
     * Concatenation of the data-store lines from the last load; it stays null for buffers that
     * never ran a load, because the field has no initializer.
     */
    public String getFlowCodeLine() { return flowCodeLine; }
    
    /**
     * Becomes 1 once a load meets a full-store signature line; load never sets it back to 0.
     */
    public int getFlowCodeType() { return flowCodeType; }

    /**
     * The list is created on first registration. A listener that is already present is ignored, so
     * each registered listener receives each event once, in registration order.
     */
    public void addListener(TextBufferListener listener) {
        if (listeners == null)
            listeners = new ArrayList<TextBufferListener>();
       
        if (listeners.contains(listener)) return;

        listeners.add(listener);
    }

    /**
     * Does nothing when no listener was ever registered.
     */
    public void removeListener(TextBufferListener listener) {
        if (listeners == null) return;
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        if (listeners == null) return;
        listeners.clear();
    }

    /**
     * Created lazily on first request; every visualizer accessor below goes through here, so
     * asking whether it is locked also creates it.
     */
    public TextBufferVisualizer getVisualizer() {
        if (visualizer == null) createVisualizer(tree);
        return visualizer;
    }

    /**
     * Builds a TextBufferVisualizer bound to this buffer and replaces any previous one.
     */
    public void createVisualizer(NodeJob tree) {
        visualizer = new TextBufferVisualizer(this);
    }
    
    public boolean isVisualizerLocked() {
        return getVisualizer().isLocked();
    }

    @Override
    public void lockVisualizer() {
        getVisualizer().lock();
    }

    @Override
    public void unlockVisualizer() {
        getVisualizer().unlock();
    }
    
    public NodeJob getTree() { return tree; }

    /**
     * Stores the clipboard that selection moves, find helpers and selectPosition copy into; a null
     * clipboard turns that automatic copying off.
     */
    public void setSelectionClipboard(Clipboard clipboard) { setClipboard(clipboard); }
    
    public boolean hasSelectionClipboard() { return getClipboard() != null; }

    /**
     * Counts visible lines only; lines hidden inside a collapsed line are not in the list.
     */
    public int size() { return lines.size(); }
    
    /**
     * Goes through getLine, so an index past the end reports the last line's length; 0 is returned
     * only when no line can be fetched at all, as in an empty buffer.
     */
    public int getLength(int index) {
        Line line = getLine(index);
        if (line == null) return 0;
        return line.getLength();
    }
    
    /**
     * Adds up each visible line's count(), treating count() as the number of real lines that entry
     * covers, the same span used by getCollapsedLine and getRealLine.
     */
    public int getRealSize() {
        int buf_size = 0;
        for (Line line : lines) buf_size += line.count();
        return buf_size;
    }

    /**
     * Appends under the lock and numbers the line with the new size: the first line added gets 1,
     * the tenth gets 10.
     */
    public void add(Line line) {
        lock.lock();
        try {
            lines.add(line);
            line.setNumber(size());
        }
        finally { lock.unlock(); }
    }
    
    /**
     * Maps a real line number to the visible line hiding it by accumulating each line's count().
     * It returns null when the number lands on a visible line's own start, and returns the holder
     * when the number falls strictly inside its span. With spans 1, 3, 1, numbers 0, 1 and 4 are
     * visible starts, and numbers 2 and 3 return the second line.
     */
    public Line getCollapsedLine(int number) {
        int line_number = 0;
        for (Line line : lines) {
            if (line_number == number) return null;
            if (number > line_number && number < line_number + line.count()) return line;
            line_number += line.count();
        }
        
        return null;
    }
    
    /**
     * Runs the same walk as getCollapsedLine but always returns something while lines exist. A
     * visible start returns that line, and a number inside a span returns getSubLine(offset); with
     * spans 1, 3, 1, number 3 gives the second line's getSubLine(2). A number past the end returns
     * the last line, and an empty buffer gives null.
     */
    public Line getRealLine(int number) {
        Line ret_line = null, line; int line_number = 0;
        for (ListIterator<Line> i = lines.listIterator(); i.hasNext();) 
        {
            line = i.next();
            
            if (line_number == number) return line;
            if (line_number + line.count() > number) {
                return line.getSubLine(number - line_number);
            }
            line_number += line.count(); 
            ret_line = line;
        }
        
        return ret_line;
    }

    /**
     * Inserts with the leaf flag on.
     */
    public void add(int index, Line line) {  add(index, line, true); }

    public void add(int index, Line line, boolean shift) {
        lock.lock();
        try {
            line.setNumber(index + 1);
            lines.add(index, line);
            shiftNumber(index + 1, 1, shift);
        }
        finally { lock.unlock(); }
    }
         
    /**
     * Finds the line with indexOf; a line that is not in the visible list is ignored. Lines after
     * the removed one are renumbered by -1.
     */
    public void remove(Line line) {
        lock.lock();
        try {
            int index = lines.indexOf(line);
            if (index == -1) return;
            lines.remove(index);
            shiftNumber(index, -1, true);
        }
        finally { lock.unlock(); }
    }
    
    public Line remove(int index) { return remove(index, true); }
    
    /**
     * An index at or past the size returns null without a change, while a negative index makes
     * lines.get throw after the lock is released. The shift flag only controls whether leaves move
     * with the renumbering; moveLines turns it off.
     */
    private Line remove(int index, boolean shift) {
        lock.lock();
        try {
            if (index >= lines.size()) return null;
            Line line = lines.get(index);
            lines.remove(index);
            shiftNumber(index, -1, shift);
            return line;
        }
        finally { lock.unlock(); }
    }

    /**
     * Types one character at the cursor under the lock. On a collapsed line the keystroke only
     * expands the line and returns false, without inserting anything. With a selection, a
     * ReplaceCommand covering the selection is recorded, the selected text is removed and the
     * cursor moves to the selection start before the character goes in. Otherwise an InsertCommand
     * is recorded. The cursor and prefShift then advance by one.
     */
    public boolean insert(char c) {
        lock.lock();
        try {
            BufferModsContainer mods = new BufferModsContainer(this);
            // The cursor must index a visible line; lines.get throws otherwise.
            Line line = lines.get(position.currLine);
          
            if (line.isCollapsed()) {
                // expand takes the same reentrant lock again from inside this method, which
                // ReentrantLock allows.
                expand(position.currLine);
                return false;    
            }

            JobUndoCommand command;
            if (hasSelection()) {
                // Built before the selection is removed, because ReplaceCommand reads the old text
                // through getText in its constructor.
                command = new ReplaceCommand(selection.getStart(), selection.getStop(), Character.toString(c));
                mods.addAll(removeSelection());
                position = selection.getStart();
                dropSelection();
            }
            else command = new InsertCommand(position, Character.toString(c));

            JobUndoManager.getInstance().addCommand(command);
            // Fetched again because removeSelection may have joined several lines into the cursor
            // line.
            line = lines.get(position.currLine);
            line.text.insert(position.currShift, c);
            // prefShift keeps the column that shiftUp and shiftDown try to return to on lines of
            // different lengths.
            position.prefShift = ++position.currShift;
            mods.addChangedLine(line);
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
            return true;
        }
        finally { lock.unlock(); }
    }

    /**
     * Overwrite-mode typing. With a selection it falls back to insert(c); on a collapsed line it
     * only expands. Inside the text it overwrites one character, so "abcd" with the cursor at 3
     * becomes "abcX". At the line end it appends, so "abcd" becomes "abcdX". Either way the cursor
     * then moves one column right.
     */
    public boolean replace(char c) {
        lock.lock();
        try {
            Line line = lines.get(position.currLine);
            
            // The selection test comes before the collapse test; insert(c) performs its own
            // collapse check.
            if (hasSelection())
                return insert(c);

            if (line.isCollapsed()) {
                expand(position.currLine);
                return false;    
            }

            JobUndoCommand command;
            if (position.currShift < line.length()) {
                // The undo range covers exactly the one character being overwritten.
                command = new ReplaceCommand(position, new Position(position.currLine, position.currShift + 1), Character.toString(c));
                line.text.setCharAt(position.currShift, c);
            }
            else {
                command = new InsertCommand(position, Character.toString(c));
                line.text.append(c);
            }

            JobUndoManager.getInstance().addCommand(command);
            position.prefShift = ++position.currShift;
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, new BufferModsContainer(this, line)));
            return true;
        }
        finally { lock.unlock(); }
    }

    /**
     * Clamps an index past the end to the last line. Any failure, such as a negative index or an
     * empty list, returns null instead of throwing; many callers depend on this clamping.
     */
    public Line getLine(int i) {
        try {
            if (i >= lines.size()) return lines.get(lines.size() - 1);
            return lines.get(i);
        }
        catch (Throwable exception) {
            return null;
        }
    }
    
    /**
     * Collects the distinct parse roots of the lines in the inclusive range, in first-seen order,
     * and skips lines without a root. Because getLine clamps, a stop index past the end re-reads
     * the last line.
     */
    public List<Node> getRootNodes(int startLineIndex, int stopLineIndex) {
        List<Node> cur_nodes = new ArrayList<Node>();
        for (int i = startLineIndex; i <= stopLineIndex; ++i) {
            Line line = getLine(i);
            if (line.getRoot() != null && !cur_nodes.contains(line.getRoot()))
	            cur_nodes.add(line.getRoot());
        }

        return cur_nodes;
    }
    
    /**
     * Scans upward from lineIndex, starting with that line itself, for the nearest line whose root
     * differs from this line's and is a NodeRoot; returns null when no such line exists above.
     */
    public Node getPrevNode(int lineIndex)
    {
        Node cur_node = getLine(lineIndex).getRoot();
        for (int i = lineIndex; i >= 0; --i)
        {
            Node prev_node = getLine(i).getRoot();
            if (cur_node != prev_node && prev_node instanceof NodeRoot) return prev_node;
        }
    
   	return null;
   }
    
    public Position getCurrentPosition() { return position; }

    public boolean collapse(int index) {
        lock.lock();
        try {
            Line root = getLine(index);
            if (!root.canCollapse() || root.isCollapsed()) return false;
            int num = root.getNumberOfCollapsed();
            if (num <= 0 || (index + num >= lines.size())) return false;

            int pos = index + 1;
            for(int i=0; i<num; i++) {
                Line node = lines.remove(pos);
                // expand pops num lines and inserts each one at index + 1, so the original order
                // comes back only if the last line pushed here is the first one popped.
                root.push(node);
            }

            shiftLeafs(pos, -num);
            return true;
        }
        catch (Throwable exception) { return false; }
        finally {
            // The Position_Changed event is sent after the lock is released and is sent on every
            // path, including refusals and caught exceptions.
            lock.unlock();
            // repaint after some changes
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Position_Changed, new Position(index, position.currShift)));
        }
    }

    /**
     * Reverses collapse: the held lines are popped back into the list after the line and later
     * leaves shift down by that count. Any exception returns false, and the repaint event is still
     * sent from finally.
     */
    public boolean expand(int index) {
        lock.lock();
        try {
            Line root = getLine(index);
            // getLine clamps, so an index past the end acts on the last line.
            if (!root.isCollapsed()) return false;
            int num = root.getNumberOfCollapsed();
            if (num <= 0) return false;

            int pos = index + 1;
            for(int i=0; i<num; i++)
            {
                Line node = root.pop();
                lines.add(pos, node);
            }

            shiftLeafs(pos, num);
            return true;
        }
        catch (Throwable exception) { return false; }
        finally {
            lock.unlock();
            // repaint after some changes
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Position_Changed, new Position(index, position.currShift)));
        }
    }

    /**
     * A Selection object may exist but be empty, so both the null test and hasSelection are
     * needed.
     */
    public boolean hasSelection() { 
        if (selection == null) return false;
        return selection.hasSelection();
    }

    /**
     * Asks whether the given line index lies inside the current non-empty selection.
     */
    public boolean hasSelection(int index) {
        if (!hasSelection()) return false;
        return selection.hasSelection(index);
    }

    public Selection getSelection() { return selection; }

    /**
     * Returns -1 when there is no selection, as do the other index accessors below.
     */
    public int getSelectionStartLineIndex() {
        if (!hasSelection()) return -1;
        return selection.getStartLineIndex();
    }

    public int getSelectionStopLineIndex() {
        if (!hasSelection()) return -1;
        return selection.getStopLineIndex();
    }

    public int getSelectionStartIndex(int index) {
        if (!hasSelection()) return -1;
        return selection.getStartIndex(index);
    }

    public int getSelectionStopIndex(int index) {
        if (!hasSelection()) return -1;
        // Passes that line's current text length to Selection.getStopIndex together with the
        // index.
        return selection.getStopIndex(index, getLine(index).text.length());
    }
    
    public boolean isMultiSelection() { 
        if (selection == null) return false;
        return selection.isMultiSelection();
    }
    
    /**
     * The four sub-highlight values are written together by setHighlight.
     */
    public void setSubHighlightStartLine(int subHighlightStartLine)
    {
        this.subHighlightStartLine = subHighlightStartLine;
    }

    public int getSubHighlightStartLine()
    {
        return this.subHighlightStartLine;
    }

    public void setSubHighlightStartPos(int subHighlightStartPos)
    {
        this.subHighlightStartPos = subHighlightStartPos;
    }

    public int getSubHighlightStartPos()
    {
        return this.subHighlightStartPos;
    }

    public void setSubHighlightStopLine(int subHighlightStopLine)
    {
        this.subHighlightStopLine = subHighlightStopLine;
    }

    public int getSubHighlightStopLine()
    {
        return this.subHighlightStopLine;
    }

    public void setSubHighlightStopPos(int subHighlightStopPos)
    {
        this.subHighlightStopPos = subHighlightStopPos;
    }

    public int getSubHighlightStopPos()
    {
        return this.subHighlightStopPos;
    }
    
//----------------------- parser
    
    public void setHighlight(int lineIndex, int shift) {
	// Adds one highlight covering every line that shares the root of lineIndex, by scanning all
	// lines for the first and last such line; earlier highlights are kept. If the leaf at
	// (lineIndex, shift) has a NodeParameter parent, that node's start and stop line and position
	// become the sub-highlight. Otherwise the start values are -1 and the stop values 0.
	Node node = getRoot(lineIndex);
        if(node == null) return;
                
        int first_line = -1, last_line = 0;
        for(int i=0; i<size(); i++) {
            if(getLine(i).getRoot() == node) {
                if(first_line == -1) first_line = i;
                last_line = i;
            }
        }
        
        addHighlight(first_line, last_line);
        
        int first_subline = -1, last_subline = 0;
        int first_subpos  = -1, last_subpos  = 0;
	// getLeaf goes through getLine, so an out-of-range line uses the last line.
	NodeLeaf nodeLeaf = getLeaf(lineIndex, shift);
        if(nodeLeaf != null)
	{
    	    NodeRoot nodeRoot = nodeLeaf.parent();

	    if(nodeRoot != null && nodeRoot instanceof NodeParameter)
	    {
               first_subline = nodeRoot.getStartLine();
    	       first_subpos = nodeRoot.getStartPosition();
    	       last_subline = nodeRoot.getStopLine();
    	       last_subpos = nodeRoot.getStopPosition();
	    }
        }                 
        setSubHighlightStartLine(first_subline);
        setSubHighlightStartPos(first_subpos);
        setSubHighlightStopLine(last_subline);
        setSubHighlightStopPos(last_subpos);
    }
    
    /**
     * Clears the line-block highlights only; the sub-highlight fields keep their values.
     */
    public void clearHighlights() { highlights.clear(); }
    
    public void addHighlight(int startLine, int stopLine) { highlights.add(new Mark(startLine, stopLine)); }
    
    /**
     * Prints each highlight as "start,stop" to standard output.
     */
    public void printHighlights() { 
        System.out.println("----------------------");
        for(Mark h : highlights) {
            System.out.println(h.start + "," + h.stop);
        }
    }
    
    public List<Mark> getHighlights() { return highlights; }
    
    public boolean shiftUp(int number, boolean select) {
        if (number <= 0)
            return false;

        boolean update = false;

        // A new selection is anchored at a copy of the cursor, while its stop is the live cursor
        // object, so later moves extend it. If the stop is some other object, for example one made
        // by find or selectPosition, the selection is rebuilt around the live cursor. Its anchor
        // is the old stop when the old start is at or after the cursor, and the old start
        // otherwise.
        if (select) {
            if (selection == null) {
                selection = new Selection(new Position(position), position);
            }
            if (selection.stop != position) {
                if (Position.compare(selection.start, position) >= 0) {
                    selection = new Selection(new Position(selection.stop), position);
                } else {
                    selection = new Selection(new Position(selection.start), position);
                }
            }
        }
        else update = dropSelection();

        if (position.currLine != 0) {
            position.currLine -= Math.min(number, position.currLine);
            int lineLength = lines.get(position.currLine).length();
            position.currShift = Math.min(position.prefShift, lineLength);
            update = true;
        }

        // copy does nothing when the clipboard is null or the selection is empty.
        if (select)
            copy(getClipboard());

        // The event carries a copy of the cursor rather than the live object.
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Position_Changed, new Position(position)));
        return update;
    }

    /**
     * Works like shiftUp but moves down, stopping at the last line, and has no guard on number.
     */
    public boolean shiftDown(int number, boolean select) {
        boolean update = false;

        if (select) {
            if (selection == null) {
                selection = new Selection(new Position(position), position);
            }
            if (selection.stop != position) {
                if (Position.compare(selection.start, position) >= 0) {
                    selection = new Selection(new Position(selection.stop), position);
                } else {
                    selection = new Selection(new Position(selection.start), position);
                }
            }
        }
        else update = dropSelection();

        if (position.currLine < lines.size() - 1) {
            position.currLine += Math.min(number, lines.size() - 1 - position.currLine);
            int lineLength = lines.get(position.currLine).length();
            position.currShift = Math.min(position.prefShift, lineLength);
            update = true;
        }

        if (select)
            copy(getClipboard());

        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Position_Changed, new Position(position)));
        return update;
    }

    /**
     * Without select, an existing selection is cleared and the cursor jumps to its start; that
     * path returns true and sends no event. Otherwise the cursor moves one column left, or from
     * column 0 to the end of the previous line, and prefShift follows.
     */
    public boolean shiftLeft(boolean select) {
        boolean update = false;

        if (!select && hasSelection()) {
            position = selection.getStart();
            dropSelection();
            return true;
        }

        if (select) {
            if (selection == null) {
                selection = new Selection(new Position(position), position);
            }
            if (selection.stop != position) {
                if (Position.compare(selection.start, position) >= 0) {
                    selection = new Selection(new Position(selection.stop), position);
                } else {
                    selection = new Selection(new Position(selection.start), position);
                }
            }
        }
        else update = dropSelection();

        if (position.currShift != 0) {
            position.prefShift = --position.currShift;
            update = true;
        }
        else if (position.currLine != 0) {
            position.currLine--;
            position.currShift = lines.get(position.currLine).length();
            position.prefShift = position.currShift;
            update = true;
        }

        if (select)
            copy(getClipboard());

        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Position_Changed, new Position(position)));
        return update;
    }

    /**
     * The mirror of shiftLeft: an unselected move with a selection jumps to the selection stop.
     * Otherwise the cursor moves one column right, or from the line end to column 0 of the next
     * line.
     */
    public boolean shiftRight(boolean select) {
        boolean update = false;

        Line line = getLine(position.currLine);

        if (!select && hasSelection()) {
            position = selection.getStop();
            dropSelection();
            return true;
        }

        if (select) {
            if (selection == null) {
                selection = new Selection(new Position(position), position);
            }
            if (selection.stop != position) {
                if (Position.compare(selection.start, position) >= 0) {
                    selection = new Selection(new Position(selection.stop), position);
                } else {
                    selection = new Selection(new Position(selection.start), position);
                }
            }
        }
        else update = dropSelection();

        if (position.currShift < line.length()) {
            position.prefShift = ++position.currShift;
            update = true;
        }
        else if (position.currLine < lines.size() - 1) {
            position.currLine++;
            position.currShift = 0;
            position.prefShift = position.currShift;
            update = true;
        }

        if (select)
            copy(getClipboard());

        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Position_Changed, new Position(position)));
        return update;
    }

    /**
     * Unlike the arrow moves, an existing selection is not rebuilt here; only a missing one is
     * started before the cursor goes to column 0.
     */
    public boolean shiftHome(boolean select) {
        boolean update = false;

        if (select) {
            if (selection == null)
                selection = new Selection(new Position(position), position);
        }
        else update = dropSelection();

        if (position.currShift != 0) {
            position.currShift = 0;
            position.prefShift = position.currShift;
            update = true;
        }
        
        if (select)
            copy(getClipboard());

        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Position_Changed, new Position(position)));
        return update;
    }

    /**
     * Moves to the end of the cursor line, starting a selection first when select is set and none
     * exists.
     */
    public boolean shiftEnd(boolean select) {
        boolean update = false;

        if (select) {
            if (selection == null)
                selection = new Selection(new Position(position), position);
        }
        else update = dropSelection();

        Line line = lines.get(position.currLine);
        if (position.currShift < line.length()) {
            position.currShift = line.length();
            position.prefShift = position.currShift;
            update = true;
        }
        
        if (select)
            copy(getClipboard());

        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Position_Changed, new Position(position)));
        return update;
    }
    
    void removeLines(NodeJob root, int start, int stop, boolean repaint) {
        if (start > stop) return;
        if (start < 0 || stop >= lines.size()) return;

        BufferModsContainer mods = new BufferModsContainer(this);

        for (int i =start;i <= stop;++i) {
            mods.addRemovedLine(lines.get(start));
            lines.remove(start);
        }
        shiftNumber(start, start - stop - 1, true);

        // A buffer emptied by the removal gets one blank line again. When a tree is given, that
        // line gets a NodeEmpty root and a NodeEmptyLine leaf spanning 0,0.
        if (lines.isEmpty()) {
                Line line = new Line();
                if(root != null) {
                    line.setRoot(new NodeEmpty(root));
                    line.addLeaf(new NodeEmptyLine((NodeRoot)line.getRoot(), "", new GSLStreamState(0,0), new GSLStreamState(0,0)));
                }
                add(line);
        }

        position.currLine = start < lines.size() ? start : 0;
        position.currShift = 0;
        position.prefShift = 0;

        if (repaint) sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Repaint_Required, null));
    }

    /**
     * Splits text into lines and inserts them from index onward; index may equal the size to
     * append. Each tab becomes four spaces, unlike the column stops used by load. Inserting "a\nb"
     * at index 2 of a 5-line buffer puts the new lines at 2 and 3 and renumbers the rest. Nothing
     * is recorded for undo.
     */
    public void insertText(int index, String text, boolean repaint) {
        if (index < 0 || (!lines.isEmpty() && index > lines.size()) || text == null) return;
        
        try {
            LineNumberReader reader = new LineNumberReader(new StringReader(text));
            BufferModsContainer mods = new BufferModsContainer(this);
            
            // Decided once up front: in append mode every line goes through add(line), which
            // numbers by size; otherwise the index advances after each insert so that the order is
            // kept.
            boolean end = (index == lines.size());

            String l = reader.readLine();
            for (;l != null;) {
                Line line = new Line(l.replaceAll("\\t", "    "));
		line.setNumber(index + 1);
                mods.addAddedLine(line);
                if (end) {
                    add(line);
                }
                else {
                    add(index, line);
                    index++;
                }

                l = reader.readLine();
            }

            reader.close();

            if (repaint) sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Repaint_Required, null));
        }
        catch (IOException exception) {
            System.out.println(exception.getMessage());
        }
    }

    public boolean gotoLine(int line) {
        if (line < 1 || line > lines.size()) return false;
        dropSelection();

        if (position.currLine != line - 1) {
            position.currLine = line - 1;
            position.currShift = 0;
            position.prefShift = 0;
        }

        return true;
    }
    
    /**
     * Moves the cursor to stop with events, then selects from start to stop and copies to the
     * clipboard. When the cursor is already at stop, movePosition reports no move and this returns
     * false, leaving the selection unchanged.
     */
    public boolean selectPosition(Position start, Position stop) {
        if(start == null || stop == null) return false;
        if(!movePosition(stop.currLine, stop.currShift, true)) return false;
        
        selection = new Selection(start, stop);
        copy(getClipboard());
        return true;
    }
            
    /**
     * Builds a one-line selection of text.length() columns from start and copies it; the cursor
     * itself does not move.
     */
    public boolean selectText(Position start, String text) {
        if(start == null) return false;
        
        int shift = start.currShift + text.length();
        Position stop = new Position(start.currLine, shift);
        selection = new Selection(start, stop);
        
        copy(getClipboard());
        return true;
    }

    /**
     * Clamps the line to the last index and the column to that line's length; a line of 50 in a
     * 10-line buffer becomes 9. It returns false when the clamped spot equals the cursor. An event
     * is sent on every move: with sendEvent it clears highlights and sends Position_Changed,
     * without it it sends Highlight_Changed.
     */
    public boolean movePosition(int line, int shift, boolean sendEvent) {
        int l = line < lines.size() ? line : lines.size() - 1;
        int s = Math.min(lines.get(l).length(), shift);

        if (position.currLine == l && position.currShift == s) return false;

        position.currLine = l;
        position.currShift = s;
        position.prefShift = position.currShift;

        if(sendEvent) {
            clearHighlights();
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Position_Changed, new Position(position)));
        }
        else sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Highlight_Changed, new Position(position)));
        
        return true;
    }
    
    /**
     * Splits the cursor line. At column 0 an empty line is inserted above, pushing the current
     * line down. At or past the end an empty line is inserted below. Otherwise the tail after the
     * cursor moves into a new line below. In every case the cursor ends at column 0 of the next
     * line, which is the original line in the first case. The mods are returned so callers that
     * pass false can batch the event.
     */
    public BufferModsContainer startNewLine(boolean sendEvent) {
       Line line = lines.get(position.currLine);
       BufferModsContainer mods = new BufferModsContainer(this);
       
       // A collapsed line is only expanded and the returned mods are empty.
       if (line.isCollapsed()) {
           expand(position.currLine);
           return mods;
       }
       
       if (hasSelection()) {
           // A selection is removed with its own RemoveCommand first, and the split then happens
           // at the selection start.
           JobUndoManager.getInstance().addCommand(new RemoveCommand(selection.getStart(), selection.getStop()));
           mods.addAll(removeSelection());
           position = selection.getStart();
           dropSelection();
           line = lines.get(position.currLine);
       }
       
       if (position.currShift == 0) {
           Line nline = new Line();
	   nline.setNumber(line.getNumber());
           add(position.currLine, nline);
           mods.addAddedLine(nline);
       }
       else if (position.currShift >= line.length()) {
           Line nline = new Line();
	   nline.setNumber(line.getNumber() + 1);
           add(position.currLine + 1, nline);
           mods.addAddedLine(nline);
       }
       else {
           Line nline = new Line(line.text.substring(position.currShift));
           line.text.setLength(position.currShift);
	   nline.setNumber(line.getNumber() + 1);
           add(position.currLine + 1, nline);
           mods.addAddedLine(nline);
           mods.addChangedLine(line);
       }

        // Recorded after the split but before the cursor advances, so it begins at the split
        // point. InsertCommand reads the separator with LineNumberReader and isEOL checks the
        // final '\n', so "\n" and "\r\n" both give an end one line down at column 0.
        JobUndoManager.getInstance().addCommand(
		new InsertCommand(new Position(position), System.getProperty("line.separator", "\n")));

        position.currLine++;
        position.currShift = 0;
        position.prefShift = 0;
        
        if (sendEvent)
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));

        return mods;
       
   }
   
    /**
     * Delete (after true) or Backspace (after false) under the lock. A selection is removed as one
     * RemoveCommand. Delete at a line end joins the next line, and Backspace at column 0 joins
     * onto the previous one. A collapsed neighbour is only expanded, and false is returned. It
     * also returns false at the very start or end of the buffer.
     */
    public boolean deleteCharacter(boolean after) {
        lock.lock();
        try {
            BufferModsContainer mods = new BufferModsContainer(this);
            Line line = lines.get(position.currLine);
          
            if (line.isCollapsed()) {
                expand(position.currLine);
                return false;    
            }
                
            if (hasSelection()) {
                JobUndoManager.getInstance().addCommand(new RemoveCommand(selection.getStart(), selection.getStop()));
                mods.addAll(removeSelection());
                position = selection.getStart();
                sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
                dropSelection();
                return true;
            }

            if (after) {
                int length = line.length();
                if (position.currShift < length) {
                    JobUndoManager.getInstance().addCommand(
                    		new RemoveCommand(position, new Position(position.currLine, position.currShift + 1)));
                    line.text.deleteCharAt(position.currShift);
                    mods.addChangedLine(line, position.currLine);
                    sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
                    return true;
                }
                else if (position.currLine < lines.size() - 1) {
                    Line nline = lines.get(position.currLine + 1);
                    if (nline.isCollapsed()) {
                        expand(position.currLine + 1);
                        return false;    
                    }
                    // A line join is recorded as replacing the range from this line's end to the
                    // start of the next line with "", so undo puts the line break back.
                    JobUndoManager.getInstance().addCommand(
                    		new ReplaceCommand(new Position(position), new Position(position.currLine + 1, 0), ""));
                    line.text.append(nline.text);
                    mods.addChangedLine(line, position.currLine);
                    mods.addRemovedLine(nline, position.currLine + 1);
                    // Also renumbers every line after the one removed.
                    remove(nline);

                    sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
                    return true;
                }
            }
            else {
                if (position.currShift != 0) {
                    // The cursor steps left first, so the RemoveCommand range is [currShift,
                    // currShift + 1) on the character being deleted.
                    position.prefShift = --position.currShift;
                    JobUndoManager.getInstance().addCommand(
                    		new RemoveCommand(position, new Position(position.currLine, position.currShift + 1)));
                    line.text.deleteCharAt(position.currShift);
                    mods.addChangedLine(line);
                    sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
                    return true;
                }
                else if (position.currLine != 0) {
                    Line nline = lines.get(position.currLine - 1);
                    if (nline.isCollapsed()) {
                        expand(position.currLine - 1);
                        return false;    
                    }

                    // The cursor moves before the ReplaceCommand is built because the command
                    // starts at the current position. With "ab" above and "cd" at column 0, the
                    // cursor goes to (prev, 2), the range is (prev, 2) to (prev + 1, 0), and the
                    // merged line reads "abcd".
                    position.currLine--;
                    position.currShift = nline.length();
                    position.prefShift = position.currShift;

                    JobUndoManager.getInstance().addCommand(
                    		new ReplaceCommand(new Position(position), new Position(position.currLine + 1, 0), ""));

                    nline.text.append(line.text);
                    mods.addChangedLine(nline);
                    mods.addRemovedLine(line);
                    remove(line);

                    sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
                    return true;
                }
            }

            return false;
        }
        finally { lock.unlock(); }
    }

    /**
     * Copies first, then removes the selection with undo; the Lines_Changed event is sent before
     * the selection is dropped. Requires a clipboard and a non-empty selection.
     */
    public boolean cut(Clipboard clipboard) {
        if (clipboard == null || !hasSelection()) return false;
        BufferModsContainer mods = new BufferModsContainer(this);
	clipboard.setContents(getStringSelection(), null);
        JobUndoManager.getInstance().addCommand(new RemoveCommand(selection.getStart(), selection.getStop()));
        mods.addAll(removeSelection());
        position = selection.getStart();
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        dropSelection();
        
        return true;
    }

    /**
     * Puts the selected text on the given clipboard; the buffer and the cursor are unchanged.
     */
    public boolean copy(Clipboard clipboard) {
        if (clipboard == null || !hasSelection()) return false;
	clipboard.setContents(getStringSelection(), null);
        return true;
    }

    /**
     * Pastes clipboard text, replacing a selection or inserting at the cursor, with undo recorded
     * by insert or replace. Any failure, including non-text clipboard contents, returns false.
     */
    public boolean paste(Clipboard clipboard) {
        if (clipboard == null) return false;
        
        try {
            // This local String named selection shadows the field, which is reached here as
            // this.selection.
            String selection = (String)(clipboard.getContents(this).getTransferData(DataFlavor.stringFlavor));

            if (selection == null || selection.isEmpty()) return false;
            
            BufferModsContainer mods = new BufferModsContainer(this);

            Position start;
            if (hasSelection()) {
                // The pasted text starts at the earlier end of the selection, whichever way it was
                // made.
                start = new Position(Position.Min(this.selection.start, this.selection.stop));
                replace(this.selection.start, this.selection.stop, selection, mods, true);
                dropSelection();
            }
            else {
                start = new Position(position);
                insert(start, selection, mods, true);
            }
            // курсор - за вставленным текстом, который может занимать несколько строк
            int eol = selection.lastIndexOf('\n');
            position.currLine = start.currLine + selection.split("\n", -1).length - 1;
            position.currShift = eol == -1 ? start.currShift + selection.length() : selection.length() - eol - 1;

            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        }
        catch (Exception exception) { return false; }
        
        return true;
    }

    /**
     * A count of zero or less yields an empty string.
     */
    private String repeatSpaces(int num) {
        StringBuilder builder = new StringBuilder();
        for (int i=0;i<num;++i) builder.append(" ");
        return builder.toString();
    }
    
    /**
     * Inserts spaces up to a fixed column and records an InsertCommand. On other lines the stops
     * are 8, 11, 14, 22 and 30, and past 30 four spaces are added; column 9 gets 2 spaces, and
     * column 30 gets 4. On loop-begin lines, columns below 7 get 4 spaces; further right, the
     * cursor is aligned to column 19 according to the NodeLoopNumber leaf.
     */
    public boolean insertTab() {
        Line line = getLine(position.getLineIndex());
        
        int num;
        if (line.isLoopBegin()) {

            int shift = position.getShift();
            if (shift < 7) {
                num= 4;
            }
            else {
                // Without a number leaf the padding reaches column 19. If the leaf starts at or
                // after the cursor, the cursor is before 19, and the leaf starts at 19 (or at 20
                // with a one-character value), the cursor jumps onto the leaf and nothing is
                // inserted. With the cursor at 10 and the leaf at 19 it jumps; with the leaf at 25
                // it inserts 9 spaces.
                NodeLoopNumber number = (NodeLoopNumber)NodeRoot.find(line.getLeafs(), NodeLoopNumber.class);

                if (number == null)
                    num = 19 - shift;
                else if (number.getStartPosition() >= shift && shift < 19) {
                    if (number.getStartPosition() == 19 || (number.getValue().length() == 1 && number.getStartPosition() == 20)) {
                        movePosition(position.getLineIndex(), number.getStartPosition(), false);
                        return true;
                    }
                    else num = 19 - shift;
                }
                else num= 4;
            }
        }
        else if (position.getShift() < 8)
            num = 8 - position.currShift;
        else if (position.getShift() < 11)
            num = 11 - position.currShift;
        else if (position.getShift() < 14)
            num = 14 - position.currShift;
        else if (position.getShift() < 22)
            num = 22 - position.currShift;
        else if (position.getShift() < 30)
            num = 30 - position.currShift;
        else 
            num = 4;

        String spaces = repeatSpaces(num);

        JobUndoManager.getInstance().addCommand(new InsertCommand(position, spaces));

        line.text.insert(position.currShift, spaces);
        // prefShift takes the column before the insertion, and currShift is then advanced by num.
        position.prefShift = position.currShift;
        position.currShift += num;

        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, new BufferModsContainer(this, line)));
        return true;
    }

    /**
     * Searches from the cursor. Only the first line uses the cursor column; forward search starts
     * later lines at 0, and backward search starts earlier lines at their length, marked by -1.
     * With wrap search, one extra pass starts from the top or bottom and fullCircle ends it. On
     * failure the selection is cleared, the cursor stays put, and false is returned.
     */
    public boolean find(SearchFlags flags, String text)
    {
        int line = position.currLine;
        int shift = position.currShift;

        boolean fullCircle = false;

        while (true) {
            if (flags.isForward()) {
                for (int j=line;j<lines.size();++j) {
                    int index = lines.get(j).find(text, shift, flags.isCaseSensitive(), flags.isForward());
                    if (index != -1) {
                        // The selection's stop is the live cursor object, so moving the cursor
                        // next also sets the selection end. Finding "hello" at (3,7) gives a
                        // selection from (3,7) to (3,12) with the cursor at (3,12).
                        selection = new Selection(new Position(j, index), position);
                        position.currLine = j;
                        position.currShift = index + text.length();
                        position.prefShift = position.currShift;
                        
                        return true;
                    }

                    shift = 0;
                }

                if (fullCircle || !flags.isWrapSearch()) break;

                line = 0;
                fullCircle = true;
            }
            else {
                for (int i=line;i >= 0;--i) {
                    if (shift == -1) shift = lines.get(i).length();
                    int index = lines.get(i).find(text, shift, flags.isCaseSensitive(), flags.isForward());
                    if (index != -1) {
                        // The backward hit gets a fixed pair of positions and the cursor goes to
                        // the start of the match.
                        selection = new Selection(new Position(i, index), new Position(i, index + text.length()));
                        position.currLine = i;
                        position.currShift = index;
                        position.prefShift = position.currShift;
                        
                        return true;
                    }

                    shift = -1;
                }

                if (fullCircle || !flags.isWrapSearch()) break;

                line = lines.size() - 1;
                fullCircle = true;
            }
        }

        selection = null;

        return false;
    }

    /**
     * With all, every match is replaced, starting at the cursor or, with wrap search, at the
     * buffer's start or end; in that case fullCircle starts true and no second pass runs. Without
     * all, a selection is needed and only the first match at or after its start (forward) or
     * before its stop (backward) is replaced. Each replacement records its own ReplaceCommand, and
     * one Lines_Changed event reports them all.
     */
    public boolean replace(SearchFlags flags, String findText, String replaceText, boolean all) {
        boolean code = false;

        int lineIndex, lineShift;

        if (all) {
            lineIndex = position.currLine;
            lineShift = position.currShift;
            // A backward shift of -1 means "start from this line's end".
            if (flags.isWrapSearch()) { lineIndex = flags.isForward() ? 0 : lines.size() - 1; lineShift = flags.isForward() ? 0 : -1; }
        }
        else {
            if (selection == null) return false;

            lineIndex = selection.getStartLineIndex();
            lineShift = flags.isForward() ? selection.getStartIndex(lineIndex) : selection.getStopIndex(lineIndex, -1);
        }

        boolean fullCircle = all && flags.isWrapSearch();
        BufferModsContainer mods = new BufferModsContainer(this);

        while (true) {
            if (flags.isForward()) {
                for (int j=lineIndex;j<lines.size();++j) {
                    Line line = lines.get(j);

                    int index = line.find(findText, lineShift, flags.isCaseSensitive(), flags.isForward());
                    if (index == -1) {
                        lineShift = 0;
                        continue;
                    }

                    JobUndoManager.getInstance().addCommand(
                        new ReplaceCommand(new Position(j, index), new Position(j, index + findText.length()), replaceText));
                    // undo is false here because the ReplaceCommand was already recorded just
                    // above.
                    replace(new Position(j, index), new Position(j, index + findText.length()), replaceText, mods, false);

                    code = true;

                    if (all) {
                        // дальше по той же строке, за вставленным текстом
                        lineShift = index + replaceText.length();
                        // After a hit, the search resumes on the same line after the new text: j
                        // is decremented to undo the loop's ++j, or, at the line end, the next
                        // line is searched from 0. Replacing "X" with "YY" in "aXbXc" hits at 1,
                        // resumes at 3 in "aYYbXc" and finds 4, so text inserted by a replacement
                        // is never matched again.
                        if (lineShift < lines.get(j).length()) --j; else lineShift = 0;
                        continue;
                    }
                    else {
                        position.currLine = j;
                        position.currShift = index + replaceText.length();
                        position.prefShift = position.currShift;
                        // Setting fullCircle guarantees that the outer loop stops after this
                        // single replacement.
                        fullCircle = true;
                    }

                    break;
                }

                if (fullCircle || !flags.isWrapSearch()) break;

                lineIndex = 0;
                fullCircle = true;
            }
            else {
                for (int i=lineIndex;i >= 0;--i) {
                    Line line = lines.get(i);

                    if (lineShift == -1) lineShift = line.length();
                    int index = line.find(findText, lineShift, flags.isCaseSensitive(), flags.isForward());
                    if (index == -1) {
                        lineShift = -1;
                        continue;
                    }

                    JobUndoManager.getInstance().addCommand(
                        new ReplaceCommand(new Position(i, index), new Position(i, index + findText.length()), replaceText));
                    replace(new Position(i, index), new Position(i, index + findText.length()), replaceText, mods, false);
                    
                    code = true;

                    if (all) {
                        // дальше по той же строке, перед заменённым текстом
                        lineShift = index;
                        // Backward search resumes before the replaced text on the same line; ++i
                        // cancels the loop's --i. A match at column 0 moves on to the end of the
                        // previous line.
                        if (index > 0) ++i; else lineShift = -1;
                        continue;
                    }
                    else {
                        position.currLine = i;
                        position.currShift = index;
                        position.prefShift = position.currShift;
                        fullCircle = true;
                    }

                    break;
                }

                if (fullCircle || !flags.isWrapSearch()) break;

                lineIndex = lines.size() - 1;
                fullCircle = true;
            }
        }

        if (code) sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));

        return code;
    }
    
    /**
     * Always clears the selection and reports whether a non-empty one existed.
     */
    public boolean dropSelection() {
        boolean code = hasSelection();
        selection = null;
        return code;
    }

    /**
     * Compares text lengths; on a tie the earlier line wins, and an empty buffer gives null.
     */
    public Line getLineWithMaxLength() {
        Line max = null;
        for (Line line : lines) {
            if (max == null) max = line;
            else if (max.text.length() < line.text.length()) max = line;
        }

        return max;
    }

    /**
     * Every line, including the last, is followed by the platform line separator; the lines are
     * read under the lock.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        
        lock.lock();
        try {
            Line line;
            String newline = System.getProperty("line.separator", "\n");
            
            for (Iterator<Line> iterator = lines.iterator(); iterator.hasNext();) {
                line = iterator.next();
                
                buffer.append(line.text);
                buffer.append(newline);
            }
        }
        finally { lock.unlock(); }
        
        return buffer.toString();
    }

    public boolean remove(int startLine, int startPosition, int stopLine, int stopPosition, boolean empty) {
        BufferModsContainer mods = new BufferModsContainer(this);

        if (startLine > stopLine) return false;
        if (startLine == stopLine && startPosition >= stopPosition) return false;

        if (startLine < 0 || stopLine >= lines.size()) return false;

        if (startLine == stopLine) {
            Line line = lines.get(startLine);
            if (line == null) return false;

            line.text.delete(startPosition, stopPosition);
            mods.addChangedLine(line);
        }
        else {
            Line line1 = lines.get(startLine);

            line1.text.delete(startPosition, line1.text.length());
            Line line2 = lines.get(stopLine);

            line1.text.append(line2.text.substring(stopPosition));
            mods.addChangedLine(line1);

            if (!empty) startLine++;
            for (;startLine <= stopLine;--stopLine) mods.addRemovedLine(remove(startLine));
        }

        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        return true;
    }

    /**
     * Pads the line with spaces up to position + length, then replaces that span; "ab" with
     * position 4 and length 2 becomes "ab    " before characters 4 and 5 are replaced. Nothing is
     * recorded for undo. sendEvent chooses Lines_Changed with this line, or a plain repaint.
     */
    public void replace(int index, int position, int length, String value, boolean sendEvent) {
        if (index >= lines.size()) return;

        Line line = lines.get(index);

        if (line.text.length() < position + length)
            for (int i=line.text.length();i<position+length;++i) line.text.append(" ");

        line.text.replace(position, position + length, value);

        if (sendEvent)
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, new BufferModsContainer(this, line)));
        else
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Repaint_Required, null));
    }

    /**
     * Pads like the coordinate replace, but then inserts value at position without removing
     * anything, so length only decides the padding: "ab" with position 4 and length 0 becomes "ab
     * " and then gets value at 4.
     */
    public void insert(int index, int position, int length, String value, boolean sendEvent) {
        if (index >= lines.size()) return;

        Line line = lines.get(index);

        if (line.text.length() < position + length)
            for (int i=line.text.length();i<position+length;++i) line.text.append(" ");

        line.text.insert(position, value);

        if (sendEvent)
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, new BufferModsContainer(this, line)));
        else
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Repaint_Required, null));
    }

    /**
     * Swaps the whole text of an existing line; the index must be valid, since lines.get is called
     * directly.
     */
    public void replaceLine(int index, String value, boolean sendEvent) {
        Line line = lines.get(index);
        line.text.replace(0, line.text.length(), value);

        if (sendEvent)
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, new BufferModsContainer(this, line)));
        else
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Repaint_Required, null));
    }
    
    /**
     * Removes the inclusive range the same way removeLines does, then lets insertText place the
     * new text at start. If the whole buffer was removed, start equals the now-zero size and
     * insertText appends.
     */
    public void replaceLines(int start, int stop, String text, boolean sendEvent) {
        if (start > stop) return;
        if (start < 0 || stop >= lines.size()) return;

        List<Line> list = new ArrayList<Line>();

        for (int i =start;i <= stop;++i) {
            list.add(lines.get(start));
            lines.remove(start);
        }
        shiftNumber(start, start - stop - 1, true);

        insertText(start, text, sendEvent);
    }
    
    public String getText() { return toString(); }
    
    /**
     * The visualizer lock and the undo manager lock keyed by this buffer are both released in
     * engineDidParse.
     */
    @Override
    public void engineWillParse(GSLSyntaxEngine engine) {
        lockVisualizer();
    	JobUndoManager.getInstance().lock(this);
    }

    /**
     * Unlocks in the same order as engineWillParse locked; the Position_Changed event is skipped
     * when the current thread's interrupt flag is set.
     */
    @Override
    public void engineDidParse(GSLSyntaxEngine engine) {
        unlockVisualizer();
    	JobUndoManager.getInstance().unlock(this);
    	// repaint after some changes
    	if(!Thread.currentThread().isInterrupted()) {
    		sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Position_Changed, new Position(position.currLine, position.currShift)));
    	}
    }
            
    /**
     * Returns -1 for a line that is not visible, such as one held inside a collapsed line.
     */
    public int getLinePosition(Line line) {
        return lines.indexOf(line);
    }

    /**
     * Clamps the range, clears info and leaves on those lines, then runs the full assignment from
     * the tree.
     */
    public void assignLeafs(NodeJob tree, int startLine, int stopLine) {
        if (startLine < 0) startLine = 0;
        if (stopLine >= lines.size()) stopLine = lines.size() - 1;

        // clear buffer lines before assigning leafs
        for (int i=startLine;i<=stopLine;i++) {
            lines.get(i).clearInfo();
            lines.get(i).clearLeafs();
        }

        assignLeafs(tree);
    }

    /**
     * Gathers this node's leaves into its NodeJob and runs the full assignment there; that pass
     * clears the job's leaf list when it finishes.
     */
    public void assignLeafs(NodeRoot node) {
        List<NodeLeaf> leafs = new ArrayList<NodeLeaf>();
        node.getLeafs(leafs);
        
        NodeJob nodeJob = node.root();
        nodeJob.addLeafs(leafs);

      assignLeafs(nodeJob);
    }

    /**
     * Four passes. First, lines where a leaf starts are cleared. Second, each leaf is attached to
     * every line of its span, and the lines of its owner's span get that owner as root. Third,
     * every root is spread over its full span, including lines no leaf touched. Fourth, collapse
     * counts are computed. Spans are clamped to the list, and the tree's leaf list is emptied at
     * the end.
     */
    public void assignLeafs(NodeJob tree) {
       List<NodeLeaf> leafs = tree.getLeafs();

        // Clear old data
        for (NodeLeaf leaf : leafs) {
            int start_line = leaf.getStartLine();

            if (start_line >= 0 && start_line < lines.size()) {
                lines.get(start_line).clearInfo();
                lines.get(start_line).clearLeafs();
            }
        }

        for (NodeLeaf leaf : leafs) {
            int start_line = leaf.getStartLine();
            int stop_line = leaf.getStopLine();

            if(start_line < 0) start_line = 0;
            if(stop_line >= lines.size()) stop_line = lines.size() - 1;
   
            for (int i = start_line; i <= stop_line; ++i) {
                lines.get(i).addLeaf(leaf);
            }
            
            Node root = leaf.getOwner();
            start_line = root.getStartLine();
            stop_line = root.getStopLine();

            if(start_line < 0) start_line = 0;
            if(stop_line >= lines.size()) stop_line = lines.size() - 1;
            
            for (int j = start_line; j <= stop_line; ++j) {
                lines.get(j).setRoot(root);
            }
        }

        for (Line line : lines) {
            Node root = line.getRoot();
            
            if(root != null) {
	        int start_line = root.getStartLine();
        	int stop_line = root.getStopLine();

                if(start_line < 0) start_line = 0;
                if(stop_line >= lines.size()) stop_line = lines.size() - 1;
    	        
            	for (int i=start_line; i<=stop_line; ++i) {
                    lines.get(i).setRoot(root);
                }
            }
        }

        // Each run of consecutive non-collapsed lines sharing a root gives its first line the
        // number of lines that follow it in the run. For roots A, A, A, B, B, C, the first A gets
        // 2 and the first B gets 1, while C keeps the 0 from the reset because a count is written
        // only when the next run begins.
        Line prev_line = null; int number_of_lines = 0;
        for (Line line : lines) {
            if(line.isCollapsed()) continue;
            line.setNumberOfCollapsed(0);
            if (prev_line != null && prev_line.getRoot() == line.getRoot()) number_of_lines++;
            else {
                if (prev_line != null) prev_line.setNumberOfCollapsed(number_of_lines);
                prev_line = line;
                number_of_lines = 0;
            }
        }

        tree.clearLeafs();
    }

    /**
     * Lines revealed by an expansion are inserted after i, so the same loop visits them later.
     */
    public void expandAll() { 
        for (int i=0; i < lines.size(); i++) expand(i); 
    }
    
    /**
     * Expands everything first so that every line is in the list before its info, leaves and
     * collapse count are cleared.
     */
    public void removeLeafs() {
        expandAll();
        
        for (Line line : lines){
            line.clearInfo();
            line.clearLeafs();
            line.setNumberOfCollapsed(0);
        }
    }
    
    /**
     * Deletes the selected text and reports the changes. Across lines, it joins the start line's
     * head with the stop line's tail and removes the lines in between and the stop line through
     * remove, which renumbers. Within one line it edits the cursor line, so the cursor must be on
     * that line. Neither the selection nor the cursor is updated; callers reposition them.
     */
    private BufferModsContainer removeSelection() {
        BufferModsContainer mods = new BufferModsContainer(this);
        if (selection.isMultiSelection()) {
            Position start = selection.getStart();
            Line startLine = lines.get(start.currLine);
            startLine.text.delete(start.currShift, startLine.text.length());

            Position stop = selection.getStop();
            Line stopLine = lines.get(stop.currLine);

            startLine.text.append(stopLine.text.substring(stop.currShift));
            mods.addChangedLine(startLine);

            int index1 = start.currLine, index2 = stop.currLine;
            for (index1++;index1 <= index2;--index2) mods.addRemovedLine(remove(index1));
        }
        else {
            Line line = lines.get(position.currLine);
            line.text.delete(selection.getStartIndex(), selection.getStopIndex());
            mods.addChangedLine(line);
        }
        
        return mods;
    }

    public boolean commentBlock() {
        BufferModsContainer mods = new BufferModsContainer(this);
        if (isMultiSelection()) {
            int start_line = selection.getStart().getLineIndex();
            int stop_line = selection.getStop().getLineIndex();
            
            if(selection.getStop().getShift() == 0) stop_line -= 1;
            
            for (int i = start_line; i <= stop_line; i++) {
                Line line = lines.get(i);
                if(line != null) {
                   JobUndoManager.getInstance().addCommand(new InsertCommand(new Position(i, 0), "**"));
                   line.text.insert(0, "**");
                   mods.addChangedLine(line, i);
                }
            }
        } else {
               JobUndoManager.getInstance().addCommand(new InsertCommand(new Position(position.currLine, 0), "**"));
               Line line = lines.get(position.currLine);
               line.text.insert(0, "**");
               mods.addChangedLine(line, position.currLine);
        }
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        return true;
    }
        
    /**
     * Removes a leading "**" only from lines that begin with it, with one RemoveCommand each and
     * the same rule for a selection ending at column 0; lines without the prefix are skipped.
     */
    public boolean unCommentBlock() {
        BufferModsContainer mods = new BufferModsContainer(this);

        if (isMultiSelection() ) {
            int start_line = selection.getStart().getLineIndex();
            int stop_line = selection.getStop().getLineIndex();

            if(selection.getStop().getShift() == 0) stop_line -= 1;
            
            for (int i = start_line; i <= stop_line; i++) {
                Line line = lines.get(i);
                if(line != null && line.text.length() >= 2 && line.text.substring(0, 2).equals("**") ) {
                   JobUndoManager.getInstance().addCommand(new RemoveCommand(new Position(i, 0), new Position(i, 2)));
                   line.text.replace(0, 2, "");
                   mods.addChangedLine(line, i);
                }
            }
            
        } else {
            Line line = lines.get(position.currLine);
            if(line != null && line.text.length() >= 2 && line.text.substring(0, 2).equals("**") ) {
                JobUndoManager.getInstance().addCommand(
                    new RemoveCommand(new Position(position.currLine, 0), new Position(position.currLine, 2)));
                line.text.replace(0, 2, "");
                mods.addChangedLine(line, position.currLine);
            }
        }
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        return true;
    }
    
    
    
    /**
     * The first letter in the selection decides the direction: if it is uppercase everything
     * becomes lowercase, otherwise uppercase, and characters before that letter are unchanged.
     * "1aB" becomes "1AB". The result goes back through one ReplaceCommand and replace.
     */
    public boolean toggleCaseOfSelection() {
        if (selection == null) return false;

        StringBuilder buffer = new StringBuilder(getText(selection.getStart(), selection.getStop()));
        if (buffer.length() == 0) return false;
        
        BufferModsContainer mods = new BufferModsContainer(this);

        Boolean upper = null;
        for (int i = 0; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            
            if (upper == null && Character.isLetter(c))
                upper = Character.isUpperCase(c);
            
            if (upper != null) {
                if (upper.booleanValue())
                    buffer.setCharAt(i, Character.toLowerCase(c));
                else
                    buffer.setCharAt(i, Character.toUpperCase(c));
            }
        }
        
        JobUndoManager.getInstance().addCommand(
                new ReplaceCommand(selection.getStart(), selection.getStop(), buffer.toString()));
        replace(selection.getStart(), selection.getStop(), buffer.toString(), mods, false);

        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        return true;
    }
    
      /**
       * Across lines, the pieces are joined with the platform separator: the start line from its
       * column, whole middle lines, and the stop line up to its column. Within one line it reads
       * the cursor line with both indexes clamped to the line.
       */
      private StringSelection getStringSelection() {
        StringBuilder buffer = new StringBuilder();

        if (selection.isMultiSelection()) {
            String newline = System.getProperty("line.separator", "\n");
            int startLine = selection.getStart().currLine, stopLine = selection.getStop().currLine;

            Line line = lines.get(startLine);
            buffer.append(line.text.substring(selection.getStart().currShift));
            buffer.append(newline);

            for (startLine++;startLine < stopLine;startLine++) {
                line = lines.get(startLine);
                buffer.append(line.text);
                buffer.append(newline);
            }

            line = lines.get(stopLine);
            buffer.append(line.text.substring(0, selection.getStop().currShift));
        }
        else {
            Line line = lines.get(position.currLine);
            buffer.append(line.text.substring(Math.max(0, selection.getStartIndex()), Math.min(line.text.length(), selection.getStopIndex())));
        }
        
	return new StringSelection(buffer.toString());
    }
    
    /**
     * Builds the same text as getStringSelection but returns it as a StringBuffer; a selection
     * must exist.
     */
    public StringBuffer getSelectionStringBuffer() {
        StringBuffer buffer = new StringBuffer();

        if (selection.isMultiSelection()) {
            String newline = System.getProperty("line.separator", "\n");
            int startLine = selection.getStart().currLine, stopLine = selection.getStop().currLine;

            Line line = lines.get(startLine);
            buffer.append(line.text.substring(selection.getStart().currShift));
            buffer.append(newline);

            for (startLine++;startLine < stopLine;startLine++) {
                line = lines.get(startLine);
                buffer.append(line.text);
                buffer.append(newline);
            }

            line = lines.get(stopLine);
            buffer.append(line.text.substring(0, selection.getStop().currShift));
        }
        else {
            Line line = lines.get(position.currLine);
            buffer.append(line.text.substring(Math.max(0, selection.getStartIndex()), Math.min(line.text.length(), selection.getStopIndex())));
        }
        
        return buffer;
    }
    
    /**
     * Returns the full lines of the first highlight, each followed by the separator; at least one
     * highlight must exist.
     */
    public StringBuffer getHighLightStringBuffer()
    {
        StringBuffer buffer = new StringBuffer();
        String newline = System.getProperty("line.separator", "\n");
        int startLine = getHighlights().get(0).getStart();
        int stopLine = getHighlights().get(0).getStop();

        for(int i=startLine; i<=stopLine; i++)
        {
           Line line = lines.get(i);
           buffer.append(line.text);
           buffer.append(newline);
        }
        return buffer;
    }

    /**
     * An inclusive start–stop line range, used both for highlights and for pending reparse marks.
     */
    static public class Mark {
        private int start;
        private int stop;
  
        Mark(int start, int stop) {
            this.start = start;
            this.stop = stop;
        }
     
        public void  setStart(int start) { this.start = start; }
        public int   getStart() { return start; }
     
        public void  setStop(int stop) { this.stop = stop; }
        public int   getStop() { return stop; }
     }
    
    /**
     * Delivers events synchronously, on the caller's thread and in registration order; nothing
     * happens before the first listener is added.
     */
    public void sendEvent(TextBufferEvent event) {
        if (listeners == null) return;

        for (TextBufferListener listener : listeners) {
            listener.changed(event);
        }
    }

    /**
     * Adds the single header line numbered 1 directly, bypassing the lock and the add numbering.
     */
    private void init(String level) {
        Line line = new Line("** LEVEL " + level);
	line.setNumber(1);
        lines.add(line);
    }

    /**
     * Rewrites each ELSIF that is not preceded by an ELSE in its block as a nested block. "* ELSE"
     * is inserted before it, its "* ELSIF" prefix is replaced by the first IFTHN_DECLARATIONS
     * entry, and extra "* ENDIF" lines are added. The outer loop's next step lands on the
     * rewritten line, which now opens a new depth, so a chain of ELSIFs is unwound one at a time.
     * For example, "decl, x, * ELSIF c, y, * ENDIF" becomes "decl, x, * ELSE, <first declaration>
     * c, y, * ENDIF, * ENDIF".
     */
    private void replaceElsif() {
        int level = 0;
        Stack<Boolean> elseLast = new Stack<Boolean>(); 

        for (int i=0;i<lines.size();++i) {
            Line line = lines.get(i);

            // The elseLast stack always holds level entries, so index level - 1 is its top.
            if(line == null) continue;
        
            if (match(line, GSLConstants.IFTHN_DECLARATIONS)) {
                level++;
                elseLast.push(Boolean.FALSE);
            }
            else if (level != 0 && match(line, "* ELSE"))
                elseLast.set(level - 1, Boolean.TRUE);
            else if (level != 0 && match(line, "* ENDIF")) {
                level--;
                elseLast.pop();
            }
            else if (level != 0 && !elseLast.peek() && match(line, "* ELSIF")) {
                int bufLevel = level;
                boolean end = false;

                // The forward scan keeps a depth counter and inserts "* ENDIF" before an ENDIF
                // whenever the counter equals the ELSIF's depth; the nearest such ENDIF closes the
                // current block.
                for (int j=i+1;j<lines.size();++j) {
                    Line line1 = lines.get(j);

                    if (match(line1, GSLConstants.IFTHN_DECLARATIONS))
                        bufLevel++;
                    else if (match(line1, "* ENDIF")) {
                        if (bufLevel == level) {
                            add(j, new Line("* ENDIF"));
                            end = true;
                        }

                        bufLevel--;
                    }
                }

                if (end) {
                    add(i, new Line("* ELSE"));
                    line.text.replace(0, "* ELSIF".length(), GSLConstants.IFTHN_DECLARATIONS[0]);
                }
            }
        }
    }
    
    /**
     * Prefix test: true when the text starts with any of the variants.
     */
    private boolean match(Line line, String[] variants) {
	for(String variant : variants)
	   if(line.text.indexOf(variant) == 0)
	      return true;
	   
        return false;
    }

    private boolean match(Line line, String variant) {
        return line.text.indexOf(variant) == 0;
    }

    /**
     * Adds a line only when newLine is true; otherwise nothing changes, and true is returned
     * either way.
     */
    public boolean insert(int index, String text, boolean newLine) {
        if (newLine) {
            Line line = new Line(text);
            add(index, line);
        }

        return true;
    }

    /**
     * Writes every visible line followed by '\n', not the platform separator used elsewhere, then
     * optionally appends job.codeFlowLayout(). IOExceptions are caught without any report.
     */
    public void save(Job job, File file, boolean useComments) {
    	try {
        	FileWriter writer = new FileWriter(file.getAbsolutePath());

            for (Line line : lines) {
		writer.write(line.text.toString());
                writer.write('\n');
            }
            
            if(useComments)  {
    		writer.write(job.codeFlowLayout());
            }

            writer.close();
	} catch(IOException e) {}
    }

    /**
     * Inserts the buffers as consecutive lines from startLine; each add sets the final number and
     * renumbers the lines after it.
     */
    void insert(int startLine, List<StringBuffer> lines) {
        for (int i=0;i<lines.size();++i) {
            Line line = new Line(lines.get(i));
            line.setNumber(startLine + 1);
            add(startLine + i, line);
        }
    }
    
    public void setText(String text) { setText(text, true); }

    /**
     * Replaces all lines without recording undo, then clamps the cursor into the new text: the
     * line goes to the last index and the column to length - 1. A cursor at (9,5) with new text of
     * three lines ending in "ab" becomes (2,1). Empty text leaves zero lines. Listeners get
     * Lines_Changed with null mods, or a plain repaint.
     */
    public void setText(String text, boolean sendEvent) {
        lines.clear();
        try {
            LineNumberReader reader = new LineNumberReader(new StringReader(text));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                add(new Line(line));
            }
            reader.close();
        }
        catch (IOException exception) {
            System.out.println(exception.getMessage());
        }

        if (position.currLine >= lines.size()) position.currLine = Math.max(0, lines.size() - 1);
        int line_size = 0; 
        if(position.currLine < lines.size()) line_size = lines.get(position.currLine).length();
        if (position.currShift >= line_size) position.currShift = Math.max(0, line_size - 1);

        if (sendEvent) 
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, null));
        else
            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Repaint_Required, null));
    }

    public void repaintEditor() {
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Repaint_Required, null));
    }

    public void repaintHighlights() {
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Repaint_Highlights, null));
    }

    public void changeEditorFont() {
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Editor_Font_changed, null));
    }

    /**
     * The map is passed on as the event payload.
     */
    public void changeEditorProperty(Map<String, String> map) {
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Editor_Property_changed, map));
    }

    /**
     * Uses getLine, so an out-of-range line reads the last line; an empty buffer gives null.
     */
    @Override
    public NodeLeaf getLeaf(int line, int pos)
    {
 	Line l = getLine(line);
        if(l == null) return null;

	return l.getLeaf(pos);   
    }
    
    @Override
    public Node getRoot(int line)
    {
 	Line l = getLine(line);
        if(l == null) return null;

 	return l.getRoot();   
    }

//----------------------------

    /*
        Mark the line range for reparsing (reparse method must be called after).
    */
    public void markLinesForReparsing(int startLine, int stopLine) {
        // Marks accumulate until reparse runs; overlapping marks pass the same line to
        // addChangedLine more than once.
        marks.add(new Mark(startLine, stopLine));
    }

    /*
        Process all marked lines through text visualizer. 
    */
    public void reparse() {
	// No event is sent when nothing is marked.
	if(marks.isEmpty()) return;
        
        BufferModsContainer mods = new BufferModsContainer(this);
        for (Mark mark: marks) {
            for (int i=mark.getStart();i<=mark.getStop();++i) {
                // getLine clamps, so a mark running past the end adds the last line again.
                mods.addChangedLine(getLine(i));
            }
        }
        
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Reparsing_Required, mods));
        // The marks are cleared only after the listeners have handled the event.
        marks.clear();
    }

    /*
        Find and process all job modules with given names (reparse method is called after searching).
    */
    public void reparseModules(Job job, List<String> moduleNames) {
        // find all occurences of modules in job instrunctions
        for (JobInstruction instr : job.getInstructions()) {
            // Library instructions are matched under "LIB" plus their type instead of their name;
            // only modules with a node that is not deleted are marked.
            if (!(instr instanceof JobModule)) continue;
            JobModule module = (JobModule)instr;
            String name = module.getName();

            if (instr instanceof JobLibrary)
                name = "LIB" + ((JobLibrary)module).getType();

            if (moduleNames.contains(name) && module.getNode() != null && !module.getNode().isDeleted())
                job.getBuffer().markLinesForReparsing(module.getNode().getStartLine(), module.getNode().getStopLine());
        }

        // find all occurences of modules in loops
        for (JobLoop loop : job.getLoops()) {
            // Loop modules are matched by plain name. Marks go to job.getBuffer() while reparse()
            // runs on this buffer, so the two must be the same object for the marks to be sent
            // here.
            for (JobModule module : loop.getModules()) {
                if (moduleNames.contains(module.getName()) && module.getNode() != null && !module.getNode().isDeleted())
                    job.getBuffer().markLinesForReparsing(module.getNode().getStartLine(), module.getNode().getStopLine());
            }
        }

        reparse();
    }

    /*
        Process all lines through visualizer (force entire text synchronization with task model). 
    */
    public void fullReparse() {
        // Reports every visible line as changed; pending marks are left untouched.
        BufferModsContainer mods = new BufferModsContainer(this);

        for (Line line : lines) mods.addChangedLine(line);

        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Reparsing_Required, mods));
    }

    /*
        Move cursor to given position.
    */
    public void move(Position position) {
        // A position outside the text, including a column past its line's length, is ignored.
        if (!check(position))   
            return;

        movePosition(position.getLineIndex(), position.getShift(), true);
    }

//--------------------------------------------------------------------------------------------------------------------

    public String getText(Position begin, Position end) {
        if (!check(begin) || !check(end))
            return null;

        StringBuilder   buffer = new StringBuilder();
        Position        min = Position.Min(begin, end);
        Position        max = Position.Max(begin, end);

        if (begin.getLineIndex() == end.getLineIndex()) {
            Line line = getLine(begin.getLineIndex());
            if (line == null)
                return null;

            buffer.append(line.substring(min.getShift(), max.getShift()));
        } else {
            String newline = System.getProperty("line.separator", "\n");
            Line line = getLine(min.getLineIndex());

            if (line == null)
                return null;

            buffer.append(line.substring(min.getShift()));
            buffer.append(newline);

            for (int i = min.getLineIndex() + 1; i < max.getLineIndex(); i++) {
                line = getLine(i);

                if (line == null)
                    return null;

                buffer.append(line);
                buffer.append(newline);
            }

            line = getLine(max.getLineIndex());

            if (line == null)
                return null;

            // When the later end is at column 0, nothing of its line is added, so the text ends
            // with the separator.
            if (max.getShift() != 0)
                buffer.append(line.substring(0, max.getShift()));
        }

        return buffer.toString();
    }
    
    /**
     * Refuses invalid positions and collapsed lines. The undo flag decides whether an
     * InsertCommand is recorded, and mods may be null.
     */
    public void insert(Position begin, String text, BufferModsContainer mods, boolean undo) {
        if (!check(begin))
            return;

        Line line = getLine(begin.getLineIndex());

        if (line.isCollapsed())
            return;

        if (undo)
            JobUndoManager.getInstance().addCommand(new InsertCommand(begin, text));

        insert_inner(begin, text, mods);
    }

    /**
     * Orders the two ends and refuses when either end line is collapsed; this method never records
     * undo.
     */
    public void remove(Position begin, Position end, BufferModsContainer mods) {
        if (!check(begin) || !check(end))
            return;

        // avoid changing collapsed nodes
        Line beginLine = getLine(begin.getLineIndex());
        if (beginLine.isCollapsed())
            return;

        Line endLine = getLine(end.getLineIndex());
        if (endLine.isCollapsed())
            return;

        remove_inner(Position.Min(begin, end), Position.Max(begin, end), mods);
     }

    /**
     * The ReplaceCommand is built before the removal so that it can capture the old text. The
     * removal runs before the insertion at the earlier end.
     */
    public void replace(Position begin, Position end, String text, BufferModsContainer mods, boolean undo) {
        if (!check(begin) || !check(end))
            return;

        // avoid changing collapsed nodes
        Line beginLine = getLine(begin.getLineIndex());
        if (beginLine.isCollapsed())
            return;

        Line endLine = getLine(end.getLineIndex());
        if (endLine.isCollapsed())
            return;

        Position min = Position.Min(begin, end);
        Position max = Position.Max(begin, end);

        if (undo)
            JobUndoManager.getInstance().addCommand(new ReplaceCommand(min, max, text));
        
        remove_inner(min, max, mods);
        insert_inner(min, text, mods);
    }

    /**
     * Cuts the tail after shift, appends the first text line to the current line, and adds each
     * further line below. The tail becomes its own line if text ends with '\n', and otherwise goes
     * onto the last inserted line. "abcd" with "X\nY" at 2 becomes "abX" and "Ycd"; with "X\n" it
     * becomes "abX" and "cd"; empty text leaves "abcd".
     */
    private void insert_inner(Position begin, String text, BufferModsContainer mods) {
        int index = begin.getLineIndex();
        int shift = begin.getShift();

        // remove tail from current line
        Line line = getLine(index);
        String tail = line.substring(shift);
        line.setLength(shift);

        if (mods != null) mods.addChangedLine(line);

        try {
            int count = 0;

            // prepare lines with text for insertion
            LineNumberReader reader = new LineNumberReader(new StringReader(text));
            // Tested before text is reused as the reader's line variable.
            boolean eol = isEOL(text);
            for (text = reader.readLine(); text != null; text = reader.readLine()) {
                if (count == 0) {
                    line.append(text);
                    if (mods != null) mods.addChangedLine(line);
                } else {
                    line = addLine(index + count, text);
                    if (mods != null) mods.addAddedLine(line);
                }
                count++;
            }

            reader.close();

            if (eol) {
                line = addLine(index + count, tail);
                if (mods != null) mods.addAddedLine(line);
            } else {
                line.append(tail);
                if (mods != null) mods.addChangedLine(line);
            }
        } catch (IOException exception) {}
    }
    
    /**
     * Within one line the two columns may come in either order. Across lines, the begin line keeps
     * its head plus the end line's tail, and the lines from begin + 1 to end are removed by
     * repeated removal at one index. Later lines are then shifted by the difference of the two
     * line numbers, so begin numbered 3 and end numbered 6 shift them by -3.
     */
    private void remove_inner(Position begin, Position end, BufferModsContainer mods) {
        int beginIndex = begin.getLineIndex();
        int beginShift = begin.getShift();
        int endIndex = end.getLineIndex();
        int endShift = end.getShift();

        if (beginIndex == endIndex) {
            Line beginLine = getLine(beginIndex);
            if (beginShift < endShift) {
                beginLine.remove(beginShift, endShift);
            } else {
                beginLine.remove(endShift, beginShift);
            }
            if (mods != null) mods.addChangedLine(beginLine);
        } else {

            // finish current line and join tail from end line
            Line beginLine = getLine(beginIndex);
            Line endLine = getLine(endIndex);

            beginLine.setLength(beginShift);
            beginLine.append(endLine.substring(endShift));

            // remove lines between begin and end
            beginIndex++;
            for (int i = beginIndex; i <= endIndex; ++i) {
                if (mods != null)
                    mods.addRemovedLine(lines.remove(beginIndex));
                else
                    lines.remove(beginIndex);
            }

            // shift number for remaining lines
            int shift = endLine.getNumber() - beginLine.getNumber();
            shiftNumber(beginIndex, -shift, true);
        }
    }

    private Line addLine(int index, String text) {
        lock.lock();
        try {
            int size = getSize();
            int number = size + 1;

            if (index < size) {
                number = getLine(index).getNumber();
            }

            Line line = new Line(number, text);

            lines.add(index, line);
            shiftNumber(index + 1, 1, true);

            return line;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * A column equal to the line's length is valid, because the cursor may sit after the last
     * character; getLineLength returns -1 on failure, which rejects every column.
     */
    private boolean check(Position position) {
        if (position == null) return false;
        int index = position.getLineIndex();
        int shift = position.getShift();

        if (index < 0 || shift < 0) return false;
        if (index >= getSize() || shift > getLineLength(index)) return false;

        return true;
    }

    private int getSize() {
        return lines.size();
    }

    private int getLineLength(int index) {
        lock.lock();
        try {
            return lines.get(index).length();
        } catch (Exception exception) {
            return -1;
        } finally {
            lock.unlock();
        }
    }
    
//--------------------------------------------------
    /*
        Commit all insert, remove, replace changes inside task buffer.
    */
    public void commitUndoCommand(Job job) {
        // Commits only when a command was created since the last commit; the command constructors
        // set the flag.
        if (!undo)
            return;

        JobUndoManager.getInstance().commit(job, TextViewFactory.class);

        undo = false;
    }
    
    /**
     * Null or empty text counts as not ending a line; only a final '\n' counts.
     */
    private boolean isEOL(String text) {
        if (text == null || text.isEmpty())
            return false;

        return text.charAt(text.length() - 1) == '\n';
    }
    
    private BufferModsContainer getBufferMods(Position begin, Position oldEnd, Position newEnd) {
        BufferModsContainer mods = new BufferModsContainer(this);

        if (oldEnd.currLine == newEnd.currLine) {
            for (int i = begin.currLine; i <= oldEnd.currLine; i++)
                mods.addChangedLine(lines.get(i));
        } else if (oldEnd.currLine > newEnd.currLine) {
            int i;
            for (i = begin.currLine; i <= newEnd.currLine; i++)
                mods.addChangedLine(lines.get(i));
            for (i = newEnd.currLine + 1; i <= oldEnd.currLine; i++)
                mods.addRemovedLine(lines.get(i));
        } else {
            int i;
            for (i = begin.currLine; i <= oldEnd.currLine; i++)
                mods.addChangedLine(lines.get(i));
            for (i = oldEnd.currLine + 1; i <= newEnd.currLine; i++)
                mods.addAddedLine(lines.get(i));
        }

        return mods;
    }
//--------------------------------------------------
     
    private void shiftLeafs(int begin, int shift) {
        List<NodeLeaf> leafs = new ArrayList<NodeLeaf>();
        for (int index = begin; index < lines.size(); ++index)
            lines.get(index).shiftLeafs(shift, leafs);
    }

    /**
     * Adds shift to the number of each line from begin onward, forwarding the leaf flag.
     */
    private void shiftNumber(int begin, int shift, boolean shiftLeafs) {
        List<NodeLeaf> leafs = new ArrayList<NodeLeaf>();
        for (int index = begin; index < lines.size(); ++index)
            lines.get(index).shiftNumber(shift, leafs, shiftLeafs);
    }

        /**
         * Computes the end of the inserted text when it is constructed. One line adds its length
         * to the column; several lines move down by the extra count and take the last line's
         * length as the column; a final '\n' moves to column 0 of the next line. "ab\ncd" at (4,2)
         * ends at (5,2), "ab\n" ends at (5,0), and empty text ends at begin.
         */
        private class InsertCommand extends JobUndoCommand {
        private final Position  begin;
        private final Position  end;
        private final String    text;

        InsertCommand(Position position, String text) {
            // Marks the buffer so that commitUndoCommand has something to commit.
            Buffer.this.undo = true;

            begin = new Position(position);
            end = new Position(position);

            try {
                LineNumberReader reader = new LineNumberReader(new StringReader(text));
                int number = -1;
                int length = 0;

                boolean eol = Buffer.this.isEOL(text);

                for (String str = reader.readLine(); str != null; str = reader.readLine()) {
                    number++;
                    length = str.length();
                }

                if (number == 0) {
                    end.currShift += length;
                } else if (number > 0) {
                    end.currLine += number;
                    end.currShift = length;
                }
                if (eol) {
                    end.currLine++;
                    end.currShift = 0;
                }
            } catch (IOException exception) {

            }

            this.text = text;
        }

        /**
         * The mods are computed before the removal. The cursor goes to begin, and remove records
         * no new command.
         */
        @Override
        public void undo(JobCommandStack subcommands) {
            BufferModsContainer mods = getBufferMods(begin, end, begin);

            dropSelection();
            position = new Position(begin);
            remove(begin, end, null);

            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        }

        /**
         * Passes false so that replaying the insertion does not record a new command; the cursor
         * ends after the text.
         */
        @Override
        public void redo(JobCommandStack subcommands) {
            BufferModsContainer mods = getBufferMods(begin, begin, end);

            dropSelection();
            position = new Position(end);
            insert(begin, text, null, false);

            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        }

        @Override
        public void die() {
        }

        @Override
        public String toString() {
            return "Insert " + text + " in " + begin.toString();
        }
    }

    /**
     * Captures the removed text when constructed, so it must be created before the text goes;
     * every caller in this class builds it first.
     */
    private class RemoveCommand extends JobUndoCommand {
        private final Position  begin;
        private final Position  end;
        private final String    text;

        RemoveCommand(Position begin, Position end) {
            Buffer.this.undo = true;

            this.begin = new Position(begin);
            this.end = new Position(end);
            this.text = Buffer.this.getText(begin, end);
        }

        /**
         * Puts the saved text back at begin with undo recording off and leaves the cursor at the
         * original end.
         */
        @Override
        public void undo(JobCommandStack subcommands) {
            BufferModsContainer mods = getBufferMods(begin, begin, end);

            dropSelection();
            position = new Position(end);
            insert(begin, text, null, false);

            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        }

        @Override
        public void redo(JobCommandStack subcommands) {
            BufferModsContainer mods = getBufferMods(begin, end, begin);

            dropSelection();
            position = new Position(begin);
            remove(begin, end, null);

            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        }

        @Override
        public void die() {
        }

        @Override
        public String toString() {
            return "Remove from " + begin.toString() + " to " + end.toString();
        }
    }

    /**
     * Keeps both the old range end and the end of the new text, computed as in InsertCommand.
     * Replacing (3,1) to (3,4) with "xy" gives newEnd (3,3). Undo swaps begin to newEnd back to
     * oldText; redo swaps begin to oldEnd for newText.
     */
    private class ReplaceCommand extends JobUndoCommand {
        private final Position  begin;
        private final Position  oldEnd;
        private final Position  newEnd;
        private final String    oldText;
        private final String    newText;

        ReplaceCommand(Position begin, Position end, String text) {
            Buffer.this.undo = true;

            this.begin = new Position(begin);
            oldEnd = new Position(end);
            newEnd = new Position(begin);

            try {
                LineNumberReader reader = new LineNumberReader(new StringReader(text));

                int number = -1;
                int length = 0;

                boolean eol = Buffer.this.isEOL(text);

                for (String str = reader.readLine(); str != null; str = reader.readLine()) {
                    number++;
                    length = str.length();
                }

                if (number == 0) {
                    newEnd.currShift += length;
                } else if (number > 0) {
                    newEnd.currLine += number;
                    newEnd.currShift = length;
                }

                if (eol) {
                    newEnd.currLine++;
                    newEnd.currShift = 0;
                }
            } catch (IOException exception) {
            }

            oldText = Buffer.this.getText(begin, end);
            newText = text;
        }

        @Override
        public void undo(JobCommandStack subcommands) {
            // For undo the range shrinks or grows from newEnd back to oldEnd.
            BufferModsContainer mods = getBufferMods(begin, newEnd, oldEnd);

            dropSelection();
            position = new Position(begin);
            replace(begin, newEnd, oldText, null, false);

            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        }

        @Override
        public void redo(JobCommandStack subcommands) {
            BufferModsContainer mods = getBufferMods(begin, oldEnd, newEnd);

            dropSelection();
            position = new Position(begin);
            replace(begin, oldEnd, newText, null, false);

            sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Lines_Changed, mods));
        }

        @Override
        public void die() {
        }

        @Override
        public String toString() {
            return "Replace " + oldText + " from " + begin.toString() + " to " + oldEnd.toString() + " with " + newText + " from " + begin + " to " + newEnd.toString();
        }
    }

    public void updateEditorDescription() {
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Editor_Update_Description, null));
    }

    /**
     * Visible lines in display order; lines hidden by a collapse live inside the Line that holds
     * them.
     */
    private final List<Line>                lines               = new ArrayList<Line>();
    private final List<Mark>                marks               = new ArrayList<Mark>();
    /**
     * Stays null until the first addListener call.
     */
    private List<TextBufferListener>        listeners;
    /**
     * Null when nothing is selected; its stop is often the same object as position, so the two
     * move together.
     */
    private Selection                       selection;
    /**
     * currLine indexes lines, currShift is the column, and prefShift is the column kept for
     * vertical moves; some edits replace this object with the selection's start.
     */
    private Position                        position            = new Position();
    private final List<Mark>                highlights          = new ArrayList<Mark>();
    
    /**
     * Written by setHighlight; a start value of -1 means no NodeParameter lies under the cursor.
     */
    private int                             subHighlightStartLine = 0;
    private int                             subHighlightStartPos  = 0;
    private int                             subHighlightStopLine  = 0; 
    private int                             subHighlightStopPos   = 0; 
    /**
     * Taken by line add and remove, by the character edits, by collapse and expand, and by
     * toString. Because it is reentrant, insert(char) can call expand while already holding it.
     */
    private final ReentrantLock             lock                = new ReentrantLock();
    /**
     * Used for the automatic copy on selection changes; null disables that copy.
     */
    private Clipboard                       clipboard;
    
    /**
     * Returned by getTree; getVisualizer passes it to createVisualizer.
     */
    NodeJob                                 tree;
    TextBufferVisualizer                    visualizer;
    
    int flowCodeType = 0;
    String flowCodeLine; 
    
    /**
     * Set by every undo command constructor and cleared by commitUndoCommand.
     */
    private boolean undo = false;

    // --- Constructors ---

    public Buffer(String level) { init(level); }
    
    /**
     * Starts with no lines; getLine then returns null, and every cursor-based edit needs a line at
     * position.currLine.
     */
    public Buffer() { }
    
    // --- Constructors for creating from a file ---
    
    public Buffer(File file, String level) {
        // A null file and a missing file both fall back to the single level header line.
        if (file == null)
            init(level);
        else {
            try {
                // FileReader decodes with the platform default charset.
                load(new FileReader(file), level);
            }
            catch(FileNotFoundException exception) {
                init(level);
            }
        }
    }
    
    // --- Constructors for creating from string with GSL Code ---
    
    public Buffer(String gslText, String level) {
        if (gslText == null) {
            init(level);
        }
        else {
            load(new StringReader(gslText), level);
        }
    }
    
    // --- Constructors for creating from stream ---
    
    public Buffer(Reader source, String level) {
        // The level is used only when the source yields no lines.
        load(source, level);
    }
    
    // --- Constructors for creating from stream for Job init ---
    
    public Buffer(Reader source) {
        // Has no fallback, so an empty source yields a buffer with zero lines.
        load(source);
    }
    
    /**
     * Only stored and returned in this class.
     */
    boolean changedButNotParsed = false;
    
    public void setChangedButNotParsed(boolean b) {
        changedButNotParsed = b;
    }
    
    public boolean isChangedButNotParsed() { return changedButNotParsed; }
    
    public Clipboard getClipboard() {  return clipboard;  }

    public void setClipboard(Clipboard clipboard) { this.clipboard = clipboard;  }

    public void setChangedOutsideEditor() {
        sendEvent(new TextBufferEvent(this, TextBufferEvent.Type.Job_Model_changed, null));
    }
    
    /**
     * Removes number lines starting at oldLineIndex, then inserts them at newLineIndex, which is
     * read against the list after the removal. Moving 2 lines from 5 to 1 removes indexes 5 and 6
     * and inserts them at 1 and 2. Each step renumbers the following lines with the leaf flag off,
     * and each moved line takes a number from its new index.
     */
    public void moveLines(int newLineIndex, int oldLineIndex, int number) {
        if (newLineIndex == oldLineIndex)
            return;

        // This local list shadows the lines field for the rest of the method.
        List<Line> lines = new ArrayList<Line>();

        int i;
        for (i = 0; i < number; i++) {
            lines.add(remove(oldLineIndex, false));
        }

        for (i = 0; i < number; i++) {
            add(newLineIndex + i, lines.get(i), false);
        }
    }
}
