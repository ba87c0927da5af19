/*
 * Derives the right member's state from the left member, which it also reports as the state
 * provider; any other member stays ENABLED.
 */
package ru.dorroria.xjob.job.relation;

import java.util.List;

import ru.dorroria.xjob.job.JobValueState;

class LinkDependency extends AbstractDependency {

	private static final long serialVersionUID = -8885519471014151902L;

	LinkDependency(List<RelationMember> members) {
		super(members);
	}

	/**
	 * For example, an empty left makes right DISABLED, and a left that holds a value in MANDATORY
	 * state makes right MANDATORY.
	 */
	public JobValueState getMemberState(RelationMember member) {
		if (right.equal(member)
				&& (!left.isContainValue() || left.getState() == JobValueState.DISABLED)) {
			return JobValueState.DISABLED;
		} else if (right.equal(member) && left.isContainValue()
				&& left.getState() != JobValueState.DISABLED) {
			return JobValueState.MANDATORY;
		} else
			return JobValueState.ENABLED;
	}

	public RelationMember getStateProvider() {
		return left;
	}

}
