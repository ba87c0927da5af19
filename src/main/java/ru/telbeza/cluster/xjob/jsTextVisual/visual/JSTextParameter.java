/*
 * Renders one job parameter as a run of text elements in a text job document. The elements are, in
 * order: an optional new-line anchor with indent padding or a leading comma, an optional repeat
 * marker, the title, an optional hint glyph, "=", optional quotes, defaulted bars around the
 * editable value, a marker space, and GSL right-hand coding with padding. Static helpers compute
 * the value text, the defaulted status, the GSL coding pieces and indent, suggested values taken
 * from help text, and nested violation lookup. After construction, parameter events come through
 * update. Update inserts or removes single characters in the document while the job listener is
 * locked. Editing moves through startEditing and stopEditing, which underline the title and
 * re-check violations.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtParAttribute;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParDataBase;
import ru.dorroria.dict.DtParFile;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParText;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.util.SymbolicValue;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.JobViolation;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSSuggestedValueChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSProperty;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

public class JSTextParameter extends JSTextVisualizer implements JobValueVisualizer, JSJobReflecter {

	/** Binding job parameter*/
	private final JobParameter jparam;
	
	/** Parameter title */
	private JSTextVisualizer title;

	/** Visual hat */
	private JSTextVisualizer hat;

	/** Current parameter value */	
	private JSTextValue value;
	
	/** Opening mark for value*/
	private JSTextVisualizer opend;
	
	/** Closed mark for value*/
	private JSTextVisualizer closed;
	
	/** Repeat Marker*/
	private JSTextVisualizer repeat;	
	
	/** Mark value in case it is not set */	
	private JSTextVisualizer marker;
	
	/** Separate button for browsing files*/
	private JSTextBrowseButton browse; 
	
	/** True if value is default*/
	private boolean defaulted;

	/** True if value is not set*/
	private boolean marked;	

	/**
	 * Column width of the padding before a parameter shown on its own line; in GSL coding mode the
	 * constructor may replace it with the indent from getGSLCodingIndent.
	 */
	private int initialIndent; 
	 
	/** True if parameter represented as separate line*/
	private final boolean newline;
	/** True terminator ,*/
	private final boolean comma;
	/** True if parameter has repeat title*/
	private final boolean repeatMarker;
	
	/**
	 * Set in buildElements from the document's names mode; update reads it to decide whether the
	 * boolean hint must be rewritten.
	 */
	private boolean GSLCodingMode;
	
	/**
	 * True only when the constructor took the indent from GSL coding; buildElements then makes the
	 * padding one column shorter when a repeat marker follows.
	 */
	private boolean GSLIndentMode = false;
	
	/**
	 * Returns the text shown as the value, or null when nothing should be shown; slashed-zero mode
	 * is applied last to whatever was chosen.
	 */
	public static String buildValueString(JSTextJobDocument doc, JobParameter param) {

		final boolean slashedZeroes = doc.isSlashedZeroes();
		final boolean GSLCodingMode = doc.getNames() == JSTextJobDocument.Names.GSLCoding;

        final DtParameter spec = param.getDtParameter();
		String val = null;

		// This test comes first, so GSL-coded booleans always yield null here and are displayed
		// only by the hint.
		if (GSLCodingMode && isBoolean(param.getDtParameter())) {

			// Boolean values are shown by the hint, not as a value
		}
		else if (spec instanceof DtParAuxBuffer) {

			val = param.isContainValue() ? param.getValue() : null;
		}
		else
		if (spec instanceof DtParCallLoop) {

			val = param.isContainValue() ? param.getValue() : null;
		}
		else
		if (spec instanceof DtParCheckBox) {

			// Check boxes never yield null: a held value maps to the true constant and no value
			// maps to the false constant.
			val = param.isContainValue() ? JSProperty.TRUE_VALUE : JSProperty.FALSE_VALUE;
		}
		else
		if (spec instanceof DtParMenu) {

			if (!param.isContainValue()) {

				val = null;
			}
			else {

				if (GSLCodingMode) {

					// The stored value selects the menu item; GSL mode shows that item's left-hand
					// coding, other modes show its title.
					val = getLeftHandGSLCoding(((JobParMenu) param).getItem(param.getValue()).getDtParameter());
				}
				else {

					val = JSTextGroup.getTitle(doc, ((JobParMenu) param).getItem(param.getValue()).getDtObject());
				}
			}		 
		}
		else {

			if (param.isContainValue()) {

				val = param.getValue();
			}
			else {

				val = null;
			}
		}

		if (slashedZeroes) {

		   // Every zero digit is replaced, e.g. "100" becomes "1ØØ".
		   return val == null ? null : val.replaceAll("0", "Ø");
		}
		else {

			return val;
		}
	}
	
	/** <p>Check if parameter defaults differ from software defaults */
	public static boolean isDefaulted(boolean tango, JSTextJobDocument doc, JobParameter param) {
		
		if (!param.isDefaulted()) {
			
			return isSymbolicDefaulted(param);
		}
		else {
			
			if (tango) return true;
			
			return buildValueString(doc, param) != null;
		}
	}
	
	/** <p>Check if parameter defaults contain symbolic values and thus differ from software defaults */
	public static boolean isSymbolicDefaulted(JobParameter param) {
		
		// True only when no value is held and the spec's default is symbolic.
		return !param.isContainValue() && SymbolicValue.isSymbolic(param.getDtParameter().getDefaultValue());
	}

	/**
	 * Textual kinds are wrapped in quotes by buildElements outside GSL coding mode.
	 */
	public static boolean isTextual(JobParameter param) {
		
		final DtParameter spec = param.getDtParameter();
		
		return 
			  spec instanceof DtParText || 
			  spec instanceof DtParAttribute ||
			  spec instanceof DtParFile ||
			  spec instanceof DtParSeries;
	}	
	
	/**
	 * Check boxes count as boolean unless they are also aux-buffer or call-loop kinds; menus count
	 * only when JSTextValue judges them tango booleans.
	 */
	public static boolean isBoolean(DtParameter spec) {
		
		if (spec instanceof DtParCheckBox && 
			!(spec instanceof DtParAuxBuffer) && 
			!(spec instanceof DtParCallLoop)) { 
			
			return true;
		}
		else if (spec instanceof DtParMenu) {
			
			return JSTextValue.isTangoBooleanParameter(spec);
		}
		else {
		
			return false;
		}
	}	
	
	/**
	 * Uses the brief GSL code. For a check box with no '#', the whole code without a trailing
	 * comma is returned, e.g. "ABC," gives "ABC". Otherwise the text before the first '#' is
	 * returned, e.g. "X=#," gives "X=". A code of "###" splits to an empty array and gives null,
	 * while "#a" gives "", which buildElements treats like no coding.
	 */
	public static String getLeftHandGSLCoding(DtDrawObject spec) {
		
		final String coding = spec.getDefaultGSLCode().getBriefValue();

		if (spec instanceof DtParCheckBox && !coding.contains("#")) {
			
			return coding.endsWith(",") ? coding.substring(0, coding.length()-1) : coding;
		}
		else {
			
			final String[] tokens = coding.split("#");
			
			return tokens.length > 0 ? coding.split("#")[0] : null;
		}
	}
	
	/**
	 * For a check box with no '#', the result is "," when the code ends in a comma and null
	 * otherwise. Otherwise it is the text between the first and second '#', e.g. "X=#," gives ",",
	 * or null when there is no '#'.
	 */
	public static String getRightHandGSLCoding(DtDrawObject spec) {
		
		final String coding = spec.getDefaultGSLCode().getBriefValue();
		
		if (spec instanceof DtParCheckBox && !coding.contains("#")) {
			
			return coding.endsWith(",") ? "," : null;
		}
		else {
			
			final String[] tokens = coding.split("#");
			
			return tokens.length > 1 ? coding.split("#")[1] : null;
		}		
	}
	
	/**
	 * Reads the full code value. After "\C", up to two digits give a column, and values above 16
	 * lose 16, so "\C20" gives 4 and "\C07" gives 7. Without "\C", a positive default gives 14 +
	 * max(0, default−15) + 1, which is max(15, default): 10 gives 15 and 20 gives 20. A default of
	 * zero or less gives -1, which the constructor ignores.
	 */
	public static int getGSLCodingIndent(DtDrawObject spec, int defaultIndent) {
		
		final String coding = spec.getDefaultGSLCode().getValue();
		int posC;
		
		if ((posC = coding.indexOf("\\C")) >= 0) {
			
			final StringBuilder numStr = new StringBuilder();
			
			// Only the two characters after "\C" are inspected, stopping early at a non-digit or
			// at the end of the string.
			for (int posNum = posC+2; posNum < posC+4 && posNum < coding.length(); posNum++) {
				
				if (Character.isDigit(coding.charAt(posNum))) {
					
					numStr.append(coding.charAt(posNum));	
				}
				else {
					
					break;
				}
			}
			
			final int indent = Integer.parseInt(numStr.toString());
			return indent > 16 ? indent-16 : indent;
		}
		else if (defaultIndent > 0) {
			
			final int GSLindent = 14;
			
			final int subIndent = defaultIndent > GSLindent + 1 ? defaultIndent - GSLindent - 1 : 0;
			
			return GSLindent + subIndent + 1;
		}
		else {
			
			return -1;
		}
	}

	/**
	 * Depth-first search: returns this violation if any of its values is the target or has the
	 * target as parent, then searches the additional violations in order; null when nothing
	 * matches.
	 */
	public static JobViolation findNestedViolation(JobValue lookingFor, JobViolation viol) {
		
		for (JobValue val: viol.getValues()) {
			
			if (val == lookingFor || val.getParent() == lookingFor) return viol;
		}
		
		if (viol.getAddViols() != null) {
			
			for (JobViolation v: viol.getAddViols()) {
				
				final JobViolation found = findNestedViolation(lookingFor, v);
				
				if (found != null) return found;
			}
		}
		
		return null;
	}
	
	/**
	 * (?s) lets .* span line breaks, and the greedy parts capture from the last "Suggested
	 * values:[" up to the final ']' of the help text.
	 */
	static Pattern suggestionPattern = Pattern.compile("(?s).*Suggested values:\\[(.*)].*");
	
	public static boolean isSuggestingParameter(JobParameter param) {
		
		final String help = param.getDtParameter().getHelp();
		
		return help != null && suggestionPattern.matcher(help).matches();
	}
	
	/**
	 * Entries are split on commas and trimmed, e.g. "[a, b]" gives "a" and "b"; empty brackets
	 * give one empty choice, and null or non-matching help gives an empty list.
	 */
	public static List<JSSuggestedValueChoice> getSuggestedValues(JobParameter param){
		
		List<JSSuggestedValueChoice> suggestions = new ArrayList<JSSuggestedValueChoice>();
		
		final String help = param.getDtParameter().getHelp();
		
		if (help != null) {
			
			final Matcher m = suggestionPattern.matcher(param.getDtParameter().getHelp());
			
			if (m.matches()) {
				
				for (String s: m.group(1).split(",")) {
					
					suggestions.add(new JSSuggestedValueChoice(s.trim()));
				}
			}
		}
		
		return suggestions;
	}
	
	/**
	 * Registers with the parameter before building so that later value events reach this
	 * visualizer; a non-negative GSL indent replaces the given indent in GSL coding mode.
	 */
	public JSTextParameter(JSTextVisualizer parent, JobParameter param, int nesting, int indent, boolean newline, boolean repeatMarker, boolean comma) {
		
		super(parent, nesting);

		// The children list is created before buildElements constructs the child elements with
		// this visualizer as their parent.
		children = new ArrayList<>();

		this.jparam = param;
		this.initialIndent = indent;
		this.newline = newline;
		this.repeatMarker = repeatMarker;
		this.comma = comma;

		jparam.addVisualizer(this);
		
		if (document.getNames() == JSTextJobDocument.Names.GSLCoding) {
			
			final int ind = getGSLCodingIndent(jparam.getDtObject(), initialIndent);
			
			if (ind >= 0) {
				
				initialIndent = ind; 
				GSLIndentMode = true;
			}
		}

		buildElements();
	}
	
	/**
	 * Creates the child elements in display order and records the defaulted and marked flags that
	 * update later compares against.
	 */
	void buildElements() {

		this.GSLCodingMode = document.getNames() == JSTextJobDocument.Names.GSLCoding;
		
		if (newline) {
			
			int padLen = initialIndent;
			
			if (GSLIndentMode && repeatMarker) {
				
				padLen--;
			}
			
			// "%Ns" applied to one space yields N characters of padding, e.g. padLen 4 gives four
			// spaces.
			final String format = "%" + padLen + "s";
			final String padding = String.format(format, " ");
			
			// Add commentable new line anchor
			
			new JSTextCommentableNewLine(this, jparam.getOwner(), jparam);
			new JSTextSyntax(this, 1, padding);
		}
		else {
			
			if (comma) new JSTextSyntax(this, -1, ",");
		}
		
		if (repeatMarker) {
			
			this.repeat = new JSTextRepeatMarker(this, (JobOccurence) jparam.getParent());
		} 
		else {
			
			this.repeat = null;
		}
		
		final boolean text = isTextual(jparam);
		final String val = buildValueString(document, jparam);
		
		// In GSL coding mode a non-empty left-hand coding becomes an editable coding element;
		// otherwise the parameter title is used.
		if (GSLCodingMode) {
			
			final String lh = getLeftHandGSLCoding(jparam.getDtParameter());
			
			if (lh != null && lh.length() > 0) {
				
				title = new CodingDeclaration(this, lh, true, 0);
			}
			else {
				
				title = new ParameterDeclaration(this, JSTextGroup.getTitle(document, jparam.getDtParameter())); 
			}
		}
		else {
			
			title = new ParameterDeclaration(this, JSTextGroup.getTitle(document, jparam.getDtParameter()));
		}
		
		// GSL booleans get a tick or cross hint, while menu-like kinds and parameters with
		// suggested values get an arrow; any other parameter leaves hat null.
		if (GSLCodingMode && isBoolean(jparam.getDtParameter())) {
			
			hat = new ParameterDeclaration(this, getBooleanHint());
		}
		else
		if (jparam.getDtParameter() instanceof DtParAuxBuffer ||
			jparam.getDtParameter() instanceof DtParCallLoop ||
			jparam.getDtParameter() instanceof DtParAttribute ||
			jparam.getDtParameter() instanceof DtParLibrary ||
			jparam.getDtParameter() instanceof DtParMenu ||
			jparam.getDtParameter() instanceof DtParDataBase ||
			isSuggestingParameter(jparam)) {
		
			hat = new ParameterDeclaration(this, "↧");
		}
		
		if (!GSLCodingMode) {
			
			new JSTextSyntax(this, 0, "=");
		}
		
		// These flags mirror what is currently drawn, so update only inserts or removes text when
		// the computed state differs from them.
		this.defaulted = isDefaulted(tango, document, jparam);
		this.marked = !jparam.isContainValue();
	
		if (text && !GSLCodingMode) {
			
			new JSTextSyntax(this, 0, "\"");
		}
	
		// The bars and the marker are each one character long or empty; lookDefaulted and
		// lookMarked rely on exactly this when they add or remove a single character.
		this.opend = new DefaultedValueDeclaration(this, defaulted ? "|" : "");
		this.value = new JSTextValue(this, jparam, false, val == null ? "" : val);
		this.marker = new JSTextSyntax(this, 0, marked ? " " : "");
		this.closed = new DefaultedValueDeclaration(this, defaulted ? "|" : "");
		
		if (text && !GSLCodingMode) {
			
			new JSTextSyntax(this, 0, "\"");
		}
		
		// The right-hand coding is placed with shift -1, and padding follows it in GSL coding
		// mode.
		if (GSLCodingMode) {
			
			final String rh = getRightHandGSLCoding(jparam.getDtParameter());
			
			if (rh != null) {
				
				new CodingDeclaration(this, rh, false, -1);
			}
			
			new JSTextPadding(this, jparam);
		}
		
		if (jparam.getDtParameter() instanceof DtParFile) browse = new JSTextBrowseButton(this, value);
		
		// Mark violations
		
		SwingUtilities.invokeLater(this::checkViolation);
		
		// Mark Tabbable
		
		document.markAsTabbable(this.value);
		
		// Finally - check state
		switch (jparam.getState()) {
			
			case MANDATORY:
				
				if (!jparam.isContainValue()) marker.setBright(true);
				break;
				
			case DISABLED:
				
				setDim(true);
				if (this.repeat != null) this.repeat.setDim(true);
				checkBrowse();
				break;
				
			default:
				
				if (!jparam.isContainValue()) {
				
					this.marker.setShaded(true);
				}
		}
	}
	
	/**
	 * Assumes the bars are currently in the opposite state: removing with def false deletes one
	 * character at each bar's offset. The job listener is locked around the document edits and
	 * unlocked before repainting.
	 */
	void lookDefaulted(boolean def) {
		
		getJobDocument().lockJobListener(this);
		
		try {
		
			if (def) {
			
				document.insertString(opend.getStartOffset(), "|", null); 
				opend.setLength(1);
				document.insertString(closed.getStartOffset(), "|", null);
				closed.setLength(1);
			}
			else {
				
				document.remove(opend.getStartOffset(), 1);
				opend.setLength(0);
				document.remove(closed.getStartOffset(), 1);
				closed.setLength(0);
			}
		}
		catch(BadLocationException ble) {
			// On a bad offset only the trace is printed; the flag below is still updated.
			ble.printStackTrace();
		}
		
		if (browse != null) browse.refresh();
		
		getJobDocument().unlockJobListener(this);
		paint(true);
		defaulted = def;
	}
	
	/**
	 * Same pattern as lookDefaulted, applied to the one-space marker after the value.
	 */
	void lookMarked(boolean mark) {
		
		getJobDocument().lockJobListener(this);
		
		try {
		
			if (mark) {
				
				document.insertString(marker.getStartOffset(), " ", null); 
				marker.setLength(1);
			}
			else {
				
				document.remove(marker.getStartOffset(), 1);
				marker.setLength(0);
			}
		}
		catch(BadLocationException ble) {
			ble.printStackTrace();
		}
		
		if (browse != null) browse.refresh();
		
		getJobDocument().unlockJobListener(this);
		
		paint(true);
		
		marked = mark;
	}
	
	/**
	 * Replaces one character at the hat's start; both hint glyphs are single characters, so the
	 * hat's length stays valid.
	 */
	void updateBooleanHint() {
		
		getJobDocument().lockJobListener(this);
		
		try {
			
			document.remove(hat.getStartOffset(), 1);
			document.insertString(hat.getStartOffset(), getBooleanHint(), null); 
		}
		catch(BadLocationException ble) {
			ble.printStackTrace();
		}
		
		getJobDocument().unlockJobListener(this);
		paint(true);
	}
	
	/**
	 * A check box shows a tick when it holds a value; a menu shows a tick only when it holds a
	 * value and the selected item's name is not the false constant, compared ignoring case.
	 */
	String getBooleanHint() {
		
		if (jparam.getDtParameter() instanceof DtParCheckBox) {
			
			return jparam.isContainValue() ? "✓" : "✗";
		}
		else {
			
			return 
				jparam.isContainValue() &&
				!((JobParMenu)jparam).getItem(jparam.getValue()).getDtObject().getName().equalsIgnoreCase(JSProperty.FALSE_VALUE) ? 
					"✓" : "✗";
		}
	}
	
	public JobParameter getParameter() {
		
		return jparam;
	}
	
	@Override
	public boolean valueContextMenu(boolean editing) {
		
		return value.valueContextMenu(editing);
	}
	
	/** <p>Kills visualizer<p>Removes this visualizer from the parameter*/
	protected void kill() {
		
		super.kill();
		jparam.removeVisualizer(this);
	}
	
	/**
	 * If the value is already active, only the caret is checked. If another active visualizer
	 * refuses to stop, editing is refused. Otherwise the title is underlined and the value starts
	 * editing.
	 */
	@Override
	public boolean startEditing(JSTextVisualizer newVis) {
				
		final JSTextVisualizer cur = document.getActiveVisualizer();
		
		if (cur == value) {
			
			value.checkCaretPosition(document.getCaretPosition());
			return true;
		}
		else if (cur != null && !cur.stopEditing()) {
			
			return false;
		}
		else {
			
			title.setUnderlined(true);
			title.paint(true);
			
			value.beginEdit();
			checkViolation();
			
			return true;
		}
	}

	/**
	 * When the commit fails, editing continues and the title stays underlined.
	 */
	@Override
	public boolean stopEditing() {
		
		if (!value.commitEdit()) {
			
			return false;
		}
		else {
			
			checkViolation();
			title.setUnderlined(false);
			title.paint(true);
			
			return true;
		}
	}
	
	public JSTextVisualizer assignFocus() {
		
		return this;
	}
	
	public void displayHelp() {
		
		final String help = jparam.getDtObject().getHelp();
		
		if (help != null) System.out.println("Help : " + help);
	}
	
	/**<p> Checks parameter for violations and adds all of them to title text tooltip */
	public void checkViolation() {

		title.clearErrors();
		removeErrorHighlight();
		
		if (jparam.getState() == JobValueState.DISABLED) return;
		
		if (buildValueString(document, jparam) == null && !jparam.isCorrect()) {
			
			try {
				
				// This may throw a JobViolation, whose message is then used; otherwise the owner's
				// aggregate violation is searched for this parameter.
				jparam.checkViolation();
				
				final JobViolation all = jparam.getOwner().getAllViolations();
				
				if (all != null) {
					
					final JobViolation v = findNestedViolation(jparam, all); 
					
					if (v != null) title.addError(v.getFullMessage());
				}
			} 
			catch (JobViolation v) {
				
				title.addError(v.getMessage());
			}
			
			addErrorHighlight(title.getStartOffset(), title.getEndOffset());
		}

		paint(true);
	}
	
	/**
	 * Only file parameters have a browse button; it is hidden while the parameter is disabled.
	 */
	public void checkBrowse() {
		
		if (browse == null) return;
		
		if (jparam.getState() == JobValueState.DISABLED) {
			
			browse.hide();
		}
		else {
			
			browse.show();
		}
	}
	
	@Override
	public JobObject getJobObject() {
		
		return jparam;
	}

	/**
	 * The previous and next job objects are both the parameter's parent.
	 */
	@Override
	public JobObject getPreviousJobObject() {
		
		return jparam.getParent();
	}

	@Override
	public JobObject getNextJobObject() {
		
		return jparam.getParent();
	}
	
	/**
	 * The defaulted and content cases have no break, so they fall through into the state handling,
	 * which restyles, rechecks the browse button and violations, and repaints.
	 */
	@Override
	public void update(JobValueEvent event) {
		
		switch (event.getType()) {
			
			case Defaulted_changed:
			case Content_changed:
				
				if (isDefaulted(tango, document, jparam)) {
				
					if (!this.defaulted) this.lookDefaulted(true);
				}
				else {
					
					if (this.defaulted) this.lookDefaulted(false);
				}
				
				if (GSLCodingMode && isBoolean(jparam.getDtParameter())) this.updateBooleanHint();
				
				if (jparam.isContainValue()) {
					
					if (this.marked) this.lookMarked(false);
				}
				else {
					
					if (!this.marked) this.lookMarked(true);
				}
				
			case State_changed:
				
				switch (jparam.getState()) {
					
					case MANDATORY:
						
						this.marker.setShaded(false);
						this.marker.setBright(!jparam.isContainValue());
						this.setDim(false);
						break;
						
					case DISABLED:
						
						this.setShaded(false);
						this.setBright(false);
						this.setDim(true);
						break;
						
					default:
						
						this.marker.setShaded(!jparam.isContainValue());
						this.setBright(false);
						this.setDim(false);
				}
				
				if (repeat != null) this.repeat.setDim(false);
				
				checkBrowse();
				checkViolation();
				
				paint(true);
				break;
				
			case Value_Focused:
				
				document.highlight(title);
				break;
				
			case Correct_Changed:

				checkViolation();
				break;
		}
	}

	/**
	 * The tooltip shows the error text at the offset if there is one; otherwise it shows the
	 * parameter's name, but only in GSL-only or GSL coding mode.
	 */
	private class ParameterDeclaration extends JSTextDeclaration {

		ParameterDeclaration(JSTextVisualizer parent, String content) {
			
			super(parent, content);
			
			setOwnStyle(document.getColour(JSTextColour.ParameterNameColour), null, null);
		}
		
		@Override
		public String getToolTipText(int offset) {

			if (findError(offset) != null) {
				
				return super.getToolTipText(offset);
			}
			else {
				
				if (document.getNames() != JSTextJobDocument.Names.GSLOnly && document.getNames() != JSTextJobDocument.Names.GSLCoding) return null;
				
				return jparam.getDtParameter().getName();
			}
		}
	}

	/**
	 * Applies the same tooltip rule as ParameterDeclaration to the GSL coding text.
	 */
	private class CodingDeclaration extends JSTextGSLCoding {

		CodingDeclaration(JSTextVisualizer parent, String content, boolean editable, int shift) {
			
			super(parent, content, editable, shift);
		}
		
		@Override
		public String getToolTipText(int offset) {

			if (findError(offset) != null) {
				
				return super.getToolTipText(offset);
			}
			else {
				
				if (document.getNames() != JSTextJobDocument.Names.GSLOnly && document.getNames() != JSTextJobDocument.Names.GSLCoding) return null;
				
				return jparam.getDtParameter().getName();
			} 
		}
	}
	
	/**
	 * Holds the defaulted bar characters, drawn in the default-value colour.
	 */
	private static class DefaultedValueDeclaration extends JSTextDeclaration {
		
		DefaultedValueDeclaration(JSTextVisualizer parent, String content) {
			
			super(parent, content);
			
			setOwnStyle(document.getColour(JSTextColour.DefaultValueColour), null, null);
		}
	}
	
	@SuppressWarnings("unused")
	private static class EditedValueDeclaration extends JSTextDeclaration {
		
		EditedValueDeclaration(JSTextVisualizer parent, String content) {
			
			super(parent, content);
			
			setOwnStyle(document.getColour(JSTextColour.EditedValueColour), null, null);
		}
	}
}
