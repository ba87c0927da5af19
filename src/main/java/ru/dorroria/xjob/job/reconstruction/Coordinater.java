/*
 * Assigns grid coordinates to a job's modules and buffers for drawing. Rows (Y) are set first,
 * walking modules in subloop-call order so that a module sits below the outputs that feed it.
 * Columns (X) are then laid out one branch at a time. A branch is a chain of modules linked
 * through their main buffers, and side branches go to its right. A column is reused when a new
 * branch's Y span does not overlap the span that column already holds in yLimits. The job, call
 * chain and column list are instance fields, set by fillCoordinates and read by every other
 * method.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.ArrayList;
import java.util.Arrays;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobIfthnIterator;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobPseudoBuffer;
import ru.dorroria.xjob.job.JobUtilities;

/**
 * Single instance created lazily by getInstance; each fillCoordinates call overwrites its fields.
 */
class Coordinater {
	private static Coordinater instance;

	public static Coordinater getInstance() {
		if(instance == null)
			instance = new Coordinater();
		return instance;
	}
	
	private Job job;
	private SubloopCall firstCall;
	/**
	 * One entry per X column, holding the Y span already occupied there; a placement grows it at
	 * one end.
	 */
	private ArrayList<YLimit> yLimits;
	
	
	/**
	 * Resets every module and buffer X to -1 so unplaced items can be recognised. It then computes
	 * rows and places root branches until each non-ELSE module has a column. Each root branch
	 * starts its column search at the value returned for the previous one.
	 */
	public void fillCoordinates(Job job, SubloopCall first) throws InfiniteLoopException {
		this.job = job;
		firstCall = first;
		
		for(JobLoop loop : job.getLoops())
			for(JobModule module : loop.getModules()) {
				module.setX(-1);
				JobBufferIterator bi = new JobBufferIterator(module);
				for(JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next())
					buffer.setX(-1);
			}
		
		// Rows must exist first, because pass 0 of fillXBranch reads Y values to build each
		// branch's span.
		fillY();
		// The argument is only an initial capacity; columns are added as branches need them.
		yLimits =  new ArrayList<YLimit>(getModulesCount(job) / 2);
		JobModule branchBegin;
		int minX = 0;
		// Each root branch starts at the main input of the first unplaced module and walks
		// downward.
		while((branchBegin = findModuleWithoutBranch()) != null)
			minX = fillXBranch(branchBegin.getInput(), minX, true);
	}

	/**
	 * Each subloop covers its loop's modules from firstModule up to the one before the next
	 * subloop's firstModule, or to the end of the list. ELSE modules are skipped, so they never
	 * start a branch.
	 */
	private JobModule findModuleWithoutBranch() {
		SubloopCall subloopCall = firstCall;
		while(subloopCall != null) {
			Subloop subloop = subloopCall.subloop;
			JobLoop loop = subloop.loop;
			int lastModule = subloop.next == null? subloop.loop.getModules().size() - 1 : subloop.next.firstModule - 1;
			for(int i = subloop.firstModule; i <= lastModule; i++) {
				JobModule module = loop.getModules().get(i);
				if(module.getX() >= 0)
					continue;
				if(!module.getName().equals("ELSE"))
					return module;
			}
			subloopCall = subloopCall.next;
		}
		return null;
	}

