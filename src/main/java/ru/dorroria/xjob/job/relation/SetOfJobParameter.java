/*
 * Lets a set of job values act as an arithmetic relation member by handing a value getter to pass,
 * which lets job parameters add themselves to a target set.
 */
package ru.dorroria.xjob.job.relation;

import java.util.Set;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;

class SetOfJobParameter extends SetOfJobValue implements ArithmeticRelationMember {

	public SetOfJobParameter(JobObject commonParent, DtDrawObject member)
			throws JobException {
		super(commonParent, member);
	}

	public void addMyselfTo(Set<JobParameter> members) {
		pass(new ValueGetter(), members, null, this, false);
	}

	static class ValueGetter implements Action {

		/**
		 * Any value given here must be a JobParameter and the argument a Set of them, or the casts
		 * throw ClassCastException.
		 */
		@SuppressWarnings("unchecked")
		public Object make(JobValue subject, Object argum) {
			((JobParameter) subject).addMyselfTo((Set<JobParameter>) argum);
			return argum;
		}
	}
}
