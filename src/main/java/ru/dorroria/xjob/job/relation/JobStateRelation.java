/*
 * Turns a relation kind into a concrete state relation and gives defaults that subclasses may
 * override: every member is ENABLED, there is no state provider, and member changes are ignored.
 * The factory stores the shared member list on each instance it builds.
 */
package ru.dorroria.xjob.job.relation;

import java.util.List;

import ru.dorroria.xjob.job.JobValueState;

public abstract class JobStateRelation extends JobRelation {

	private static final long serialVersionUID = -2778551592264490092L;
	protected List<RelationMember> values = null;

	public static enum Kind {
		INVERSION_DEPENDENCY, DEPENDENCY, SINGLE_OR_NONE, ALL, ALL_OR_NONE, SINGLE, 
		SINGLE_OR_GREATER, LINK_DEPENDENCY
	}

	/**
	 * Four kinds share Group and differ only in the three states passed to it. For example,
	 * ALL_OR_NONE passes ENABLED, MANDATORY, MANDATORY, while SINGLE passes MANDATORY, DISABLED,
	 * MANDATORY. A null kind throws from the switch.
	 */
	static JobStateRelation newInstance(Kind type, List<RelationMember> values) {

		JobStateRelation r = null;
		switch (type) {
		case INVERSION_DEPENDENCY:
			r = new InversionDependency(values);
			break;
		case DEPENDENCY:
			r = new Dependency(values);
			break;
		case LINK_DEPENDENCY:
			r = new LinkDependency(values);
			break;
		case SINGLE_OR_NONE:
			r = new Group(values, JobValueState.ENABLED,
					JobValueState.DISABLED, JobValueState.MANDATORY);
			break;
		case ALL:
			r = new All(values);
			break;
		case ALL_OR_NONE:
			r = new Group(values, JobValueState.ENABLED,
					JobValueState.MANDATORY, JobValueState.MANDATORY);
			break;
		case SINGLE:
			r = new Group(values, JobValueState.MANDATORY,
					JobValueState.DISABLED, JobValueState.MANDATORY);
			break;
		case SINGLE_OR_GREATER:
			r = new Group(values, JobValueState.MANDATORY,
					JobValueState.ENABLED, JobValueState.ENABLED);
			break;
		}
		// Stores the list on the base field whatever the subclass constructor did with it.
		r.values= values;
		return r;
	}

	public List<RelationMember> getMembers() {
		return values;
	}

	@Override
	public void memberChanged(RelationMember changedMember) {
		
	}

	public JobValueState getMemberState(RelationMember member) {
		return JobValueState.ENABLED;
	}
	
	public RelationMember getStateProvider() {
		return null;
	}
}
