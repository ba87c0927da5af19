/*
 * Turns a job object model into fixed-column control text and writes it into a string buffer. Job
 * output runs in this order: level header, instructions, loops, PROCS lines, then a MASPRO script
 * block. Each module becomes one card that starts with "* name", followed by option codes, input
 * and output buffer slots, and parameter text from column 30. The private Buffer class tracks
 * column positions and wraps lines at 80 characters. A stack of Code objects expands '#' name
 * templates, so a group's prefix and postfix surround the parameters of its children.
 */
package ru.dorroria.xjob.job;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtOption;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeCommentedLibrary;
import ru.dorroria.xjob.parser.tree.NodeCommentedModule;
import ru.dorroria.xjob.parser.tree.NodeLibrary;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

public class JobTextGen implements JobGSLGeneratable {

  @Override
  public String generate(Job job) {
    // A null job yields an empty string rather than an exception.
    if (job == null)
      return "";
    Buffer buffer = new Buffer();
    addJob(job, buffer);
    return buffer.toString();
  }

  @Override
  public void generate(Job job, StringBuffer sb) {
    if (job == null)
      return;
    if (sb == null)
      return;
    // Wrapping the caller's buffer makes Buffer start the output on a fresh line.
    addJob(job, new Buffer(sb));
  }

  @Override
  public String generate(JobModule jobModule) {
    if (jobModule == null)
      return "";
    // Unlike the StringBuffer overload below, which goes through addModule, this overload renders
    // through the parser tree nodes, so the two can format the same module differently.
    Node node = null;
    // A module that is a JobDefinedLibrary gets a library node, and the commented-out flag picks
    // the commented variant in both branches.
    if (jobModule instanceof JobDefinedLibrary) {
      if (jobModule.isCommentedOut())
        node = new NodeCommentedLibrary((JobDefinedLibrary) jobModule, 0);
      else
        node = new NodeLibrary((JobDefinedLibrary) jobModule, 0);
    } else {
      if (jobModule.isCommentedOut())
        node = new NodeCommentedModule(jobModule, 0);
      else
        node = new NodeModule(jobModule, 0);
    }
    if (node == null)
      return "";
    return node.toString();
  }

  @Override
  public void generate(JobModule jobModule, StringBuffer sb) {
    if (jobModule == null)
      return;
    if (sb == null)
      return;
    addModule(jobModule, new Buffer(sb));
  }

  /**
   * Sections come out in a fixed order: level, instructions, loops, PROCS declarations, MASPRO
   * script.
   */
  private void addJob(Job job, Buffer buffer) {
    addLevel(job, buffer);
    List<JobInstruction> lst = job.getInstructions();
    if (lst != null) {
      for (JobInstruction jobInstruction : lst) {
        addInstruction(jobInstruction, buffer);
      }
    }
    List<JobLoop> lst1 = job.getLoops();
    if (lst1 != null) {
      for (JobLoop jobLoop : lst1) {
        addLoop(jobLoop, buffer);
      }
    }
    addProcs(job, buffer);
    addMaspro(job, buffer);
  }

  private void addLevel(Job job, Buffer buffer) {
    DtDictionary dict = job.getDict();
    if (dict == null)
      return;
    // Without a dictionary or a non-empty level, no LEVEL line is written.
    String l = dict.getLevel();
    if (l == null || l.length() == 0)
      return;
    buffer.append("* LEVEL ");
    buffer.append(l);
    buffer.setEOL();
  }

  private void addProcs(Job job, Buffer buffer) {
    List<JobPROCSInstruction> procs = job.getProcs();
    if (procs == null)
      return;
    for (JobPROCSInstruction jobInstr : procs) {
      String str = jobInstr.getValue();
      // Entries with an empty value are skipped, so they produce no line.
      if (str == null || str.length() == 0)
        continue;
      buffer.append(ModuleNaming.procDeclaration());
      // Pads the declaration keyword so the value starts at column 30; a keyword of length 6 gets
      // 24 spaces.
      buffer.addSpaces(Buffer.COL_30 - ModuleNaming.procDeclaration().length());
      buffer.append(str);
      buffer.setEOL();
    }
  }

