/*
 * Builds a modeless find-and-replace dialog with Find and Replace tabs, and uses it to drive a
 * FinderReplacer. Typed text goes to the editor's find, findNext and replace calls, and each
 * checkbox or radio change is written into the editor's SearchFlags. The replace field holds the
 * current mode. switchTo sets that mode, selects the matching tab, re-adds the shared label, find
 * field, options panel and options toggle into that tab's panel, and rebuilds the content pane
 * with the mode's button row. Listeners on both text fields call updateButtons, so the action
 * buttons follow whether there is text to search for. Closing only hides the dialog, so its text
 * and options remain for the next showing.
 */
package ru.dorroria.xjob.gui.dialogues;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

import ru.telbeza.utils.Translator;

/**
 * Find and replace dialogue.
 */
public class FindAndReplace extends JDialog {
    /**
     * Target of the find, findNext and replace calls. It also owns the SearchFlags object that
     * updateParameters fills in, and its screen position is used to centre the dialog.
     */
    private final FinderReplacer editor;
    /**
     * True while the Replace tab and buttons are shown. updateButtons, updateButtonVisible and the
     * tab change listener read it to decide what to enable, show or switch to.
     */
    private boolean replace;

    private final JTabbedPane tpMain = new JTabbedPane();
    private final JPanel plFind = new JPanel();
    private final JPanel plReplace = new JPanel();
    /**
     * Holds the options, direction and scope panels. It is a single component shared by both tabs,
     * so it sits in whichever tab panel the last layout call added it to. It starts hidden.
     */
    private final JPanel plParameters = new JPanel();
    private final JLabel llFind;
    private final JLabel llReplace;
    /**
     * Find text, used by both tabs. A Swing component can have only one parent, so setFindLayout
     * and setReplaceLayout each move it into their own panel.
     */
    private final JTextField cbFind = new JTextField();
    private final JTextField cbReplace = new JTextField();
    private final JToggleButton btnParameters;
    private final JButton btnFind;
    private final JButton btnReplace;
    private final JButton btnReplaceAll;
    private final JButton btnFindNext;
    private final JButton btnClose;

    //options
    private final JCheckBox[] options = new JCheckBox[5];
    /**
     * Index 0 is forward and index 1 is backward. Only direction[0] is read, because the button
     * group makes the pair mutually exclusive.
     */
    private final JRadioButton[] direction = new JRadioButton[2];
    /**
     * Index 0 covers everything and index 1 covers selected lines only. updateParameters reads
     * only scope[1].
     */
    private final JRadioButton[] scope = new JRadioButton[2];

    public FindAndReplace(java.awt.Window owner, FinderReplacer editor, boolean replace) {
        // MODELESS keeps the owner window usable while the dialog is open.
        super(owner, Translator.translateJobEditor("FIND_AND_REPLACE_GSL"), Dialog.ModalityType.MODELESS);

        this.editor = editor;
        this.replace = replace;

        //init controls
        llFind = new JLabel(Translator.translateJobEditor("FIND"));
        cbFind.setEditable(true);
        // Preferred, minimum and maximum sizes are all 400 by 23, so layouts and packing never
        // stretch or shrink the field.
        cbFind.setPreferredSize(new Dimension(400, 23));
        cbFind.setMinimumSize(new Dimension(400, 23));
        cbFind.setMaximumSize(new Dimension(400, 23));
        cbFind.addActionListener(e -> updateButtons());
        // Buttons are refreshed on every key phase, so their enabled state tracks the text
        // whichever event completes an edit.
        cbFind.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
                updateButtons();
            }

            public void keyPressed(KeyEvent e) {
                updateButtons();
            }

