/*
 * Converts one module instruction of a GSL script between its parse-tree form and its JobModule.
 * The constructor that takes a JobModule lays the module out as child nodes. These are a name
 * leaf, coding options, main buffers and switches, followed by groups, flow control and
 * parameters, whose line and column are all advanced through one shared GSLStreamState, with
 * comment boxes inserted before the objects they are anchored to. Going the other way, setDtModule
 * and createJobObject build a JobModule from children that were already parsed: the name leaf, the
 * option node, buffer nodes and switch nodes. assignErrorNodes then attaches dictionary, encoding
 * and violation messages to the most specific node that can take them.
 */
package ru.dorroria.xjob.parser.tree;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.dict.GSLCodePart;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobCommentBox;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobInstructable;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobMatrixFlowControl;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParCallLoop;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.JobUndefinedModule;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobViolation;
import ru.dorroria.xjob.parser.GSLError;
import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.parser.GSLWarning;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.utils.Translator;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="nodemodule")
public class NodeModule extends NodeReflector implements Comments {

  /**
   * Cached job object; getJobObject builds it on first use through createJobObject.
   */
  @XmlTransient
  protected JobModule module = null;

  @Override
  public JobModule getJobObject() {
    // If createJobObject hits a JobException, the value returned is whatever module holds after
    // the attempt.
    if (module == null)
      return createJobObject();
    return module;
  }
  
  /**
   * Objects that are not a JobModule are ignored, and the current module is kept.
   */
  @Override
  public void setJobObject(JobObject obj) {
    if (obj instanceof JobModule)
      module = (JobModule)obj;
  }
  
  /**
   * Type 0 is the first coding option and type 1 the second, matching the node types that
   * setOptions creates.
   */
  public NodeModuleOption getOption(int type) {
    return (NodeModuleOption)find(NodeModuleOption.class, type);
  }

  @XmlTransient
  protected DtModule dtmodule;
  
  public DtModule getDtModule() { return dtmodule; }
  
  /**
   * Builds the module from already-parsed children, so the name leaf and the NodeParameterOption
   * must exist before this call. A JobException is swallowed here, unlike in createJobObject,
   * which passes true instead of false to JobModule.create.
   */
  public void setDtModule(DtModule _dtmodule) {
    dtmodule = _dtmodule;
    
    try {
      module = JobModule.create(dtmodule, getDtOption(), false);
    } catch (JobException e) {}
    // An unknown module keeps the name written in the script, taken from the name leaf without its
    // "* " prefix.
    if (module instanceof JobUndefinedModule)
      ((JobUndefinedModule)module).setName(getName());
    
    setBuffers();
    setSwitches();
    module.setNode(this);
  }
  
  /**
   * Only the first NodeModuleSwitch child is considered. A switch value of 0 removes that node;
   * any other value updates it, or creates one at the module's start position.
   */
  public void setSwitch(JobSwitch sw) {
    if (sw == null)
      return;
    NodeModuleSwitch node = (NodeModuleSwitch)find(NodeModuleSwitch.class);
    if (sw.getValue() == 0)
      remove(node);
    else {
      if (node == null)
        add(new NodeModuleSwitch
          (this,
           sw,
           new GSLStreamState(getStartLine(), getStartPosition())));
      else
        node.setValue(sw);
    }
  }
  
  /**
   * Delegates to the NodeParameter attached to the value; any exception, such as a node that is
   * not a NodeParameter, yields false.
   */
  public boolean setValue(JobValue value) {
    try {
      return ((NodeParameter)value.getNode()).updateValue();
    }
    catch (Exception exception) {
      return false;
    }
  }
  
  /**
   * No-argument constructor required by JAXB for the XmlRootElement binding.
   */
  protected NodeModule() {}
  
  public NodeModule(NodeRoot parent) { super(parent); }

