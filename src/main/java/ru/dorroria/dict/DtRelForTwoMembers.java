package ru.dorroria.dict;

/**
 * Связь ровно двух участников (арифметические связи сравнивают их значения)
 */
public class DtRelForTwoMembers extends DtRelation {

  public DtRelForTwoMembers() {
  }

  DtRelForTwoMembers(DtRelation relation) {
    super(relation);
  }
}
