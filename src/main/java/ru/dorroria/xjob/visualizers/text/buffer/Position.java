/*
 * Cursor position in the text buffer: a line index, a shift within the line, and a preferred
 * shift. Every constructor except the copy constructor sets the preferred shift equal to the
 * shift. The static helpers order positions by line first, then by shift, and never look at the
 * preferred shift.
 */
package ru.dorroria.xjob.visualizers.text.buffer;

import ru.dorroria.xjob.parser.GSLStreamState;

public class Position {

	int currLine, currShift, prefShift;		//prefShift - предпочтительное смещение

	Position() {
		this.currLine = 0;
		this.currShift = 0;
		prefShift = 0;
	}

	Position(Position pos) {
		this.currLine = pos.currLine;
		this.currShift = pos.currShift;
		this.prefShift = pos.prefShift;
	}

	/**
	 * With a null parser state all three fields stay at their default of zero.
	 */
	public Position(GSLStreamState parserState) {
		if (parserState != null) {
			this.currLine = parserState.getLine();
			this.currShift = parserState.getPosition();
			this.prefShift = this.currShift;
		}
	}

	public Position(int line, int shift) {
		this.currLine = line;
		this.currShift = shift;
		this.prefShift = shift;
	}

	public int getLineIndex() {
		return currLine;
	}

	public int getShift() {
		return currShift;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
				+ "[Line = " + currLine
				+ "; Shift = " + currShift
				+ "; Preferred = " + prefShift + "]";
	}

	/**
	 * Returns -1, 0 or 1. For example, (2,5) against (2,9) gives -1, and (3,0) against (2,9) gives
	 * 1.
	 */
	public static int compare(Position pos1, Position pos2) {
		if (pos1.currLine < pos2.currLine) {
			return -1;
		} else if (pos1.currLine > pos2.currLine) {
			return 1;
		} else {
			return Integer.compare(pos1.currShift, pos2.currShift);
		}
	}

	/**
	 * Returns one of the arguments, not a copy. When both have the same line and shift, pos2 is
	 * returned.
	 */
	public static Position Min(Position pos1, Position pos2) {
		if (pos1.currLine < pos2.currLine) {
			return pos1;
		} else if (pos1.currLine > pos2.currLine) {
			return pos2;
		} else if (pos1.currShift < pos2.currShift) {
			return pos1;
		} else {
			return pos2;
		}
	}

	/**
	 * On equal line and shift this also returns pos2.
	 */
	public static Position Max(Position pos1, Position pos2) {
		if (pos1.currLine > pos2.currLine) {
			return pos1;
		} else if (pos1.currLine < pos2.currLine) {
			return pos2;
		} else if (pos1.currShift > pos2.currShift) {
			return pos1;
		} else {
			return pos2;
		}
	}
}