            public void keyReleased(KeyEvent e) {
                updateButtons();
                // Incremental search runs only when option 4 is both checked and enabled;
                // updateParameters disables it under regular expressions. It also runs only for
                // keys that yield a character, so arrow keys or a lone Shift do not start a
                // search.
                if (options[4].isSelected() && options[4].isEnabled() && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
                    find();
            }
        });
        btnFind = new JButton(Translator.translateJobEditor("FIND"));
        btnFind.setEnabled(false);
        btnFind.addActionListener(e -> find());

        llReplace = new JLabel(Translator.translateJobEditor("REPLACE"));
        cbReplace.setEditable(true);
        cbReplace.setPreferredSize(new Dimension(400, 23));
        cbReplace.setMinimumSize(new Dimension(400, 23));
        cbReplace.setMaximumSize(new Dimension(400, 23));
        cbReplace.addActionListener(e -> updateButtons());
        cbReplace.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
                updateButtons();
            }

            public void keyPressed(KeyEvent e) {
                updateButtons();
            }

            public void keyReleased(KeyEvent e) {
                updateButtons();
            }
        });
        btnReplace = new JButton(Translator.translateJobEditor("REPLACE"));
        btnReplace.setEnabled(false);
        // Replace passes false and Replace All passes true as the all argument to editor.replace.
        btnReplace.addActionListener(e -> replace(false));

        btnReplaceAll = new JButton(Translator.translateJobEditor("REPLACE_ALL"));
        btnReplaceAll.setEnabled(false);
        btnReplaceAll.addActionListener(e -> replace(true));

        btnFindNext = new JButton(Translator.translateJobEditor("FIND_NEXT"));
        btnFindNext.setEnabled(false);
        btnFindNext.addActionListener(e -> findNext());

        JPanel plOptions = new JPanel();
        plOptions.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Translator.translateJobEditor("OPTIONS")));
        // These option indices are relied on elsewhere: 0 case sensitive, 1 whole words, 2 regular
        // expressions, 3 wrap search, 4 incremental. Only 0 to 3 are copied into SearchFlags; 4
        // only controls the search on key release and on option changes.
        options[0] = new JCheckBox(Translator.translateJobEditor("CASE_SENSITIVE"));
        options[1] = new JCheckBox(Translator.translateJobEditor("WHOLE_WORDS"));
        options[2] = new JCheckBox(Translator.translateJobEditor("REGULAR_EXPRESSIONS"));
        JCheckBox wrapSearchComboBox = new JCheckBox(Translator.translateJobEditor("WRAP_SEARCH"));
        // Wrap search starts checked, so the first updateParameters call sets wrapSearch to true.
        wrapSearchComboBox.setSelected(true);
        options[3] = wrapSearchComboBox;
        options[4] = new JCheckBox(Translator.translateJobEditor("INCREMENTAL"));
        // Any toggle rewrites every flag, so SearchFlags reflects the whole panel, not just the
        // box that changed.
        for(JCheckBox option:options)option.addItemListener(l -> updateParameters());

        GroupLayout layout = new GroupLayout(plOptions);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        plOptions.setLayout(layout);
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(options[0])
                        .addComponent(options[1])
                        .addComponent(options[2]))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(options[3])
                        .addComponent(options[4]))

        );
        // Boxes 0 and 3 share a baseline row, and so do 1 and 4, with box 2 alone on the last row.
        // This gives a left column of three boxes and a right column of two.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(options[0])
                        .addComponent(options[3]))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(options[1])
                        .addComponent(options[4]))
                .addComponent(options[2])
        );

        //direction
        JPanel plDirection = new JPanel();
        plDirection.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Translator.translateJobEditor("DIRECTION")));
        direction[0] = new JRadioButton(Translator.translateJobEditor("FORWARD"), true);
        direction[1] = new JRadioButton(Translator.translateJobEditor("BACKWARD"), false);
        ButtonGroup group = new ButtonGroup();
        // A radio change fires item events on both the deselected and the selected button, so
        // updateParameters runs twice per click. Both calls set the same flags, and with
        // incremental on the find also runs twice.
        for(JRadioButton jRadioButton:direction){
            jRadioButton.addItemListener(l -> updateParameters());
            group.add(jRadioButton);
        }

        layout = new GroupLayout(plDirection);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        plDirection.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(direction[0])
                .addComponent(direction[1])
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(direction[0])
                .addComponent(direction[1])
        );

        //scope
        JPanel plScope = new JPanel();
        plScope.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Translator.translateJobEditor("SCOPE")));
        scope[0] = new JRadioButton(Translator.translateJobEditor("ALL"), true);
        scope[1] = new JRadioButton(Translator.translateJobEditor("SELECTED_LINES"), false);
        group = new ButtonGroup();
        for(JRadioButton jRadioButton:scope){
            jRadioButton.addItemListener(l -> updateParameters());
            group.add(jRadioButton);
        }

        layout = new GroupLayout(plScope);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        plScope.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scope[0])
                .addComponent(scope[1])
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(scope[0])
                .addComponent(scope[1])
        );

        JPanel plLayout = new JPanel();
        plLayout.setLayout(new GridLayout(1, 2));
        plLayout.add(plDirection);
        plLayout.add(plScope);

        // Options sit on the top row, with direction and scope side by side below them.
        plParameters.setLayout(new GridLayout(2, 1));
        plParameters.add(plOptions);
        plParameters.add(plLayout);
        // Starts hidden; toggleParameters shows or hides it and repacks.
        plParameters.setVisible(false);

        btnParameters = new JToggleButton(Translator.translateJobEditor("PARAMETERS>>"));
        btnParameters.setEnabled(true);
        btnParameters.addItemListener(l -> toggleParameters());

        btnClose = new JButton(Translator.translateJobEditor("CLOSE"));
        btnClose.addActionListener(e -> close());

        tpMain.addTab(Translator.translateJobEditor("FIND"), plFind);
        tpMain.addTab(Translator.translateJobEditor("REPLACE"), plReplace);
        // Builds the first tab, layout and buttons before the change listener is attached, so
        // selecting the initial tab here cannot trigger a second switch.
        switchTo(replace);

        tpMain.addChangeListener(l -> {
            // Switches only when the selected tab disagrees with the mode: Find is index 0 and
            // Replace is index 1. switchTo sets the index itself, which fires this listener again,
            // but the index and mode then agree, so no loop follows.
            if (this.replace && tpMain.getSelectedIndex() == 0 || !this.replace && tpMain.getSelectedIndex() == 1)
                switchTo(!this.replace);
        });

        // Hiding instead of disposing keeps the window and its state so it can be shown again.
        // close() does the same.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

        // Pushes the initial choices into the editor's flags before the dialog is shown: forward,
        // all lines, wrap on, and the rest off.
        updateParameters();
        // Packs first so getWidth and getHeight hold the final size used to centre the dialog over
        // the editor. For an editor at x 100 and width 800, and a dialog 400 wide, x is 100 + 400
        // - 200 = 300. getLocationOnScreen throws IllegalComponentStateException if the editor is
        // not showing.
        pack();

        //position
        setLocation(
                editor.getLocationOnScreen().x + editor.getWidth() / 2 - getWidth() / 2,
                editor.getLocationOnScreen().y + editor.getHeight() / 2 - getHeight() / 2);
    }

    public void switchTo(boolean replace) {
        // Set first because the layout helpers, updateButtonVisible and updateButtons all read
        // this field.
        this.replace = replace;

        // Each branch selects its tab, fills that tab's panel with the shared components, and
        // installs a content pane layout with only that mode's buttons. updateButtons then
        // recomputes enabled states for the new mode.
        if (replace) {
            tpMain.setSelectedIndex(1);
            setReplaceLayout();
            setReplaceMode();
        } else {
            tpMain.setSelectedIndex(0);
            setFindMode();
            setFindLayout();
        }
        updateButtons();
    }

    private void find() {
        // Searches for the current find text using the flags updateParameters last stored through
        // the editor.
        editor.find(getText(cbFind));
    }

    private void findNext() {
        // Passes the Replace button to the editor along with the find text.
        editor.findNext(getText(cbFind), btnReplace);
    }

    private void replace(boolean all) {
        // Passes both field texts, the single-or-all choice, and the Replace button to the editor.
        editor.replace(getText(cbFind), getText(cbReplace), all, btnReplace);
    }

    private void close() {
        // Hides rather than disposes, matching HIDE_ON_CLOSE, so the next showing keeps the typed
        // text and options.
        setVisible(false);
    }

    private void toggleParameters() {
        // The arrow in the label shows which way the next click moves the panel. pack() resizes
        // the dialog to fit the panel being shown or removed.
        if (btnParameters.isSelected()) {
            btnParameters.setText(Translator.translateJobEditor("PARAMETERS<<"));
            plParameters.setVisible(true);
        } else {
            btnParameters.setText(Translator.translateJobEditor("PARAMETERS>>"));
            plParameters.setVisible(false);
        }
        pack();
    }

    private void setFindLayout() {
        // Installs a fresh GridBagLayout on every switch. Adding the shared components here
        // removes them from plReplace.
        plFind.setLayout(new java.awt.GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(5, 5, 5, 5);
        plFind.add(llFind, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        // gridwidth 2 lets the find field span two columns. It is reset to 1 for later rows, and
        // gridx stays 1, so the options panel and toggle sit under the field rather than under the
        // label.
        plFind.add(cbFind, gbc);
        gbc.gridwidth = 1;
        gbc.gridy = 1;
        plFind.add(plParameters, gbc);
        gbc.gridy = 2;
        plFind.add(btnParameters, gbc);
    }

    private void setFindMode() {
        // Swaps in a new content pane layout in which the tab pane stretches and Find and Close
        // form a trailing row below it.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(tpMain, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(btnFind)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btnClose)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(tpMain, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnClose)
                                        .addComponent(btnFind))
                                .addContainerGap())
        );
        // Axis 0 is SwingConstants.HORIZONTAL, so Find and Close share the width of the wider one.
        layout.linkSize(0, new Component[]{btnClose, btnFind});
        updateButtonVisible();
        pack();
    }

    private void setReplaceLayout() {
        plReplace.setLayout(new java.awt.GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(5, 5, 5, 5);
        plReplace.add(llFind, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        plReplace.add(cbFind, gbc);
        gbc.gridwidth = 1;
        // gridx returns to 0 so the Replace label starts a new row under the Find label.
        gbc.gridx = 0;
        gbc.gridy = 1;
        plReplace.add(llReplace, gbc);
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        plReplace.add(cbReplace, gbc);
        gbc.gridwidth = 1;
        // gridx is still 1 from the replace field, so the options panel and toggle line up under
        // the text fields.
        gbc.gridy = 2;
        plReplace.add(plParameters, gbc);
        gbc.gridy = 3;
        plReplace.add(btnParameters, gbc);
    }

    private void setReplaceMode() {
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(tpMain, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(btnReplace)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btnReplaceAll)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btnFindNext)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btnClose)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(tpMain, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnClose)
                                        .addComponent(btnFindNext)
                                        .addComponent(btnReplaceAll)
                                        .addComponent(btnReplace))
                                .addContainerGap())
        );
        // All four buttons share the width of the widest one, so the row stays even when
        // translations differ in length.
        layout.linkSize(0, new Component[]{btnClose, btnFindNext, btnReplaceAll, btnReplace});
        updateButtonVisible();
        pack();
    }

    private String getText(JTextField textField) {
        // Returning null lets updateButtons treat a missing field the same way as empty text.
        if (textField == null) return null;
        return textField.getText();
    }

    private void updateButtons() {
        String findText = getText(cbFind);

        // With no find text, every action button of the current mode is disabled.
        if (findText == null || findText.length() == 0) {
            if (replace) {
                btnReplace.setEnabled(false);
                btnReplaceAll.setEnabled(false);
                btnFindNext.setEnabled(false);
            } else
                btnFind.setEnabled(false);
        } else {
            if (replace) {
                String replaceText = getText(cbReplace);
                // When both fields hold the same text, for example find "a" and replace "a",
                // Replace and Replace All are disabled. Find Next keeps whatever state it already
                // had.
                if (findText.equals(replaceText)) {
                    btnReplace.setEnabled(false);
                    btnReplaceAll.setEnabled(false);
                } else {
                    btnReplace.setEnabled(true);
                    btnReplaceAll.setEnabled(true);
                    btnFindNext.setEnabled(true);
                }
            } else
                btnFind.setEnabled(true);
        }
    }

    private void updateParameters() {
        // Sets fields directly on the object returned by editor.getSearchFlags(). Nothing is
        // passed back, so the editor sees the changes only through that object.
        SearchFlags flags = editor.getSearchFlags();
        flags.caseSensitive = options[0].isSelected();
        flags.wholeWords = options[1].isSelected();
        flags.regExp = options[2].isSelected();
        flags.wrapSearch = options[3].isSelected();
        flags.selected = scope[1].isSelected();
        flags.forward = direction[0].isSelected();
        // Regular expressions grey out whole words and incremental. The whole words checkbox is
        // still copied into the flags above, and incremental is blocked only because keyReleased
        // also checks isEnabled.
        if (flags.regExp) {
            options[1].setEnabled(false);
            options[4].setEnabled(false);
        } else {
            options[1].setEnabled(true);
            options[4].setEnabled(true);
            // With incremental on, any option change reruns the search at once using the new
            // flags.
            if (options[4].isSelected())
                find();
        }
    }

    private void updateButtonVisible() {
        // Only the current mode's buttons are visible. Buttons of the other mode stay in the
        // content pane but are left out of the new layout.
        btnFind.setVisible(!replace);
        btnReplace.setVisible(replace);
        btnReplaceAll.setVisible(replace);
        btnFindNext.setVisible(replace);

        // invokeLater defers the focus request until after the current event and the pending pack,
        // so the find field takes focus once the rebuilt layout is in place.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                cbFind.requestFocusInWindow();
            }
        });
    }
}
