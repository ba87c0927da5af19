/*
 * Shows a module's selected option as one editable text element and lets the user change it
 * through one of two popup menus. The constructor builds both menus from the module's option
 * definitions. It then renders either the option title or, in GSL coding mode, a column code
 * followed by a marker. startEditing installs a private keymap whose actions open a menu, toggle
 * the parent module or append a comment, and stopEditing restores the default keymap.
 * selectionMade receives the menu choice, switches the module's option, moves the caret back and
 * commits an undo step.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.JTextComponent.KeyBinding;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtOption;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextPane;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteMenu;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleGSLOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;

public class JSTextModuleOption extends JSTextVisualizer implements JSAutoCompleteListener, JSJobReflecter
{
    /**
     * The module whose option is shown; the current, previous and next job-object getters all
     * return it.
     */
    private final JobModule module;
    /**
     * Built once in the constructor with the document's default keymap as parent, so keys not
     * bound here still resolve through the default map.
     */
    private final Keymap keymap;
    /**
     * Lists one choice per option of the module's definition; filled by buildOptionPopups.
     */
    private JSAutoCompleteMenu optionPopup;
    /**
     * Lists one choice per distinct GSL code found on the options, their groups and the objects
     * inside them; its size decides whether the marker is drawn and whether chooseGSLCodes does
     * anything.
     */
    private JSAutoCompleteMenu GSLOptionCodesPopup;
    /**
     * Shared result slot: getCurrentOptionGSL overwrites it on every call, including from inside
     * its visitor lambda.
     */
    private String optionGSL;
    /**
     * The first key in the code map's iteration order, which HashMap does not tie to the order the
     * codes were found; empty string when no code exists.
     */
    private String defaultGSL;
    /**
     * The element that is underlined while this visualizer is being edited.
     */
    private final JSTextVisualizer value;
    /**
     * Fixed at construction from the document's naming mode; it picks what is rendered and which
     * menu chooseOption opens.
     */
    private final boolean GSLCodingMode;

    /**
     * Tells selectionMade which popup the choice came from.
     */
    private enum MenuID { GSLCodes, Options }

    /**
     * Used when the document's key mapping is "qed"; it differs from the default set only in
     * toggling the module with Alt+Minus instead of Ctrl+O.
     */
    private static final KeyBinding[] qedBindings = {
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0),
                    "ChooseOption"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T,InputEvent.CTRL_DOWN_MASK),
                    "ChooseOption"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R,InputEvent.CTRL_DOWN_MASK),
                    "ChooseOption"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,InputEvent.CTRL_DOWN_MASK),
                    "ChooseGSLCodes"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,InputEvent.ALT_DOWN_MASK),
                    "ToggleModule"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3,InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK),
                    "AppendComment"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN,InputEvent.CTRL_DOWN_MASK), "AppendComment")};

    private static final KeyBinding[] bindings = {
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0),
                    "ChooseOption"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_T,InputEvent.CTRL_DOWN_MASK),
                    "ChooseOption"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_R,InputEvent.CTRL_DOWN_MASK),
                    "ChooseOption"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,InputEvent.CTRL_DOWN_MASK),
                    "ChooseGSLCodes"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_O,InputEvent.CTRL_DOWN_MASK),
                    "ToggleModule"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3,InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK),
                    "AppendComment"),
            new KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN,InputEvent.CTRL_DOWN_MASK), "AppendComment")};

    /**
     * The order of steps matters: module must be set before buildOptionPopups reads it, and the
     * popups must exist before the GSL branch asks the code menu for its size.
     */
    public JSTextModuleOption(JSTextVisualizer parent, JobModule jmod)
    {
        super(parent);
        document.markAsTabbable(this);
        module = jmod;
        children = new ArrayList<>(1);
        buildOptionPopups();
        GSLCodingMode = (document.getNames() == JSTextJobDocument.Names.GSLCoding);
        if (GSLCodingMode)
        {
            // Passing false keeps a missing code as null instead of the default. A null or empty
            // code is shown as five spaces, the same width a full "%2s %2s" code takes.
            optionGSL = getCurrentOptionGSL(false);
            value = new OptionCoding(this,(optionGSL == null || optionGSL.isEmpty()) ? "     " : optionGSL);
            // The marker element is added only when there are codes to choose from; otherwise a
            // single-space syntax element goes in its place.
            if (GSLOptionCodesPopup.countOptions() > 0)
                new OptionCoding(this,"\u21A7");  // Arrow pointing down
            else
                new JSTextSyntax(this,0, " ");
        }
        else
            value = new OptionDeclaration(this,JSTextGroup.getTitle(document,jmod.getDtOption()));
        // Unbound keys fall through to the document's default keymap, the parent.
        keymap = JTextComponent.addKeymap("ModuleOptionMap", document.getDefaultKeymap());
        // loadKeymap matches each binding's action name to an action's NAME, so the four
        // TextAction names must equal the binding strings. A null key mapping fails Objects.equals
        // and gets the default bindings.
        JTextComponent.loadKeymap(keymap, Objects.equals(document.getKeyMapping(), "qed") ? qedBindings : bindings,
                new Action[]{new JSSingleAction(new ChooseOptionAction(), document),
                        new JSSingleAction(new ChooseGSLCodesAction(), document),
                        new JSSingleAction(new ToggleModuleAction(), document),
                        new JSSingleAction(new AppendCommentAction(), document)});
    }

    /**
     * Options are scanned in order, and each option's own code is offered before the codes of its
     * groups. Because a code enters the map only when absent, the first option or object that
     * yields a code is the one stored for it.
     */
    private void buildOptionPopups()
    {
        optionPopup = new JSAutoCompleteMenu(MenuID.Options,false,false,false,false,
                null);
        ArrayList<JSModuleOptionChoice> options = new ArrayList<>();
        for (DtOption opt : module.getDtModule().getOptions())
            options.add(new JSModuleOptionChoice(opt,document));
        // The list is copied only to widen its element type for populate.
        optionPopup.populate(new ArrayList<>(options));
        GSLOptionCodesPopup = new JSAutoCompleteMenu(MenuID.GSLCodes,false,false,false,false,
                null);
        HashMap<String,JSModuleGSLOptionChoice> optionCodes = new HashMap<>();
        for (DtOption opt : module.getDtModule().getOptions())
        {
            // This local shadows the field and holds the option's own code, which may be null.
            String optionGSL = getGSLOptionCodes(opt);
            if (optionGSL != null)
            {
                // Add unconditional option coding if no ones yet
                if (optionCodes.get(optionGSL) == null)
                    optionCodes.put(optionGSL,new JSModuleGSLOptionChoice(optionGSL,opt,null));
            }
            // Go through top-level groups
            for (DtGroup grp : opt.getGroups())
                lookForGSLOptionCodes(opt,grp,optionGSL,optionCodes);
        }
        // With no codes the key array is empty and defaultGSL becomes "".
        Object[] tmpString = optionCodes.keySet().toArray();
        defaultGSL = tmpString.length > 0 ? (String)tmpString[0] : "";
        GSLOptionCodesPopup.populate(new ArrayList<>(optionCodes.values()));
    }

    /**
     * Walks a group tree and records, for each group and each non-group object, the option's code
     * merged with that element's own code. Nested groups are merged with the option's code alone,
     * not with the code of their enclosing group.
     */
    private void lookForGSLOptionCodes(DtOption opt, DtGroup grp, String optionGSL, HashMap<String,JSModuleGSLOptionChoice> optionCodes)
    {
        String objectGSL = getGSLOptionCodes(grp);
        String gsl = mergeGSLOptionCodes(optionGSL,objectGSL);
        if (gsl != null)
        {
            if (optionCodes.get(gsl) == null)
                optionCodes.put(gsl,new JSModuleGSLOptionChoice(gsl,opt,grp));
        }
        // Go through objects
        for (DtDrawObject obj : grp.getChildren())
        {
            // Groups recurse; any other object is merged and recorded at this level.
            if (obj instanceof DtGroup)
                lookForGSLOptionCodes(opt,(DtGroup)obj,optionGSL,optionCodes);
            else
            {
                objectGSL = getGSLOptionCodes(obj);
                gsl = mergeGSLOptionCodes(optionGSL,objectGSL);
                if (gsl != null && optionCodes.get(gsl) == null)
                    optionCodes.put(gsl,new JSModuleGSLOptionChoice(gsl,opt,obj));
            }
        }
    }

    /**
     * Builds the first five characters position by position. The option's character wins unless it
     * is a space, in which case the object's character fills it. Example: option "A1   " and
     * object "   B2" give "A1 B2". When both are non-null, each must be at least five characters
     * long or charAt throws; the getGSLOptionCodes methods always return at least five.
     */
    public String mergeGSLOptionCodes(String optionGSL, String objectGSL)
    {
        if (optionGSL == null)
            return objectGSL;
        else if (objectGSL == null)
            return optionGSL;
        else
        {
            StringBuilder str = new StringBuilder(5);
            // str.insert(i, ...) always inserts at the builder's current length, so it acts as an
            // append.
            for (int i = 0; i < 5; i++)
            {
                if (optionGSL.charAt(i) == ' ')
                    str.insert(i,objectGSL.charAt(i));  // Insert GSL from object if there is space in GSL from option at the position i.e. unconditional option
                else
                    str.insert(i,optionGSL.charAt(i));
            }
            return str.toString();
        }
    }

    /**
     * For each column, a later code in the list overwrites an earlier one. The result is the first
     * column right-aligned in two characters, a space, then the second column the same way. For
     * example, "A" and "" give " A   ", and "A" and "B2" give " A B2". When both columns are empty
     * after trimming, the result is null.
     */
    static public String getGSLOptionCodes(DtDrawObject obj)
    {
        String coding1 = null;
        String coding2 = null;
        for (DtGSLCode code : obj.getCodes())
        {
            if (code.isSetCol910())
                coding1 = code.getCol910().trim();
            if (code.isSetCol1213())
                coding2 = code.getCol1213().trim();
        }

        // Don't print anything if no column coding present (it's a normal group/object without option coding)
        if (coding1 == null || coding1.equals(""))
        {
            // Be aware of the situation when there's coding at 12-13 columns only
            if (coding2 == null || coding2.equals(""))
                return null;
            else
                return String.format("   %2s",coding2);
        }
        else
        {
            if (coding2 == null || coding2.equals(""))
                return String.format("%2s   ",coding1);
            else
                return String.format("%2s %2s", coding1, coding2);
        }
    }

    /**
     * Same layout as the object overload but read from the option's two codings. Emptiness is
     * tested before trimming, so a blank but non-empty coding is formatted as spaces rather than
     * treated as absent.
     */
    static public String getGSLOptionCodes(DtOption opt)
    {
        String coding1 = opt.getCoding();
        String coding2 = opt.getSecondCoding();

        // Don't print anything if no column coding present (it's a normal group/object without option coding)
        if (coding1 == null || coding1.equals(""))
        {
            // Be aware of the situation when there's coding at 12-13 columns only
            if (coding2 == null || coding2.equals(""))
                return null;
            else
                return String.format("   %2s",coding2.trim());
        }
        else
        {
            if (coding2 == null || coding2.equals(""))
                return String.format("%2s   ",coding1.trim());
            else
                return String.format("%2s %2s", coding1.trim(), coding2.trim());
        }
    }

    @Override
    public JobObject getJobObject()
    {
        return module;
    }

    @Override
    public JobObject getPreviousJobObject()
    {
        return module;
    }

    @Override
    public JobObject getNextJobObject()
    {
        return module;
    }

    /**
     * The popup is placed one font line below the top of the element's start position and is given
     * the current option title.
     */
    public void chooseOption()
    {
        if (GSLCodingMode)
            chooseGSLCodes();
        else
        {
            try
            {
                JSTextPane comp = document.getTextComponent();
                Rectangle valuePos = comp.modelToView(getStartOffset());
                optionPopup.display(this, comp, valuePos.x,
                        valuePos.y + comp.getFontMetrics(comp.getFont()).getHeight(),
                        JSTextGroup.getTitle(document, module.getDtOption()), null, null, -1);
            }
            catch (BadLocationException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uses the option's own code when it has one. Otherwise each visited parameter that holds a
     * value overwrites the field with its definition's code, so the last such parameter visited
     * wins. The field is updated as a side effect of every call.
     */
    public String getCurrentOptionGSL(boolean useDefault)
    {
        optionGSL = getGSLOptionCodes(module.getDtOption());
        // If GSL codes are not found in Option, look for set parameters in the module
        if (optionGSL == null)
        {
            JobValue.passAndDo(module.getGroups(), (JobValue jv) ->
            {
                if (jv instanceof JobParameter)
                {
                    JobParameter param = (JobParameter) jv;
                    if (param.isContainValue())
                        optionGSL = getGSLOptionCodes(param.getDtParameter());
                }
                return false;
            }, true);
        }
        // The default is used only when asked for and nothing was found, and the default itself
        // may be "".
        return (optionGSL == null && useDefault) ? defaultGSL : optionGSL;
    }

    public void chooseGSLCodes()
    {
        // Does nothing when no codes exist or when the module is a JobDefinedLibrary.
        if (GSLOptionCodesPopup.countOptions() == 0 || module instanceof JobDefinedLibrary)
            return;
        else
        {
            try
            {
                JSTextPane comp = document.getTextComponent();
                Rectangle valuePos = comp.modelToView(getStartOffset());
                // Passes the current code, falling back to the default, to the menu.
                GSLOptionCodesPopup.display(this, comp, valuePos.x,
                        valuePos.y + comp.getFontMetrics(comp.getFont()).getHeight(), getCurrentOptionGSL(true), null, null, -1);
            } catch (BadLocationException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * If this visualizer is already active it returns at once. Otherwise the active one must agree
     * to stop first; a refusal leaves editing unchanged and returns false.
     */
    @Override
    public boolean startEditing(JSTextVisualizer newVis)
    {
        JSTextVisualizer current = document.getActiveVisualizer();
        if (current == this)
            return true;
        else
        {
            if (current != null && !current.stopEditing())
                return false;
        }
        value.setUnderlined(true);
        paint(true);
        document.useKeymap(keymap);
        // The caret moves to the element's start before the visualizer is registered as active.
        document.setCaretPosition(getStartOffset(),true);
        document.setActiveVisualizer(this);
        return true;
    }

    @Override
    public boolean stopEditing()
    {
        // Never refuses, so a caller switching away from this element always succeeds.
        value.setUnderlined(false);
        paint(true);
        document.useDefaultKeymap();
        return true;
    }

    @Override
    public JSTextVisualizer assignFocus()
    {
        return this;
    }

    @Override
    public boolean valueContextMenu(boolean ctrl)
    {
        // Ctrl selects the code menu; otherwise chooseOption runs, which in GSL mode also opens
        // the code menu.
        if (ctrl)
            chooseGSLCodes();
        else
            chooseOption();
        return true;
    }

    @Override
    public void selectionMade(JSAutoCompleteChoice selection, Enum id, Object context)
    {
        // In this branch the parameter values, caret moves and commit all run in the deferred
        // task, after the option change. In the Options branch they run at once.
        if (id == MenuID.GSLCodes)
        {
            JSModuleGSLOptionChoice chosen = ((JSModuleGSLOptionChoice) selection);
            // Update offset of the caret after the change in syntax
            int origPos = document.getCaretPosition();
            // The option is switched by the name of the option attached to the chosen code.
            FlowOperations.changeOption(module, chosen.getOption().getName());
            SwingUtilities.invokeLater(() ->
            {
                // Since parameters of the module were recreated, we need to iterate over them to fill-in GSL option coding, if any
                JobValue.passAndDo(module.getGroups(), (JobValue jv) ->
                {
                    if (jv instanceof JobParameter)
                    {
                        JobParameter param = (JobParameter) jv;
                        // Objects are compared by identity with the object stored in the choice.
                        // Option-level choices were stored with a null object, so no parameter
                        // matches and every parameter that has a code is cleared.
                        if (param.getDtParameter() == chosen.getObject())
                            param.setValue("1");
                        else
                        {
                            if (getGSLOptionCodes(param.getDtParameter()) != null)
                                param.setValue("");
                        }
                    }
                    return false;
                }, true);
                // Force caret position change to allow withdrawal it first step in order to update its offset after the change in syntax
                document.noteUndoableCaretMove(origPos, origPos);
                document.setCaretPosition(origPos + 1, false);
                document.setCaretPosition(origPos, false);
                JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
            });
        }
        else if (id == MenuID.Options)
        {
            // Update offset of the caret after the change in syntax
            int origPos = document.getCaretPosition();
            // The option is switched by name, with no parameter values set afterwards.
            FlowOperations.changeOption(module, ((JSModuleOptionChoice) selection).getOption().getName());
            // Force caret position change to allow withdrawal it first step in order to update its offset after the change in syntax
            document.noteUndoableCaretMove(origPos, origPos);
            document.setCaretPosition(origPos + 1, false);
            document.setCaretPosition(origPos, false);
            JobUndoManager.getInstance().commit(module.getJob(), JSTextJobViewFactory.class);
        }
    }

    /**
     * Added at the end of the parent's elements and coloured as an option name.
     */
    private static class OptionDeclaration extends JSTextDeclaration
    {
        OptionDeclaration(JSTextVisualizer parent, String content) { this(parent,content,parent.getElementCount()); }

        OptionDeclaration(JSTextVisualizer parent, String content, int index)
        {
            super(parent,content,index);
            setOwnStyle(document.getColour(JSTextColour.OptionNameColour),null,null);
        }
    }
    /**
     * Added at the end of the parent's elements and coloured as option coding.
     */
    private static class OptionCoding extends JSTextDeclaration
    {
        OptionCoding(JSTextVisualizer parent, String content) { this(parent,content,parent.getElementCount()); }

        OptionCoding(JSTextVisualizer parent, String content, int index)
        {
            super(parent,content,index);
            setOwnStyle(document.getColour(JSTextColour.OptionCodingColour),null,null);
        }
    }

    /**
     * The name passed to super must match the action strings in the binding tables.
     */
    public class ChooseOptionAction extends TextAction
    {
        public ChooseOptionAction() { super("ChooseOption"); }
        @Override
        public void actionPerformed(ActionEvent e) { chooseOption(); }
    }

    public class ChooseGSLCodesAction extends TextAction
    {
        public ChooseGSLCodesAction() { super("ChooseGSLCodes"); }
        @Override
        public void actionPerformed(ActionEvent e) { chooseGSLCodes(); }
    }

    public class ToggleModuleAction extends TextAction
    {
        public ToggleModuleAction() { super("ToggleModule"); }
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Does nothing unless the parent is a JSTextModule.
            if (parent instanceof JSTextModule)
                ((JSTextModule) parent).toggleExpanded();
        }
    }

    public class AppendCommentAction extends TextAction
    {
        public AppendCommentAction() { super("AppendComment"); }
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Does nothing unless the parent is a JSTextModule.
            if (parent instanceof JSTextModule)
                ((JSTextModule) parent).addComment(-1,"");
        }
    }
}