  public NodeModule(JobModule module, int line) {
    this.module = module;
    dtmodule = module.getDtModule();
    module.setNode(this);

    // The name leaf's end column comes from the plain module name, while its text comes from
    // ModuleNaming. For "ABC" the leaf ends at column 5 ("* ABC").
    String name = "* " + module.getName();
    String newModuleName = "* " + ModuleNaming.getNameGSL(module);
    new NodeInstructionName(this, newModuleName,
                            new GSLStreamState(line, 0),
                            new GSLStreamState(line, name.length()));

    setOptions(module.getDtOption(), line);
    setBuffers(line);

    // Switches and parameters start at column 30 of the module's first line and share this one
    // state object, so each addition moves the position for the next.
    GSLStreamState state = new GSLStreamState(line, 30);
    addSwitches(state);
    addParameters(state);
    
    // Must run after every child exists, because messages are hung on the name leaf and on
    // parameter nodes.
    assignErrorNodes();
  }

  protected void setBuffers(int line) {
    // ENDIF gets no buffer nodes. Buffer type 0 is the input and type 1 the output.
    if (module == null || Util.compare("ENDIF", module.getName()))
      return;
    DtOption option = module.getDtOption();
    if (option == null)
      return;
    if (option.hasMainInputBuffer())
      new NodeModuleBuffer(this, 0, getJobObject().getInput(), line);
    if (option.hasMainOutputBuffer())
      new NodeModuleBuffer(this, 1, getJobObject().getOutput(), line);
  }

  /**
   * Only non-blank codings create or update an option node; a blank coding leaves any existing
   * option untouched.
   */
  protected void setOptions(DtOption dtoption, int line) {
    if (dtoption == null)
      return;
    if (dtoption.getCoding() != null && dtoption.getCoding().trim().length() > 0) {
      NodeModuleOption option = (NodeModuleOption)find(NodeModuleOption.class, 0);
      if (option == null)
        new NodeModuleOption(this, 0, dtoption.getCoding(), line);
      else
        option.setValue(dtoption.getCoding());
    }
    if (dtoption.getSecondCoding() != null && dtoption.getSecondCoding().trim().length() > 0) {
      NodeModuleOption option = (NodeModuleOption)find(NodeModuleOption.class, 1);
      if (option == null)
        new NodeModuleOption(this, 1, dtoption.getSecondCoding(), line);
      else
        option.setValue(dtoption.getSecondCoding());
    }
  }
  
  /**
   * The GSLCode is built lazily with the module's delimiter and stored back into the DtGSLCode.
   * Because this runs for every value, the option of a later value replaces that of an earlier
   * one.
   */
  protected void setOptions(DtGSLCode dtGSLCode, GSLStreamState state) {
    GSLCode code = dtGSLCode.code();
    if (code == null) {
      dtGSLCode.setCode(new GSLCode(dtGSLCode, getJobObject().getDtModule().getDelimiter()));
      code = dtGSLCode.code();
    }
    if (code.hasOption(0)) {
      NodeModuleOption option = (NodeModuleOption)find(NodeModuleOption.class, 0);
      if (option == null)
        new NodeModuleOption(this, 0, code.getOption(0), state.getLine());
      else
        option.setValue(code.getOption(0));
    }
    if (code.hasOption(1)) {
      NodeModuleOption option = (NodeModuleOption)find(NodeModuleOption.class, 1);
      if (option == null)
        new NodeModuleOption(this, 1, code.getOption(1), state.getLine());
      else
        option.setValue(code.getOption(1));
    }
  }

  protected void addSwitches(GSLStreamState state) {
    for (JobSwitch js : getJobObject().getSwitches()) {
      // Null switches and switches with value 0 are not written.
      if (js == null || js.getValue() == 0)
        continue;
      NodeModuleSwitch node = new NodeModuleSwitch(this, js, state);
      add(node);
    }
  }

  protected void addParameters(GSLStreamState state) {
    // The option node is added first so that getDtOption can later recover the DtOption from the
    // parsed tree.
    NodeParameterOption option = new NodeParameterOption(getJobObject().getDtOption());
    add(option);

    for (JobGroup group : getJobObject().getGroups())
      addParameters(group, option, state);
    JobMatrixFlowControl flow = getJobObject().getMatrixFlowControl();
    if (flow != null)
      addParameters(flow, this, state);
  }
  
