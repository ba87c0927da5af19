package ru.dorroria.xjob.parser;

import java.util.List;

import ru.dorroria.dict.DtParValue;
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
 * Правило разбора значения параметра
 *
 */
class GSLRuleValue extends GSLRuleCommon {
    
    GSLRuleValue(GSLRule parent, GSLCode code, GSLParser parser, DtParValue value, String delimiter) {
        super(parent, code, parser, value, delimiter);
    }

    @Override
    protected boolean check() {
        return true;
    }

    @Override
    protected boolean matchLeft() {
        parser.skipWhitespace();
        if (!code.hasLeft()) return true;
        if (!parser.matchLiteral(code.left(), true, start, stop)) return false;
        new NodeLeftPart(node, code.left(), start, stop);
        return true;
    }

    @Override
    protected boolean matchValue() {
        boolean matched = false;
        parser.skipWhitespace();

        start = parser.getStreamState();        // запоминаем начальную позицию
        parser.mark();
        char ch = parser.getChar();
        if (isAsproStart(ch)) {
            matched = matchAspro(ch);
            if (matched) parser.clear();
            else parser.rewind();
            return matched;
        }

        switch(((DtParValue) object).getType()) {
            case FLOAT   : matched = matchFloat();   break; // определяем, как число с плавающей запятой
            case INTEGER :
            case ODD     :
            case EVEN    : matched = matchInteger(); break; // определяем, как целое число
        }

        // если значение было считано успешно, то создаем узел с указанием положения символов,
        // иначе возвращаем поток на начальную позицию
        if (matched) {
            parser.clear();
            new NodeValue(node, parser.getText(start, parser.getStreamState()), start, parser.getStreamState());
        } else {
            parser.rewind();
        }
        return matched;
    }

    @Override
    protected boolean matchRight() {
        boolean matched = !code.hasRight();
        parser.skipWhitespace();
        
        if (code.hasRight()) {
            if (!parser.matchString(code.right(), true, start, stop)) return false;
            new NodeRightPart(node, code.right(), start, stop);
            matched = true;
        }

        // если задан разделитель
        // проверяем его наличи и коррекность
        if (code.hasDelimiter()) {
            matched = matchDelimiter(node);
            if (!matched) {
                parser.skipWhitespace();
                matched = parser.isEOL(); // в конце строки можно не указывать разделитель
            }
            
            // если разделителя нет, а в конце строки разделитель нужен,
            // то можно выйти, если началась следующая секция правил GSL
            if (!matched) {
                List<String> parentRights = findParentRightPart(node);
                for (String parentRight : parentRights) {
                    parser.mark();
                    if (parser.matchString(parentRight, true, start, stop)) matched = true;
                    parser.rewind();
                }
            }
        }

        return matched;
    }

    @Override
    protected void createParameter(NodeRoot root) {
        node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
    }

    @Override
    protected boolean matchOptionAsParameter(NodeRoot root) {
        NodeModuleOption option1 = null;
        NodeModuleOption option2 = null;
        NodeModule module;
        boolean matched = false;

        if (root == null) return false;
        if (!code.hasOptions() || code.hasLeft() || code.hasValue() || code.hasRight()) return false;

        // на текущую позицию нет соответсвующего модуля
        module = getNodeModule(root);
        if (module == null) return false;

        // коды GSL должны совпадать по значению
        if (code.hasOption(0)) {
            option1 = module.getOption(0);
            if (option1 == null) return false;
            if (!Util.compare(code.getOption(0), option1.getValue())) return false;

            // создаем новую ноду параметра
            node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
            new NodeValue(node, option1.getValue(),
                          new GSLStreamState(option1.getStartLine(), option1.getStartPosition()),
                          new GSLStreamState(option1.getStopLine(), option1.getStopPosition()));
            matched = true;
        }

        if (code.hasOption(1)) {
            option2 = module.getOption(1);
            if (option2 == null) return false;
            if (!Util.compare(code.getOption(1), option2.getValue())) return false;

            if (!matched) node = new NodeParameter(root, (DtParameter) object, code.getDtCode(), delimiter);
            new NodeValue(node, option2.getValue(),
                          new GSLStreamState(option2.getStartLine(), option2.getStartPosition()),
                          new GSLStreamState(option2.getStopLine(), option2.getStopPosition()));
        }

        // устанавливаем данные
        if (!setJobObjectValue(root, node)) return false;
        if (option1 != null) option1.addLink(node);
        if (option2 != null) option2.addLink(node);
        return true;
    }

