/*
 * Abstract base for the rules that parse GSL module text into a tree of nodes. Rules form a tree
 * through parent and rules, and each concrete rule supplies match and matchOptionAsParameter. All
 * rules share one GSLParser stream and use it in the same way: mark a position, try to match, then
 * clear the mark on success or rewind to it on failure. The helpers here match delimiters, unknown
 * parameters, Aspro registers and macros, and the records that may sit before a module end. They
 * also check values and module options, and gather left and right parts from neighbouring rules so
 * a rule can tell where its own text stops.
 */
package ru.dorroria.xjob.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtObject;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.relation.RelationMember;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeAsproRegister;
import ru.dorroria.xjob.parser.tree.NodeDelimiter;
import ru.dorroria.xjob.parser.tree.NodeGSLCode;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeParameter;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeUnknownParameter;
import ru.telbeza.utils.Translator;

/**
 * GSL parser rule. Base class for all GSL grammar rules. GSL-файл представлен как дерево правил.
 */
abstract class GSLRule {

    /**
     * Dictionary object the rule was built for; forDtObject compares it by identity, and menu
     * rules cast it to DtParMenu to read their items.
     */
    protected DtObject object;
    protected GSLParser parser;
    /**
     * Null only for the root rule; isRoot and getRoot depend on that.
     */
    protected GSLRule parent;

    /** Child rules. */
    protected List<GSLRule> rules;
    /**
     * hasOptions allows this to be null; isAny, matchOptions, findLeftParts and
     * findParentLeftPart's own check of parRule.code read it directly.
     */
    protected GSLCode code;

    /**
     * Parent node for registers found by matchAspro; findParentRightPart casts it to NodeGSLCode,
     * so matchParentRight needs it set to such a node.
     */
    protected NodeRoot node = null;

    /** Оператор-разделитель. */
    protected String delimiter;

    /**
     * Scratch positions that matchUnknownParameter, matchAspro and matchParentRight overwrite;
     * matchDelimiter and matchAsproRegister use local variables with the same names instead.
     */
    protected GSLStreamState start = new GSLStreamState();
    protected GSLStreamState stop = new GSLStreamState();

    protected int maximum = 0;

    /** Number of matched nodes, reset by clear(). */
    protected int number = 0;

    /**
     * Creates new GSL rule for module.
     * @param parser GSL parser
     * @param module GSL module
     * @return new GSL rule for module
     */
    public static GSLRuleModule create(GSLParser parser, DtModule module) {
        return new GSLRuleModule(parser, module);
    }

    /** Does node match a GSL rule. */
    protected abstract Node match(NodeRoot root);

    /**
     * Does parser stream match the GSL delimiter.
     * Stored in code text between two parameters.
     * @param root root node
     * @return true if matched, false otherwise
     */
    protected boolean matchDelimiter(NodeRoot root) {
        // An empty delimiter never matches, so no zero-length delimiter node is created.
        if (delimiter.length() == 0) {
            return false;
        }
        // Locals shadow the start and stop fields, so a delimiter check does not disturb the
        // positions the fields hold.
        GSLStreamState start = new GSLStreamState();
        GSLStreamState stop = new GSLStreamState();
        // Whitespace on both sides of the delimiter is consumed; when the delimiter is missing,
        // the leading whitespace stays consumed because nothing rewinds it.
        parser.skipWhitespace();
        if (!parser.matchString(delimiter, true, start, stop)) {
            return false;
        }
        new NodeDelimiter(root, delimiter, start, stop);
        parser.skipWhitespace();
        return true;
    }