  protected void addParameters(JobGroup group, NodeRoot parent, GSLStreamState state) {
    int store_offset = state.getPosition();
    if(group.getParent() == module){
      for(JobCommentBox commentBox: module.getComments()){
        if(commentBox.getAnchor() == group){
          if(! isLineEmpty(state.getLine())){
            state.setLine(state.getLine() + 1);
          }
          state.setPosition(0);
          NodeComment nodeComment = new NodeComment(commentBox, state.getLine());
          parent.add(nodeComment);
          state.setLine(nodeComment.getStopLine() + 1);
          state.setPosition(0);
        }
      }
    }
    state.setPosition(store_offset);
    // A group without a value produces no node, although its comments have already been added.
    if (! group.isContainValue())
      return;

    NodeGroup node = new NodeGroup(group);
    parent.add(node);

    // When the group's layout contains a Value part, its enabled occurrences are emitted at that
    // point among the layout parts; otherwise they are emitted after the whole layout (see below).
    GSLCodeAction action = new GSLCodeAction(group, node, state) {
      @Override
      void value() {
        hasValue = true;
        checkPosition(false);
        for (JobOccurence occurrence : ((JobGroup)value).getOccurences())
          if (occurrence.isEnable())
            addParameters((NodeGroup)node, state, occurrence.getChildren());
      }
    };
    action.apply();
    if (action.hasValue)
      return;
    for (JobOccurence occurrence : group.getOccurences())
      if (occurrence.isEnable())
        addParameters(node, state, occurrence.getChildren());
  }
  
  /**
   * Same procedure as for groups, but every comment anchored to the flow control is placed, with
   * no check on its parent. The node always goes to the given parent.
   */
  protected void addParameters(JobMatrixFlowControl flow, NodeRoot parent, GSLStreamState state) {
    int store_offset = state.getPosition();
    for(JobCommentBox commentBox: module.getComments()){
      if(commentBox.getAnchor() == flow){
        if(! isLineEmpty(state.getLine())){
          state.setLine(state.getLine() + 1);
        }
        state.setPosition(0);
        NodeComment nodeComment = new NodeComment(commentBox, state.getLine());
        parent.add(nodeComment);
        state.setLine(nodeComment.getStopLine() + 1);
        state.setPosition(0);
      }
    }
    state.setPosition(store_offset);

    NodeMatrixFlowControl node = new NodeMatrixFlowControl(flow);
    parent.add(node);

    GSLCodeAction action = new GSLCodeAction(flow, node, state) {
      @Override
      void value() {
        hasValue = true;
        checkPosition(false);
        for (JobOccurence occurrence : ((JobGroup)value).getOccurences())
          if (occurrence.isEnable())
            addParameters((NodeGroup)node, state, occurrence.getChildren());
      }
    };
    action.apply();
    if (action.hasValue)
      return;
    for (JobOccurence occurrence : flow.getOccurences())
      if (occurrence.isEnable())
        addParameters(node, state, occurrence.getChildren());
  }

  protected void addParameters(NodeGroup parent, GSLStreamState state, List<JobValue> values) {
    for (JobValue value : values)
      addParameters(parent, state, value);
  }

  /**
   * Comments anchored to the value come first, so they appear even when the value itself is
   * skipped because it has no content or is DISABLED.
   */
  protected void addParameters(NodeGroup parent, GSLStreamState state, JobValue value) {
    int store_offset = state.getPosition();
    for(JobCommentBox commentBox: module.getComments()){
      if(commentBox.getAnchor() == value){
        if(! isLineEmpty(state.getLine())){
          state.setLine(state.getLine() + 1);
        }
        state.setPosition(0);
        NodeComment nodeComment = new NodeComment(commentBox, state.getLine());
        parent.add(nodeComment);
        state.setLine(nodeComment.getStopLine() + 1);
        state.setPosition(0);
      }
    }
    state.setPosition(store_offset);
    if (! value.isContainValue())
      return;
    if (value.getState() == JobValueState.DISABLED)
      return;

    if (value instanceof JobGroup) {
      setOptions(value.getDtGSLCode(), state);
      // Options are applied before the value's node is created, so the option nodes reflect the
      // last value visited.
      addParameters((JobGroup)value, parent, state);
    }
    else {
      // for a menu the options come from the selected item
      if (value instanceof JobParMenu)
        setOptions(((JobParMenu)value).getItem(((JobParMenu)value).getValue()).getDtGSLCode(), state);
      else
        setOptions(value.getDtGSLCode(), state);
      addParameter((JobParameter)value, parent, state);
    }
  }

