/*
 * Represents all job values that one dictionary member takes across the occurrences of a repeated
 * group, so that a relation can treat them as a single member. The constructor fixes a common
 * parent, either an occurrence or the top group of the module holding the member, and the index
 * path from that group's definition to the member. Every operation then runs an Action through
 * pass. pass follows the path through container children and fans out over each occurrence of any
 * group it meets on the way. Results from several occurrences are merged according to the stop,
 * default and greedy arguments.
 */
package ru.dorroria.xjob.job.relation;

import java.io.Serializable;
import java.util.List;

import ru.dorroria.dict.DictException;
import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtModule;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueContainer;
import ru.dorroria.xjob.job.JobValueState;

class SetOfJobValue implements RelationMember, Serializable {

	/**
	 * Where pass starts: the given occurrence, or for a module the top-level job group containing
	 * the member.
	 */
	private final JobObject commonParent;
	private final DtDrawObject member;
	/**
	 * Child indexes from the parent group's definition down to the member, as returned by
	 * DtGroup.getPath.
	 */
	private final List<Integer> path;
	/**
	 * When true, getState reports DISABLED only if every occurrence is disabled; when false, one
	 * disabled occurrence is enough.
	 */
	private boolean stateGreedy = false;

	public SetOfJobValue(JobObject commonParent, DtDrawObject member)
			throws JobException {

		if (commonParent == null) {
			throw new JobException("Bad common group. JobRelation.SetOfJobValue");
		}
		JobGroup jobGroup = null;
		DtGroup pargrp;
		// A parent that is not an occurrence must be a JobModule. The member's definition is
		// climbed to its top-level group so the matching job group can be found; if none matches,
		// commonParent is left null.
		if (!(commonParent instanceof JobOccurence)) {
			JobModule jm = ((JobModule) commonParent);
			Object dtDrawObject = member;
			while (!(((DtDrawObject) dtDrawObject).getParent() instanceof DtModule)) {
				dtDrawObject = ((DtDrawObject) dtDrawObject).getParent();
			}
			for (JobGroup grp : jm.getGroups()) {
				if (grp.getDtGroup() == dtDrawObject) {
					jobGroup = grp;
					break;
				}
			}
			pargrp = ((DtGroup) dtDrawObject);
		} else {
			pargrp = ((JobGroup) commonParent.getParent()).getDtGroup();
		}

		try {
			path = pargrp.getPath(member);
		} catch (DictException de) {
			throw new JobException("Can't get path for parent group "
					+ de.getMessage());
		}
		this.commonParent = (commonParent instanceof JobOccurence) ? commonParent
				: jobGroup;
		this.member = member;
	}

	/**
	 * TRUE as soon as one occurrence holds a value; FALSE when none does or there are no
	 * occurrences.
	 */
	public boolean isContainValue() {
		return (Boolean) pass(new ValueChecker(), null, Boolean.TRUE,
				Boolean.FALSE, false);
	}

	/**
	 * With states ENABLED and DISABLED across two occurrences, the non-greedy walk returns
	 * DISABLED and the greedy walk returns ENABLED. If there are no occurrences, the result is
	 * ENABLED.
	 */
	public JobValueState getState() {
		return (JobValueState) pass(new StateGetter(), null,
				JobValueState.DISABLED, JobValueState.ENABLED, stateGreedy);
	}

	public RelationMember getStateProvider() {
		return (RelationMember) pass(new StateProviderGetter(), null, null,
				null, false);
	}

	/**
	 * Sets the state for relation member without a provider.
	 */
	public void setState(JobValueState state) {
		setState(state, null);
	}

	/**
	 * Set explicit provider for current state.
	 */
	public void setStateProvider(RelationMember stateProvider) {
		pass(new StateProviderSetter(), stateProvider, null, this, false);
	}

	/**
	 * Sets specific state with explicit provider.
	 */
	public void setState(JobValueState state, RelationMember stateProvider) {
		pass(new StateSetter(), state, null, this, false);
		// A fresh Object as stop can never equal a result, so the walk visits every occurrence
		// even when stateProvider is null; with a null stop it would halt after the first
		// occurrence.
		pass(new StateProviderSetter(), stateProvider, new Object(), this,
				false);
	}