    /**
     * Метод определения вещественного числа
     * Перед вызовом метода следует выполнить mark. А при необходимости rewind или clear
     * @return результат операции поиска вещественного числа . правило такое:
     * floatN =  [ sign ] ( digits [ "." digits ] | "." digits ) [ exponent ]
     * digit = ["0"–"9"]
     * exponent = ( "e" | "E" ) [ sign ] digit+
     * sign = ( "+" | "-" )
     */
    private boolean matchFloat() {
        int alt = 0;  // indicate the case where the number starts with a dot
        boolean matched = false;

        parser.mark();
        char ch = parser.getChar();

        // sign
        if(ch=='+' || ch=='-') {
            parser.consume();
            ch = parser.getChar();
        }

        if(ch=='.'){
            parser.consume();
            ch = parser.getChar();
            alt=1;
        }
        if(ch>='0' && ch<= '9'){
           matched=matchDigits();
        }

        if(!matched) {
            parser.rewind();
            return false; // need at least one digit
        }

        ch = parser.getChar();

        // dot
        if(ch=='.'){
            if(alt==1) {
                parser.rewind();
                return false;
            }
            parser.consume();
            ch = parser.getChar();
        }

        // check exponent
        if(ch!='e' && ch!='E'){  // no exponent
            if(ch>='0' && ch<='9') {
                if(!matchDigits()) {
                    parser.rewind();
                    return false;
                }
                ch = parser.getChar();

                // check exponent
                if(ch=='E' || ch=='e') matched=matchExponent();
                if (matched) matched = checkValue(parser.getText(start, parser.getStreamState()), ((DtParValue) object).getType());
                
                if (matched) parser.clear();
                else parser.rewind();
                return matched;
                
            } else {
                matched = checkValue(parser.getText(start, parser.getStreamState()), ((DtParValue) object).getType());
                if (matched) parser.clear();
                else parser.rewind();
                return matched;
            }
        }
        // case where there exists an exponent
        matched=matchExponent();
        if (matched) matched = checkValue(parser.getText(start, parser.getStreamState()), ((DtParValue) object).getType());
        
        if (matched) parser.clear();
        else parser.rewind();
        return matched;
    }

    /**
     * Метод определения целочисленного по заданному типу значению
     * овет будет true или false
     */
    private boolean matchInteger(){
        boolean matched = false;
        parser.mark();
        char ch = parser.getChar();

        // sign might appear at the first position
        if(ch=='+' || ch=='-') {
            parser.consume();
            ch = parser.getChar();
        }
        if(ch>='0' && ch<='9') {
            matched = matchDigits();
            // еще раз проверяем значение на нужный тип
            if(matched) matched = checkValue(parser.getText(start, parser.getStreamState()), ((DtParValue) object).getType());
        }
        if(matched) parser.clear();
        else parser.rewind();
        return matched;
    }

    /**
     * Метод определения последовательности цифр
     */
    private boolean matchDigits() {
        int counter = 0;
        while(true){
            char ch = parser.getChar();
            if( ch>='0' && ch<='9' ) {
                parser.consume();
                counter++;
            } else break;
        }
        return (counter >= 1);
    }

    /**
     * Метод проверки проверки, является ли экспонентой или нет
     */
    private boolean matchExponent(){
       boolean matched=false;
       parser.mark();
       char ch = parser.getChar();
       if(ch!='e' && ch!='E'){
           parser.clear();
           return false;
       }
       parser.consume();
       ch = parser.getChar();
       if(ch=='+' || ch=='-') parser.consume();

       matched=matchDigits();
       if(matched) parser.clear();
       else parser.rewind();
       return matched;
    }
}