  /**
   * The first matching runtime type chooses the node class; anything else becomes a plain
   * NodeParameter.
   */
  protected void addParameter(JobParameter parameter, NodeGroup parent, GSLStreamState state) {
    NodeParameter node;

    if (parameter instanceof JobAuxBuffer)
      node = new NodeAuxBuffer((JobAuxBuffer)parameter);
    else if (parameter instanceof JobMainBuffer)
      node = new NodeMainBuffer((JobMainBuffer)parameter);
    else if (parameter instanceof JobParCallLoop)
      node = new NodeCallLoop((JobParCallLoop)parameter);
    else
      node = new NodeParameter(parameter);

    parent.add(node);

    // Specialises the layout for parameters: Value writes the parameter's value, a delimiter is
    // written by the parameter node, and main buffers get a different position rule.
    GSLCodeAction action = new GSLCodeAction(parameter, node, state) {
    @Override
    void value() {
      hasValue = true;
      checkPosition(false);
      ((NodeParameter)node).createValues(((JobParameter)value).getValue(), state);
    }

    @Override
    void delimiter() {
      checkPosition(false);
      node.createDelimiter(state);
    }

    @Override
    void checkPosition(boolean offset) {
      // hasOffset is fixed on the first call: true only when the first layout part was an Offset.
      // For a main buffer with an offset layout on the module's first line, the column-30 jump is
      // skipped. An offset request instead moves the action's own state to column 0, and later
      // parts of this action use that new object rather than the caller's state.
      if (hasOffset == null)
        hasOffset = offset;
      if ((node instanceof NodeMainBuffer) &&
          (hasOffset) &&
          (state.getLine() == getStartLine()) ) {
        if (offset)
          state = new GSLStreamState(state.getLine(), 0);
      } else
        super.checkPosition(offset);
    }
    };
    action.apply();
  }

  /**
   * A line counts as empty when none of this module's leaves that start on it has non-empty text.
   * It therefore scans every leaf in the subtree on each call.
   */
  private boolean isLineEmpty(int line){
    List <NodeLeaf> leafs = new ArrayList<NodeLeaf>();
    getLeafs(leafs);
    for(NodeLeaf leaf : leafs){
      if(leaf.getStartLine() == line && ! leaf.getValue().equals("")){
          return false;
      }
    }
    return true;
  }

  /**
   * Returns the first child of the class whose type() equals the given type, or null when there is
   * no match or no children list.
   */
  public NodeLeaf find(Class<? extends NodeTypified> nodeClass, int type) {
    if (nodes == null)
      return null;
    for (Node node : nodes) {
      if (! nodeClass.isInstance(node))
        continue;
      if (((NodeTypified)node).type() != type)
        continue;
      return (NodeLeaf)node;
    }
    return null;
  }

  @Override
  public JobModule createJobObject() {
    try {
      // Passes true to JobModule.create, unlike setDtModule. The module is assigned before
      // setBuffers and setSwitches so that their getJobObject calls do not recurse.
      module = JobModule.create(dtmodule, getDtOption(), true);
      if (module instanceof JobUndefinedModule)
        ((JobUndefinedModule)module).setName(getName());

      setBuffers();
      setSwitches();
      module.setNode(this);
    }
    catch (JobException exception) {
        // The error is only printed, and module keeps its previous value.
        System.out.println("JobModule.create exception");
    }
    return module;
  }


  @Override
  void assignInstruction(JobObject parent, boolean sendEvent) {
    // The module is appended at the end of the parent's instruction list, cast to JobLoop or Job
    // by type, and registered with the visualizer of the job's buffer.
    if (parent != null) {
      if (parent instanceof JobLoop)
        ((JobLoop)parent).addInstruction(((JobInstructable)parent).getInstructions().size(), getJobObject());
      else
        ((Job)parent).addInstruction(((JobInstructable)parent).getInstructions().size(), getJobObject());
      getJobObject().addVisualizer(parent.getJob().getBuffer().getVisualizer());
    }
    // Child reflectors are assigned with this module as their parent job object.
    for (Node node : nodes)
      if (node instanceof NodeReflector)
        ((NodeReflector)node).assignInstruction(getJobObject());
    setInstructionAssigned(true);
  }

