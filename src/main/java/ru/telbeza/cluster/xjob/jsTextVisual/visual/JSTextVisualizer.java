/*
 * Models a tree of visualizers, each covering a span of a styled text document by an offset
 * relative to its parent's start plus a length, so absolute positions are summed up the parent
 * chain. setLength pushes each length change up to every ancestor and shifts the later siblings,
 * which keeps the children contiguous and ordered for the binary search in getElementIndex.
 * Boolean look flags cascade down to the children and are joined into a style name that
 * setOwnStyle registers and paint applies, either at once or on the Swing event thread. Each node
 * also keeps error ranges shown as HTML tool tips, and by default passes editing and focus
 * requests up to its parent.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import ru.dorroria.xjob.job.JobObject;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

public abstract class JSTextVisualizer implements Element
{
	/**
	 * Null or empty means a leaf. Entries stay ordered by offset, which getElementIndex's search
	 * depends on. A child constructor adds itself to this list directly, so a node can only take
	 * children once a subclass has assigned it.
	 */
	protected List<JSTextVisualizer> children;
	protected final JSTextVisualizer parent;
	protected final JSTextJobDocument document;
	/**
	 * Set only by kill; the node stays in memory but has zero length and no highlight.
	 */
	protected boolean dead = false;
	/**
	 * Relative to the parent's start; getStartOffset sums these up the chain. For example, a
	 * parent at 10 and an offset of 4 give 14.
	 */
	private int offset;
	private int length;
	/**
	 * Cache of the last child index that getElementIndex returned, checked first so that repeated
	 * lookups in one child skip the search.
	 */
	private int lastHitIndex;

	protected boolean selected = false;
	protected boolean underlined = false;
	protected boolean dim = false;
	protected boolean bright = false;
	protected boolean shaded = false;
	protected boolean goodHighlight = false;
	protected boolean badHighlight = false;
	protected boolean bold = false;
	/**
	 * Copied from the parent at construction; isTango also checks every ancestor.
	 */
	protected boolean tango = false;

	protected List<ErrorMessage> errors = new ArrayList<ErrorMessage>();

	/**
	 * Handle returned by the document's error highlighter, kept so that removeErrorHighlight or
	 * kill can take it off again.
	 */
	private Object highlight = null;
	/**
	 * Built once on the first deferred paint and reused for every later invokeLater.
	 */
	private Runnable artist = null;

	// appends this visualizer as the last child of its parent
	protected JSTextVisualizer(JSTextVisualizer par)
	{
		// Inserting at index getElementCount() places the node at the parent's end with zero
		// length.
		this(par, par.getElementCount());
		tango = par.tango;
	}

	/**
	 * Removes this node's text from the document while its start offset is still valid, with the
	 * job listener locked for this visualizer during the removal. Then kill zeroes the lengths,
	 * which updates the ancestors and the later siblings, and last the node is unlinked from its
	 * parent. If the removal throws BadLocationException, the text stays but kill and the unlink
	 * still run.
	 */
	protected void destroy()
	{
		getJobDocument().lockJobListener(this);

		try
		{
			getDocument().remove(getStartOffset(), getLength());
		}
		catch(BadLocationException e) {}

		getJobDocument().unlockJobListener(this);

		kill();

		if(getParentElement() instanceof JSTextVisualizer)
			((JSTextVisualizer)getParentElement()).children.remove(this); // suicide
	}


	/**
	 * Children are killed from last to first, and each one's setLength(0) shrinks this node and
	 * shifts its later siblings. The children remain in the list. kill does not touch the document
	 * text; only destroy removes that.
	 */
	protected void kill()
	{
		if(!isLeaf())
		{
			ListIterator<JSTextVisualizer> chi = children.listIterator(children.size());

			while(chi.hasPrevious())
				chi.previous().kill(); // murder
		}

		if(highlight != null)
		{
			getDocument().getErrorHighlighter().removeHighlight(highlight);
			highlight = null;
		}

		setLength(0);
		document.removeTabbable(this);
		if(document.getActiveVisualizer() == this)
		{
			document.useDefaultKeymap();
			document.setActiveVisualizer(null);
		}
		dead = true;
	}

	/**
	 * Root constructor: there is no parent, and children is left for a subclass to assign.
	 */
	protected JSTextVisualizer(JSTextJobDocument doc)
	{
		this.document = doc;
		this.parent = null;
	}

	/**
	 * The new node starts with zero length at the offset of the child it displaces, or at the
	 * parent's end. For example, with children at 0 (length 3) and 3 (length 4), inserting at
	 * index 1 gives offset 3. The old child keeps offset 3 until this node's setLength(2) shifts
	 * it to 5.
	 */
	protected JSTextVisualizer(JSTextVisualizer par, int childIndex)
	{
		parent = par;
		document = par.document;
		if(childIndex >= par.getElementCount())
		{
			offset = par.getLength();
		}
		else
		{
			JSTextVisualizer child = par.getElement(childIndex);
			offset = child.getOffsetFromParent();
		}
		parent.children.add(childIndex, this); // other children's offsets will not match: they will be corrected when setLength() will be called
		selected = parent.selected; // newly created children must have the same selection state as their parents
		tango = par.tango;
	}


	/**
	 * Zero-length nodes are skipped together with their whole subtree. When not in the current
	 * thread, the runnable does the same coloring and recursive painting, but on the event
	 * dispatch thread, where the children paint synchronously.
	 */
	public final void paint(boolean inCurrentThread)
	{
		if(getLength() == 0)
			return;

		if(inCurrentThread)
		{
			color();
			if(!isLeaf())
			{
				for(JSTextVisualizer vis : children)
					vis.paint(true);
			}
		}
		else // deferred to the event dispatch thread:
		{
			if(artist == null)
			{
				artist = () ->
				{
					color();
					if(!isLeaf())
					{
						for(JSTextVisualizer vis : children)
							vis.paint(true);
					}
				};
			}
			SwingUtilities.invokeLater(artist);
		}
	}

	/**
	 * Replaces, rather than merges, the attributes over this node's whole span. If no style is
	 * registered under the computed name, nothing changes.
	 */
	protected synchronized void color()
	{
		AttributeSet attr = getAttributes();
		if(attr != null)
		{
			getJobDocument().setCharacterAttributes(getStartOffset(), getLength(), attr, true);
		}
	}

	public void clearErrors()
	{
		errors.clear();
	}

	/**
	 * Returns the first message whose half-open range holds the offset. An error at 2 with length
	 * 3 matches 2, 3 and 4 but not 5. Returns null when no range matches.
	 */
	public String findError(int offset)
	{
		for(ErrorMessage err : errors)
			if(err.offset <= offset && offset < err.offset + err.length)
				return err.message;
		return null;
	}

	public void addError(String error)
	{
		errors.add(new ErrorMessage(error));
	}

	public void addError(int offset, int length, String error)
	{
		errors.add(new ErrorMessage(offset, length, error));
	}

	/**
	 * Wraps the error text in a one-row HTML table with an icon cell. If the icon URI can't be
	 * built, the icon cell is left out.
	 */
	public String getToolTipText(int offset)
	{
		String error = findError(offset);
		if(error == null)
			return null;
		String tttext = "<html><table><tr>";
		try
		{
			tttext += "<td><img src='" + (this.getClass().getResource("/ru/dorroria/xjob/visualizers/text/icons/error.png")).toURI() + "'></td>";
		}
		catch(URISyntaxException use)
		{}
		tttext += "<td>";
		tttext += error;
		tttext += "</td></tr></table></html>";
		return tttext;
	}

	/**
	 * Descends from this node by turning the document position into each node's local offset and
	 * taking the child that holds it. Stops at a leaf, or returns null when getElementIndex gives
	 * -1.
	 */
	public final JSTextVisualizer getCharacterElement(int pos)
	{
		JSTextVisualizer e;
		int index;
		for(e = this; e != null && !e.isLeaf(); e = e.getElement(index))
		{
			index = e.getElementIndex(pos - e.getStartOffset());
		}
		return e;
	}

	@Override
	public final AttributeSet getAttributes()
	{
		// Joins the class name with at most one word from each group. Underlined beats bold,
		// bright beats shaded, and bad beats good beats selected. A class Keyword that is
		// underlined and selected looks up "Keywordunderlinedselected". A mix that setOwnStyle
		// never registered, such as bold with bright, yields null, and color then leaves the text
		// as it is.
		String s1 = (underlined) ? "underlined" : ((bold) ? "bold" : "");
		String s2 = (dim) ? "dim" : "";
		String s3 = (bright) ? "bright" : ((shaded) ? "shaded" : "");
		String s4 = (badHighlight) ? "bad" : ((goodHighlight) ? "good" : ((selected) ? "selected" : ""));
		return document.getStyle(getName() + s1 + s2 + s3 + s4);
	}

	@Override
	public final JSTextJobDocument getDocument()
	{
		return document;
	}

	@Override
	public final JSTextVisualizer getElement(int index)
	{
		return (children != null && index >= 0 && index < children.size()) ? children.get(index) : null;
	}

	@Override
	public final int getElementCount()
	{
		return (children != null) ? children.size() : 0;
	}

	// assuming that children are sorted by their offsets, this method finds the child index by binary search
	@Override
	public final int getElementIndex(int offset)
	{
		// first of all check if we just repeat what we've recently done
		JSTextVisualizer hit = getElement(lastHitIndex);
		if(lastHitIndex < this.getElementCount() && hit.getOffsetFromParent() <= offset && offset < hit.getOffsetFromParent() + hit.getLength())
			return lastHitIndex;

		// in fact, caret can be displaced to the end
		if(offset == length)
			return children.size() - 1;

		if(offset > length || offset < 0)
			return -1;

		// dichotomy
		int left = 0;
		int right = getElementCount() - 1;
		int mid = 0;
		JSTextVisualizer child = null;
		while(left <= right)
		{
			mid = left + (right - left) / 2;
			child = this.getElement(mid);
			if(child.getOffsetFromParent() <= offset && offset < child.getOffsetFromParent() + child.getLength())
			{
				lastHitIndex = mid;
				return lastHitIndex;
			}
			if(offset < child.getOffsetFromParent())
				right = mid - 1;
			else
				left = mid + 1;
		}
		// nothing is found: report the index where the offset would fall
		if(offset < child.getOffsetFromParent())
			lastHitIndex = mid;
		else
			lastHitIndex = mid + 1;
		return lastHitIndex;
	}

	@Override
	public final int getEndOffset()
	{
		return getStartOffset() + length;
	}

	@Override
	public String getName()
	{
		return this.getClass().getSimpleName();
	}

	@Override
	public Element getParentElement()
	{
		return parent;
	}

	@Override
	public final int getStartOffset()
	{
		return getParentElement().getStartOffset() + offset;
	}

	@Override
	public boolean isLeaf()
	{
		return (children == null || children.isEmpty());
	}

	protected final JSTextJobDocument getJobDocument()
	{
		return document;
	}

	protected final int getOffsetFromParent()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}

	// override if anything is different
	public int getFocusableLength()
	{
		return getLength();
	}

	/**
	 * Only the siblings after this one are shifted, because the backward walk stops at this node.
	 * Growing by 2 moves each later sibling's offset up by 2 and adds 2 to every ancestor. The
	 * early return on a zero change also ends the upward recursion.
	 */
	public void setLength(int len)
	{
		int diffLen = len - getLength();
		if(diffLen == 0)
			return; // to prevent infinite loops
		length = len;
		if(parent != null)
		{
			parent.setLength(parent.getLength() + diffLen);
			JSTextVisualizer brother;
			ListIterator<JSTextVisualizer> child = parent.children.listIterator(parent.children.size());
			while(child.hasPrevious() && (brother = child.previous()) != this)
				brother.offset += diffLen;
		}
	}

	/**
	 * Each of these setters only changes flags through the whole subtree. Nothing is redrawn until
	 * paint is called.
	 */
	public void setSelected(boolean s)
	{
		selected = s;
		if(!isLeaf())
		{
			for(JSTextVisualizer child : children)
				child.setSelected(s);
		}
	}

	public void setBold(boolean b)
	{
		bold = b;
		if(!isLeaf())
		{
			// apply the same to children
			for(JSTextVisualizer child : children)
				child.setBold(b);
		}
	}

	public void setUnderlined(boolean u)
	{
		underlined = u;
		if(!isLeaf())
		{
			// apply the same to children
			for(JSTextVisualizer child : children)
				child.setUnderlined(u);
		}
	}

	public void setDim(boolean d)
	{
		dim = d;

		if(!isLeaf())
		{
			// apply the same to children
			for(JSTextVisualizer child : children)
				child.setDim(d);
		}
	}

	public void setBright(boolean b)
	{
		bright = b;

		if(!isLeaf())
		{
			// apply the same to children
			for(JSTextVisualizer child : children)
				child.setBright(b);
		}
	}

	public void setShaded(boolean s)
	{
		shaded = s;

		if(!isLeaf())
		{
			// apply the same to children
			for(JSTextVisualizer child : children)
				child.setShaded(s);
		}
	}

	public void setGoodHighlight(boolean h)
	{
		goodHighlight = h;
		if(!isLeaf())
		{
			// apply the same to children
			for(JSTextVisualizer child : children)
				child.setGoodHighlight(h);
		}
	}

	public void setBadHighlight(boolean h)
	{
		badHighlight = h;
		if(!isLeaf())
		{
			// apply the same to children
			for(JSTextVisualizer child : children)
				child.setBadHighlight(h);
		}
	}

	/**
	 * Takes document positions. On BadLocationException the failure is printed and the stored
	 * handle is left unchanged.
	 */
	public void addErrorHighlight(int start, int end)
	{
		try
		{
			highlight = getDocument().getErrorHighlighter().addHighlight(start, end);
		}
		catch(BadLocationException ble)
		{
			System.err.println(ble.getMessage() + " - " + ble.offsetRequested());
			ble.printStackTrace();
		}
	}

	public void removeErrorHighlight()
	{
		if(highlight != null)
		{
			getDocument().getErrorHighlighter().removeHighlight(highlight);
			highlight = null;
		}
	}

	// toggles the highlight several times in a background thread
	public void flashBackground(boolean bad)
	{
		new Thread(() ->
		{
			int tick = 0;
			try
			{
				while(tick < 11)
				{
					if (bad)
					{
						setBadHighlight((tick++ % 2 > 0));
					}
					else
					{
						setGoodHighlight((tick++ % 2 > 0));
					}
					paint(false);
					Thread.sleep(200);
				}
			}
			catch(InterruptedException ie) {}
		}
		).start();
	}

	public int getTabbablePos()
	{
		return document.findTabbable(this);
	}

	/**
	 * Each of these three goes up the chain to the root, which answers false or null unless a
	 * subclass overrides it.
	 */
	public boolean startEditing(JSTextVisualizer newVis)
	{
		return (parent != null) ? parent.startEditing(newVis) : false;
	}

	public boolean stopEditing()
	{
		return (parent != null) ? parent.stopEditing() : false;
	}

	public JSTextVisualizer assignFocus()
	{
		return parent == null ? null : parent.assignFocus();
	}

	public void checkCaretPosition(int pos) {}

	/**
	 * Depth-first, checking this node before its children in order. The match is by identity on
	 * the job object.
	 */
	public JSTextVisualizer findVisualizer(JobObject jobj)
	{

		if(this instanceof JSJobReflecter && ((JSJobReflecter)this).getJobObject() == jobj)
			return this;
		if(children != null)
			for(JSTextVisualizer child : children)
			{
				JSTextVisualizer match = child.findVisualizer(jobj);
				if(match != null)
					return match;
			}
		return null;
	}

	/**
	 * Returns this node's tabbable position if it has one, otherwise the first one found in its
	 * subtree depth-first, or -1.
	 */
	public int findTabbablePos()
	{
		int pos = document.findTabbable(this);
		if(pos >= 0)
			return pos;
		else if(children != null)
			for(JSTextVisualizer child : children)
			{
				pos = child.findTabbablePos();
				if(pos >= 0)
					return pos;
			}
		return -1;
	}


	public boolean isTango()
	{
		if(tango)
			return true;
		else if(parent == null)
			return false;
		else
			return parent.isTango();
	}

	/**
	 * The clipboard, mouse, context-menu and movement hooks below do nothing by default; a null
	 * Transferable or false means unhandled.
	 */
	public Transferable doCut(Transferable t)
	{
		return null;
	}

	public Transferable doCopy(boolean forCut)
	{
		return null;
	}

	public void doPaste(Transferable t) {}

	public boolean isReplaceable(int start, int end)
	{
		return false;
	}

	public void mouseToggle(boolean ctrl, int clickCount) {}
	public void mouseSelect(boolean ctrl) {}

	public boolean valueContextMenu(boolean ctrl)
	{
		return false;
	}

	public boolean typeContextMenu(Point pos, boolean ctrl)
	{
		return false;
	}

	public void toggleProcedure() {}

	public boolean canMoveToStart()
	{
		return false;
	}

	public boolean canMoveToEnd()
	{
		return false;
	}

	/**
	 * Sets the caret to the absolute start, or the end for moveToEnd, of this node's span.
	 */
	public void moveToStart()
	{
		document.setCaretPosition(getStartOffset(), false);
	}

	public void moveToEnd()
	{
		document.setCaretPosition(getEndOffset(), false);
	}

	// all visible at first. override suitably
	public boolean isVisible()
	{
		return true;
	}

	// walks up the job objects until it reaches the first visible visualizer
	public void gotoStart()
	{
		if(!canMoveToStart())
		{
			for(JSTextVisualizer v = this; v.parent != null; v = v.parent)
			{
				if(v instanceof JSJobReflecter)
				{
					JobObject prevObj = ((JSJobReflecter)v).getPreviousJobObject();

					JSTextVisualizer vis = document.findVisualizer(prevObj);
					while(vis == null || !vis.isVisible())
					{
						prevObj = prevObj.getParent();
						if(prevObj == null)
							return;

						vis = document.findVisualizer(prevObj);
					}
					vis.moveToStart();
					return;
				}
			}
			return;
		}

		moveToStart();
	}

	// same
	public void gotoEnd()
	{
		if(!canMoveToEnd())
		{
			for(JSTextVisualizer v = this; v.parent != null; v = v.parent)
			{
				if(v instanceof JSJobReflecter)
				{
					JobObject nextObj = ((JSJobReflecter)v).getNextJobObject();

					JSTextVisualizer vis = document.findVisualizer(nextObj);
					while(vis == null || !vis.isVisible())
					{
						nextObj = nextObj.getParent();
						if(nextObj == null)
							return;

						vis = document.findVisualizer(nextObj);
					}
					vis.moveToEnd();
					return;
				}
			}
			return;
		}

		moveToEnd();
	}

	/**
	 * Styles are named by the class's simple name, so only the first call for a class creates
	 * them; later calls return the existing style and ignore their arguments. The parent style is
	 * the first ancestor with a non-null flag-combined style, which can itself be a variant such
	 * as "Xselected", or else "Base". The dim, bright, shaded and bold variants exist only when a
	 * foreground is given, since dim is derived from it.
	 */
	protected final Style setOwnStyle(Color foreground, Color background, Boolean bold)
	{
		Style result = document.getStyle(getName());
		if(result != null)
			return result;
		Element par;
		for(par = getParentElement(); par != null && par.getAttributes() == null; par = par.getParentElement()) {};
		Style parSt = (par != null) ? (Style)par.getAttributes() : document.getStyle("Base");
		result = document.addStyle(getName(), parSt);
		if(foreground != null)
			StyleConstants.setForeground(result, foreground);
		if(background != null)
			StyleConstants.setBackground(result, background);
		if(bold != null)
			StyleConstants.setBold(result, bold);

		Style s1 = document.addStyle(getName() + "selected", result);
		StyleConstants.setBackground(s1, document.getColour(JSTextColour.HighlightColour));

		Style s1a = document.addStyle(getName() + "good", result);
		StyleConstants.setBackground(s1a, document.getColour(JSTextColour.GoodPreviewColour));

		Style s1b = document.addStyle(getName() + "bad", result);
		StyleConstants.setBackground(s1b, document.getColour(JSTextColour.BadPreviewColour));

		Style s2 = document.addStyle(getName() + "underlined", result);
		StyleConstants.setUnderline(s2, true);

		// Built on the selected variant, but the background is then replaced with the good-preview
		// colour.
		Style s2a = document.addStyle(getName() + "underlinedgood", s1);
		StyleConstants.setUnderline(s2a, true);
		StyleConstants.setBackground(s2a, document.getColour(JSTextColour.GoodPreviewColour));

		Style s2b = document.addStyle(getName() + "underlinedbad", s1);
		StyleConstants.setUnderline(s2b, true);
		StyleConstants.setBackground(s2b, document.getColour(JSTextColour.BadPreviewColour));

		if(foreground != null)
		{
			Style s1c = document.addStyle(getName() + "dimselected", result);
			StyleConstants.setForeground(s1c, JSTextColour.makeDim(foreground));
			StyleConstants.setBackground(s1c, document.getColour(JSTextColour.HighlightColour));

			Style s1d = document.addStyle(getName() + "underlineddimselected", result);
			StyleConstants.setUnderline(s1d, true);
			StyleConstants.setForeground(s1d, JSTextColour.makeDim(foreground));
			StyleConstants.setBackground(s1d, document.getColour(JSTextColour.HighlightColour));

			Style s1e = document.addStyle(getName() + "bold", result);
			StyleConstants.setBold(s1e, true);

			Style s3 = document.addStyle(getName() + "dim", result);
			StyleConstants.setForeground(s3, JSTextColour.makeDim(foreground));

			Style s4 = document.addStyle(getName() + "underlineddim", s3);
			StyleConstants.setUnderline(s4, true);

			Style s5 = document.addStyle(getName() + "bright", result);
			StyleConstants.setBackground(s5, document.getColour(JSTextColour.MandatoryColour));

			Style s5a = document.addStyle(getName() + "shaded", result);
			StyleConstants.setBackground(s5a, document.getColour(JSTextColour.OptionalColour));

			Style s6 = document.addStyle(getName() + "underlinedbright", s5);
			StyleConstants.setUnderline(s6, true);
			StyleConstants.setBackground(s6, document.getColour(JSTextColour.MandatoryColour));

			Style s6a = document.addStyle(getName() + "underlinedshaded", s5a);
			StyleConstants.setUnderline(s6a, true);
			StyleConstants.setBackground(s6a, document.getColour(JSTextColour.OptionalColour));

			Style s7 = document.addStyle(getName() + "underlinedselected", s1);
			StyleConstants.setUnderline(s7, true);
			StyleConstants.setBackground(s7, document.getColour(JSTextColour.HighlightColour));

			Style s7a = document.addStyle(getName() + "underlinedbrightselected", s1);
			StyleConstants.setUnderline(s7a, true);
			StyleConstants.setBackground(s7a, document.getColour(JSTextColour.HighlightColour));

			Style s8 = document.addStyle(getName() + "brightselected", s1);
			StyleConstants.setBackground(s8, document.getColour(JSTextColour.HighlightColour));

			Style s9 = document.addStyle(getName() + "boldselected", s1);
			StyleConstants.setBold(s9, true);
			StyleConstants.setBackground(s9, document.getColour(JSTextColour.HighlightColour));
		}

		return result;
	}

	/**
	 * Prints an indented dump of the subtree to standard output, with each node's start, end and
	 * length.
	 */
	@Deprecated
	public void print(String space)
	{
		System.out.print(space + this + " : (" + getStartOffset() + "," + getEndOffset() + ")," + getLength());
		if(!isLeaf())
		{
			System.out.println(" {");
			for(JSTextVisualizer child : children)
				child.print(space + "  ");
			System.out.println(space + "}");
		}
		else System.out.println();
	}

	/**
	 * An inner class, so the one-argument constructor can read the enclosing node's length. Such
	 * an error covers 0 up to the length at the time it was added and does not follow later length
	 * changes.
	 */
	class ErrorMessage
	{
		int offset;
		int length;
		String message;

		ErrorMessage(String msg)
		{
			this(0, getLength(), msg);
		}

		ErrorMessage(int off, int len, String msg)
		{
			offset = off;
			length = len;
			message = msg;
		}
	}

}
