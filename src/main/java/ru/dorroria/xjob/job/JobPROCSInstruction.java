/*
 * Holds one PROCS instruction string with an optional number and checks that string for errors.
 * setValue records an undo replace command and sends PROCS_Changed with the old value.
 * getErrorIntervals runs the inner tester over the trimmed text in stages: allowed symbols, then
 * bracket balance, then a recursive checkAddition, checkPrefix, checkCall descent. That descent
 * splits on top-level '+', strips an X/Y/XY/YX or digit prefix, and checks a bracketed group or a
 * B loop number. A stage that finds errors stops the later ones, and results are inclusive index
 * intervals with translated messages.
 */
package ru.dorroria.xjob.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.telbeza.utils.Translator;

/** класс, хранящий в себе строку PROCS инструкции формы
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PROCSInstruction", propOrder={"value"})

public class JobPROCSInstruction extends JobObjectVisualizable {
	@XmlAttribute(name = "value", required = true)
	private String value = "";
	@XmlAttribute
	private Short number;
	
	// start and end are inclusive positions in the trimmed text; end is mutable so bracket checks
	// can widen an interval.
	public static class ErrorInterval {
		public int start;
		public int end;
		public String prompt;
		
		ErrorInterval(int start, int end, String prompt) {
			this.start = start;
			this.end = end;
			this.prompt = prompt;
		}
		@Override
		public String toString() {
			return start+", "+end+", "+prompt;
		}
	}
	// One result list is shared: each getWrongIntervals call clears and refills it, so a list
	// returned earlier shows the newest results.
	private class ProcsTester {
		private final List<ErrorInterval> wrongIntervals = new ArrayList<ErrorInterval>();
		private final List<ErrorInterval> wrongIntervalsWrapper = Collections.unmodifiableList(wrongIntervals);
		private String text;
		
		List<ErrorInterval> getWrongIntervals() {			
			// Trimmed, so every reported index refers to the trimmed text, not to value itself.
			text = JobPROCSInstruction.this.getValue().trim();
			wrongIntervals.clear();
			if (text.length() == 0) {
				return wrongIntervalsWrapper;
			}
			
			//сначала проверяем, что введены только разрешенные символы
			for (int i = 0; i < text.length(); i++) {
				if (!isSolvedSymbol(text.charAt(i))) {				
					wrongIntervals.add(new ErrorInterval(i, i, String.format(Translator.translateJobEditor("UNSOLVED_SYMBOL"), text.charAt(i))));
				}
			}			
			if (!wrongIntervals.isEmpty()) {
				return wrongIntervalsWrapper;
			}
			
			//проверяем, что все скобки на своих местах
			checkBranches();			
			if (!wrongIntervals.isEmpty()) {
				return wrongIntervalsWrapper;
			}
			
			//проверяем на корректность весь текст
			checkAddition(0, text.length() - 1);			
			return wrongIntervalsWrapper;
		}
		/**
		 * Unmatched ')' runs are reported from firstBranch, which is the last depth-zero '(' or 0.
		 * Example "1))(": ')' at 1 opens 0..1, ')' at 2 widens it to 0..2, and '(' at 3 saves it.
		 * Depth 1 remains, so CLOSED_BRACKET_MISSING covers 3..3.
		 */
		private void checkBranches() {
			//считаем уровни вложенности скобок
			int branchCount = 0;
			ErrorInterval curInt = null;
			int firstBranch = 0;
			
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '(') {
					
					if (curInt != null) {
						//ошибка лишних правых скобок закончилась
						wrongIntervals.add(curInt);
						curInt = null;
					}
					if (branchCount == 0) {
						firstBranch = i;
					}
					branchCount++;
					
				}
				else if (text.charAt(i) == ')') {
					if (branchCount > 0) {
						branchCount--;
					}
					else if (curInt == null){						
						
						//целая новая ошибка
						curInt = new ErrorInterval(firstBranch, i, Translator.translateJobEditor("WRONG_BRACKETS_PLACING"));
						
					}
					else {
						//надо продлить старую ошибку
						curInt.end = i;
					}
					
				}
			}
			if (curInt != null) {
				//сохраняем незакрытую ошибку лишних правых скобок
				wrongIntervals.add(curInt);
			}
			if (branchCount > 0) {
				//введено слишком много левых скобок
				wrongIntervals.add(new ErrorInterval(firstBranch, text.length() - 1, Translator.translateJobEditor("CLOSED_BRACKET_MISSING")));
			}
			
		}
		/**
		 * Relies on balanced brackets, which checkBranches guarantees, and splits at the first
		 * top-level '+'.
		 */
		private void checkAddition(int start, int end) {
			if (start == end) {
				checkCall(start, end);
				return;
			}
			int branchCount = 0;
			ErrorInterval curInt = null;
			for (int i = start; i <= end; i++) {
				char ch = text.charAt(i);
				if (ch == '(') {
					branchCount++;
				}
				else if (ch == ')') {
					branchCount--;
					if (branchCount == 0) {
						// Remembers a ')' that closes a top-level group; a later top-level symbol
						// other than '+' means the plus is missing.
						curInt = new ErrorInterval(i, i, Translator.translateJobEditor("PLUS_MISSING"));
					}
				}
				else if (ch == '+') {
					if (branchCount == 0) {
						if (i == start) {							
							wrongIntervals.add(new ErrorInterval(start, start, Translator.translateJobEditor("PLUS_LEFT_PART")));
							checkAddition(start + 1, end);
						}
						else if (i == end) {							
							wrongIntervals.add(new ErrorInterval(end, end, Translator.translateJobEditor("PLUS_RIGHT_PART")));
							checkPrefix(start, end - 1);
						}
						else {
							checkPrefix(start, i - 1);
							checkAddition(i + 1, end);
						}
						return;
					}
				}
				else {
					// Example "(1)2": ')' at 2 and '2' at 3 give PLUS_MISSING 2..3, then
					// checkPrefix(0,2), and scanning resumes at 3.
					if (branchCount == 0 && curInt != null) {
						curInt.end = i;
						wrongIntervals.add(curInt);
						checkPrefix(start, i - 1);
						start = i;
						curInt = null;
					}
				}					
			}
			checkPrefix(start, end);			
			
		}
		/**
		 * Strips a modifier prefix before checking the call. Example "X(1)": X is not followed by
		 * Y, so checkCall(1,3) checks "(1)".
		 */
		private void checkPrefix(int start, int end) {
			if (start == end) {
				checkCall(start, end);
				return;
			}
			if (text.charAt(start) == 'X') {
				if (text.charAt(start+1) == 'Y') {
					if (end - start == 1) {
						wrongIntervals.add(new ErrorInterval(start, end, Translator.translateJobEditor("INSTRUCTION_MISSING")));
					}
					else {
						checkCall(start + 2, end);
					}
				}
				else {
					checkCall(start + 1, end);
				}
			}
			else if (text.charAt(start) == 'Y') {
				if (text.charAt(start+1) == 'X') {
					if (end - start == 1) {
						wrongIntervals.add(new ErrorInterval(start, end, Translator.translateJobEditor("INSTRUCTION_MISSING")));
					}
					else {
						checkCall(start + 2, end);
					}
				}
				else {
					checkCall(start + 1, end);
				}
			}
			else {
				// A digit prefix is skipped: "12B3" gives i=2 and checkCall(2,3), while "12" alone
				// has no instruction.
				int i;
				for (i = start; i <= end; i++) {
					if  (!Character.isDigit(text.charAt(i))) {
						break;
					}
				}
				if (i > end) {
					//если весь отрезок состоит из цифр, то нет самой инструкции
					wrongIntervals.add(new ErrorInterval(start, end, Translator.translateJobEditor("INSTRUCTION_MISSING")));
				}
				else {
					checkCall(i, end);
				}
			}
		}
		/**
		 * A single character is never valid alone: a bare B lacks its loop number, and anything
		 * else is not an instruction.
		 */
		private void checkCall(int start, int end) {
			if (start == end) {
				if (text.charAt(start) == 'B') {
					wrongIntervals.add(new ErrorInterval(start, end, Translator.translateJobEditor("LOOP_NUMBER_MISSING")));
				}
				else {
					wrongIntervals.add(new ErrorInterval(start, end, Translator.translateJobEditor("WRONG_INSTRUCTION")));
				}
			}
			else {
				if (text.charAt(start) == 'B') {
					// More than three characters after B, as in "B1234" (end-start=4), is too long
					// a loop number.
					if (end - start > 3) {
						//номер цикла длиннее трех цифр
						wrongIntervals.add(new ErrorInterval(start + 1, end, Translator.translateJobEditor("WRONG_LOOP_NUMBER")));
					}
					else {
						short num;
						try {
							// The number must be 1..999 and, when a parent Job exists, accepted by
							// its manager as a loop input.
							num = Short.parseShort(text.substring(start+1, end+1));
							Job job = ((Job)getParent());
							if (num <= 0 || num >= 1000 || (job != null && !job.getManager().isLoopInput(num))) {
								wrongIntervals.add(new ErrorInterval(start + 1, end, Translator.translateJobEditor("WRONG_LOOP_NUMBER")));
							}
						}
						catch (NumberFormatException e) {
							wrongIntervals.add(new ErrorInterval(start + 1, end, Translator.translateJobEditor("WRONG_LOOP_NUMBER")));
						}						
					}
				}
				else if (text.charAt(start) == '(' && text.charAt(end) == ')') {					
					if (end - start == 1) {
						wrongIntervals.add(new ErrorInterval(start, end, Translator.translateJobEditor("INSTRUCTION_MISSING")));
					}
					else {
						checkAddition(start + 1, end - 1);
					}
				}
				else {
					wrongIntervals.add(new ErrorInterval(start, end, Translator.translateJobEditor("WRONG_INSTRUCTION")));
				}
			}
		}
	}
	
	public JobPROCSInstruction() {
		super();		
	}	
	
	public JobPROCSInstruction(Job parent) {
		super();
		setParent(parent);
	}
	public JobPROCSInstruction(Job parent, String value) {
		super();
		setParent(parent);
		setValue(value);
	}
	public static boolean isSolvedSymbol(char ch) {
		// Character.isDigit also accepts non-ASCII Unicode digits.
		return (ch == 'B' || ch == '+' || ch == 'X' || ch == 'Y' ||
				ch == '(' || ch == ')' || Character.isDigit(ch));
	}
	
	@XmlTransient
	private ProcsTester tester = new ProcsTester();		
	

	/**
     * @return значение PROCs инструкции
     */
	public String getValue() {		
		return value;
	}
	
	/**
     * @param newValue - новое значение PROCs инструкции
     */
	public void setValue(String newValue) {
		// Null or equal values leave no undo entry and send no event; the event is built before
		// assignment so it carries the old value.
		if(newValue == null || newValue.equals(getValue()))
			return;
		JobEvent e = new JobEvent(this, JobEvent.Type.PROCS_Changed, getValue());
		storeReplaceCommand(ReplaceCommand.Type.PROCSValue, getValue(), newValue);
		value = newValue;
		sendEvent(e);
	}
	
	public Short getNumber() {
		return number;
	}
	
	public void setNumber(Short value) {
		number = value;
	}
	
	/**
	 * @return список мест в тексте с ошибками
	 */
	public List<ErrorInterval> getErrorIntervals(){
		// Recomputed on every call from the current value.
		return tester.getWrongIntervals();
	}
}
