/*
 * Parses database parameters exactly like GSLRuleText, adding no behaviour of its own.
 */
package ru.dorroria.xjob.parser;

import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.GSLCode;

class GSLRuleDataBase extends GSLRuleText {
    GSLRuleDataBase(GSLRule parent, GSLCode code, GSLParser parser, DtParameter object, String delimiter) {
        super(parent, code, parser, object, delimiter);
    }
}