  private void addMaspro(Job job, Buffer buffer) {
    JobMasproScript maspro = job.getMaspro();
    if (maspro == null)
      return;
    String str = maspro.getValue();
    if (str == null || str.length() == 0)
      return;
    // The script text sits between a /MASPRO line and an /EOF line, and setEOL adds a newline
    // after the script only if the script does not already end with one.
    buffer.append("/MASPRO");
    buffer.setEOL();
    buffer.append(str);
    buffer.setEOL();
    buffer.append("/EOF");
    buffer.setEOL();
  }

  private void addLoop(JobLoop loop, Buffer buffer) {
    if (loop == null)
      return;
    buffer.append(ModuleNaming.loopStartDeclaration());
    // The loop number follows the start keyword after a fixed run of 19 spaces.
    buffer.addSpaces(19);
    buffer.append(loop.getNumber());
    buffer.setEOL();
    List<JobModule> modules = loop.getModules();
    if (modules != null) {
      for (JobModule jobModule : modules) {
        addModule(jobModule, buffer);
      }
    }
    // Every module of the loop is written as its own card before the closing keyword.
    buffer.append(ModuleNaming.loopEndDeclaration());
    buffer.setEOL();
  }

  private void addInstruction(JobInstruction instr, Buffer buffer) {
    if (instr == null)
      return;
    // These first three checks do not depend on each other or on the else-if chain below, so an
    // instruction matching several of them is written once per matching check.
    if (instr instanceof JobREADInstruction)
      addReadInstruction((JobREADInstruction) instr, buffer);
      if (instr instanceof JobGeoMod)
        addGeoModInstruction((JobGeoMod) instr, buffer);
      if (instr instanceof JobGeoLib)
        addGeoLibInstruction((JobGeoLib) instr, buffer);
    // JobPatchList is tested before JobPatch, and JobDefinedLibrary before JobModule, so if one
    // type extends the other, the more specific writer is used.
    if (instr instanceof JobPatchList)
      addPatchListInstruction((JobPatchList) instr, buffer);
    else if (instr instanceof JobPatch)
      addPatchInstruction((JobPatch) instr, buffer);
    else if (instr instanceof JobDefinedLibrary)
      addLibrary((JobDefinedLibrary) instr, buffer);
    else if (instr instanceof JobModule)
      addModule((JobModule) instr, buffer);
  }

  private void addGeoModInstruction(JobGeoMod jobGeoMod, Buffer buffer){
    buffer.append("*GEOMOD");
    buffer.append(" ");

    String host = jobGeoMod.getHost();
    // The "host:" prefix is left out for a null, empty or "localhost" host; host "srv" with path
    // "/d/f" gives "*GEOMOD srv:/d/f".
    if ((host != null) && (host.length() > 0) && !host.equals("localhost")) {
      buffer.append(host);
      buffer.append(":");
    }

    String res = jobGeoMod.getPath();
    if ((res != null) && (res.length() > 0))
      buffer.append(res);
    buffer.setEOL();
  }

  private void addGeoLibInstruction(JobGeoLib instruction, Buffer buffer){
    buffer.append("*GEOLIB");
    buffer.append(" ");

    String host = instruction.getHost();
    if ((host != null) && (host.length() > 0) && !host.equals("localhost")) {
      buffer.append(host);
      buffer.append(":");
    }

    String res = instruction.getPath();
    if ((res != null) && (res.length() > 0))
      buffer.append(res);
    buffer.setEOL();
  }

  private void addPatchListInstruction(JobPatchList instr, Buffer buffer){
    buffer.append("**PLIST");
    buffer.append(" ");

    String host = instr.getHost();
    if ((host != null) && (host.length() > 0) && !host.equals("localhost")) {
      buffer.append(host);
      buffer.append(":");
    }

    String res = instr.getPath();
    if ((res != null) && (res.length() > 0))
      buffer.append(res);
    buffer.setEOL();

    // Each patch in the list becomes its own PATCH or UNPATCH line between the PLIST header and
    // the PLISTEND line.
    List<JobPatch> patchList = instr.getPatchList();
    for (JobPatch p : patchList) addPatchInstruction(p, buffer);

    buffer.append("**PLISTEND");
    buffer.setEOL();
  }