    /**
     * Does match parameter by delimiter.
     * Unknown parameter stored in code string between two parameters.
     * @param root node
     * @return NodeUnknownParameter
     */
    protected Node matchUnknownParameter(NodeRoot root) {
        // Consumes one character at a time up to the first delimiter or the end of the line; for
        // example, with delimiter "," and input "abc,def" it yields an unknown node "abc" carrying
        // a warning, then a delimiter node. It returns null when the text before the delimiter or
        // end of line is empty.
        Node nodeUnknown = null;
        GSLStreamState state = parser.getStreamState();
        boolean hasDelimiter = false;
        while (!parser.isEOL()) {
            if (!parser.matchString(delimiter, true, start, stop)) {
                parser.consume();
                continue;
            }
            hasDelimiter = true;
            // A delimiter right at the scan start produces only the delimiter node, with no
            // unknown parameter.
            if (!parser.getText(state, start).equals("")) {
                nodeUnknown = new NodeUnknownParameter(root, parser.getText(state, start), state, start);
                nodeUnknown.add(new GSLWarning(Translator.translateJobEditor("UNKNOWN_PARAMETER") +
                        ": " + parser.getText(state, start)));
            }
            new NodeDelimiter(root, delimiter, start, stop);
            parser.skipWhitespace();
            break;
        }
        // No delimiter before the end of the line, so everything consumed from state to the
        // current position becomes the unknown parameter.
        if (!hasDelimiter) {
            if (!parser.getText(state, parser.getStreamState()).equals("")) {
                nodeUnknown = new NodeUnknownParameter(root, parser.getText(state, parser.getStreamState()),
                        state, parser.getStreamState());
                nodeUnknown.add(new GSLWarning(Translator.translateJobEditor("UNKNOWN_PARAMETER") +
                        ": " + parser.getText(state, parser.getStreamState())));
            }
        }
        return nodeUnknown;
    }

    /**
     * Does parser stream match Aspro register, i.e. '#' with optional 'C' and digits, e.g. '#12#' or '#C3#'.
     * @param root root node
     * @return true if matched, false otherwise
     */
    protected boolean matchAsproRegister(NodeRoot root) {
        // Trace for "#C3#": the '#' is consumed, then the optional 'C', matchWhole takes "3", and
        // the closing '#' completes the register "#C3#". "#C#" fails because matchWhole needs at
        // least one digit.
        char c = parser.getChar();
        if (c != '#') {
            return false;
        }
        // The mark lets either failure branch return the stream to the opening '#'; clear at the
        // end drops it once the register is recorded.
        parser.mark();

        GSLStreamState start = parser.getStreamState();
        parser.consume();

        if (parser.getChar() == 'C') {
            parser.consume();
        }
        if (!matchWhole()) {
            parser.rewind();
            return false;
        }
        if (parser.getChar() != '#') {
            parser.rewind();
            return false;
        }
        parser.consume();
        new NodeAsproRegister(root, parser.getText(start, parser.getStreamState()), start, parser.getStreamState());
        parser.clear();
        return true;
    }

    /**
     * Creates new GSL rule.
     * @param parent parent rule in tree-view
     * @param code GSL code
     * @param parser GSL parser
     * @param dt dictionary object
     * @param delimiter delimiter string
     */
    protected GSLRule(GSLRule parent, GSLCode code, GSLParser parser, DtObject dt, String delimiter) {
        this.parent = parent;
        this.code = code;
        this.parser = parser;
        this.object = dt;
        this.delimiter = delimiter;
    }

    /**
     * Leaves parser, code, delimiter and parent unset, so a subclass using this constructor has to
     * assign whatever its matching relies on.
     */
    protected GSLRule() {

    }

    /**
     * Добавляет в коллекцию дочерних правил одно правило.
     * @param rule GSL rule
     */
    protected void add(GSLRule rule) {
        // Null is ignored and the list is created lazily, so leaf rules keep rules null; clear and
        // findLeftParts check for that.
        if (rule == null) {
            return;
        }
        if (rules == null) {
            rules = new ArrayList<>();
        }
        rules.add(rule);
    }

    /**
     * Добавляет в коллекцию дочерних правил список правил.
     * @param others GSL rules
     */
    protected void add(List<GSLRule> others) {
        if (others == null) {
            return;
        }
        if (rules == null) {
            rules = new ArrayList<>();
        }
        rules.addAll(others);
    }

