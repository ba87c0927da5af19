/*
 * Undecorated, modeless popup that offers completion words: as the user types, a text field
 * filters the suggestion list by prefix, and the chosen or typed text goes to the
 * JSSuggestionInserter when the popup closes. It closes on a double-click, on Escape, on a
 * terminating key, or when the filter matches nothing; each of these sets result, hides and
 * disposes the dialog, and then calls the inserter. Losing focus also closes it, but without
 * inserting anything.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.dialogs;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JSSuggestionDialog extends Dialog {
	
    /**
     * Stays null until a closing path sets it; getResult maps null to an empty string.
     */
    private String result = null;	
    private final JSSuggestionInserter inserter;
    
    /**
     * Keys that accept the current choice; each is appended to the inserted text except newline,
     * and tab becomes a space.
     */
    public String escapeChars = ";(=\t\n";
    
	public String[] suggestions;


	public JSSuggestionDialog(Window parent, JSSuggestionInserter inserter, String[] suggestions) {
		
		super(parent, Dialog.ModalityType.MODELESS);    
		
		this.inserter = inserter;
		this.suggestions = suggestions;
		
		initComponents();	
		
		// Every edit of the field refilters the list, so typing narrows the suggestions.
		jTxtItem.getDocument().addDocumentListener(new DocumentListener() {
		
			public void insertUpdate(DocumentEvent e) {
				reFilterList();
			}
			
			public void removeUpdate(DocumentEvent e) {
				reFilterList();
			}
			
			public void changedUpdate(DocumentEvent e) {
				reFilterList();                		
			}
		});

		// Focus traversal is disabled so that Tab reaches the key listener as a terminating key
		// instead of moving focus.
		jTxtItem.setFocusTraversalKeysEnabled(false);
	}	
	
	public void setFonts(Font font){
		
		jTxtItem.setFont(font);
		jLstItems.setFont(font);
		
		doLayout();
	}

	public void setText(String abbrev){
		
		jTxtItem.setText(abbrev);
		
		reFilterList();
	}

	/**
	 * Keeps, in order, the suggestions that start with the field text; suggestions must be
	 * non-null with non-null entries. With {"alert","all"}, the text "al" keeps both, while "alx"
	 * keeps none and closes the popup with "alx".
	 */
	private void reFilterList(){

		String prefix = jTxtItem.getText();			
		Vector<String> filtered = new Vector<>();

		Object selected = jLstItems.getSelectedValue();

		for(String s : suggestions)
			if(s.startsWith(prefix))
				filtered.add(s);

		jLstItems.setListData(filtered);	        	
		// The first item is selected by default; below, the earlier selection is looked up again
		// and scrolled to.
		jLstItems.setSelectedIndex(0);

		// nothing matches any more: accept the typed text as is
		if(jLstItems.getModel().getSize() == 0){
				
			result = jTxtItem.getText();
				
			this.setVisible(false);
			this.dispose();
				
			inserter.insertSuggestion(result);
		}
		else if(selected != null)
			jLstItems.setSelectedValue(selected, true);
		
	}
	
	@SuppressWarnings("unchecked")
	private void initComponents() {

        jTxtItem = new javax.swing.JTextField();
        JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
        jLstItems = new javax.swing.JList();

        setResizable(false);
        setUndecorated(true);

        jTxtItem.setBorder(null);
        jTxtItem.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTxtItemKeyPressed(evt);
            }
        });
        jTxtItem.addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {}

			// Hides and disposes the popup without calling the inserter.
			public void focusLost(FocusEvent e) {
			
				setVisible(false);
				dispose();
			}
        	
        });

        jLstItems.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // The list never takes focus, so key presses keep going to the text field's listener.
        jLstItems.setFocusable(false);
        jLstItems.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(MouseEvent e){

            	// Only a double-click with an item selected inserts that item.
            	if (e.getClickCount() == 2 && jLstItems.getSelectedIndex() >= 0) {
                    result = jLstItems.getSelectedValue().toString();
                    setVisible(false);
                    dispose();
                    
                    inserter.insertSuggestion(result);
                }                	
            }
        });
        jScrollPane1.setViewportView(jLstItems);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTxtItem, GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addComponent(jTxtItem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(0, 0, 0)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 111, Short.MAX_VALUE)
        );
        pack();
    }	

    /**
     * Up and Down move the selection within bounds: from index -1, Up stays at -1 and Down goes to
     * 0. Escape inserts the typed text rather than the selection.
     */
    private void jTxtItemKeyPressed(java.awt.event.KeyEvent evt) {

        int i = jLstItems.getSelectedIndex();
        char pressed;
        
        switch (evt.getKeyCode()){
        case KeyEvent.VK_UP: 
            if(i > 0) i--;
            jLstItems.setSelectedIndex(i);
            jLstItems.ensureIndexIsVisible(i);
            break;

        case KeyEvent.VK_DOWN:
            if(i < jLstItems.getModel().getSize() - 1) i++;
            jLstItems.setSelectedIndex(i);
            jLstItems.ensureIndexIsVisible(i);
            break;
            
        case KeyEvent.VK_ESCAPE:
    	
    		result = jTxtItem.getText();    	
    		
            setVisible(false);
            dispose();
            
            inserter.insertSuggestion(result);
            return;
        }
        
        // a terminating character accepts the selection and is appended to it (tab as a space)
        if(escapeChars.indexOf(evt.getKeyChar()) >= 0){
        	
        	// For example, with "alert" selected, '(' inserts "alert(", Tab inserts "alert " and
        	// Enter inserts "alert".
        	if(jLstItems.getSelectedIndex() >= 0)
        		result = jLstItems.getSelectedValue().toString();
            else 
            	result = jTxtItem.getText();
        	
        	pressed = evt.getKeyChar();
        	
        	if(pressed != '\n')
        		result += pressed == '\t' ? ' ' : pressed; 

        	this.setVisible(false);
            this.dispose();
        	
        	inserter.insertSuggestion(result);
        }
    }

	/**
	 * Returns the last accepted text, or an empty string before any closing path has run.
	 */
	public String getResult() {		
		return result == null ? "" : result;
	}

    private JTextField jTxtItem;
    private JList jLstItems;
}
