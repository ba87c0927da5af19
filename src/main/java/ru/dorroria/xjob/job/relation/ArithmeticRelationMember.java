/*
 * Relation member that can add its parameters to a set, so arithmetic rules can collect and
 * compare their values.
 */
package ru.dorroria.xjob.job.relation;

import java.util.Set;

import ru.dorroria.xjob.job.JobParameter;

public interface ArithmeticRelationMember extends RelationMember {
	void addMyselfTo(Set<JobParameter> set);
}
