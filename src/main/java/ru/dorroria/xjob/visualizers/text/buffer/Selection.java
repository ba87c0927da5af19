/*
 * Holds a text range as two positions, start and stop, which may be in either order because stop
 * follows the caret. getStart and getStop order them by line and then by shift, and every range
 * query goes through them. Those queries are the line test, the per-line column bounds and expand.
 * expand changes the ordered endpoints in place, so the range only grows. The bound getters return
 * -1 when either end is null or the line lies outside the range.
 */
package ru.dorroria.xjob.visualizers.text.buffer;

public class Selection {

	Position start;
	Position stop;

	public Selection() {
		this.start = new Position();
		this.stop = new Position();
	}

	public Selection(Position start, Position stop) {
		this.start = start;
		this.stop = stop;
	}

	public boolean hasSelection() {
		if (start == null || stop == null) {
			return false;
		}
		// An empty selection is a caret, with both ends on the same line and the same shift.
		return start.currLine != stop.currLine || start.currShift != stop.currShift;
	}

	boolean hasSelection(int line) {
		if (!hasSelection()) {
			return false;
		}
		return getStart().currLine <= line && getStop().currLine >= line;

	}

	boolean expand(Selection add) {
		if (!hasSelection()) {
			start.currLine = add.start.currLine;
			start.currShift = add.start.currShift;
			stop.currLine = add.stop.currLine;
			stop.currShift = add.stop.currShift;
		} else {
			Position addBegin = add.getStart();
			Position addEnd = add.getStop();
			Position begin = getStart();
			Position end = getStop();
			// begin and end are this selection's own field objects, so copying coordinates into
			// them moves an end outward and never shrinks the range.
			if (before(addBegin, begin)) {
				begin.currLine = addBegin.currLine;
				begin.currShift = addBegin.currShift;
			}
			if (before(end, addEnd)) {
				end.currLine = addEnd.currLine;
				end.currShift = addEnd.currShift;
			}
		}
		return true;
	}

	boolean expand(Position add) {
		if (!hasSelection()) {
			start.currLine = add.currLine;
			start.currShift = add.currShift;
			stop.currLine = add.currLine;
			stop.currShift = add.currShift;
		} else {
			Position begin = getStart();
			Position end = getStop();
			if (before(add, begin)) {
				begin.currLine = add.currLine;
				begin.currShift = add.currShift;
			}
			if (before(end, add)) {
				end.currLine = add.currLine;
				end.currShift = add.currShift;
			}
		}
		return true;
	}

	/**
	 * Compares line first, then shift; equal positions are not before each other.
	 */
	private static boolean before(Position a, Position b) {
		return a.currLine < b.currLine || (a.currLine == b.currLine && a.currShift < b.currShift);
	}

	boolean isMultiSelection() {
		if (start == null || stop == null) {
			return false;
		}

		return start.currLine != stop.currLine;
	}

	public int getStartLineIndex() {
		if (start == null || stop == null) {
			return -1;

		}
		return getStart().currLine;
	}

	public int getStopLineIndex() {
		if (start == null || stop == null) {
			return -1;
		}
		return getStop().currLine;
	}

	public int getStartIndex() {
		if (start == null || stop == null) {
			return -1;
		}
		return getStart().currShift;
	}

	public int getStartIndex(int line) {
		if (!hasSelection(line)) {
			return -1;
		}
		Position start = getStart();
		if (start.currLine == line) {
			return start.currShift;
		} else {
			// A covered line after the first selected line is selected from column 0.
			return 0;
		}
	}

	int getStopIndex() {
		if (start == null || stop == null) {
			return -1;
		}
		return getStop().currShift;
	}

	int getStopIndex(int line, int maxLength) {
		if (!hasSelection(line)) {
			return -1;
		}
		Position stop = getStop();
		if (stop.currLine == line) {
			return stop.currShift;
		} else {
			// A covered line before the last selected line is selected up to the length the caller
			// passes.
			return maxLength;
		}
	}

	Position getStart() {
		// When line and shift are both equal, stop is returned here and in getStop, so a caret
		// gives one object for both ends.
		if (start.currLine < stop.currLine) {
			return start;
		} else if (start.currLine > stop.currLine) {
			return stop;
		} else if (start.currShift < stop.currShift) {
			return start;
		} else {
			return stop;
		}
	}

	Position getStop() {
		if (start.currLine > stop.currLine) {
			return start;
		} else if (start.currLine < stop.currLine) {
			return stop;
		} else if (start.currShift > stop.currShift) {
			return start;
		} else {
			return stop;
		}
	}

	public Position getBegin() {
		return new Position(getStart());
	}

	public Position getEnd() {
		return new Position(getStop());
	}

}
