/*
 * Keeps one LoopData per loop number and creates it on first lookup. Callers never get null, and
 * repeated lookups share one object until clear().
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.HashMap;
import java.util.Map;

import ru.dorroria.xjob.job.JobLoop;

/**
 * Собирает на себя и инкапсулирует работу с {@link LoopData}.
 */
class LoopDataStore {
	private final Map<Integer, LoopData> loopFacts = new HashMap<>();
	
	LoopData getLoopData(JobLoop loop) {
		return getLoopData(loop.getNumber()); 
	}
	
	LoopData getLoopData(int loopNumber) {
		if (loopFacts.get(loopNumber) == null) {
			loopFacts.put(loopNumber, new LoopData());
		}
		return loopFacts.get(loopNumber);	
	}
	
	void clear() {
		loopFacts.clear();
	}
}
