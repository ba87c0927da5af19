/*
 * Matches one menu parameter (a DtParMenu) against the parsed source and adds the matching nodes
 * under the current parameter node. The inherited matching sequence calls matchLeft, matchValue
 * and matchRight in turn, and they share the start/stop stream states and the node fields.
 * matchValue gathers every usable code of every menu item and tries them longest value first
 * through matchCode. matchCode checks the code's module options through matchOptions before its
 * literal value. matchOptionAsParameter is a separate path: it picks a menu item purely from the
 * enclosing module's option values, with no source text to read.
 */
package ru.dorroria.xjob.parser;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeParameter;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeValue;

/**
 * Правило для тэга parMenu.
 */
class GSLRuleMenu extends GSLRuleCommon {


    GSLRuleMenu(GSLRule parent, GSLCode code, GSLParser parser, DtParMenu menu, String delim) {

        super(parent, code, parser, menu, delim);
    }

    /**
     * Проверка правила.
     */
    @Override
    protected boolean check() {

        // A menu rule adds no precondition of its own; whether it matches is decided only by the
        // match steps.
        return true;
    }

    /**
     * Сравнение левой части кода.
     *
     * @return Возвращает <B>true</B> если левая часть совпала.
     */
    @Override
    protected boolean matchLeft() {

        // With no left part, this step succeeds without reading any input, so the menu is
        // recognised by its value alone.
        if(!code.hasLeft()) {
            return true;
        }
        if(!parser.matchLiteral(code.left(), true, start, stop)) {
            return false;
        }
        // The left-part node is created only after the literal matched, so a failed attempt leaves
        // the tree unchanged.
        new NodeLeftPart(node, code.left(), start, stop);

        return true;
    }

    /**
     * Сравнение значения команды из поля 9-10.
     *
     * @return Возвращает <B>true</B> если значение совпадает с поиском.
     */
    @Override
    protected boolean matchValue() {

        List<DtParMenuItem> items = ((DtParMenu)object).getItems();
        // A menu with no items can never match, so matchValue fails outright.
        if(items == null || items.isEmpty()) {
            return false;
        }
        parser.skipWhitespace();
        boolean empty = false;
        List<codeAndId> list = new ArrayList<codeAndId>();
        for (DtParMenuItem item : items) {
            // An item with an empty name is left out of both the candidate list and the
            // empty-value check.
            if(item.getName().isEmpty()) {
                continue;
            }
            List<DtGSLCode> codes = item.getCodes();
            for (DtGSLCode code1 : codes) {
                if(code1 == null) {
                    continue;
                }
                String value = code1.getBriefValue();
                // A code that has no brief value and neither column flag set has nothing to match,
                // so it is ignored.
                if(value == null && !code1.isSetCol910() && !code1.isSetCol1213()) {
                    continue;
                }
                // An empty value with no column flags means the item may be chosen without any
                // value text. It only sets the empty flag and is never tried as a literal.
                if(value != null && value.isEmpty() && !code1.isSetCol910() && !code1.isSetCol1213()) {
                    empty = true;
                } else {
                    list.add(new codeAndId(code1, item.getId()));
                }
            }
        }
        // Более длинные значения проверяются первыми
        list.sort((o1, o2) -> Integer.compare(o2.code.getBriefValue().length(), o1.code.getBriefValue().length()));
        boolean result = false;
        // Candidates are tried longest brief value first, so "ABC" is tried before "AB" and the
        // shorter prefix cannot take input that the longer value fits. The first code that matches
        // ends the search.
        for (codeAndId aList : list) {
            result = matchCode(aList.code, aList.id);
            if(result) {
                break;
            }
        }
        // If a left part was read but no value followed, the match holds only when some item
        // allows an empty value.
        if(this.code.hasLeft() && !result) {
            return empty;
        }
        return result;
    }
    
