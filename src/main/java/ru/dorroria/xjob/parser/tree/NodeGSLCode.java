/*
 * Base for nodes built from a GSLCode. It emits left part, right part and delimiter leaves at a
 * GSLStreamState cursor the caller passes in, moves that cursor past each emitted text, and wraps
 * long values onto the next line.
 */
package ru.dorroria.xjob.parser.tree;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.dict.GSLCodePart;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.parser.GSLStreamState;

public abstract class NodeGSLCode extends NodeReflector {
	
	/**
	 * Shared with the DtGSLCode it came from. The constructors create it on the DtGSLCode only
	 * when it is absent, so nodes for the same DtGSLCode reuse one GSLCode.
	 */
	@XmlTransient
	protected GSLCode code;

	public NodeGSLCode() {}
	
	NodeGSLCode(NodeRoot _parent, DtGSLCode _dtGSLCode, String _name) {
		super(_parent);
		if (_dtGSLCode.code() == null )
			_dtGSLCode.setCode(new GSLCode(_dtGSLCode, _name));
		code = _dtGSLCode.code();
	}
	
	NodeGSLCode(DtGSLCode _dtGSLCode, String _name) {
		if (_dtGSLCode.code() == null )
			_dtGSLCode.setCode(new GSLCode(_dtGSLCode, _name));
		code = _dtGSLCode.code();
	}
	
	NodeLeaf createLeft(GSLStreamState _curr) {
		if (code.hasLeft()) {
			checkValuePosition(_curr, code.left(), false);
			NodeLeaf left = new NodeLeftPart(
					this, 
					code.left(), 
					new GSLStreamState(_curr), 
					new GSLStreamState(_curr.getLine(), _curr.getPosition()+code.left().length()));
			_curr.setPosition( _curr.getPosition() + code.left().length());
			return left;
		} else return null;
	}
	
	NodeLeaf createLeft( String _name, GSLStreamState _curr) {
		checkValuePosition(_curr, _name, false);
		NodeLeaf left = new NodeLeftPart(
				this, 
				_name, 
				new GSLStreamState(_curr), 
				new GSLStreamState(_curr.getLine(), _curr.getPosition()+_name.length()));
		_curr.setPosition( _curr.getPosition() + _name.length());
		return left;
	}
	
	/**
	 * Unlike createLeft, this places the right part with no wrap check. When the code has no right
	 * part it returns null and leaves the cursor where it was, even if text is given.
	 */
	NodeLeaf createRight(String text, GSLStreamState curr) {
		if (code.hasRight()) {
			NodeLeaf right = new NodeRightPart(
					this, 
					text, 
					new GSLStreamState(curr), 
					new GSLStreamState(curr.getLine(), curr.getPosition()+text.length()));
			curr.setPosition( curr.getPosition() + text.length());
			return right;
		} else return null;		
	}
	
	NodeLeaf createRight(GSLStreamState curr) {
		if (code.hasRight()) {
			NodeLeaf right = new NodeRightPart(
					this, 
					code.right(), 
					new GSLStreamState(curr), 
					new GSLStreamState(curr.getLine(), curr.getPosition()+code.right().length()));
			curr.setPosition( curr.getPosition() + code.right().length());
			return right;
		} else return null;		
	}
	
	NodeLeaf createDelimiter(GSLStreamState curr) {
		NodeLeaf delimiter = new NodeDelimiter(
				this, 
				code.delimiter(), 
				new GSLStreamState(curr), 
				new GSLStreamState(curr.getLine(), curr.getPosition()+code.delimiter().length()));
		curr.setPosition( curr.getPosition() + code.delimiter().length());
		return delimiter;
	}
	
	void checkValuePosition(GSLStreamState _state, String _string, boolean _correct) {
		// Wraps only when the cursor is past column 30 and the text would end beyond column 80. At
		// position 70 a 15-character string would end at 85, so the cursor moves to the next line
		// at column 30. At position 25 the cursor never moves, however long the string.
		if (_state.getPosition() > 30 && _state.getPosition() + _string.length() > 80) {
			int line = _state.getLine() + 1;
			_state.setLine(line);
			Node lineComent = null;
			// When the value's owner is commented out, a "**!" marker is added on the new line at
			// columns 0 to 3.
			if ( getJobObject() instanceof JobValue) 
				if (((JobValue)this.getJobObject()).getOwner().isCommentedOut()) {
					lineComent = new NodeInstructionName(this, "**!", new GSLStreamState(line, 0), new GSLStreamState(line, 3));
				}
			_state.setPosition( 30 );
			// With _correct set, every leaf is placed again in sorted order from the new cursor,
			// each starting where the one before it stopped. The marker is skipped, so it stays at
			// column 0.
			if(_correct) {
				List<NodeLeaf> list = new ArrayList <NodeLeaf> ();
				getLeafs(list);
				sortLeafs(list);
				for(NodeLeaf leaf:list) {
					if ( leaf != lineComent ) {
						leaf.setPosition(_state);
						_state.setPosition(leaf.getStopPosition());
					}
				}
			}
		}
	}
	
	boolean hasValue() {
		return code.hasValue();
	}
	
	boolean startWithNewLine() {
		return code.startWithNewLine();
	}

	boolean endWithNewLine() {
		return code.endWithNewLine();
	}

	int offset() {
		return code.parameterOffset();
	}
	
	int valueOffset() {
		return code.valueOffset();
	}
	
	int parameterOffset() {
		return code.parameterOffset();
	}
		
	public GSLCode getGSLCode() {
		return code;
	}
	
	List<GSLCodePart> getGSLCodeParts() {
		return code.getCodeParts();
	}
}
