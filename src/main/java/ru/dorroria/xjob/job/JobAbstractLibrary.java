/*
 * Represents a library reference with a one- or two-character type and a number from 1 to 99, both
 * stored as XML attributes. Changing the number first walks the whole job and handles every value
 * tied to a library parameter of the same type that holds the old number. It then records an undo
 * step, assigns the number and sends an event that carries the old number. The dictionary row for
 * the library is looked up lazily and cached until the type no longer matches it.
 */
package ru.dorroria.xjob.job;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.xjob.job.undo.ReplaceCommand;
import ru.telbeza.utils.Translator;

/**
 * Класс для установки номеров в разное колличество раз
 * для переменных одной библиотеки должен стоять один номер
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractLibrary")
public abstract class JobAbstractLibrary extends JobObjectVisualizable implements JobLibrary {

    @XmlAttribute(required = true)
    private String type;

    @XmlAttribute(required = true)
    @XmlSchemaType(name = "unsignedByte")
    byte number;

    /**
     * Ссылка на справочник библиотек, соответствующий
     * номеру и названию этой библиотеки
     * .. просто немного сэкономить время
     */
    @XmlTransient
    DtModule dtLibrary;

    {
        // A value of -1 marks a library created by the no-argument constructor whose number has
        // not been set yet.
        number = -1; // error
        dtLibrary = null;
    }

    protected JobAbstractLibrary() {
    }

    protected JobAbstractLibrary(String type, byte number) throws JobException {
        type = type.trim();
        // The type is checked after trimming, so " AB " is stored as "AB", while an empty string
        // or "ABC" is rejected.
        if (type.length() > 2 || type.length() == 0)
            throw new JobException(Translator.translateJobEditor("WRONG_LIBRARY_TYPE"));

        this.type = type;

        // Because number is a byte, it can only hold -128..127, and only 1..99 passes this check.
        if (!(number >= 1 && number <= 99)) {
            throw new JobException(Translator.translateJobEditor("WRONG_LIBRARY_NUMBER"));
        }
        this.number = number;
    }

    /**
     * Возвращает номер библиотеки
     */
    @Override
    public byte getNumber() {
        return number;
    }

    /**
     * Устанавливает номер библиотеки
     */
    @Override
    public void setNumber(byte num) {
        setNumber(num, false);
    }
    /**
     * Устанавливает номер библиотеки
     */
    @Override
    public void setNumber(final byte num, boolean update_related) {
        if (num == number) return;

        // The event is built before the assignment, so it carries the previous number.
        JobEvent e = new JobEvent(this, JobEvent.Type.Library_Number_Changed, getNumber());
        // здесь запоминаем нужное число строку, потом в клаггере на этом
        // построим новую строку нужного значения, чтобы она заместила старую
        final String newVal = Byte.toString(num);
        // This final copy lets the anonymous action read the flag.
        final boolean f_update_related = update_related;

        // сначала обходим все объекты job и обновляем связанные параметры,
        // а ниже уже меняем сам номер
        Job j = getJob();
        if (j != null) {
            Job.Action act = new Job.Action() {

                @Override
                public void setData(Object data) {
                }

                @Override
                public void doItWith(Object jobObject, Object parameter) {
                    if (jobObject instanceof JobValue) {
                        JobValue jv = (JobValue) jobObject;
                        if (jv.getDtObject() instanceof DtParLibrary) {
                            DtParLibrary dtParLibrary = (DtParLibrary) jv.getDtObject();
                            // A match needs the same library type and a non-empty value.
                            if (dtParLibrary.getLIBRI().equals(getType()) && jv.isContainValue()) {
                                try {
                                    // Text that is not a valid byte throws NumberFormatException,
                                    // and that value is skipped silently.
                                    byte numVal = Byte.parseByte(((JobParameter) jv).getValue());
                                    // getNumber() still returns the old number during the walk, so
                                    // only values that pointed to the old number match.
                                    if (numVal == getNumber()) {
                                        if (f_update_related) {
                                            ((JobParameter) jv).setValue(newVal);
                                        } else {
                                            // Without update_related, the value keeps its old text
                                            // and is only re-checked.
                                            jv.updateCorrect(jv);
                                        }
                                    }
                                } catch (NumberFormatException e1) {}

                            }
                        }
                    }
                }
            };
            Job.passAndDo(act, j);
        }

        // The undo step stores the old and new numbers before the field changes.
        storeReplaceCommand(ReplaceCommand.Type.LibraryNumber, getNumber(), num);
        number = num;
        sendEvent(e);

    }

    /**
     * Тип библиотеки
     */
    @Override
    public String getType() {
        return type;
    }

    protected void setType(String type) {
        this.type = type;
    }

    /**
     * Возвращает объект справочника (строку справочника) библиотек,
     * соответствующий типу библиотеки и как следствие текущему номеру
     */
    @Override
    public DtModule getDtLibrary() {
        // The cache is refreshed when it is empty or when the type has changed, for example
        // through setType.
        if (dtLibrary == null || !getType().equals(dtLibrary.getLibraryType())) {
            
            JobObject p = getParent();
            // The loop climbs the parent chain to the enclosing Job; a library not attached to a
            // job returns null and leaves the cache empty.
            while(p != null && !(p instanceof Job))
                p = p.getParent();
            
            if (p == null)
                return null;

            dtLibrary = ((Job) p).getDict().getLibrary(getType());

        }
        return dtLibrary;
    }

    @Override
    public int hashCode() {
        // The hash uses only the type, which is enough because equal libraries always share a
        // type.
        return getType().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equality accepts any JobLibrary implementation and compares type and number.
        if (!(o instanceof JobLibrary)) return false;
        JobLibrary other = (JobLibrary) o;
        return getType().equals(other.getType()) && getNumber() == other.getNumber();
    }

}