	/**
	 * Follows outputs when top_down is true and inputs otherwise. Returns one past the rightmost
	 * column used by the chain and its side branches. Pass 0 walks the chain only to learn where
	 * it stops and so pick a free column. Pass 1 walks it again at that column and recurses into
	 * side branches.
	 */
	private int fillXBranch(JobBufferable buffer, int minX, boolean top_down) throws InfiniteLoopException {
		JobBufferable currentBuffer = null;
		int branchX = minX;
		int maxX = 0;
		
		// pass 0 picks the column for the branch, pass 1 lays out the side branches
		for(int pass = 0; pass < 2; pass++) {
			buffer.setX(branchX);
			// A non-main start buffer continues through its first connected buffer, but only if
			// that buffer is unplaced or carries minX from pass 0.
			if(buffer instanceof JobMainBuffer)
				currentBuffer = buffer;
			else if(!buffer.getOppositeBuffers().isEmpty() && (buffer.getOppositeBuffers().get(0).getX() < 0 || buffer.getOppositeBuffers().get(0).getX() == minX))
				currentBuffer = buffer.getOppositeBuffers().get(0);
			int count = 0;
			while(currentBuffer != null) {
				// A link cycle would never end the walk, so 10000 steps aborts the layout.
				if(++count >= 10000)
					throw new InfiniteLoopException("Endless loop detected");
				// A non-main buffer ends the chain; an ENDIF's buffer keeps the column its ENDIF
				// gets.
				if(!(currentBuffer instanceof JobMainBuffer)) {
					if(!currentBuffer.getOwner().getName().equals("ENDIF"))
						currentBuffer.setX(branchX);
					break;
				}
				JobModule currentModule = currentBuffer.getOwner();
				currentModule.setX(branchX);

				JobMainBuffer inputBuffer = currentModule.getInput();
				inputBuffer.setX(branchX);
				// Side branches start one column right of this one, and each call returns the next
				// free column, so sibling branches stack left to right.
				int inputMinX = branchX + 1;
				// The first connection continues this chain; only the later ones are side
				// branches.
				if(pass == 1)
					for(int i = 1; i < inputBuffer.getOppositeBuffers().size(); i++) {
						JobBufferable oppositeBuffer = inputBuffer.getOppositeBuffers().get(i);
						if(oppositeBuffer.getX() < 0)
							inputMinX = fillXBranch(oppositeBuffer, inputMinX, false);
					}
				
				JobMainBuffer outputBuffer = currentModule.getOutput();
				outputBuffer.setX(branchX);
				int outputMinX = branchX + 1;
				if(pass == 1)
					for(int i = 1; i < outputBuffer.getOppositeBuffers().size(); i++) {
						JobBufferable oppositeBuffer = outputBuffer.getOppositeBuffers().get(i);
						if(oppositeBuffer.getX() < 0)
							outputMinX = fillXBranch(oppositeBuffer, outputMinX, true);
					}
				
				if(pass == 1)
					for(JobAuxBuffer auxBuffer : currentModule.getAuxiliaryBuffers()) {
						if(auxBuffer.getX() >= 0)
							continue;
						// When climbing upward, an ENDIF's remaining auxiliary buffers are not
						// laid out from here.
						if(!top_down && currentModule.getName().equals("ENDIF"))
							break;
						if(auxBuffer.getType() == DtParAuxBuffer.BufferType.INPUT)
							inputMinX = fillXBranch(auxBuffer, inputMinX, false);
						else
							outputMinX = fillXBranch(auxBuffer, outputMinX, true);
					}
				
				// Climbing into a compound IF also lays out the chain behind its ENDIF's first
				// auxiliary buffer.
				if(pass == 1 && !top_down && JobUtilities.isCompoundIfthn(currentModule)) {
					JobIfthnModule ifthn = (JobIfthnModule)currentModule;
					inputMinX = fillXBranch(ifthn.getEndifModule().getAuxiliaryBuffers().get(0), inputMinX, false);
				}
				
				if(inputMinX > maxX)
					maxX = inputMinX;
				if(outputMinX > maxX)
					maxX = outputMinX;
				
				// The next link is the output's first consumer going down, or the input's first
				// source going up.
				JobBufferable prevCurrentBuffer = top_down? outputBuffer : inputBuffer;
				if(prevCurrentBuffer.getOppositeBuffers().isEmpty()) {
					currentBuffer = prevCurrentBuffer;
					break;
				}
				currentBuffer = prevCurrentBuffer.getOppositeBuffers().get(0);
				// A buffer in another column belongs to a different branch, so the walk stops on
				// this chain's last buffer. X equal to minX is accepted, because pass 0 marks the
				// chain at minX.
				if(currentBuffer.getX() >= 0 && currentBuffer.getX() != minX) {
					currentBuffer = prevCurrentBuffer;
					break;
				}
			}
			
			// Builds the branch's Y span from its start buffer and from where the walk stopped.
			// For example, walking down from a main input at row 3 and stopping at row 7 gives
			// 3..7. An end that is not found keeps the MIN or MAX sentinel.
			if(pass == 0) {
				int top = Integer.MIN_VALUE;
				int bottom = Integer.MAX_VALUE;
				if(top_down) {
					if(buffer instanceof JobMainBuffer)
						top = buffer.getY();
					else if(buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) 
						top = buffer.getOwner().getY();
					else {
						top = buffer.getY();
						bottom = buffer.getOwner().getY();
					}
					if(currentBuffer != null)
						if(currentBuffer instanceof JobMainBuffer)
							bottom = currentBuffer.getY();
						else
							bottom = currentBuffer.getOwner().getY();
				} else {
					if(buffer instanceof JobMainBuffer)
						bottom = buffer.getY();
					else if(buffer.getType() == DtParAuxBuffer.BufferType.INPUT) 
						bottom = buffer.getOwner().getY();
					else {
						top = buffer.getOwner().getY();
						bottom = buffer.getY();
					}
					if(currentBuffer != null)
						if(currentBuffer instanceof JobMainBuffer)
							top = currentBuffer.getY();
						else
							top = currentBuffer.getOwner().getY();
				}
				// first column whose occupied Y range does not overlap the branch
				for(; branchX < yLimits.size(); branchX++) {
					YLimit limit = yLimits.get(branchX);
					if(top >= limit.bottom) {
						limit.bottom = bottom;
						break;
					}
					if(bottom <= yLimits.get(branchX).top) {
						limit.top = top;
						break;
					}
				}
				if(branchX == yLimits.size())
					yLimits.add(new YLimit(top, bottom));
				// Pass 1 raises maxX further if side branches reach farther right.
				maxX = branchX + 1;
			}
		}
		
		return maxX;
	}

