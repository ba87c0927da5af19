/*
 * Turns mouse events on the editor into caret moves, selections, pastes, a popup menu and error
 * tooltips on its buffer. A left press records pressedPosition and sets the selection mode from
 * the click count. Drags read both fields to stretch the selection from that point by symbol, by
 * whole leaf or by whole line. Pointer moves build an HTML tooltip from the errors and warnings of
 * the leaf under the pointer. Each handler first maps pixel coordinates to a buffer position
 * through getPositionByCoordinate.
 */
package ru.dorroria.xjob.visualizers.text;

import java.awt.FontMetrics;
import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URISyntaxException;
import java.util.List;

import ru.dorroria.xjob.parser.GSLError;
import ru.dorroria.xjob.parser.GSLWarning;
import ru.dorroria.xjob.parser.tree.NodeLeaf;
import ru.dorroria.xjob.visualizers.text.buffer.Buffer;
import ru.dorroria.xjob.visualizers.text.buffer.Line;
import ru.dorroria.xjob.visualizers.text.buffer.Position;

/**
 * {@link java.awt.event.MouseListener}
 */
class MouseListener extends MouseAdapter
{
	private final Editor editor;
	/**
	 * Set on every left press and read by drags; it stays null while no left press has landed on a
	 * line, and drags are ignored until then.
	 */
	private Position pressedPosition;

	private static enum SelectionMode
	{
		Symbol, Word, Line
	}

	/**
	 * Chosen by the click count of the last left press; a later drag extends the selection in this
	 * unit.
	 */
	private SelectionMode mode = SelectionMode.Symbol;

