/*
 * A single-line text field that autocompletes module names from a dictionary's chapters. Typing or
 * Ctrl+Space triggers autoComplete, which binary-searches a sorted name list for the text left of
 * the caret. It then replaces the text right of the caret with the rest of the match and selects
 * it. A lock flag stops the field's own insertion from starting another completion. getInstance
 * keeps one shared field, rebuilt when a different dictionary is passed.
 */
package ru.dorroria.xjob.gui;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import ru.dorroria.dict.DtChapter;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.utils.Translator;

public class ModuleNameTextField extends JTextField implements DocumentListener {

	private static ModuleNameTextField currentInstance = null;

	public static ModuleNameTextField getInstance(DtDictionary dict) {
		// A new field is built the first time, or when the dictionary differs by reference from
		// the one the shared field was built for.
		if (currentInstance == null || dict != currentInstance.dict)
			currentInstance = new ModuleNameTextField(dict);
		else if (currentInstance.getModulesCount(dict) != currentInstance.getModulesCount(dict))
			currentInstance = new ModuleNameTextField(dict);
		return currentInstance;
	}

	private final DtDictionary dict;

	public void changedUpdate(DocumentEvent e) {
	}

	public void removeUpdate(DocumentEvent e) {
	}

	public void insertUpdate(DocumentEvent e) {
		// Deferred because a Swing document must not be changed from inside its own listener
		// notification.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				autoComplete();
			}
		});
	}
	/**
	 * True while autoComplete is rewriting the text, so the insertUpdate its own insertion fires
	 * does not complete again.
	 */
	private boolean lock = false;

	public void setAutoCompleteLock(boolean value) {
		lock = value;
	}

	public void autoComplete() {
		if (!lock) {
			int pos = getCaretPosition();
			if (pos != 0) {
				String[] moduleNames = getNames();
				String leftPart = getText().substring(0, getCaretPosition());
				String moduleName = null;
				// For names {"ADD","COPY","CUT"} and "CO", the search returns -2, so insertPos is
				// 1 and "COPY" matches by prefix.
				int index = Arrays.binarySearch(moduleNames, leftPart);
				if (index >= 0) {
					moduleName = moduleNames[index]; // complete!
				} else {
					int insertPos = -index - 1;
					if (insertPos < moduleNames.length && moduleNames[insertPos].startsWith(leftPart))
						moduleName = moduleNames[insertPos]; // complete!
				}
				if (moduleName == null) {
					return;
				}
				// The caret position is the prefix length, so this is the untyped rest of the
				// name, "PY" in the example above.
				final String rightPart = moduleName.substring(getCaretPosition());
				final int startSel = getCaretPosition();
				EventQueue.invokeLater(new Runnable() {

					public void run() {
						try {
							setAutoCompleteLock(true);
							Document doc = getDocument();
							// Text after the caret is dropped before the remainder goes in, so any
							// stale suffix is replaced.
							doc.remove(startSel, getText().length() - startSel);
							doc.insertString(startSel, rightPart, null);
							// The insertion above queued an autoComplete through insertUpdate
							// first, and that call runs while still locked, so it does nothing.
							// Selecting the added part lets the next keystroke overwrite it.
							EventQueue.invokeLater(new Runnable() {

								public void run() {
									setAutoCompleteLock(false);
									select(startSel, startSel + rightPart.length());
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			}
		}
	}

	private String[] getNames() {
		int moduleCount = 0;
		// Sized by getModulesCount, which must skip exactly the same IDs as the loop below, or the
		// array is too short or ends with nulls that break the sort.
		String[] moduleNames = new String[getModulesCount(dict)];

		for (DtChapter chapter : dict.getChapters()) {
			for (DtModuleGist moduleGist : chapter.getModules()) {
				if (!moduleGist.getModuleID().equals("ELSE")
						&& !moduleGist.getModuleID().equals("ENDIF")
						&& !moduleGist.getModuleID().equals("XXXXX")) {
					moduleNames[moduleCount++] = ModuleNaming.getName(moduleGist);
				}
			}
		}

		Arrays.sort(moduleNames); // sorted for the binary search in autoComplete
		return moduleNames;
	}

	private ModuleNameTextField(DtDictionary dict) {
		this.dict = dict;
		setDocument(new ValueTextDocument());
		getDocument().addDocumentListener(this);
		AutoCompleteListener listener = new AutoCompleteListener();
		addKeyListener(listener);
		setToolTipText(Translator.translateJobEditor("CTRL_SPACE"));
	}

	private int getModulesCount(DtDictionary dict) {
		int moduleCount = 0;

		for (DtChapter chapter : dict.getChapters()) {
			for (DtModuleGist moduleGist : chapter.getModules()) {
				if (!moduleGist.getModuleID().equals("ELSE")
						&& !moduleGist.getModuleID().equals("ENDIF")
						&& !moduleGist.getModuleID().equals("XXXXX")) {
					moduleCount++;
				}
			}
		}
		return moduleCount;
	}

	private class AutoCompleteListener implements KeyListener {

		public void keyReleased(KeyEvent ke) {
			// The modifiers must equal CTRL_MASK exactly, so Ctrl+Shift+Space does not complete.
			if (ke.getKeyCode() == KeyEvent.VK_SPACE && ke.getModifiers() == InputEvent.CTRL_MASK) {
				autoComplete();
			}
		}

		public void keyPressed(KeyEvent ke) {
		}

		public void keyTyped(KeyEvent ke) {
		}
	}

	private static class ValueTextDocument extends PlainDocument {

		@Override
		public void insertString(int offset, String text, AttributeSet attr) throws BadLocationException {
			super.insertString(offset, text, attr);
		}
	}
}
