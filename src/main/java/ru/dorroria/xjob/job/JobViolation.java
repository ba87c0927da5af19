/*
 * Describes one failed check of a job and turns it into translated text. Each constructor fixes
 * the pair (kind, type): a StateViolation gives COMMON, a Checkable.Result gives PARAMETER, and a
 * JobArithmeticRelation.Kind gives RELATION. getMessage and getFullMessage switch on kind, cast
 * type back to the matching enum, and then read the dictionary definition or the value of the
 * stored job objects. getMessage builds a short text and getFullMessage prefixes or inserts
 * parameter names. Further violations can be attached to this one through addViolation, and the
 * list is created on first use.
 */
package ru.dorroria.xjob.job;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.dorroria.dict.Checkable;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParText;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.relation.JobArithmeticRelation;
import ru.telbeza.utils.Translator;

/**
 *
 * Класс, описывающий нарушения при проверке типов. Создается при проверке
 * параметров задания, задающихся справочником предметной области
 *
 */
public class JobViolation extends Exception {
    //хранит тип нарушения
    private final Enum type;
    /**
     * Stays null until addViolation receives its first non-null argument, so readers of
     * getAddViols must handle null.
     */
    private LinkedList<JobViolation> addViols = null;// совокупность нарушений
    /**
     * Set only by the constructors, together with type, so the casts of type in getMessage and
     * getFullMessage always match the enum that this kind implies.
     */
    private final Kind kind;//вид нарушения
    // объект, в котором обнаружено нарушение
    private final JobValue val1;
    // второй параметр в соотношении, только для нарушений типа JobArithmeticRelation
    private final JobValue val2;

    // тип нарушения
    public enum StateViolation {
        /**
         * These constants reach an instance through the first or the fourth constructor, and both
         * of them give Kind.COMMON.
         */
        MANDATORY_NOT_DEFINED, // обязательный параметр не определен
        NOT_ENOUGH_OCCURRENCES, // недостаточно вхождений группы
        LIBRARY_IS_NOT_DECLARED, // библиотека не объявлена в задании
        LIBRARY_IS_TOO_LATE, // объявление библиотеки идет после запуска, использующего ее модуля
        DUPLICATE_LOOP, // дублирующийся номер цикла
        INVALID_LOOP, // номер цикла не отвечает требованиям к нему
        ORPHAN_LOOP; // элемент задания с неизвестным номером цикла
    }

    // вид нарушения
    public enum Kind {

        /**
         * Produced only by the constructor that takes two JobParameter members, the only one that
         * fills val2.
         */
        RELATION, // нарушения, связанные с арифметическими отношениями между 2 параметрами
        PARAMETER, // нарушения, возникающие при проверке параметра задания
        COMMON; // общие нарушения состояния задания
    }// Kind

    /**
     * Конструктор 1
     *
     * @param commonType тип нарушения
     * @param badValue объект, в котором обнаружено нарушение
     */
    public JobViolation(StateViolation commonType, JobValue badValue) {
        // badValue must fit the later casts: for NOT_ENOUGH_OCCURRENCES the message code casts it
        // to JobGroup, and for the library cases the full message checks for a JobParameter.
        this.val2 = null;
        this.type = commonType;
        this.val1 = badValue;
        this.kind = Kind.COMMON;
    }

    /**
     * Конструктор 2
     */
    public JobViolation(Checkable.Result checkableType, JobParameter badValue) {
        // The message code casts badValue's dictionary definition per result, for example to
        // DtParText for Bad_length or DtParValue for Bad_type_of_value, so the definition must
        // have that subtype.
        this.val2 = null;
        this.type = checkableType;
        this.val1 = badValue;
        this.kind = Kind.PARAMETER;
    }

    /**
     * Конструктор 3
     */
    public JobViolation(JobArithmeticRelation.Kind relType, JobParameter firstMember, JobParameter secondMember) {
        // Both members are kept so that the full message can name them as "first RELATION second".
        this.type = relType;
        this.val1 = firstMember;
        this.val2 = secondMember;
        this.kind = Kind.RELATION;
    }