	/**
	 * A module goes one row below its lowest source output. A simple module has no auxiliary
	 * buffers, no pseudo buffer and no output fan-out; it may share a row but skips locked rows.
	 * Any other module takes a fresh row past maxY and locks it.
	 */
	private void fillY() {
		int maxY = 0;
		
		// Indexed by row, marking rows that simple modules must not reuse.
		boolean[] lockY = new boolean[2 * getModulesCount(job) + 1];
		Arrays.fill(lockY, false);
		
		SubloopCall subloopCall = firstCall;
		while(subloopCall != null) {
			Subloop subloop = subloopCall.subloop;
			JobLoop loop = subloop.loop;
			int lastModule = subloop.next == null? subloop.loop.getModules().size() - 1 : subloop.next.firstModule - 1;
			for(int i = subloop.firstModule; i <= lastModule; i++) {
				JobModule module = loop.getModules().get(i);
				// An ELSE is drawn on its IF's row.
				if(module.getName().equals("ELSE") && module.getIfthnParent() != null)
					module.setY(module.getIfthnParent().getY());
				else {
					int moduleY = 0;
					JobBufferIterator bi = new JobBufferIterator(module);
					for(JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
						if(buffer.getType() == DtParAuxBuffer.BufferType.INPUT) {
							int maxOutY = 0;
							if(buffer.getOppositeBuffers().size() != 0) {
								if(buffer.getOppositeBuffers().size() == 1)
									maxOutY = buffer.getOppositeBuffers().get(0).getY();
								else if(buffer.getOppositeBuffers().size() > 1) {
									for(JobBufferable oppositeOutput : buffer.getOppositeBuffers())
										if(oppositeOutput.getY() > maxOutY)
											maxOutY = oppositeOutput.getY();
									for(JobBufferable oppositeOutput : buffer.getOppositeBuffers())
										if(oppositeOutput.getOppositeBuffers().size() < 2)
											oppositeOutput.setY(maxOutY);
								}
								if(maxOutY + 1 > moduleY)
									moduleY = maxOutY + 1;
								buffer.setY(maxOutY);
							}
						}
					}
					// A child of an IF is never drawn above its IF.
					if(module.getIfthnParent() != null && moduleY <= module.getIfthnParent().getY())
						moduleY = module.getIfthnParent().getY();
					else if(module.getName().equals("ENDIF")) {
						JobIfthnModule ifthn = module.getIfthnParent();
						if(ifthn == null)
							continue;
						int maxIfElseY = ifthn.getY();
						JobIfthnIterator ii = new JobIfthnIterator(ifthn);
						for(JobModule mdl = ii.next(); mdl != null; mdl = ii.next())
							if(!mdl.getName().equals("ELSE")	 && !mdl.getName().equals("ENDIF") && mdl.getY() > maxIfElseY) 
								maxIfElseY = mdl.getY();
					}					
					
					if(module.getAuxiliaryBuffers().size() == 0 && module.getOutput().getOppositeBuffers().size() < 2 &&  JobUtilities.getPseudoBuffer(module) == null)  {
						while(lockY[moduleY])
							moduleY++;
						if(moduleY > maxY)
							maxY = moduleY;
					} else {
						// Example: with maxY 4 the module takes row 5 and locks it, so a later
						// simple module computed for row 5 moves to row 6.
						moduleY = ++maxY;
						lockY[moduleY] = true;
					}
					module.setY(moduleY);
					// An unconnected input is drawn one row above its module; outputs share the
					// module's row.
					if(module.getInput().getOppositeBuffers().size() == 0)
						module.getInput().setY(moduleY - 1);
					
					module.getOutput().setY(moduleY);
					for(JobAuxBuffer auxBuffer : module.getAuxiliaryBuffers())
						if(auxBuffer.getType() == DtParAuxBuffer.BufferType.OUTPUT)
							auxBuffer.setY(moduleY);
						else if(auxBuffer.getOppositeBuffers().size() == 0)
								auxBuffer.setY(moduleY - 1);
					
					JobPseudoBuffer pseudoBuffer = JobUtilities.getPseudoBuffer(module);
					if(pseudoBuffer != null)
						pseudoBuffer.setY(moduleY);
					
				}
			}
			
			
			subloopCall = subloopCall.next;
		}	
	}

	/**
	 * Total number of modules across all loops, used to size the row locks and column list.
	 */
	private int getModulesCount(Job job) {
		int result = 0;
		for(JobLoop loop : job.getLoops())
			result += loop.getModules().size();
		return result;
	}
	
}
