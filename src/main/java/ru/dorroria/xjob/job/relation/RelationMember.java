/*
 * Contract for an element that takes part in relations: it says whether it holds a value, exposes
 * its state and the member that supplied it, registers and drops relations, and links to its
 * dictionary draw object and parent job object.
 */
package ru.dorroria.xjob.job.relation;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobValueState;

public interface RelationMember {

	public boolean isContainValue();

	public boolean isDefaulted();

	public boolean isContainEmptyCode();

	public JobValueState getState();

	public RelationMember getStateProvider();

	public void setState(JobValueState state);

	public void setStateProvider(RelationMember stateProvider);

	public void setState(JobValueState state, RelationMember stateProvider);

	public boolean addRelation(JobRelation relation);

	public void removeRelation(JobRelation relation);

	public boolean equal(RelationMember other);
	
	public DtDrawObject getDtObject();
	
	public JobObject getParent();
}
