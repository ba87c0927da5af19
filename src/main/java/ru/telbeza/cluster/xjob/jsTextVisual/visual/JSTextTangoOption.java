/*
 * Shows a menu-type job parameter as one line of text: an optional new line with indent padding,
 * an optional repeat marker, an optional "*" marker, the title, a downward arrow, an "=" sign
 * outside GSL coding mode and, when a value is chosen, a nested procedure visualizer for that
 * choice. The constructor builds these children, then a popup listing every menu item and a keymap
 * that sends keystrokes to the popup, default insertion, cut and comment actions. Popup choices,
 * pastes and cuts change the parameter's value, and each edit ends with a commit to the undo
 * manager. The parameter reports changes to update, whose Content_changed case rebuilds all
 * children through refresh.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.JobViolation;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGroup;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSFoldingPoint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteMenu;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSPopupOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

/**
 * Option of a Tango procedure.
 */
public class JSTextTangoOption extends JSTextVisualizer implements JSJobReflecter, JobValueVisualizer, JSAutoCompleteListener, JSFoldingPoint
{
    /** Associated parameter */
    protected JobParMenu jparam;
    /** Values corresponding to different possibilities */
    protected Map<DtParMenuItem, JobValue> jvalueMap;

    /** Currently selected value */
    private JobValue selected;

    /**
     * Keymap installed while this option is being edited; its parent is the document's default
     * keymap, so bindings not defined here are looked up there.
     */
    private final Keymap keymap;
    /**
     * Width of the padding written after a new line; in GSL coding mode the constructor may
     * replace it, and it is also the base of the nested procedure's indent.
     */
    private int initialIndent;
    private final boolean newline;
    private final boolean repeatMarker;
    /**
     * Shows the option name or its GSL left-hand coding; its end offset anchors the caret and the
     * popup position.
     */
    private JSTextVisualizer title;

    /**
     * Visualizer of the chosen value, or null when nothing is chosen or the chosen group renders
     * nothing; the folding methods delegate to it and report false while it is null.
     */
    private JSTextTangoProcedure jsTextTangoProcedure = null;

    /**
     * Popup with one choice per menu item, built once in the constructor.
     */
    private final JSAutoCompleteMenu optionPopup;
    /**
     * Holds the "*" marker and the "=" sign so they are dimmed or brightened together with the
     * arrow when the state changes.
     */
    private final ArrayList<JSTextVisualizer> misc = new ArrayList<>();
    private JSTextVisualizer arrow;
    private final boolean repeatable;

