/*
 * Parses the option part of a module statement by trying every option variant of the module and
 * keeping the best-scoring one. match first joins the statement's source lines and strips the text
 * of already matched child nodes into attributes. It then scores each option with findVariable,
 * which turns dictionary code values into regular expressions and consumes the attribute text they
 * match. Next it runs every option rule against the parser between mark and rewind. Each run is
 * captured in a Context holding the node set, stream position, matrix flow control and option
 * links. The chosen Context is finally restored into the parent and the parser.
 */
package ru.dorroria.xjob.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtMatrixFlowControl;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.xjob.job.JobMatrixFlowControl;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeLeaf;
import ru.dorroria.xjob.parser.tree.NodeLibrary;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeParameterOption;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.telbeza.utils.Translator;

/**
 * Правило для тэга &lt;module&gt;.
 */
class GSLRuleModule extends GSLRule {

    /**
     * One rule per module option, tried in this order by match.
     */
    private final List<GSLRuleOption> options = new ArrayList<GSLRuleOption>();

    /**
     * Holds one true entry for each code whose derived pattern matched attributes during the
     * scoring of one option. It is cleared after each option.
     */
    private ArrayList<Boolean>   foundVariables = new ArrayList<Boolean>();
    /**
     * Attribute text not yet accounted for. findVariable removes each matched piece, so one piece
     * of text cannot score twice.
     */
    private String  attributes      = "";
    private static final Logger LOGGER = Logger.getLogger(GSLRuleModule.class.getName());

    /**
     * Group rules are registered through add, one for each code of each option group. Every option
     * rule shares the same flow-control rule and the rules list.
     */
    GSLRuleModule(GSLParser parser, DtModule module) {

        this.parser = parser;
        this.object = module;
        this.delimiter = module.getDelimiter();

        List<DtGroup> groups = module.getOptionGroups();
        for (DtGroup group : groups) {
            List<DtGSLCode> dtGSLCodes = group.getCodes();
            for (DtGSLCode dtGSLCode : dtGSLCodes) {
                add(new GSLRuleGroup(this, new GSLCode(dtGSLCode, delimiter), parser, group, delimiter));
            }
        }

        DtGroup dtGroup = DtMatrixFlowControl.getGroup(module.getDict());
        GSLRuleMatrixFlowControl flowControl = null;
        if(dtGroup != null) {
            // A flow-control rule is built only when the dictionary defines the group, using the
            // group's first code.
            flowControl =
                new GSLRuleMatrixFlowControl(this, new GSLCode(dtGroup.getCodes().get(0), delimiter), parser, dtGroup,
                    delimiter);
        }

        List<DtOption> options = module.getOptions();
        for (DtOption option : options) {
            this.options.add(new GSLRuleOption(this, parser, option, delimiter, flowControl, rules));
        }
        foundVariables.clear();
    }