  /**
   * Возвращает все комментарии внутри модуля.
   */
  public List<JobCommentBox> getModulesComments() {
    List<JobCommentBox> comments = new ArrayList<JobCommentBox>();
    for(NodeComment comment: collectComments(this)){
      JobCommentBox commentBox = comment.getJobObject();
      comments.add(commentBox);
    }
    return comments;
  }

  /**
   * Collects comments in pre-order. A NodeComment is checked before NodeRoot, so nodes nested
   * inside a comment are not searched.
   */
  List<NodeComment> collectComments(Node node){
    List<NodeComment> comments = new ArrayList<NodeComment>();
    if(node instanceof NodeComment){     
        comments.add((NodeComment)node);
    }else if(node instanceof NodeRoot){
      for(Node ch_node: ((NodeRoot)node).nodes){
        comments.addAll(collectComments(ch_node));
      }
    }
    return comments;
  }

  @Override
  public void assignErrorNodes() {
    // A module missing from the dictionary gets an error on its name leaf; any non-default
    // parameter coding adds a warning there.
    if (module instanceof JobUndefinedModule) {
      NodeInstructionName node = (NodeInstructionName)find(NodeInstructionName.class);
      if (node != null)
        node.add(new GSLError(module.getName() + " " + Translator.translateJobEditor("DICTIONARY_NOT_FOUND")));
    }
   if (!useOnlyDefaultCoding()){
       NodeInstructionName node = (NodeInstructionName)find(NodeInstructionName.class);
       if (node != null)
        node.add(new GSLWarning(
                        String.format(
                            Translator.translateJobEditor("MODULE_PARAMETER_ENCODING"),
                            module.getName())));
    }
    if (getJobObject().isCorrect())
      return;
    JobViolation violation = getJobObject().getViolation();
    if (violation == null)
      return;
    boolean assigned = false;
    // For ENDIF, auxiliary buffers, and for any module, call-loop parameters count as handled
    // without a message. Other parameter nodes get the message on each of their child nodes. A
    // parameter node with no children does not count as handled.
    for (JobValue value : violation.getValues()) {
    if (module != null && 
        Util.compare(module.getName(), "ENDIF") &&
        value instanceof JobAuxBuffer ) {
         assigned = true;
        continue;
      }
      if (value instanceof JobParCallLoop) {
        assigned = true;
        continue;
      }
      if (value.getNode() != null && value.getNode() instanceof NodeParameter) {
        for (Node node : ((NodeParameter)value.getNode()).nodes) {
          node.add(new GSLError(violation.getFullMessage()));
          assigned = true;
        }
      }
    }
    // Falls back to the name leaf only when no value took the message.
    if (assigned)
      return;
    NodeInstructionName node = (NodeInstructionName)find(NodeInstructionName.class);
    if (node != null)
      node.add(new GSLError(violation.getFullMessage()));
  }

  /**
   * Returns true when no value node carries a non-default GSL code. Nodes without a GSLCode are
   * ignored, so a module with no parameters yields true.
   */
  public boolean useOnlyDefaultCoding()
  {
      List<Node> nodesParam = findNodeGSLCodes(this);
      for (Node nd : nodesParam) {
      if(!( nd instanceof NodeGSLCode)) continue;
          NodeGSLCode np = (NodeGSLCode) nd;
          if(np.getGSLCode() == null) continue;
          if(!np.getGSLCode().getDtCode().isDefault()){
              return false;
          }
      }
      return true;
  }
  
  /**
   * Depth-first search: a subtree's matches are added before its root node, which is itself added
   * if its job object is a JobValue.
   */
  public List<Node> findNodeGSLCodes (NodeRoot root)
  {   
      List <Node> nodesParam = new ArrayList<Node>();
      for(Node node: root.getNodes()) {
          if (node.isRoot()) {
              nodesParam.addAll(findNodeGSLCodes((NodeRoot)node));
          }
          if(node.getJobObject() instanceof JobValue){
              nodesParam.add(node);
          }
      }
     return nodesParam;
  }
  String getName() {
    NodeInstructionName node = (NodeInstructionName)find(NodeInstructionName.class);
    if (node == null)
      return null;
    // Drops the "* " prefix written by the constructor, so "* ABC" yields "ABC".
    return node.getValue().substring(2);
  }

