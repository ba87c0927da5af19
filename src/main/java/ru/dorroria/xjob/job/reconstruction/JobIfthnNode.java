/*
 * Graph node for a conditional module that stands for its whole body. It takes as its own input
 * and output buffers those buffers that link to modules outside the conditional. These come from
 * the conditional itself, from its end module and from every visible inner module. A nested
 * compound conditional adds its node's lists after filtering them again.
 */
package ru.dorroria.xjob.job.reconstruction;

import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobIfthnIterator;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUtilities;

class JobIfthnNode extends JobModuleNode {
	JobIfthnNode(JobIfthnModule ifthn) {			
		super(ifthn);
	}
	
	/**
	 * Returns true at the first buffer of either list that has an opposite buffer which
	 * ifthn.getBranch places in the given branch.
	 */
	@Override
	boolean isConnectedWith(JobIfthnModule ifthn, JobIfthnModule.Branch branch) {
		// Входные буфера
		for (JobBufferable buffer : inputBuffers) {
			for (JobBufferable oppositeBuffer : buffer.getOppositeBuffers()) {
				if (ifthn.getBranch(oppositeBuffer) == branch) {
					return true;
				}						
			}
		}
		// Выходные буфера
		for (JobBufferable buffer : outputBuffers) {
			for (JobBufferable oppositeBuffer : buffer.getOppositeBuffers()) {
				if (ifthn.getBranch(oppositeBuffer) == branch) {
					return true;
				}						
			}
		}		
		return false;
	}
	
	/**
	 * Empty buffers are never added. The conditional's input and its end module's output come
	 * first, then inner modules in iterator order.
	 */
	@Override
	protected void initBufferLists() {
		JobIfthnModule ifthn = (JobIfthnModule)module;
		if (!isEmpty(ifthn.getInput())) {
			inputBuffers.add(ifthn.getInput());
		}
		if (!isEmpty(ifthn.getEndifModule().getOutput())) {
			outputBuffers.add(ifthn.getEndifModule().getOutput());
		}
		
		// Перебор по внутренним модулям
		JobIfthnIterator iterator = new JobIfthnIterator(ifthn); 
		JobModule module = iterator.next();
		while (module != null) {	
			if (!JobUtilities.isVisible(module)) {
				module = iterator.next();
				continue;
			}
			JobModuleNode node = getNode(module);
			node.reset();			
			
			// A nested compound conditional counts as one unit. Its node's lists are filtered
			// again, so buffers that lead only elsewhere inside this conditional are dropped.
			if (JobUtilities.isCompoundIfthn(module)) {
				for (JobBufferable buffer : node.inputBuffers) {
					if (isBufferExternal(buffer, ifthn) && !isEmpty(buffer)) {
						inputBuffers.add(buffer);
					}
				}
				for (JobBufferable buffer : node.outputBuffers) {
					if (isBufferExternal(buffer, ifthn) && !isEmpty(buffer)) {
						outputBuffers.add(buffer);
					}
				}
			} else {							
				if (isBufferExternal(module.getInput(), ifthn) && !isEmpty(module.getInput())) {
					inputBuffers.add(module.getInput());
				}							
				if (isBufferExternal(module.getOutput(), ifthn) && !isEmpty(module.getOutput())) {
					outputBuffers.add(module.getOutput());
				}							
				for (JobAuxBuffer auxiliaryBuffer : module.getAuxiliaryBuffers()) {
					if (!isBufferExternal(auxiliaryBuffer, ifthn) || isEmpty(auxiliaryBuffer)) {
						continue;
					} 
					if (auxiliaryBuffer.isInput()) {
						inputBuffers.add(auxiliaryBuffer);
					} else {
						outputBuffers.add(auxiliaryBuffer);	
					}
				}
			}
			module = iterator.next();
		}
	}	
	
	/**
	 * A buffer is external if any opposite buffer's owner is neither this conditional nor mapped
	 * to it by getIfthnOf at its level. A buffer with no opposites is internal.
	 */
	private static boolean isBufferExternal(JobBufferable buffer, JobIfthnModule ifthn) {
		for (JobBufferable oppositeBuffer : buffer.getOppositeBuffers()) {
			JobModule module = oppositeBuffer.getOwner();
			if (module != ifthn && getIfthnOf(module, ifthn.getLevel()) != ifthn) {
				return true;
			}
		}
		return false;
	}	
}