	MouseListener(Editor editor)
	{
		this.editor = editor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void mousePressed(MouseEvent event)
	{
		// Focus is taken first so keys reach the editor after a press with any button.
		editor.requestFocusInWindow();
		boolean requestRepaint = false;
		switch (event.getButton())
		{
		case MouseEvent.BUTTON1:
			requestRepaint = doClick(event);
			break;

		// The middle button pastes the clipboard, and the selection is dropped only when the paste
		// reports a change.
		case MouseEvent.BUTTON2:
			requestRepaint = getBuffer().paste(getClipboard());
			if (requestRepaint)
				getBuffer().dropSelection();
			break;

		case MouseEvent.BUTTON3:
			editor.showPopUpMenu(event.getX(), event.getY());
			break;

		default:
			super.mousePressed(event);
			break;
		}

		if (requestRepaint)
			editor.repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void mouseDragged(MouseEvent event)
	{
		// A drag that did not start with a left press on text does nothing.
		if (pressedPosition == null)
			return;

		Position position = getPositionByCoordinate(event.getX(), event.getY());
		if (position == null)
			return;

		boolean requestRepaint = false;
		switch (mode)
		{
		case Symbol:
			requestRepaint = doSelectSymbol(position);
			break;
		case Word:
			requestRepaint = doSelectWord(position);
			break;
		case Line:
			requestRepaint = doSelectLine(position);
			break;
		default:
			break;
		}

		if (requestRepaint)
			editor.repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void mouseMoved(MouseEvent event)
	{
		// Cleared first, so the tooltip goes away whenever the pointer leaves a leaf that has
		// errors or warnings.
		editor.setToolTipText(null);

		Position position = getPositionByCoordinate(event.getX(), event.getY());
		if (position == null)
			return;

		// ошибки и предупреждения
		NodeLeaf leaf = getBuffer().getLeaf(position.getLineIndex(), position.getShift());
		if (leaf != null && (leaf.hasErrors() || leaf.hasWarnings()))
		{
			// Builds one table row per error, then one per warning, each with an icon and a
			// message.
			String text = "<html><table>";

			if (leaf.hasErrors())
				for (GSLError error : leaf.getErrors())
					text = getErrorMessage(text, error);
			
			if (leaf.hasWarnings())
				for (GSLWarning warning : leaf.getWarnings())
					text = getErrorMessage(text, warning);
			
			text += "</table></html>";
			
			editor.setToolTipText(text);
			return;
		}
	}

	/**
	 * Обработчик нажатия левой кнопки
	 * @param event событие мыши
	 * @return true, если требуется перерисовка экрана редактора; false - в противном случае
	 */
	private boolean doClick(MouseEvent event)
	{
		boolean requestRepaint = false;

		pressedPosition = getPositionByCoordinate(event.getX(), event.getY());
		if (pressedPosition == null)
			return requestRepaint;

		// Two clicks select a leaf, three select a line, and one or four and more clicks place the
		// caret.
		switch (event.getClickCount())
		{
		case 2:
			requestRepaint = doDoubleClick();
			break;
		case 3:
			requestRepaint = doTripleClick();
			break;
		default:
			requestRepaint = doSingleClick();
			break;
		}

		return requestRepaint;
	}

	/**
	 * Одиночное нажатие
	 * @return true, если требуется перерисовка экрана редактора; false - в противном случае
	 */
	private boolean doSingleClick()
	{
		mode = SelectionMode.Symbol;
		boolean requestRepaint = getBuffer().dropSelection();
		// `|=` requests a repaint if either dropping the selection or moving the caret reports a
		// change.
		requestRepaint |= getBuffer().movePosition(pressedPosition.getLineIndex(), pressedPosition.getShift(), true);
		return requestRepaint;
	}

	/**
	 * Двойное нажатие
	 * @return true, если требуется перерисовка экрана редактора; false - в противном случае
	 */
	private boolean doDoubleClick()
	{
		mode = SelectionMode.Word;

		NodeLeaf leaf = getBuffer().getLeaf(pressedPosition.getLineIndex(), pressedPosition.getShift());
		if (leaf == null)
			return false;
		return getBuffer().selectPosition(new Position(leaf.getStart()), new Position(leaf.getStop()));
	}

	/**
	 * Тройное нажатие
	 * @return true, если требуется перерисовка экрана редактора; false - в противном случае
	 */
	private boolean doTripleClick()
	{
		mode = SelectionMode.Line;

		Buffer buffer = getBuffer();
		int line = pressedPosition.getLineIndex();
		Position start = new Position(line, 0);
		Position stop;
		if (buffer.size() - 1 > line)
			stop = new Position(line + 1, 0);
		else
			stop = new Position(line, buffer.getLength(line));
		return buffer.selectPosition(start, stop);
	}

	/**
	 * Перемешение указателя с нажатыми левой кнопкой мыши
	 * @param position позиция, на которую переместили указатель мыши
	 * @return true, если требуется перерисовка экрана редактора; false - в противном случае
	 */
	private boolean doSelectSymbol(Position position)
	{
		return getBuffer().selectPosition(pressedPosition, position);
	}

	/**
	 * Перемешение указателя с нажатыми левой кнопкой мыши
	 * @param position позиция, на которую переместили указатель мыши
	 * @return true, если требуется перерисовка экрана редактора; false - в противном случае
	 */
	private boolean doSelectWord(Position position)
	{
		boolean requestRepaint = false;

		Buffer buffer = getBuffer();

		NodeLeaf startLeaf = buffer.getLeaf(pressedPosition.getLineIndex(), pressedPosition.getShift());
		if (startLeaf == null)
			return requestRepaint;

		Position start = null;
		Position stop = null;

		// The pointer is at or after the press point, so the press leaf's start stays fixed and
		// the end follows the pointer.
		if (Position.compare(position, pressedPosition) >= 0)
		{
			// вправо
			start = new Position(startLeaf.getStartLine(), startLeaf.getStartPosition());
			NodeLeaf stopLeaf = buffer.getLeaf(position.getLineIndex(), position.getShift());
			if (stopLeaf != null)
				stop = new Position(stopLeaf.getStopLine(), stopLeaf.getStopPosition());

			// The pointer is not on a leaf. The line's leafs are scanned from the last to the
			// first, and each match overwrites best, so the match with the lowest index wins. The
			// selection stops at that leaf's start, at the end of the line if nothing matches, or
			// at the end of the press leaf if the line is missing.
			if (stop == null)
			{
				Line line = buffer.getLine(position.getLineIndex());
				if (line != null)
				{
					NodeLeaf best = null;
					List<NodeLeaf> leafs = line.getLeafs();
					for (int index = leafs.size() - 1; index >= 0; --index)
					{
						NodeLeaf leaf = leafs.get(index);
						if (leaf.getStartLine() == position.getLineIndex() && leaf.getStartPosition() >= position.getShift())
							best = leaf;
					}
					if (best != null)
						stop = new Position(best.getStartLine(), best.getStartPosition());
					else
						stop = new Position(position.getLineIndex(), line.length());
				}
				if (stop == null)
					stop = new Position(startLeaf.getStopLine(), startLeaf.getStopPosition());
			}

			requestRepaint = buffer.selectPosition(start, stop);
		}
		else
		{
			// влево
			stop = new Position(startLeaf.getStopLine(), startLeaf.getStopPosition());
			NodeLeaf stopLeaf = buffer.getLeaf(position.getLineIndex(), position.getShift());
			if (stopLeaf != null)
				start = new Position(stopLeaf.getStartLine(), stopLeaf.getStartPosition());

			if (start == null)
			{
				Line line = buffer.getLine(position.getLineIndex());
				if (line != null)
				{
					NodeLeaf best = null;
					List<NodeLeaf> leafs = line.getLeafs();
					for (NodeLeaf nodeLeaf : leafs)
					{
						NodeLeaf leaf = nodeLeaf;
						if (leaf.getStartLine() == position.getLineIndex() && leaf.getStopPosition() <= position.getShift())
							best = leaf;
					}
					if (best != null)
						start = new Position(best.getStopLine(), best.getStopPosition());
					else
						start = new Position(position.getLineIndex(), 0);
				}
				if (start == null)
					start = new Position(startLeaf.getStartLine(), startLeaf.getStartPosition());
			}
			// The caret is put at start, the left end where the pointer is. This is done before
			// selecting, and again when the selection changed.
			buffer.move(start);

			requestRepaint = buffer.selectPosition(start, stop);
			if (requestRepaint)
				buffer.move(start);
		}

		return requestRepaint;
	}

	/**
	 * Перемешение указателя с нажатыми левой кнопкой мыши
	 * @param position позиция, на которую переместили указатель мыши
	 * @return true, если требуется перерисовка экрана редактора; false - в противном случае
	 */
	private boolean doSelectLine(Position position)
	{
		Buffer buffer = getBuffer();
		boolean requestRepaint;
		// Direction is judged by line index only, so a drag along the pressed line counts as
		// rightward.
		if (position.getLineIndex() >= pressedPosition.getLineIndex())
		{
			// вправо
			Position start = new Position(pressedPosition.getLineIndex(), 0);

			int line = position.getLineIndex();
			Position stop;
			if (buffer.size() - 1 > line)
				stop = new Position(line + 1, 0);
			else
				stop = new Position(line, buffer.getLength(line));
			requestRepaint = buffer.selectPosition(start, stop);
		}
		else
		{
			// влево
			Position start = new Position(position.getLineIndex(), 0);
			// A leftward selection ends at the end of the pressed line, not at the start of the
			// next line as a rightward one does.
			Position stop = new Position(pressedPosition.getLineIndex(), buffer.getLength(pressedPosition.getLineIndex()));
			requestRepaint = buffer.selectPosition(start, stop);
			if (requestRepaint)
				buffer.move(start);
		}
		return requestRepaint;
	}

	/**
	 * Возвращает текущую позицию в буфере по координатам в пикселях в окне редактора
	 * @param x координата X в пикселях
	 * @param y координата Y в пикселях
	 * @return позиция
	 */
	private Position getPositionByCoordinate(int x, int y)
	{
		Buffer buffer = getBuffer();

		int height = editor.getLineHeight();

		int index = y / height;
		if (index >= buffer.size())
			index = buffer.size() - 1;

		final Line line = buffer.getLine(index);
		if (line == null)
			return null;

		FontMetrics metrics = editor.getFontMetrics();

		String text = line.getText();
		int leftX = 0;
		int shift = 0;
		// Widens the text prefix one character at a time and stops at the first character whose
		// right edge reaches x. With 8 px characters and x = 20, the right edges are 8, 16 and 24,
		// so shift is 2. If x is 0 or less, shift is 0; if x is beyond the text, shift is the text
		// length.
		for (; shift < text.length(); ++shift)
		{
			int rightX = metrics.stringWidth(text.substring(0, shift + 1));
			if (x <= leftX || rightX >= x)
				break;
			leftX = rightX;
		}

		return new Position(index, shift);
	}
	
	/**
	 * Appends one table row. If the icon's URI cannot be built, the row has only the message cell.
	 */
	private String getErrorMessage(String text, GSLError error)
	{
		text += "<tr>";
		try
		{
			text += "<td><img src='" + getClass().getResource(error.getImageName()).toURI() + "'></td>";
		}
		catch (URISyntaxException e)
		{
		}							
		text += "<td>";
		text += error.message();
		text += "</td></tr>";
		return text;
	}

	private Buffer getBuffer()
	{
		return editor.getBuffer();
	}

	private Clipboard getClipboard()
	{
		return editor.getClipboard();
	}

}
