/*
 * Describes one option of a module read from dict.xml and ties it into that module. DtModule.link
 * calls link on every option only after all top-level groups are linked, so findLocal can already
 * see group ids. It calls resolve only after every group is resolved. link makes the id full,
 * registers it and picks the option's top-level groups. resolve builds the relation list and
 * resolves the buffer attribute definitions. Absent boolean attributes read as false and absent
 * codings as "".
 */
package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;

/**
 * Вариант модуля: коды колонок 9-10 / 12-13, основные буферы и группы параметров
 */
public class DtOption extends DtObject {

  /** Код колонок 9-10 (у библиотеки -- её тип) */
  @XmlAttribute(name = "coding")
  protected String coding;

  /** Код колонок 12-13 */
  @XmlAttribute(name = "secondCoding")
  protected String secondCoding;

  /** Код колонок 9-10 можно не писать */
  @XmlAttribute(name = "blank")
  protected Boolean blank;

  /** Код колонок 12-13 можно не писать */
  @XmlAttribute(name = "secondBlank")
  protected Boolean secondBlank;

  /** Буквы на значке модуля в схеме */
  @XmlAttribute(name = "abbreviation")
  protected String abbreviation;

  @XmlAttribute(name = "mainInputBuffer")
  protected Boolean mainInputBuffer;

  @XmlAttribute(name = "mainOutputBuffer")
  protected Boolean mainOutputBuffer;

  @XmlAttribute(name = "multiChannel")
  protected Boolean multiChannel;

  /** Локальные идентификаторы групп верхнего уровня; нет -- все группы модуля */
  @XmlAttribute(name = "groups")
  @XmlList
  protected List<String> groupRefs;

  @XmlElement(name = "relation")
  protected List<DtRelation> relationDefs = new ArrayList<>();

  @XmlElement(name = "bufAttribute")
  protected List<DtBufAttributeDef> bufAttributes = new ArrayList<>();

  /**
   * groups is filled by link and relations by resolve, and each is cleared first, so running them
   * again does not duplicate entries.
   */
  protected final List<DtGroup> groups = new ArrayList<>();
  protected final List<DtRelation> relations = new ArrayList<>();

  public String getCoding() {
    return coding != null ? coding : "";
  }

  public String getSecondCoding() {
    return secondCoding != null ? secondCoding : "";
  }

  public boolean isBlank() {
    return blank != null && blank;
  }

  public boolean isSecondBlank() {
    return secondBlank != null && secondBlank;
  }

  /**
   * Опция задаёт код колонок 9-10 (index 0) или 12-13 (index 1)
   */
  public boolean hasOption(int index) {
    switch (index) {
      case 0:
        // A coding of only spaces counts as absent, so " " gives false.
        return !getCoding().trim().isEmpty();
      case 1:
        return !getSecondCoding().trim().isEmpty();
      default:
        return false;
    }
  }

  public String getAbbreviation() {
    return abbreviation != null ? abbreviation : "";
  }

  public boolean hasMainInputBuffer() {
    return mainInputBuffer != null && mainInputBuffer;
  }

  public boolean hasMainOutputBuffer() {
    return mainOutputBuffer != null && mainOutputBuffer;
  }

  /**
   * Есть входной (0) или выходной (1) основной буфер
   */
  public boolean hasBuffers(int index) {
    // Any index other than 0 or 1 gives false; for example, 2 fails the index == 1 test.
    return index == 0 ? hasMainInputBuffer() : index == 1 && hasMainOutputBuffer();
  }

  public boolean isMultiChannel() {
    return multiChannel != null && multiChannel;
  }

  /**
   * Группы верхнего уровня опции (те же объекты, что в DtModule.getOptionGroups())
   */
  public List<DtGroup> getGroups() {
    return groups;
  }

  public List<DtRelation> getRelations() {
    return relations;
  }

  public List<DtBufAttributeDef> getListBufAttributes() {
    return bufAttributes;
  }

  void link(DtModule module) throws DictException {
    this.module = module;
    // The id is checked before setFullId, which would otherwise build "FILTR.null" from a null id.
    if (id == null || id.isEmpty()) {
      throw new DictException("Option without id in module " + module.getId());
    }
    // The id becomes module id + "." + local id, so local "OPT1" in module FILTR becomes
    // "FILTR.OPT1". registerOption throws if another child of the module already holds that full
    // id.
    setFullId(module.getId());
    module.registerOption(this);
    groups.clear();
    // Without a groups attribute the option takes every top-level group in dict.xml order. The
    // list holds the same group objects as the module.
    if (groupRefs == null) {
      groups.addAll(module.getGroups());
    } else {
      for (String ref : groupRefs) {
        // findLocal accepts a local id or one prefixed with the module id. It throws if the id is
        // unknown or names something that is not a group. A nested group is then rejected, because
        // only a group whose parent is the module itself passes.
        DtGroup group = module.findLocal(ref, DtGroup.class);
        if (group.getParent() != module) {
          throw new DictException("Option " + getId() + ": group " + ref + " is not a top-level group");
        }
        groups.add(group);
      }
    }
  }

  void resolve(DtModule module) throws DictException {
    relations.clear();
    for (DtRelation def : relationDefs) {
      def.resolve(module);
      // After def.resolve, a relation with exactly two members is wrapped in DtRelForTwoMembers.
      // Any other relation is stored as it is.
      relations.add(def.getMembers().size() == 2 ? new DtRelForTwoMembers(def) : def);
    }
    for (DtBufAttributeDef def : bufAttributes) {
      def.resolve(module);
    }
  }

  @Override
  public String toString() {
    // Unlike DtObject.toString, an unnamed option shows its local id, "OPT1" rather than
    // "FILTR.OPT1".
    return getName().isEmpty() ? getLocalId() : getName();
  }
}