  private void addReadInstruction(JobREADInstruction instr, Buffer buffer){
    buffer.append("*READ");

    String path = instr.getPath();
    if ((path != null) && (path.length() > 0)){
      buffer.append(" ");
      buffer.append(path);
    }
    buffer.setEOL();
  }

  private void addPatchInstruction(JobPatch instr, Buffer buffer){
    // The patched flag alone decides between the PATCH and UNPATCH keywords.
    if (instr.isPatched())
      buffer.append("** PATCH");
    else
      buffer.append("** UNPATCH");
    String res = instr.getName();
    if ((res != null) && (res.length() > 0)){
      buffer.append(" ");
      buffer.append(res);
    }
    buffer.setEOL();
  }

  private void addLibrary(JobDefinedLibrary lib, Buffer buffer) {
    buffer.startModule(lib.getName());
    // The library number is zero-padded to two digits, so 5 becomes "05".
    String sN = String.format("%02d", Byte.valueOf(lib.getNumber()) );
    if (sN != null && sN.length() > 0) {
      // Pads from the current command offset to column 8; after "* LIB" (offset 5) this adds 3
      // spaces, so the number lands in columns 8-9.
      buffer.addSpaces(Buffer.INDEX_OF_OFFSET - buffer.cmdOffset); // смещение до номера библиотеки
      buffer.append(sN);
    } else {
      buffer.addSpaces(Buffer.INDEX_OF_OFFSET - buffer.cmdOffset + 2); // смещение как при добавлении модуля (два shift-пробела)
    }
    addModuleParameters(lib, buffer);
    buffer.endModule();
  }

  /**
   * The order matters: options fill columns up to 13, buffers go to 14 and 22, and parameters
   * start at 30, each step padding from the offset the previous step left.
   */
  private void addModule(JobModule module, Buffer buffer) {
    buffer.startModule(module.getName());
    addModuleOptions(module, buffer);
    addModuleBuffers(module, buffer);
    addModuleMatrixFlowControl(module, buffer);
    addModuleParameters(module, buffer);
    buffer.endModule();
  }

  private void addModuleOptions(JobObject object, Buffer buffer) {
    String c910 = null;
    String c1213 = null;
    if (object instanceof JobModule) {
      // Padding to column 13 first makes sure the card already holds the positions that the
      // replace calls below overwrite.
      buffer.addSpaces(Buffer.INDEX_OF_OPTION - buffer.cmdOffset);
      DtOption o = ((JobModule) object).getDtOption();
      if (o != null) {
        if (!o.isBlank())
          c910 = o.getCoding();
        if (!o.isSecondBlank())
          c1213 = o.getSecondCoding();
      }
    }
    else if (object instanceof JobValue){
      DtGSLCode code = getCode((JobValue) object);
      if (code != null) {
        c910 = code.getCol910();
        c1213 = code.getCol1213();
      }
    }
    // For a library, the zero-padded library number replaces any second coding in columns 11-12.
    if (object instanceof JobDefinedLibrary) {
      DecimalFormat formatter = new DecimalFormat("00");
      c1213 = formatter.format(((JobDefinedLibrary) object).getNumber());
    }

    // Codes are right-aligned and counted from cmdStart: a 1-character code replaces column 9, a
    // 2-character code replaces columns 8-9, and codes of any other length are ignored.
    if (c910 != null) {
      switch (c910.length()) {
        case 1:
          buffer.replace(buffer.cmdStart + Buffer.COL_9,
                  buffer.cmdStart + Buffer.COL_9 + 1, c910);
          break;
        case 2:
          buffer.replace(buffer.cmdStart + Buffer.COL_9 - 1,
                  buffer.cmdStart + Buffer.COL_9 + 1,
                  c910);
          break;
          default:
          break;
      }
    }
    // The second code follows the same rule at column 12: one character goes into column 12, and
    // two characters go into columns 11-12.
    if (c1213 != null) {
      switch (c1213.length()) {
        case 1:
          buffer.replace(buffer.cmdStart + Buffer.COL_12,
                  buffer.cmdStart + Buffer.COL_12 + 1, c1213);
          break;
        case 2:
          buffer.replace(buffer.cmdStart + Buffer.COL_12 - 1,
                  buffer.cmdStart + Buffer.COL_12 + 1, c1213);
          break;
          default:
          break;
      }
    }
  }

