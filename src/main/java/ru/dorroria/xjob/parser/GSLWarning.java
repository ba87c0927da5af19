package ru.dorroria.xjob.parser;

/**
 * Предупреждение разбора: не мешает загрузке задания, показывается отдельно от ошибок.
 */
public class GSLWarning extends GSLError {

    public GSLWarning() {
    }

    public GSLWarning(String message) {
        super(message);
    }

    @Override
    public String getImageName() {
        return "icons/warning.png";
    }
}
