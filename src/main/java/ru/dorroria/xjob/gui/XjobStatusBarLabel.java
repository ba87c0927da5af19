/*
 * Shows a one-line status strip made of a vanishing main message label followed by three
 * fixed-width sections that mirror the caret manager: insert or overwrite mode, letter case mode
 * and caret status. Plain messages keep the sections visible. Information and warning messages
 * hide the sections and give the main label an icon, a tinted background and a bold font, until
 * the label's vanish callback restores the sectioned layout. A positive delay starts a one-shot
 * timer that holds a lock, so plain messages arriving before it fires are dropped.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;

import ru.dorroria.gui.VanishingLabel;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobCaretManager;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.telbeza.utils.Translator;

public class XjobStatusBarLabel extends JPanel
                                 implements XjobStatusBar, XjobCaretManager.Listener
{
    private static final long serialVersionUID = 3072139394536252881L;
    
    private static final int STATUS_BAR_HEIGHT = 22;
    private static final int LEFT_INDENT = 10;
    private static final Font USUAL_FONT = new Font("Dialog", Font.PLAIN, 12);
    private static final Font SPECIAL_FONT = new Font("Dialog", Font.BOLD, 12);
    
    private static final Color USUAL_BACKGROUND = UIManager.getColor("Label.background");
    private static final Color WARNING_BACKGROUND = new Color(235, 229, 212);
    private static final Color INFORMATION_BACKGROUND = new Color(213, 227, 240);
    /**
     * Falls back to gray when the look and feel defines no toolbar border color; the special color
     * below does the same.
     */
    private static final Color USUAL_BORDER_COLOR = UIManager.getColor("ToolBar.borderColor")==null?
                                                    Color.GRAY:
                                                    UIManager.getColor("ToolBar.borderColor");
    private static final Color SPECIAL_BORDER_COLOR = UIManager.getColor("ToolBar.darkShadow")==null?
                                                      Color.GRAY:
                                                      UIManager.getColor("ToolBar.darkShadow");
    /**
     * Both bar borders draw only a 1-pixel top line, the special one darker to mark an information
     * or warning message; the section border draws a 1-pixel left separator.
     */
    private static final Border USUAL_BORDER = BorderFactory.createMatteBorder(1, 0, 0, 0, USUAL_BORDER_COLOR);
    private static final Border SPECIAL_BORDER = BorderFactory.createMatteBorder(1, 0, 0, 0, SPECIAL_BORDER_COLOR);
    private static final Border SECTION_BORDER = BorderFactory.createMatteBorder(0, 1, 0, 0, USUAL_BORDER_COLOR);
    
    private static final int SECTIONS_COUNT = 3;
    private static final int SECTION_WIDTH = 150;
    
    /**
     * True while a delayed message is on screen; set by startTimer and cleared by the timer or by
     * a new information or warning message.
     */
    private boolean warningLock = false;
    /**
     * One-shot, because the constructor turns repeats off; startTimer replaces its delay on each
     * call.
     */
    private final Timer timer = new Timer(1000, new TimerActionListener());
    
    /**
     * Index 0 holds insert/overwrite mode, 1 the case mode and 2 the caret manager's status text;
     * see xjobCaretChanged.
     */
    private final JLabel[] sections = new JLabel[SECTIONS_COUNT];
    private final VanishingLabel mainLabel = new VanishingLabel();
    
    // Background settings
    final TexturePaint texture
            = new TexturePaint(JobEditorResourceManager.TEXTURE, new Rectangle(85, 20));
    
    XjobStatusBarLabel()
    {
        timer.setRepeats(false);
        
        setBorder(USUAL_BORDER);
        // Unbounded width with a fixed height lets the bar stretch across its container while
        // staying 22 pixels tall.
        setPreferredSize(new Dimension(Integer.MAX_VALUE, STATUS_BAR_HEIGHT));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, STATUS_BAR_HEIGHT));
        
        mainLabel.setOpaque(true);
        mainLabel.setBorder(BorderFactory.createEmptyBorder(0, LEFT_INDENT, 0, 0));
        mainLabel.setFont(USUAL_FONT);
        mainLabel.setIconTextGap(LEFT_INDENT);
        mainLabel.setPreferredSize(new Dimension(Integer.MAX_VALUE, STATUS_BAR_HEIGHT));
        mainLabel.addVanishListener(new VanishListener());
        
        // Sections are fixed at 150 pixels wide, so the three take 450 pixels and the main label,
        // whose preferred width is unbounded, gets the rest in the BoxLayout.
        final Dimension sectionSize = new Dimension(SECTION_WIDTH, Integer.MAX_VALUE);
        for(int i=0; i<sections.length; ++i)
        {
            final JLabel section = new JLabel();
            sections[i] = section;
            
            section.setBorder(SECTION_BORDER);
            section.setFont(USUAL_FONT);
            section.setHorizontalAlignment(SwingConstants.CENTER);
            section.setPreferredSize(sectionSize);
            section.setMinimumSize(sectionSize);
            section.setMaximumSize(sectionSize);
        }
        
        setSectionsVisible(true);
        
        // Fills the section texts before registering, so they are right before the first caret
        // event arrives.
        xjobCaretChanged();
        Xjob.getCaretManager().addListener(this);
    }
    
    /**
     * Tiles the texture over the whole panel; children paint afterwards, so the opaque main label
     * covers it while the sections, never made opaque here, let it show through.
     */
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        
        Graphics2D g2 = (Graphics2D)g;
        g2.setPaint(texture);
        
        g2.fillRect(0, 0, getWidth(), getHeight());
    }
    
    /* (non-Javadoc)
     * @see ru.dorroria.xjob.main.XjobStatusBar#getMessage()
     */
    public String getMessage()
    {
        return mainLabel.getText();
    }
    
    /* (non-Javadoc)
     * @see ru.dorroria.xjob.main.XjobStatusBar#viewMessage(java.lang.String)
     */
    public void viewMessage(String message)
    {
        viewMessage(message, 0);
    }
    
    /* (non-Javadoc)
     * @see ru.dorroria.xjob.main.XjobStatusBar#viewMessage(java.lang.String, ru.dorroria.xjob.main.XjobStatusBar.Type)
     */
    public void viewMessage(String message, Type type)
    {
        viewMessage(message, type, 0);
    }
    
    /* (non-Javadoc)
     * @see ru.dorroria.xjob.main.XjobStatusBar#viewMessage(java.lang.String, int)
     */
    public void viewMessage(String message, int delay)
    {
        viewMessage(message, Type.PLAIN, delay);
    }
    
    /* (non-Javadoc)
     * @see ru.dorroria.xjob.main.XjobStatusBar#viewMessage(java.lang.String, ru.dorroria.xjob.main.XjobStatusBar.Type, int)
     */
    public void viewMessage(String message, Type type, int delay)
    {
        switch (type)
        {
            // Information and warning cancel any pending timer and clear the lock, so they replace
            // the current message even when it is locked.
            case INFORMATION:
                timer.stop();
                warningLock = false;
                
                setSectionsVisible(false);
                mainLabel.viewMessage(message, JobEditorResourceManager.INFORMATION_ICON_16, INFORMATION_BACKGROUND);
            break;
            
            case WARNING:
                timer.stop();
                warningLock = false;
                
                setSectionsVisible(false);
                mainLabel.viewMessage(message, JobEditorResourceManager.WARNING_ICON_16, WARNING_BACKGROUND);
            break;
            
            case PLAIN:
                // The locked earlier message wins: the plain text is discarded and its delay
                // ignored, because the method returns before the timer code.
                if (warningLock) 
                    return;
                
                setSectionsVisible(true);
                mainLabel.setText(message);
            break;
        }
        
        // For example, viewMessage("x", WARNING, 3000) shows the warning and locks the bar; plain
        // messages are dropped for 3 seconds, until the timer clears the lock.
        if (delay > 0) 
            startTimer(delay);
    }
    
    public void xjobCaretChanged()
    {
        if (Xjob.getCaretManager().isOverwriting())
            sections[0].setText(Translator.translateJobEditor("OVERWRITE"));
        else
            sections[0].setText(Translator.translateJobEditor("INSERT"));
            
        // An undefined case mode leaves the case section blank rather than showing either mode.
        if (Xjob.getCaretManager().isUndefine())
            sections[1].setText("");  
        else if (Xjob.getCaretManager().isUpCaseMode()) 
            sections[1].setText(Translator.translateJobEditor("UPPER_CASE"));
        else 
            sections[1].setText(Translator.translateJobEditor("NORMAL_CASE"));
            
        sections[2].setText(Xjob.getCaretManager().getCaretStatus());
    }
    
    /**
     * Stopping first means a new delay replaces any time left from an earlier message.
     */
    private void startTimer(int delay)
    {
        warningLock = true;
        timer.stop();
        
        timer.setDelay(delay);
        timer.start();
    }
    
    /**
     * Rebuilds the layout on each call: a BoxLayout with the main label followed by the sections
     * when visible, a BorderLayout with only the main label when hidden.
     */
    private void setSectionsVisible(boolean visible)
    {
        if (visible)
        {
            setBorder(USUAL_BORDER);
            // Clearing the icon and background here removes the information or warning styling
            // that mainLabel.viewMessage applied.
            mainLabel.setFont(USUAL_FONT);
            mainLabel.setIcon(null);
            mainLabel.setBackground(USUAL_BACKGROUND);
            
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            
            add(mainLabel);
            for(final JLabel section : sections)
                add(section);
        }
        else
        {
            setBorder(SPECIAL_BORDER);
            mainLabel.setFont(SPECIAL_FONT);
            
            setLayout(new BorderLayout());
            
            add(mainLabel, BorderLayout.CENTER);
            for(final JLabel section : sections)
                remove(section);
        }
        
        // Changing the layout and children requires validate to lay the panel out again and
        // repaint to show the new styling.
        validate();
        repaint();
    }
    
    /**
     * Fires once after the delay and only releases the lock; the message itself stays until it is
     * replaced or vanishes.
     */
    class TimerActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            warningLock = false;
        }
    }
    
    /**
     * Called by the main label when its message disappears, returning the bar to the sectioned
     * plain style.
     */
    private class VanishListener implements VanishingLabel.VanishListener 
    {
        public void messageVanished() 
        {
            setSectionsVisible(true);
        }
    }
}
