/*
 * Builds runtime relation objects from dictionary relation definitions and attaches them to the
 * job values they constrain. createRelations and createRelationsForNewOccurence first register
 * every dictionary object a relation touches (each member and its common parent) as map keys with
 * null values. They then fill that map by walking the job value tree, and only after that call
 * create for each relation. create turns each dictionary member into a RelationMember: either the
 * job value itself, or a set wrapper when the member repeats through a multiple group. newInstance
 * then picks the concrete relation kind from the dependency type and registers the relation on
 * every member.
 */
package ru.dorroria.xjob.job.relation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dorroria.dict.DictException;
import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtEnumTypeOfRelation;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtObject;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtRelForTwoMembers;
import ru.dorroria.dict.DtRelation;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueContainer;

/**
 * Base for state and arithmetic relations; subclasses react to member changes through
 * memberChanged.
 */
public abstract class JobRelation implements Serializable {

	/**
	 * Dictionary definition of this relation; newInstance assigns it after the subclass factory
	 * returns a relation.
	 */
	protected DtRelation rel;

	/**
	 * Maps the dependency type to a concrete relation kind. GREATER and GREATER_OR_EQUAL choose
	 * the plain kind when the definition is a DtRelForTwoMembers and the OCC_ kind otherwise.
	 * ALL_DIFFERENT, MULTIPLE, LOWER_OR_EQUAL, EQUAL and LOWER always build arithmetic relations.
	 * Arithmetic kinds cast every member to ArithmeticRelationMember, so a member of another type
	 * throws ClassCastException. An unmatched dependency type leaves r null, and null is returned
	 * without registering anything.
	 */
	private static JobRelation newInstance(DtRelation rel, List<RelationMember> values) {

		JobRelation r = null;
		if (rel.getDepend() == DtEnumTypeOfRelation.INVERSION___DEPENDENCY) {
			r = JobStateRelation.newInstance(
					JobStateRelation.Kind.INVERSION_DEPENDENCY, values);
		} else if (rel.getDepend() == DtEnumTypeOfRelation.DEPENDENCY) {
			r = JobStateRelation.newInstance(JobStateRelation.Kind.DEPENDENCY,
					values);
		} else if (rel.getDepend() == DtEnumTypeOfRelation.LINK___DEPENDENCY) {
			r = JobStateRelation.newInstance(
					JobStateRelation.Kind.LINK_DEPENDENCY, values);
		} else if (rel.getDepend() == DtEnumTypeOfRelation.SINGLE___OR___NONE) {
			r = JobStateRelation.newInstance(
					JobStateRelation.Kind.SINGLE_OR_NONE, values);
		} else if (rel.getDepend() == DtEnumTypeOfRelation.ALL) {
			r = JobStateRelation.newInstance(JobStateRelation.Kind.ALL, values);
		} else if (rel.getDepend() == DtEnumTypeOfRelation.ALL___OR___NONE) {
			r = JobStateRelation.newInstance(JobStateRelation.Kind.ALL_OR_NONE,
					values);
		} else if (rel.getDepend() == DtEnumTypeOfRelation.SINGLE) {
			r = JobStateRelation.newInstance(JobStateRelation.Kind.SINGLE,
					values);
		} else if (rel.getDepend() == DtEnumTypeOfRelation.GREATER) {
			if (rel instanceof DtRelForTwoMembers) {
				List<ArithmeticRelationMember> arithmeticValues = new ArrayList<ArithmeticRelationMember>();
				for (RelationMember member : values) {
					arithmeticValues.add((ArithmeticRelationMember) member);
				}
				r = JobArithmeticRelation.newInstance(
						JobArithmeticRelation.Kind.GREATER, arithmeticValues);
			} else {
				List<ArithmeticRelationMember> arithmeticValues = new ArrayList<ArithmeticRelationMember>();
				for (RelationMember member : values) {
					arithmeticValues.add((ArithmeticRelationMember) member);
				}
				r = JobArithmeticRelation.newInstance(
						JobArithmeticRelation.Kind.OCC_GREATER,
						arithmeticValues);
			}
		} else if (rel.getDepend() == DtEnumTypeOfRelation.GREATER___OR___EQUAL) {
			if (rel instanceof DtRelForTwoMembers) {
				List<ArithmeticRelationMember> arithmeticValues = new ArrayList<ArithmeticRelationMember>();
				for (RelationMember member : values) {
					arithmeticValues.add((ArithmeticRelationMember) member);
				}
				r = JobArithmeticRelation.newInstance(
						JobArithmeticRelation.Kind.GREATER_OR_EQUAL,
						arithmeticValues);
			} else {
				List<ArithmeticRelationMember> arithmeticValues = new ArrayList<ArithmeticRelationMember>();
				for (RelationMember member : values) {
					arithmeticValues.add((ArithmeticRelationMember) member);
				}
				r = JobArithmeticRelation.newInstance(
						JobArithmeticRelation.Kind.OCC_GREATER_OR_EQUAL,
						arithmeticValues);
			}
		} else if (rel.getDepend() == DtEnumTypeOfRelation.ALL___DIFFERENT) {
			List<ArithmeticRelationMember> arithmeticValues = new ArrayList<ArithmeticRelationMember>();
			for (RelationMember member : values) {
				arithmeticValues.add((ArithmeticRelationMember) member);
			}
			r = JobArithmeticRelation.newInstance(
					JobArithmeticRelation.Kind.ALL_DIFFERENT, arithmeticValues);
		} else if (rel.getDepend() == DtEnumTypeOfRelation.SINGLE___OR___GREATER) {
			r = JobStateRelation.newInstance(
					JobStateRelation.Kind.SINGLE_OR_GREATER, values);
		} else if (rel.getDepend() == DtEnumTypeOfRelation.MULTIPLE) {
			List<ArithmeticRelationMember> arithmeticValues = new ArrayList<ArithmeticRelationMember>();
			for (RelationMember member : values) {
				arithmeticValues.add((ArithmeticRelationMember) member);
			}
			r = JobArithmeticRelation.newInstance(JobArithmeticRelation.Kind.MULTI, arithmeticValues);
		}
		else if (rel.getDepend() == DtEnumTypeOfRelation.LOWER___OR___EQUAL) {
			List<ArithmeticRelationMember> arithmeticValues = new ArrayList<ArithmeticRelationMember>();
			for (RelationMember member : values) {
				arithmeticValues.add((ArithmeticRelationMember) member);
			}
			r = JobArithmeticRelation.newInstance(
					JobArithmeticRelation.Kind.OCC_LOWER_OR_EQUAL,
					arithmeticValues);
		}
		else if (rel.getDepend() == DtEnumTypeOfRelation.EQUAL) {
			List<ArithmeticRelationMember> arithmeticValues = new ArrayList<ArithmeticRelationMember>();
			for (RelationMember member : values) {
				arithmeticValues.add((ArithmeticRelationMember) member);
			}
			r = JobArithmeticRelation.newInstance(
					JobArithmeticRelation.Kind.EQUAL,
					arithmeticValues);
		}
		else if (rel.getDepend() == DtEnumTypeOfRelation.LOWER) {
			List<ArithmeticRelationMember> arithmeticValues = new ArrayList<ArithmeticRelationMember>();
			for (RelationMember member : values) {
				arithmeticValues.add((ArithmeticRelationMember) member);
			}
			r = JobArithmeticRelation.newInstance(
					JobArithmeticRelation.Kind.OCC_LOWER,
					arithmeticValues);
		}

		if (r == null) {
			return r;
		}
		r.rel = rel;
		// Registers the relation with each member; for a set member this reaches every job value
		// the set covers, across all occurrences.
		for (RelationMember val : values) {
			val.addRelation(r);
		}
		return r;

	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void fillEmptyMembers() {

	}

	public abstract void memberChanged(RelationMember changedMember);

	public DtRelation getDtRelation() {
		return rel;
	}

	/**
	 * Two passes over the relations: first register each member and common parent as a key, then
	 * fill the keys from the values tree, then create each relation. Keys with no matching job
	 * value are still null when create looks them up.
	 */
	public static void createRelations(List<DtRelation> relations,
			List<? extends JobValue> values) {

		HashMap<DtObject, JobValue> dict2job = new HashMap<DtObject, JobValue>();
		for (DtRelation rel : relations) {
			dict2job.put(rel.getCommonParent(), null);
			for (DtDrawObject mem : rel.getMembers()) {
				dict2job.put(mem, null);
			}
		}
		fillDict2JobMap(dict2job, values);

		for (DtRelation rel : relations) {
			create(rel, dict2job);
		}
	}

	/**
	 * The parent of the occurrence must be a JobGroup. Relations are those of the owner's option
	 * that mention any child of the occurrence. Members are mapped first among the children; any
	 * still missing are searched outward from the occurrence with findValueInModule. The method
	 * then recurses into each occurrence of every child group, so nested occurrences get their
	 * relations too.
	 */
	public static void createRelationsForNewOccurence(JobOccurence jocc) {

		JobGroup commGroup = (JobGroup) jocc.getParent();
		if (commGroup != null) {
			List<DtRelation> relations = getRelationsForMembers(commGroup,
					jocc.getChildren());
			List<? extends JobValue> values = jocc.getChildren();

			HashMap<DtObject, JobValue> dict2job = new HashMap<DtObject, JobValue>();
			for (DtRelation rel : relations) {
				dict2job.put(rel.getCommonParent(), null);
				for (DtDrawObject mem : rel.getMembers()) {
					dict2job.put(mem, null);
				}
			}
			fillDict2JobMap(dict2job, values);

			// Only values of existing keys are replaced, which is not a structural change, so
			// iterating keySet while calling put is allowed.
			for (DtObject obj : dict2job.keySet()) {
				if (dict2job.get(obj) == null)
					dict2job.put(obj, findValueInModule(jocc, obj));
			}

			for (DtRelation rel : relations) {
				// Only members are checked; the common parent key may still be null when create
				// runs.
				boolean isAllMembersFound = true;
				for (DtDrawObject mem : rel.getMembers()) {
					if (dict2job.get(mem) == null) {
						isAllMembersFound = false;
					}
				}
				if (isAllMembersFound) {
					create(rel, dict2job);
				}
			}

			for (JobValue value : values) {
				if (value instanceof JobGroup) {
					for (JobOccurence occg : ((JobGroup) value).getOccurences()) {
						createRelationsForNewOccurence(occg);
					}
				}
			}
		}

	}

	/**
	 * Depth-first search by identity of the dictionary object, returning the first match in list
	 * order or null. A group is searched only through its first occurrence and is skipped when it
	 * has none; a container is searched through its children.
	 */
	private static JobValue findJobValue(DtObject dtobj,
			List<? extends JobValue> values) {

		for (JobValue jo : values) {
			if ((dtobj == jo.getDtObject())) {
				return jo;
			}

			JobValue value;
			if (jo instanceof JobGroup) {
				if (((JobGroup) jo).getOccurences().size() == 0) {
					int i = 1;
				} else {
					value = findJobValue(dtobj,
							((JobGroup) jo).getOccurences().get(0)
									.getChildren());
					if (value != null)
						return value;
				}
			}
			if (jo instanceof JobValueContainer) {
				value = findJobValue(dtobj,
						((JobValueContainer) jo).getChildren());
				if (value != null)
					return value;
			}
		}

		return null;
	}

	/**
	 * Walks up from obj to the root. At a module or an occurrence it searches that subtree; at a
	 * group or another value it compares the object itself. The nearest enclosing scope that holds
	 * a match therefore wins.
	 */
	public static JobValue findValueInModule(JobObject obj, DtObject dtobj) {

		JobObject parent = obj;
		while (parent != null) {
			if (parent instanceof JobModule) {
				JobValue value = findJobValue(dtobj,
						((JobModule) parent).getGroups());
				if (value != null)
					return value;
			} else if (parent instanceof JobOccurence) {
				JobValue value = findJobValue(dtobj,
						((JobOccurence) parent).getChildren());
				if (value != null)
					return value;
			} else if (parent instanceof JobGroup) {
				if (((JobValue) parent).getDtObject() == dtobj)
					return (JobValue) parent;
			} else if (parent instanceof JobValue) {
				if (((JobValue) parent).getDtObject() == dtobj)
					return (JobValue) parent;
			}
			parent = parent.getParent();
		}

		return null;
	}

	/**
	 * Keeps, in input order and without duplicates, each relation that has at least one member
	 * among values.
	 */
	public static List<DtRelation> filterRelations(List<DtRelation> relations,
			List<? extends JobValue> values) {
		List<DtRelation> filtered_relations = new ArrayList<DtRelation>();
		for (DtRelation relation : relations)
			for (DtDrawObject rel_mem : relation.getMembers())
				for (JobValue value : values)
					if ((rel_mem == value.getDtObject())
							&& !filtered_relations.contains(relation)) // to
																		// avoid
																		// duplicates
						filtered_relations.add(relation);
		return filtered_relations;
	}

	/**
	 * Climbs the dictionary tree from the object of commObj to the topmost draw object. Relations
	 * are read from the owner's option only if that object sits directly in a module and both the
	 * owner and its option are non-null; otherwise an empty list is returned. The module itself is
	 * used only for this check.
	 */
	public static List<DtRelation> getRelationsForMembers(JobValue commObj,
			List<? extends JobValue> values) {
		List<DtRelation> filtered_relations = new ArrayList<DtRelation>();

		DtDrawObject par = commObj.getDtObject();
		while (par.getParent() instanceof DtDrawObject) {
			par = (DtDrawObject) par.getParent();
		}
		DtModule mod = null;
		if (par.getParent() instanceof DtModule) {
			mod = (DtModule) par.getParent();
		}
		if (mod == null) {
			return filtered_relations;
		}
		if (commObj.getOwner() != null) {
			if (commObj.getOwner().getDtOption() != null) {
				DtOption opt = commObj.getOwner().getDtOption();
				for (DtRelation relation : opt.getRelations()) {
					for (DtDrawObject rel_mem : relation.getMembers())
						for (JobValue value : values)
							if ((rel_mem == value.getDtObject() && !filtered_relations
									.contains(relation)))
								filtered_relations.add(relation);
				}
				return filtered_relations;
			}
		}
		return filtered_relations;
	}

	/**
	 * Builds the member list in the definition's order. A member in a multiple group becomes a set
	 * whose job parent is the enclosing occurrence of the common-parent group, or the owner of the
	 * value when the common parent is not a group. Parameter values get SetOfJobParameter and
	 * other members get SetOfJobValue. A DictException skips only that member. A JobException,
	 * such as a set built with a null parent, aborts this relation and is printed while other
	 * relations proceed.
	 */
	@SuppressWarnings("unchecked")
	private static void create(DtRelation rel, Map dict2job) {
		try {
			DtObject commonParent = rel.getCommonParent();
			List<RelationMember> members = new ArrayList<RelationMember>(rel
					.getMembers().size());
			for (DtDrawObject ddo : rel.getMembers()) {
				JobValue value = (JobValue) dict2job.get(ddo);
				try {
					if (rel.memberHasMultipleGroup(ddo)) {
						JobObject commParent = commonParent instanceof DtGroup ? getParentOccurrence(
								value, (DtGroup) commonParent)
								: value.getOwner();
						RelationMember rm = ddo instanceof DtParValue ? new SetOfJobParameter(
								commParent, ddo)
								: new SetOfJobValue(commParent, ddo);
						members.add(rm);
					} else {
						members.add(value);
					}
				} catch (DictException e) {
					// the member is skipped
				}
			}

            // The result is not kept here; the relation stays reachable through the members it
            // registered with.
            newInstance(rel, members);

        } catch (JobException je) {
            System.err.println("Can't create relation:\n" + rel);
            je.printStackTrace();
        }
	}

	/**
	 * Fills only keys that are already present and still null, so the first job value met in
	 * depth-first order wins. A group is descended through its first occurrence only, so it must
	 * have at least one occurrence here because get(0) is called.
	 */
	private static void fillDict2JobMap(Map<DtObject, JobValue> dict2job,
			List<? extends JobValue> values) {
		for (JobValue jo : values) {

			if (dict2job.containsKey(jo.getDtObject())
					&& dict2job.get(jo.getDtObject()) == null) {
				dict2job.put(jo.getDtObject(), jo);
			}

			if (jo instanceof JobGroup) {
				fillDict2JobMap(dict2job, ((JobGroup) jo)
						.getOccurences().get(0).getChildren());
			}

			if (jo instanceof JobValueContainer) {
				fillDict2JobMap(dict2job, ((JobValueContainer) jo)
						.getChildren());
			}
		}
	}

	/**
	 * Climbs from the parent of the value toward the module and returns the first occurrence whose
	 * group is defined by the given dictionary group. Returns null if the module is reached first.
	 * Each occurrence's parent is cast to JobGroup.
	 */
	private static JobOccurence getParentOccurrence(JobValue jobValue,
			DtGroup parent) {
		JobObject par = jobValue.getParent();
		while (!(par instanceof JobModule)) {
			if (par instanceof JobOccurence
					&& ((JobGroup) par.getParent()).getDtGroup() == parent) {
				return (JobOccurence) par;
			}
			par = par.getParent();
		}
		return null;
	}

	@Override
	public String toString() {
		return getDtRelation().toString();
	}
}