    /**
     * Returns false, leaving holder untouched, when a parameter node cannot create its job
     * parameter. Otherwise the node's assigned parameters are copied to holder and the node is
     * added to it at most once.
     */
    protected boolean setJobObjectValue(NodeRoot holder, NodeRoot node) {
        if (node instanceof NodeParameter) {
            NodeParameter node_param = (NodeParameter) node;
            JobParameter job_param = node_param.createJobObject();
            if (job_param == null) {
                return false;
            }
            job_param.setValue(node_param.getValue());
            node.addAssignedParameter(job_param);
        }
        holder.addAllAssignedParameters(node);
        if (!holder.getNodes().contains(node)) {
            holder.add(node);
        }
        return true;
    }

    /** Is this the root rule, i.e. has no parent. */
    protected boolean isRoot() {
        return this.parent == null;
    }

    /** Does Parser stream match module end i.e. '*' by first sign of string. */
    protected boolean isModuleEnd() {
        // Pure lookahead: it checks with no root, so skipped records are not attached to a node,
        // and the rewind restores the stream.
        parser.mark();
        boolean eom = isModuleEnd(null);
        parser.rewind();
        return eom;
    }

    /**
     * Does parser stream match module end symbol '*' at the start of a following line,
     * skipping comment, Aspro, read, library, module, list and empty records.
     * @param root root node
     * @return true is module end, false otherwise
     */
    protected boolean isModuleEnd(NodeRoot root) {
        // Works only at the end of a line. Each consume moves on, and comment, Aspro, read,
        // library, module, list and blank records are skipped. A '*' found before column 2 means
        // the module ends. Any other content returns false, with the skipped record nodes
        // reparented to root.
        if (!parser.isEOL()) {
            return false;
        }
        parser.mark();
        List<Node> list = new ArrayList<>();
        while (parser.consume()) {
            if (matchRecordComment(list) ||
                    matchRecordAspro(list) ||
                    matchRecordRead(list, root) ||
                    matchRecordGeoLib(list, root) ||
                    matchRecordGeoMod(list, root) ||
                    matchRecordPList(list, root) ||
                    matchEmpty()) {
                continue;
            }
            // A commented module continuation is tested first; when it matches, the '*' test is
            // skipped and the line counts as ordinary content.
            if (!matchRecordCommentedModuleContinuation(list) && parser.matchChar('*')) {
                if (parser.getColumn() < 2) {
                    // Rewinding to the mark leaves the stream at the end of the line where the
                    // search started, so the caller still sees the module end.
                    parser.rewind();
                    return true;
                }
            }
            // On the false path the mark is dropped rather than rewound, so the skipped records
            // stay consumed.
            parser.clear();
            if (root != null) {
                for (Node node : list) {
                    node.setParent(root);
                }
            }
            return false;
        }
        // consume failing means the input ran out, which also counts as the end of the module.
        parser.rewind();
        return true;
    }

    protected boolean isAsproStart(char c) {
        return c == '#' || c == '{';
    }

    /**
     * Does parser stream contain nested ASPRO registry or ASPRO macros i.e. #...# or {...}.
     * @param startSymbol #, {
     * @return true if matched, false otherwise
     */
    protected boolean matchAspro(char startSymbol) {
        // Writes the start and stop fields. For "#12#" it consumes forward until the closing '#',
        // consumes that too, and records "#12#" under the node field. Reaching the end of the line
        // without a closing symbol returns false without rewinding, so the caller must mark first.
        start = parser.getStreamState();
        boolean matched = false;
        while (!parser.isEOL()) {
            parser.consume();
            if (startSymbol == '#' && parser.matchChar('#')) {
                matched = true;
            }
            else if (startSymbol == '{' && parser.matchChar('}')) {
                matched = true;
            }
            if (matched) {
                parser.consume();
                stop = parser.getStreamState();
                break;
            }
        }
        if (!matched) {
            return false;
        }
        new NodeAsproRegister(node, parser.getText(start, stop), start, stop);
        return true;
    }

    /**
     * Each record helper follows the same pattern: a fresh record matcher appends its nodes to
     * list, and the mark is cleared on success or rewound on failure, so a failed attempt consumes
     * nothing.
     */
    protected boolean matchRecordCommentedModuleContinuation(List<Node> list) {
        parser.mark();
        GSLRecordCommentedModuleContinuation comment = new GSLRecordCommentedModuleContinuation(parser);
        boolean matched = comment.matchNodesList(list);
        if (matched) {
            parser.clear();
        }
        else {
            parser.rewind();
        }
        return matched;
    }

