/*
 * Modal dialog that asks for a line number from 1 to the given count and moves the editor there.
 * Each edit of the text field re-runs validation, which enables OK and sets or clears the error
 * label. OK hides the dialog and passes the parsed number to the editor's gotoLine, while Cancel
 * and the window's close box only hide it. Because the dialog is modal, showing it blocks the
 * caller until one of these hides it.
 */
package ru.dorroria.xjob.visualizers.text.dialogues;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.dorroria.xjob.visualizers.text.Editor;
import ru.telbeza.utils.Translator;

public class GoToLine
    extends JDialog
{
    private final Editor editor;
    /**
     * Highest line number accepted, also shown in the prompt text.
     */
    private final int number;
    private final JLabel llError = new JLabel();
    private final JTextField tfLine = new JTextField();
    private final JButton btnOk = new JButton( "OK" );

    public GoToLine( final Editor editor, final int number )
    {
        this.editor = editor;
        this.number = number;
        setTitle( Translator.translateJobEditor("GO_TO_LINE_TITLE") );
        setModal( true );

        final JLabel llInfo = new JLabel();
        // The translated prompt is a format string that receives the line count, and a colon is
        // appended after formatting.
        llInfo.setText( String.format( Translator.translateJobEditor("ENTER_LINE_NUMBER"), number ) + ":" );

        // Inserts, removals and attribute changes all run the same validation, so the OK button
        // and the error label always match the current text.
        tfLine.getDocument().addDocumentListener( new DocumentListener()
        {
            @Override
            public void changedUpdate( final DocumentEvent event )
            {
                update();
            }

            @Override
            public void insertUpdate( final DocumentEvent event )
            {
                update();
            }

            @Override
            public void removeUpdate( final DocumentEvent event )
            {
                update();
            }
        } );

        // OK starts disabled because the field starts empty and update() runs only after the
        // document changes.
        btnOk.setEnabled( false );
        btnOk.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( final ActionEvent event )
            {
                ok();
            }
        } );

        final JButton btnCancel = new JButton( Translator.translateJobEditor("CANCEL") );
        btnCancel.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( final ActionEvent event )
            {
                cancel();
            }
        } );

        final GroupLayout layout = new GroupLayout( getContentPane() );
        getContentPane().setLayout( layout );
        // The field and both labels share one column with preferred width 275 and maximum 32767,
        // so they stretch with the dialog (-1 is the default size). The OK and Cancel pair is
        // aligned to the trailing edge.
        layout.setHorizontalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup(
            layout.createSequentialGroup().addContainerGap().addGroup(
                layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addComponent( tfLine, -1, 275, 32767 ).addComponent(
                    llInfo, -1, 275, 32767 ).addComponent( llError, -1, 275, 32767 ).addGroup(
                    GroupLayout.Alignment.TRAILING,
                    layout.createSequentialGroup().addComponent( btnOk ).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED ).addComponent( btnCancel ) ) ).addContainerGap() ) );

        // The field keeps its preferred height (-2 is PREFERRED_SIZE), and the gap above the
        // buttons is at least 35 pixels and takes up any extra height.
        layout.setVerticalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING ).addGroup(
            layout.createSequentialGroup().addContainerGap().addComponent( llInfo ).addPreferredGap(
                LayoutStyle.ComponentPlacement.RELATED ).addComponent( tfLine, -2, -1, -2 ).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).addComponent(
                llError ).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED, 35, 32767 ).addGroup(
                layout.createParallelGroup( GroupLayout.Alignment.BASELINE ).addComponent( btnCancel ).addComponent(
                    btnOk ) ).addContainerGap() ) );

        pack();

        // Closing from the window frame behaves like Cancel and only hides the dialog.
        setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
        setLocationRelativeTo( editor );
    }

    /**
     * OK is enabled only after update() accepted the text, so the parse here sees a value in
     * 1..number. For example, "12" with number 40 hides the dialog and then calls gotoLine(12).
     */
    private void ok()
    {
        cancel();
        editor.gotoLine( new Integer( tfLine.getText() ) );
    }

    private void cancel()
    {
        setVisible( false );
    }

    /**
     * Empty text disables OK with no message. Text that parses to a value inside 1..number enables
     * OK. For example, with number 50, "0" or "51" shows the out-of-range message and "50" is
     * accepted. Text that does not parse, such as "abc", "1.5" or a value beyond int range, shows
     * the not-a-number message.
     */
    private void update()
    {
        final String text = tfLine.getText();
        if ( text == null || text.length() == 0 )
        {
            btnOk.setEnabled( false );
            llError.setText( "" );
        }
        else
        {
            try
            {
                // parseInt accepts a leading sign, so "-3" parses here and is then rejected by the
                // range check.
                final int line = Integer.parseInt( text );

                if ( line >= 1 && line <= number )
                {
                    btnOk.setEnabled( true );
                    llError.setText( "" );
                }
                else
                {
                    btnOk.setEnabled( false );
                    llError.setText( Translator.translateJobEditor("LINE_NUMBER_OUT") );
                }
            }
            catch ( final NumberFormatException ex )
            {
                btnOk.setEnabled( false );
                llError.setText( Translator.translateJobEditor("NOT_A_NUMBER") );
            }
        }
    }
}
