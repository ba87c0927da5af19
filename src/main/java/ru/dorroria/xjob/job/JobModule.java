package ru.dorroria.xjob.job;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtMatrixFlowControl;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParMainBuffer;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.adapters.AdapterForColor;
import ru.dorroria.xjob.job.adapters.AdapterForModule;
import ru.dorroria.xjob.job.adapters.AdapterForOption;
import ru.dorroria.xjob.job.relation.JobArithmeticRelation;
import ru.dorroria.xjob.job.relation.JobRelation;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobListCommand;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.telbeza.utils.Translator;

/**
 * Job module. Every job module is linked to its description in the
 * dictionary ({@link DtModule}) and to the selected option
 * ({@link DtOption}).
 *      <p>
 * Module consists of module switches (see {@link JobSwitch}) and groups
 * of parameters. Groups of parameters can have children elements.
 *
 * @see ru.dorroria.dict.DtOption
 *
 */

@JobObjectAnnotation(listsOfChildren = {"getGroups", "getSwitches", "getComments"},
        singleChildren = {"getInput", "getOutput"})
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Module", namespace = "ru.dorroria.xjob.job",
    propOrder = {"input", "output", "moduleSwitches",
                 "groups", "comments", "matrixFlowControl"})
public class JobModule extends JobObjectVisualizable
    implements JobInstruction, JobCommentable {

  /** Serial version. */
  @XmlTransient private static final long serialVersionUID =
                                             -3696715302317142978L;
  /** Input buffer. */
  @XmlElement(namespace = "ru.dorroria.xjob.job") private JobMainBuffer input;
  /** Output buffer. */
  @XmlElement(namespace = "ru.dorroria.xjob.job") private JobMainBuffer output;
  /** List of switches. */
  @XmlElement(name = "sw", namespace = "ru.dorroria.xjob.job")
  private List<JobSwitch> moduleSwitches = new ArrayList<JobSwitch>();
  /** List of parameter groups. */
  @XmlElement(name = "grp", namespace = "ru.dorroria.xjob.job")
  private List<JobGroup> groups = new ArrayList<JobGroup>();

  /** Groups of parameters created for each option. */
  @XmlTransient private Map<DtOption, List<JobGroup>> groupsmap =
      new HashMap<DtOption, List<JobGroup>>();

  // Must be rebuilt whenever groups is reassigned. ChangeOptionCommand refills the list in place
  // instead.
  @XmlTransient private List<JobGroup> groupsWrapper =
      Collections.unmodifiableList(groups);

  /** Dictionary description of the module. */
  @XmlAttribute(name = "dt", required = true)
  @XmlJavaTypeAdapter(AdapterForModule.class)
  private DtModule dtModule;
  /** Link to the option. */
  @XmlAttribute(name = "dtOpt", required = true)
  @XmlJavaTypeAdapter(AdapterForOption.class)
  private DtOption dtOption;
  /** List of auxiliary buffers. */
  @XmlAttribute(name = "auxBufs")
  @XmlList
  @XmlIDREF
  private List<JobAuxBuffer> auxiliaryBuffers = new ArrayList<JobAuxBuffer>(0);
  // auxiliaryBuffers is only changed in place, so this view stays valid.
  @XmlTransient private List<JobAuxBuffer> auxiliaryBuffersWrapper =
       Collections.unmodifiableList(auxiliaryBuffers);

  /**
   * Parent ifthn module. This field allows mark the module that is in true or
   * false ifthns.
   */
  @XmlTransient
  private JobIfthnModule parentIfthn;


  /** Is the module selected. This field is not stored to file. */
  @XmlTransient private boolean selected = false;

  /**
   * Is the module commented out in GSL code.
   */
  @XmlAttribute(name = "comment")
  private boolean commentedOut = false;

  /**
   * Is the module hightlighted. This field is not stored to file.
   */
  @XmlTransient private boolean highlighted = false;


  /**
   * Is the matrix flow control enabled for the module.
   */
  @XmlAttribute(name = "mxctl")
  private boolean matrixFlowControlEnabled = false;


  /**
   * Matrix flow control group. It is <code>null</code> until the matrix
   * flow control is enabled for the first time.
   */
  @XmlElement(name = "mxctl", namespace = "ru.dorroria.xjob.job",
      type = JobMatrixFlowControl.class)
  private JobMatrixFlowControl matrixFlowControl = null;


  /**
   * Undefined coordinate value.
   * The coordinate is undefined if the value is equal this value.
   */
  @XmlTransient public static final int UNDEFINED_COORDINATE =
      Integer.MIN_VALUE;

  /** X coordinate in the GUI ({@link #UNDEFINED_COORDINATE} if undefined). */
  @XmlAttribute(required = true) private int x = UNDEFINED_COORDINATE;
  /** Y coordinate in the GUI ({@link #UNDEFINED_COORDINATE} if undefined). */
  @XmlAttribute(required = true) private int y = UNDEFINED_COORDINATE;
  /** Module color. */
  @XmlAttribute(required = false)
  @XmlJavaTypeAdapter(AdapterForColor.class)
  private Color color;

  /** Comment boxes assigned to the module. */
  @XmlElement(name = "commentBox", namespace = "ru.dorroria.xjob.job")
  private List<JobCommentBox> comments;
  // Null until the first comment is added or the view is requested.
  @XmlTransient private List<JobCommentBox> commentsWrapper;

  /**
   * Temporary module data object.
   */
  @XmlTransient private TempModuleData data = new TempModuleData();

  /**
   * Unrecognized parameters. These parameters are not divided into
   * groups of parameters.
   */
  @XmlTransient private JobGSLValue rest = null;

  /**
   * Stack of decoded parameter values. Set to null when not needed to
   * store them.
   */
  @XmlTransient
  private LinkedHashMap<JobParameter, Integer> stackOfDecodedParams = null;

  /**
   * This module is a first executed module in the job. It is allowed
   * for input loop only.
   */
  @XmlTransient private boolean first = false;

  /**
   * Creates new instance of the module.
   * If <code>setDefaultValue</code> is <code>true</code>, all parameters
   * of newly created groups are set to their default values.
   *
   * @param     mod Description of the module that is requested
   * @param     first First option to process
   * @param     setDefaultValue Flag to set default values
   * @throws    JobException Invalid dictionary was passed into
   */
  JobModule(DtModule mod, DtOption first, boolean setDefaultValue)
      throws JobException {

    if (mod == null)
      throw new JobException(Translator.translateJobEditor("INVALID_DICTIONARY"));

    // A null option means the first option of the description. A description without options is
    // rejected here.
    if (first == null) {
      if (mod.getOptions().isEmpty())
        throw new JobException(
            String.format(
                Translator.translateJobEditor("INVALID_DICTIONARY_MODULE"),
                mod.getName()));

      first = mod.getOptions().get(0);
    }

    // The description and both main buffers must exist before optionChanged, which reads the input
    // and output buffers and relinks them.
    setDtModule(mod);
    input = new JobMainBuffer(this);
    output = new JobMainBuffer(this);

    optionChanged(first, setDefaultValue, false);
  }


  /**
   * Creates a module provided with a module description.
   * Depending on the description the module will be an instance of
   * JobUndefinedModule, JobIfthnModule, JobDefinedLibrary or JobModule.
   *
   * See also {@link JobModule#JobModule(ru.dorroria.dict.DtModule, DtOption, boolean) JobModule}
   * constructor for more details about fields and exceptions.
   *
   * @param   mod Module description
   * @param   first First option to process
   * @param   setDefaultValue Flag to set default values
   * @return  Newly created module
   * @throws  JobException Job is invalid
   */
  public static JobModule create(DtModule mod, DtOption first,
                                 boolean setDefaultValue)
      throws JobException {

    // The undo manager is locked for this description while the module is built. The finally block
    // unlocks it even when a constructor throws.
    JobUndoManager.getInstance().lock(mod);

    try {
      // The checks run in order and the first match wins. An undefined id or flag is tested before
      // the IFTHN name, the author and the LIB prefix.
      if (mod.getId().equals("XXXXX") || mod.isUndefinedModule())
        return new JobUndefinedModule(mod, first, setDefaultValue);
      else if (JobUtilities.isIFTHN(mod.getName()))
        return new JobIfthnModule(mod, first, setDefaultValue);
      else if (mod.getAuthor() != null && mod.getAuthor().equals("xango"))
        return new JobUndefinedModule(mod, first, setDefaultValue);
      else if (mod.getName().startsWith("LIB"))
        return new JobDefinedLibrary(mod, first, setDefaultValue);
      else
        return new JobModule(mod, first, setDefaultValue);
    } finally {
      JobUndoManager.getInstance().unlock(mod);
    }
  }


  /**
   * Creates a module provided with a module name and option.
   * If the dictionary does not contain module with provided
   * name, the "XXXXX" module is taken and the name is set to it.
   *
   * See also {@link JobModule#create(DtModule, DtOption, boolean)}.
   *
   * @param   dict Dictionary of modules
   * @param   name Name of required module
   * @param   set Option to process
   * @param   setDefaultValue Flag to set default values
   * @return  Newly created module
   * @throws  JobException Job is invalid
   */
  public static JobModule create(DtDictionary dict, String name,
                                 DtOption set, boolean setDefaultValue)
      throws JobException {

    boolean setName = false;
    // An unknown name falls back to the "XXXXX" description, and the requested name is then
    // written onto it. The exception is raised only if the dictionary lacks that fallback too.
    DtModule mod = dict.getModule(name);

    if (mod == null) {

      //  When the module was not found, we are setting
      // it to undefined module
      mod = dict.getModule("XXXXX");
      setName = true;
    }

    if (mod == null)
      throw new JobException(
          String.format(
              Translator.translateJobEditor("GET_MODULE_PROBLEM"),
              name));

    JobModule m = JobModule.create(mod, set, setDefaultValue);

    if (setName)
      m.setName(name);

    return m;
  }


  /**
   * Check possibility to set this module as first.
   * Only module of input loop can be the first module.
   *
   * @return <b>true</b> if this module can be first
   * <i><b>false</b></i> otherwise.
   */
  public boolean canFirst() {
    Job job = getJob();
    if (job == null) return false;
    JobLoop loop = getLoop();
    if (loop == null) return false;
    if (!job.getManager().isLoopInput(loop.getNumber()))
      return false;
    return loop.getModules().indexOf(this) == 0;
  }


  /**
   * Check this module is the first module of the job.
   * @return <b>true</b> if the module is the first
   * <i><b>false</b></i> otherwise.
   */
  public boolean isFirst() {
    return first;
  }


  /**
   * Mark this module as the first. When marked, the loop of the module
   * becomes the first loop and the first PROCS instruction refers to it.
   */
  public void setFirst(boolean first) {
    if (this.first == first) return;
    // A request to become first is silently dropped unless this is module 0 of an input loop.
    // Clearing the flag needs no such check.
    if (first) {
      if (!canFirst())
        return;
    }
    Job job = getJob();
    if (job == null) return;
    JobModule module = job.getFirstInputModule();
    // Only one module is first at a time, so the previous holder is released. It is passed to the
    // command for undo.
    if (module != null)
      module.first = false;
    if (first)
      job.setFirstInputModule(this);
    else
      job.setFirstInputModule(null);
    this.storeCommand(this.new SetFirstCommand(module, this, first));
    this.first = first;

    if (first) {
      // The loop moves to index 0 and the first PROCS value is rewritten from the loop number:
      // loop 3 gives "X(YB3)". Any failure there is ignored, and the flag change stands.
      job.changeLoopIndex(0, getLoop(), true, true);
      try {
        job.getProcs().get(0).
                setValue("X(YB" + getLoop().getNumber() + ")");
      } catch (Exception ex) {
      }
    }

    job.getManager().sendJobEvent(new JobEvent(this, JobEvent.Type.First_Module_Changed));
  }


  /**
   * Get copy of the module. Method will make the module independent
   * copy of the module that is used in undo operations and when it
   * is requested to duplicate the module. Note there is no link to
   * parent object anymore.
   *
   * @return Copy of the job module
   */
  @Override
  public JobObject getCopy() {

    JobModule copyModule = (JobModule)super.getCopy();

    if (copyModule == null)
      return null;

    // The undo manager is locked on this module while the copy is assembled.
    JobUndoManager.getInstance().lock(this);

    copyModule.dtModule = this.dtModule;
    copyModule.dtOption = this.dtOption;
    copyModule.x = this.x;
    copyModule.y = this.y;
    copyModule.color = this.color;
    copyModule.commentedOut = this.commentedOut;

    // Each copied child is attached to the copy before relations are built further down.
    for (JobSwitch moduleSwitch : moduleSwitches) {
      JobSwitch copySwitch = (JobSwitch)moduleSwitch.getCopy();
      copySwitch.setParent(copyModule);
      copyModule.moduleSwitches.add(copySwitch);
    }

    copyModule.input = (JobMainBuffer)this.input.getCopy();
    copyModule.input.setParent(copyModule);
    copyModule.output = (JobMainBuffer)this.output.getCopy();
    copyModule.output.setParent(copyModule);
    LinkedList<JobAuxBuffer> copyAuxBuffers = new LinkedList<JobAuxBuffer>();

    for (JobGroup group : groups) {
      JobGroup copyGroup = (JobGroup)group.getCopy();
      copyModule.groups.add(copyGroup);
      copyGroup.setParent(copyModule);
    }

    // Auxiliary buffers are gathered from the copied groups, not from this module's list. Only
    // those holding a value are registered with the copy. Each one looks up its post-processing
    // loop only after its parent chain is in place.
    lookForBuffers(copyModule.groups, copyAuxBuffers);

    for (JobAuxBuffer copyAuxBuffer: copyAuxBuffers) {
      copyAuxBuffer.findPostrocessingLoop();
      if (copyAuxBuffer.isContainValue())
        copyModule.auxiliaryBuffers.add(copyAuxBuffer);
    }

    copyModule.input.findPostrocessingLoop();
    copyModule.output.findPostrocessingLoop();

    // Comments are re-anchored to the copy's counterpart of the original anchor.
    for (JobCommentBox comment : getComments()) {
      JobCommentBox copyComment = (JobCommentBox)comment.getCopy();
      copyComment.setAnchor(lookForAnchor(copyModule, comment.getAnchor()));
      copyModule.addComment(copyComment);
    }

    copyModule.matrixFlowControlEnabled = this.matrixFlowControlEnabled;

    if (this.matrixFlowControl != null) {
      copyModule.matrixFlowControl =
          (JobMatrixFlowControl)this.matrixFlowControl.getCopy();

      copyModule.matrixFlowControl.setParent(copyModule);
    }

    // Relations need the copied groups in place. If the option were null, createRelations would
    // run a full option change to the first option. The correctness recount comes last.
    copyModule.createRelations();
    copyModule.updateCorrect(null);

    JobUndoManager.getInstance().unlock(this);

    return copyModule;
  }


  /**
   * Do task after file load are performed, so the module has a
   * parent object.
   */
  @Override
  public void doAfterLoad(Object parent) {
    super.doAfterLoad(parent);
    // Relations can be built only once the parent is known. getViolation is called for its side
    // effect of marking faulty objects incorrect; the result is not used.
    createRelations();
    getViolation();
  }


  /**
   * Dummy class for correctness check.
   */
  static class ModuleCorrectObject extends JobAbstractObject {

    private static final long serialVersionUID = 4249247979731982143L;

    private final Set<JobArithmeticRelation> checkedRelations =
        new HashSet<JobArithmeticRelation>();

    boolean isRelationChecked(JobArithmeticRelation relation) {
      return checkedRelations.contains(relation);
    }

    void setRelationChecked(JobArithmeticRelation relation) {
      checkedRelations.add(relation);
    }

    /** Private constructor. */
    private ModuleCorrectObject() {}
  }



  /**
   * Update correct state for the object and its parent.
   *
   * @param changeCorrectObject Object that causes correctness
   * changing upward (from bottom) or null for processing
   * from toplevel to bottom
   */
  @Override
  void updateCorrect(JobObject changeCorrectObject) {

    // A null argument recomputes every group top-down. All groups share one ModuleCorrectObject,
    // so each arithmetic relation is checked only once per pass. This branch does not notify the
    // parent.
    if (changeCorrectObject == null) {

      boolean newCorrect = true;

      // Shared object for checking relations
      ModuleCorrectObject correctObject = new ModuleCorrectObject();

      for (JobGroup group : getGroups()) {
        group.updateCorrect(correctObject);
        if (!group.isCorrect())
          newCorrect = false;
      }

      setCorrect(newCorrect);

    } else {

      // Upward path: a child has reported a change. An incorrect child makes the module incorrect
      // at once. A correct child makes it correct only if every group is correct. The parent is
      // told only when the module's own state flips.
      boolean oldCorrect = isCorrect();

      if (changeCorrectObject.isCorrect()) {

        boolean newCorrect = true;

        for (JobGroup group : getGroups()) {
          if (!group.isCorrect()) {
            newCorrect = false;
            break;
          }
        }

        setCorrect(newCorrect);

      } else {
        setCorrect(false);
      }

      if (oldCorrect != isCorrect() &&
          (getParent() instanceof JobAbstractObject)) {

        ((JobAbstractObject)getParent()).updateCorrect(this);
      }
    }
  }


  /**
   * Get the module selection status.
   *
   * @return <code>true</code> if module is selected or <code>false</code>
   */
  @Override
  public boolean isSelected() {
    return selected;
  }

  /**
   * Select the module.
   *
   * @param value New selected state
   */
  @Override
  public void setSelected(boolean value) {
    selected = value;
  }


  /**
   * Get the commented out status.
   *
   * @return <code>true</code> if the module is commented out
   * or <code>false</code>
   */
  @Override
  public boolean isCommentedOut() {
    return commentedOut;
  }


  @Override
  public boolean isCorrect() {
    // A commented-out module always reports correct, whatever its groups hold. The flip checks in
    // updateCorrect therefore ignore group state while it is commented out.
    return isCommentedOut() || super.isCorrect();
  }


  /**
   * Set commented out status.
   *
   * @param value New commented out status
   */
  @Override
  public void setCommentedOut(boolean value) {
    commentedOut = value;
  }


  /**
   * Set hightlighted value.
   *
   * @param value True if the object should be highlighted
   */
  public void setHighlighted(boolean value) {
    this.highlighted = value;
  }


  /**
   * Get hightlighted value.
   *
   * @return True if the object is highlighted
   */
  public boolean isHightlighted() {
    return this.highlighted;
  }


  /**
   * Check the module. Return not <code>null</code> object if
   * any problem is detected.
   *
   * @return Flow violation or an error or <code>null</code>
   */
  @Override
  public JobFlowViolation check() {

    if (!isCommentedOut()) {
      JobViolation v = getViolation();
      if (v != null)
        return new JobFlowViolation(
          this,
          JobFlowViolation.Type.JOB_VALUE_VIOLATION,
          v);
    }

    return null;
  }


  /**
   * Module id.
   */
  @Override
  public String getId() {
    return id;
  }


  /**
   * Create new ID for the module. The ID consists of the module kind,
   * the loop number and the index of the module in its parent.
   */
  @Override
  public void generateID() {

    JobInstructable loop = (JobInstructable)getParent();
    String n;

    if (getName().equals("ELSE"))
      n = "ELSE.";
    else
      n = "MDL.";

    // Examples: index 4 in loop 2 gives "MDL.2.4", or "ELSE.2.4" for ELSE. A parent that is not a
    // loop gives "MDL..4". The parent must be set and must be a JobInstructable.
    id = n + (loop instanceof JobLoop ? ((JobLoop)loop).getNumber() : "") +
        "." + loop.getInstructions().indexOf(this);
  }


  /**
   * Is the module an input module. The input module does not
   * have any input link from other buffers.
   *
   * @return <code>true</code> if module is an input (no BufferType.INPUT
   * connections) or <code>false</code> otherwise
   */
  public boolean isInput() {

    // A module inside an IFTHN branch is never an input. Otherwise any connected buffer of INPUT
    // type disqualifies it.
    if (getIfthnParent() != null)
      return false;

    JobBufferIterator bi = new JobBufferIterator(this);

    for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next())
      if (buffer.getType() == DtParAuxBuffer.BufferType.INPUT &&
          !buffer.getOppositeBuffers().isEmpty())
        return false;

    return true;
  }


 /**
  * Looks through the groups of parameters for job library modules.
  *
  * @param libraries The arraylist of libraries in the job
  * @return <b>true</b> if any group contains one of the libraries
  */
  public boolean isLibrariesContained(ArrayList<JobDefinedLibrary> libraries) {

    for (JobGroup jGroup : groups)
      if (jGroup.isLibrariesContained(libraries))
        return true;

    return false;
  }


  /**
   * Function returns candidate input buffer attached to any parameter
   * if it contains a value, otherwise the main input buffer.
   *
   * @return The input buffer parameter or the main input buffer
   */
  public JobMainBuffer getInput() {
    JobMainBuffer buff = getCandidateToInput();
    // The parameter buffer wins only when it holds a value.
    if (buff != null && buff.isContainValue()) return buff;
    return this.input;
  }


  /**
   * Function returns candidate output buffer attached to any parameter
   * if it contains a value, otherwise the main output buffer.
   *
   * @return The output buffer parameter or the main output buffer
   */
  public JobMainBuffer getOutput() {
    JobMainBuffer buff = getCandidateToOutput();
    if (buff != null && buff.isContainValue()) return buff;
    return this.output;
  }


  /**
   * Function returns candidate input buffer attached
   * to any parameter. If the input buffer is not found,
   * the main input buffer will be taken. The result can be missing
   * a connection.
   */
  public JobMainBuffer getCandidateToInput() {
    JobMainBuffer buff = input;
    DtOption option = getDtOption();
    // Used only when the option has no main input buffer. Then the first INPUT-type main buffer
    // parameter in the groups is used, whether or not it holds a value.
    if (option != null && !option.hasMainInputBuffer()) {
      JobMainBuffer par_buff = lookForMainBuffer(getGroups(), DtParAuxBuffer.BufferType.INPUT);
      if (par_buff != null) buff = par_buff;
    }
    return buff;
  }


  /**
   * Function returns candidate output buffer attached
   * to any parameter. If the output buffer is not found,
   * the main output buffer will be taken. The result can be missing
   * a connection.
   */
  public JobMainBuffer getCandidateToOutput() {
    JobMainBuffer buff = output;
    DtOption option = getDtOption();
    if (option != null && !option.hasMainOutputBuffer()) {
      JobMainBuffer par_buff = lookForMainBuffer(getGroups(), DtParAuxBuffer.BufferType.OUTPUT);
      if (par_buff != null) buff = par_buff;
    }
    return buff;
  }


  /**
   * Get module switches. A new switches can be added using
   * {@link #addSwitch(ru.dorroria.xjob.job.JobSwitch)
   * addSwitch()} method and removed using
   * {@link #removeSwitch(ru.dorroria.xjob.job.JobSwitch)
   * removeSwitch()} method.
   *
   * @return Collection of the module switches
   */
  public List<JobSwitch> getSwitches() {
    // This is the live list, so changes made through it are neither recorded nor announced.
    return moduleSwitches;
  }


  /**
   * Replace the list of switches. A new switches can be
   * added using {@link #addSwitch(ru.dorroria.xjob.job.JobSwitch)
   * addSwitch()} method and removed using
   * {@link #removeSwitch(ru.dorroria.xjob.job.JobSwitch)
   * removeSwitch()} method.
   *
   * @param values New switches to set
   */
  public void setSwitches(List<JobSwitch> values) {
    // Replaces the list directly. No undo command or event is produced.
    moduleSwitches = values;
    for (JobSwitch moduleSwitch : values)
      moduleSwitch.setParent(this);
  }


  /**
   * Add new switch.
   *
   * @param js New switch
   * @see #removeSwitch(ru.dorroria.xjob.job.JobSwitch)
   */
  public void addSwitch(JobSwitch js) {

    moduleSwitches.add(js);
    js.setParent(this);
    storeAddCommand(
        JobListCommand.Type.SwitchInModule,
        js, moduleSwitches.size() - 1);

    sendEvent(
        new JobEvent(
            this, JobEvent.Type.Switch_Added,
            moduleSwitches.size() - 1));
  }


  /**
   * Insert new switch at specified index to module.
   *
   * @param js New switch
   * @param index Index where switch is inserted
   * @see #removeSwitch(ru.dorroria.xjob.job.JobSwitch)
   */
  public void insertSwitch(JobSwitch js, int index) {

    moduleSwitches.add(index, js);
    js.setParent(this);
    storeAddCommand(JobListCommand.Type.SwitchInModule, js, index);
    JobEvent e = new JobEvent(this, JobEvent.Type.Switch_Added, index);
    sendEvent(e);
  }


  /**
   * Remove switch from the current list.
   *
   * @param js Switch to remove
   * @see #addSwitch(ru.dorroria.xjob.job.JobSwitch)
   */
  public void removeSwitch(JobSwitch js) {
    int index = moduleSwitches.indexOf(js);

    if (index < 0)
      return;

    moduleSwitches.remove(js);
    storeRemoveCommand(JobListCommand.Type.SwitchInModule, js, index);
    sendEvent(new JobEvent(this, JobEvent.Type.Switch_Removed, js));
    js.setParent(null);
  }


  /**
   * Get option groups with parameters. To get a single
   * group see
   * {@link #getGroup(ru.dorroria.dict.DtGroup)
   * getGroup()} method.
   *
   * @return Unmodifiable collection of the option groups
   */
  public List<JobGroup> getGroups() {
    return groupsWrapper;
  }


  /**
   * Get dictionary module description.
   *
   * @return Dictionary module description (can be <code>null</code>)
   */
  public DtModule getDtModule() {
    return dtModule;
  }


  /**
   * Get job module name. The name is taken from the dictionary
   * module description (see {@link #getDtModule()}).
   *
   * @return Dictionary module name
   */
  public String getName() {
    // The description must be set. hashCode and toString call this.
    return getDtModule().getName();
  }


  /**
   * Set job module name.
   * @param name New name to set
   */
  public void setName(String name) {
    // The name is written onto the dictionary description under the current default locale
    // language. getName reads it back from there.
    getDtModule().setName(Locale.getDefault().getLanguage(), name);
  }


  /**
   * Set job module description.
   *
   * @param value Dictionary module description to set
   */
  public void setDtModule(DtModule value) {
    dtModule = value;
  }


  /**
   * Get option object from the module description.
   *
   * @return Option object from the dictionary
   * @see #setDtOption(ru.dorroria.dict.DtOption)
   * @see ru.dorroria.dict.DtOption
   */
  public DtOption getDtOption() {
    return dtOption;
  }


  /**
   * Set option object to the job module.
   * The groups of parameters should be (re)created.
   *
   * @param options An object describing an option to set, or
   * <code>null</code> for the first option of the module
   * @param setDefaultValue Flag to set default values
   * @param preserveValues Flag to preserve existing values
   * @see #getDtOption()
   * @see ru.dorroria.dict.DtOption
   */
  public void setDtOption(DtOption options, boolean setDefaultValue,
                          boolean preserveValues) {

    // A null option selects the first option. The same option object does nothing, so values are
    // not re-defaulted.
    if (options == null)
      options = dtModule.getOptions().get(0);

    if (getDtOption() != options)
      optionChanged(options, setDefaultValue, preserveValues);
  }


  /**
   * Set option object to the job module. New parameters get
   * their default values.
   *
   * @param options An object describing an option to set
   * @see #getDtOption()
   * @see ru.dorroria.dict.DtOption
   */
  public void setDtOption(DtOption options) {
    setDtOption(options, true, false);
  }


  /**
   * Set default values for all module parameters.
   */
  public void setDefaultValues() {
    for (JobGroup grp : groups)
      grp.setDefaultValue();
  }


  /**
   * Run post processing for the module in two passes.
   */
  public void postProcess() {

    // Pass 0 completes for every group before pass 1 starts.
    for (JobGroup grp: groups)
      grp.postProcess(0);

    for (JobGroup grp: groups)
      grp.postProcess(1);
  }


  /**
   * Get X coordinate of the module on the canvas.
   *
   * @return Module X coordinate
   */
  public Integer getX() {
    return x;
  }


  /**
   * Set X coordinate of the module on the canvas. Comment boxes
   * with defined coordinates are moved together with the module.
   *
   * @param value Module X coordinate to set
   */
  public void setX(int value) {

    if (x == value)
      return;

    // The command records the old value before x changes. Comment boxes with a defined x move by
    // the same delta: x 100 to 130 moves a box at 40 to 70.
    storeReplaceCommand(ReplaceCommand.Type.ModuleX, getX(), value);

    if (comments != null) {
      int dx = value - x;
      for (JobCommentBox commentBox : getComments()) {
        if (commentBox.getX() != UNDEFINED_COORDINATE)
          commentBox.setX(commentBox.getX() + dx);
      }
    }

    x = value;
  }


  /**
   * Get Y coordinate of the module on the canvas.
   *
   * @return Module Y coordinate
   */
  public Integer getY() {
    return y;
  }


  /**
   * Set Y coordinate of the module on the canvas. Comment boxes
   * with defined coordinates are moved together with the module.
   *
   * @param value Module Y coordinate to set
   */
  public void setY(int value) {

    if (y == value)
      return;

    // The command records the old value before y changes. Boxes with a defined y move by the same
    // delta as the module.
    storeReplaceCommand(ReplaceCommand.Type.ModuleY, getY(), value);

    if (comments != null) {
      int dy = value - y;
      for (JobCommentBox commentBox : getComments()) {
        if (commentBox.getY() != UNDEFINED_COORDINATE)
          commentBox.setY(commentBox.getY() + dy);
      }
    }

    y = value;
  }

  /**
   * Get color of this job module.
   *
   * @return Color of the module
   */
  public Color getColor() {
    return color;
  }


  /**
   * Set color for this job module.
   *
   * @param c Color to set
   */
  public void setColor(Color c) {
    // An equal colour, including null to null, stores no undo command.
    if (Objects.equals(color, c)) return;
    storeReplaceCommand(ReplaceCommand.Type.ModuleColor, color, c);
    color = c;
  }


  /**
   * Return parent ifthn module. This method allows to mark the module
   * that is in true or false branches of the ifthn module.
   *
   * @return Ifthn module
   */
  public JobIfthnModule getIfthnParent() {
    return parentIfthn;
  }


  /**
   * Set parent ifthn module.
   *
   * @param value Ifthn module
   */
  public void setIfthnParent(JobIfthnModule value) {

    if (parentIfthn == value)
      return;

    JobIfthnModule oldValue = parentIfthn;
    parentIfthn = value;

    // The event carries the previous parent.
    storeReplaceCommand(
        ReplaceCommand.Type.ModuleIfthnParent,
        oldValue, value);

    sendEvent(
        new JobEvent(
            this, JobEvent.Type.Module_Ifthn_Changed,
            oldValue));
  }


  /**
   * Function returns true if Matrix Flow Control is enabled for this module.
   *
   * @return True if Matrix Flow Control is enabled
   */
  public boolean isMatrixFlowControlEnabled() {
    return matrixFlowControlEnabled;
  }


  /**
   * Enable Matrix Flow Control.
   *
   * @throws JobException if it is impossible to enable Matrix FlowControl
   * @see #disableMatrixFlowControl()
   */
  public void enableMatrixFlowControl() throws JobException {

    if (!matrixFlowControlEnabled) {

      // The flag is set first and rolled back if the flow control cannot be built. The original
      // exception is replaced by a translated message. The object is created only once, and the
      // undo command and event occur only on a real change.
      matrixFlowControlEnabled = true;

      if (matrixFlowControl == null) {
        try {
          matrixFlowControl = new JobMatrixFlowControl(this);
        } catch (JobException e) {
          matrixFlowControlEnabled = false;
          throw new JobException(
              Translator.translateJobEditor("MXCTL_MISSING"));
        }
      }

      storeCommand(new ChangeMatrixFlowControlEnableCommand(true));
      sendEvent(new JobEvent(this, JobEvent.Type.MatrixFlowControl_Enable_Changed));
    }
  }


  /**
   * Disable Matrix Flow Control.
   *
   * @see #enableMatrixFlowControl()
   */
  public void disableMatrixFlowControl() {
    disableMatrixFlowControl(false);
  }


  /**
   * Disable Matrix Flow Control.
   *
   * @param reset - reset Matrix Flow Control data
   * @see #enableMatrixFlowControl()
   */
  public void disableMatrixFlowControl(boolean reset) {

    if (matrixFlowControlEnabled) {

      matrixFlowControlEnabled = false;

      // With reset, the data is dropped, so the next enable builds a fresh flow control. The event
      // carries the current object, which may be null.
      if (reset) {
        matrixFlowControl = null;
      }

      storeCommand(new ChangeMatrixFlowControlEnableCommand(false));

      sendEvent(new JobEvent(
          this, JobEvent.Type.MatrixFlowControl_Enable_Changed,
          matrixFlowControl));
    }
  }


  /**
   * Function returns Matrix Flow Control group if it is enabled.
   *
   * @return Return matrix flow control if it is enabled for this module
   */
  public JobMatrixFlowControl getMatrixFlowControl() {
    // Returns null while disabled, even if data is kept from an earlier enable.
    return matrixFlowControlEnabled ? matrixFlowControl : null;
  }


  /**
   * Set Matrix Flow Control group. The flow control is enabled
   * if the group is not <code>null</code>.
   * This method doesn't change parent module for specified flow
   * control.
   *
   * @param flow Matrix flow control
   */
  public void setMatrixFlowControl(JobMatrixFlowControl flow) {
    // No undo command or event is produced here.
    matrixFlowControl = flow;
    matrixFlowControlEnabled = flow != null;
  }


  /**
   * Command that stores changing matrix flow control enable.
   */
  private class ChangeMatrixFlowControlEnableCommand extends JobUndoCommand {

    boolean newEnableValue;

    ChangeMatrixFlowControlEnableCommand(boolean newValue) {
      this.newEnableValue = newValue;
    }

    /**
     * Undo and redo only toggle the flag. The flow control object itself is kept, so a later
     * enable reuses its data.
     */
    @Override
    public void undo(JobCommandStack subcommands) {
      if (subcommands != null)
        subcommands.undo();
      resetEnabled(!newEnableValue);
    }

    @Override
    public void redo(JobCommandStack subcommands) {
      if (subcommands != null)
        subcommands.redo();
      resetEnabled(newEnableValue);
    }

    @Override
    public void die() {}

    private void resetEnabled(boolean value) {
      matrixFlowControlEnabled = value;
      sendEvent(
          new JobEvent(
          JobModule.this, JobEvent.Type.MatrixFlowControl_Enable_Changed,
          matrixFlowControl));
    }

    @Override
    public String toString() {
      return "Matrix flow control enable changed: old = " +
               (!newEnableValue ? 1 : 0) + ", new = " + newEnableValue;
    }
  }


  /**
   * Return temporary data object.
   *
   * @return Temporary data object
   */
  public TempModuleData getData() {
    return data;
  }


  /**
   * Get job loop object that contains the module. Can be
   * <code>null</code> in some cases.
   *
   * @return Loop object or <code>null</code>
   */
  public JobLoop getLoop() {
    JobObject parent = getParent();
    return parent instanceof JobLoop ? (JobLoop)parent : null;
  }


  /**
   * Get list of all auxiliary buffers contained in module.
   * New buffers cannot be added, but they can be removed using
   * {@link #removeAuxBuffer(ru.dorroria.xjob.job.JobAuxBuffer) removeAuxBuffer}
   * method.
   *
   * @return List of auxiliary buffers
   */
  public List<JobAuxBuffer> getAuxiliaryBuffers() {
    return auxiliaryBuffersWrapper;
  }


  /**
   * Get group of parameters. For the matrix flow control group the
   * matrix flow control is enabled.
   *
   * @param group Value group
   * @return Group of parameters
   */
  public JobGroup getGroup(DtGroup group) {

    DtModule module = getDtModule();
    DtDictionary dict = module.getDict();

    JobGroup jobgroup = null;

    // Asking for the flow control group enables it as a side effect, recording an undo step. Null
    // comes back if enabling fails or no group matches.
    if (DtMatrixFlowControl.getGroup(dict) == group) {

      try {
        enableMatrixFlowControl();
        jobgroup = matrixFlowControl;
      } catch (JobException e) {
        jobgroup = null;
      }

    } else {

      for (JobGroup g : groups) {
        if (g.getDtGroup() == group) {
          jobgroup = g;
          break;
        }
      }
    }

    return jobgroup;
  }


  /**
   * Do all module parameters have values (Violation.)
   * Violation check goes deep into all parameters
   * and their children values.
   *
   * @param all Check all the object or it will stop at first violation
   * @return A violation when one or more parameters have no value,
   * otherwise <code>null</code> is returned
   */
  private JobViolation getViolations(boolean all) {

    // A violation raised by checkViolation arrives wrapped in a RuntimeException. Only a
    // JobViolation cause is handled: its objects are marked incorrect and it is returned. Any
    // other runtime exception results in null. With all false the pass stops at the first
    // violation.
    try {

      JobValue.passAndDo(getGroups(),
          new JobValue.JobValueAction() {
            public boolean processJobValue(JobValue jv) throws Exception {
              jv.checkViolation();
              return false;
            }
          },
          false, !all);

    } catch (final RuntimeException e) {

      if (e.getCause() instanceof JobViolation) {
        JobViolation v = (JobViolation)e.getCause();
        setAllFindedJobObjectsInJobViolationIncorrect(v);
        return (JobViolation)e.getCause();
      }
    }

    return null;
  }


  /**
   * Finds all JobObject connected with violation. Set all finded JobObjects
   * as incorrect for example for paint red.
   * @param v JobViolation with bad JobObject.
   */
  private static void setAllFindedJobObjectsInJobViolationIncorrect(JobViolation v) {

    // Marks each offending value and every ancestor up the parent chain as incorrect, including
    // this module and its containers. Additional violations are walked recursively.
    for (JobValue jobValue : v.getValues())
      for (JobObject jobObject = jobValue;
           jobObject != null && jobObject instanceof JobAbstractObject;
           jobObject = jobObject.getParent()) {

        ((JobAbstractObject) jobObject).setCorrect(false);
      }

    if(v.getAddViols() != null)
      for (JobViolation jobViolation : v.getAddViols())
        setAllFindedJobObjectsInJobViolationIncorrect(jobViolation);
  }


  /**
   * Get main violation present in module. Run {@link #getAllViolations()}
   * when all the violations are needed.<br>
   * Violation check goes deep into all parameters
   * and their children values.
   *
   * @return A violation when one or more parameters have no value,
   * otherwise <code>null</code> is returned
   */
  public JobViolation getViolation() {
    return getViolations(false);
  }


  /**
   * Get all violations present in module. Run {@link #getViolation()}
   * when only main violation is needed.<br>
   * Violation check goes deep into all parameters
   * and their children values.
   *
   * @return A violation when one or more parameters have no value,
   * otherwise <code>null</code> is returned
   */
  public JobViolation getAllViolations() {
    return getViolations(true);
  }


  /** {@inheritDoc} */
  @Override
  public void addVisualizer(JobVisualizer visualizer) {

    super.addVisualizer(visualizer);

    if (input != null)
      input.addVisualizer(visualizer);
    if (output != null)
      output.addVisualizer(visualizer);

    for (JobSwitch moduleSwitch : moduleSwitches)
      moduleSwitch.addVisualizer(visualizer);

    // Groups get common visualizers only for Visualizer instances. Matrix flow control gets one
    // only if it is enabled at this moment.
    if (visualizer instanceof Visualizer) {
      for (JobGroup group : groups)
        group.addCommonVisualizer((Visualizer)visualizer);
    }

    if (visualizer instanceof Visualizer && isMatrixFlowControlEnabled())
      getMatrixFlowControl().addCommonVisualizer((Visualizer)visualizer);
  }


  /** {@inheritDoc} */
  @Override
  public void removeVisualizer(JobVisualizer visualizer) {

    super.removeVisualizer(visualizer);

    if (input != null)
      input.removeVisualizer(visualizer);
    if (output != null)
      output.removeVisualizer(visualizer);

    for (JobSwitch moduleSwitch : moduleSwitches)
      moduleSwitch.removeVisualizer(visualizer);

    if (visualizer instanceof Visualizer) {
      for (JobGroup group : groups)
        group.removeCommonVisualizer((Visualizer)visualizer);
    }

    if (visualizer instanceof Visualizer && isMatrixFlowControlEnabled())
      getMatrixFlowControl().removeCommonVisualizer((Visualizer)visualizer);
  }


  /**
   * Function returns true if module has a
   * {@link ru.dorroria.dict.DtParMainBuffer main buffer} of the given type
   * (0 for input, 1 for output).
   *
   * @return <b>true</b> if and only if this module has buffers
   * <i><b>false</b></i> otherwise.
   */
  public boolean hasBuffers(int type) {

    DtOption option = this.getDtOption();
    if (option == null) return false;

    // Type 0 means input and 1 means output; any other value gives false. A buffer parameter
    // counts only when it holds a value.
    switch (type) {
      case 0:
        if (option.hasMainInputBuffer()) return true;
        JobMainBuffer par_buff = lookForMainBuffer(getGroups(), DtParAuxBuffer.BufferType.INPUT);
        return par_buff != null ? par_buff.isContainValue() : false;
      case 1:
        if (option.hasMainOutputBuffer()) return true;
        par_buff = lookForMainBuffer(getGroups(), DtParAuxBuffer.BufferType.OUTPUT);
        return par_buff != null ? par_buff.isContainValue() : false;
    }

    return false;
  }


  /**
   * Function returns true if the option of the module is multi-channel.
   *
   * @return <b>true</b> if the module is multi-channel
   * <i><b>false</b></i> otherwise.
   */
  public boolean isMultiChannel() {
    DtOption option = this.getDtOption();
    if (option == null) return false;
    return option.isMultiChannel();
  }


  /**
   * Is the module "patched". When the module is not defined this
   * method returns <code>-1</code>. When module is patched it returns
   * <code>0</code>. Otherwise (unpatched module) it returns
   * <code>1</code>.
   *
   * @return <code>1</code> / <code>0</code> when module is unpatched /
   * patched or <code>-1</code> when module is not defined
   */
  public int isPatched() {

    DtModule module = this.getDtModule();

    if (module == null)
      return -1;

    JobPatch p = getPatch();

    // -1 also covers a module for which no patch could be resolved. 0 means the patch lists this
    // module's id.
    if (p == null)
      return -1;

    if (p.getDtPatch() == null)
      return -1;

    return p.getDtPatch().getModuleNames().contains(module.getId()) ? 0 : 1;
  }


  /**
   * Get patch for this module when the dictionary is patched.
   *
   * @return Patch for the module
   */
  public JobPatch getPatch() {

    DtModule module = this.getDtModule();

    if (module == null)
      return null;

    if (!(this.getDictionary() instanceof DtPatchedDictionary))
      return null;

    if (this instanceof JobUndefinedModule)
      return null;

    String name = module.getId();

    List<JobPatch> patches =
        this.getJob().getPatchesForModule(name);

    List<JobPatch> writtenPatches =
        this.getJob().getPatchesFromJobForModule(name);

    // A single dictionary patch is preferred. Otherwise a single written patch counts only if it
    // is patched. Several patches give null. A job is required once the dictionary is patched.
    if (patches != null && patches.size() == 1)
        return patches.get(0);
    else if (writtenPatches != null && !writtenPatches.isEmpty() && writtenPatches.size() == 1)
      return writtenPatches.get(0).isPatched() ? writtenPatches.get(0) : null;
    else
      return null;
  }


  @Override
  public int hashCode() {
    // The hash follows the name alone, so renaming through setName changes it while the module
    // sits in a hash-based collection.
    return getName() == null ? 0 : getName().hashCode();
  }


  @Override
  public String toString() {
    return getName() + " (" + getX() + ';' + getY() + ')';
  }


  /**
   * Add new comment box to list of comment boxes for this module.
   *
   * @param commentBox Comment box to add
   */
  @Override
  public void addComment(JobCommentBox commentBox) {
    addComment(commentBox, false);
  }


  /**
   * Add new comment box to list of comment boxes for this module.
   *
   * @param commentBox Comment box to add
   * @param arrangeComments Arrange comments then the method is running.
   */
  @Override
  public void addComment(JobCommentBox commentBox,
                         boolean arrangeComments) {

    // The list and its view are created on first use.
    if (comments == null) {
      comments = new ArrayList<JobCommentBox>(2);
      commentsWrapper = Collections.unmodifiableList(comments);
    }

    comments.add(commentBox);
    commentBox.setParent(this);

    // Without arranging, the box's position is corrected at once. With arranging, an
    // arrange-required event follows the add event instead.
    if (!arrangeComments)
      commentBox.correctFlowPosition();

    this.storeAddCommand(
        JobListCommand.Type.CommentBoxInModule,
        commentBox, comments.size() - 1);

    sendEvent(
        new JobEvent(
            this, JobEvent.Type.Comment_Box_Added,
            comments.size() - 1));

    if (arrangeComments)
      sendEvent(new JobEvent(
        this, JobEvent.Type.Comment_Box_Arrange_Required,
        commentBox));
  }


  /**
   * Insert new comment at specified index to module.
   *
   * @param index Index where comment box is inserted
   * @param commentBox Comment box to add
   */
  @Override
  public void insertComment(int index, JobCommentBox commentBox) {
    insertComment(index, commentBox, false);
  }


  /**
   * Insert new comment at specified index to module.
   *
   * @param index Index where comment box is inserted
   * @param commentBox Comment box to add
   * @param arrangeComments Arrange comments then the method is running.
   */
  @Override
  public void insertComment(int index, JobCommentBox commentBox,
                            boolean arrangeComments) {

    if (comments == null) {
      comments = new ArrayList<JobCommentBox>(2);
      commentsWrapper = Collections.unmodifiableList(comments);
    }

    comments.add(index, commentBox);
    commentBox.setParent(this);
    this.storeAddCommand(
        JobListCommand.Type.CommentBoxInModule,
        commentBox, index);

    if (!arrangeComments)
      commentBox.correctFlowPosition();

    sendEvent(
        new JobEvent(
            this, JobEvent.Type.Comment_Box_Added,
            index));

    if (arrangeComments)
      sendEvent(new JobEvent(
        this, JobEvent.Type.Comment_Box_Arrange_Required,
        commentBox));
  }


  /**
   * Replace the comment box at the given position.
   *
   * @param index Index of the comment
   * @param commentBox Comment
   * @param arrangeComments Arrange comments then the method is running.
   */
  @Override
  public void setComment(int index, JobCommentBox commentBox, boolean arrangeComments) {

    if (comments == null) {
      comments = new ArrayList<JobCommentBox>(2);
      commentsWrapper = Collections.unmodifiableList(comments);
    }

    // The index must already exist. The swap is stored as a remove followed by an add, so undo
    // reverses both.
    JobCommentBox oldBox = comments.set(index, commentBox);
    this.storeRemoveCommand(
        JobListCommand.Type.CommentBoxInModule,
        oldBox, index);
    oldBox.setParent(null);
    commentBox.setParent(this);
    this.storeAddCommand(
        JobListCommand.Type.CommentBoxInModule,
        commentBox, index);

    if (!arrangeComments)
      commentBox.correctFlowPosition();

    sendEvent(
        new JobEvent(
            this, JobEvent.Type.Comment_Box_Added,
            index));

    if (arrangeComments)
      sendEvent(new JobEvent(
        this, JobEvent.Type.Comment_Box_Arrange_Required,
        commentBox));
  }


  /**
   * Remove the comment from list of module comments.
   *
   * @param commentBox Comment box to remove
   * @see #removeComment(ru.dorroria.xjob.job.JobCommentBox, boolean)
   */
  @Override
  public void removeComment(JobCommentBox commentBox) {
    removeComment(commentBox, false);
  }


  /**
   * Remove the comment from list of module comments.
   *
   * @param commentBox Comment box to remove
   * @param arrangeComments Arrange comments then the method is running.
   */
  @Override
  public void removeComment(JobCommentBox commentBox, boolean arrangeComments) {

    if (comments == null)
      return;

    int index = comments.indexOf(commentBox);

    if (index < 0)
      return;

    comments.remove(index);
    this.storeRemoveCommand(
        JobListCommand.Type.CommentBoxInModule,
        commentBox, index);

    // The event is sent while the box still has this module as parent. The parent and anchor are
    // cleared afterwards.
    sendEvent(
        new JobEvent(
        this, JobEvent.Type.Comment_Box_Removed,
        commentBox));

    commentBox.setParent(null);
    commentBox.setAnchor(null);

    if (arrangeComments)
      sendEvent(new JobEvent(
        this, JobEvent.Type.Comment_Box_Arrange_Required,
        commentBox));
  }


  /**
   * Get list of all comment boxes assigned to this job module.
   *
   * @return List of comment boxes assigned to this job module
   */
  @Override
  public List<JobCommentBox> getComments() {

    // With no comments, an empty immutable list is returned.
    if (this.comments == null) return Collections.emptyList();
    // After loading from file, the list may exist without its view, so the view is built here.
    if (this.commentsWrapper == null)
      this.commentsWrapper = Collections.unmodifiableList(this.comments);

    return this.commentsWrapper;
  }


  /**
   * Apply command to all values.
   *
   * @param action Action to apply all values.
   */
  public void apply(JobAction action) {
    for (JobGroup group : groups)
      group.apply(action);
  }


  /**
   * Set unrecognized parameters. These parameters are not divided into
   * groups of parameters.
   * @param newRest - unrecognized parameters
   */
  public void setUnrecognizedParameters(JobGSLValue newRest) {
    this.rest = newRest;
  }


  /**
   * Get unrecognized parameters. These parameters are not divided into
   * groups of parameters.
   * @return unrecognized parameters
   */
  public JobGSLValue getUnrecognizedParameters() {
    return this.rest;
  }


  /**
   * Returns stack of decoded values.
   *
   * @return Stack of last decoded values or <b>null</b>
   * if these values are not stored.
   */
  public LinkedHashMap<JobParameter, Integer> getStackOfDecodedValues() {
    return this.stackOfDecodedParams;
  }


  /**
   * Add new group of parameters to list of groups in module.
   *
   * @param group Value group
   */
  void addGroup(JobGroup group) {
    groups.add(group);
  }


  /**
   * Add new auxiliary buffer.
   *
   * @param buffer Buffer to add
   */
  void addAuxBuffer(JobAuxBuffer buffer) {
    auxiliaryBuffers.add(buffer);
    storeAddCommand(
        JobListCommand.Type.AuxBufferInModule,
        buffer, auxiliaryBuffers.size() - 1);
   }


  /**
   * Removing auxiliary buffer from the module.
   *
   * @param buffer Buffer to remove
   * @return <code>true</code> if buffer is removed
   */
  boolean removeAuxBuffer(JobAuxBuffer buffer) {

    int index = auxiliaryBuffers.indexOf(buffer);

    // Only a buffer that is present is removed and recorded.
    if (index >= 0 && index < auxiliaryBuffers.size()) {
      auxiliaryBuffers.remove(index);
      storeRemoveCommand(
          JobListCommand.Type.AuxBufferInModule,
          buffer, index);
      return true;
    }

    return false;
  }


  /**
   * Collect all auxiliary buffers that are presented in the module.
   * The method goes through the all JobValue objects in the groups, checks
   * the "instanceof" of JobAuxBuffer for all of them.
   *
   * @param groups Groups to search the buffers
   * @param buffers Output list of auxiliary buffers
   */
  private static void lookForBuffers(List<JobGroup> groups, final List<JobAuxBuffer> buffers) {

    JobValue.passAndDo(groups, new JobValue.JobValueAction() {

        public boolean processJobValue(final JobValue jv) {

          if (jv instanceof JobAuxBuffer)
            buffers.add((JobAuxBuffer) jv);

          return false;
        }
      },
      true);
  }


  /**
   * Collect all main buffers that are presented in the module. The
   * method goes through the all JobValue objects in the groups,
   * checks the "instanceof" of JobMainBuffer for all of them.
   *
   * @param groups Groups to search the buffers
   * @param buffers Output list of main buffers
   */
  private static void lookForMainBuffers(List<JobGroup> groups, final List<JobMainBuffer> buffers) {

    JobValue.passAndDo(groups, new JobValue.JobValueAction() {

        public boolean processJobValue(final JobValue jv) {

          if (jv instanceof JobMainBuffer)
            buffers.add((JobMainBuffer) jv);

          return false;
        }
      },
      true);
  }


  /**
   * Look for the main buffer inside all parameters of the module.
   *
   * @param groups To search the buffers
   * @param type The buffer type to search
   * @return The buffer or <b>null</b> if it is not found
   */
  private static JobMainBuffer lookForMainBuffer(List<JobGroup> groups, DtParAuxBuffer.BufferType type) {

    List<JobMainBuffer> buffers = new ArrayList<JobMainBuffer>();
    lookForMainBuffers(groups, buffers);

    for(JobMainBuffer buf : buffers) {
      DtParMainBuffer dtPar = (DtParMainBuffer) buf.getDtParameter();
      if (dtPar != null && dtPar.getType() == type)
        return buf;
    }

    return null;
  }


  /** Internal variable for value searching. */
  @XmlTransient static JobObject copyAnchor = null;

  /**
   * Looks for corresponding anchor to the comment box in duplicated job module.
   *
   * @param copyModule The duplicate module to search comments.
   * @param value The anchor object to search.
   * @return The anchor or <code>null</code> in case of searching is unsuccessfull
   */
  private static JobObject lookForAnchor(final JobModule copyModule, JobObject value) {

    // copyAnchor is static so the anonymous action can write to it. A module anchor maps to the
    // copy. A value anchor maps to the copied value with the same dictionary object, and every
    // match overwrites the field, so the one visited last wins. Any other anchor yields null.
    copyAnchor = null;

    if (value instanceof JobModule)
      copyAnchor = copyModule;

    if (value instanceof JobValue) {

      final JobValue jobValue = (JobValue)value;
      copyAnchor = null;

      JobValue.passAndDo(copyModule.getGroups(), new JobValue.JobValueAction() {
        public boolean processJobValue(final JobValue jv) {
          if (jv.getDtObject() == jobValue.getDtObject())
            copyAnchor = jv;
          return false;
        }
      }, true);
    }

    return copyAnchor;
  }


  /**
   * Creates all arithmetic relations presented in module. When no option
   * is set, the first option of the module is taken.
   */
  private void createRelations() {

    // Without an option, the first one is set through setDtOption(option), which runs a full
    // option change with default values.
    if (this.getDtModule() == null || this.getDtModule().getOptions().size() == 0)
      return;

    if (this.getDtOption() == null)
      this.setDtOption(this.getDtModule().getOptions().get(0));

    JobRelation.createRelations(getDtOption().getRelations(), getGroups());
    for (JobGroup grp: groups) grp.createRelationsForNonFirstOccurences();
  }


  /**
   * Function transfers main input and output links to one
   * of the internal parameters (if the buffer is found).
   *
   * @param oldMainBuf The previous buffer
   * @param newMainBuf The new buffer
   */
  public void reconnectBuffers(JobMainBuffer oldMainBuf,
                               JobMainBuffer newMainBuf) {

    // A defaulted old buffer resets a parameter buffer to its default; otherwise the value is
    // copied. Links are moved one by one, connected to the new buffer and then cut from the old.
    // Both buffers must be non-null.
    if (oldMainBuf != newMainBuf) {

      // A defaulted old buffer resets a parameter buffer to its
      // default, otherwise the old value is kept
      if (oldMainBuf.isDefaulted() && newMainBuf.isParameter())
        newMainBuf.setDefaultValue(); else
          newMainBuf.setValue(oldMainBuf.getValue());

      newMainBuf.setX(oldMainBuf.getX());
      newMainBuf.setY(oldMainBuf.getY());

      for (JobBufferable opBuf : oldMainBuf.getOppositeBuffers()) {
        JobUtilities.connectBuffers(newMainBuf, opBuf);
        JobUtilities.disconnectBuffers(oldMainBuf, opBuf);
      }
    }

    // Refresh the post processing loop of the buffer
    newMainBuf.setPostProcessingLoop(null);
    // The loop was cleared just before, so a stale loop is never kept.
    newMainBuf.findPostrocessingLoop();
  }


  /**
   * Method that is called when module option is changed. The method
   * re-creates all groups of parameters keeping old values and
   * creating any new if needed.
   *
   * @param newOption New option to set
   * @param setDefaultValues Set default values for new groups
   * @param preserveValues Preserve existing values for the module
   */
  private void optionChanged(DtOption newOption, boolean setDefaultValues,
                             boolean preserveValues) {

    List<JobGroup> oldJobGroups = new ArrayList<JobGroup>(groups);
    List<JobGroup> toInitialize = new ArrayList<JobGroup>(oldJobGroups.size());
    List<JobAuxBuffer> oldBuffers = new LinkedList<JobAuxBuffer>();

    // The current input and output buffers are captured before the groups are replaced. They may
    // resolve to a buffer parameter inside a group that is about to be dropped, and
    // reconnectBuffers later moves their links, value and position to the new candidates. In the
    // constructor the option is still null, so both resolve to the fields created just before.
    JobMainBuffer oldInputMainBuf = this.getInput();
    JobMainBuffer oldOutputMainBuf = this.getOutput();

    boolean wasLocked = false;

    // The manager lock is released at the end only if this call took it. A caller that already
    // held it keeps it held.
    if (this.getJob() != null) {
      if (this.getJob().getManager().getLock())
        wasLocked = true;
      else this.getJob().getManager().setLock(true);
    }

    // Replaces the list object, so the unmodifiable view must be rebuilt right away. Otherwise
    // getGroups would keep showing the old groups.
    groups = new ArrayList<JobGroup>(newOption.getGroups().size());
    groupsWrapper = Collections.unmodifiableList(groups);

    for (DtGroup newDtGroup : newOption.getGroups()) {

      boolean oldGroupFound = false;

      // Old groups are matched to the new dictionary groups by identity. The current groups are
      // tried first, then those cached for this option by an earlier switch. Relations are removed
      // here because createRelations rebuilds them for the new option.
      if (preserveValues) {

        for (JobGroup oldJobGroup: oldJobGroups) {
          if (oldJobGroup.getDtGroup() == newDtGroup) {
            oldJobGroup.removeRelations();
            groups.add(oldJobGroup);
            oldGroupFound = true;
          }
        }

        if (!oldGroupFound && groupsmap.get(newOption) != null)
          for (JobGroup oldJobGroup: groupsmap.get(newOption)) {
            if (oldJobGroup.getDtGroup() == newDtGroup) {
              oldJobGroup.removeRelations();
              groups.add(oldJobGroup);
              oldGroupFound = true;
          }
        }
      }

      // New groups are created without default values. Defaults are applied further down, only
      // when setDefaultValues is set. A group that fails to build is reported and skipped, so the
      // option still changes with fewer groups.
      if (!oldGroupFound) {
        try {
          toInitialize.add(new JobGroup(this, newDtGroup, false, true));
        } catch (JobException exception) {
          System.err.println("JobModule.changeOption() - Creating new job group failed:\n" +
              exception.getMessage());
        }
      }
    }
    // Caches this exact list under the option, so switching back with preserveValues, or through
    // restoreOption, reuses the same group objects and their values.
    groupsmap.put(newOption, groups);
    // Opens a compound undo step. The command keeps a copy of the new group list because the field
    // list is cleared and refilled on undo and redo. Commands stored up to endCommand (aux buffer
    // removals, buffer relinking, value copies) belong to this step. When stored is false, no step
    // was opened and endCommand must not be called.
    boolean stored = this.storeBeginCommand(this.new ChangeOptionCommand(dtOption, newOption, oldJobGroups, new ArrayList<JobGroup>(groups)));

    // Must be set before createRelations, which reads getDtOption() and would otherwise fall back
    // to the first option.
    dtOption = newOption;
    createRelations();

    // Iterates backwards because removeAuxBuffer removes from this same list. Descending indexes
    // stay valid after each removal.
    for (int i = getAuxiliaryBuffers().size() - 1; i >= 0; i--) {

      JobAuxBuffer buf = getAuxiliaryBuffers().get(i);

      JobObject jo = buf.getParent();
      int num = -1;

      // Climbs from the buffer towards the module until an ancestor is one of the new groups. num
      // stays -1 when the buffer's group was not kept, and then the buffer is detached.
      while(jo != null && !(jo instanceof JobModule))
        if ((num = groups.indexOf(jo)) >= 0) break;
        else jo = jo.getParent();

      if (num < 0) { // This buffer is not found in new groups
        removeAuxBuffer(buf);
        oldBuffers.add(buf);
      }
    }

    List<JobAuxBuffer> jobAuxBuffers = new LinkedList<JobAuxBuffer>();
    lookForBuffers(getGroups(), jobAuxBuffers);
    JobEvent e = new JobEvent(this, JobEvent.Type.Module_Option_Changed);

    for (JobAuxBuffer buf : oldBuffers) {

      // Buffers without a value, or carrying the "TO REMOVE" placeholder, are not relinked.
      if (buf.getValue() == null || Util.compare(buf.getValue(), "TO REMOVE"))
        continue;

      JobAuxBuffer bestCandidate = null;
      for (JobAuxBuffer candidate : jobAuxBuffers) {
        // The first buffer in the new groups whose dictionary parameter compares as 0 or 1 takes
        // over the old buffer's links, position, value and post-processing loop value. When none
        // qualifies, the neighbours only lose their link.
        int comp = candidate.getDtParameter().compareTo(buf.getDtParameter());
        if (comp == 0 || comp == 1) {
          bestCandidate = candidate;
          break;
        }
      }

      for (JobBufferable neighbour : buf.getOppositeBuffers()) {
        neighbour.removeOppositeBuffer(buf);
        if (bestCandidate != null) {
          neighbour.addOppositeBuffer(bestCandidate);
          bestCandidate.addOppositeBuffer(neighbour);
          bestCandidate.setX(buf.getX());
          bestCandidate.setY(buf.getY());
        }
      }

      if (bestCandidate != null) {
        bestCandidate.setValue(buf.getValue());
        if (buf.getPostProcessingLoop() != null && bestCandidate.getPostProcessingLoop() != null) {
          bestCandidate.getPostProcessingLoop().setValue(buf.getPostProcessingLoop().getValue());
        }
      }
    }

    // Only the newly created groups get defaults. Reused groups keep their values.
    if (setDefaultValues) {
      for (JobGroup grp : toInitialize)
        grp.setDefaultValue();
    }

    // Every new group is paired with every old group. Before any child matching,
    // copyMatchingValues grows the target's occurrences to the source's count, even for pairs
    // whose children do not match.
    if (preserveValues)
      for (JobGroup grp : groups)
        for (JobGroup oldGroup: oldJobGroups)
          copyMatchingValues(oldGroup, grp);

    // Links of the old main buffers move to whatever the new groups now offer. If the candidate is
    // the same object, only its post-processing loop is refreshed.
    reconnectBuffers(oldInputMainBuf, getCandidateToInput());
    reconnectBuffers(oldOutputMainBuf, getCandidateToOutput());

    // Closed only after all sub-changes, so a single undo reverts the whole option change.
    if (stored)
      JobUndoManager.getInstance().endCommand();

    Job job = getJob();

    if (job != null) {
      // Buffers still holding the placeholder get freshly generated names. This happens only while
      // the module is attached to a job.
      for (JobAuxBuffer buffer: jobAuxBuffers)
        if (Objects.equals(buffer.getValue(), "TO REMOVE"))
          buffer.setValue(job.generateNewNameOfBuffer(true));

      if (!wasLocked)
        job.getManager().setLock(false);
    }

    sendEvent(e);

    // Propagate the correctness change to the parent
    boolean oldCorrect = isCorrect();
    updateCorrect(null);

    if (oldCorrect != isCorrect() &&
        (getParent() instanceof JobAbstractObject))

      ((JobAbstractObject)getParent()).updateCorrect(this);
  }

  /**
   * Restores the groups of parameters previously created for the option
   * and reconnects the buffers to them.
   *
   * @param newOption Option to restore
   */
  public void restoreOption(DtOption newOption) {

    // Unlike optionChanged, no undo command is recorded, no values are copied or defaulted, and
    // buffers with a null or "TO REMOVE" value are relinked as well.
    List<JobAuxBuffer> oldBuffers = new LinkedList<JobAuxBuffer>();
    JobMainBuffer oldInputMainBuf = this.getInput();
    JobMainBuffer oldOutputMainBuf = this.getOutput();

    boolean wasLocked = false;

    if (this.getJob() != null) {
      if (this.getJob().getManager().getLock())
        wasLocked = true;
      else this.getJob().getManager().setLock(true);
    }

    // Reuses the list cached for the option. Without a cache entry the module is left with no
    // groups.
    groups = groupsmap.get(newOption);

    if (groups == null)
      groups = new ArrayList<JobGroup>(newOption.getGroups().size());

    // The view must follow the reassigned list.
    groupsWrapper = Collections.unmodifiableList(groups);

    dtOption = newOption;
    createRelations();

    for (int i = getAuxiliaryBuffers().size() - 1; i >= 0; i--) {

      JobAuxBuffer buf = getAuxiliaryBuffers().get(i);

      JobObject jo = buf.getParent();
      int num = -1;

      while(jo != null && !(jo instanceof JobModule))
        if ((num = groups.indexOf(jo)) >= 0) break;
        else jo = jo.getParent();

      if (num < 0) { // This buffer is not found in new groups
        removeAuxBuffer(buf);
        oldBuffers.add(buf);
      }
    }

    List<JobAuxBuffer> jobAuxBuffers = new LinkedList<JobAuxBuffer>();
    lookForBuffers(getGroups(), jobAuxBuffers);

    for (JobAuxBuffer buf : oldBuffers) {

      JobAuxBuffer bestCandidate = null;
      for (JobAuxBuffer candidate : jobAuxBuffers) {
        int comp = candidate.getDtParameter().compareTo(buf.getDtParameter());
        if (comp == 0 || comp == 1) {
          bestCandidate = candidate;
          break;
        }
      }

      for (JobBufferable neighbour : buf.getOppositeBuffers()) {
        neighbour.removeOppositeBuffer(buf);
        if (bestCandidate != null) {
          neighbour.addOppositeBuffer(bestCandidate);
          bestCandidate.addOppositeBuffer(neighbour);
          bestCandidate.setX(buf.getX());
          bestCandidate.setY(buf.getY());
        }
      }

      if (bestCandidate != null) {
        bestCandidate.setValue(buf.getValue());
        if (buf.getPostProcessingLoop() != null && bestCandidate.getPostProcessingLoop() != null) {
          bestCandidate.getPostProcessingLoop().setValue(buf.getPostProcessingLoop().getValue());
        }
      }
    }

    reconnectBuffers(oldInputMainBuf, getCandidateToInput());
    reconnectBuffers(oldOutputMainBuf, getCandidateToOutput());

    Job job = getJob();

    if (job != null) {
      for (JobAuxBuffer buffer: jobAuxBuffers)
        if (Objects.equals(buffer.getValue(), "TO REMOVE"))
          buffer.setValue(job.generateNewNameOfBuffer(true));

      if (!wasLocked)
        job.getManager().setLock(false);
    }

    // Propagate the correctness change to the parent
    boolean oldCorrect = isCorrect();
    updateCorrect(null);

    if (oldCorrect != isCorrect() &&
        (getParent() instanceof JobAbstractObject))

      ((JobAbstractObject)getParent()).updateCorrect(this);
  }


  /**
   * Copies values of parameters having the same class and name. The
   * tGroup occurrences number can be less than the number of fGroup
   * occurrences; missing occurrences are added.
   * @param fGroup From group to get value
   * @param tGroup To group to set matching value
   */
  public static void copyMatchingValues(JobGroup fGroup, JobGroup tGroup) {

    // Adding occurrences stops at the first failure
    try {
      // Target occurrences are added until the counts match. The first failure stops adding, and
      // source occurrences past the target's end are not copied.
      for(int i = tGroup.getOccurences().size(); i < fGroup.getOccurences().size(); i++)
        tGroup.addOccurence(true);
    } catch(final JobException ex) {}

    Iterator<JobOccurence> o1 = fGroup.getOccurences().iterator();
    Iterator<JobOccurence> o2 = tGroup.getOccurences().iterator();

    // Occurrences are paired by position.
    while (o1.hasNext() && o2.hasNext()) {

      JobOccurence fOccurrence = o1.next();
      JobOccurence tOccurrence = o2.next();
      List<JobValue> fChildren = fOccurrence.getChildren();
      List<JobValue> tChildren = tOccurrence.getChildren();

      for (int fIdX = 0; fIdX < fChildren.size(); fIdX++) {

        JobValue fValue = fChildren.get(fIdX);
        List<Integer> tIndexes = new ArrayList<Integer>(tChildren.size());

        // Target children are tried starting at the source index and wrapping round. With source
        // index 2 and five target children the order is 2,3,4,0,1. The first child with the same
        // dictionary class and name takes the value.
        for (int tIdx = fIdX; tIdx < tChildren.size(); tIdx++) {
          tIndexes.add(tIdx);
        }

        for (int tIdx = 0; tIdx < fIdX && tIdx < tChildren.size(); tIdx++) {
          tIndexes.add(tIdx);
        }

        for(int i : tIndexes) {
          JobValue tValue = tChildren.get(i);
          DtDrawObject fSpec = fValue.getDtObject();
          DtDrawObject tSpec = tValue.getDtObject();
          if (fSpec.getClass() == tSpec.getClass() && fSpec.getName().equals(tSpec.getName())) {
            if (fValue instanceof JobGroup) {
              copyMatchingValues((JobGroup) fValue, (JobGroup)tValue);
            } else if (fValue instanceof JobParMenu) {
              JobParMenu fParMenu = (JobParMenu)fValue;
              JobParMenu tParMenu = (JobParMenu)tValue;
              // A defaulted source resets the target to its default. Otherwise the menu item is
              // matched by name and the target is set to that item's id.
              if (fParMenu.isDefaulted()) {
                tParMenu.setDefaultValue();
              } else {
                if (((JobParMenu)fValue).getItem(((JobParameter)fValue).getValue()) != null) {
                  String param_value = ((JobParMenu)fValue).getItem(((JobParameter)fValue).getValue()).getDtParameter().getName();
                  for (JobValue value: ((JobParMenu)tValue).getItems())
                    if (value instanceof JobParameter) {
                      JobParameter param = (JobParameter)value;
                      if (param.getDtParameter().getName().equals(param_value))
                        ((JobParameter)tValue).setValue(param.getDtParameter().getId());
                    }
                }
              }
            } else {
              JobParameter fParameter = (JobParameter)fValue;
              JobParameter tParameter = (JobParameter)tValue;
              if (fParameter.isDefaulted()) {
                tParameter.setDefaultValue();
              } else {
                // Change parameter value if the parameter is not defaulted
                tParameter.setValue(fParameter.getValue());
              }
            }
            break;
          }
        }
      }
    }
  }

  // Sets empty parameters for all enabled occurrences of a group.
  private void setEmptyParameter(JobGroup group) {

    // Only enabled occurrences are visited.
    for (JobOccurence occurrence: group.getOccurences())
      if (occurrence.isEnable())
        setEmptyParameter(occurrence.getChildren());
  }


  private void setEmptyParameter(JobParameter parameter) {

    // Parameters with a node, disabled parameters and non-menu parameters are left alone. A menu
    // without left or right code gets its first item that has a non-empty name and no left code.
    if (parameter.getNode() != null ||
        parameter.getState() == JobValueState.DISABLED) {
      return;
    } else if (parameter instanceof JobParMenu) {

      GSLCode code = parameter.getCode();

      if (code.hasLeft() || code.hasRight())
        return;

      List<JobValue> items = ((JobParMenu)parameter).getItems();

      if (items == null)
        return;

      for (JobValue item : items)
        if (!item.getDtObject().getName().isEmpty() &&
            !item.getCode().hasLeft()) {

          parameter.setValue(item.getDtObject().getId());
          return;
        }
    }
  }

  // Dispatches each value to the group or parameter handler; other values are skipped.
  private void setEmptyParameter(List<JobValue> values) {

    for (JobValue value: values) {

      if (value instanceof JobGroup) {
        setEmptyParameter((JobGroup)value);
      } else if (value instanceof JobParameter) {
        setEmptyParameter((JobParameter)value);
      }
    }
  }

  /** Default module constructor. */
  JobModule() {}


  /** Command to change an option. */
  class ChangeOptionCommand extends JobUndoCommand {

    private final DtOption oldOption;
    private final DtOption newOption;
    private final List<JobGroup> oldGroups;
    private final List<JobGroup> newGroups;

    /** Creates new instance of change option command. */
    ChangeOptionCommand(DtOption oldOption, DtOption newOption,
                        List<JobGroup> oldGroups, List<JobGroup> newGroups) {
      this.oldOption = oldOption;
      this.newOption = newOption;
      this.oldGroups = oldGroups;
      this.newGroups = newGroups;
    }

    /**
     * The field list is emptied and refilled, not replaced, so the groups view stays valid. While
     * the field still refers to the list cached for the new option, that cache entry changes too.
     * Subcommands are replayed after the groups swap, then post-processing loops are searched
     * again from scratch.
     */
    @Override
    public void undo(JobCommandStack subcommands) {
      groups.clear();
      groups.addAll(oldGroups);
      dtOption = oldOption;
      if (subcommands != null) subcommands.undo();
      getInput().setPostProcessingLoop(null);
      getInput().findPostrocessingLoop();
      getOutput().setPostProcessingLoop(null);
      getOutput().findPostrocessingLoop();

      Job job = getJob();
      if (job != null)
        job.getManager().sendJobEvent(new JobEvent(JobModule.this, JobEvent.Type.Module_Option_Changed));
    }

    @Override
    public void redo(JobCommandStack subcommands) {
      groups.clear();
      groups.addAll(newGroups);
      dtOption = newOption;
      if (subcommands != null) subcommands.redo();
      getInput().setPostProcessingLoop(null);
      getInput().findPostrocessingLoop();
      getOutput().setPostProcessingLoop(null);
      getOutput().findPostrocessingLoop();

      Job job = getJob();
      if (job != null)
        job.getManager().sendJobEvent(new JobEvent(JobModule.this, JobEvent.Type.Module_Option_Changed));
    }

    @Override
    public void die() {}

    @Override
    public String toString() {
      return "ChangeOptionCommand: old = " + oldOption + ", new = " + newOption;
    }
  }


  /**
   * Command for setting the first module. When a new module is marked
   * as first the old one is released.
   */
  class SetFirstCommand extends JobUndoCommand {

    private final JobModule oldModule;
    private final JobModule newModule;
    private final boolean first;

    /** Creates new instance of change first module. */
    SetFirstCommand(JobModule oldModule, JobModule newModule, boolean first) {
      this.oldModule = oldModule;
      this.newModule = newModule;
      this.first = first;
    }

    /**
     * first was true: the previous first module, or none, is restored. first was false: this
     * module becomes first again.
     */
    @Override
    public void undo(JobCommandStack subcommands) {
      if (first) {
        if (oldModule != null) {
          oldModule.first = true;
          newModule.first = false;
          getJob().setFirstInputModule(oldModule);
        } else {
          newModule.first = false;
          getJob().setFirstInputModule(null);
        }
      } else {
        newModule.first = true;
        getJob().setFirstInputModule(newModule);
      }
      getJob().getManager().sendJobEvent(new JobEvent(JobModule.this, JobEvent.Type.First_Module_Changed));
    }

    /**
     * Replays setFirst. Clearing the flag leaves the job with no first module.
     */
    @Override
    public void redo(JobCommandStack subcommands) {
      if (first) {
        newModule.first = true;
        getJob().setFirstInputModule(newModule);
      } else if (oldModule != null) {
        oldModule.first = false;
        newModule.first = false;
        getJob().setFirstInputModule(null);
      } else {
        newModule.first = false;
        getJob().setFirstInputModule(null);
      }
      getJob().getManager().sendJobEvent(new JobEvent(JobModule.this, JobEvent.Type.First_Module_Changed));
    }

    @Override
    public void die() {}
  }
}