  private void addModuleBuffers(JobModule module, Buffer buffer) {
    // Index 0 stands for the input buffer and index 1 for the output buffer; a missing buffer
    // still takes its 2-character slot, so the later columns stay aligned.
    if (module.hasBuffers(0))
      addModuleBuffer(module.getInput(), Buffer.INPUT_BUFFER - buffer.cmdOffset,
              buffer);
    else
      buffer.addSpaces(Buffer.INPUT_BUFFER - buffer.cmdOffset + 2);
    if (module.hasBuffers(1))
      addModuleBuffer(module.getOutput(), Buffer.OUTPUT_BUFFER
              - buffer.cmdOffset, buffer);
    else
      buffer.addSpaces(Buffer.OUTPUT_BUFFER - buffer.cmdOffset + 2);
  }

  private void addModuleMatrixFlowControl(JobModule module, Buffer buffer) {
    if (module.getMatrixFlowControl() == null)
      return;
    // A fresh code stack means no enclosing group template applies to the matrix flow control.
    addModuleParameters(new Stack<Code>(), module.getMatrixFlowControl(),
            buffer);
  }

  private void addModuleParameters(JobModule module, Buffer buffer) {
    // Once the card already reaches column 30, neither switches nor groups are written.
    if (Buffer.COL_30 - buffer.cmdOffset > 0) {
      buffer.addSpaces(Buffer.COL_30 - buffer.cmdOffset); // смещение до строки параметров модуля
      addModuleSwitches(module, buffer);
      addModuleParameters(module.getGroups(), buffer);
    }
  }

  private void addModuleParameters(List<JobGroup> groups, Buffer buffer) {
    if (groups == null)
      return;
    for (JobGroup jobGroup : groups) {
      addModuleParameters(new Stack<Code>(), jobGroup, buffer);
    }
  }

  /**
   * A group code containing '#' is pushed, its children consume its prefix, and its postfix is
   * written after them; code "GR(#)" with a child parameter "X=#," and value 7 gives "GR(X=7,"
   * followed by ")".
   */
  private void addModuleParameters(Stack<Code> codes, JobGroup group, Buffer buffer) {
    if (group == null || !group.isContainValue())
      return;
    Code code;

    if (codes.isEmpty())
      code = new Code(getCodeValue(group));
    else
      code = new Code(codes.peek(), getCodeValue(group));

    // Whether a code is pushed is recorded here, so the pop after the children matches only this
    // group's push.
    boolean pushed = code.needValue();
    if (!code.needValue()) {
      // A code with no '#' has nothing to wrap, so its whole text is written at once as a bare
      // parameter.
      if (code.hasPrefix())
        addModuleParameter(code.getPrefix(), "", false, buffer);
    } else {
      codes.push(code);
    }
    List<JobOccurence> occurences = group.getOccurences();
    if (occurences == null)
      return;
    for (JobOccurence jobOccurence : occurences) {
      if (jobOccurence == null)
        continue;
      addModuleParameters(codes, jobOccurence.getChildren(), buffer);
    }
    if (pushed && !codes.isEmpty())
      addModuleParameter(codes.pop().getPostfix(), "", false, buffer);
  }

  private void addModuleParameters(Stack<Code> codes, List<JobValue> params,
          Buffer buffer) {
    if (params == null)
      return;
    for (JobValue jobValue : params) {
      addModuleParameters(codes, jobValue, buffer);
    }
  }