    /**
     * Tries a single code: its module options first, then its literal value. Any GSLMatchException
     * from an option mismatch turns into a plain false.
     */
    private boolean matchCode(DtGSLCode code, String id) {
    
        try {
            boolean result = matchOptions(id, code);
            String value = code.getBriefValue();
            // A code with no value text succeeds or fails on its options alone. That is true only
            // when the code has options and every one of them matched.
            if (value == null || value.isEmpty()) {
                return result;
            }

            if (parser.matchLiteral(value, true, start, stop)) {
                // The value node keeps the owning item's id together with the text actually read,
                // not the dictionary spelling.
                new NodeValue(node, id, parser.getText(start, stop), start, stop);
                return true;
            }
            return false;

        } catch (GSLMatchException e1) {
            return false;
        }
    }
    
    /**
     * Keeps each code paired with its item's id, so the id survives the length sort of the flat
     * candidate list.
     */
    private static class codeAndId {
        private DtGSLCode code;
        private String id;
        
        codeAndId(DtGSLCode code, String id) {
        
            this.code = code;
            this.id = id;
        }
    }

    /**
     * Сравнение значения из правой части.
     *
     * @return Возвращает <B>true</B> если значение совпадает с поиском.
     */
    @Override
    protected boolean matchRight() {

        // Starts out true only when no right part is required; a required right part must match
        // literally or the whole step fails.
        boolean result = !code.hasRight();

        if(code.hasRight()) {
            if(!parser.matchString(code.right(), true, start, stop)) {
                return false;
            }
            new NodeRightPart(node, code.right(), start, stop);
            result = true;
        }
        // When a delimiter is expected, its outcome replaces the earlier result.
        if(code.hasDelimiter()) {
            result = matchDelimiter(node);
            if(!result) {
                parser.skipWhitespace();
                // A missing delimiter is still accepted at end of line, or when the parent rule's
                // right part follows. Whitespace is skipped first so trailing blanks do not count.
                result = parser.isEOL() || matchParentRight();
            }
        }
        return result;
    }

    /**
     * Создание нового узла NodeParameter.
     *
     * @param parent Родительский узел.
     */
    @Override
    protected void createParameter(NodeRoot parent) {

        // The menu dictionary object is cast to DtParameter, and the rule's delimiter is stored on
        // the node.
        node = new NodeParameter(parent, (DtParameter)object, code.getDtCode(), delimiter);
    }

    /**
     * Проверить комманду на наличие опций.
     *
     * @param id     Идентификатор для тэга &lt;value&gt;.
     * @param dtCode Код исходной директивы.
     *
     * @return Возвращает <B>true</B> если код содержит опции и все они совпали.
     */
    private boolean matchOptions(String id, DtGSLCode dtCode) throws GSLMatchException {

        // The parsed GSLCode is built on first use and cached on the dictionary code, so later
        // calls reuse it.
        GSLCode code = dtCode.code();
        if(code == null) {
            dtCode.setCode(new GSLCode(dtCode, delimiter));
            code = dtCode.code();
        }
        // Having no options returns false rather than throwing, so matchCode can still decide on
        // the value text.
        if(!code.hasOptions()) {
            return false;
        }
        // Options live on the enclosing module node. Without one, a code that needs options cannot
        // match.
        NodeModule module = getNodeModule(node.parent());
        if(module == null) {
            throw new GSLMatchException();
        }
        NodeModuleOption option1 = null;
        NodeModuleOption option2 = null;
        if(code.hasOption(0)) {
            option1 = module.getOption(0);
            if(option1 == null) {
                throw new GSLMatchException();
            }
            // Each option the code requires must exist on the module and compare equal, otherwise
            // matching aborts with an exception.
            if(!Util.compare(code.getOption(0), option1.getValue())) {
                throw new GSLMatchException();
            }

        }
        if(code.hasOption(1)) {
            option2 = module.getOption(1);
            if(option2 == null) {
                throw new GSLMatchException();
            }
            if(!Util.compare(code.getOption(1), option2.getValue())) {
                throw new GSLMatchException();
            }
        }
        // Value nodes and links are added only after both checks pass, so a failing code leaves no
        // partial option values behind.
        if(option1 != null) {
            new NodeValue(node, id, option1.getValue(), new GSLStreamState(option1.getStartLine(),
                option1.getStartPosition()), new GSLStreamState(option1.getStopLine(), option1.getStopPosition()));
            // Links the module option back to this parameter node, so the option is counted as
            // used by it.
            option1.addLink(node);
        }
        if(option2 != null) {
            new NodeValue(node, id, option2.getValue(), new GSLStreamState(option2.getStartLine(),
                option2.getStartPosition()), new GSLStreamState(option2.getStopLine(), option2.getStopPosition()));
            option2.addLink(node);
        }
        return true;
    }