  DtOption getDtOption() {
    NodeParameterOption node = (NodeParameterOption)find(NodeParameterOption.class);
    if (node == null)
      return null;
    return node.getDtOption();
  }

  /**
   * Rebinds the parsed buffer nodes (type 0 input, type 1 output) to the module's actual buffers.
   */
  void setBuffers() {
    NodeModuleBuffer node = (NodeModuleBuffer)find(NodeModuleBuffer.class, 0);
    if (node != null)
      node.init(getJobObject().getInput());
    node = (NodeModuleBuffer)find(NodeModuleBuffer.class, 1);
    if (node != null)
      node.init(getJobObject().getOutput());
  }

  /**
   * Registers every parsed switch node with the module, in tree order.
   */
  public void setSwitches() {
    for (Node node : findAll(NodeModuleSwitch.class)) {
      NodeModuleSwitch nodeSwitch = (NodeModuleSwitch)node;
      getJobObject().addSwitch(nodeSwitch.getJobObject());
    }
  }

  @Override
  public Node getCopy() {
    // Deep-copies the children into a node with the same parent. The transient module and dtmodule
    // are not set on the copy.
    NodeModule copy_node = new NodeModule(parent);
    for (Node node : nodes) {
      Node copy_leaf = node.getCopy();
      copy_node.nodes.add(copy_leaf);
      copy_leaf.parent = copy_node;
      copy_leaf.root = copy_node.root;
    }
    return copy_node;
  }

  public void add(JobMatrixFlowControl flow) {
    // The flow control is laid out starting on the line after the module's last line, at column
    // 30.
    GSLStreamState state = new GSLStreamState(getStopLine() + 1, 30);
    addParameters(flow, this, state);
  }
  
  @Override
  public boolean add(JobCommentBox commentBox, int index) {
    JobModule jobModule = null;
    // A comment anchored to an object other than its parent is inserted just before the anchor's
    // node, among that node's siblings. Any existing comment node is reused; a new one starts at
    // the module's start line. It fails when the anchor has no node.
    if((commentBox.getParent() != commentBox.getAnchor())){
      JobObject anchor = commentBox.getAnchor();
      Node nodeAnchor = anchor.getNode();
      if(nodeAnchor == null)
        return false;
      NodeRoot nodeAnchorParent = nodeAnchor.parent();
      int anchorIndex = nodeAnchorParent.nodes.indexOf(nodeAnchor);
      if(anchorIndex < 0)
        anchorIndex = 0;
      int startLine = getStartLine();
      NodeRoot commentNode = (NodeRoot) commentBox.getNode();
      if(commentNode == null){
        commentNode = new NodeComment(commentBox, startLine);
      }
      nodeAnchorParent.add(commentNode, anchorIndex);
      return true;
    }else{
      JobObject nextObj = null;
      // Otherwise the comment is placed only when no comment follows it in the module's list. With
      // 3 comments, index 2 (or an out-of-range index) inserts it before this module in the
      // parent, while index 0 returns false.
      if(index >= 0 && index < getJobObject().getComments().size() - 1){
        nextObj = getJobObject().getComments().get(index + 1);
      }
      if(nextObj == null)
        jobModule = getJobObject();
    }
    if(jobModule == null)
      return false;
    Node nextNode = jobModule.getNode();
    if(nextNode == null)
      return false;
    int cur_comm = parent().nodes.indexOf(nextNode);
    if(cur_comm < 0)
      cur_comm = 0;
    int line = nextNode.getStartLine();
    NodeRoot node = (NodeRoot) commentBox.getNode();
    if(node == null){
      node = new NodeComment(commentBox, line);
    }
    parent().add(node, cur_comm);
    return true;
  }

  /**
   * The comment's leaves are unregistered from the root before the node is detached, so nothing
   * keeps stale leaves; an unknown or detached comment is ignored.
   */
  public void remove(JobCommentBox commentBox) {
    Node node = commentBox.getNode();
    if (node == null)
      return;
    NodeRoot nodeParent = node.parent();
    int index = nodeParent.nodes.indexOf(node);
    if (index == -1)
      return;
    List<NodeLeaf> leafs = new ArrayList<NodeLeaf>();
    node.getLeafs(leafs);
    root().removeLeafs(leafs);
    nodeParent.nodes.remove(index);
  }

