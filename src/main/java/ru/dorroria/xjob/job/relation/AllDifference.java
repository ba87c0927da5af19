/*
 * Arithmetic rule requiring parameters of different dictionary objects to hold different numeric
 * values; checkMembers records the first clashing pair in lastResults.
 */
package ru.dorroria.xjob.job.relation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.dorroria.xjob.job.JobParameter;

class AllDifference extends JobArithmeticRelation {
	
	private final List<ArithmeticRelationMember> mems;
	private final Set<JobParameter> singleValues = new HashSet<JobParameter>();

	AllDifference(List<ArithmeticRelationMember> members, Kind type) {
		super(type);
		mems = members;
	}

	@Override
	protected void checkMembers() {
		Map<Float, JobParameter> allValues = new HashMap<Float, JobParameter>();	//Все значения параметров-зависимостей
		singleValues.clear();
		Float v;
		for(ArithmeticRelationMember mem : mems) {
			// The set is not cleared per member, so parameters of earlier members are checked
			// again; each maps back to itself and cannot clash.
			mem.addMyselfTo(singleValues);
			for(JobParameter par : singleValues) {
				try {
					v = Float.parseFloat(par.getValue());
				} catch (NumberFormatException nfe) {
					// A non-numeric value ends the check without reporting any clash.
					return;
				}
				if(allValues.containsKey(v)) {
					JobParameter jp = allValues.get(v);
					// Equal values clash only across different dictionary objects; "5" and "5.0"
					// both parse to 5.0 and clash if their objects differ.
					if(jp.getDtObject() != par.getDtObject()) {
						lastResults.add(jp);
						lastResults.add(par);
						return;
					}
				} else {
					allValues.put(v, par);
				}
			}
		}
	}

	@Override
	void notifyAllAboutCorrectChanged() {
		// Callbacks run over an array copy, so changes to singleValues made during them do not
		// disturb the loop.
		JobParameter[] valuesBuf = new JobParameter[singleValues.size()];
		singleValues.toArray(valuesBuf);
		for(JobParameter par : valuesBuf) {
			par.arithmeticRelationChangedCorrect(this);
		}
	}

}
