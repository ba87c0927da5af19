/*
 * Dependency that makes the second member mandatory while the first holds a value and is not
 * disabled, and only enabled otherwise; any other member asked about gets ENABLED.
 */
package ru.dorroria.xjob.job.relation;

import java.util.List;

import ru.dorroria.xjob.job.JobValueState;

class Dependency extends AbstractDependency {
	private static final long serialVersionUID = 71628656984907939L;

	Dependency(List<RelationMember> members) {
		super(members);
	}

	@Override
	public JobValueState getMemberState(RelationMember member) {	//Делаем предмет зависимости обязательным, если первый заполнен и не отключён
		if(right.equal(member) && left.isContainValue()
				&& left.getState() != JobValueState.DISABLED) {
			return JobValueState.MANDATORY;
		} else {
			return JobValueState.ENABLED;
		}
	}

	/**
	 * Reports the first member as the one whose state drives this rule.
	 */
	@Override
	public RelationMember getStateProvider() {
		return left;
	}
}