  private void addModuleParameters(Stack<Code> codes, JobValue param, Buffer buffer) {
    if (param == null || !param.isContainValue())
      return;
    // The parameter's option codes are written into columns 9 and 12 of the current card before
    // its name and value.
    addModuleOptions(param, buffer);
    if (param instanceof JobGroup)
      addModuleParameters(codes, (JobGroup) param, buffer);
    else if (param instanceof JobParMenu) {
      List<JobValue> l = ((JobParMenu) param).getChildren();
      if (l == null)
        return;
      for (JobValue jobValue : l) {
        if (jobValue == null || !jobValue.isContainValue())
          continue;
        // The parent prefix is passed through createCode for each child, and only the first child
        // gets it, because createCode clears the parent's need-value flag.
        addModuleParameter(createCode(codes, getCodeValue(param)),
                getCodeValue(jobValue), false, buffer);
      }
    } else if (param instanceof JobParameter) {
      addModuleParameter(createCode(codes, getCodeValue(param)),
              ((JobParameter) param).getValue(),
              ((JobParameter) param).isSeries(), buffer);
    }
  }

  private void addModuleBuffer(JobMainBuffer buf, int offset, Buffer buffer) {
    buffer.addSpaces(offset);
    String sBufName = null;
    if (buf != null) {
      sBufName = buf.getValue();
      // The marker "TO REMOVE", like an empty name, is written as two blanks.
      if (sBufName == null || sBufName.length() == 0 || sBufName.compareTo("TO REMOVE") == 0)
        buffer.addSpaces(2);
      else
        buffer.append(sBufName);
    } else {
      buffer.addSpaces(2);
    }
  }

  private void addModuleSwitches(JobModule module, Buffer buffer) {
    if (module == null)
      return;

    List<JobSwitch> switches = module.getSwitches();
    for (JobSwitch sw : switches) {
      if (sw == null)
        continue;
      // Switch value 0 is skipped; value 3 is written as "SW3,".
      if (sw.getValue() == 0)
        continue;
      addModuleParameter("SW" + String.valueOf(sw.getValue()) + ",", "", false, buffer);
    }
  }

  /**
   * Expands a name template: the first '#' becomes the value, "\N" ends the line, and "\C<n>"
   * moves to column n-1; other text is copied as is.
   */
  private void addModuleParameter(String name, String value,
          boolean series, Buffer buffer) {
    if (name == null)
      return;
    if (buffer == null)
      return;
    name = name.trim();
    if (value != null)
      value = value.trim();
    boolean value_added = false;
    char ch;
    int i = 0, index_last_added = i;

    while (i < name.length()) {
      ch = name.charAt(i); // Чтение очередного символа шаблона параметра.

      // Once the value is used, a later '#' is not matched here and is copied as plain template
      // text.
      if (!value_added && ch == '#') {
        value_added = true; // Флаг использования значения параметра в шаблоне:
                            // символ # используется только один раз
                            // для каждого параметра.
        if (i != 0) // Переносим символы начиная от позиции последнего добавленного
          buffer.append(name.substring(index_last_added, i)); // до позиции #

        // Присоединяем значение #-ового параметра в строку операторов
        // модуля.

        if (!series)
          buffer.append(value);
        else if (value != null && value.length() > 0) {
          // A series value is appended in comma-ended pieces, so the 80-column wrap can break
          // between items; "1,2,3" is appended as "1,", "2,", "3".
          int firstI = 0;
          for (int j = 0; j < value.length(); j++) {
            ch = value.charAt(j);
            if (ch == ',') {
              buffer.append(value.substring(firstI, j + 1));
              firstI = j + 1;
            }
          }
          if (firstI != value.length())
            buffer.append(value.substring(firstI));
        }

        index_last_added = i + 1; // Устанавливаем индекс следующего
                                  // символа шаблона параметра после
                                  // значения.
      } else if (ch == '\\') { // Управляющая последовательность: \N - перевод
                                // строки, \C<номер> - переход к колонке.
        i++;

        // дошли до конца шаблона
        if (i == name.length())
          break;

        switch (name.charAt(i)) { // Определение символа формата табуляции.
          case 'N':
            buffer.append(name.substring(index_last_added, i - 1));
            buffer.setEOL();
            index_last_added = i + 1;
            break;
          case 'C':
            buffer.append(name.substring(index_last_added, i - 1));
            i++;
            int firstPos = i;
            while (i < name.length()) { // Чтение следующих символов формата табуляции.
              if (!Character.isDigit(name.charAt(i))) // Если цифровых символов нет больше,
                break; // прекращаем чтение.
              i++;
            }
            // если нет ни одной цифры
            if (firstPos == i)
              continue;
            // "\C41" reads 41 and moves to column 40.
            int offset = new Integer(name.substring(firstPos, i)).intValue();

            buffer.setParameterOffset(offset - 1);
            index_last_added = i;
            continue;
          default:
            // An unknown escape leaves i on the character after the backslash without advancing
            // the copy start, so both characters reach the output as plain text.
            continue;
        }
      }
      i++;
    }
    // Переносим остаток шаблона параметра, если есть.
    if (index_last_added != name.length())
      buffer.append(name.substring(index_last_added));
  }