	public void setStateGreedy(boolean greedy) {
		stateGreedy = greedy;
	}

	public boolean addRelation(JobRelation relation) {
		pass(new RelationAdder(), relation, null, this, false);
		return true;
	}

	public void removeRelation(JobRelation relation) {
	}

	/**
	 * Matches itself or a plain job value defined by the same dictionary member; two distinct sets
	 * never match.
	 */
	public boolean equal(RelationMember other) {
		if (other == this) {
			return true;
		} else if (other instanceof JobValue) {
			return (other.getDtObject() == member);
		} else {
			return false;
		}
	}

	public DtDrawObject getDtObject() {
		return member;
	}

	public JobObject getParent() {
		return commonParent;
	}

	public String toString() {
		return member.getName() + " as set since " + commonParent;
	}

	protected Object pass(Action act, Object argum, Object stop,
			Object defaultV, boolean greedy) {
		return pass(commonParent, 0, act, argum, stop, defaultV, greedy);
	}

	/**
	 * Once position reaches the end of the path, the current object is the target and act runs on
	 * it. A container steps into its child at path[position]. A group tries each occurrence at the
	 * same position, because occurrences are not indexed in the path. Any other object yields
	 * defaultV. For example, with path [2, 0], the walk takes child 2, then if that child is a
	 * group takes child 0 of each of its occurrences.
	 */
	private Object pass(JobObject start, int position, Action act, Object arg,
			Object stop, Object defaultV, boolean greedy) {
		if (position >= path.size()) {
			return act.make((JobValue) start, arg);
		} else if (start instanceof JobValueContainer) {
			return pass(((JobValueContainer) start).getChildren().get(
					path.get(position)), position + 1, act, arg, stop,
					defaultV, greedy);
		} else if (start instanceof JobGroup) {
			// walk every occurrence: non-greedy stops on the first "stop" result,
			// greedy falls back to the default on the first other result
			Object result = null;
			for (JobOccurence occ : ((JobGroup) start).getOccurences()) {
				result = pass(occ, position, act, arg, stop, defaultV, greedy);
				if (!greedy && result == stop) {
					return result;
				} else if (greedy && result != stop) {
					return defaultV;
				}
			}
			// If every occurrence returned stop, the greedy walk returns that shared result. An
			// empty group leaves result null, which falls through to defaultV.
			if (greedy && result != null) {
				return result;
			}
		}
		return defaultV;
	}

	/**
	 * One operation on a single target value; the object it returns is what pass compares with
	 * stop.
	 */
	static interface Action {
		public Object make(JobValue subject, Object argum);
	}

	static class ValueChecker implements Action {

		public Object make(JobValue subject, Object argum) {
			return subject.isContainValue() ? Boolean.TRUE : Boolean.FALSE;
		}
	}

	static class StateGetter implements Action {

		public Object make(JobValue subject, Object argum) {
			return subject.getState();
		}
	}

	/**
	 * Setters return their argument, so a non-greedy walk moves on to the next occurrence unless
	 * the argument equals stop.
	 */
	static class StateSetter implements Action {

		public Object make(JobValue subject, Object argum) {
			subject.setState((JobValueState) argum);
			return argum;
		}
	}

	static class StateProviderGetter implements Action {

		public Object make(JobValue subject, Object argum) {
			return subject.getStateProvider();
		}
	}

	static class StateProviderSetter implements Action {

		public Object make(JobValue subject, Object argum) {
			subject.setStateProvider((RelationMember) argum);
			return argum;
		}
	}

	static class RelationAdder implements Action {

		public Object make(JobValue subject, Object argum) {
			subject.addRelation((JobRelation) argum);
			return argum;
		}
	}

	public boolean isDefaulted() {
		return false;
	}

	public boolean isContainEmptyCode() {
		return false;
	}
}
