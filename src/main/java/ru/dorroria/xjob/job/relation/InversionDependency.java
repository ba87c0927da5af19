/*
 * Inverse dependency that disables the second member while the first has no value or is itself
 * disabled, and enables it otherwise; any other member asked about gets ENABLED.
 */
package ru.dorroria.xjob.job.relation;

import java.util.List;

import ru.dorroria.xjob.job.JobValueState;

class InversionDependency extends AbstractDependency {
	private static final long serialVersionUID = 8806251769776217472L;

	InversionDependency(List<RelationMember> members) {
		super(members);
		// Runs after the base constructor has already set the second member's state once.
		if(left instanceof SetOfJobValue) {
			((SetOfJobValue)left).setStateGreedy(true);
		}
	}

	@Override
	public JobValueState getMemberState(RelationMember member) {	//Отключаем предмет зависимости, если первого нет или он отключён
		if(right.equal(member) && (!left.isContainValue()
				|| left.getState() == JobValueState.DISABLED)) {
			return JobValueState.DISABLED;
		} else {
			return JobValueState.ENABLED;
		}
	}

	@Override
	public RelationMember getStateProvider() {
		return left;
	}

}
