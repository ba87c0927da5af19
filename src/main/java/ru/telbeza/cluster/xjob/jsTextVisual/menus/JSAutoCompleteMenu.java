/*
 * Shows a pop-up list of choices next to a text pane and reports the chosen item, or the typed
 * text, back to a listener. populate loads the choices into the list model, a name-keyed map and
 * an ordered list. display then builds the window once through createWindow, places it on screen
 * and preselects the current value. Keys bound on the list edit the filter text at the cursor
 * offset, then either narrow the list through filterContents/doFilter or jump the selection
 * through autoSelect. Enter, Tab and left click go through makeSelection and quit, while
 * displayPopup opens a child menu whose closing is coordinated through displayingPopup, keepParent
 * and the focus callbacks.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.menus;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.utils.Translator;

/**
 * Pop up menu for auto-completion of parameters
 */
public class JSAutoCompleteMenu implements MouseListener, FocusListener, ListSelectionListener {

    /**
     * Data model for list
     */
    private DefaultListModel<JSAutoCompleteChoice> model;
    /**
     * List to display options
     */
    private JList<JSAutoCompleteChoice> list;
    /**
     * Width of window
     */
    private int width;
    /**
     * Height of window
     */
    private int height;
    /**
     * Whether menu appears above location rather than below
     */
    private boolean inverted;
    /**
     * Location of window
     */
    private Point location;
    /**
     * Who to communicate with
     */
    private JSAutoCompleteListener listener;
    /**
     * To say where text is going to
     */
    private JSTextPane invoker;
    /**
     * Identifier passed to the listener along with selections
     */
    private final Enum id;
    /**
     * Filter box
     */
    private JTextField filter;
    /**
     * Whether to show options that match filter rather than scroll
     */
    private final boolean narrow;
    /**
     * Whether to upcase filter
     */
    private final boolean upper;
    /**
     * Whether to show filter board at all
     */
    private final boolean showFilter;
    /**
     * Whether to report null instead of the typed text when nothing is selected
     */
    private final boolean forceNull;
    /**
     * What default filter, if any, to add when no options show up
     */
    private final String defaultFilter;
    /**
     * Map containing all data to load into data model
     */
    private final TreeMap<String, JSAutoCompleteChoice> mappedData;
    /**
     * List of all data to load into data model
     */
    private final List<JSAutoCompleteChoice> sortedData;
    /**
     * Container for menu appearance
     */
    private JWindow window;
    /**
     * Panel holding the filter box and the list
     */
    private JPanel panel;
    /**
     * Scroll pane containing the list
     */
    private JScrollPane scroller;
    /**
     * What is the longest option in the menu
     */
    private String longest;
    /**
     * What object the selection was originally made on
     */
    private Object context;
    /**
     * Which menu this one child of
     */
    private JSAutoCompleteMenu parent;
    /**
     * Whether there is a child docked on this menu
     */
    private boolean displayingPopup;
    /**
     * Whether to prevent the menu from closing after its child closes
     */
    private boolean keepParent;
    /**
     * Cursor position within the filter text
     */
    private int offset;

    /**
     * Constructor:
     */
    public JSAutoCompleteMenu(Enum id, boolean narrow, boolean upper, boolean showFilter, boolean forceNull, String defaultFilter) {
        // The six settings are fixed per menu; window, list and filter stay null until the first
        // display, so populate must not touch them before then.
        this.id = id;
        this.narrow = narrow;
        this.upper = upper;
        this.showFilter = showFilter;
        this.forceNull = forceNull;
        this.defaultFilter = defaultFilter;

        // Placeholder size only; decideOnSize replaces both values on every display.
        width = 100;
        height = 200;
        inverted = false;
        window = null;
        model = new DefaultListModel<>();
        mappedData = new TreeMap<>();
        sortedData = new ArrayList<>();
        displayingPopup = false;
        keepParent = false;
    }