    /**
     * Сравнение опций и остальной части строки с исходным кодом.
     * <p>
     * Метод пытается наложить все возможные наборы опций и определить,
     * какой набор является лучшим для продолжения сравнения.
     * <p>
     * После этого формируется и возвращается узел <b>NodeParameterOption</b>, содержащий все остальные узлы.
     *
     * @param parent Контекст чтения исходного кода.
     *
     * @return Возвращает новый узел или <b>null</b> в случае неудачного сравнения.
     */
    @Override
    protected Node match(NodeRoot parent) {

        // A module with no options has nothing to try, so match returns null.
        if(options.isEmpty()) {
            return null;
        }
        this.node = parent;
        Context found = null;
        Context correct = null;
        ArrayList<Integer> foundVar = new ArrayList<Integer>();
        Integer indexF;
        // Reading starts at the first source line of the module node.
        int i = this.node.getStartLine();
        String Line ="";
        Line = parser.getBuffer().getLine(i).getText();
        i++;
        // Склеиваем строки продолжения до следующей строки, начинающейся с "*"
        while (!(parser.getBuffer().getLine(i).getText().startsWith("*")) && parser.getBuffer().getRealSize() != i) {
            Line = Line + parser.getBuffer().getLine(i).getText();
            i++ ;
        }
         
        // The text of each matched child leaf is removed once, using a quoted pattern so it is
        // taken literally. For example, "MOD A=1," with a leaf "MOD" leaves " A=1,".
        for (Node n : node.getNodes()) {
            String beforeReplace = Pattern.quote(((NodeLeaf)n).getValue());
            Line = Line.replaceFirst(beforeReplace, "");
        }
        Line = Line.replaceAll("\\n", "");
        attributes = Line;

        // Scoring pass: attributes is reset for each option, so every option is scored against the
        // same text.
        for(int j = 0; j < options.size(); j++) {

            parser.mark();
            GSLRuleOption option = options.get(j);
            attributes = Line;
            for (DtGroup group : option.getDtOption().getGroups()) {
                findVariable(group);
            }
            foundVar.add(countTrueVariables(foundVariables));
            foundVariables.clear();
        }
        
        // With several options and a single top score, indexF is that option's index. For example,
        // scores [2,5,1] give 1, while [3,3] leave -1 and no option is favoured.
        Integer max = -1;
        max = Collections.max(foundVar);
        indexF = -1;
        boolean dublicate = Collections.frequency(foundVar, max) > 1;
        if (foundVar.size() > 1 && dublicate == false) {
            indexF = foundVar.indexOf(Collections.max(foundVar));
        } else if (foundVar.size() == 1){
            indexF = foundVar.get(0);
        }
        // Full matching pass: each option is run against the parser from the same mark, and its
        // outcome is captured before rewinding.
        for(int j = 0; j < options.size(); j++) {

            parser.mark();
            GSLRuleOption optionRule = options.get(j);

            optionRule.clear();

            // Links from the previous attempt are cleared, so each attempt's Context records only
            // its own links.
            clearOptionLinks(parent);

            NodeParameterOption nodeSet = new NodeParameterOption(parent, optionRule.getDtOption());
            ((JobModule)parent.getJobObject()).setDtOption(optionRule.getDtOption(), false, false);
            // Options that stand for parameters are matched before the rest of the statement.
            optionRule.matchOptionAsParameter(nodeSet);

            optionRule.match(nodeSet);

            ((JobModule)parent.getJobObject()).postProcess();
            boolean matched = optionRule.checkOptions(parent, nodeSet);
            // The first attempt is kept as a fallback even if it failed, so match always returns
            // some node set.
            if(found == null) {
                found = new Context(parent, nodeSet, new GSLStreamState(parser.getStreamState().line,
                    parser.getStreamState().position), ((JobModule)parent.getJobObject()).getMatrixFlowControl());
            }
            if(matched) {
                // A matched attempt becomes the best if it is the first, recognises more, ties on
                // recognised count while the job object is correct, or is the favoured indexF.
                if(correct == null || nodeSet.getRecognised() > correct.getRecognised() ||
                    nodeSet.getRecognised() == correct.getRecognised() && parent.getJobObject().isCorrect() || j == indexF){
                    correct = new Context(parent, nodeSet, new GSLStreamState(parser.getStreamState().line,
                        parser.getStreamState().position), ((JobModule)parent.getJobObject()).getMatrixFlowControl());
                }
                ((JobModule)parent.getJobObject()).disableMatrixFlowControl(true);
                // A fully recognised and correct best attempt, or the favoured option, clears the
                // parser marks. The favoured option also stops the loop.
                if(correct!=null && correct.getUnrecognised() == 0 && parent.getJobObject().isCorrect() || j == indexF ) {
                    parser.clear();

                    if (j == indexF) {
                        break;
                    }
                }
            }
            ((JobModule)parent.getJobObject()).disableMatrixFlowControl(true);
            // The parser goes back to the mark. The chosen position is restored later from the
            // Context.
            parser.rewind();
        }
        if(correct == null) {
            correct = found;
        }
        // Restores the chosen option, flow control, stream position and links, and adds the node
        // set to the parent.
        correct.setContext(parent, parser);
        
        return correct.getSet();
    }
    
