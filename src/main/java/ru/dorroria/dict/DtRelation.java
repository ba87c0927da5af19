/*
 * Describes a relation read from XML attributes as a type name, member local ids and an optional
 * common group. resolve(module) must run before depend, members or commonParent are used. It
 * converts the type, looks up each member, and takes the common parent either from the explicit
 * reference or as the nearest ancestor shared by all members. isGlobalFor and
 * memberHasMultipleGroup then walk getParent() chains starting from that common parent.
 */
package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;

/**
 * Связь между параметрами (группами) опции
 */
public class DtRelation {

  /** Вид связи, например "DEPENDENCY" или "GREATER_OR_EQUAL" */
  @XmlAttribute(name = "type", required = true)
  protected String type;

  /** Локальные идентификаторы участников */
  @XmlAttribute(name = "members", required = true)
  @XmlList
  protected List<String> memberRefs = new ArrayList<>();

  /** Локальный идентификатор общей группы (по умолчанию -- ближайший общий предок) */
  @XmlAttribute(name = "commonParent")
  protected String commonParentRef;

  protected DtEnumTypeOfRelation depend;
  protected final List<DtDrawObject> members = new ArrayList<>();
  protected DtObject commonParent;

  public DtRelation() {
  }

  /**
   * Копия разрешённой связи
   */
  protected DtRelation(DtRelation other) {
    this.type = other.type;
    // The copy uses the same memberRefs list object, while members gets its own list that holds
    // the same objects.
    this.memberRefs = other.memberRefs;
    this.commonParentRef = other.commonParentRef;
    this.depend = other.depend;
    this.members.addAll(other.members);
    this.commonParent = other.commonParent;
  }

  public DtEnumTypeOfRelation getDepend() {
    return depend;
  }

  public List<DtDrawObject> getMembers() {
    return members;
  }

  /**
   * Группа или модуль, внутри которых действует связь
   */
  public DtObject getCommonParent() {
    return commonParent;
  }

  /**
   * Связь выходит за пределы объекта: её общий предок не сам объект и не лежит внутри него
   */
  public boolean isGlobalFor(DtDrawObject object) {
    // Walks upward from commonParent. Meeting the object means commonParent is the object itself
    // or lies inside it. The walk ends at the first parent that is not a DtDrawObject.
    DtObject current = commonParent;
    while (current != null) {
      if (current == object) {
        return false;
      }
      current = current instanceof DtDrawObject ? ((DtDrawObject) current).getParent() : null;
    }
    return true;
  }

  /**
   * Между общим предком и участником есть повторяемая группа
   *
   * @throws DictException участник не лежит внутри общего предка
   */
  public boolean memberHasMultipleGroup(DtDrawObject member) throws DictException {
    boolean multiple = false;
    DtObject current = member.getParent();
    // Parents are compared by identity, starting above the member. If the walk reaches null or a
    // non-DtDrawObject before commonParent, it throws.
    while (current != commonParent) {
      if (!(current instanceof DtDrawObject)) {
        throw new DictException(member.getId() + " is not inside " + (commonParent != null ? commonParent.getId() : null));
      }
      // Any maxOccurs other than 1 counts as repeatable.
      if (current instanceof DtGroup && ((DtGroup) current).getMaxOccurs() != 1) {
        multiple = true;
      }
      current = ((DtDrawObject) current).getParent();
    }
    return multiple;
  }

  /**
   * Разрешает ссылки после чтения словаря
   */
  void resolve(DtModule module) throws DictException {
    try {
      // Any failure converting the type is reported as a DictException naming the module.
      depend = DtEnumTypeOfRelation.fromValue(type);
    } catch (RuntimeException e) {
      throw new DictException("Module " + module.getId() + ": unknown relation " + type);
    }
    // Clearing first lets resolve run again without duplicating members.
    members.clear();
    for (String ref : memberRefs) {
      members.add(module.findLocal(ref, DtDrawObject.class));
    }
    if (members.isEmpty()) {
      throw new DictException("Module " + module.getId() + ": relation " + type + " without members");
    }
    // An empty commonParent attribute is treated as absent. An explicit reference is looked up as
    // a DtGroup.
    if (commonParentRef != null && !commonParentRef.isEmpty()) {
      commonParent = module.findLocal(commonParentRef, DtGroup.class);
    } else {
      commonParent = commonAncestor(module);
    }
  }

  /**
   * Takes the first member's ancestors, nearest first, and returns the first one present in every
   * member's chain. For example, if A is in G1 inside G0 and B is directly in G0, G1 fails and G0
   * is chosen. If nothing is shared, the module is returned.
   */
  private DtObject commonAncestor(DtModule module) {
    List<DtObject> chain = ancestors(members.get(0));
    for (DtObject candidate : chain) {
      boolean common = true;
      for (DtDrawObject member : members) {
        if (!ancestors(member).contains(candidate)) {
          common = false;
          break;
        }
      }
      if (common) {
        return candidate;
      }
    }
    return module;
  }

  /**
   * The list excludes the object itself. It includes the topmost parent that is not a
   * DtDrawObject, where the walk stops.
   */
  private static List<DtObject> ancestors(DtDrawObject object) {
    List<DtObject> result = new ArrayList<>();
    DtObject current = object.getParent();
    while (current != null) {
      result.add(current);
      current = current instanceof DtDrawObject ? ((DtDrawObject) current).getParent() : null;
    }
    return result;
  }

  @Override
  public String toString() {
    return type + " " + memberRefs;
  }
}
