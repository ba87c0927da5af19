/*
 * Embeds a small "..." Swing button in the job document's text and calls the supplied JSBrowser
 * when it is clicked. The constructor reserves two plain spaces at the element's start. refresh,
 * queued with invokeLater, then removes those two characters and inserts a space plus a character
 * whose attributes carry the button component, so the element still spans two characters. Every
 * document edit here is wrapped in lockJobListener and unlockJobListener for this element. hide
 * and show only toggle the button's visibility, and show also re-inserts the button.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import ru.telbeza.utils.Translator;

public class JSTextBrowseButton extends JSTextVisualizer implements ActionListener
{
	private final JButton button;
	private final JSBrowser browser;
    
	/**
	 * Создание кнопки просмотра.
	 */
	JSTextBrowseButton(final JSTextVisualizer parent, final JSBrowser browser)
	{
		super(parent);
		
		setOwnStyle(Color.BLACK, null, null);
		
		this.browser = browser;

		// Создаём кнопку просмотра
		button = new JButton("...");
		button.setCursor(Cursor.getDefaultCursor());
		button.addActionListener(this);
		button.setMargin (new Insets(0, 0, 0, 0));
		button.setFont(Font.decode("SansSerif-BOLD-8"));
		// Выравнивание кнопки по вертикали на тексте
		button.setAlignmentY(0.8f);
		button.setToolTipText(Translator.translateJobEditor("BROWSE"));

		insertTemporaryStrut();

		// Deferred onto the event queue, so the placeholder spaces are swapped for the button
		// character only after construction returns.
		SwingUtilities.invokeLater(this::refresh);
	}
	
	private void insertTemporaryStrut()
	{
		document.lockJobListener(this);
		
		try
		{
			// Временные два символа на месте будущей кнопки
			document.insertString(getStartOffset(), "  ", null);
			setLength(2);
		}
		catch (BadLocationException ble)
		{
			System.err.println (ble.getMessage() + " - " + ble.offsetRequested());
			ble.printStackTrace();
		}
		
		document.unlockJobListener(this);
	}
	
	/**
	 * Удаляет кнопку из разметки документа.
	 */
	private void removeButton()
	{
		document.lockJobListener(this);
		
		try
		{
			// Assumes the element spans exactly two characters, as left by insertTemporaryStrut or
			// insertButton.
			document.remove(getStartOffset(), 2);	// кнопка и служебный символ
			setLength(0);
		}
		catch (BadLocationException ble) {ble.printStackTrace();}
		
		document.unlockJobListener(this);
	}
	
	private void insertButton()
	{
		document.lockJobListener(this);
		
		try
		{
			document.insertString(getStartOffset(), " ", null);
			// Copying the element's attributes keeps its style on the component character.
			SimpleAttributeSet as = new SimpleAttributeSet(getAttributes());
			StyleConstants.setComponent(as, button);
			
			// Символ, отображающий саму кнопку
			document.insertString(getStartOffset() + 1, " ", as);

			setLength(2); 			// кнопка и служебный символ
		}
		catch (BadLocationException ble) {ble.printStackTrace();}
		
		document.unlockJobListener(this);
	}
	
	/**
	 * Only hides the component; its two characters stay in the document.
	 */
	public void hide()
	{
		button.setVisible(false);
	}

	public void show()
	{
		button.setVisible(true);
		refresh();
	}

	public void refresh()
	{
		// A destroyed element leaves the document untouched.
		if (dead) return;
		
		else
		{
			removeButton();
			insertButton();
		}
	}

	// ActionListener implementation
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		browser.browse();
	}
}
