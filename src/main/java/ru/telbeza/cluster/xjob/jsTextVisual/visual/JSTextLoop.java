/*
 * Shows one job loop as editable text and turns text-editor gestures into edits of the job's data
 * flow. The constructor builds the child visualizers in this order: comments anchored to the loop,
 * the loop header, a newline, one row per module, and a trailing insertion gap. update() refreshes
 * or patches that text when the job reports module or loop-number events. Editing commands
 * (delete, move, swap, paste, chooser insertions) change the job through FlowOperations, place the
 * caret on a surviving visualizer and commit the step to JobUndoManager. In the annotated-loops
 * layout, annotate() inserts flow-arrow rows between module rows, derived from the current buffer
 * connections.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.util.GSLConstants;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobDefinedLibrary;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLockableVisualizer;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobUndefinedModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobViolation;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentLineList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobCommentList;
import ru.dorroria.xjob.job.datatransfer.TransferableJobModuleList;
import ru.dorroria.xjob.job.reconstruction.BufferDesignater;
import ru.dorroria.xjob.job.reconstruction.FlowConnector;
import ru.dorroria.xjob.job.reconstruction.FlowOperations;
import ru.dorroria.xjob.job.reconstruction.InfiniteLoopException;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSInformationProvider;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSAutoCompleteListener;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSBufferChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSHint;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleChooser;
import ru.telbeza.cluster.xjob.jsTextVisual.menus.JSModuleOptionChoice;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

/**
 * Text visualizer of a single loop within a
 * {@link ru.dorroria.xjob.job.Job} text representation.
 */

public class JSTextLoop extends JSTextVisualizer implements JSJobReflecter,  JobLockableVisualizer,  JSTextGap.Populator {

    /**
     * Arrow prefixes used by annotate() and in populate() labels. BranchArrow marks a source
     * buffer with several consumers and AuxOutputArrow a source that is an auxiliary buffer.
     * AuxInputArrow marks an auxiliary consumer of a module's output. MergeFlowArrow marks an
     * input with several sources, and MainFlowArrow a plain single link.
     */
    protected static String BranchArrow = "\u21B3";
    protected static String AuxInputArrow = "\u2192";
    protected static String AuxOutputArrow = "\u2190";
    protected static String MainFlowArrow = "\u2193";
    protected static String MergeFlowArrow = "\u21D3";