  /**
   * Only flow control that is a direct child of this module is removed; it returns -1 when not
   * found and 0 on success.
   */
  public int remove(JobMatrixFlowControl flow) {
    Node node = flow.getNode();
    if (node == null)
      return -1;
    int index = nodes.indexOf(node);
    if (index == -1)
      return -1;
    List<NodeLeaf> leafs = new ArrayList<NodeLeaf>();
    node.getLeafs(leafs);
    root().removeLeafs(leafs);
    nodes.remove(index);
    return 0;
  }

  /**
   * Walks a node's GSL layout parts in order and turns each into a position change or a leaf on
   * the shared state; subclasses supply what a Value part writes.
   */
  private abstract class GSLCodeAction {
    /**
     * Set once a Value part is seen, so constants before it become left leaves and constants after
     * it become right leaves.
     */
    boolean hasValue = false;
    /**
     * Null until the first position check, then records whether the layout began with an Offset.
     */
    Boolean hasOffset = null;
    NodeGSLCode node;
    GSLStreamState state;
    JobValue value;

    GSLCodeAction(JobValue value, NodeGSLCode node, GSLStreamState state) {
      this.node = node;
      this.state = state;
      this.value = value;
    }

    void apply() {
      for (GSLCodePart part : node.getGSLCodeParts()) {
        switch (part.getType()) {
          case NewLine:
            newline();
            break;
  
          case Offset:
            // Offsets and constants never go left of column 4; an offset of 2 becomes 4.
            offset(Math.max(part.getOffset(), 4));
            break;
  
          case Value:
            value();
            break;
  
          case Constant:
            state.setPosition(Math.max(state.getPosition(), 4));
            constant(part.getConstant());
            break;
  
          case Delimiter:
            delimiter();
            break;
        }
      }
    }

    void newline() {
      checkPosition(false);
      // On the module's first line, before column 30, a newline only jumps to column 30. Elsewhere
      // it moves to column 2 of the next line, and only when the current line has content. A
      // commented-out module also gets a "**!" leaf at columns 0 to 3 and continues at column 3.
      if ((state.getLine() == NodeModule.this.getStartLine()) &&
          (state.getPosition() <= 30))
        state.setPosition(30);
      else {
        if (! NodeModule.this.isLineEmpty(state.getLine()) ){
          int nextLine = state.getLine() + 1;
          int offset = 2;
          if(NodeModule.this.getJobObject().isCommentedOut()){
           offset = 3;
           new NodeInstructionName(NodeModule.this, "**!", new GSLStreamState(nextLine, 0),
             new GSLStreamState(nextLine, 3));
          }
        state.setState(nextLine, offset);
        }
      }
    }

    void offset(int offset) {
      checkPosition(true);
      // An offset that is not yet reached moves the position there; one already passed wraps to
      // the next line at that column. Example: at column 10, offset 4 continues at line + 1,
      // column 4. In a commented-out module, column 3 means just after a marker, so the position
      // stays.
      if (state.getPosition() <= offset)
        state.setPosition(offset);
      else {
        if((state.getPosition() == 3) && (NodeModule.this.getJobObject().isCommentedOut()))
          return;
        int nextLine = state.getLine() + 1;
        if(NodeModule.this.getJobObject().isCommentedOut()){
          new NodeInstructionName(NodeModule.this, "**!", new GSLStreamState(nextLine, 0),
            new GSLStreamState(nextLine, 3));
        offset = Math.max(offset, 3);
        }
        state.setState(state.getLine() + 1, offset);
      }
    }

    abstract void value();

    void constant(String constant) {
      checkPosition(false);
      if (! hasValue)
        node.createLeft(constant, state);
      else
        node.createRight(constant, state);
    }

    void delimiter() {
      checkPosition(false);
      node.createDelimiter(state);
    }

    void checkPosition(boolean offset) {
      if (hasOffset == null)
        hasOffset = offset;
      // Unless the layout began with an Offset, anything placed on the module's first line before
      // column 30 starts at column 30, keeping the parameters clear of the module name.
      if ((! hasOffset) &&
          (state.getLine() == getStartLine()) &&
          (state.getPosition() <= 30) )
        state.setPosition(30);
    }
  }
}
