/*
 * Presents a JobGeoMod's path-and-host string as one editable text run, the PathValue child held
 * in value, inside a job document, and turns key presses, clipboard transfers and a file chooser
 * into changes of that string. While this visualizer is active, beginEdit installs its own keymap.
 * Its DefaultAction and named actions rewrite the run's document text in place and restart a 200
 * ms one-shot timer; when the timer fires, commitValue copies the text back into the model and
 * commits an undo step, so a burst of typing becomes one model update. Typing, Backspace, Delete,
 * selection removal and the timer commit each work between lockJobListener and unlockJobListener
 * calls. Structural commands such as delete, toggle, swap and insert are passed on to the parent
 * only when it is a JSTextPatchList.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.JTextComponent.KeyBinding;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoLibList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGeoModList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobPatchListList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobREADInstructionList;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.dialogs.JSGeoModSelector;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

/**
 * The fields keymap, commitTimer, jobGeoMod and value are all set during construction, with value
 * created by buildContent before the keymap and timer exist.
 */
public class JSTextGeoModPath extends JSTextVisualizer implements JSJobReflecter, JSBrowser
{
	/**
	 * Keymap default action, run for any keystroke with no binding in the keymap chain; printable
	 * characters are inserted into the path text, while control characters and Ctrl chords are
	 * never inserted.
	 */
	public class DefaultAction extends TextAction
	{
		public DefaultAction()
		{
			super( "DefaultAction" );
		}
		public void actionPerformed( ActionEvent e )
		{
			// A pending emacs flag on the document consumes exactly this keystroke: the flag is
			// cleared and nothing is typed.
			if ( document . emacsAction )
			{
				document . emacsAction = false;
				return;
			}
			char c = e . getActionCommand() . charAt( 0 );
			if ( Character.isISOControl( c ) || ( e . getModifiers() & Event.CTRL_MASK ) != 0 )
			{
				// Maps a Ctrl chord back to its letter, for example Ctrl+a: toUpperCase('a') is
				// 65, minus 64 gives 1; the lookup below adds 64 again to get key code 65, which
				// is VK_A.
				if ( ( ( ( e . getModifiers() ) ) & Event.CTRL_MASK ) > 0 && c > 64 )
					c = (char) ( Character.toUpperCase( c ) - 64 );
				KeyStroke key = ( ( ( ( e . getModifiers() ) ) & Event.CTRL_MASK ) > 0 )
							  ? KeyStroke . getKeyStroke( c + 64, e . getModifiers() )
							  : KeyStroke . getKeyStroke( (int) c, e . getModifiers() );
				// A chord bound in none of this keymap, the document's default keymap or its
				// current keymap beeps and resets the repeat count to 1, discarding any pending
				// repeat.
				if ( !keymap . isLocallyDefined( key ) && !getDocument() . getDefaultKeymap() . isLocallyDefined( key ) && !getDocument() . getCurrentKeymap() . isLocallyDefined( key ) )
				{
					Toolkit . getDefaultToolkit() . beep();
					document . multiplyKeyAction = 1;
				}
				return;
			}
			insertChar( c );
			// Repeat count example: with multiplyKeyAction at 3, the first run inserts, schedules
			// a rerun and drops the count to 2; the second inserts and drops it to 1; the third
			// inserts and stops, giving three characters. invokeLater runs each repeat as a later
			// event, so the decrement has already happened when it runs.
			if ( document . multiplyKeyAction > 1 )
			{
				SwingUtilities . invokeLater( () -> actionPerformed( e ) );
				document . multiplyKeyAction --;
			}
		}
	}
	/**
	 * Bound by the name "Toggle"; loadKeymap matches binding names against the string passed to
	 * super, so both sides must change together.
	 */
	public class ToggleAction extends TextAction
	{
		public ToggleAction()
		{
			super( "Toggle" );
		}
		public void actionPerformed( ActionEvent e )
		{
			toggle();
		}
	}
	/**
	 * ScrollDown and ScrollUp both reach the parent list's swap, with true meaning forwards.
	 */
	public class ScrollDownAction extends TextAction
	{
		public ScrollDownAction()
		{
			super( "ScrollDown" );
		}
		public void actionPerformed( ActionEvent e )
		{
			swap( true );
		}
	}
	public class ScrollUpAction extends TextAction
	{
		public ScrollUpAction()
		{
			super( "ScrollUp" );
		}
		public void actionPerformed( ActionEvent e )
		{
			swap( false );
		}
	}
	/**
	 * Enter and Ctrl+Space call the parent list's insert with before set to true and false
	 * respectively.
	 */
	public class InsertListBeforeAction extends TextAction
	{
		public InsertListBeforeAction()
		{
			super( "InsertListBefore" );
		}
		public void actionPerformed( ActionEvent e )
		{
			insert( true );
		}
	}
	public class InsertListAfterAction extends TextAction
	{
		public InsertListAfterAction()
		{
			super( "InsertListAfter" );
		}
		public void actionPerformed( ActionEvent e )
		{
			insert( false );
		}
	}
	public class MoveRightAction extends TextAction
	{
		public MoveRightAction()
		{
			super( "MoveRight" );
		}
		public void actionPerformed( ActionEvent e )
		{
			int pos = document.getCaretPosition();
			// Inside the path text the caret steps one character right; when the character after
			// the caret does not belong to value, it jumps to the next parameter instead.
			if ( document . getElement( pos ) == value )
				document . setCaretPosition( pos + 1, false );
			else
				document . moveToNextParameter( true );
		}
	}
	public class MoveLeftAction extends TextAction
	{
		public MoveLeftAction()
		{
			super( "MoveLeft" );
		}
		public void actionPerformed( ActionEvent e )
		{
			int pos = document.getCaretPosition();
			// Mirror of MoveRight: it tests the character before the caret, so at the run's start
			// it moves to the previous parameter.
			if ( document . getElement( pos - 1 ) == value )
				document . setCaretPosition( pos - 1, false );
			else
				document . moveToNextParameter( false );
		}
	}
	/**
	 * Removes a selection within the path if there is one, otherwise the character before the
	 * caret; with the caret at the start of the run it does nothing.
	 */
	public class BackspaceAction extends TextAction
	{
		public BackspaceAction()
		{
			super( "Backspace" );
		}
		public void actionPerformed( ActionEvent e )
		{
			if ( removeSelectedValueText() > 0 )
				return;
			int offset = getDocument() . getCaretPosition() - value . getStartOffset();
			if ( offset > 0 )
			{
				// The matching unlock after the catch runs on both the normal and the
				// BadLocationException path.
				getJobDocument() . lockJobListener( this );
				try
				{
					// The pending commit is stopped before the edit and restarted after it, so the
					// model is written 200 ms after the last keystroke rather than mid-burst.
					commitTimer . stop();
					int origPos = document.getCaretPosition();
					String currentValue = getDocument() . getText( value.getStartOffset(), value.getLength() );
					// Example: value "abc" starting at 10 with caret 12 gives offset 2, deletes
					// index 1 to leave "ac", and the caret goes to 11.
					String newValue = new StringBuilder( currentValue ) . deleteCharAt( offset - 1 ) . toString();
					int newPos = value . getStartOffset() + offset - 1;
					// The whole run is replaced rather than one character removed, and setLength
					// keeps value's recorded length in step with the new text; the model itself
					// changes only later, in commitValue.
					document.remove( value.getStartOffset(), value.getLength() );
					document.insertString( value.getStartOffset(), newValue, null );
					value.setLength( newValue.length() );
					value.paint( true );
					// The caret move is recorded for undo before it is applied.
					document.noteUndoableCaretMove( origPos, newPos );
					getDocument() . setCaretPosition( newPos, true );
					commitTimer . restart();
				}
				catch ( BadLocationException ble )
				{
					System . err . println( ble . getMessage() + " - " + ble . offsetRequested() );
					ble . printStackTrace();
				}
				getJobDocument() . unlockJobListener( this );
			}
		}
	}
	/**
	 * Forward delete: removes the selection within the path, or the character after the caret; at
	 * the run's end there is no such character and nothing happens.
	 */
	public class DeleteAction extends TextAction
	{
		public DeleteAction()
		{
			super( "Delete" );
		}
		public void actionPerformed( ActionEvent e )
		{
			if ( removeSelectedValueText() > 0 )
				return;
			int offset = getDocument() . getCaretPosition() - value . getStartOffset();
			if ( offset < value . getLength() )
			{
				getJobDocument() . lockJobListener( this );
				try
				{
					commitTimer . stop();
					int origPos = document.getCaretPosition();
					String currentValue = getDocument() . getText( value.getStartOffset(), value.getLength() );
					// Example: caret 10 on "abc" starting at 10 gives offset 0, leaves "bc" and
					// keeps the caret at 10.
					String newValue = new StringBuilder( currentValue ) . deleteCharAt( offset ) . toString();
					int newPos = value . getStartOffset() + offset;
					document.remove( value.getStartOffset(), value.getLength() );
					document.insertString( value.getStartOffset(), newValue, null );
					value.setLength( newValue.length() );
					value.paint( true );
					document.noteUndoableCaretMove( origPos, newPos );
					getDocument() . setCaretPosition( newPos, true );
					commitTimer . restart();
				}
				catch ( BadLocationException ble )
				{
					System . err . println( ble . getMessage() + " - " + ble . offsetRequested() );
					ble . printStackTrace();
				}
				getJobDocument() . unlockJobListener( this );
			}
		}
	}
	public class AppendCommentAction extends TextAction
	{
		public AppendCommentAction()
		{
			super( "AppendComment" );
		}
		public void actionPerformed( ActionEvent e )
		{
			// Adds an empty comment tied to this geomod and its job through the document's job
			// element.
			document . getJobElement() . addComment( "", -1, jobGeoMod, jobGeoMod . getJob() );
		}
	}
	public void buildContent()
	{
		// Wraps the model's current path-and-host in a new PathValue; a null string is shown as an
		// empty run.
		value = new PathValue( this, jobGeoMod . getPathAndHost() );
	}
	public JSTextVisualizer assignFocus()
	{
		return this;
	}
	/**
	 * Marks this visualizer selected, pulls a caret lying outside its start and end to the nearest
	 * end, installs this instance's keymap and registers it as the document's active visualizer.
	 * Always returns true.
	 */
	public boolean beginEdit()
	{
		setSelected( true );
		paint( true );
		int pos = document . getCaretPosition();
		if ( pos < getStartOffset() )
			document . setCaretPosition( getStartOffset(), true );
		else if ( pos > getEndOffset() )
			document . setCaretPosition( getEndOffset(), true );
		document . useKeymap( keymap );
		document . setActiveVisualizer( this );
		return true;
	}
	/**
	 * Deselects and returns the document to its default keymap; a pending commitTimer run is not
	 * touched and still fires on its own.
	 */
	public boolean commitEdit()
	{
		setSelected( false );
		paint( true );
		document . useDefaultKeymap();
		return true;
	}
	/**
	 * While this is the active visualizer, a caret past either end is clamped back to that end;
	 * otherwise nothing happens.
	 */
	public void checkCaretPosition( int pos )
	{
		if ( document . getActiveVisualizer() == this )
		{
			if ( pos > getEndOffset() )
				document . setCaretPosition( getEndOffset(), true );
			else if ( pos < getStartOffset() )
				document . setCaretPosition( getStartOffset(), true );
		}
	}
	/**
	 * A string transfer removes the selected path text, or, with no selection, everything from the
	 * caret to the end of the path, and returns the transfer unchanged. A geomod-list transfer
	 * copies the whole geomod first and then asks the parent to delete it, so the returned copy
	 * still holds it. Any other flavour returns null.
	 */
	public Transferable doCut( Transferable t )
	{
		if ( t . isDataFlavorSupported( DataFlavor . stringFlavor ) )
		{
			if ( document . getTextComponent() . getSelectedText() != null )
				removeSelectedValueText();
			else
				deleteToEnd();
			return t;
		}
		else if ( t . isDataFlavorSupported( TransferableJobGeoModList . JobGeoModListFlavor ) )
		{
			Transferable cutInstructions = document . copyGeoMod( jobGeoMod );
			delete();
			return cutInstructions;
		}
		return null;
	}
	/**
	 * With the caret at the start of the path the whole geomod is copied. Anywhere else the text
	 * from the caret to the end of the path is copied as a string: caret 13 in a run spanning 10
	 * to 16 copies three characters. A caret at or past the end, or a BadLocationException, yields
	 * null.
	 */
	public Transferable doCopy( boolean forCut )
	{
		int pos = document . getCaretPosition();
		int end = value . getEndOffset();
		try
		{
			if ( pos == value . getStartOffset() )
			{
				// A plain copy also moves the caret to the next instruction of the job, when one
				// exists and has a visualizer, and commits that caret move as an undo step; a copy
				// made for a cut leaves the caret alone and returns a list holding just this
				// geomod.
				if ( !forCut )
				{
					List<JobInstruction> instructions = jobGeoMod . getJob() . getInstructions();
					int index = instructions . indexOf( jobGeoMod );
					// The last instruction has no successor, so the caret stays where it is.
					if ( index < instructions . size() - 1 )
					{
						JSTextVisualizer vis = document . findVisualizer( instructions . get( index + 1 ) );
						if ( vis != null )
						{
							document . noteUndoableCaretMove( document . getCaretPosition(), vis . getStartOffset() );
							document . setCaretPosition( vis . getStartOffset(), false );
							JobUndoManager . getInstance() . commit( jobGeoMod . getJob(), JSTextJobViewFactory . class );
						}
					}
					return document . copyGeoMod( jobGeoMod );
				}
				return new TransferableJobGeoModList( jobGeoMod );
			}
			if ( end <= pos )
				return null;
			return new StringSelection( document . getText( pos, end - pos ) );
		}
		catch ( BadLocationException ble )
		{
			System . err . println( ble . getMessage() );
			ble . printStackTrace();
			return null;
		}
	}
	/**
	 * Dispatches on the first supported flavour in the order below. Text is typed into the path.
	 * Instruction, library, patch, geomod and patch-list transfers go to the parent only when it
	 * is the matching visualizer type and are otherwise dropped. Comment lines and comments are
	 * attached to this geomod through the document's job element. An UnsupportedFlavorException is
	 * ignored and I/O errors are only printed.
	 */
	public void doPaste( Transferable t )
	{
		try
		{
			if ( t . isDataFlavorSupported( DataFlavor . stringFlavor ) )
			{
				String pasted = ( t . getTransferData( DataFlavor . stringFlavor ) ) . toString();
				paste( pasted );
			}
			else if ( t . isDataFlavorSupported( TransferableJobREADInstructionList . JobREADInstructionListFlavor ) )
			{
				@SuppressWarnings("unchecked")
				ArrayList<JobREADInstruction> pasted = (ArrayList<JobREADInstruction>) t . getTransferData( TransferableJobREADInstructionList . JobREADInstructionListFlavor );
				if ( parent instanceof JSTextPatchList )
					( (JSTextPatchList) parent ) . pasteReadInstructions( pasted );
			}
			else if ( t . isDataFlavorSupported( TransferableJobGeoLibList . JobGeoLibListFlavor ) )
			{
				@SuppressWarnings("unchecked")
				ArrayList<JobGeoLib> pasted = (ArrayList<JobGeoLib>) t . getTransferData( TransferableJobGeoLibList . JobGeoLibListFlavor );
				if ( parent instanceof JSTextGeoLib )
					( (JSTextGeoLib) parent ) . pasteGeoLibs( pasted );
			}
			else if ( t . isDataFlavorSupported( TransferableJobPatchList . JobPatchListFlavor ) )
			{
				@SuppressWarnings("unchecked")
				ArrayList<JobPatch> pasted = (ArrayList<JobPatch>) t . getTransferData( TransferableJobPatchList . JobPatchListFlavor );
				if ( parent instanceof JSTextPatchList )
					( (JSTextPatchList) parent ) . pastePatches( pasted );
			}
			else if ( t . isDataFlavorSupported( TransferableJobGeoModList . JobGeoModListFlavor ) )
			{
				@SuppressWarnings("unchecked")
				ArrayList<JobGeoMod> pasted = (ArrayList<JobGeoMod>) t . getTransferData( TransferableJobGeoModList . JobGeoModListFlavor );
				if ( parent instanceof JSTextGeoMod )
					( (JSTextGeoMod) parent ) . pasteGeoMods( pasted );
			}
			else if ( t . isDataFlavorSupported( TransferableJobPatchListList . JobPatchListListFlavor ) )
			{
				@SuppressWarnings("unchecked")
				ArrayList<JobPatchList> pasted = (ArrayList<JobPatchList>) t . getTransferData( TransferableJobPatchListList . JobPatchListListFlavor );
				if ( parent instanceof JSTextPatchList )
					( (JSTextPatchList) parent ) . pastePatchLists( pasted );
			}
			else if ( t . isDataFlavorSupported( TransferableJobCommentLineList . JobCommentLineListFlavor ) )
			{
				@SuppressWarnings("unchecked")
				ArrayList<String> pasted = (ArrayList<String>) t . getTransferData( TransferableJobCommentLineList . JobCommentLineListFlavor );
				document . getJobElement() . pasteCommentLines( pasted, jobGeoMod );
			}
			else if ( t . isDataFlavorSupported( TransferableJobCommentList . JobCommentListFlavor ) )
			{
				@SuppressWarnings("unchecked")
				ArrayList<JobCommentBox> pasted = (ArrayList<JobCommentBox>) t . getTransferData( TransferableJobCommentList . JobCommentListFlavor );
				document . getJobElement() . pasteComments( pasted, jobGeoMod );
			}
		}
		catch ( UnsupportedFlavorException e )
		{ }
		catch ( IOException ie )
		{
			ie . printStackTrace();
		}
	}
	/**
	 * Goes through insertStr like typing, so the model update waits for the commit timer.
	 */
	public void paste( String pasted )
	{
		insertStr( pasted );
	}
	/**
	 * Selects from the caret to the end of the path by placing the dot at the end and moving it
	 * back to the old caret, then removes that selection; with the caret already at the end the
	 * selection is empty and nothing changes.
	 */
	public void deleteToEnd()
	{
		int pos = document . getCaretPosition();
		document . setCaretPosition( value . getEndOffset(), true );
		document . getTextComponent() . getCaret() . moveDot( pos );
		removeSelectedValueText();
	}
	/**
	 * delete, toggle, swap and insert act only when the parent is a JSTextPatchList; under any
	 * other parent they do nothing.
	 */
	public void delete()
	{
		if ( parent instanceof JSTextPatchList )
			( (JSTextPatchList) parent ) . delete();
	}
	public void toggle()
	{
		if ( parent instanceof JSTextPatchList )
			( (JSTextPatchList) parent ) . toggleExpanded();
	}
	public void swap( boolean forwards )
	{
		if ( parent instanceof JSTextPatchList )
			( (JSTextPatchList) parent ) . swap( forwards );
	}
	public void insert( boolean before )
	{
		if ( parent instanceof JSTextPatchList )
			( (JSTextPatchList) parent ) . insert( before );
	}
	/**
	 * Lets the user pick a file; cancelling returns before anything changes. A chosen file's
	 * absolute path is stored with setPath rather than setPathAndHost, and the caret returns to
	 * the start of this visualizer before the undo manager commits.
	 */
	public void browse()
	{
		Job job = jobGeoMod . getJob();
		int origPos = document . getCaretPosition();
		File selection = JSGeoModSelector . select( document . getTextComponent() );
		if ( selection == null )
			return;
		jobGeoMod . setPath( selection . getAbsolutePath() );
		document . setCaretPosition( getStartOffset(), false );
		document . noteUndoableCaretMove( origPos, getStartOffset() );
		JobUndoManager . getInstance() . commit( job, JSTextJobViewFactory.class );
	}
	/**
	 * True only when both ends lie inside the path run, ends included: for a run spanning 10 to
	 * 16, (12, 16) is replaceable and (9, 12) is not.
	 */
	public boolean isReplaceable( int start, int end )
	{
		return start >= value . getStartOffset() && start <= value . getEndOffset()
		    && end   >= value . getStartOffset() && end   <= value . getEndOffset();
	}
	private void insertChar( char c )
	{
		insertStr( String . valueOf( c ) );
	}
	/**
	 * The single-argument form leaves the model update to the commit timer.
	 */
	protected void insertStr( String s )
	{
		insertStr( s, false );
	}
	/**
	 * Inserts or overwrites s at the selection start, replacing any selected path text. When
	 * currentThread is true the model is committed at once; otherwise the 200 ms timer is
	 * restarted.
	 */
	protected void insertStr( String s, boolean currentThread )
	{
		getJobDocument() . lockJobListener( this );
		try
		{
			// The selection start anchors the insert rather than the dot, so typing over a
			// selection lands where the selection began.
			int origPos = getDocument() . getTextComponent() . getSelectionStart();
			int offset = origPos - value . getStartOffset();
			String currentValue = removeSelectionFromValueText() . replaceAll( "\u00D8", "0" );
			// An offset before the run or past this visualizer's length inserts nothing.
			if ( offset >= 0 && offset <= getLength() )
			{
				commitTimer . stop();
				int newPos = value.getStartOffset() + offset + s.length();
				// Insert mode splices s in: "ab" with offset 1 and "x" gives "axb" with the caret
				// at start plus 2. Overwrite replaces one character, so the same input gives "ax";
				// at the end of the text StringBuilder.replace clamps the range, so overwrite
				// appends.
				String newValue = document . isInsertModeSet()
								? new StringBuilder( currentValue ) . insert( offset, s ) . toString()
								: new StringBuilder( currentValue ) . replace( offset, offset + 1, s ) . toString();
				document.remove( value.getStartOffset(), value.getLength() );
				document.insertString( value.getStartOffset(), newValue, null );
				value.setLength( newValue.length() );
				value.paint( true );
				document.noteUndoableCaretMove( origPos, newPos );
				getDocument() . setCaretPosition( newPos, true );
				if ( currentThread )
					commitValue();
				else
					commitTimer . restart();
			}
		}
		catch ( BadLocationException ble )
		{
			System . err . println( ble . getMessage() + " - " + ble . offsetRequested() );
			ble . printStackTrace();
		}
		getJobDocument() . unlockJobListener( this );
	}
	private void commitValue()
	{
		getJobDocument() . lockJobListener( this );
		try
		{
			int pos = getDocument() . getCaretPosition();
			Job job = jobGeoMod . getJob();
			String currentValue = getDocument() . getText( value.getStartOffset(), value.getLength() );
			jobGeoMod . setPathAndHost( currentValue . replaceAll( "\u00D8", "0" ) );
			getDocument() . setCaretPosition( pos, true );
			JobUndoManager . getInstance() . commit( job, JSTextJobViewFactory.class );
		}
		catch ( BadLocationException ble )
		{
			System . err . println( ble . getMessage() + " - " + ble . offsetRequested() );
			ble . printStackTrace();
		}
		catch ( NumberFormatException e )
		{ }
		getJobDocument() . unlockJobListener( this );
	}
	/**
	 * Clips the selection to the path run and writes the shortened text straight into the model
	 * with setPathAndHost, moves the caret to the clipped start and commits an undo step. Returns
	 * the number of characters removed, which is 0 when the selection is empty within the run or
	 * lies wholly outside it. Example: run 10 to 16 and selection 8 to 12 clip to 10 to 12,
	 * removing 2 characters.
	 */
	private int removeSelectedValueText()
	{
		getJobDocument() . lockJobListener( this );
		JSTextPane jSTextPane = document . getTextComponent();
		int start = jSTextPane . getSelectionStart();
		int end = jSTextPane . getSelectionEnd();
		// Overlap test; a selection wholly before or after the run goes to the else branch.
		if ( start <= value . getEndOffset() && end >= value . getStartOffset() )
		{
			if ( start < value . getStartOffset() )
				start = value . getStartOffset();
			if ( end > value . getEndOffset() )
				end = value . getEndOffset();
			int nBytes = end - start;
			if ( nBytes == 0 )
			{
				getJobDocument() . unlockJobListener( this );
				return 0;
			}
			try
			{
				int origPos = getDocument() . getCaretPosition();
				int offset = value . getStartOffset();
				String currentValue = getDocument() . getText( offset, value.getLength() );
				String newValue = new StringBuilder( currentValue ) . delete( start - offset, end - offset ) . toString();
				start = value . getStartOffset() + start - offset;
				Job job = jobGeoMod . getJob();
				jobGeoMod . setPathAndHost( newValue );
				document . noteUndoableCaretMove( origPos, start );
				getDocument() . setCaretPosition( start, true );
				JobUndoManager . getInstance() . commit( job, JSTextJobViewFactory.class );
			}
			catch ( BadLocationException ble )
			{
				System . err . println( ble . getMessage() + " - " + ble . offsetRequested() );
				ble . printStackTrace();
			}
			catch ( StringIndexOutOfBoundsException be )
			{
				System . err . println( be . getMessage() );
				be . printStackTrace();
			}
			getJobDocument() . unlockJobListener( this );
			return nBytes;
		}
		else
		{
			// A non-empty selection outside the run is reported and ignored; every return path
			// unlocks the listener locked on entry.
			if ( start != end )
				System . err . println( "Ignoring invalid selection range " + start + "," + end + " within " + value . getStartOffset() + "," + value . getEndOffset() );
			getJobDocument() . unlockJobListener( this );
			return 0;
		}
	}
	/**
	 * Returns the path text as it would read with the clipped selection removed, changing neither
	 * the document nor the model. With nothing selected inside the run it returns the full text.
	 * It returns null when the selection lies outside the run or the text cannot be read.
	 */
	private String removeSelectionFromValueText()
	{
		JSTextPane jSTextPane = document . getTextComponent();
		int start = jSTextPane . getSelectionStart();
		int end = jSTextPane . getSelectionEnd();
		if ( start <= value . getEndOffset() && end >= value . getStartOffset() )
		{
			try
			{
				if ( start < value . getStartOffset() )
					start = value . getStartOffset();
				if ( end > value . getEndOffset() )
					end = value . getEndOffset();
				int offset = value . getStartOffset();
				String currentValue = getDocument() . getText( offset, value.getLength() );
				if ( end - start == 0 )
					return currentValue;
				String newValue = new StringBuilder( currentValue ) . delete( start - offset, end - offset ) . toString();
				return newValue;
			}
			catch ( BadLocationException ble )
			{
				ble . printStackTrace();
				return null;
			}
		}
		else
		{
			if ( start != end )
				System . err . println( "Ignoring invalid selection range " + start + "," + end + " within " + value . getStartOffset() + "," + value . getEndOffset() );
			return null;
		}
	}
	public JobObject getJobObject()
	{
		return jobGeoMod;
	}
	/**
	 * The neighbouring job objects are taken from the parent patch list.
	 */
	public JobObject getPreviousJobObject()
	{
		return ( (JSTextPatchList) parent ) . getPreviousJobObject();
	}
	public JobObject getNextJobObject()
	{
		return ( (JSTextPatchList) parent ) . getNextJobObject();
	}
	/**
	 * These report whether the caret is away from the path's start or end; the move methods below
	 * use this visualizer's own offsets.
	 */
	public boolean canMoveToStart()
	{
		return document . getCaretPosition() != value . getStartOffset();
	}
	public boolean canMoveToEnd()
	{
		return document . getCaretPosition() != value . getEndOffset();
	}
	public void moveToStart()
	{
		document . setCaretPosition( getStartOffset(), true );
	}
	public void moveToEnd()
	{
		document . setCaretPosition( getEndOffset(), true );
	}
	public JSTextGeoModPath( JSTextVisualizer parent, JobGeoMod geoMod )
	{
		super( parent );
		children = new ArrayList<>( 1 );
		jobGeoMod = geoMod;
		buildContent();
		// Load custom keymap by copying default keymap.
		keymap = JTextComponent . addKeymap( "ValueMap", document . getDefaultKeymap() );
		// Printable keys with no binding reach DefaultAction.
		keymap . setDefaultAction( new DefaultAction() );
		// The emacs table is used when the document's key mapping equals "emacs", the windows
		// table otherwise. loadKeymap matches each binding's action name against the Action.NAME
		// of the actions listed here, so every name in the binding tables must equal a string
		// passed to an action's super constructor.
		JTextComponent . loadKeymap( keymap, Objects . equals( document . getKeyMapping(), "emacs" ) ? emacsBindings
									 : windowsBindings,
							   new Action[] { new JSSingleAction( new ToggleAction(), document ),
											  new JSMultipleAction( new MoveRightAction(), document ),
											  new JSMultipleAction( new MoveLeftAction(), document ),
											  new JSMultipleAction( new BackspaceAction(), document ),
											  new JSMultipleAction( new DeleteAction(), document ),
											  new JSSingleAction( new InsertListBeforeAction(), document ),
											  new JSSingleAction( new InsertListAfterAction(), document ),
											  new JSMultipleAction( new ScrollDownAction(), document ),
											  new JSMultipleAction( new ScrollUpAction(), document ),
											  new JSMultipleAction( JSTransferHandler . getCutAction(), document ),
											  new JSSingleAction( new AppendCommentAction(), document ),
						 	   }
						);
		// Debounce timer: 200 ms after the last restart it runs commitValue once on the Swing
		// event thread, and setRepeats(false) keeps it from firing again until the next edit
		// restarts it.
		commitTimer = new Timer( 200, (e) -> commitValue() );
		commitTimer . setRepeats( false );
	}
	/**
	 * The static tables are built when the class loads, so they exist before any constructor
	 * passes them to loadKeymap. Ctrl+K and Ctrl+Delete both resolve to the shared cut action by
	 * its own name, and Ctrl+# and Ctrl+Shift+3 both append a comment.
	 */
	private static final KeyBinding[]windowsBindings = { new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_O, InputEvent . CTRL_DOWN_MASK ), "Toggle" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_RIGHT, 0 ), "MoveRight" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_LEFT, 0 ), "MoveLeft" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ), "Backspace" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_DELETE, 0 ), "Delete" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_ENTER, 0 ), "InsertListBefore" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_SPACE, InputEvent . CTRL_DOWN_MASK ), "InsertListAfter" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_W, InputEvent . CTRL_DOWN_MASK ), "InsertDefault" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_T, InputEvent . CTRL_DOWN_MASK ), "ScrollDown" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_R, InputEvent . CTRL_DOWN_MASK ), "ScrollUp" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_K, InputEvent . CTRL_DOWN_MASK ), (String) JSTransferHandler.getCutAction().getValue( Action.NAME ) ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_DELETE, InputEvent . CTRL_DOWN_MASK ), (String) JSTransferHandler.getCutAction().getValue( Action.NAME ) ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_NUMBER_SIGN, InputEvent . CTRL_DOWN_MASK ), "AppendComment" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_3, InputEvent . CTRL_DOWN_MASK | InputEvent . SHIFT_DOWN_MASK ), "AppendComment" ),
													   };
	/**
	 * The same bindings plus emacs motions: Ctrl+F and Ctrl+B move right and left, and Ctrl+D
	 * deletes forward.
	 */
	private static final KeyBinding[]emacsBindings   = { new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_O, InputEvent . CTRL_DOWN_MASK ), "Toggle" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_RIGHT, 0 ), "MoveRight" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_LEFT, 0 ), "MoveLeft" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_F, InputEvent . CTRL_DOWN_MASK ), "MoveRight" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_B, InputEvent . CTRL_DOWN_MASK ), "MoveLeft" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 ), "Backspace" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_DELETE, 0 ), "Delete" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_D, InputEvent . CTRL_DOWN_MASK ), "Delete" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_ENTER, 0 ), "InsertListBefore" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_SPACE, InputEvent . CTRL_DOWN_MASK ), "InsertListAfter" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_W, InputEvent . CTRL_DOWN_MASK ), "InsertDefault" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_T, InputEvent . CTRL_DOWN_MASK ), "ScrollDown" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_R, InputEvent . CTRL_DOWN_MASK ), "ScrollUp" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_K, InputEvent . CTRL_DOWN_MASK ), (String) JSTransferHandler.getCutAction().getValue( Action.NAME ) ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_DELETE, InputEvent . CTRL_DOWN_MASK ), (String) JSTransferHandler.getCutAction().getValue( Action.NAME ) ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_NUMBER_SIGN, InputEvent . CTRL_DOWN_MASK ), "AppendComment" ),
														 new KeyBinding( KeyStroke . getKeyStroke( KeyEvent.VK_3, InputEvent . CTRL_DOWN_MASK | InputEvent . SHIFT_DOWN_MASK ), "AppendComment" ),
													   };
	/**
	 * Per-instance child of the document's default keymap, installed by beginEdit and replaced by
	 * the default keymap in commitEdit.
	 */
	private final Keymap keymap;
	/**
	 * One-shot commit timer shared by typing, Backspace and Delete, each stopping it before the
	 * edit and restarting it after.
	 */
	private final Timer commitTimer;
	/**
	 * The model object whose path and host this visualizer shows and edits.
	 */
	private final JobGeoMod jobGeoMod;
	/**
	 * Text run holding the path; set by buildContent and the basis of all offset arithmetic in
	 * this class.
	 */
	private JSTextVisualizer value;
	/**
	 * Coloured text run for the path string that forwards replace checks and text insertion to its
	 * owner, so inserted text follows the same edit and commit path as typing.
	 */
	private static class PathValue extends JSTextDeclaration implements JSTextInserter
	{
		PathValue( JSTextVisualizer parent, String content )
		{
			super( parent, content == null ? "" : content );
			// The run is drawn in the document's patch-list details colour.
			setOwnStyle( document.getColour( JSTextColour.PatchListDetailsColour ), null, null );
		}
		public boolean isReplaceable( int start, int end )
		{
			return parent.isReplaceable( start, end );
		}
		/**
		 * The cast holds because PathValue is private to this class and buildContent creates it
		 * with this as its parent.
		 */
		public void insertStr( String str, boolean currentThread )
		{
			( (JSTextGeoModPath) parent ) . insertStr( str, currentThread );
		}
	}
}