    /**
     * Each name must match the Action.NAME of one of the actions given to loadKeymap in the
     * constructor, because loadKeymap pairs them by name. Ctrl+Delete and Ctrl+K both resolve to
     * the cut action, and Ctrl+# and Ctrl+Shift+3 both resolve to AppendComment, so nine bindings
     * share seven actions.
     */
    private static final JTextComponent.KeyBinding[] bindings =
            {
                    new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK), "InsertDefault"),
                    new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DIVIDE,0), "NumPadInsertDefault"),
                    new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "ScrollDown"),
                    new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), "ScrollUp"),
                    new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK), (String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
                    new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK), (String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
                    new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Repeat"),
                    new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, InputEvent.CTRL_DOWN_MASK), "AppendComment"),
                    new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK), "AppendComment")
            };

    /**
     * Creates a new Tango option.
     * @param parent mandatory parent
     * @param param the associated job parameter
     * @param valueMap the values corresponding to different possibilities
     * @param index creation index in the parent
     * @param indent indent level
     * @param nl the option is starting a new line
     * @param canRepeat the option is marked as repeatable
     * @param rm a repeat marker is shown before the option
     */
    public JSTextTangoOption(JSTextVisualizer parent, JobParMenu param, Map<DtParMenuItem,JobValue> valueMap, int index, int indent, boolean nl, boolean canRepeat, boolean rm)
    {
        super(parent,index);
        // Registered before any children are built, so buildElements can look up this option's tab
        // position when it inserts a repeat marker.
        document.markAsTabbable(this);
        children = new ArrayList<>();
        initialIndent = indent;
        this.newline = nl;
        this.repeatMarker = rm;
        this.repeatable = canRepeat;
        jparam = param;
        jvalueMap = valueMap;
        // Paired with removeVisualizer in kill; while registered, the parameter's events reach
        // update.
        jparam.addVisualizer(this);
        // In GSL coding mode the indent comes from the first non-null value whose GSL indent is
        // non-negative; values with indents -1 then 4 give 4. Only when no value supplies one is
        // the parameter's own GSL indent used, with the constructor argument as its fallback.
        if(document.getNames() == JSTextJobDocument.Names.GSLCoding)
        {
            int ind = -1;
            for(JobValue value : jvalueMap.values()) {
                if (value == null) continue;
                ind = JSTextParameter.getGSLCodingIndent(value.getDtObject(), -1);
                if(ind >= 0) {
                    initialIndent = ind;
                    break;
                }
            }
            if(ind < 0)
                initialIndent = JSTextParameter.getGSLCodingIndent(jparam.getDtObject(),initialIndent);
        }

        // buildElements must run first, because checkViolation and paint read title, which it
        // creates.
        buildElements();
        checkViolation();
        paint(true);

        DtParMenu spec = (DtParMenu) jparam.getDtParameter();
        optionPopup = new JSAutoCompleteMenu(null, false, false, true, true, null );
        ArrayList<JSPopupOptionChoice> options = new ArrayList<>();
        // A menu item without an entry in the value map gets a null value in its choice.
        for (DtParMenuItem opt : spec.getItems()) {
            options.add(new JSPopupOptionChoice(opt, jparam, jvalueMap.get(opt), document));
        }
        optionPopup.populate(new ArrayList<>(options));

        keymap = JTextComponent.addKeymap("TangoOptionMap",document.getDefaultKeymap());
        keymap.setDefaultAction(new DefaultAction());
        // The order of these actions does not matter; loadKeymap matches them to the bindings by
        // name.
        JTextComponent.loadKeymap(keymap,bindings,new Action[] {
                new JSSingleAction(new InsertDefaultAction(),document),
                new JSSingleAction(new NumPadInsertDefaultAction(),document),
                new JSSingleAction(new ScrollDownAction(),document),
                new JSSingleAction(new ScrollUpAction(),document),
                new JSMultipleAction(JSTransferHandler.getCutAction(),document),
                new JSMultipleAction(new RepeatAction(),document),
                new JSSingleAction(new AppendCommentAction(),document)
        });
    }

    /**
     * Children are created in display order, and index counts them so the nested procedure gets
     * the next creation index. For example, a new line (2) plus the "*" marker (1), title and
     * arrow (2) and "=" (1) gives 6. The right-hand GSL coding is created after the procedure and
     * is not counted.
     */
    public void buildElements()
    {
        DtParMenu spec = (DtParMenu) jparam.getDtParameter();
        String name = JSTextGroup.getTitle(document, spec);

        boolean GSLCodingMode = (document.getNames() == JSTextJobDocument.Names.GSLCoding);
        int index = 0;
        if(newline)
        {
            // The format widens a single space to initialIndent characters; an indent of 4 gives
            // "%4s" and four spaces.
            String format = "%" + initialIndent + "s";
            String padding = String.format(format, " ");

            // The new line receives the parameter followed by every value in the map.
            List<JobObject> params = new ArrayList<JobObject>();
            params.add(jparam);
            params.addAll(jvalueMap.values());
            new JSTextCommentableNewLine(this,jparam.getOwner(),params);
            new JSTextSyntax(this,1,padding);
            index += 2;
        }
        if(repeatMarker)
        {
            // The insert position is set to this option's tab position while the marker is
            // created, then to two past it; refresh resets it to -1 after the rebuild.
            int tabPos = document.findTabbable(this);
            document.setTabbableInsertPos(tabPos);
            new JSTextRepeatMarker(this, (JobOccurence)jparam.getParent());
            document.setTabbableInsertPos(tabPos + 2);
            index++;
        }

        if(repeatable) {
            misc.add(new OptionDeclaration(this,"*"));
            index++;
        }

        // In GSL coding mode a non-empty left-hand coding replaces the plain title.
        if ( GSLCodingMode )
        {
            String lh = JSTextParameter.getLeftHandGSLCoding ( jparam.getDtParameter() );
            
            if ( lh != null && lh.length() > 0 )
                title = new JSTextGSLCoding(this,lh,true, 0);
            else
                title = new OptionDeclaration(this,JSTextGroup.getTitle(document,jparam.getDtParameter()));
        }
        else
            title = new OptionDeclaration(this,name);
        arrow = new OptionDeclaration(this,"\u21A7");
        index += 2;
        // The "=" sign is only shown outside GSL coding mode; it goes into misc so it follows the
        // state styling.
        if (!GSLCodingMode)
        {
            misc.add(new JSTextSyntax(this, 0, "="));
            index++;
        }

        // sel is empty when the current value names no item, and the translated "none" hint also
        // counts as no selection.
        JobParameter item = jparam.getItem(jparam.getValue());
        String sel = ( item == null ? "" : item.getDtObject().getName() );
        // Both fields are cleared on every rebuild so a previous choice is not kept when nothing
        // is selected now.
        selected = null;
        jsTextTangoProcedure = null;
        if ( sel.length() > 0 && !sel.equals (Translator.translateJobEditor("HINT_NONE") ) )
        {
            // value may be null when the map has no entry for the item; the procedure is then
            // built for the item itself.
            JobValue value = jvalueMap.get(item.getDtObject());
            selected = value;

            boolean showProcedure = true;
            boolean hideTitle = false;

            if ( GSLCodingMode )
            {
                String coding = JSTextParameter.getLeftHandGSLCoding( item.getDtObject() );
                if ( coding != null && coding.length() > 0 )
                {
                    new JSTextGSLCoding(this,coding,false, -1);
                    ++index;

                    // A chosen group without its own left-hand coding renders nothing when its
                    // first occurrence has no children; otherwise it is shown without its title.
                    // Only the first occurrence is checked, and it is assumed to exist.
                    if ( value instanceof JobGroup ) {
                        JobGroup grp = (JobGroup)value;
                        String lh = JSTextParameter.getLeftHandGSLCoding(grp.getDtGroup());
                        if (lh == null || lh.isEmpty()) {
                            if (grp.getOccurences().get(0).getChildren().size() == 0)
                                showProcedure = false;
                            else
                                hideTitle = true;
                        }
                    }
                }
            }

            if (showProcedure) //Absent group doesn't render anything
            {
                // The nested indent is initialIndent plus the title length plus 3 when repeatable
                // (else 2), plus 1 for a repeat marker; indent 4, title "Mode" and repeatable give
                // 4 + 4 + 3 = 11. The non-GSL title is measured even in GSL coding mode.
                jsTextTangoProcedure = new JSTextTangoProcedure(this,jparam, (value == null) ? item : value, index++, initialIndent + name.length() + (repeatable ? 3 : 2) + (repeatMarker ? 1 : 0), false, hideTitle, false);
            }
        }
        
        if ( GSLCodingMode )
        {
            String rh = JSTextParameter.getRightHandGSLCoding(jparam.getDtParameter());
            // Only a null right-hand coding is skipped; an empty string still creates an element.
            if ( rh != null )
                new JSTextGSLCoding(this,rh,false, -1);
        }

        // The whole option is undimmed first. A mandatory option without a value then gets a
        // bright arrow, a disabled one has its title, arrow and misc elements dimmed, and any
        // other state without a value shades the arrow.
        setDim(false);
        switch (jparam.getState())
        {
        case MANDATORY:
            if(!jparam.isContainValue())
                arrow.setBright(true);
            break;
        case DISABLED:
            title.setDim(true);
            arrow.setBright(false);
            arrow.setDim(true);
            for(JSTextVisualizer vis : misc)
            {
                vis.setBright(false);
                vis.setDim(true);
            }
            break;
        default:
            if(!jparam.isContainValue())
                arrow.setShaded(true);
            break;
        }
    }

    /**
     * Clears and rebuilds the element.
     */
    public void refresh()
    {
        // The rebuild runs between lockJobListener and unlockJobListener for this option.
        getJobDocument().lockJobListener(this);
        // Element 0 is destroyed until none remain; the loop relies on destroy removing the
        // element from this option.
        for(;getElementCount() > 0;) getElement(0).destroy();
        // New children are inserted right after this option's tab position, and the insert
        // position is reset to -1 once they are built.
        document.setTabbableInsertPos(document.findTabbable(this)+1);
        buildElements();
        document.setTabbableInsertPos(-1);
        checkViolation();
        paint(true);
        getJobDocument().unlockJobListener(this);
    }

    /**
     * Opens the value popup for a space, letter or digit key.
     * @param key the key that was pressed
     * @return true if the keypress was processed
     */
    protected boolean handlePopupValueKeyPress(char key)
    {
        // Only a space (0x20), letter or digit opens the popup. A letter or digit is passed as the
        // popup's initial text, while a space passes null, and the current item's title is passed
        // as well. True is returned for these keys even when the view lookup fails.
        if (key == 0x20 || Character.isLetterOrDigit(key))
        {
            try
            {
                JSTextPane comp = document.getTextComponent();
                boolean GSLCodingMode = (document.getNames() == JSTextJobDocument.Names.GSLCoding);

                // The popup sits at the title's end in GSL coding mode and two characters past it
                // otherwise, the same offset the caret is moved to after an edit.
                Rectangle valuePos = comp.modelToView(GSLCodingMode ? title.getEndOffset() : title.getEndOffset() + 2);
                JobParameter item = jparam.getItem(jparam.getValue());
                optionPopup.display(this, comp,
                        valuePos.x, valuePos.y,
                        item == null?"":JSTextGroup.getTitle(document,item.getDtObject()), key != 0x20? Character.toString(key):null, null,-1);

            }
            catch (BadLocationException ex)
            {
                ex.printStackTrace();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Clears the current selection and resets the parameter to its default value.
     */
    public void killOption()
    {
        // The caret position is read before the value changes so the undo manager can record the
        // move back to it. The commit comes last so it covers the value reset and the caret move.
        int origPos = document.getCaretPosition();
        killCurrentSelection();
        jparam.setDefaultValue();
        document.noteUndoableCaretMove (origPos, title.getEndOffset() + 2);
        this.getDocument().setCaretPosition(title.getEndOffset() + 2,false);
        JobUndoManager.getInstance().commit(jparam.getJob(), JSTextJobViewFactory.class);
    }

    /**
     * Restore default value.
     */
    public void insertDefault()
    {
        String defaultValue = jparam.getDtParameter().getDefaultValue();
        // Nothing happens when the parameter has no default or an empty one.
        if ( defaultValue != null && defaultValue.length() > 0 )
        {
            killCurrentSelection();
            int origPos = document.getCaretPosition();
            jparam.setValue(defaultValue);
            document.noteUndoableCaretMove (origPos, title.getEndOffset() + 2);
            this.getDocument().setCaretPosition(title.getEndOffset() + 2,false);
            JobUndoManager.getInstance().commit(jparam.getJob(), JSTextJobViewFactory.class);
        }
    }
    
    /**
     * Kills current selection.
     */
    public void killCurrentSelection()
    {
        // This local shadows the field. It is the menu item whose id equals the current value, and
        // when no item matches, nothing is changed.
        DtParMenuItem selected = null;
        for(DtParMenuItem option : ((DtParMenu)jparam.getDtParameter()).getItems())
            if(option.getId().equals(jparam.getValue())) { selected = option; break; }
        if(selected != null) {
            // After the value is emptied, the dropped value's missing entries are defaulted with
            // the flag set to true, whether it is a group or a single parameter.
            jparam.setValue("");
            JobValue value = jvalueMap.get(selected);
            if(value != null) {
                if(value instanceof JobGroup)
                    JSTextTangoProcedure.defaultMissingValues((JobGroup)value,true);
                else
                    JSTextTangoProcedure.defaultMissingValue((JobParameter)value,true);
            }
        }
    }

    /**
     * Chooses among available possibilities.
     * @param id the id of the chosen option.
     */
    public void setPopupValue ( String id )
    {
        // selected is read again after setValue. It reflects the new choice only if the value
        // change has rebuilt this option through update and refresh.
        JobValue oldSelection = selected;
        jparam.setValue(id);
        if(selected != null) {
            // A chosen group is unfolded and its missing values defaulted with false, while a
            // single parameter is defaulted with true. Values matching the previous choice are
            // then copied into the new one.
            if(selected instanceof JobGroup) {
                ((JobGroup)selected).setUnfolded(true);
                JSTextTangoProcedure.defaultMissingValues((JobGroup)selected,false);
            }
            else
                JSTextTangoProcedure.defaultMissingValue((JobParameter)selected,true);

            if(oldSelection != null)
                JSTextTangoProcedure.copyMatchingValues(oldSelection, selected);
        }
    }

    /**
     * Returns the title of the default option or null.
     */
    public String getDefaultValue()
    {
        // Returns the title of the item whose id equals the parameter's default value, or null
        // when no item matches.
        for(DtParMenuItem option : ((DtParMenu)jparam.getDtParameter()).getItems())
            if(option.getId().equals(jparam.getDtParameter().getDefaultValue()))
                return JSTextGroup.getTitle(document,option);
        return null;
    }

    /**
     * Does nothing for an option.
     */
    public void insertRepeat()
    {

    }

    /**
     * Does nothing for an option.
     */
    public void deleteRepeat()
    {

    }

    public void swapRepeat(boolean down)
    {
        // Opens the value popup as if a space had been typed.
        handlePopupValueKeyPress(' ');
    }

    /**
     * Resets value and pastes group.
     * @param pasted the pasted group value
     */
    public void paste(JobGroup pasted)
    {
        String pastedName = pasted.getDtGroup().getName();
        // A group that matches none of the option values is refused with a warning dialog, and the
        // value is not changed.
        if(!JSTextGroup.groupMatchesOptions(pasted,new ArrayList<JobValue>(jvalueMap.values())))
        {
            JOptionPane.showMessageDialog(document.getTextComponent().getAncestorWindow(),
                    String.format(Translator.translateJobEditor("CANNOT_PASTE"),pastedName),
                    Translator.translateJobEditor("WARNING"),JOptionPane.WARNING_MESSAGE);
        }
        else
        {
            DtParMenuItem newSelection = null;
            // The new choice is the first item whose name equals the pasted group's name; its id
            // becomes the value.
            for(DtParMenuItem item : ((DtParMenu)jparam.getDtParameter()).getItems())
            {
                if(item.getName().equals(pastedName)) {
                    jparam.setValue(item.getId());
                    newSelection = item;
                    break;
                }
            }
            JobValue val = jvalueMap.get(newSelection);

            if(val != null) {
                // The pasted occurrences are copied into the existing group value, and editing
                // moves to that group's visualizer when one is found. The commit happens whether
                // or not a value was found.
                JSTextGroup.copyGroupOccurences(pasted,(JobGroup)val);
                JSTextVisualizer newVis = document.findVisualizer(val);
                if(newVis != null) {
                    newVis.startEditing(newVis);
                    document.noteUndoableObjectMove(jparam,val);
                }
            }
            JobUndoManager.getInstance().commit(jparam.getJob(), JSTextJobViewFactory.class);
        }
    }
    
    @Override
    protected void kill()
    {
        super.kill();
        // Unregisters from the parameter so no further events reach this discarded visualizer.
        jparam.removeVisualizer(this);
    }

    @Override
    public boolean startEditing(JSTextVisualizer newVis)
    {
        JSTextVisualizer current = document.getActiveVisualizer();
        // Returns true at once if this option is already active, and returns false without changes
        // if the current visualizer refuses to stop editing.
        if ( current == this ) return true; // already started
        if ( current != null ) if ( !current.stopEditing() ) return false;
        
        // The title is underlined and the option's keymap installed before this option becomes
        // active, then the caret goes to the value position and the parameter is told it has
        // focus.
        title.setUnderlined(true);
        title.paint(true);
        document.useKeymap(keymap);
        document.setActiveVisualizer ( this );
        boolean GSLCodingMode = (document.getNames() == JSTextJobDocument.Names.GSLCoding);
        document.setCaretPosition ( GSLCodingMode ? title.getEndOffset() : title.getEndOffset() + 2, true );
        jparam.notifyAboutFocused();
        return true;
    }

    @Override
    public boolean stopEditing()
    {
        // Removes the underline and restores the default keymap, and always reports success.
        title.setUnderlined(false);
        title.paint(true);
        document.useDefaultKeymap();
        return true;
    }

    public void checkViolation()
    {
        // Errors and the highlight are cleared first, so a disabled or correct parameter ends up
        // with neither. Otherwise the violation message is attached to the title and the title's
        // range is highlighted.
        title.clearErrors();
        removeErrorHighlight();
        if(jparam.getState() == JobValueState.DISABLED)
            return;
        if(!jparam.isCorrect()) {
            try {
                jparam.checkViolation();
            } catch (JobViolation v) {
                title.addError(v.getMessage());
                addErrorHighlight(title.getStartOffset(), title.getEndOffset());
            }
        }
    }

    @Override
    public boolean valueContextMenu(boolean ctrl)
    {
        // A Ctrl request is reported as not handled, while a disabled option consumes the request
        // without opening anything.
        if(ctrl)
            return false;
        if(jparam.getState() == JobValueState.DISABLED)
            return true;
        if(jparam.getDtParameter() instanceof DtParMenu) {
            handlePopupValueKeyPress(' ');
            return true;
        }
        return false;
    }

    @Override
    public JSTextVisualizer assignFocus() { return this; }

    @Override
    public Transferable doCut(Transferable t)
    {
        // Only a group transfer clears the option; the same transferable is returned, and null is
        // returned for any other flavor.
        if(t.isDataFlavorSupported(TransferableJobGroup.JobGroupFlavor)) {
            killOption();
            return t;
        }
        return null;
    }

    @Override
    public Transferable doCopy(boolean forCut)
    {
        // When the selection is a group, a transferable is returned and forCut is not acted on
        // here. Otherwise a cut only clears the option and returns null.
        if(selected instanceof JobGroup)
            return new TransferableJobGroup((JobGroup)selected);
        if(forCut)
            killOption();
        return null;
    }

    @Override
    public void doPaste(Transferable t)
    {
        try {
            // Only group transfers are pasted; other flavors are ignored, and read errors are
            // printed.
            if(t.isDataFlavorSupported(TransferableJobGroup.JobGroupFlavor)) {
                JobGroup pasted = (JobGroup)t.getTransferData(TransferableJobGroup.JobGroupFlavor);
                paste(pasted);
            }
        } catch (UnsupportedFlavorException | IOException fe) {
            System.err.println(fe.getMessage()); fe.printStackTrace();
        }
    }

    @Override
    public JobObject getJobObject() { return jparam; }

    /**
     * The previous and next job objects are both the parameter's parent.
     */
    @Override
    public JobObject getPreviousJobObject() { return jparam.getParent(); }

    @Override
    public JobObject getNextJobObject() { return jparam.getParent(); }

    @Override
    public void moveToStart() { document.setCaretPosition(title.getStartOffset(), false); }

    @Override
    public void moveToEnd()
    {
        // An end marker with the closing tag "</title>" is appended as the last element, and the
        // caret goes to its start.
        JSTextEndMarker end = new JSTextEndMarker(this, getElementCount(), getJobObject(), getNextJobObject(), String.format("</%s>", JSTextGroup.getTitle(document, jparam.getDtParameter())));
        document.setCaretPosition(end.getStartOffset(), false);
    }

    @Override
    public boolean isUnfoldable() { return jsTextTangoProcedure != null && jsTextTangoProcedure.isUnfoldable(); }

    @Override
    public boolean isUnfolded() { return jsTextTangoProcedure != null && jsTextTangoProcedure.isUnfolded(); }

    @Override
    public void toggleFolded() {
        if(jsTextTangoProcedure != null)
            jsTextTangoProcedure.toggleFolded();
    }

    @Override
    public void update(JobValueEvent event)
    {
        switch(event.getType())
        {
            // A content change rebuilds every child, while a state change only restyles the
            // existing ones.
            case Content_changed:
                refresh();
                break;
            case State_changed:
                // Unlike buildElements, each case sets every flag explicitly, because the elements
                // keep their earlier styling across state changes.
                switch (jparam.getState())
                {
                    case MANDATORY:
                        title.setDim(false);
                        arrow.setBright(!jparam.isContainValue());
                        arrow.setDim(false);
                        arrow.setShaded(false);
                        for(JSTextVisualizer vis : misc)
                        {
                            vis.setBright(!jparam.isContainValue());
                            vis.setDim(false);
                        }
                        break;
                    case DISABLED:
                        title.setDim(true);
                        arrow.setBright(false);
                        arrow.setDim(true);
                        arrow.setShaded(false);
                        for(JSTextVisualizer vis : misc)
                        {
                            vis.setBright(false);
                            vis.setDim(true);
                        }
                        break;
                    default:
                        title.setDim(false);
                        arrow.setBright(false);
                        arrow.setDim(false);
                        arrow.setShaded(!jparam.isContainValue());
                        for(JSTextVisualizer vis : misc)
                        {
                            vis.setBright(false);
                            vis.setDim(false);
                        }
                        break;
                }
                paint(true);
                break;
            // Focus reported by the parameter highlights the title; other event types are ignored.
            case Value_Focused:
                document.highlight(title);
                break;
        }
    }

    @Override
    public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object context) {
        // A null choice or a disabled choice is ignored.
        if(selection == null || (((JSPopupOptionChoice) selection).isDisabled()))
            return;

        int origPos = document.getCaretPosition();
        setPopupValue(((JSPopupOptionChoice)selection).getOption().getId());
        // The caret goes two characters past the title's end, and the move is recorded for undo
        // before the commit.
        int newPos = title.getEndOffset() + 2;
        document.noteUndoableCaretMove(origPos, newPos);
        document.getTextComponent().setCaretPosition(newPos);
        // For the translated "none" choice the title is underlined again and repainted.
        if(selection.toString().equals(Translator.translateJobEditor("HINT_NONE")))
        {
            title.setUnderlined(true);
            title.paint(true);
        }
        JobUndoManager.getInstance().commit(jparam.getJob(), JSTextJobViewFactory.class);
    }

    /**
     * Option in the procedure.
     */
    private static class OptionDeclaration extends JSTextDeclaration
    {
        OptionDeclaration(JSTextVisualizer parent, String content)
        {
            super(parent,content);
            // Gives the declaration the option-name colour.
            setOwnStyle(document.getColour(JSTextColour.OptionNameColour),null,null);
        }
    }

    public class InsertDefaultAction extends TextAction
    {
        public InsertDefaultAction() { super("InsertDefault"); }
        public void actionPerformed(ActionEvent ev) {
            // Each action below does nothing while the parameter is disabled.
            if(jparam.getState() == JobValueState.DISABLED)
                return;
            insertDefault();
        }
    }

    public class NumPadInsertDefaultAction extends TextAction
    {
        public NumPadInsertDefaultAction() { super("NumPadInsertDefault"); }
        public void actionPerformed(ActionEvent ev)
        {
            if(jparam.getState() == JobValueState.DISABLED)
                return;
            // The numpad divide binding inserts the default only when the document reports the key
            // as a numpad key.
            if ( document.isNumPadKey() ) insertDefault();
        }
    }

    public class ScrollDownAction extends TextAction
    {
        public ScrollDownAction() { super("ScrollDown"); }
        public void actionPerformed(ActionEvent ev) {
            if(jparam.getState() == JobValueState.DISABLED)
                return;
            // Scrolling up and down both just open the value popup.
            handlePopupValueKeyPress(' ');
        }
    }

    public class ScrollUpAction extends TextAction
    {
        public ScrollUpAction() { super("ScrollUp"); }
        public void actionPerformed(ActionEvent ev)
        {
            if(jparam.getState() == JobValueState.DISABLED)
                return;
            handlePopupValueKeyPress(' ');
        }
    }

    public class RepeatAction extends TextAction
    {
        public RepeatAction() { super("Repeat"); }
        public void actionPerformed(ActionEvent ev)
        {
            if(jparam.getState() == JobValueState.DISABLED)
                return;
            // insertRepeat is empty for an option, so Enter has no effect here.
            insertRepeat();
        }
    }

    public class AppendCommentAction extends TextAction
    {
        public AppendCommentAction() { super("AppendComment"); }
        public void actionPerformed(ActionEvent ev)
        {
            if(jparam.getState() == JobValueState.DISABLED)
                return;
            // Adds an empty comment attached to the parameter and its owner.
            document.getJobElement().addComment("",-1,jparam, jparam.getOwner());
        }
    }

    public class DefaultAction extends TextAction
    {
        public DefaultAction() { super("DefaultAction"); }
        public void actionPerformed(ActionEvent ev)
        {
            // A pending emacs flag swallows this one keystroke and is then cleared.
            if (document.emacsAction) {
                document.emacsAction = false;
                return;
            }
            if (jparam.getState() == JobValueState.DISABLED)
                return;

            char c = ev.getActionCommand().charAt(0);
            boolean valid;
            // Control characters and Ctrl combinations never open the popup; they go on to the
            // keymap check below.
            if (Character.isISOControl(c) || ((ev.getModifiers() & ActionEvent.CTRL_MASK) > 0))
                valid = false;
            else {
                valid = handlePopupValueKeyPress(c);
            }
            if (valid) {
                // multiplyKeyAction repeats the key. With 3, this run schedules a rerun and leaves
                // 2, the next leaves 1, and the third schedules nothing, giving three popup
                // openings.
                if (document.multiplyKeyAction > 1) {
                    SwingUtilities.invokeLater(() -> actionPerformed(ev));
                    document.multiplyKeyAction--;
                }
                return;
            }

            // For Ctrl combinations the character is turned back into a key code: Ctrl+K arrives
            // as 0x0B, becomes 0x0B again, and 0x0B + 0x40 = 0x4B is the code of K. Both branches
            // use the (int keyCode, int modifiers) overload.
            if ((ev.getModifiers() & ActionEvent.CTRL_MASK) > 0 && c > '@')
                c = (char) (Character.toUpperCase(c) - 0x40);
            KeyStroke key = (ev.getModifiers() & ActionEvent.CTRL_MASK) > 0
                    ? KeyStroke.getKeyStroke(c + 0x40, ev.getModifiers())
                    : KeyStroke.getKeyStroke(c, ev.getModifiers());

            // A key bound in this, the default or the current keymap is left to that binding. Only
            // unbound keys beep and reset the repeat count to 1.
            if (keymap.isLocallyDefined(key) ||
                    getDocument().getDefaultKeymap().isLocallyDefined(key) ||
                    getDocument().getCurrentKeymap().isLocallyDefined(key))
                return;

            Toolkit.getDefaultToolkit().beep();
            document.multiplyKeyAction = 1;
        }
    }
}