    /**
     * Конструктор 4
     * Нарушения, вызванные неверным использованием циклов
     */
    public JobViolation(StateViolation duplicateLoop, JobLoop badLoop) {
        // Only the constant is stored; neither value slot is set, and the loop texts in both
        // message methods read neither slot.
        this.type = duplicateLoop;
        this.val1 = null;
        this.val2 = null;
        this.kind = Kind.COMMON;
    }

    /**
     * @return список объектов, в которых обнаружено нарушение
     */
    public List<JobValue> getValues() {
        // val1 always comes first and val2 is appended only when present, so a relation violation
        // yields two elements and the other kinds yield one.
        List<JobValue> list = new ArrayList<>(2);
        list.add(this.val1);
        if (val2 != null) {
            list.add(val2);
        }
        return list;
    }

    /**
     * Returned as a raw Enum; the caller must check getKind to know whether to cast it to
     * StateViolation, Checkable.Result or JobArithmeticRelation.Kind.
     */
    public Enum getType() {
        return this.type;
    }

    public Kind getKind() {
        return this.kind;
    }

    /**
     * Overridden because no message is passed to the Exception constructor; the text is computed
     * on every call from kind and type through Translator.
     */
    @Override
    public String getMessage() {
        // The inner switch of each case returns in every branch, so no case falls through into the
        // next one.
        switch (this.kind) {
            case COMMON: {
                switch ((StateViolation) type) {
                    case MANDATORY_NOT_DEFINED:
                        return
                                Translator.translateJobEditor("MUST_BE_DEFINED");
                    case NOT_ENOUGH_OCCURRENCES:
                        // The minimum occurrence count comes from the group's dictionary
                        // definition, so val1 must be a JobGroup or the cast throws
                        // ClassCastException.
                        return Translator.translateJobEditor("THE_NUMBER_OF_OCCURRENCES")
                                + " "
                                + ((JobGroup) val1).getDtGroup().getMinOccurs();
                    case LIBRARY_IS_NOT_DECLARED:
                        return Translator.translateJobEditor("NO_SUCH_LIBRARY_IN_JOB");
                    case LIBRARY_IS_TOO_LATE:
                        return Translator.translateJobEditor("LIBRARY_DECLARED_TOO_LATE");
                    case DUPLICATE_LOOP:
                        return Translator.translateJobEditor("DUPLICATE_LOOP_NUMBER");
                    case INVALID_LOOP:
                        return Translator.translateJobEditor("INVALID_LOOP_NUMBER");
                    case ORPHAN_LOOP:
                        return Translator.translateJobEditor("UNREFERENCED_LOOP");
                    default:
                        return Translator.translateJobEditor("UNKNOWN_TYPE");
                }
            }
            case PARAMETER: {
                switch ((Checkable.Result) type) {
                    case Out_of_range:
                        // The bounds come from the parameter's dictionary definition and not from
                        // the job value that failed the check.
                        DtParameter dtParameter = ((JobParameter) val1).getDtParameter();
                        float left;
                        float right;
                        if (dtParameter instanceof DtParValue) {
                            // DtParValue keeps its bounds as strings. A sentinel constant maps to
                            // a float infinity and anything else goes through Float.parseFloat,
                            // which throws NumberFormatException on non-numeric text.
                            left = (((DtParValue) dtParameter).getMinValue()).equals(DtParValue.NEGATIVE_INFINITY)
                                    ? Float.NEGATIVE_INFINITY : Float.parseFloat(((DtParValue) dtParameter).getMinValue());
                            right = (((DtParValue) dtParameter).getMaxValue()).equals(DtParValue.POSITIVE_INFINITY)
                                    ? Float.POSITIVE_INFINITY : Float.parseFloat(((DtParValue) dtParameter).getMaxValue());
                        } else {
                            // Any definition that is not a DtParValue is treated as a series with
                            // float bounds; the cast through Object compiles whatever the declared
                            // relation between the types is.
                            left = ((DtParSeries) (Object) dtParameter).getMinValue();
                            right = ((DtParSeries) (Object) dtParameter).getMaxValue();
                        }
                        // The translated template receives the two floats as format arguments; for
                        // example, min "0" and a max equal to POSITIVE_INFINITY give left 0.0 and
                        // right Infinity.
                        return String.format(Translator.translateJobEditor("OUT_OF_RANGE"), left, right);
                    case Bad_value:
                        return Translator.translateJobEditor("WRONG_VALUE");
                    case Bad_type_of_value:
                        // Assumes the definition is a DtParValue and reports its declared type as
                        // the expected one.
                        return String.format(Translator.translateJobEditor("WRONG_TYPE"),
                                ((DtParValue) ((JobParameter) val1).getDtParameter()).getType().toString());
                    case Bad_direction:
                        // The expected direction is read from the series definition and appended
                        // after a space.
                        return Translator.translateJobEditor("THE_DIRECTION_OF_SERIES")
                                + " " + ((DtParSeries) (Object) ((JobParameter)val1).getDtParameter()).getDirection();
                    case Bad_increment:
                        return Translator.translateJobEditor("THE_DIFFERENCE_OF_BOUNDS");
                    case Bad_group:
                        return Translator.translateJobEditor("THE_GROUP_SHOULD_BE");
                    case Bad_length:
                        // The template gets the maximum length allowed by the DtParText
                        // definition.
                        return String.format(Translator.translateJobEditor("TOO_LONG_VALUE"),
                                ((DtParText) ((JobParameter)val1).getDtParameter()).getMaxLength());
                    default:
                        return Translator.translateJobEditor("UNKNOWN_TYPE");
                }
            }
            case RELATION: {
                switch ((JobArithmeticRelation.Kind) type) {
                    case ALL_DIFFERENT:
                        return Translator.translateJobEditor("MUST_HAVE_DIFFERENT_VALUES");
                    case GREATER:
                        // Relation texts use the dictionary names of both members, written as
                        // "first phrase second".
                        return val1.getDtObject().getName()
                                + " " + Translator.translateJobEditor("MUST_BE_GREATER")
                                + " " + val2.getDtObject().getName();
                    case GREATER_OR_EQUAL:
                        return val1.getDtObject().getName()
                                + " " + Translator.translateJobEditor("MUST_BE_GREATER_OR_EQUAL")
                                + " " + val2.getDtObject().getName();
                    case EQUAL:
                        return val1.getDtObject().getName()
                                + " " + Translator.translateJobEditor("MUST_BE_EQUAL")
                                + " " + val2.getDtObject().getName();
                    case MULTI:
                        return val1.getDtObject().getName()
                                + " " + Translator.translateJobEditor("MUST_BE_MULTIPLE")
                                + " " + val2.getDtObject().getName();
                    case OCC_GREATER:
                        // The occurrence relations show only the operator followed by the first
                        // member's current value, with no names.
                        return ">" + ((JobParameter) val1).getValue()
                                + " " + Translator.translateJobEditor("IS_REQUIRED");
                    case OCC_GREATER_OR_EQUAL:
                        return ">=" + ((JobParameter) val1).getValue()
                                + " " + Translator.translateJobEditor("IS_REQUIRED");
                    case OCC_LOWER:
                        return "<" + ((JobParameter) val1).getValue()
                                + " " + Translator.translateJobEditor("MUST_DECREASE");
                    case OCC_LOWER_OR_EQUAL:
                        return "<=" + ((JobParameter) val1).getValue()
                                + " " + Translator.translateJobEditor("MUST_DECREASE");
                    default:
                        return Translator.translateJobEditor("UNKNOWN_TYPE");
                }//switch
            }//case
        }//switch
        // Needed because the compiler does not treat this enum switch as exhaustive; with the
        // constructors shown, kind is always one of the three handled constants.
        return Translator.translateJobEditor("UNKNOWN_TYPE");
    }// getMessage()