  private DtGSLCode getCode(JobValue value) {
    try {
      // Any failure, such as a missing object or a code index out of range, turns into null, so
      // callers treat it as "no code".
      return value.getDtObject().getCodes().get(value.getIndexOfGSLCode());
    }
    catch (Throwable t) {
      return null;
    }
  }

  private String getCodeValue(JobValue value) {
    DtGSLCode code = getCode(value);
    if (code == null)
      return null;
    return code.getValue();
  }

  // если код имеет вид Group_name(#), то для генерации наименования требуется
  // знать, какой индекс использовался в родительской группе
  private String createCode(Stack<Code> codes, String code) {
    if (codes == null || codes.empty())
      return code;
    if (!codes.peek().needValue())
      return code;
    codes.peek().setValue(false);
    String res = codes.peek().getPrefix();
    if (res == null || res.length() == 0)
      return code;
    int index = res.indexOf('#');
    if (index == -1) {          // # отсутсвует в коде
      return res + code;
    } else
      return res.substring(0, res.length() - 1) + code;
  }

  /**
   * Splits a name template at its first '#' into a prefix that keeps the '#' and a postfix after
   * it.
   */
  private static class Code {

    /**
     * True while the prefix still has an unused '#'; init sets it, and createCode clears it after
     * one use.
     */
    boolean value = false;

    String prefix = null;

    String postfix = null;

    Code(String code) {
      init(code);
    }

    /**
     * A child of a parent with an unused '#' inherits the parent's prefix minus its final '#' plus
     * the child's own code; an empty child code takes the whole parent prefix.
     */
    Code(Code parent, String code) {
      if (parent != null && parent.needValue() && parent.hasPrefix()) {
        if (code == null || code.length() == 0) {
          init(parent.getPrefix());
        } else {
          String p = parent.getPrefix();
          init(p.substring(0, p.length() - 1) + code);
        }
      } else {
        init(code);
      }
    }

    /**
     * "A(#)" gives prefix "A(#", postfix ")" and value true; "B" gives prefix "B" and value false;
     * null or empty leaves the code without a prefix.
     */
    void init(String code) {
      if (code == null || code.length() == 0)
        return;
      int index = code.indexOf('#');
      if (index == -1) {
        setValue(false);
        prefix = code;
      } else {
        setValue(true);
        prefix = code.substring(0, index + 1);
        if (code.length() != index + 1)
          postfix = code.substring(index + 1);
      }
    }

    void setValue(boolean value) {
      this.value = value;
    }

    boolean needValue() {
      return value;
    }

    boolean hasPrefix() {
      return prefix != null;
    }

    boolean hasPostfix() {
      return postfix != null;
    }

    String getPrefix() {
      return prefix;
    }

