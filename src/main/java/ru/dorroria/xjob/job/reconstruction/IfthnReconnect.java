/*
 * Works out which buffers must be joined when some modules are removed from conditional blocks,
 * then joins them. getBuffersForReconnect treats each branch of every affected parent block as a
 * chain. The chain runs from the block module through its branch modules to the endif module. For
 * each run of removed modules in it, the method records the buffer of the kept module before the
 * run and the buffer of the kept module after it. The result is a flat list of such pairs, which
 * reconnect links two at a time.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.ArrayList;
import java.util.List;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUtilities;

/**
 * При удалении модулей перестраивает исходный условный блок, сшивает дыры которые образовались в нем. 
 */
class IfthnReconnect {
	/**
	 * Returns buffers in consecutive pairs (buffer of the module above a gap, buffer of the module
	 * below it), so the list size is always even. A parent block that is itself in modules is
	 * skipped.
	 */
	static List<JobBufferable> getBuffersForReconnect(List<JobModule> modules) {
		List<JobBufferable> buffers = new ArrayList<JobBufferable>();
		List<JobIfthnModule> ifthns = new ArrayList<JobIfthnModule>();	
		for (JobModule module : modules) {
			JobIfthnModule ifthn = module.getIfthnParent();
			// The ifthns list makes each parent block get processed once, even when several of its
			// children are being removed.
			if (ifthn != null && 
				!modules.contains(ifthn) && 
				!ifthns.contains(ifthn)) {
				ifthns.add(ifthn);	
				if (!ifthn.getIfModules().isEmpty()) {				
					JobBufferable upBuffer = null, lowBuffer = null;
					// For if-modules [A, B, C] with only B removed: at i=1 upBuffer becomes A's
					// buffer to B and lowBuffer becomes C's buffer from B, and at i=2 C is kept,
					// so the pair (A's, C's) is added.
					for (int i = 0; i < ifthn.getIfModules().size(); i++) {
						JobModule upModule = getIfModule(ifthn, i), lowModule = getIfModule(ifthn, i + 1);							
						// upBuffer is kept while consecutive modules are removed, so it stays the
						// buffer of the last kept module above the run.
						if (upBuffer == null) {
							JobBufferable[] upBuffers = getBuffers(upModule, lowModule);									
							upBuffer = (upBuffers == null) ? null : upBuffers[0];
						}	 
						if (!modules.contains(lowModule)) {
							if (lowBuffer != null) { 
								buffers.add(upBuffer);
								buffers.add(lowBuffer);
							}
							upBuffer = lowBuffer = null;
							continue;
						} 									
						// A removed nested block is skipped as a whole: its successor is searched
						// from its endif module, not from the block module.
						if (lowModule instanceof JobIfthnModule) {
							lowModule = ((JobIfthnModule)lowModule).getEndifModule();
						}									
						JobBufferable[] lowBuffers = getBuffers(lowModule, getIfModule(ifthn, i + 2));
						// Element [1] is the buffer owned by the module after the removed one,
						// i.e. the lower end of the gap.
						lowBuffer = (lowBuffers == null) ? null : lowBuffers[1];
					}
					// Closes a run of removed modules that reaches the endif module, since the
					// loop ends before the endif is visited as lowModule.
					if (upBuffer != null  && lowBuffer != null) {
						buffers.add(upBuffer);
						buffers.add(lowBuffer);
					}
				} 
				if (!ifthn.getElseModules().isEmpty()) {
					JobBufferable upBuffer = null, lowBuffer = null;
					for (int i = 0; i < ifthn.getElseModules().size(); i++) {
						JobModule upModule = getElseModule(ifthn, i), lowModule = getElseModule(ifthn, i + 1);							
						if (upBuffer == null) {
							JobBufferable[] upBuffers = getBuffers(upModule, lowModule);									
							upBuffer = (upBuffers == null) ? null : upBuffers[0];
						}	 
						if (!modules.contains(lowModule)) {
							if (lowBuffer != null) { 
								buffers.add(upBuffer);
								buffers.add(lowBuffer);
							}
							upBuffer = lowBuffer = null;
							continue;
						} 									
						if (lowModule instanceof JobIfthnModule) {
							lowModule = ((JobIfthnModule)lowModule).getEndifModule();
						}										
						JobBufferable[] lowBuffers = getBuffers(lowModule, getElseModule(ifthn, i + 2));
						lowBuffer = (lowBuffers == null) ? null : lowBuffers[1];
					}
					if (upBuffer != null && lowBuffer != null) {
						buffers.add(upBuffer);
						buffers.add(lowBuffer);
					}
				} 	
			}
		}
		return buffers;
	}
	
	/**
	 * Pairs are taken two at a time, so the list must have even size. Whichever element has INPUT
	 * type is passed first; if the first is not INPUT, the second is treated as the input.
	 */
	static void reconnect(List<JobBufferable> buffers) {
		for (int i = 0; i < buffers.size(); i += 2) {
			JobBufferable input = 
				(buffers.get(i).getType() == DtParAuxBuffer.BufferType.INPUT) ? 
					buffers.get(i) :
					buffers.get(i + 1);
			JobBufferable output = 
				(buffers.get(i).getType() == DtParAuxBuffer.BufferType.INPUT) ? 	
					buffers.get(i + 1) :
					buffers.get(i);
			JobUtilities.connectBuffers(input, output);
		}
	}
	
	/**
	 * Maps a chain index onto the if-branch. With 3 if-modules, 0 gives the block itself, 1..3
	 * give the modules, and 4 gives the endif module.
	 */
	private static JobModule getIfModule(JobIfthnModule module, int index) {
		if (index == 0) {
			return module;
		} else if (module.getIfModules().size() + 1 == index) {
			return module.getEndifModule();
		} else {
			return module.getIfModules().get(index - 1);
		}		
	}
	
	private static JobModule getElseModule(JobIfthnModule module, int index) {
		if (index == 0) {
			return module;
		} else if (module.getElseModules().size() + 1 == index) {
			return module.getEndifModule();
		} else {
			return module.getElseModules().get(index - 1);
		}		
	}
	
	/**
	 * Returns the first buffer of upModule that has an opposite buffer owned by lowModule, as
	 * [upModule's buffer, lowModule's buffer], or null when the two are not directly connected.
	 */
	private static JobBufferable[] getBuffers(JobModule upModule, JobModule lowModule) {
		JobBufferIterator iterator = new JobBufferIterator(upModule);
		JobBufferable buffer = iterator.next();		
		while (buffer != null) {
			int i = 0;
			while (i < buffer.getOppositeBuffers().size()) {
				JobBufferable opstBuffer = buffer.getOppositeBuffers().get(i);
				if (opstBuffer.getOwner() == lowModule) {
					JobBufferable[] buffers = new JobBufferable[2];
					buffers[0] = buffer;
					buffers[1] = opstBuffer;
					return buffers;
				}
				i++;
			}
			buffer = iterator.next();
		}
		return null;
	}
}