    // полное сообщение с именами параметров, у которых обнаружено нарушение
    public String getFullMessage() {
        // Mirrors getMessage but builds sentences around parameter names taken through
        // getFirstName and getSecondName, which read val1 and val2.
        switch (this.kind) {
            case COMMON: {
                switch ((StateViolation) type) {
                    case MANDATORY_NOT_DEFINED:
                        // Puts the name first and uses the lower-case form of the phrase so that
                        // the phrase reads as a continuation of the sentence.
                        return getFirstName() + " "
                                + Translator.translateJobEditor("MUST_BE_DEFINED_LOWER_CASE");
                    case NOT_ENOUGH_OCCURRENCES:
                        // For example, a group with minOccurs 2 gives "the number of occurrences
                        // for NAME must be not less 2", in the translated wording.
                        return Translator.translateJobEditor("THE_NUMBER_OF_OCCURRENCES_FOR") + " "
                                + getFirstName() + " "
                                + Translator.translateJobEditor("MUST_BE_NOT_LESS") + " "
                                + ((JobGroup) val1).getDtGroup().getMinOccurs();

                    case LIBRARY_IS_NOT_DECLARED:
                        // The library name can be quoted only when the bad object is a job
                        // parameter defined as DtParLibrary; its value is the library name.
                        if (val1 instanceof JobParameter) {
                            JobParameter jp = (JobParameter) val1;
                            if (jp.getDtParameter() instanceof DtParLibrary) {
                                return
                                        getFirstName() + " "
                                        + "\"" + jp.getValue() + "\" "
                                        + Translator.translateJobEditor("IS_NOT_DECLARED_IN_JOB");
                            }
                        }
                        // Any other object falls back to the short text, so the library cases
                        // never call getFirstName on an unsuitable value.
                        return getMessage();
                    case LIBRARY_IS_TOO_LATE:
                        if (val1 instanceof JobParameter) {
                            JobParameter jp = (JobParameter) val1;
                            if (jp.getDtParameter() instanceof DtParLibrary) {
                                return getFirstName() + " "
                                        + "\"" + jp.getValue() + "\" "
                                        + Translator.translateJobEditor("DECLARED_TOO_LATE_IN_JOB");
                            }
                        }
                        return getMessage();
                    case DUPLICATE_LOOP:
                        // The loop violations carry no value object, so the full and short texts
                        // are the same.
                        return Translator.translateJobEditor("DUPLICATE_LOOP_NUMBER");
                    case INVALID_LOOP:
                        return Translator.translateJobEditor("INVALID_LOOP_NUMBER");
                    case ORPHAN_LOOP:
                        return Translator.translateJobEditor("UNREFERENCED_LOOP");
                    default:
                        // Reached only for StateViolation constants without a case here; with the
                        // current enum every constant has a case.
                        return Translator.translateJobEditor("SOME_PARAMETERS_ARE_SET");
                }
            }
            case PARAMETER: {
                switch ((Checkable.Result) type) {
                    case Out_of_range:
                        DtParameter dtParameter = ((JobParameter) val1).getDtParameter();
                        float left;
                        float right;
                        // Same bound derivation as in getMessage, but the floats are joined by
                        // string concatenation, so 1.0f prints as "1.0" and an infinity prints as
                        // "Infinity".
                        if (dtParameter instanceof DtParValue) {
                            left = (((DtParValue) dtParameter).getMinValue()).equals(DtParValue.NEGATIVE_INFINITY)
                                    ? Float.NEGATIVE_INFINITY : Float.parseFloat(((DtParValue) dtParameter).getMinValue());
                            right = (((DtParValue) dtParameter).getMaxValue()).equals(DtParValue.POSITIVE_INFINITY)
                                    ? Float.POSITIVE_INFINITY : Float.parseFloat(((DtParValue) dtParameter).getMaxValue());
                        } else {
                            left = ((DtParSeries) (Object) dtParameter).getMinValue();
                            right = ((DtParSeries) (Object) dtParameter).getMaxValue();
                        }
                        return Translator.translateJobEditor("VALUE_FOR_PARAMETER")
                                + " " + getFirstName()
                                + " " + Translator.translateJobEditor("IS_OUT_OF_RANGE_BETWEEN")
                                + " " + left
                                + " " + Translator.translateJobEditor("AND")
                                + " " + right;
                    case Bad_value:
                        return Translator.translateJobEditor("VALUE_FOR_PARAMETER") + " "
                                + getFirstName() + " "
                                + Translator.translateJobEditor("IS_WRONG");
                    case Bad_type_of_value:
                        return Translator.translateJobEditor("VALUE_FOR_PARAMETER")
                                + " " + getFirstName() + " "
                                + Translator.translateJobEditor("HAS_WRONG_TYPE") +
                                " " + ((DtParValue) ((JobParameter) val1).getDtParameter()).getType();
                    case Bad_direction:
                        return Translator.translateJobEditor("VALUE_FOR_PARAMETER")
                                + " " + getFirstName() + " "
                                + Translator.translateJobEditor("HAS_WRONG_DIRECTION")
                                + " " + ((DtParSeries) (Object) ((JobParameter) val1).getDtParameter()).getDirection();
                    case Bad_increment:
                        // Name first, then the same phrase that the short message uses alone.
                        return getFirstName() + " "
                                + Translator.translateJobEditor("THE_DIFFERENCE_OF_BOUNDS");
                    case Bad_group:
                        return getFirstName() + " "
                                + Translator.translateJobEditor("THE_GROUP_SHOULD_BE_LOWER_CASE");
                    case Bad_length:
                        return Translator.translateJobEditor("VALUE_FOR_PARAMETER")
                                + " " + getFirstName() + " "
                                + Translator.translateJobEditor("IS_TOO_LONG");
                    default:
                        return Translator.translateJobEditor("SOME_PARAMETERS_ARE_SET");
                }
            }
            case RELATION: {
                switch ((JobArithmeticRelation.Kind) type) {
                    // Uses both names, so val2 must be set; the relation constructor guarantees
                    // this.
                    case ALL_DIFFERENT:
                        return getFirstName() + " "
                                + Translator.translateJobEditor("AND")
                                + " " + getSecondName() + " "
                                + Translator.translateJobEditor("MUST_HAVE_DIFFERENT_VALUES_LOWER_CASE");
                    case GREATER:
                        return getFirstName() + " "
                                + Translator.translateJobEditor("MUST_BE_GREATER")
                                + " " + getSecondName();
                    case GREATER_OR_EQUAL:
                        return getFirstName()
                                + " " + Translator.translateJobEditor("MUST_BE_GREATER_OR_EQUAL")
                                + " " + getSecondName();
                    case EQUAL:
                        return getFirstName()
                                + " " + Translator.translateJobEditor("MUST_BE_EQUAL")
                                + " " + getSecondName();
                    case MULTI:
                        return getFirstName()
                                + " " + Translator.translateJobEditor("MUST_BE_MULTIPLE")
                                + " " + getSecondName();
                    // Strict and non-strict variants share one text, so the full message does not
                    // tell them apart, unlike the ">" and ">=" forms in getMessage.
                    case OCC_GREATER:
                    case OCC_GREATER_OR_EQUAL:
                        return getFirstName()
                                + " " + Translator.translateJobEditor("MUST_BE_GREATER_THAN")
                                + " " + ((JobParameter) val1).getValue();
                    case OCC_LOWER:
                    case OCC_LOWER_OR_EQUAL:
                        return getFirstName()
                                + " " + Translator.translateJobEditor("MUST_BE_LOWER_THAN")
                                + " " + ((JobParameter) val1).getValue();
                }//switch
            }//case
        }//switch
        // Also reached when a relation kind has no case in the inner switch, since that switch has
        // no default and control leaves the outer case.
        return Translator.translateJobEditor("SOME_PARAMETERS_ARE_SET");
    }// getFullMessage()


    /**
     * Returns the field itself, so changes made through the returned list change this violation's
     * attached list; it is null if nothing was added.
     */
    public LinkedList<JobViolation> getAddViols() {
        return this.addViols;
    }

    /**
     * A null source is ignored, so callers can pass the result of a check that found nothing; the
     * order of the added violations is kept.
     */
    public void addViolation(JobViolation source) {
        if (source == null) {
            return;
        }
        if (this.addViols == null) {
            this.addViols = new LinkedList<>();
        }
        addViols.add(source);
    }

    // название главного параметра - того, у которого обнаружено нарушение
    private String getFirstName() {
        // Reads the dictionary name of val1, so it must be called only where val1 is set.
        return val1.getDtObject().getName();
    }

    private String getSecondName() {
        // Used only by relation texts, whose constructor always sets val2.
        return val2.getDtObject().getName();
    }
}
