/*
 * Rule that makes every member mandatory: each is set to MANDATORY at construction, and
 * getMemberState answers MANDATORY for whatever member is asked about.
 */
package ru.dorroria.xjob.job.relation;

import java.util.List;

import ru.dorroria.xjob.job.JobValueState;

class All extends JobStateRelation {
	private static final long serialVersionUID = 4789249117772156890L;
	
	All(List<RelationMember> members) {// Нет необходимости хранить изменяемые параметры правила
		for(RelationMember member : members) {
			member.setState(JobValueState.MANDATORY);
		}
	}
	
	@Override
	public JobValueState getMemberState(RelationMember member) {
		return JobValueState.MANDATORY;
	}
}
