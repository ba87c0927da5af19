/*
 * A text field for "Text" parameters that refuses input longer than the parameter's maximum
 * length. While the field has focus and a parameter is bound, it registers with the application's
 * attribute helper, so a selected attribute replaces its text and is written back through the
 * parent class's document listener.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Toolkit;

import ru.dorroria.dict.DtParText;
import ru.dorroria.xjob.gui.XjobAttributeHelperManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.main.Xjob;
import ru.telbeza.utils.Translator;

/**
 * Класс для визуализации параметров с типом "Текст"
 * TODO: check threads
 */
class VCText extends VCTextField implements XjobAttributeHelperManager.Listener {

    VCText(DtParText dtText, boolean labelAvailable) {
        super(dtText, labelAvailable);
    }

    @Override
    public void replaceSelection(String content) {
        // 1.  Проверить на допустимость ввода текстового значения
        if (jobParam != null ) {
            DtParText dtText = (DtParText) jobParam.getDtObject();

            // The check counts the whole current text, selected characters included: with a
            // maximum of 10, a text of 8 and a 3-character insert, 11 > 10, so it beeps and
            // inserts nothing.
            if (getText().length() + content.length() > dtText.getMaxLength()) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
        }

        // 2.  Внести в поле ввода
        super.replaceSelection(content);
    }


    @Override
    public void focusGained() {
        // Registration is tied to focus, so only the focused text field receives attribute
        // selections.
        if (jobParam != null) Xjob.getAttributeHelper().addListener( this );
    }

    @Override
    public void focusLost() {
        if (jobParam != null) Xjob.getAttributeHelper().removeListener( this );
    }

    @Override
    public void attributeSelected(String attribute) {
        // setText fires the document listener, which stores the attribute in the parameter and
        // commits an undo step.
        setText( attribute );
    }

    @Override
    public Job getJob() {
        return jobParam.getJob();
    }

    @Override
    public String getJobViewName() {
        return Translator.translateJobEditor( "MODULE_PARAMETERIZATION" );
    }
}