    private Integer countTrueVariables (ArrayList<Boolean> variable) {
        Integer count = 0;
        for (Boolean bool : variable) {
            if (bool) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Turns each code value of the group's children, recursing into nested groups, into a pattern.
     * When the whole attributes text matches, the hit is recorded and the matched part is removed.
     */
    private void findVariable (DtGroup group) {
        for(DtDrawObject object : group.getChildren()) {
            for(DtGSLCode code : object.getCodes()) {
                // The value is normalised by dropping literal "\N", newlines, "C" followed by
                // digits, and backslashes.
                String value = code.getValue().replace("\\N", "");
                value = value.replaceAll("\\n", "");
                value = value.replaceAll("C\\d+", "");
                String replaced = value.replaceAll("\\\\", "");
                if (replaced.contains("=#") || replaced.replace("#,", "").length() >=1) {
                    // A bare "(#)," becomes a pattern for a parenthesised list that is not
                    // directly preceded by a letter or digit.
                    if (replaced.equalsIgnoreCase("(#),")) {
                        replaced = ".*[ ,(](?<![a-zA-Z0-9])\\([a-zA-Z.\\d,]+\\)," + ".*";
                    }else if (replaced.matches(".*\\w?\\([a-zA-Z0-9.\\s,.#]*\\)" + ",.*")) {
                        replaced = ".*[ ,\\(]" + replaced.replace("(#),", "\\([^)]+\\)" + ".*");
                    }  else{
                        // In any other shape, brackets and "|" are removed, and "*", "+" and "?"
                        // are escaped so they are taken literally.
                        replaced = replaced.replace("(", "");
                        replaced = replaced.replace(")", "");
                        replaced = replaced.replace("[", "");
                        replaced = replaced.replace("]", "");
                        replaced = replaced.replace("{", "");
                        replaced = replaced.replace("}", "");
                        replaced = replaced.replace("*", "\\*");
                        replaced = replaced.replace("+", "\\+");
                        replaced = replaced.replace("?", "\\?");
                        replaced = replaced.replaceAll("\\|", "");
                        // A code that is only "#" or "#,", or has no "#", gives no pattern.
                        if (replaced.equalsIgnoreCase("#,") || replaced.equalsIgnoreCase("#") || !replaced.contains("#")) {
                            replaced = "";
                        } else {
                            Integer indexOfC = replaced.indexOf("#") - 1;
                            // A letter before "#" makes "#" a number with an optional ")", e.g.
                            // "R#" becomes ".*[ ,(]R\d+\)?.*". A leading "#" gives no pattern, and
                            // any other character makes "#" match anything.
                            if (indexOfC != -1 && replaced.substring(indexOfC,indexOfC + 1).matches("[a-zA-Z]+")) {
                                replaced = ".*[ ,(]" + replaced.replace("#", "\\d+"
                                                       +"\\)?" ) + ".*";
                            } else if (indexOfC == -1) {
                                replaced = "";
                            } else {
                                replaced = ".*[ ,(]" + replaced.replace("#", ".*" ) + ".*";
                            }
                        }
                    }
                }
                try {
                    if (!replaced.isEmpty() && attributes.matches(replaced)) {
                        foundVariables.add(true);
                        // The leading and trailing ".*" are cut off, and ".*," is made lazy. For
                        // example, ".*[ ,(]LEN=.*,.*" becomes "[ ,(]LEN=.*?,", which replaces "
                        // LEN=5," in attributes with a single space.
                        replaced = replaced.substring(2);
                        replaced = replaced.substring(0, replaced.length() - 2);
                        replaced = replaced.replace("*,", "*?,");
                        if (replaced.endsWith("=") || replaced.endsWith("+")) {
                            replaced = replaced + ".*?,";
                        }
                        else if (!replaced.endsWith(",")  && !replaced.endsWith("-") && !replaced.endsWith(")")) {
                            replaced = replaced + "?,";
                        }
                        attributes = attributes.replaceFirst(replaced, " ");
                        
                    }
                } catch(PatternSyntaxException exception) {
                    // A derived pattern that is not valid regex is only logged, and the scan moves
                    // on to the next code.
                    LOGGER.info(exception.getDescription());
                }
                
            }
            if(object instanceof DtGroup) {
                if(((DtGroup)object).getChildren().size() >= 1) {
                    findVariable((DtGroup)object);
                }
            }
        }
    }
    /**
     * Сбросить информацию о опциях, связанную с объектом parent.
     *
     * @param parent Корневой узел разбираемого текста.
     */
    private void clearOptionLinks(NodeRoot parent) {

        // The parent must be a NodeModule. Links of options 0 and 1 are dropped where those
        // options exist.
        NodeModuleOption option = ((NodeModule)parent).getOption(0);
        if(option != null) {
            option.clearLinks();
        }
        option = ((NodeModule)parent).getOption(1);
        if(option != null) {
            option.clearLinks();
        }
    }

    /**
     * Сравнить коды модуля с объектом parent.
     *
     * @param parent Корневой узел разбираемого текста.
     *
     * @return Возвращает <B>true</B> если найдено хотя бы одно совпадение.
     */
    @Override
    protected boolean matchOptionAsParameter(NodeRoot parent) {
        
        boolean result = false;
        
        if(parent == null || rules == null) {
            return result;
        }
        
        for (GSLRule rule : rules) {
            // Every rule is tried, not just until the first success. The current node is passed
            // rather than parent.
            if(rule.matchOptionAsParameter(node)) {
                result = true;
            }
        }
        
        return result;
    }

    /**
     * Snapshot of one option attempt, taken right after it ran, so the best attempt can be
     * reinstated after later attempts have changed the parser and the module.
     */
    private static class Context {
        
        NodeParameterOption set;
        GSLStreamState      state;
        List<Node>          option1;
        List<Node>          option2;
        JobMatrixFlowControl flow;
        
        Context(NodeRoot parent, NodeParameterOption set, GSLStreamState state, JobMatrixFlowControl flow) {

            this.set = set;
            this.state = state;
            this.flow = flow;

            // Option links are read now, while they hold only this attempt's links.
            NodeModuleOption o1 = ((NodeModule)parent).getOption(0);
            if(o1 != null) {
                option1 = o1.getLinks();
            }
            o1 = ((NodeModule)parent).getOption(1);
            if(o1 != null) {
                option2 = o1.getLinks();
            }
        }

        int getRecognised() {

            return set.getRecognised();
        }

        int getUnrecognised() {

            return set.getUnrecognised();
        }

        NodeParameterOption getSet() {

            return set;
        }

        void setContext(NodeRoot parent, GSLParser parser) {

            JobModule module = (JobModule)parent.getJobObject();
            module.restoreOption(set.getDtOption());
            module.setMatrixFlowControl(flow);
            parent.add(set);
            parser.setStreamState(state.line, state.position);
            // A library parent keeps its options' links untouched.
            if(parent instanceof NodeLibrary) {
                return;
            }
            NodeModuleOption option = ((NodeModule)parent).getOption(0);

            if(option != null) {
                option.setLinks(option1);
                // Restoring an empty link list marks that module option with an unknown-option
                // error.
                if(option1.isEmpty()) {
                    option.add(new GSLError(Translator.translateJobEditor("UNKNOWN_OPTION")));
                }
            }
            option = ((NodeModule)parent).getOption(1);
            if(option != null) {
                option.setLinks(option2);
                if(option2.isEmpty()) {
                    option.add(new GSLError(Translator.translateJobEditor("UNKNOWN_OPTION")));
                }
            }
        }
    }
}