    String getPostfix() {
      return postfix;
    }

  }

  /**
   * Wraps a StringBuffer and tracks where the current module card begins and how wide the current
   * line is, for column padding and wrapping.
   */
  private static class Buffer {

    StringBuffer text;

    /**
     * Counts characters written since startModule, including newlines; the padding sums for
     * option, buffer and parameter columns subtract it.
     */
    int cmdOffset = 0;

    /**
     * Text index where the current card begins; replace positions for option columns are counted
     * from here.
     */
    int cmdStart = 0;

    /**
     * Characters written since the last newline, used for the 80-column limit.
     */
    int lineOffset = 0;

    /**
     * Wrapping and continuation indentation apply only while this is set, between startModule and
     * endModule.
     */
    boolean module = false;

    /**
     * Offsets 14, 22, 30, 13 and 8 are counted from the start of the card; columns 9 and 12 are
     * the right edges of the option code fields.
     */
    private static final int INPUT_BUFFER = 14;

    private static final int OUTPUT_BUFFER = 22;

    private static final int COL_30 = 30;

    private static final int INDEX_OF_OPTION = 13;

    private static final int INDEX_OF_OFFSET = 8;

    private static final int COL_9 = 9;

    private static final int COL_12 = 12;

    Buffer() {
      text = new StringBuffer();
    }

    Buffer(StringBuffer sb) {
      text = sb;
      // An empty buffer also gets a leading newline, because setEOL finds no final '\n' to skip.
      setEOL();
      cmdStart = sb.length();
    }

    void append(String str) {
      if (str == null || str.length() == 0)
        return;
      if (module) {
        // A string that would pass column 80 on a line holding more than two characters goes on a
        // new line indented to column 30.
        if (lineOffset > 2 && lineOffset + str.length() > 80) {
          // новый оператор на новой строке
          setEOL();
          addSpaces(Buffer.COL_30);
        } else if (lineOffset == 0 && cmdOffset != 0
                && !Character.isWhitespace(str.charAt(0))) {
          if (Buffer.COL_30 + str.length() > 80)
            addSpaces(2);
          else
            addSpaces(Buffer.COL_30);
        }
      }
      text.append(str);
      cmdOffset += str.length();
      lineOffset += str.length();
    }

    void append(int num) {
      append(Integer.toString(num));
    }

    void replace(int start, int end, String replace) {
      text.replace(start, end, replace);
      int offset = end - start;
      // Offsets change only when the replaced range and the new text differ in length; the
      // same-length option writes leave them as they are.
      if (offset > 0 && offset != replace.length()) {
        offset = replace.length() - offset;
        cmdOffset += offset;
        lineOffset += offset;
      }
    }

    void addSpaces(int count) {
      // A count of zero or below is a no-op, so a field that already overran its column pushes
      // later fields to the right instead of failing.
      if (count <= 0)
        return;
      char[] chars = new char[count];
      Arrays.fill(chars, ' ');
      append(new String(chars));
    }

    @Override
    public String toString() {
      return text.toString();
    }

    void startModule(String name){
      module = true;
      cmdOffset = 0;
      cmdStart = text.length();
      append("* ");
      if (name != null && name.length() != 0){
        append(name);
      } else {
        // An unnamed module keeps a 5-character name slot.
        addSpaces(5);
      }
    }

    void endModule(){
      module = false;
      setEOL();
    }

    void setParameterOffset(int offset){
      // A new line starts when the cursor is past the target column or when lineOffset plus the
      // target exceeds 80; lineOffset 50 and target 40 give a new line and 40 spaces.
      if (lineOffset > offset || lineOffset + offset > 80) {
        setEOL();
      }
      addSpaces(offset - lineOffset);
    }

    void setEOL(){
      // A newline is never added twice in a row, so the output never gets an empty line from this
      // method.
      if (text.length() > 0 && text.charAt(text.length() - 1) == '\n')
        return;
      text.append('\n');
      cmdOffset++;
      lineOffset = 0;
    }

  }

}