    private boolean matchRecordComment(List<Node> list) {
        parser.mark();
        GSLRecordComment comment = new GSLRecordComment(parser);
        boolean matched = comment.matchNodesList(list);
        if (matched) {
            parser.clear();
        }
        else {
            parser.rewind();
        }
        return matched;
    }

    private boolean matchRecordAspro(List<Node> list) {
        parser.mark();
        GSLRecordAspro aspro = new GSLRecordAspro(parser);
        boolean matched = aspro.matchNodesList(list);
        if (matched) {
            parser.clear();
        }
        else {
            parser.rewind();
        }
        return matched;
    }

    private boolean matchRecordRead(List<Node> list, NodeRoot root) {
        parser.mark();
        GSLRecordRead record = new GSLRecordRead(parser);
        // Read, library, module and list records also receive root; isModuleEnd passes null during
        // pure lookahead.
        boolean matched = record.matchNodesList(list, root);
        if (matched) {
            parser.clear();
        }
        else {
            parser.rewind();
        }
        return matched;
    }

    private boolean matchRecordPList(List<Node> list, NodeRoot root) {
        parser.mark();
        GSLRecordPList record = new GSLRecordPList(parser);
        boolean matched = record.matchNodesList(list, root);
        if (matched) {
            parser.clear();
        }
        else {
            parser.rewind();
        }
        return matched;
    }

    private boolean matchRecordGeoMod(List<Node> list, NodeRoot root) {
        parser.mark();
        GSLRecordGeoMod record = new GSLRecordGeoMod(parser);
        boolean matched = record.matchNodesList(list, root);
        if (matched) {
            parser.clear();
        }
        else {
            parser.rewind();
        }
        return matched;
    }

    private boolean matchRecordGeoLib(List<Node> list, NodeRoot root) {
        parser.mark();
            GSLRecordGeoLib record = new GSLRecordGeoLib(parser);
        boolean matched = record.matchNodesList(list, root);
        if (matched) {
            parser.clear();
        }
        else {
            parser.rewind();
        }
        return matched;
    }

    /**
     * Consumes leading whitespace without rewinding and reports whether only the end of the line
     * remains, that is, a blank line.
     */
    private boolean matchEmpty() {
        parser.skipWhitespace();
        return parser.isEOL();
    }

    /**
     * Does parser stream match optional parameter of GSLRule.
     * @param root node
     * @return true is matched, false otherwise
     */
    protected abstract boolean matchOptionAsParameter(NodeRoot root);

    /**
     * String version of matchAspro: it requires a leading '#' or '{' and a matching closer
     * anywhere after it. "#12#" and "{x}" give true, "#12" and "{" give false, and "#1#abc" gives
     * true because trailing text is ignored.
     */
    protected boolean checkAspro(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        char startSymbol = s.charAt(0);
        if (startSymbol != '#' && startSymbol != '{') {
            return false;
        }
        boolean matched = false;
        for (int i = 1; i < s.length(); i++) {
            if (startSymbol == '#' && s.charAt(i) == '#') {
                matched = true;
                break;
            }
            else if (startSymbol == '{' && s.charAt(i) == '}') {
                matched = true;
                break;
            }
        }
        return matched;
    }

