/*
 * Builds a Swing settings panel for the text editor's fonts and colours and writes each change
 * straight into the TextViewFactory's properties. The constructor creates the sub-panels, which
 * assign the control fields, and only then runs init() to load current values into them, so that
 * order must hold. The panel is registered as the list-selection, action and change listener of
 * its own controls, and each handler works out which control fired by comparing the event source.
 * After each write, the handler repaints the current job's editor, or refreshes editor fonts for a
 * size change, so edits show at once.
 */
package ru.dorroria.xjob.visualizers.text.settings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ru.dorroria.util.Util;
import ru.dorroria.xjob.parser.GSLSyntaxAttribute;
import ru.dorroria.xjob.parser.GSLSyntaxFactory;
import ru.dorroria.xjob.visualizers.text.TextViewFactory;
import ru.telbeza.utils.Translator;

public class TextProperties
    extends JPanel
    implements ListSelectionListener, ActionListener, ChangeListener
{
    /**
     * Translated label text, looked up once when the class loads.
     */
    public static final String TITLE = Translator.translateJobEditor("FONTS_COLORS");

    /**
     * Holds the syntax attributes from GSLSyntaxFactory; its selection decides which attribute the
     * colour button and the bold and italic boxes edit.
     */
    private JList colouringList;
    private JButton colouringButton;
    private JButton selectionColorButton;
    private JButton highlightingColorButton;
    private JButton valueHighlightingColorButton;
    private JCheckBox colouringBoldCheckBox;
    private JCheckBox colouringItalicCheckBox;

    private JSpinner textSizeBox;
    private JCheckBox textAntiAlias;

    private final TextViewFactory factory;

    /**
     * Controls are stacked top to bottom in the order added, and the whole stack scrolls when the
     * panel is too small.
     */
    public TextProperties( final TextViewFactory factory )
    {
        this.factory = factory;
        // create all elements of the panel
        final Box yProperties = new Box( BoxLayout.Y_AXIS );
        yProperties.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
        yProperties.add( createUseDefaultsPanel( this ) );
        yProperties.add( createFontPropsPanel( this ) );
        yProperties.add( createSelectionColourPanel( this ) );
        yProperties.add( createHighlightColourPanel( this ) );
        yProperties.add( createValueHighlightColourPanel( this ) );
        yProperties.add( createColouringPanel( this ) );

        setLayout( new BorderLayout() );
        add( new JScrollPane( yProperties ), BorderLayout.CENTER );

        // Must come last: init() dereferences the list, buttons, spinner and checkbox that the
        // create methods above assign.
        init();
    }

    /**
     * Loads the current settings into the controls; it is also called again by useDefaults() to
     * resync them after a reset.
     */
    private void init()
    {
        final List<GSLSyntaxAttribute> list = GSLSyntaxFactory.getInstance().getSyntaxAttributes();
        colouringList.setListData( list.toArray() );
        colouringList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Selecting the first entry fires valueChanged, which copies that attribute's colour and
        // style into the controls. JList ignores an index beyond the list size, so an empty list
        // leaves nothing selected.
        colouringList.setSelectedIndex( 0 );

        // Each colour key is read from the factory with Color.BLACK passed to Util.valueOf as the
        // fallback, and it is shown as the button's background colour.
        selectionColorButton.setBackground( Util.valueOf( Color.class, factory.getProperty( "SelectionColor" ), Color.BLACK ) );
        highlightingColorButton.setBackground( Util.valueOf( Color.class, factory.getProperty( "HighlightColor" ), Color.BLACK ) );
        valueHighlightingColorButton.setBackground( Util.valueOf( Color.class, factory.getProperty( "ValueHighlightColor" ), Color.BLACK ) );
        // Setting a new value fires the spinner's change event, so stateChanged writes the size
        // back and refreshes editor fonts during init as well.
        textSizeBox.setValue( Util.valueOf( Integer.class, factory.getProperty( "TextFontSize" ), 13 ) );
        // setSelected raises no ActionEvent, so this line does not write the antialias property
        // back.
        textAntiAlias.setSelected( Util.valueOf( Boolean.class, factory.getProperty( "TextFontAntialias" ), Boolean.TRUE ) );
    }

    /**
     * Lays out the syntax list in the centre with a column of controls to its east: a colour
     * button, then bold and italic checkboxes.
     */
    private JPanel createColouringPanel( final JPanel parent )
    {
        final JPanel zProperties = new JPanel( new BorderLayout() );
        final JLabel colouringLabel = new JLabel( Translator.translateJobEditor("SYNTAX_COLORING") );
        zProperties.add( colouringLabel, BorderLayout.NORTH );

        final JPanel xProperties = new JPanel( new BorderLayout() );
        xProperties.setBorder( BorderFactory.createEmptyBorder( 8, 0, 0, 0 ) );
        zProperties.add( xProperties, BorderLayout.CENTER );

        colouringList = new JList();
        colouringList.setCellRenderer( new GSLSyntaxAttributeCellRenderer() );
        colouringList.addListSelectionListener( this );
        xProperties.add( new JScrollPane( colouringList ), BorderLayout.CENTER );

        // Five equal grid rows hold only three controls, and the grid sits in the NORTH of its
        // parent, so the controls keep a fixed row height at the top.
        final JPanel xxProperties = new JPanel( new GridLayout( 5, 1 ) );
        final JPanel aProperties = new JPanel( new BorderLayout( 5, 5 ) );
        aProperties.setBorder( BorderFactory.createEmptyBorder( 0, 8, 0, 0 ) );
        aProperties.add( xxProperties, BorderLayout.NORTH );
        xProperties.add( aProperties, BorderLayout.EAST );

        final JPanel mProperties = new JPanel( new BorderLayout() );
        xxProperties.add( mProperties );
        final JLabel colouringButtonLabel = new JLabel( Translator.translateJobEditor("COLOR") + " " );
        mProperties.add( colouringButtonLabel, BorderLayout.WEST );
        colouringButton = new JButton();
        colouringButton.setPreferredSize( new Dimension( 50, 25 ) );
        colouringButton.addActionListener( this );
        mProperties.add( colouringButton, BorderLayout.CENTER );
        colouringBoldCheckBox = new JCheckBox( Translator.translateJobEditor("BOLD") );
        colouringBoldCheckBox.addActionListener( this );
        xxProperties.add( colouringBoldCheckBox );
        colouringItalicCheckBox = new JCheckBox( Translator.translateJobEditor("ITALIC") );
        colouringItalicCheckBox.addActionListener( this );
        xxProperties.add( colouringItalicCheckBox );

        return zProperties;
    }

    /**
     * The third grid cell is an empty label so the colour button takes only a third of the row
     * width; the two highlight panels below use the same layout.
     */
    private JPanel createSelectionColourPanel( final JPanel parent )
    {
        final JPanel xProperties = new JPanel( new GridLayout( 1, 3 ) );
        xProperties.setBorder( BorderFactory.createEmptyBorder( 0, 0, 8, 0 ) );
        final JLabel selectionColourLabel = new JLabel( Translator.translateJobEditor("SELECTION_COLOR") );
        selectionColorButton = new JButton();
        selectionColorButton.addActionListener( this );
        selectionColorButton.setPreferredSize( new Dimension( 50, 25 ) );
        xProperties.add( selectionColourLabel );
        xProperties.add( selectionColorButton );
        xProperties.add( new JLabel() );
        return xProperties;
    }

    private JPanel createHighlightColourPanel( final JPanel parent )
    {
        final JPanel xProperties = new JPanel( new GridLayout( 1, 3 ) );
        xProperties.setBorder( BorderFactory.createEmptyBorder( 0, 0, 8, 0 ) );
        final JLabel highlightingColorLabel = new JLabel( Translator.translateJobEditor("HIGHLIGHT_COLOR") );
        highlightingColorButton = new JButton();
        highlightingColorButton.addActionListener( this );
        highlightingColorButton.setPreferredSize( new Dimension( 50, 25 ) );
        xProperties.add( highlightingColorLabel );
        xProperties.add( highlightingColorButton );
        xProperties.add( new JLabel() );
        return xProperties;
    }

    private JPanel createValueHighlightColourPanel( final JPanel parent )
    {
        final JPanel xProperties = new JPanel( new GridLayout( 1, 3 ) );
        xProperties.setBorder( BorderFactory.createEmptyBorder( 0, 0, 8, 0 ) );
        final JLabel highlightingColorLabel = new JLabel( Translator.translateJobEditor("VALUE_HIGHLIGHT_COLOR") );
        valueHighlightingColorButton = new JButton();
        valueHighlightingColorButton.addActionListener( this );
        valueHighlightingColorButton.setPreferredSize( new Dimension( 50, 25 ) );
        xProperties.add( highlightingColorLabel );
        xProperties.add( valueHighlightingColorButton );
        xProperties.add( new JLabel() );
        return xProperties;
    }

    /**
     * Right-aligned button that resets all settings through useDefaults().
     */
    private JPanel createUseDefaultsPanel( final JPanel parent )
    {
        final JButton button = new JButton( Translator.translateJobEditor("USE_DEFAULTS") );
        button.addActionListener( new AbstractAction()
        {
            public void actionPerformed( final ActionEvent e )
            {
                useDefaults();
            }
        } );
        final JPanel xProperties = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        xProperties.setBorder( BorderFactory.createEmptyBorder( 0, 0, 8, 0 ) );
        xProperties.add( button );
        return xProperties;
    }

    /**
     * The spinner reports edits through stateChanged, while the antialias checkbox reports them
     * through actionPerformed.
     */
    private JPanel createFontPropsPanel( final JPanel parent )
    {
        final JPanel xProperties = new JPanel( new GridLayout( 1, 3 ) );
        xProperties.setBorder( BorderFactory.createEmptyBorder( 0, 0, 8, 0 ) );
        final JLabel textSizeLabel = new JLabel( Translator.translateJobEditor("TEXT_SIZE") );
        textSizeBox = new JSpinner();
        textSizeBox.addChangeListener( this );
        textAntiAlias = new JCheckBox( Translator.translateJobEditor("ANTIALIAS") );
        textAntiAlias.addActionListener( this );
        xProperties.add( textSizeLabel );
        xProperties.add( textSizeBox );
        xProperties.add( textAntiAlias );
        return xProperties;
    }

    /**
     * Draws each syntax attribute in its own colour and font, so the list itself previews the
     * current styling. One label is reused for every cell and reconfigured on each call.
     */
    private static class GSLSyntaxAttributeCellRenderer
        extends JLabel
        implements ListCellRenderer
    {
        public Component getListCellRendererComponent( final JList list, final Object value, final int index,
                                                       final boolean isSelected, final boolean cellHasFocus )
        {
            if ( value instanceof GSLSyntaxAttribute )
            {
                final GSLSyntaxAttribute att = (GSLSyntaxAttribute)value;
                this.setText( att.name );
                this.setForeground( att.color );
                this.setFont( att.font );
            } else
            {
                // Values that are not syntax attributes fall back to their toString text in the
                // list's font.
                this.setText( value.toString() );
                this.setForeground( list.getSelectionForeground() );
                this.setFont( list.getFont() );
            }

            if ( isSelected )
            {
                this.setBackground( list.getSelectionBackground() );
            } else
            {
                this.setBackground( list.getBackground() );
            }
            this.setEnabled( list.isEnabled() );
            // JLabel is transparent by default; without this the selection background would not be
            // painted.
            this.setOpaque( true );
            return this;
        }
    }

    /**
     * Copies the selected attribute's colour and style into the editing controls. setSelected on
     * the checkboxes raises no ActionEvent, so this sync does not write the font property back.
     */
    public void valueChanged( final ListSelectionEvent e )
    {
        final GSLSyntaxAttribute att = (GSLSyntaxAttribute)colouringList.getSelectedValue();
        if ( att != null )
        {
            colouringButton.setBackground( att.color );
            // With no font, the checkboxes keep whatever state they had for the previous
            // attribute.
            if ( att.font != null )
            {
                colouringBoldCheckBox.setSelected( att.font.isBold() );
                colouringItalicCheckBox.setSelected( att.font.isItalic() );
            }
        }
    }

    /**
     * Handles the colour buttons and the checkboxes. The bold and italic branch and the colour
     * branch edit the attribute at the list's selected index.
     */
    public void actionPerformed( final ActionEvent e )
    {
        if ( e.getSource() == colouringBoldCheckBox || e.getSource() == colouringItalicCheckBox )
        {
            final GSLSyntaxAttribute att =
                (GSLSyntaxAttribute)colouringList.getModel().getElementAt( colouringList.getSelectedIndex() );
            // The style string joins the ticked flags: neither gives "", bold alone gives "Bold",
            // italic alone gives "Italic", and both give "BoldItalic".
            String value = "";
            if ( colouringBoldCheckBox.isSelected() )
                value += "Bold";
            if ( colouringItalicCheckBox.isSelected() )
                value += "Italic";

            // The property key is derived by GSLSyntaxAttribute.getID from the attribute and the
            // "Font" suffix; the colour branch uses "Color" in the same way.
            factory.setProperty( GSLSyntaxAttribute.getID( att, "Font" ), value );

            // Repainting the list makes the renderer show the attribute's new style in the list
            // itself.
            colouringList.repaint();
            factory.getModel().getCurrentJob().getBuffer().repaintEditor();
        } else if ( e.getSource() == colouringButton )
        {
            final GSLSyntaxAttribute att =
                (GSLSyntaxAttribute)colouringList.getModel().getElementAt( colouringList.getSelectedIndex() );
            final Color newColor =
                JColorChooser.showDialog( this, Translator.translateJobEditor("CHOOSE_ATTRIBUTE_COLOR"), att.color );
            // JColorChooser.showDialog returns null when the dialog is cancelled, so a cancel
            // stores nothing and leaves the button unchanged.
            if ( newColor != null )
            {
                factory.setProperty( GSLSyntaxAttribute.getID( att, "Color" ), newColor );
                colouringList.repaint();
                colouringButton.setBackground( newColor );
                factory.getModel().getCurrentJob().getBuffer().repaintEditor();
            }
        } else if ( e.getSource() == selectionColorButton )
        {
            // The chooser opens on the stored selection colour, falling back to black in the same
            // way as init(), not on the button's current background.
            final Color oldColor = Util.valueOf( Color.class, factory.getProperty( "SelectionColor" ), Color.BLACK );
            final Color newColor =
                JColorChooser.showDialog( this, Translator.translateJobEditor("CHOOSE_SELECTION_COLOR"), oldColor );
            if ( newColor != null )
            {
                factory.setProperty( "SelectionColor", newColor );
                selectionColorButton.setBackground( newColor );
                factory.getModel().getCurrentJob().getBuffer().repaintEditor();
            }
        } else if ( e.getSource() == highlightingColorButton )
        {
            final Color oldColor = Util.valueOf( Color.class, factory.getProperty( "HighlightColor" ), Color.BLACK );
            final Color newColor =
                JColorChooser.showDialog( this, Translator.translateJobEditor("CHOOSE_HIGHLIGHT_COLOR"), oldColor );
            if ( newColor != null )
            {
                factory.setProperty( "HighlightColor", newColor );
                highlightingColorButton.setBackground( newColor );
                factory.getModel().getCurrentJob().getBuffer().repaintEditor();
            }
        } else if ( e.getSource() == valueHighlightingColorButton )
        {
            final Color oldColor = Util.valueOf( Color.class, factory.getProperty( "ValueHighlightColor" ), Color.BLACK );
            final Color newColor =
                JColorChooser.showDialog( this, Translator.translateJobEditor("CHOOSE_VALUE_HIGHLIGHT"), oldColor );
            if ( newColor != null )
            {
                factory.setProperty( "ValueHighlightColor", newColor );
                valueHighlightingColorButton.setBackground( newColor );
                factory.getModel().getCurrentJob().getBuffer().repaintEditor();
            }
        } else if ( e.getSource() == textSizeBox )
        {
            // Stores the size as its string form, as stateChanged does.
            factory.setProperty( "TextFontSize", textSizeBox.getValue().toString() );
            factory.getModel().getCurrentJob().getBuffer().repaintEditor();
        } else if ( e.getSource() == textAntiAlias )
        {
            factory.setProperty( "TextFontAntialias", textAntiAlias.isSelected() );
            factory.getModel().getCurrentJob().getBuffer().repaintEditor();
        }
    }

    /**
     * Runs on every spinner value change, including the programmatic one made in init().
     */
    public void stateChanged( final ChangeEvent e )
    {
        if ( e.getSource() == textSizeBox )
        {
            int i;
            // Stores the size, e.g. a spinner value of 13 becomes "13".
            factory.setProperty( "TextFontSize", textSizeBox.getValue().toString() );
            colouringList.repaint();
            // Font changes go through changeEditorFont rather than repaintEditor, first for the
            // current job and then for every job index from 0 to getJobs().size() - 1.
            factory.getModel().getCurrentJob().getBuffer().changeEditorFont();
            for ( i = 0; i < factory.getModel().getJobs().size(); i++ )
                factory.getModel().getJob( i ).getBuffer().changeEditorFont();
        }
    }

    /**
     * Resets GSLSyntaxFactory to its defaults and copies its properties into the text view
     * factory, replacing the stored settings. It then repaints the current editor and runs init()
     * again, so the list, buttons, spinner and checkbox show the reset values.
     */
    private void useDefaults()
    {
        GSLSyntaxFactory.getInstance().useDefaults();
        factory.setProperties( GSLSyntaxFactory.getInstance().getProperties() );
        factory.getModel().getCurrentJob().getBuffer().repaintEditor();
        init();
    }
}