    /**
     * Сравнить значения с опцией в задаче.
     *
     * @param parent Объект, к которому должен быть добавлен узел NodeParameter.
     *
     * @return Возвращает <B>true</B> если удалось найти совпадение.
     */
    @Override
    protected boolean matchOptionAsParameter(NodeRoot parent) {
        // Looks for a menu item that the module's options alone select, and creates the parameter
        // node under the given parent.
        boolean result = false;
        
        if(parent == null ) {
            return result;
        }
        
        NodeModule module = getNodeModule(parent);
        if(module == null) {
            return result;
        }
        
        List<DtParMenuItem> items = ((DtParMenu)object).getItems();
        if(items == null || items.isEmpty()) {
            return result;
        }
        NodeModuleOption option1 = module.getOption(0);
        NodeModuleOption option2 = module.getOption(1);
        for (DtParMenuItem item : items) {
            List<DtGSLCode> codes = item.getCodes();
            if(codes == null || codes.isEmpty()) {
                continue;
            }
            for (DtGSLCode dtcode : codes) {
                GSLCode code = dtcode.code();
                if(code == null) {
                    code = new GSLCode(dtcode, delimiter);
                    dtcode.setCode(code);
                }
                // Only codes made purely of options qualify; any left, value or right part needs
                // source text and is handled by matchValue.
                if(!code.hasOptions() || code.hasLeft() || code.hasValue() || code.hasRight()) {
                    continue;
                }
                // A required second option that is absent or different rules the code out before
                // any node is created.
                if(code.hasOption(1) && (option2 == null || !Util.compare(code.getOption(1), option2.getValue()))) {
                    continue;
                }
                // Reset for each code. It records whether option 0 already created the
                // NodeParameter, so option 1 adds its value to that same node instead of creating
                // another.
                result = false;
                if(code.hasOption(0)) {
                    if(option1 != null && Util.compare(code.getOption(0), option1.getValue())) {
                        node = new NodeParameter(parent, (DtParameter)object, code.getDtCode(), delimiter);
                        new NodeValue(node, item.getId(), option1.getValue(), new GSLStreamState(option1.getStartLine(),
                            option1.getStartPosition()), new GSLStreamState(option1.getStopLine(),
                            option1.getStopPosition()));
                        result = true;
                    } else {
                        continue;
                    }
                }
                if(code.hasOption(1)) {
                    if(option2 != null && Util.compare(code.getOption(1), option2.getValue())) {
                        if(!result) {
                            node = new NodeParameter(parent, (DtParameter)object, code.getDtCode(), delimiter);
                        }
                        new NodeValue(node, item.getId(), option2.getValue(), new GSLStreamState(option2.getStartLine(),
                            option2.getStartPosition()), new GSLStreamState(option2.getStopLine(),
                            option2.getStopPosition()));
                    } else {
                        continue;
                    }
                    
                }
                // If the job object rejects the value, the next code is tried.
                if(!setJobObjectValue(parent, node)) {
                    continue;
                }
                if(option1 != null) {
                    option1.addLink(node);
                }
                if(option2 != null) {
                    option2.addLink(node);
                }
                // The first code accepted by the job object ends the search; option links are set
                // only for that code.
                return true;
            }
        }
        return false;
    }
}