    /**
     * Parse failures return false. FLOAT accepts "1.5" and "1e3", INTEGER accepts "12" but not
     * "1.5", and ODD and EVEN parse as int first, so "3" is odd and "4" is even. Any other type is
     * printed and rejected.
     */
    protected boolean checkValue(String value, DtParValue.ValueType valueType) {
        if (value == null) {
            return false;
        }
        try {
            switch (valueType) {
                case FLOAT:
                    Float.valueOf(value);
                    return true;
                case INTEGER:
                    Integer.valueOf(value);
                    return true;
                case ODD:
                    return ru.dorroria.util.Util.isOdd(Integer.parseInt(value));
                case EVEN:
                    return ru.dorroria.util.Util.isEven(Integer.parseInt(value));
                default:
                    System.out.println("Check value: " + valueType);
                    return false;
            }
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
    protected boolean hasOptions() {
        if (code == null) {
            return false;
        }
        return code.hasOptions();
    }

    /** Получает корень правил. */
    protected GSLRule getRoot() {
        GSLRule root = this;
        while (!root.isRoot()) {
            root = root.parent;
        }
        return root;
    }

    /**
     * True - if this rule matches for ANY.
     */
    protected boolean isAny() {
        // Only text rules can be ANY; other rule types always return false.
        return this instanceof GSLRuleText && code.isAny();
    }

    /**
     * True - if this rule was built for the given dictionary object.
     */
    protected boolean forDtObject(DtObject dt) {
        // Reference comparison, not equals, so only the exact dictionary instance matches.
        return this.object == dt;
    }

    /**
     * Clears state of rule for recovery.
     * Resets the matches number.
     * Recursively traverses child rules and restores them to initial state.
     */
    protected void clear() {
        // Resets the match count of this rule and, recursively, of its whole subtree.
        number = 0;
        if (rules != null) {
            for (GSLRule rule : rules) {
                rule.clear();
            }
        }
    }

    /**
     * Consumes consecutive digits and stops early at the end of the line; "12#" consumes "12" and
     * returns true, and "#" consumes nothing and returns false.
     */
    protected boolean matchWhole() {
        int count = 0;
        while (Character.isDigit(parser.getChar())) {
            count++;
            parser.consume();
            if (parser.isEOL()) {
                break;
            }
        }
        return count > 0;
    }

    /**
     * Does parser match string of the right part of a parent of this rule's node.
     * @return true if matched, false otherwise
     */
    boolean matchParentRight() {
        // Only peeks: every attempt is rewound, though the start and stop fields keep the
        // positions of the last try. findParentRightPart returns at most one string, so this is at
        // most one check.
        boolean matched = false;
        List<String> rightParts = findParentRightPart(node);
        for (String right : rightParts) {
            parser.mark();
            if (parser.matchString(right, true, start, stop)) {
                matched = true;
            }
            parser.rewind();
            if (matched) {
                break;
            }
        }
        return matched;
    }

    /**
     * Finds string part in right part of parent node.
     * @param node node
     * @return array of string parts
     */
    List<String> findParentRightPart(Node node) {
        // Climbs through NodeGSLCode ancestors only and stops at the first one whose code has a
        // right part, so the list holds zero or one entry.
        List<String> parentRight = new ArrayList<>();
        NodeGSLCode parent = (NodeGSLCode) node;
        while (parent.parent() != null) {
            if (!(parent.parent() instanceof NodeGSLCode)) {
                break;
            }
            parent = (NodeGSLCode) parent.parent();
            if (parent.getGSLCode().hasRight()) {
                parentRight.add(parent.getGSLCode().right());
                break;
            }
        }
        return parentRight;
    }

    /**
     * Collects left parts of the rules sharing a parent with the given rule.
     * @param parRule rule whose siblings are inspected
     * @return collection of string parts
     */
    List<String> findParentLeftPart(GSLRule parRule) {
        // The map acts as a set, so duplicate left parts collapse and the result order follows
        // HashMap. Siblings other than this rule add their code's non-empty left part, and menu
        // siblings also add the brief value of every item code.
        Map<String, String> parentRight = new HashMap<>();
        if (parRule.parent != null) {
            if (parRule.parent.rules != null) {
                for (GSLRule rule : parRule.parent.rules) {
                    if (rule != this && rule.code != null && rule.code.hasLeft()) {
                        String left_part = rule.code.left();
                        if (left_part.length() > 0) {
                            parentRight.put(left_part, left_part);
                        }
                    }
                    if (rule instanceof GSLRuleMenu) {
                        for (DtParMenuItem item : ((DtParMenu) rule.object).getItems()) {
                            for (DtGSLCode code : item.getCodes()) {
                                String left_part = code.getBriefValue();
                                if (left_part.length() > 0) {
                                    parentRight.put(left_part, left_part);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!parRule.code.hasRight()) {
        }
        return new ArrayList<>(parentRight.keySet());
    }

    /**
     * Collects left parts from rule and its whole subtree, recursing through child rules and
     * deduplicating. When allSymbols is false, parts starting with 'A' to 'Z', a digit or '_' are
     * dropped, so "X=" is excluded while "=X" is kept.
     */
    List<String> findLeftParts(GSLRule rule, boolean allSymbols) {
        Map<String, String> parentRight = new HashMap<>();
        if (rule != this && rule.code != null && rule.code.hasLeft()) {
            String left_part = rule.code.left();
            if (left_part.length() > 0) {
                char c = left_part.charAt(0);
                if (allSymbols || (!(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9') && c != '_')) {
                    parentRight.put(left_part, left_part);
                }
            }
        }
        if (rule instanceof GSLRuleMenu) {
            for (DtParMenuItem item : ((DtParMenu) rule.object).getItems()) {
                for (DtGSLCode code : item.getCodes()) {
                    String left_part = code.getBriefValue();
                    if (left_part.length() > 0) {
                        char c = left_part.charAt(0);
                        if (!allSymbols && ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')) {
                            continue;
                        }
                        parentRight.put(left_part, left_part);
                    }
                }
            }
        }
        if (rule.rules != null) {
            for (GSLRule child_rule : rule.rules) {
                for (String left_part : findLeftParts(child_rule, allSymbols)) {
                    parentRight.put(left_part, left_part);
                }
            }
        }

        return new ArrayList<>(parentRight.keySet());
    }

    /**
     * Finds the parameter providing the state of the given value, if that provider
     * contains an empty code and is a check box or a menu item.
     * @param parameter job value
     * @return job parameter
     */
    JobParameter getImplicitDependencyParameter(JobObject parameter) {
        // Returns the state provider only when it is a JobParameter that contains an empty code
        // and is backed by a check box or a menu item; in every other case it returns null.
        if (parameter != null && parameter instanceof JobValue) {
            RelationMember stateProvider = ((JobValue) parameter).getStateProvider();
            if (stateProvider != null && stateProvider instanceof JobParameter &&
                    stateProvider.isContainEmptyCode()) {
                DtDrawObject dtDrawObject = stateProvider.getDtObject();
                JobParameter state_parameter = (JobParameter) stateProvider;
                if (dtDrawObject instanceof DtParCheckBox) {
                    return state_parameter;
                }
                else if (dtDrawObject instanceof DtParMenuItem) {
                    return state_parameter;
                }
            }
        }
        return null;
    }

    /**
     * Code without options always passes. Each option index the code requires (0 and 1) must exist
     * on the enclosing module node and compare equal. Links to node are added only after both
     * checks pass, so a failed match leaves no partial links.
     */
    protected boolean matchOptions(NodeRoot root, Node node) {
        if (!code.hasOptions()) {
            return true;
        }
        NodeModule module = getNodeModule(root);
        if (module == null) {
            return false;
        }
        NodeModuleOption option1 = null;
        NodeModuleOption option2 = null;
        if (code.hasOption(0)) {
            option1 = module.getOption(0);
            if (option1 == null) {
                return false;
            }
            if (!ru.dorroria.util.Util.compare(code.getOption(0), option1.getValue())) {
                return false;
            }
        }
        if (code.hasOption(1)) {
            option2 = module.getOption(1);
            if (option2 == null) {
                return false;
            }
            if (!ru.dorroria.util.Util.compare(code.getOption(1), option2.getValue())) {
                return false;
            }
        }
        if (option1 != null) {
            option1.addLink(node);
        }
        if (option2 != null) {
            option2.addLink(node);
        }
        return true;
    }

    /**
     * Walks up through parent nodes to the nearest NodeModule and returns null when no ancestor is
     * one.
     */
    protected NodeModule getNodeModule(NodeRoot root) {
        if (root == null) {
            return null;
        }
        if (root instanceof NodeModule) {
            return (NodeModule) root;
        }
        else {
            return getNodeModule(root.parent());
        }
    }
}
