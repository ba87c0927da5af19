package ru.dorroria.xjob.parser;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtOption;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.parser.tree.Node;
import ru.dorroria.xjob.parser.tree.NodeLibrary;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeRoot;

class GSLRuleOption extends GSLRule {

    public static List<String> leftParts = new ArrayList<>();

    public static List<String> leftPartsForAttributes = new ArrayList<>();
    /**
     * Правило потока управления: GOTO, IF, SWS, REG.
     */
    private final GSLRuleMatrixFlowControl flowRule;

    /**
     * Конструктор с параметрами.
     *
     * @param parent родительское правило
     * @param parser ссылка на парсер
     * @param option ссылка на опцию
     * @param delimiter вид разделителя для параметра
     * @param flowRule правило потока управления
     * @param rules правила на вход
     */
    GSLRuleOption(GSLRule parent, GSLParser parser, DtOption option,
            String delimiter, GSLRuleMatrixFlowControl flowRule, List<GSLRule> rules) {
        this.parent = parent;
        this.parser = parser;
        this.object = option;
        this.delimiter = delimiter;
        this.flowRule = flowRule;
        List<DtGroup> groups = option.getGroups();
        for ( DtGroup group : groups) {
            this.add(findRules(group, rules));
        }
        this.add(new GSLRuleModuleSwitch(parent, parser, delimiter));
    }

    @Override
    protected Node match(NodeRoot root) {

        if (rules == null) {
            return null;
        }
        Node matched = null;
        leftParts = findLeftParts(this,false);
        leftPartsForAttributes = findLeftParts(this,true);
        // парсим параметры
        parser.skipWhitespace();
        while (!isModuleEnd(root)) {
            matched = null;
            // запоминаем позицию для выхода с пустым циклом
            GSLStreamState startedAt = parser.getStreamState();

            // перебираем возможные варианты параметров
            for ( GSLRule rule : rules) {
                parser.mark();
                Node node = rule.match(root);
                if (node != null) {
                    matched = node;
                    parser.clear();
                } else {
                    parser.rewind();
                }
            }
            // если никакой параметр не встретился - проверяем левую часть на
            // параметр-предикат : IF, SWS; и параметр в параметр REG, GOTO
            if (matched == null) {
                if (flowRule != null) {
                    flowRule.match(root);
                }
                matchUnknownParameter(root);
            } else {
                // если был пустой проход по параметрам, то выходим, пропуская
                // не разобранный участок в EOL
                if (parser.getStreamState().equals(startedAt)) {
                    while (!parser.isEOL()) {
                        parser.consume();
                    }
                    break;
                }
            }
        }
        return matched;
    }

    /**
     * Отбирает из списка правила, относящиеся к группе.
     */
    private List<GSLRule> findRules(DtGroup group, List<GSLRule> rules) {
        List<GSLRule> group_rules = new ArrayList<>();

        for (GSLRule rule : rules) {
            if (rule.forDtObject(group)) {
                group_rules.add(rule);
            }
        }
        return group_rules;
    }

    /**
     * Проверка параметров: основного и дополнительного (если есть).
     */
    protected boolean checkOptions(NodeRoot root, NodeRoot set) {
        NodeModule module = getNodeModule(root);
        if (module == null) {
            return false;
        }
        // определяем первичную опцию; сверяем параметры, если заданы во
        // вх. файле
        if (this.getDtOption().hasOption(0)) {
            boolean blank = this.getDtOption().isBlank();
            NodeModuleOption self = module.getOption(0);
            if (self == null) {
                return blank;
            }
            if (!Util.compare(self.getValue(), this.getDtOption().getCoding().trim())) {
                // не сошлось значение с указанным в вх. файле
                if (!blank) {
                    return false;
                } // но параметр м.б. пропущен в списке
                if (!self.isLinked()) {
                    return false;
                } // но м.б. назначен дополнительно
            }
            self.addLink(set); // оставляем потребителя, даже если он содержится
        // в списке параметров
        } else {
            // параметр задан на входе, но не помечен как связанный
            NodeModuleOption self = module.getOption(0);
            if (self != null) {
                if (!self.isLinked()) {
                    return false;
                }
            }
        }

        if (module instanceof NodeLibrary) {
            return true;
        }

        // определение дополнительной опции, если она должна быть
        if (this.getDtOption().hasOption(1)) {
            boolean blank = this.getDtOption().isSecondBlank();
            NodeModuleOption secondary = module.getOption(1);
            if (secondary == null) {
                return blank;
            }
            // сравниваем значение
            if (!Util.compare(secondary.getValue(), this.getDtOption().getSecondCoding())) {
                // не сошлось значение с указанным в вх.файле
                if (!blank) {
                    return false;
                } // но параметр м.б. пропущен в списке
                if (!secondary.isLinked()) {
                    return false;
                } // но м.б. назначен дополнительно
            }
            secondary.addLink(set); // принадлежит данной опции
            return true;
        } else {
            NodeModuleOption secondary = module.getOption(1);
            if (secondary == null) {
                return true;
            } // по-умолчанию
            if (secondary.isLinked()) {
                return true;
            } // принято значение
            return false; // в файле задан, но настройка пропущена
        }
    }

    @Override
    protected boolean matchOptionAsParameter(NodeRoot root) {
        boolean matched = false;
        if (root == null || rules == null) {
            return false;
        }

        for (GSLRule rule : rules) {
            if (rule.matchOptionAsParameter(root)) {
                matched = true;
            }
        }
        return matched;
    }

    protected DtOption getDtOption() {
        return (DtOption) object;
    }

}
