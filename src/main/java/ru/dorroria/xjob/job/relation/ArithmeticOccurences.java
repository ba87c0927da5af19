/*
 * Arithmetic rule comparing one member's parameter values across the occurrences of a group. The
 * parameters are gathered into a set ordered by occurrence position. Each neighbouring pair is
 * then checked against the rule's kind, and the first failing pair goes to lastResults.
 */
package ru.dorroria.xjob.job.relation;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParameter;

class ArithmeticOccurences extends JobArithmeticRelation {
	
	private final ArithmeticRelationMember member;
	private final Comparator<JobParameter> comp = new ParameterComparator();
	/**
	 * Parameters whose occurrences sit at the same position compare equal, so this TreeSet keeps
	 * only the first of them.
	 */
	private final Set<JobParameter> values = new TreeSet<JobParameter>(comp);

	protected ArithmeticOccurences(List<ArithmeticRelationMember> mems, Kind type) {
		super(type);
		this.member = mems.get(0);
	}

	@Override
	protected void checkMembers() {
		values.clear();
		member.addMyselfTo(values);
		// Fewer than two parameters leaves nothing to compare.
		if(values.size() < 2) {
			return;
		}
		Iterator<JobParameter> vali = values.iterator();
		JobParameter lastPar = vali.next(), par;
		while(vali.hasNext()) {
			par = vali.next();
			try {
				if(!check(Float.parseFloat(lastPar.getValue()), Float.parseFloat(par.getValue()))) {
					lastResults.add(lastPar);
					lastResults.add(par);
					return;
				}
			} catch (NumberFormatException nfe) {
				return;
			}
			lastPar = par;
		}
	}

	@Override
	void notifyAllAboutCorrectChanged() {
		JobParameter[] valuesBuf = new JobParameter[values.size()];
		values.toArray(valuesBuf);
		for(JobParameter par : valuesBuf) {
			par.arithmeticRelationChangedCorrect(this);
		}
	}

	/**
	 * left is the earlier occurrence. OCC_GREATER needs each value above the previous one, so 1,
	 * 3, 3 fails at the pair 3, 3. Any other kind always passes.
	 */
	private boolean check(float left, float right) {
		switch(type) {
		case OCC_GREATER:
			return left < right;
		case OCC_GREATER_OR_EQUAL:
			return left <= right;
		case OCC_LOWER:
			return left > right;
		case OCC_LOWER_OR_EQUAL:
			return left >= right;
		default:
			return true;
		}
	}

	static class ParameterComparator implements Comparator<JobParameter>, Serializable {
		@Override
		public int compare(JobParameter o1, JobParameter o2) {
			JobOccurence occ1 = (JobOccurence)o1.getParent();
			JobOccurence occ2 = (JobOccurence)o2.getParent();
			JobGroup grp = (JobGroup)occ1.getParent();
			// Both indices come from the first parameter's group, so both parents must be
			// occurrences of that same group.
			return grp.getOccurences().indexOf(occ1) - grp.getOccurences().indexOf(occ2);
		}
	}
}