    /**
     * Create window, if not created already
     */
    private void createWindow(Window owner) {
        // Runs once, from display, with the invoker's window as owner; the components built here
        // are reused by every later display.
        window = new JWindow(owner);
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The filter box never takes focus or direct edits; keys reach the list, and its actions
        // rewrite the filter text and move offset themselves.
        filter = new MyTextField();
        filter.setEditable(false);
        filter.setFocusable(false);
        // This 20-pixel height is also read by decideOnHeight and decideOnBounds when sizing and
        // placing the window.
        filter.setMaximumSize(new Dimension(200, 20));
        filter.setBackground(Color.WHITE);
        filter.setFont(new Font("Monospaced", Font.PLAIN, 12));
        list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setLayoutOrientation(JList.VERTICAL);
        list.setFont(new Font("Monospaced", Font.PLAIN, 12));
        list.setVisibleRowCount(-1);
        list.setFocusable(true);
        // Without this, Tab would move focus away instead of reaching the tabcommit binding below.
        list.setFocusTraversalKeysEnabled(false);
        scroller = new JScrollPane(list);
        window.setContentPane(panel);
        window.setAlwaysOnTop(true);
        window.addWindowFocusListener(new WindowAdapter() {

            // Text typed into the pane while the window was appearing has been logged since
            // display; this pulls it into the filter once the list has focus.
            public void windowGainedFocus(WindowEvent e) {
                list.requestFocusInWindow();
                syncToLoggedKeys();
            }
        });

        // Listeners
        list.addMouseListener(this);
        list.addFocusListener(this);
        list.getSelectionModel().addListSelectionListener(this);

        // Key bindings
        list.removeKeyListener(list.getKeyListeners()[0]);
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "select");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "accept");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "backspace");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "down");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "up");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), "down");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK), "up");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK), "downcomment");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK), "upcomment");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabcommit");
        // Binds every typed printable ASCII character from '!' to '~' (space is outside this
        // range); both actions insert the event's action command, which is the typed character.
        for (char c = '!'; c <= '~'; c++) {
            if (Character.isLetter(c)) {
                list.getInputMap().put(KeyStroke.getKeyStroke(c), "letter");
            }
            else {
                list.getInputMap().put(KeyStroke.getKeyStroke(c), "printable");
            }
        }
        list.getInputMap().put(KeyStroke.getKeyStroke('\u00a3'), "letter");
        list.getActionMap().put("close", new CloseAction());
        list.getActionMap().put("select", new SelectAction());
        list.getActionMap().put("accept", new AcceptAction());
        list.getActionMap().put("backspace", new BackspaceAction());
        list.getActionMap().put("delete", new DeleteAction());
        list.getActionMap().put("printable", new PrintableAction());
        list.getActionMap().put("letter", new LetterAction());
        list.getActionMap().put("down", new DownAction());
        list.getActionMap().put("up", new UpAction());
        list.getActionMap().put("left", new LeftAction());
        list.getActionMap().put("right", new RightAction());
        list.getActionMap().put("downcomment", new DownCommentAction());
        list.getActionMap().put("upcomment", new UpCommentAction());
        list.getActionMap().put("tabcommit", new TabCommitAction());

        // Close the menu when the owner window is deactivated
        owner.addWindowListener(new WindowAdapter() {

            // Any deactivation of the owner window closes the menu as finished, so no parent menu
            // is kept open.
            public void windowDeactivated(WindowEvent e) {
                quit(true);
            }
        });
    }

    /**
     * Set the choices shown in the menu
     */
    public void populate(ArrayList<JSAutoCompleteChoice> choices) {
        // Rebuilds all three stores from scratch; a later choice with the same name replaces the
        // earlier one in mappedData, but both stay in the list.
        longest = "";
        model = new DefaultListModel<>();
        mappedData.clear();
        sortedData.clear();
        for (JSAutoCompleteChoice c : choices) {
            model.addElement(c);
            String opt = c.getName();
            int len = opt.length();
            // The two extra characters count only for the comparison; longest keeps the bare name.
            // For example, "abc" with a popup (5) beats "abcd" without (4), so longest becomes
            // "abc".
            if (c.hasPopup()) {
                len += 2;
            }
            // Comment rows never set the width.
            if (!c.isComment() && len > longest.length()) {
                longest = opt;
            }
            mappedData.put(opt, c);
            sortedData.add(c);
        }
        // Before the first display the list does not exist yet; createWindow later builds it on
        // the current model field.
        if (list != null) {
            list.setModel(model);
        }
    }

    /**
     * Respond to new keys being pressed
     */
    private void syncToLoggedKeys() {
        // Stops the pane's key logging started in display and returns what was logged.
        String logged = invoker.disableKeyLogging();
        // Only narrowing menus use the logged text; otherwise it is discarded.
        if (narrow) {
            String oldFilter = filter.getText();
            String newFilter = upper ? logged.toUpperCase() : logged;
            if (!oldFilter.equals(newFilter)) {
                filter.setText(newFilter);
                // The cursor goes to the end of the new text only when the text actually changed.
                offset = logged.length();
            }
            filter.repaint();
            filterContents();
        }
    }

    /**
     * Compute size to display menu
     */
    private void decideOnSize() {
        FontMetrics fm = window.getFontMetrics(list.getFont());
        // Adds 30 pixels to the longest option's width, with a floor of 110; a 200-pixel name
        // gives 230.
        width = Math.max(fm.stringWidth(longest) + 30, 110);
        decideOnHeight();
    }

    /**
     * Decide on height of table
     */
    private void decideOnHeight() {
        FontMetrics fm = window.getFontMetrics(list.getFont());
        // Each row takes the font height plus 2, plus 24 for the filter row (20 + 4) or 3 without
        // it. With a 15-pixel font and 10 rows: 17 * 10 + 24 = 194.
        height = (fm.getHeight() + 2) * model.getSize() + (showFilter ? filter.getMaximumSize().height + 4 : 3);
        // Taller lists are capped and scroll inside the scroll pane.
        final int maxH = 600;
        if (height > maxH) {
            height = maxH;
        }
    }

    /**
     * Compute where to display menu and set its bounds
     */
    private void decideOnBounds(boolean changeLayout) {
        final int bottomInset = 28;
        // maxY is the lowest top edge that keeps the window above a 28-pixel strip at the screen
        // bottom; minY is the room needed to open upward.
        int maxY = Toolkit.getDefaultToolkit().getScreenSize().height - height - bottomInset;
        int minY = height;
        int locY = location.y;
        // Opens upward only when there is room above, and keeps doing so once inverted, so a menu
        // re-placed during filtering does not flip. With screen height 1080 and height 300, maxY
        // is 752, so y = 900 inverts and the top becomes 600.
        if (locY >= minY && (inverted || (locY > maxY))) {
            inverted = true;
            locY -= height;
            if (showFilter) {
                // Moves the window down by the filter height so the filter row at the bottom sits
                // level with the requested point.
                locY += filter.getMaximumSize().height;
            }
        }
        else {
            inverted = false;
        }
        // doFilter passes false: the component order is only rebuilt on display, while filtering
        // just moves and resizes the window.
        if (changeLayout) {
            panel.removeAll();
            // Upward menus put the filter below the list, closest to the text; downward menus put
            // it on top.
            if (inverted) {
                panel.add(scroller);
                if (showFilter) {
                    panel.add(filter);
                }
            }
            else {
                if (showFilter) {
                    panel.add(filter);
                }
                panel.add(scroller);
            }
        }
        window.setBounds(location.x, locY, width, height);
    }

    /**
     * Show autocomplete menu
     */
    public void display(JSAutoCompleteListener listener, JSTextPane invoker, int x, int y, String current, String filter, Object context, int offset) {
        display(listener, invoker, null, x, y, current, filter, context, offset);
    }

    /**
     * Variation dealing with when there is a parent menu - used to prevent
     * closing of child menu from making the parent disappear.
     */
    public void display(JSAutoCompleteListener listener, JSTextPane invoker, JSAutoCompleteMenu parent, int x, int y, String current, String filter, Object context, int offset) {
        // A call while the menu is already showing is ignored entirely, including the new listener
        // and context.
        if (window == null || !window.isVisible()) {
            // Starts logging keys typed into the pane with the given filter, so nothing typed
            // before the window gets focus is lost.
            invoker.enableKeyLogging(filter);
            this.listener = listener;
            this.invoker = invoker;
            this.parent = parent;
            this.context = context;
            this.offset = offset;
            if (window == null) {
                createWindow(invoker.getAncestorWindow());
            }
            location = new Point(x, y);
            // x and y are in the invoker's coordinates; the window is placed in screen
            // coordinates.
            SwingUtilities.convertPointToScreen(location, invoker);
            // A null or empty current value preselects the entry named by the translated HINT_NONE
            // text.
            if (current == null || current != null && current.length() == 0) {
                current = Translator.translateJobEditor("HINT_NONE");
            }
            // A name missing from mappedData selects nothing, and the first row is chosen instead.
            list.setSelectedValue(mappedData.get(current), true);
            if (list.getSelectionModel().isSelectionEmpty()) {
                list.setSelectedIndex(0);
            }
            // With narrowing the typed text replaces the list contents; otherwise it only moves
            // the selection to the first prefix match.
            if (filter != null) {
                this.filter.setText("" + (upper ? filter.toUpperCase() : filter));
                if (narrow) {
                    filterContents();
                }
                else {
                    autoSelect();
                }
            }
            else {
                this.filter.setText("");
            }
            // A negative or too large offset puts the cursor at the end; displayPopup passes -1
            // for this reason.
            if (this.offset < 0 || this.offset >= this.filter.getText().length()) {
                this.offset = this.filter.getText().length();
            }
            decideOnSize();
            decideOnBounds(true);
            if (model.getSize() > 0 && list.getSelectedValue() != null) {
                list.ensureIndexIsVisible(list.getSelectedIndex());
            }
            window.setVisible(true);
            // Request focus explicitly on non-Windows systems
            if (!(System.getProperty("os.name").toLowerCase().contains("windows"))) {
                window.requestFocus();
            }
            updateHelp(list.getSelectedValue());
            // Moving any ancestor of the pane closes the menu as finished.
            invoker.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {

                public void ancestorMoved(HierarchyEvent e) {
                    quit(true);
                }
            });
        }
    }

    /**
     * Number of options currently in the menu
     */
    public int countOptions() {
        return model.getSize();
    }

    /**
     * Get rid of menu now
     */
    public void quit(boolean finished) {
        // Only a visible menu is closed; repeat calls do nothing.
        if (window.isVisible()) {
            window.setVisible(false);
            if (parent != null) {
                // focusLost on this child reads keepParent: Escape passes false, so the parent
                // stays open, while a selection passes true and closes it as well.
                keepParent = !finished;
                parent.window.requestFocus();
            }
            else {
                // A top-level menu hands focus back to the owner window and then to the text pane.
                window.getOwner().requestFocus();
                invoker.requestFocusInWindow();
            }
        }
    }

    /**
     * Select current choice
     */
    public void makeSelection() {
        // With an empty model or no highlighted row the typed text is reported instead, or null
        // when forceNull is set.
        JSAutoCompleteChoice selection = model.getSize() > 0 ? list.getSelectedValue() : null;
        if (selection == null) {
            listener.selectionMade(forceNull ? null : new UserDefinedChoice(filter.getText()), id, context);
        }
        else {
            listener.selectionMade(selection, id, context);
        }
        quit(true);
    }

    /**
     * Accept current typing as choice
     */
    public void acceptSelection() {
        // Reports the typed text even when a row is highlighted.
        listener.selectionMade(forceNull ? null : new UserDefinedChoice(filter.getText()), id, context);
        quit(true);
    }

    /**
     * Display pop-up menu attached to this one
     */
    public void displayPopup(Point p) {
        // p is in list coordinates; -1 means no row was found.
        int index = list.locationToIndex(p);
        if (index < 0) {
            return;
        }
        JSAutoCompleteChoice parentChoice = model.get(index);
        if (parentChoice != null && parentChoice.hasPopup()) {
            // The child's display converts from the invoker's coordinates, so the point goes list
            // to screen to invoker.
            SwingUtilities.convertPointToScreen(p, list);
            SwingUtilities.convertPointFromScreen(p, invoker);
            // Keeps focusLost from hiding this menu while the child takes focus; focusGained
            // clears it again.
            displayingPopup = true;
            // The child starts with an empty current value (the none hint), an empty filter and
            // offset -1, so its cursor is at the end.
            parentChoice.getPopup().display(listener, invoker, this, p.x, p.y, "", "", context, -1);
        }
    }

    /**
     * Select the first option that starts with the filter text
     */
    public void autoSelect() {
        int itemCount = model.getSize();
        for (int i = 0; i < itemCount; i++) {
            int index = i % itemCount;
            // A case-insensitive prefix test on the displayed text; an empty filter matches the
            // first row.
            if (model.getElementAt(index).toString().toUpperCase().startsWith(filter.getText().toUpperCase())) {
                list.setSelectedIndex(index);
                list.ensureIndexIsVisible(index);
                return;
            }
        }
        // No match leaves nothing selected, so makeSelection reports the typed text.
        list.clearSelection();
    }

    /**
     * Select contents according to filter
     */
    public void filterContents() {
        doFilter();
        // When nothing matches, the default filter is tried as a prefix; if that also finds
        // nothing, the typed text is restored.
        if (defaultFilter != null && model.getSize() == 0) {
            String f = filter.getText();
            filter.setText(defaultFilter + f);
            doFilter();
            if (model.getSize() == 0) {
                filter.setText(f);
                doFilter();
            }
            else if (offset >= 0) {
                // Keeps the cursor after the same typed character: with default "X_" and typed
                // "ab" at offset 2, the filter becomes "X_ab" and offset becomes 4.
                offset += defaultFilter.length();
            }
        }
    }

    /**
     * Invoked by filterContents
     */
    public void doFilter() {
        // A fresh model is built each time, so sortedData keeps the full set and its order from
        // populate.
        model = new DefaultListModel<>();
        String f = filter.getText();
        if (f.isEmpty()) {
            for (JSAutoCompleteChoice c : sortedData) {
                model.addElement(c);
            }
        }
        else {
            for (JSAutoCompleteChoice c : sortedData) {
                // Case-sensitive substring match against each choice's filter text; upper only
                // changes how typed text is stored.
                if (c.filterWith().contains(f)) {
                    model.addElement(c);
                }
            }
        }
        list.setModel(model);
        // The first remaining row is highlighted after every change.
        list.setSelectedIndex(0);
        // Only the height and position are recomputed; the width set on display still covers the
        // longest of all choices.
        decideOnHeight();
        decideOnBounds(false);
    }

    /**
     * View help for particular choice
     */
    public void updateHelp(JSAutoCompleteChoice sel) {
        // Help is updated only when a choice is given and the pane has a helper.
        if (sel != null && invoker.getHelper() != null) {
            invoker.getHelper().update(sel.getHelpObject());
        }
    }

    /**
     * Special field with cursor
     */
    private class MyTextField extends JTextField implements ActionListener {

        /**
         * Whether cursor is currently being drawn
         */
        private boolean visible;

        /**
         * Constructor
         */
        public MyTextField() {
            // The 500 ms timer repaints the box, and every paint toggles the cursor, so it blinks
            // about once a second.
            visible = true;
            new Timer(500, this).start();
        }

        /**
         * Handle ticks
         */
        public void actionPerformed(ActionEvent e) {
            repaint();
        }

        /**
         * Paint
         */
        public void paint(Graphics graphics) {
            super.paint(graphics);
            if (visible) {
                Rectangle r;
                try {
                    // Places the cursor at offset in the filter text; an offset outside the text
                    // throws, and that paint draws no cursor.
                    r = getUI().modelToView(filter, offset);
                }
                catch (BadLocationException ex) {
                    return;
                }
                graphics.setColor(Color.BLACK);
                // Draws from y = 2 to the bottom of the character box at the cursor.
                graphics.drawLine(r.x, 2, r.x, r.y + r.height - 1);
                // Each paint flips the flag, so the cursor shows on every other paint, including
                // repaints from cursor moves.
                visible = false;
            }
            else {
                visible = true;
            }
        }
    }

    /**
     * Get rid of menu now
     */
    class CloseAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // Passes false so that a parent menu stays open after Escape.
            quit(false);
        }
    }

    /**
     * Select current highlighted choice
     */
    class SelectAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            makeSelection();
        }
    }

    /**
     * Accept current typing as choice
     */
    class AcceptAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            acceptSelection();
        }
    }

    /**
     * Delete character before the cursor
     */
    class BackspaceAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            if (offset > 0) {
                // Removes the character before the cursor, then moves the cursor back: "abc" with
                // offset 2 becomes "ac" with offset 1.
                filter.setText(new StringBuffer(filter.getText()).deleteCharAt(offset-- - 1).toString());
                // Every edit re-runs the same narrowing or prefix search as typing does.
                if (narrow) {
                    filterContents();
                }
                else {
                    autoSelect();
                }
            }
        }
    }

    class DeleteAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            if (offset < filter.getText().length()) {
                // Removes the character after the cursor; offset stays where it is.
                filter.setText(new StringBuffer(filter.getText()).deleteCharAt(offset).toString());
                if (narrow) {
                    filterContents();
                }
                else {
                    autoSelect();
                }
            }
        }
    }

    /**
     * Add printable characters to filter
     */
    class PrintableAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            String c = e.getActionCommand();
            // Inserts at the cursor, upper-cased when upper is set, then advances the cursor: "ac"
            // with offset 1 and "b" gives "abc" with offset 2.
            filter.setText(new StringBuffer(filter.getText()).insert(offset++, upper ? c.toUpperCase() : c).toString());
            if (narrow) {
                filterContents();
            }
            else {
                autoSelect();
            }
        }
    }

    class LetterAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            String c = e.getActionCommand();
            // Letters take the same path as other printable characters.
            filter.setText(new StringBuffer(filter.getText()).insert(offset++, upper ? c.toUpperCase() : c).toString());
            if (narrow) {
                filterContents();
            }
            else {
                autoSelect();
            }
        }
    }

    /**
     * Move selection up
     */
    class UpAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            int index = list.getSelectedIndex();
            // Moves up one row and wraps from the first row to the last; with nothing selected the
            // index stays -1.
            if (index > 0) {
                --index;
            }
            else if (index == 0) {
                index = model.getSize() - 1;
            }
            list.setSelectedIndex(index);
            list.ensureIndexIsVisible(list.getSelectedIndex());
        }
    }

    /**
     * Move selection down
     */
    class DownAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            int index = list.getSelectedIndex();
            // Wraps from the last row to the first; with nothing selected the index stays -1,
            // unless the list is empty, when both are -1 and it becomes 0.
            if (index == model.getSize() - 1) {
                index = 0;
            }
            else if (index >= 0) {
                ++index;
            }
            list.setSelectedIndex(index);
            list.ensureIndexIsVisible(list.getSelectedIndex());
        }
    }

    /**
     * Move selection up to heading
     */
    class UpCommentAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            int start = list.getSelectedIndex();
            int index = start;
            // Walks backwards to the nearest comment row, wrapping from the top to the bottom.
            // With 5 rows, row 1 selected and a comment at row 3, it checks 0, wraps, checks 4 and
            // stops at 3; with no comment it ends back at the start.
            while (--index != start) {
                if (index < 0) {
                    // Setting size means the next decrement lands on the last row, so model.get is
                    // never called with size.
                    index = model.getSize();
                }
                else if (model.get(index).isComment()) {
                    break;
                }
            }
            list.setSelectedIndex(index);
            list.ensureIndexIsVisible(list.getSelectedIndex());
        }
    }

    /**
     * Move selection down to heading
     */
    class DownCommentAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            int start = list.getSelectedIndex();
            int index = start;
            // Walks forward to the next comment row, wrapping from the bottom to the top; without
            // one it ends back at the start.
            while (++index != start) {
                if (index == model.getSize()) {
                    // Without this stop, a start of -1 could never be reached again, because
                    // wrapping sets -1 and the pre-increment moves it straight to 0, so the loop
                    // would not end.
                    if (start < 0) {
                        // Nothing selected: stop after one full pass
                        break;
                    }
                    // Set to -1 so the next increment lands on row 0.
                    index = -1;
                }
                else if (model.get(index).isComment()) {
                    break;
                }
            }
            list.setSelectedIndex(index);
            list.ensureIndexIsVisible(list.getSelectedIndex());
        }
    }

    /**
     * Move offset left
     */
    class LeftAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            if (offset > 0) {
                --offset;
                filter.repaint();
            }
        }
    }

    /**
     * Move offset right
     */
    class RightAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // Within the text the right arrow moves the cursor; at the end it opens the selected
            // row's child menu at the list's right edge, level with that row.
            if (offset < filter.getText().length()) {
                ++offset;
                filter.repaint();
            }
            else {
                JSAutoCompleteChoice selection = list.getSelectedValue();
                if (selection != null) {
                    displayPopup(new Point(list.getWidth(), list.indexToLocation(model.indexOf(selection)).y));
                }
            }
        }
    }

    /**
     * Commit choice and go to next location
     */
    class TabCommitAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // Commits first, then moves the pane to its next parameter; the cast requires the
            // pane's document to be a JSTextJobDocument.
            makeSelection();
            ((JSTextJobDocument) invoker.getDocument()).moveToNextParameter(true);
        }
    }

    /**
     * Choice object to represent user-defined option
     */
    static class UserDefinedChoice extends JSAutoCompleteChoice {

        /**
         * Display text choice
         */
        private final String name;

        /**
         * Constructor
         */
        public UserDefinedChoice(String n) {
            // Wraps the typed filter text so it can be reported like any listed choice.
            name = n;
        }

        /**
         * Get string representation
         */
        public String toString() {
            return name;
        }
    }

    public void mouseClicked(MouseEvent e) {
        // Left click commits the highlighted row; right click opens the child menu of the row
        // nearest the click.
        if (e.getButton() == MouseEvent.BUTTON1) {
            makeSelection();
        }
        else if (e.getButton() == MouseEvent.BUTTON3) {
            displayPopup(e.getPoint());
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void focusGained(FocusEvent e) {
        // Focus back on the list means any child menu is gone, so focusLost may hide this menu
        // again.
        displayingPopup = false;
    }

    public void focusLost(FocusEvent e) {
        // Hides the menu when focus leaves for anywhere other than its own window, unless a child
        // is opening; the parent is hidden as well unless this menu was closed with Escape.
        if (!(displayingPopup) && e.getOppositeComponent() != window) {
            window.setVisible(false);
            if (parent != null && !(keepParent)) {
                parent.window.setVisible(false);
            }
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        // Every selection change, by keys, mouse or filtering, refreshes the help shown for the
        // new choice.
        updateHelp(list.getSelectedValue());
    }
}
