/*
 * Two-member rule where the second member's state is derived from the first. The constructor sets
 * it once, and memberChanged recomputes it whenever the first member changes.
 */
package ru.dorroria.xjob.job.relation;

import java.util.List;

abstract class AbstractDependency extends JobStateRelation {
	private static final long serialVersionUID = -3989931780549265688L;

	protected final RelationMember left;
	protected final RelationMember right;

	AbstractDependency(List<RelationMember> members) {
		left = members.get(0);
		right = members.get(1);
		// left and right must be assigned before this call because the subclasses' getMemberState
		// reads both.
		right.setState(getMemberState(right), left);
	}

	@Override
	public void memberChanged(RelationMember value) {	//Обработчик изменения состояния первого параметра правила
		if(left.equal(value)) {
			right.setState(getMemberState(right), left);
		}
	}
}