    /**
     * Enter opens the insertion gap at the loop start, and Ctrl+# and Ctrl+Shift+3 both append a
     * comment. The constructor's loadKeymap call matches each binding's action name against the
     * names of the actions it is given.
     */
    private static final JTextComponent.KeyBinding[] bindings = {
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Insert"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, InputEvent.CTRL_DOWN_MASK), "AppendComment"),
            new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "AppendComment"),
    };

    /**
     * The visualized loop. The constructor registers this visualizer on it and kill() unregisters
     * it.
     */
    private final JobLoop loop; // corresponding job object
    private final Job job;
    /**
     * Set through setLock(). While it is true, update() ignores every job event.
     */
    private boolean lock = false;
    /**
     * Header child. It becomes the active visualizer when the loop is edited, and annotate()
     * counts child positions from it.
     */
    private final JSTextVisualizer loopName; // textual header for loop
    /**
     * Created only in the annotated-loops layout, and annotate() depends on it. Each annotate()
     * call destroys the previous entries before adding new ones.
     */
    private ArrayList<Annotation> annotations; // annotations for loop if it is in annotated-loops layout
    /**
     * Copy of the loop's module list taken at construction. kill() walks this same copy, so it
     * unregisters from exactly the buffers the constructor registered on, even if the loop's own
     * list has changed since.
     */
    private final ArrayList<JobModule> modules;
    /**
     * Loop-specific keymap. LoopDeclaration.startEditing installs it while the header is active,
     * and stopEditing switches back to the default keymap.
     */
    private final Keymap keymap;

    /**
     * Constructor for visualizer of a single job loop.
     *
     * @param parent The parent visualizer for this loop.
     * @param index The index within the parent visualizer to create this loop.
     * @param loop The job loop to visualize.
     */

    public JSTextLoop(JSTextJob parent, int index, JobLoop loop) {
        super(parent, index);
        this.loop = loop;
        this.job = loop.getJob();
        // The list is copied so that later changes to the loop do not alter what this visualizer
        // registered on.
        modules = new ArrayList<>(loop.getModules());
        int numModules = modules.size();
        children = new ArrayList<>(numModules);
        loop.addVisualizer(this);
        // In the annotated-loops layout this visualizer also listens on every module's main input
        // and on the last module's output. Those are the buffers whose connections annotate()
        // turns into arrows.
        if (this.document.getLayout() == JSTextJobDocument.Layout.AnnotatedLoops) {
            annotations = new ArrayList<>();
            for (JobModule mod : modules) {
                mod.getInput().addVisualizer(this);
            }
            if (numModules > 0) {
                modules.get(numModules - 1).getOutput().addVisualizer(this);
            }
        }
        // Comments anchored to this loop are created before the header, so they appear above it.
        for (JobCommentBox comment: loop.getJob().getComments()) {
            if (comment.getAnchor() == loop) {
                new JSTextComment(this, comment, loop.getJob());
            }
        }
        // The header text is the loop's toString(). The header is also registered with the
        // document as tabbable.
        loopName = new LoopDeclaration(this, loop.toString());
        document.markAsTabbable(loopName);
        new JSTextSyntax(this, -1, "\n");
        // annotate() relies on the module rows following the header and its newline in loop order.
        // It reads children at computed positions and casts them to JSTextModule.
        for (JobModule mod : modules) {
            new JSTextModule(this, mod, true);
        }
        // The trailing gap, with this loop as its Populator, is added only when the loop has a
        // module, because populate() reads the last module.
        if (numModules > 0) {
            new JSTextGap(this, "\n", this, false);
        }
        // addKeymap creates a keymap that falls back to the document's default keymap for keys it
        // does not bind. loadKeymap then attaches the Enter and comment bindings to the wrapped
        // actions.
        keymap = JTextComponent.addKeymap("LoopMap", document.getDefaultKeymap());
        JTextComponent.loadKeymap(keymap, bindings, new Action[] {new JSSingleAction(new InsertAction(), document), new JSSingleAction(new AppendCommentAction(), document)});
    }

    /**
     * Constructor for visualizer of a single job loop.
     *
     * @param parent The parent visualizer for this loop.
     * @param loop The job loop to visualize.
     */
    public JSTextLoop(JSTextJob parent, JobLoop loop) {
        // Places the new loop after all existing elements of the parent.
        this(parent, parent.getElementCount(), loop);
    }

    @Override
    public boolean startEditing(JSTextVisualizer newVis) {
        // Editing a loop means activating its header declaration.
        return loopName.startEditing(newVis);
    }

    /**
     * Fills the trailing gap with the choosers offered after the last module, so the loop must
     * have at least one module. The first chooser is a LoopModuleChooser when the last output has
     * a call loop, and an AppendModuleChooser otherwise. Earlier outputs are then split into
     * branch and connect choices.
     */
    @Override
    public void populate(JSTextGap gap) {
        List<JobModule> modules = loop.getModules();
        JobModule last = modules.get(modules.size() - 1);
        ArrayList<JSChooser> choosers = new ArrayList<JSChooser>();
        // getPreviousBuffers() gives the OUTPUT buffers of the last module and of earlier modules
        // in the same IFTHN context, nearest first.
        List<JobBufferable> prevBuffers = getPreviousBuffers(last);
        if (JobUtilities.hasCallLoop(last.getOutput())) {
            choosers.add(new LoopModuleChooser(new JSHint(Translator.translateJobEditor("HINT_MODULE_CONNECTED_LOOP"), null)));
        } else {
            choosers.add(new AppendModuleChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_MODULE"), null)));
        }
        ArrayList<JSBufferChoice> branchBuffers = new ArrayList<JSBufferChoice>();
        ArrayList<JSBufferChoice> connectBuffers = new ArrayList<JSBufferChoice>();
        for (JobBufferable buf : prevBuffers) {
            // An output that already has consumers can only be branched from. Its label is the
            // buffer value followed by the owner's name, with AuxOutputArrow between them for
            // auxiliary buffers. For example, value v on module M reads "v M", or "v", the arrow,
            // then "M".
            if (buf.getOppositeBuffers().size() > 0) {
                branchBuffers.add(new JSBufferChoice(
                        buf,
                        (buf instanceof JobAuxBuffer) ?
                                String.format("%s %s %s", buf.getValue(), AuxOutputArrow, JSTextModule.getName(buf.getOwner())) :
                                String.format("%s %s", buf.getValue(), JSTextModule.getName(buf.getOwner()))));
                continue;
            }
            // Unconnected outputs are offered for connecting a new module. Those with the same
            // value as the last module's main output are left out, since the first chooser already
            // continues from that buffer.
            if (!buf.getValue().equals(last.getOutput().getValue())) {
                connectBuffers.add(new JSBufferChoice(
                        buf,
                        (buf instanceof JobAuxBuffer) ?
                                String.format("%s %s %s", buf.getValue(), AuxOutputArrow, JSTextModule.getName(buf.getOwner())) :
                                String.format("%s %s", buf.getValue(), JSTextModule.getName(buf.getOwner()))));
            }
        }
        // Each non-empty group becomes one BranchModuleChooser. Its hint lists the buffers, and at
        // selection time the hint's current choice decides which buffer the new module attaches
        // to.
        if (branchBuffers.size() > 0) {
            choosers.add(new BranchModuleChooser(
                    new JSHint(String.format(Translator.translateJobEditor("HINT_BRANCH_MODULE_FROM"), JSHint.choiceMarker), branchBuffers)));
        }
        if (connectBuffers.size() > 0) {
            choosers.add(new BranchModuleChooser(
                    new JSHint(String.format(Translator.translateJobEditor("HINT_CONNECT_NEW_MODULE"), JSHint.choiceMarker), connectBuffers)));
        }
        gap.setChoosers(choosers);
    }

    /**
     * Rebuilds the flow-arrow rows of the annotated-loops layout. Old annotations are destroyed
     * first. New ones are then inserted as children at the position held in index, which starts
     * right after the header. Each insertion shifts every later child by one, so each add is
     * followed by index++. The job listener is locked around both phases so that these text
     * changes do not come back into update().
     */
    public void annotate() {
        // A killed visualizer must not insert text into the document any more.
        if (dead) { return; }
        getJobDocument().lockJobListener(this);
        for (Annotation a : annotations) {
            a.destroy();
        }
        annotations.clear();
        getJobDocument().unlockJobListener(this);
        int index = children.indexOf(loopName) + 1;
        List<JobModule> modules = loop.getModules();
        // An empty loop keeps only the header, with no arrows at all.
        if (modules.size() == 0) { return; }
        getJobDocument().lockJobListener(this);
        // The first module's input decides the arrow under the header. An auxiliary or branching
        // source also sets ignoreInput, so the first module does not get a second arrow later when
        // its input value equals the loop number.
        List<JobBufferable> inputs = modules.get(0).getInput().getOppositeBuffers();
        boolean ignoreInput = false;
        if (inputs.size() > 0) {
            JobBufferable b = inputs.get(0);
            if (b instanceof JobAuxBuffer) {
                ignoreInput = true;
                annotations.add(new Annotation(this, index++, " " + AuxOutputArrow, b.getOwner(), false));
            } else if (b.getOppositeBuffers().size() > 1) {
                ignoreInput = true;
                annotations.add(new Annotation(this, index++, " " + BranchArrow, b.getOwner(), false));
            } else if (inputs.size() > 1) {
                annotations.add(new Annotation(this, index++, " " + MergeFlowArrow, b.getOwner(), false));
            } else {
                annotations.add(new Annotation(this, index++, " " + MainFlowArrow, b.getOwner(), false));
            }
        }
        String op = null;
        // Loop number as two digits, compared with buffer values below. For example, loop 7 gives
        // "07".
        String lp = String.format("%02d", loop.getNumber());
        // Output values that were left behind when the next row is not fed by the previous one. A
        // later module reading one of them is drawn as resuming that flow.
        Stack<String> breaks = new Stack<>();
        boolean elseBranch = false;
        // Steps past the newline child that follows the header.
        index++;
        for (JobModule mod : modules) {
            // ELSE rows get no arrow, and elseBranch makes the module right after the ELSE skip
            // the break check as well.
            if (JSTextModule.getName(mod).equals("ELSE")) {
                index++;
                elseBranch = true;
                continue;
            }
            JobMainBuffer inBuffer = mod.getInput();
            String ip = inBuffer.getValue();
            // Suppresses a second arrow for the first module when the header arrow already shows
            // its aux or branching source.
            if (ip.equals(lp) && ignoreInput) {
                index++;
            } else if (elseBranch) {
                elseBranch = false;
                index++;
            } else if (op != null) {
                // A module that does not read the previous module's output value marks a break in
                // the text order, and the break gets an arrow naming the real source.
                if (!ip.equals(op)) {
                    inputs = inBuffer.getOppositeBuffers();
                    if (inputs.size() > 0) {
                        JobBufferable b = inBuffer.getOppositeBuffers().get(0);
                        // At this moment index still points at the module's own row, so the arrow
                        // copies that row's indent padding.
                        String padding = ((JSTextModule)children.get(index)).getIndentPadding();
                        // Reading an output pushed earlier pops every entry above it and then that
                        // entry, and the row is drawn with a plain flow arrow. For example, with
                        // stack [A, B] (B on top), an input of A pops B, then A.
                        if (breaks.contains(ip)) {
                            while (!breaks.peek().equals(ip)) {
                                breaks.pop();
                            }
                            breaks.pop();
                            annotations.add(new Annotation(this, index++, padding + MainFlowArrow, b.getOwner(), true));
                        } else {
                            // For a new break the arrow is chosen as for the header. Then the
                            // previous output op is pushed so that a later module consuming it is
                            // shown as resuming. The push also happens for an ENDIF module, which
                            // gets no arrow.
                            if (b instanceof JobAuxBuffer) {
                                annotations.add(new Annotation(this, index++, padding + AuxOutputArrow, b.getOwner(), true));
                            } else if (b.getOppositeBuffers().size() > 1) {
                                annotations.add(new Annotation(this, index++, padding + BranchArrow, b.getOwner(), true));
                            } else if (inputs.size() > 1) {
                                annotations.add(new Annotation(this, index++, padding + MergeFlowArrow, b.getOwner(), true));
                            } else if (!JSTextModule.getName(mod).equals("ENDIF"))
                                annotations.add(new Annotation(this, index++, padding + MainFlowArrow, b.getOwner(), true));
                            breaks.push(op);
                        }
                    }
                }
                // Steps over this module's own row.
                index++;
            } else index++;
            JobMainBuffer outBuffer = mod.getOutput();
            op = outBuffer.getValue();
            // After the module's row, each auxiliary consumer of its output, other than an ENDIF,
            // gets an AuxInputArrow row naming the consumer.
            for (JobBufferable b : outBuffer.getOppositeBuffers()) {
                JobModule m = b.getOwner();
                if ((b instanceof JobAuxBuffer) && !JSTextModule.getName(m).equals("ENDIF")) {
                    annotations.add(new Annotation(this, index++, AuxInputArrow, m, true));
                }
            }
        }
        paint(true);
        getJobDocument().unlockJobListener(this);
    }

    /**
     * Returns the module just before the given one in loop order. It returns null for the first
     * module and for a module not in this loop, because indexOf then gives -1.
     */
    public JobModule getPreviousModule(JobModule module) {
        int index = loop.getModules().indexOf(module);
        return (index > 0)? loop.getModules().get(index - 1) : null;
    }

    /**
     * Collects OUTPUT-type buffers from the module itself and from every earlier sibling, walking
     * backwards, so the nearest modules' buffers come first. A null module, or one not in this
     * loop (start -1), gives an empty list.
     */
    public List<JobBufferable> getPreviousBuffers(JobModule module) {
        List<JobBufferable> buffers = new ArrayList<>();
        if (module != null) {
            JobIfthnModule ifthn = module.getIfthnParent();
            List<JobModule> siblings = loop.getModules();
            int start = siblings.indexOf(module);
            if (ifthn == null) {
                for (int i = start; i >= 0; i--) {
                    JobModule sibling = siblings.get(i);
                    // Outside a construct, every module that belongs to an IFTHN construct is
                    // skipped, and so is the IFTHN module itself. Top-level positions therefore
                    // see only top-level outputs.
                    if (sibling.getIfthnParent() != null || JSTextModule.getName(sibling).equals(GSLConstants.IFTHN_NAMES[0])) { continue; }
                    JobBufferIterator bi = new JobBufferIterator(sibling);
                    // JobBufferIterator returns null once every buffer of the module has been
                    // visited.
                    for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
                        if (buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) {
                            buffers.add(buffer);
                        }
                    }
                }
            } else {
                // Inside a construct, only the IFTHN module and its own members are visited. Of
                // their buffers, only those the construct assigns to the same branch as the module
                // are kept.
                JobIfthnModule.Branch branch = ifthn.getBranch(module);
                for (int i = start; i >= 0; i--) {
                    JobModule sibling = siblings.get(i);
                    if (sibling != ifthn && sibling.getIfthnParent() != ifthn) { continue; }
                    JobBufferIterator bi = new JobBufferIterator(sibling);
                    for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
                        if (ifthn.getBranch(buffer) == branch &&
                                buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) {
                            buffers.add(buffer);
                        }
                    }
                }
            }
        }
        return buffers;
    }

    // Deletion of a module

    public void deleteModule(JobModule module) {
        // IFTHN, ELSE and ENDIF modules are handed to dedicated methods that remove or rewire the
        // surrounding construct. Only ordinary modules go through the bridging logic below.
        if (JSTextModule.getName(module).equals(GSLConstants.IFTHN_NAMES[0])) {
            deleteIfthn((JobIfthnModule) module);
            return;
        } else if (JSTextModule.getName(module).equals("ELSE")) {
            deleteElse(module);
            return;
        } else if (JSTextModule.getName(module).equals("ENDIF")) {
            deleteEndif(module);
            return;
        }
        Job job = loop.getJob();
        List<JobModule> siblings = loop.getModules();
        int index = siblings.indexOf(module);
        JobModule before = (index == 0)? null : siblings.get(index - 1);
        JobModule after = (index == siblings.size() - 1)? null : siblings.get(index + 1);
        JobBufferable input = null;
        // The caret and the module's offsets are read before removal, while the module's text is
        // still in the document.
        int origPos = document.getCaretPosition();
        JSTextVisualizer mVis = document.findVisualizer(module);
        int endPos = mVis.getEndOffset();
        int startPos = mVis.getStartOffset();
        JobObject focus;
        // Focus goes to the next sibling, else the previous sibling, else the next displayed
        // module after this text, else the previous one before it. If none of these exists, focus
        // stays null and the loop itself is used.
        if (after != null) {
            focus = after;
        } else if (before != null) {
            focus = before;
        } else {
            focus = document.findNextDisplayedJobObject(endPos + 1, JobModule.class);
        }
        if (focus == null) {
            focus = document.findPrevDisplayedJobObject(startPos - 1, JobModule.class);
        }
        // Only the first source of the main input is kept for bridging.
        if (module.getInput().getOppositeBuffers().size() > 0) {
            input = module.getInput().getOppositeBuffers().get(0);
        }
        // The consumers are copied because removal changes the live connection lists.
        ArrayList<JobBufferable> outputs = new ArrayList<>(module.getOutput().getOppositeBuffers());
        ArrayList<JobModule> toRemove = new ArrayList<>(1);
        toRemove.add(module);
        FlowOperations.removeInstructions(toRemove);
        // Bridges the removed module: its former source feeds each of its former consumers. For
        // example, A→M→{B,C} becomes A→B and A→C. With no source, the consumers are left
        // unconnected.
        if (input != null) {
            for(JobBufferable b : outputs) {
                FlowOperations.connectBuffers(input, b);
            }
        }
        if (focus instanceof JobModule) {
            document.getJobElement().forceSelectInstruction((JobInstruction) focus);
        }
        JSTextVisualizer vis = document.findVisualizer((focus == null)? loop: focus);
        if (vis == null) {
            // If no visualizer is found, the element at the old caret position is used. When the
            // caret lies at or past the end of the now shorter document, the position is clamped
            // to two before the end.
            vis = document.getElement((origPos >= document.getLength())? document.getLength() - 2 : origPos);
        }
        if (vis != null) {
            vis.assignFocus().startEditing(vis);
            document.noteUndoableCaretMove(origPos, document.getCaretPosition());
        }
        // One undo step covers the removal, the rewiring and the caret move.
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    /**
     * Removes the IFTHN module, its if-branch modules together with any constructs nested in them,
     * and its ENDIF. Else-branch modules are not collected for removal and are instead spliced
     * into the main flow.
     */
    private void deleteIfthn(JobIfthnModule ifthnModule) {
        Job job = loop.getJob();
        JobModule endifModule = ifthnModule.getEndifModule();
        boolean elsePresent = ifthnModule.getElseModules().size() > 0;
        int endPos = document.findVisualizer(endifModule).getEndOffset();
        // Everything is captured before removal: the sources of the IFTHN main input, the
        // consumers of its pseudo buffer, the buffers linked to the ENDIF's first auxiliary
        // buffer, and the ENDIF's downstream consumers.
        ArrayList<JobBufferable> elseInputs = new ArrayList<>(ifthnModule.getInput().getOppositeBuffers());
        ArrayList<JobBufferable> elseOutputs = new ArrayList<>(ifthnModule.getPseudoBuffer().getOppositeBuffers());
        ArrayList<JobBufferable> endifInputs = new ArrayList<>(endifModule.getAuxiliaryBuffers().get(0).getOppositeBuffers());
        ArrayList<JobBufferable> endifOutputs = new ArrayList<>(endifModule.getOutput().getOppositeBuffers());
        JobObject focus;
        // Focus prefers the first else-branch module, then the module after the ENDIF, then the
        // construct's source module, then the next displayed module after the ENDIF's text.
        if (elsePresent) {
            focus = ifthnModule.getElseModules().get(0);
        } else if (endifOutputs.size() > 0) {
            focus = endifOutputs.get(0).getOwner();
        } else if (elseInputs.size() > 0) {
            focus = elseInputs.get(0).getOwner();
        } else {
            focus = document.findNextDisplayedJobObject(endPos + 1, JobModule.class);
        }
        ArrayList<JobModule> toRemove = new ArrayList<>();
        toRemove.add(ifthnModule);
        // findAllNestedModules expands nested constructs in the if-branch so that their ELSE and
        // ENDIF modules are removed too.
        toRemove.addAll(findAllNestedModules(ifthnModule.getIfModules()));
        toRemove.add(endifModule);
        FlowOperations.removeInstructions(toRemove);
        // With an else-branch, the construct's sources are linked to the branch's start and the
        // branch's end is linked to the ENDIF's consumers. Both links go through the buffers
        // captured above.
        if (elsePresent) {
            for (JobBufferable ip : elseInputs) {
                for (JobBufferable op : elseOutputs) {
                    FlowOperations.connectBuffers(op, ip);
                }
            }
            for (JobBufferable ip : endifInputs) {
                for (JobBufferable op : endifOutputs) {
                    FlowOperations.connectBuffers(op, ip);
                }
            }
        } else for (JobBufferable ip : elseInputs) {
            for (JobBufferable op : endifOutputs) {
                FlowOperations.connectBuffers(op, ip);
            }
        }
        if (focus instanceof JobModule) {
            document.getJobElement().forceSelectInstruction((JobInstruction) focus);
        }
        int origPos = document.getCaretPosition();
        JSTextVisualizer vis = document.findVisualizer((focus == null)? loop : focus);
        if (vis == null) {
            // Fallback when no visualizer is found: move the caret to the end, then back to the
            // old position if that is still inside the document.
            document.setCaretPosition(document.getLength() - 1, false);
            if (origPos < document.getLength()) { document.setCaretPosition(origPos, false); }
        } else {
            vis.assignFocus().startEditing(vis);
            document.noteUndoableCaretMove(origPos, document.getCaretPosition());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    /**
     * Drops the ELSE module and the else-branch contents, then links the IFTHN pseudo buffer
     * directly to the ENDIF's first auxiliary buffer, leaving an IF-only construct. Focus and
     * caret always go to the ENDIF.
     */
    private void deleteElse(JobModule elseModule) {
        Job job = loop.getJob();
        JobIfthnModule ifthnModule = elseModule.getIfthnParent();
        JobModule endifModule = ifthnModule.getEndifModule();
        ifthnModule.setElseModule(null);
        ArrayList<JobModule> toRemove = new ArrayList<>();
        toRemove.add(elseModule);
        toRemove.addAll(findAllNestedModules(ifthnModule.getElseModules()));
        FlowOperations.removeInstructions(toRemove);
        JobUtilities.connectBuffers(ifthnModule.getPseudoBuffer(), endifModule.getAuxiliaryBuffers().get(0));
        document.getJobElement().forceSelectInstruction(endifModule);
        int origPos = document.getCaretPosition();
        JSTextVisualizer vis = document.findVisualizer(endifModule);
        if (vis == null) {
            document.setCaretPosition(document.getLength() - 1, false);
            if (origPos < document.getLength()) { document.setCaretPosition(origPos, false); }
        } else {
            vis.assignFocus().startEditing(vis);
            document.noteUndoableCaretMove(origPos, document.getCaretPosition());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    /**
     * Removes only the IFTHN and ENDIF modules and leaves the branch modules in the loop. Focus
     * prefers the ENDIF's consumer, then the last else module, then the last if module, then the
     * construct's source, then the next displayed module.
     */
    private void deleteEndif(JobModule endifModule) {
        Job job = loop.getJob();
        JobIfthnModule ifthnModule = endifModule.getIfthnParent();
        ArrayList<JobBufferable> ifInputs = new ArrayList<>(ifthnModule.getInput().getOppositeBuffers());
        ArrayList<JobBufferable> endifOutputs = new ArrayList<>(endifModule.getOutput().getOppositeBuffers());
        List<JobModule> ifModules = ifthnModule.getIfModules();
        List<JobModule> elseModules = ifthnModule.getElseModules();
        // The ENDIF's end offset is read before removal, for the last-resort focus search.
        int endPos = document.findVisualizer(endifModule).getEndOffset();
        JobObject focus;
        if (endifOutputs.size() > 0) {
            focus = endifOutputs.get(0).getOwner();
        } else if (elseModules.size() > 0) {
            focus = elseModules.get(elseModules.size() - 1);
        } else if (ifModules.size() > 0) {
            focus = ifModules.get(ifModules.size() - 1);
        } else if (ifInputs.size() > 0) {
            focus = ifInputs.get(0).getOwner();
        } else {
            focus = document.findNextDisplayedJobObject(endPos + 1, JobModule.class);
        }
        ArrayList<JobModule> toRemove = new ArrayList<>();
        toRemove.add(ifthnModule);
        toRemove.add(endifModule);
        FlowOperations.removeInstructions(toRemove);
        if (focus instanceof JobModule) {
            document.getJobElement().forceSelectInstruction((JobInstruction) focus);
        }
        int origPos = document.getCaretPosition();
        JSTextVisualizer vis = document.findVisualizer(focus);
        if (vis == null) {
            document.setCaretPosition(document.getLength() - 1, false);
            if (origPos < document.getLength()) { document.setCaretPosition(origPos, false); }
        } else {
            vis.assignFocus().startEditing(vis);
            document.noteUndoableCaretMove(origPos, document.getCaretPosition());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    protected static ArrayList<JobModule> findAllNestedModules(List<JobModule> modules) {
        ArrayList<JobModule> allNested = new ArrayList<>();
        for (JobModule m : modules) {
            allNested.add(m);
            if (m instanceof JobIfthnModule) {
                allNested.addAll(findAllNestedModules(((JobIfthnModule) m).getIfModules()));
                if (((JobIfthnModule) m).getElseModule() != null) {
                    allNested.add(((JobIfthnModule) m).getElseModule());
                    allNested.addAll(findAllNestedModules(((JobIfthnModule) m).getElseModules()));
                }
                allNested.add(((JobIfthnModule) m).getEndifModule());
            }
        }
        return allNested;
    }

    // Sort forward or backwards a module

    public void moveModule(JobModule module, boolean forwards, boolean preview) {
        // Moves the module one place in the loop's display order without changing any buffer
        // connection. With preview set, nothing changes: the rows flash, as an error when the move
        // would be refused and normally when it is allowed.
        List<JobModule> siblings = loop.getModules();
        int fromIndex = siblings.indexOf(module);
        int toIndex = forwards? fromIndex + 1 : fromIndex - 1;
        // A move past either end of the loop is refused, silently unless previewing.
        if (toIndex < 0 || toIndex >= siblings.size()) {
            if (preview) { flashModule(module, true); }
            return;
        }
        // IFTHN modules and any module inside a construct cannot be moved this way.
        if (JSTextModule.getName(module).equals(GSLConstants.IFTHN_NAMES[0]) || module.getIfthnParent() != null) {
            if (preview) { flashModule(module, true); }
            else {
                JOptionPane.showMessageDialog(
                        document.getTextComponent().getAncestorWindow(),
                        Translator.translateJobEditor("CANNOT_MOVE_PART_CONSTRUCT"),
                        Translator.translateJobEditor("WARNING"),
                        JOptionPane.WARNING_MESSAGE);
            }
            return;
        }
        JobModule swapWith = siblings.get(toIndex);
        // Moving forward is refused when one of the module's outputs has the value the next module
        // reads as its input, because the consumer would then be listed above its producer.
        if (forwards) {
            JobBufferIterator bi = new JobBufferIterator(module);
            for (JobBufferable b = bi.next(); b != null; b = bi.next()) {
                if (b.getType() == DtParAuxBuffer.BufferType.OUTPUT &&
                        b.getValue().equals(swapWith.getInput().getValue())) {
                    if (preview) {
                        flashModule(module, true);
                        flashModule(swapWith, true);
                    } else {
                        JOptionPane.showMessageDialog(
                                document.getTextComponent().getAncestorWindow(),
                                Translator.translateJobEditor("CANNOT_MOVE_PAST"),
                                Translator.translateJobEditor("WARNING"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                    return;
                }
            }
            if (preview) {
                flashModule(module, false);
                flashModule(swapWith, false);
                return;
            }
            // The job manager lock is raised for the remove/add pair and then restored to its
            // previous value rather than cleared, so an outer lock stays in force.
            boolean oldLock = job.getManager().getLock();
            job.getManager().setLock(true);
            // Removing the neighbour and reinserting it at the module's old index moves the module
            // forward. For example, [A,B,C] with module A gives [A,C] and then [B,A,C].
            loop.removeModule(swapWith);
            loop.addModule(fromIndex, swapWith);
            // When the UseEqualsPlusBuffers property is set, buffer names are regenerated after
            // reordering.
            if ((Boolean) job.getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers)) {
                BufferDesignater.getInstance().nameBuffers(job);
            }
            job.getManager().setLock(oldLock);
        } else {
            // Backwards is the same check with the roles reversed: the previous module must not
            // produce the value this module reads.
            JobBufferIterator bi = new JobBufferIterator(swapWith);
            for (JobBufferable b = bi.next(); b != null; b = bi.next()) {
                if (b.getType() == DtParAuxBuffer.BufferType.OUTPUT &&
                        b.getValue().equals(module.getInput().getValue())) {
                    if (preview) {
                        flashModule(module, true);
                        flashModule(swapWith, true);
                    } else {
                        JOptionPane.showMessageDialog(
                                document.getTextComponent().getAncestorWindow(),
                                Translator.translateJobEditor("CANNOT_MOVE_PAST_FROM"),
                                Translator.translateJobEditor("WARNING"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                    return;
                }
            }
            if (preview) {
                flashModule(module, false);
                flashModule(swapWith, false);
                return;
            }
            boolean oldLock = job.getManager().getLock();
            job.getManager().setLock(true);
            loop.removeModule(module);
            // For example, [A,B,C] with module B and toIndex 0 becomes [A,C] and then [B,A,C].
            loop.addModule(toIndex, module);
            if ((Boolean) job.getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers)) {
                BufferDesignater.getInstance().nameBuffers(job);
            }
            job.getManager().setLock(oldLock);
        }
        // The caret is placed on the moved module's row and the move is committed as one undo
        // step.
        int origPos = document.getCaretPosition();
        JSTextVisualizer vis = document.findVisualizer(module);
        if (vis != null) {
            vis.startEditing(vis);
            document.noteUndoableCaretMove(origPos, vis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(loop.getJob(), JSTextJobViewFactory.class);
    }

    // Swap places of a module

    public void swapModule(JobModule module, boolean forwards, boolean preview) {
        // Exchanges the module with its neighbour in the data flow, not just in display order.
        // swapModules does the work and returns the copy it creates of the lower module. Forwards,
        // focus stays on the module. Backwards, the module itself is the one duplicated, so focus
        // goes to its copy.
        Job job = loop.getJob();
        JobModule focus;
        List<JobModule> siblings = loop.getModules();
        int fromIndex = siblings.indexOf(module);
        int toIndex = forwards? fromIndex + 1 : fromIndex - 1;
        JobModule swapWith = null;
        if (toIndex >= 0 && toIndex < siblings.size()) {
            swapWith = siblings.get(toIndex);
        }
        if (forwards) {
            // When the next row is not fed by this module's output value, the partner is found
            // through the output's connections. A main-buffer consumer is preferred over the first
            // consumer of any kind.
            if (swapWith == null || !module.getOutput().getValue().equals(swapWith.getInput().getValue())) {
                JobBufferable buf = null;
                for (JobBufferable b : module.getOutput().getOppositeBuffers()) {
                    if (b instanceof JobMainBuffer) {
                        buf = b;
                        break;
                    }
                }
                if (buf == null && module.getOutput().getOppositeBuffers().size() > 0) {
                    buf = module.getOutput().getOppositeBuffers().get(0);
                }
                // A module with no consumer has nothing to swap with. This is flagged only in
                // preview and otherwise returns without a message.
                if (buf == null) {
                    if (preview) {
                        flashModule(module, true);
                    }
                    return;
                }
                if (swapModules(job, module, buf.getOwner(), buf, preview) == null) {
                    return;
                }
            } else if (swapModules(job, module, swapWith, swapWith.getInput(), preview) == null) {
                return;
            }
            focus = module;
        } else {
            JobModule swapped;
            // Backwards mirrors forwards, using the sources of the module's main input.
            if (swapWith == null || !module.getInput().getValue().equals(swapWith.getOutput().getValue())) {
                JobBufferable buf = null;
                for (JobBufferable b : module.getInput().getOppositeBuffers()) {
                    if (b instanceof JobMainBuffer) {
                        buf = b;
                        break;
                    }
                }
                if (buf == null && module.getInput().getOppositeBuffers().size() > 0) {
                    buf = module.getInput().getOppositeBuffers().get(0);
                }
                if (buf == null) {
                    if (preview) {
                        flashModule(module, true);
                    }
                    return;
                }
                if ((swapped = swapModules(job, buf.getOwner(), module, buf, preview)) == null) {
                    return;
                }
            } else if ((swapped = swapModules(job, swapWith, module, swapWith.getOutput(), preview)) == null) {
                return;
            }
            focus = swapped;
        }
        if (preview) { return; }
        // The flow is joined again after the structural change. An InfiniteLoopException is only
        // printed, and the caret is still placed.
        try {
            FlowConnector.getInstance().joinJob(job, true, true);
        } catch (InfiniteLoopException e) {
            e.printStackTrace();
        }
        int origPos = document.getCaretPosition();
        JSTextVisualizer vis = document.findVisualizer(focus);
        if (vis != null) {
            vis.startEditing(vis);
            document.noteUndoableCaretMove(origPos, vis.getStartOffset());
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    /**
     * Checks whether bottom can be moved ahead of top, and performs the move unless previewing. It
     * returns the copy that replaces bottom, or null when the swap was refused or only previewed.
     */
    private JobModule swapModules(Job job, JobModule top, JobModule bottom, JobBufferable buf, boolean preview) {
        JobIfthnModule ifthn = top.getIfthnParent();
        if (ifthn != null) {
            boolean ifthnError = false;
            if (bottom.getIfthnParent() == ifthn) {
                List<JobModule> ifModules = ifthn.getIfModules();
                List<JobModule> elseModules = ifthn.getElseModules();
                // Inside a construct, both modules must belong to the same IFTHN module and the
                // same branch, and top may not be the IFTHN, ELSE or ENDIF module itself.
                if ((ifModules.contains(top) && !ifModules.contains(bottom)) ||
                        (elseModules.contains(top) && !elseModules.contains(bottom)) ||
                        ifthn == top ||
                        ifthn.getElseModule() == top ||
                        ifthn.getEndifModule() == top) {
                    ifthnError = true;
                }
            } else { ifthnError = true; }
            if (ifthnError) {
                if (preview) {
                    flashModule(top, true);
                    flashModule(bottom, true);
                } else {
                    JOptionPane.showMessageDialog(
                            document.getTextComponent().getAncestorWindow(),
                            Translator.translateJobEditor("CANNOT_MOVE_IFTHN"),
                            Translator.translateJobEditor("WARNING"),
                            JOptionPane.WARNING_MESSAGE);
                }
                return null;
            }
        }
        // A link through an auxiliary buffer cannot be swapped.
        if (buf instanceof JobAuxBuffer) {
            if (preview) {
                flashModule(top, true);
                flashModule(bottom, true);
            } else {
                JOptionPane.showMessageDialog(
                        document.getTextComponent().getAncestorWindow(),
                        Translator.translateJobEditor("CANNOT_SWAP_MODULES"),
                        Translator.translateJobEditor("WARNING"),
                        JOptionPane.WARNING_MESSAGE);
            }
            return null;
        }
        // A call loop on either output also blocks the swap.
        if (JobUtilities.hasCallLoop(top.getOutput()) || JobUtilities.hasCallLoop(bottom.getOutput())) {
            if (preview) {
                flashModule(top, true);
                flashModule(bottom, true);
            } else {
                JOptionPane.showMessageDialog(
                        document.getTextComponent().getAncestorWindow(),
                        Translator.translateJobEditor("CANNOT_SWAP_MODULES_LOOP"),
                        Translator.translateJobEditor("WARNING"),
                        JOptionPane.WARNING_MESSAGE);
            }
            return null;
        }
        if (preview) {
            flashModule(top, false);
            flashModule(bottom, false);
            return null;
        } else {
            // Captures bottom's consumers before bottom is removed.
            ArrayList<JobBufferable> trailing = null;
            if (bottom.getOutput().getOppositeBuffers().size() > 0) {
                trailing = new ArrayList<>(bottom.getOutput().getOppositeBuffers());
            }
            List<JobModule> toCopy = new ArrayList<>(1);
            toCopy.add(bottom);
            // bottom is duplicated, the copy is inserted at top's input and position, bottom's
            // auxiliary links are moved to the copy, and then bottom is removed.
            List<JobModule> copies = FlowOperations.duplicateModules(toCopy);
            FlowOperations.insertModules(job, copies, top.getInput(), true, top.getX(), top.getY(), false);
            moveAuxilliaryBufferConnections(job, bottom, copies.get(0));
            FlowOperations.removeInstructions(toCopy);
            // bottom's former consumers are reattached to top's output, so top now leads to them.
            // For example, top→bottom→X ends as copy-of-bottom, then top, with top→X.
            if (trailing != null) {
                for (JobBufferable b : trailing) {
                    FlowOperations.connectBuffers(top.getOutput(), b);
                }
            }
            return copies.get(0);
        }
    }

    /**
     * Transfers auxiliary buffer values from one module to another, pairing buffers by type and
     * parameter number. A value equal to any main input or output value of either module is not
     * transferred. The old buffer is cleared before the new one takes the value, and its position
     * and the post-processing loop value are copied as well.
     */
    private void moveAuxilliaryBufferConnections(Job job, JobModule from, JobModule to) {
        ArrayList<String> prevent = new ArrayList<>(4);
        prevent.add(from.getInput().getValue());
        prevent.add(from.getOutput().getValue());
        prevent.add(to.getInput().getValue());
        prevent.add(to.getOutput().getValue());
        for (JobAuxBuffer newAuxBuffer : to.getAuxiliaryBuffers()) {
            for (JobAuxBuffer oldAuxBuffer : from.getAuxiliaryBuffers()) {
                if (newAuxBuffer.getType() == oldAuxBuffer.getType() &&
                        ((DtParAuxBuffer)newAuxBuffer.getDtParameter()).getNumber() == ((DtParAuxBuffer)oldAuxBuffer.getDtParameter()).getNumber()) {
                    String val = oldAuxBuffer.getValue();
                    if (!prevent.contains(val)) {
                        oldAuxBuffer.setValue("");
                        newAuxBuffer.setValue(val);
                        newAuxBuffer.setX(oldAuxBuffer.getX());
                        newAuxBuffer.setY(oldAuxBuffer.getY());
                        if (newAuxBuffer.getPostProcessingLoop() != null && oldAuxBuffer.getPostProcessingLoop() != null) {
                            newAuxBuffer.getPostProcessingLoop().setValue(oldAuxBuffer.getPostProcessingLoop().getValue());
                        }
                    }
                }
            }
        }
    }

    // Pasting modules into the loop

    public void pasteModules(List<JobModule> pasted, JobModule before) {
        // The pasted list must not be empty. When before is null, the loop must have at least one
        // module, because the paste is appended after the last one.
        JobModule first = pasted.get(0);
        JobModule last = pasted.get(pasted.size() - 1);
        Job job = loop.getJob();
        String jobLevel = job.getDict().getLevel();
        String modLevel = first.getDtModule().getLevel();
        // Modules from a dictionary level other than the job's are refused, except undefined
        // modules, whose level is not checked.
        if (!(first instanceof JobUndefinedModule) && !modLevel.equals(jobLevel)) {
            JOptionPane.showMessageDialog(
                    document.getTextComponent().getAncestorWindow(),
                    String.format(Translator.translateJobEditor("PASTE_FROM_LEVEL"), modLevel, jobLevel),
                    Translator.translateJobEditor("WARNING"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Every pasted module is re-pointed at the job's dictionary before insertion.
        for (JobModule p : pasted) {  p.getDtModule().setDict(job.getDict()); }
        // A paste that starts with an ELSE module is an else-branch and needs a position inside a
        // construct.
        if (JSTextModule.getName(first).equals("ELSE")) {
            pasteElseModules(pasted, before);
            return;
        }
        JobModule after = null;
        if (before == null) {
            after = loop.getModules().get(loop.getModules().size() - 1);
        }
        if (before != null) {
            // Pasting before a module: the module's sources are detached, the pasted chain is
            // inserted at its input, the last pasted output feeds the module, and the old sources
            // feed the first pasted module. For example, S→B becomes S→P1…Pn→B.
            for (JobModule p : pasted) {
                JSTextJob.checkIfthnBranches(p, before.getInput());
            }
            List<JobBufferable> inputs = new ArrayList<>(before.getInput().getOppositeBuffers());
            for (JobBufferable i : inputs) {
                FlowOperations.disconnectBuffers(before.getInput(), i);
            }
            FlowOperations.insertModules(job, pasted, before.getInput(), true, before.getX(), before.getY(), false);
            FlowOperations.connectBuffers(last.getOutput(), before.getInput());
            for (JobBufferable i : inputs) {
                FlowOperations.connectBuffers(i, first.getInput());
            }
        } else {
            // Appending: the last module's consumers are detached, the chain is inserted after it
            // one row lower, and the consumers are then fed by the last pasted module.
            List<JobBufferable> outputs = new ArrayList<>(after.getOutput().getOppositeBuffers());
            for (JobBufferable o : outputs) {
                FlowOperations.disconnectBuffers(after.getOutput(), o);
            }
            FlowOperations.insertModules(job, pasted, after.getOutput(), true, after.getX(), after.getY() + 1, false);
            FlowOperations.connectBuffers(first.getInput(), after.getOutput());
            for (JobBufferable o : outputs) {
                FlowOperations.connectBuffers(o, last.getOutput());
            }
        }
        // The caret goes to the first pasted module, whose row is also expanded when the document
        // unfolds inserted modules.
        JSTextVisualizer newVis = document.findVisualizer(first);
        if (newVis != null) {
            int origPos = document.getCaretPosition();
            newVis.startEditing(newVis);
            document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
            if ((newVis instanceof JSTextModule) && document.isUnfoldInserted()) {
                ((JSTextModule)newVis).selectAndExpand(false);
            }
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    public void pasteElseModules(List<JobModule> pasted, JobModule before) {
        // Refuses the paste when before is null or is none of the construct markers (IFTHN, ELSE,
        // ELSIF, ENDIF).
        if (before == null || !JSTextModule.getName(before).equals(GSLConstants.IFTHN_NAMES[0]) &&
                !JSTextModule.getName(before).equals("ELSE") &&
                !JSTextModule.getName(before).equals("ELSIF") &&
                !JSTextModule.getName(before).equals("ENDIF")) {
            JOptionPane.showMessageDialog(
                    document.getTextComponent().getAncestorWindow(),
                    Translator.translateJobEditor("ELSE_IFTHN_CONSTRUCT"),
                    Translator.translateJobEditor("WARNING"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Element 0 is the pasted ELSE itself. Only elements 1 onward are inserted, so a lone ELSE
        // pastes nothing.
        if (pasted.size() <= 1) {
            return;
        }
        Job job = loop.getJob();
        JobIfthnModule ifthn;
        if (before instanceof JobIfthnModule) {
            ifthn = (JobIfthnModule) before;
        } else {
            ifthn = before.getIfthnParent();
        }
        // When the construct has no ELSE yet, or before is its ENDIF, the modules are inserted at
        // the ENDIF's first auxiliary buffer. Otherwise they are inserted at the IFTHN pseudo
        // buffer.
        boolean atStart = ifthn.getElseModule() == null || JSTextModule.getName(before).equals("ENDIF");
        for (int i = 1; i < pasted.size(); i++) {
            // Each module is registered in the branch that the construct assigns to its pseudo
            // buffer, before being inserted into the flow.
            ifthn.addModule(pasted.get(i), ifthn.getBranch(ifthn.getPseudoBuffer()));
        }
        FlowOperations.insertModules(
                job,
                pasted.subList(1, pasted.size()),
                atStart ? ifthn.getEndifModule().getAuxiliaryBuffers().get(0): ifthn.getPseudoBuffer(),
                true, ifthn.getX() + 1, ifthn.getY() + 1, false);
        JobModule focus = pasted.get(1);
        JSTextVisualizer newVis = document.findVisualizer(focus);
        if (newVis != null) {
            int origPos = document.getCaretPosition();
            newVis.startEditing(newVis);
            document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
            if ((newVis instanceof JSTextModule) && document.isUnfoldInserted()) {
                ((JSTextModule)newVis).selectAndExpand(false);
            }
        }
        JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
    }

    /**
     * Flashes a module's row, with error true for a refused operation and false for an allowed
     * preview. It does nothing when the module has no visualizer.
     */
    public void flashModule(JobModule mod, boolean error) {
        JSTextModule m = (JSTextModule) document.findVisualizer(mod);
        if (m != null) { m.flashBackground(error); }
    }

    // Open an insertion gap at the start of the loop

    public void insert() {
        // Opens a gap above everything in the loop, at child index 0. The loop must have a module,
        // since the first one is read.
        ArrayList<JSChooser> choosers = new ArrayList<>();
        JobModule first = loop.getModules().get(0);
        // A new loop-start module is offered only when the first module has no source, that is,
        // when it starts the loop's flow.
        if (first.getInput().getOppositeBuffers().size() == 0) {
            choosers.add(new NewLoopModuleChooser(new JSHint(Translator.translateJobEditor("HINT_NEW_MODULE_LOOP"), null), loop.getModules().get(0)));
        }
        choosers.add(new CommentCreator(new JSHint(Translator.translateJobEditor("HINT_NEW_COMMENT"), null)));
        JSTextGap insertGap = new JSTextGap(this, 0, "\n", choosers, true);
        insertGap.paint(true);
        // Placing the caret at the gap's start puts the choosers under the user's typing.
        document.setCaretPosition(insertGap.getStartOffset(), false);
    }

    public JobObject getJobObject() {
        return loop;
    }

    /**
     * Navigation order goes backwards through the job's loops. Before the first loop comes the
     * job's last instruction, or the job itself when there are no instructions.
     */
    public JobObject getPreviousJobObject() {
        Job job = loop.getJob();
        int index = job.getLoops().indexOf(loop);
        if (index > 0) {
            return job.getLoops().get(index - 1);
        } else {
            List<JobInstruction> instructions = job.getInstructions();
            return ((instructions.size() > 0))? instructions.get(instructions.size() - 1) : job;
        }
    }

    public JobObject getNextJobObject() {
        Job job = loop.getJob();
        List<JobLoop> loops = job.getLoops();
        int index = loops.indexOf(loop);
        // After the last loop, navigation returns to the job itself.
        return (index < loops.size() - 1)? loops.get(index + 1) : job;
    }

    public void moveToStart() {
        document.setCaretPosition(loopName.getStartOffset(), false);
    }

    public void moveToEnd() {
        // With modules present, the last child is the trailing gap, so the end marker goes just
        // before it. An empty loop puts it after everything. Its text is the loop name in a
        // closing tag, for example "</name>".
        int index = (modules.size() > 0)? getElementCount() - 1 : getElementCount();
        JSTextEndMarker end = new JSTextEndMarker(
                this, index, getJobObject(), getNextJobObject(), String.format("</%s>", loop.toString()));
        document.setCaretPosition(end.getStartOffset(), false);
    }

    /**
     * Unregisters from the loop and, in the annotated-loops layout, from the same buffers the
     * constructor listened on, using the copied module list.
     */
    protected void kill() {
        super.kill();
        loop.removeVisualizer(this);
        if (this.document.getLayout() == JSTextJobDocument.Layout.AnnotatedLoops) {
            for (JobModule mod : modules) {
                mod.getInput().removeVisualizer(this);
            }
            int numModules = modules.size();
            if (numModules > 0) {
                modules.get(numModules - 1).getOutput().removeVisualizer(this);
            }
        }
    }

    /**
     * Dispatches on the clipboard flavour. Module lists are appended at the end of the loop, and
     * comment lines or comment boxes are attached to the loop. Flavour and I/O errors are printed.
     */
    public void doPaste(Transferable t) {
        try {
            if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor)) {
                ArrayList<JobModule> pasted = (ArrayList<JobModule>) t.getTransferData(TransferableJobModuleList.JobModuleListFlavor);
                // A module list that starts with a library is ignored here.
                if (!(pasted.get(0) instanceof JobDefinedLibrary)) {
                    pasteModules(pasted, null);
                }
            } else if (t.isDataFlavorSupported(TransferableJobCommentLineList.JobCommentLineListFlavor)) {
                ArrayList<String> pasted = (ArrayList<String>) t.getTransferData(TransferableJobCommentLineList.JobCommentLineListFlavor);
                document.getJobElement().pasteCommentLines(pasted, loop);
            } else if (t.isDataFlavorSupported(TransferableJobCommentList.JobCommentListFlavor)) {
                ArrayList<JobCommentBox> pasted = (ArrayList<JobCommentBox>) t.getTransferData(TransferableJobCommentList.JobCommentListFlavor);
                document.getJobElement().pasteComments(pasted, loop);
            }
        } catch (UnsupportedFlavorException | IOException fe) {
            System.err.println(fe.getMessage());
            fe.printStackTrace();
        }
    }

    public void setLock(boolean locked) {
        lock = locked;
    }

    public void update(JobEvent event) {
        // Events are dropped entirely while the lock is set.
        if (lock) { return; }
        switch (event.getType()) {
            case Module_Added: {
                document.getJobElement().refresh();
                int index = (Integer)event.getData();
                JobModule added = loop.getModules().get(index);
                // After a refresh, a module added at the same index with the same name as one
                // recorded when it was removed gets its expanded state back.
                if (document.getJobElement().wasInstrExpanded(index, added.getName(), loop)) {
                    JSTextVisualizer addedVis = document.findVisualizer(added);
                    if (addedVis != null) { ((JSTextModule)addedVis).setExpanded(true); }
                }
                break;
            }
            case Module_Replaced: {
                document.getJobElement().refresh();
                break;
            }
            case Module_Removed: {
                // The removed row's expanded flag is recorded by index, name and loop before
                // refresh(), so Module_Added can restore it.
                JobModule removed = (JobModule)event.getData();
                JSTextVisualizer vis = document.findVisualizer(removed);
                if (vis != null) {
                    JSTextModule mod = (JSTextModule) vis;
                    document.getJobElement().recordExpandedFlagByContext(mod.getModuleIndex(), removed.getName(), loop, mod.isUnfolded());
                }
                document.getJobElement().refresh();
                break;
            }
            case Loop_Number_Changed: {
                // The listener lock keeps this document edit from re-entering update().
                getJobDocument().lockJobListener(this);
                try {
                    // Replaces the header text in place and updates the header's stored length to
                    // match, so later offsets stay right.
                    getDocument().remove(loopName.getStartOffset(), loopName.getLength());
                    String name = loop.toString();
                    getDocument().insertString(loopName.getStartOffset(), name, null);
                    loopName.setLength(name.length());
                } catch (BadLocationException ble) { ble.printStackTrace(); }
                loopName.paint(true);
                getJobDocument().unlockJobListener(this);
                break;
            }
        }
    }

    /**
     * A chooser class to handle new module requests within the job
     * text visualization context.
     */

    // the chooser for a module to the last one in the loop (with a call loop)

    private class LoopModuleChooser extends JSModuleChooser implements JSAutoCompleteListener {

        /**
         * Chooser offered when the last module's output has a call loop. The new module is
         * attached at that output without detaching its existing consumers.
         */
        public LoopModuleChooser(JSHint hint) {
            super(hint, JSTextLoop.this);
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public void choose(char c) {
            try {
                // Opens the all-modules popup at the caret's row, seeded with the typed character.
                // The pick comes back through selectionMade.
                Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
                document.getJobElement().getAllModulesPopup().display(
                        this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c), null, -1
                );
            } catch (BadLocationException ble) { ble.printStackTrace(); }
        }

        /**
         * Resolves the picked entry to a module spec, creates the module, attaches it, focuses it
         * and commits one undo step. An option choice supplies both its module and the option,
         * which is then set on the new module.
         */
        public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data) {
            DtOption opt = null;
            Job job = loop.getJob();
            boolean setName = false;
            DtModule spec;
            if (selection instanceof JSModuleOptionChoice) {
                opt = ((JSModuleOptionChoice)selection).getOption();
                spec = opt.getModule();
            } else {
                // Names the job does not let users add are ignored.
                if (!JobUtilities.isModuleUserAddable(selection.getName())) { return; }
                spec = job.getDict().getModule(selection.getName());
            }
            // An unknown name falls back to the spec for "XXXXX". setName records that the new
            // module, cast to JobUndefinedModule, must carry the typed name instead.
            if (spec == null) {
                spec = job.getDict().getModule("XXXXX");
                setName = true;
            }
            JobModule newModule;
            // IFTHN picks insert a whole construct after the last module, one row lower.
            if (spec.getName().equals(GSLConstants.IFTHN_NAMES[0])) {
                JobModule last = loop.getModules().get(loop.getModules().size() - 1);
                newModule = FlowOperations.insertIfthnBlock(job, spec, last.getOutput(), true, last.getX(), last.getY() + 1, false);
            } else {
                try {
                    newModule = JobModule.create(spec, null, true);
                    if (setName) { ((JobUndefinedModule)newModule).setName(selection.getName()); }
                } catch (JobException je) {
                    je.printStackTrace();
                    return;
                }
                // "LIBRI" modules become job instructions with a fresh library number, placed
                // after all existing instructions, instead of joining the flow.
                if (spec.getName().startsWith("LIBRI")) {
                    assert (newModule instanceof JobDefinedLibrary);
                    JobDefinedLibrary libri = (JobDefinedLibrary) newModule;
                    libri.setNumber(job.getNewLibraryNumber(libri.getType()));
                    FlowOperations.insertInstruction(job, libri, job.getInstructions().size());
                } else {
                    JobModule last = loop.getModules().get(loop.getModules().size() - 1);
                    // The new module is checked against the construct branch of the buffer it
                    // attaches to before insertion.
                    JSTextJob.checkIfthnBranches(newModule, last.getOutput());
                    List<JobModule> modules = new ArrayList<>(1);
                    modules.add(newModule);
                    FlowOperations.insertModules(
                            job, modules, last.getOutput(), true, last.getX(), last.getY() + 1, false);
                }
            }
            if (opt != null) { newModule.setDtOption(opt); }
            JSTextVisualizer newVis = document.findVisualizer(newModule);
            if (newVis != null) {
                int origPos = document.getCaretPosition();
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                if ((newVis instanceof JSTextModule) && document.isUnfoldInserted()) {
                    ((JSTextModule)newVis).selectAndExpand(false);
                }
            }
            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }
    }

    /**
     * Default chooser after the last module. The new module is threaded between the last module
     * and that module's existing consumers.
     */
    private class AppendModuleChooser extends JSModuleChooser implements JSAutoCompleteListener  {

        public AppendModuleChooser(JSHint hint) {
            super(hint, JSTextLoop.this);
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public void choose(char c) {
            try {
                Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
                document.getJobElement().getAllModulesPopup().display(
                        this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c), null, -1
                );
            } catch (BadLocationException ble) { ble.printStackTrace(); }
        }

        public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data) {
            DtOption opt = null;
            JobModule newModule = null;
            Job job = loop.getJob();
            boolean setName = false;
            DtModule spec;
            if (selection instanceof JSModuleOptionChoice) {
                opt = ((JSModuleOptionChoice)selection).getOption();
                spec = opt.getModule();
            } else {
                if (!JobUtilities.isModuleUserAddable(selection.getName())) { return; }
                spec = job.getDict().getModule(selection.getName());
            }
            if (spec == null) {
                spec = job.getDict().getModule("XXXXX");
                setName = true;
            }
            if (spec.getName().equals(GSLConstants.IFTHN_NAMES[0])) {
                JobModule last = loop.getModules().get(loop.getModules().size() - 1);
                newModule = FlowOperations.insertIfthnBlock(job, spec, last.getOutput(), true, last.getX(), last.getY() + 1, false);
            } else {
                try {
                    newModule = JobModule.create(spec, null, true);
                    if (setName) { ((JobUndefinedModule)newModule).setName(selection.toString()); }
                } catch (JobException je) {
                    je.printStackTrace();
                    return;
                }
                if (spec.getName().startsWith("LIBRI")) {
                    JobDefinedLibrary libri = (JobDefinedLibrary) newModule;
                    libri.setNumber(job.getNewLibraryNumber(libri.getType()));
                    FlowOperations.insertInstruction(job, libri, job.getInstructions().size());
                } else {
                    JobModule last = loop.getModules().get(loop.getModules().size() - 1);
                    JSTextJob.checkIfthnBranches(newModule, last.getOutput());
                    List<JobModule> modules = new ArrayList<>(1);
                    modules.add(newModule);
                    // Consumers are detached, the module is inserted, and then the chain is
                    // relinked. For example, last→X becomes last→new→X.
                    List<JobBufferable> outputs = new ArrayList<>(last.getOutput().getOppositeBuffers());
                    for (JobBufferable o : outputs) {
                        FlowOperations.disconnectBuffers(last.getOutput(), o);
                    }
                    FlowOperations.insertModules(
                            job, modules, last.getOutput(), true, last.getX(), last.getY() + 1, false);
                    FlowOperations.connectBuffers(newModule.getInput(), last.getOutput());
                    for (JobBufferable o : outputs) {
                        FlowOperations.connectBuffers(o, newModule.getOutput());
                    }
                }
            }
            if (opt != null) { newModule.setDtOption(opt); }
            JSTextVisualizer newVis = document.findVisualizer(newModule);
            if (newVis != null) {
                int origPos = document.getCaretPosition();
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                if ((newVis instanceof JSTextModule) && document.isUnfoldInserted()) {
                    ((JSTextModule)newVis).selectAndExpand(false);
                }
            }
            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }
    }

    /**
     * Chooser that starts a side branch from a chosen earlier output buffer, one column right and
     * one row below its owner.
     */
    private class BranchModuleChooser extends JSModuleChooser implements JSAutoCompleteListener {

        public BranchModuleChooser(JSHint hint) {
            super(hint, JSTextLoop.this);
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public void choose(char c) {
            try {
                Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
                document.getJobElement().getAllModulesPopup().display(
                        this, document.getTextComponent(), 0, menuPos.y, "", Character.toString(c), null, -1
                );
            } catch (BadLocationException ble) { ble.printStackTrace(); }
        }

        public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data) {
            DtOption opt = null;
            JobModule newModule;
            // The buffer comes from the hint's current choice at the moment of selection.
            JobBufferable buffer = hint.getCurrentChoice().getBuffer();
            Job job = buffer.getJob();
            boolean setName = false;
            // The loop's size before insertion, which is the index the new module should end up
            // at.
            int GSLindex = loop.getModules().size();
            DtModule spec;
            if (selection instanceof JSModuleOptionChoice) {
                opt = ((JSModuleOptionChoice)selection).getOption();
                spec = opt.getModule();
            } else {
                if (!JobUtilities.isModuleUserAddable(selection.getName())) { return; }
                spec = job.getDict().getModule(selection.getName());
            }
            if (spec == null) {
                spec = job.getDict().getModule("XXXXX");
                setName = true;
            }
            if (spec.getName().equals(GSLConstants.IFTHN_NAMES[0])) {
                newModule = FlowOperations.insertIfthnBlock(job, spec, buffer, false, buffer.getOwner().getX() + 1, buffer.getOwner().getY() + 1, false);
            } else {
                try {
                    newModule = JobModule.create(spec, null, true);
                    if (setName) { ((JobUndefinedModule)newModule).setName(selection.getName()); }
                } catch (JobException je) {
                    je.printStackTrace();
                    return;
                }
                if (spec.getName().startsWith("LIBRI")) {
                    JobDefinedLibrary libri = (JobDefinedLibrary) newModule;
                    libri.setNumber(job.getNewLibraryNumber(libri.getType()));
                    FlowOperations.insertInstruction(job, libri, job.getInstructions().size());
                } else {
                    JSTextJob.checkIfthnBranches(newModule, buffer);
                    List<JobModule> modules = new ArrayList<>(1);
                    modules.add(newModule);
                    FlowOperations.insertModules(
                            job, modules, buffer, false, buffer.getOwner().getX() + 1, buffer.getOwner().getY() + 1, false);
                }
            }
            if (opt != null) { newModule.setDtOption(opt); }
            // If the new module joined this loop somewhere other than the end, it is moved to the
            // end. The manager lock is held for the move, and names are regenerated when that
            // property is set.
            if (newModule.getLoop() == loop && loop.getModules().indexOf(newModule) != GSLindex) {
                boolean oldLock = job.getManager().getLock();
                job.getManager().setLock(true);
                loop.removeModule(newModule);
                loop.addModule(GSLindex, newModule);
                if ((Boolean) job.getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers)) {
                    BufferDesignater.getInstance().nameBuffers(job);
                }
                job.getManager().setLock(oldLock);
            }
            JSTextVisualizer newVis = document.findVisualizer(newModule);
            if (newVis != null) {
                int origPos = document.getCaretPosition();
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                if ((newVis instanceof JSTextModule) && document.isUnfoldInserted()) {
                    ((JSTextModule)newVis).selectAndExpand(false);
                }
            }
            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }

        /**
         * Pasted modules are attached as a branch at the chosen buffer. Other flavours go to the
         * inherited paste.
         */
        public void doPaste(Transferable t) {
            try {
                if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor)) {
                    ArrayList<JobModule> pasted = (ArrayList<JobModule>)
                            t.getTransferData(TransferableJobModuleList.JobModuleListFlavor);
                    JobBufferable buffer = hint.getCurrentChoice().getBuffer();
                    Job job = buffer.getJob();
                    for (JobModule p : pasted) {
                        JSTextJob.checkIfthnBranches(p, buffer);
                    }
                    FlowOperations.insertModules(job, pasted, buffer, false, buffer.getOwner().getX() + 1, buffer.getOwner().getY() + 1, false);
                    JSTextVisualizer newVis = document.findVisualizer(pasted.get(0));
                    if (newVis != null) {
                        int origPos = document.getCaretPosition();
                        newVis.startEditing(newVis);
                        document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                        if ((newVis instanceof JSTextModule) && document.isUnfoldInserted()) {
                            ((JSTextModule)newVis).selectAndExpand(false);
                        }
                    }
                    JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
                } else {
                    super.doPaste(t);
                }
            } catch (UnsupportedFlavorException | IOException fe) {
                System.err.println(fe.getMessage());
                fe.printStackTrace();
            }
        }
    }

    /**
     * Chooser that creates a new loop and orders it just before this one. It is offered when the
     * loop's first module has no source.
     */
    protected class NewLoopModuleChooser extends JSModuleChooser implements JSAutoCompleteListener {

        /**
         * The module whose position the new module takes over.
         */
        private final JobModule context;

        public NewLoopModuleChooser(JSHint hint, JobModule context) {
            super(hint, JSTextLoop.this);
            this.context = context;
        }

        @Override
        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        @Override
        public void choose(char c) {
            try {
                Rectangle menuPos = document.getTextComponent().modelToView(document.getCaretPosition());
                document.getJobElement().getAllModulesPopup().display(
                        this, document.getTextComponent(), menuPos.x, menuPos.y,
                        "", Character.toString(c), new JSModuleChooser.Context(null, false), -1);
            } catch (BadLocationException ble) { ble.printStackTrace(); }
        }

        public void selectionMade(JSAutoCompleteChoice selection, Enum index, Object data) {
            DtOption opt = null;
            JobModule newModule = null;
            boolean setName = false;
            Job job = loop.getJob();
            // This loop's index, where the new loop is reinserted.
            int idx = job.getLoops().indexOf(loop);
            int x = context.getX();
            int y = context.getY();
            DtModule spec;
            if (selection instanceof JSModuleOptionChoice) {
                opt = ((JSModuleOptionChoice)selection).getOption();
                spec = opt.getModule();
            } else {
                if (!JobUtilities.isModuleUserAddable(selection.getName())) { return; }
                spec = job.getDict().getModule(selection.getName());
            }
            if (spec == null) {
                spec = job.getDict().getModule("XXXXX");
                setName = true;
            }
            if (spec.getName().startsWith("LIBRI")) {
                try {
                    newModule = JobModule.create(spec, null, true);
                    JobDefinedLibrary libri = (JobDefinedLibrary) newModule;
                    libri.setNumber(job.getNewLibraryNumber(libri.getType()));
                    FlowOperations.insertInstruction(job, libri, job.getInstructions().size());
                } catch (JobException je) {
                    je.printStackTrace();
                }
            } else if (spec.getName().equals(GSLConstants.IFTHN_NAMES[0])) {
                // The construct or module is inserted with no source buffer, which gives it a loop
                // of its own. That loop is then moved to idx so it precedes this loop in the job.
                newModule = FlowOperations.insertIfthnBlock(job, spec, null, false, x, y, false);
                JobLoop newLoop = newModule.getLoop();
                job.removeLoop(newLoop);
                job.addLoop(idx, newLoop);
            } else {
                newModule = FlowOperations.insertModule(job, spec, null, false, x, y, false);
                // A null result from insertModule ends the selection with nothing focused or
                // committed.
                if (newModule == null) { return; }
                JobLoop newLoop = newModule.getLoop();
                job.removeLoop(newLoop);
                job.addLoop(idx, newLoop);
                if (setName) { ((JobUndefinedModule)newModule).setName(selection.getName()); }
            }
            if (opt != null) { newModule.setDtOption(opt); }
            JSTextVisualizer newVis = document.findVisualizer(newModule);
            if (newVis != null) {
                int origPos = document.getCaretPosition();
                newVis.startEditing(newVis);
                document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                if ((newVis instanceof JSTextModule) && document.isUnfoldInserted()) {
                    ((JSTextModule)newVis).selectAndExpand(false);
                }
            }
            JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
        }

        /**
         * Pasting here builds a new loop from the pasted modules at the context position and moves
         * that loop before this one.
         */
        public void doPaste(Transferable t) {
            try {
                if (t.isDataFlavorSupported(TransferableJobModuleList.JobModuleListFlavor)) {
                    ArrayList<JobModule> pasted = (ArrayList<JobModule>)
                            t.getTransferData(TransferableJobModuleList.JobModuleListFlavor);
                    JobModule first = pasted.get(0);
                    int idx = job.getLoops().indexOf(loop);
                    Job job = loop.getJob();
                    FlowOperations.insertModules(job, pasted, null, false, context.getX(), context.getY(), false);
                    JobLoop newLoop = first.getLoop();
                    job.removeLoop(newLoop);
                    job.addLoop(idx, newLoop);
                    JSTextVisualizer newVis = document.findVisualizer(first);
                    if (newVis != null) {
                        int origPos = document.getCaretPosition();
                        newVis.startEditing(newVis);
                        document.noteUndoableCaretMove(origPos, newVis.getStartOffset());
                    }
                    JobUndoManager.getInstance().commit(job, JSTextJobViewFactory.class);
                } else {
                    super.doPaste(t);
                }
            } catch (UnsupportedFlavorException | IOException fe) {
                System.err.println(fe.getMessage());
                fe.printStackTrace();
            }
        }
    }

    /**
     * Chooser that turns typed or pasted text into a comment anchored to this loop, starting at
     * position 0.
     */
    private class CommentCreator extends JSChooser {

        public CommentCreator(JSHint hint) {
            super(hint, JSTextLoop.this);
        }

        public Color getColour() {
            return document.getColour(JSTextColour.InsertHintColour);
        }

        /**
         * Any character that is not an ISO control character starts a comment.
         */
        public boolean accepts(char key) { return !Character.isISOControl(key); }

        public void choose(char c) {
            document.getJobElement().addComment(String.valueOf(c), 0, loop, loop.getJob());
        }


        /**
         * Plain text becomes the comment. Any other flavour falls back to the loop's own paste.
         */
        public void doPaste(Transferable t) {
            if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                try {
                    String pasted = t.getTransferData(DataFlavor.stringFlavor).toString();
                    document.getJobElement().addComment(pasted, 0, loop, loop.getJob());
                } catch (UnsupportedFlavorException ufe) {
                } catch (IOException ie) {
                    // An unsupported flavour is ignored silently, while I/O errors are printed.
                    ie.printStackTrace();
                }
            } else { JSTextLoop.this.doPaste(t); }
        }
    }

    /**
     * Flow annotation shown in the annotated-loops layout: an arrow followed by
     * the name of the module the loop's flow is connected to.
     */

    private class Annotation extends JSTextVisualizer {
        /**
         * One annotation row: the arrow, the name of the linked module, and a newline when
         * requested. The header arrow row passes false for the newline.
         */
        Annotation(JSTextVisualizer parent, int index, String arrow, JobModule m, boolean newline) {
            super(parent, index);
            children = new ArrayList<>(3);
            new AnnotationDeclaration(this, arrow + " ");
            new ModuleName(this, m);
            if (newline) {
                new JSTextSyntax(this, 0, "\n");
            }
        }
    }

    /**
     * Declaration styled with the flow-annotation colour, shared by an annotation's arrow and its
     * module name.
     */
    private static class AnnotationDeclaration extends JSTextDeclaration {

        AnnotationDeclaration(JSTextVisualizer parent, String content) {
            super(parent, content);
            setOwnStyle(document.getColour(JSTextColour.FlowAnnotationColour), null, null);
        }
    }

    /**
     * Module name inside an annotation. It listens on the job so that its highlight follows the
     * selection of that module.
     */
    private class ModuleName extends AnnotationDeclaration implements JobVisualizer {

        private final JobModule module;

        ModuleName(JSTextVisualizer parent, JobModule m) {
            super(parent, JSTextModule.getName(m));
            module = m;
            loop.getJob().addVisualizer(this);
        }

        /**
         * Unregisters from the same job it registered on in the constructor.
         */
        protected void kill() {
            super.kill();
            job.removeVisualizer(this);
        }

        /**
         * When a Modules_Selected event's collection contains this module, the name is drawn as
         * selected, and otherwise as unselected.
         */
        public void update(JobEvent event) {
            switch (event.getType()) {
                case Modules_Selected: {
                    setSelected(((Collection)event.getData()).contains(module));
                    paint(true);
                    break;
                }
            }
        }
    }
    /**
     * Loop header. It is the edit target for the loop and reports loop violations.
     */
    private class LoopDeclaration extends JSTextDeclaration implements JSInformationProvider {

        LoopDeclaration(JSTextVisualizer parent, String content) {
            super(parent, content);
            setOwnStyle(document.getColour(JSTextColour.LoopNameColour), null, null);
        }

        /**
         * Activates the header. The current active visualizer is asked to stop first, and if it
         * refuses, activation fails. Otherwise the header is underlined, the loop keymap is
         * installed and the caret is moved to the header.
         */
        public boolean startEditing(JSTextVisualizer newVis) {
            JSTextVisualizer current = document.getActiveVisualizer();
            if (current == this) { return true; }
            if (current != null && !current.stopEditing()) { return false; }
            setUnderlined(true);
            paint(true);
            document.useKeymap(keymap);
            document.setCaretPosition(loopName.getStartOffset(), true);
            document.setActiveVisualizer(loopName);
            return true;
        }

        /**
         * Always succeeds, removing the underline and restoring the default keymap.
         */
        public boolean stopEditing() {
            setUnderlined(false);
            paint(true);
            document.useDefaultKeymap();
            return true;
        }

        public JSTextVisualizer assignFocus() { return this; }

        /**
         * Cut, copy and paste on the header act on the whole loop through the parent.
         */
        public Transferable doCut(Transferable t) { return parent.doCut(t); }
        public Transferable doCopy(boolean forCut) { return parent.doCopy(forCut); }
        public void doPaste(Transferable t) { parent.doPaste(t); }

        /**
         * The loop is in error exactly when checkViolation() throws.
         */
        public boolean hasError() {
            try {
                loop.checkViolation();
                return false;
            } catch (JobViolation v) {
                return true;
            }
        }

        public String getStatus() {
            return null;
        }

        public boolean hasWarning() {
            return false;
        }

        public boolean hasComment() {
            return false;
        }

        /**
         * Returns the violation's text, or null when the loop passes the check.
         */
        public String getMessage() {
            try {
                loop.checkViolation();
                return null;
            } catch (JobViolation v) {
                return v.getMessage();
            }
        }
     }

    /**
     * Bound to Enter: opens the insertion gap at the loop's start.
     */
    public class InsertAction extends TextAction {
        public InsertAction() { super("Insert"); }
        public void actionPerformed(ActionEvent e) {
            insert();
        }
    }

    public class AppendCommentAction extends TextAction {
        public AppendCommentAction() { super("AppendComment"); }
        public void actionPerformed(ActionEvent e) {
            // Adds an empty comment anchored to the loop, with position -1.
            document.getJobElement().addComment("", -1, loop, loop.getJob());
        }
    }

}
