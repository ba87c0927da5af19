/*
 * Decides and performs moves of job modules into and out of IF/ELSE branches. startIfthnEdit
 * selects the branch being edited, rebuilds the JobModuleNode tree and returns the modules that
 * may join it. assign applies one move and reconstructs the job. canBeAssigned finds the lowest
 * common IF of the module and the target, then tests each level the module would leave with
 * checkRemove and each level it would enter with checkAdd. Those checks change the module's parent
 * on trial, so each later exit of canBeAssigned restores the parent it started with.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.undo.JobUndoManager;

public class IfthnOperations {
	/**
	 * Returns visible modules outside the branch that could be attached to it. It also returns
	 * branch modules that could stay at the level holding the IF. The node tree built here by
	 * createNodes is what canBeAssigned reads.
	 */
	public static Set<JobModule> startIfthnEdit(JobIfthnModule ifthn, JobIfthnModule.Branch branch) {
		Job job= ifthn.getJob();
		
//----  Сбрасываем временные данные задания
		JobUtilities.resetTempData(job, false);
		
//----  Собираем блоки редактируемой ветки IF'а
		List<JobInstruction> selectedModules = new ArrayList<JobInstruction>();
		// The branch head (the IF itself or its ELSE) comes first, then the branch contents, then
		// the ENDIF.
		if(branch == JobIfthnModule.Branch.IF)
			selectedModules.add(ifthn);
		else if(branch == JobIfthnModule.Branch.ELSE)
			selectedModules.add(ifthn.getElseModule());
		ifthn.fillModules(selectedModules, branch);
		
//---- Включаем ENDIF в перемещаемые блоки
		selectedModules.add(ifthn.getEndifModule());
		
		
//---- Выделяем блоки ветки, перестраиваем дерево и выясняем, к каким блокам можно подключить
//      перемещаемую ветку.
		
		job.setSelectedModules(Collections.EMPTY_LIST);
		job.setSelectedModules(selectedModules);
		
		JobModuleNode.createNodes(job);
		
		Set<JobModule> editableModules = new HashSet<JobModule>();
		for(JobLoop loop : job.getLoops()) {
			for(JobModule module : loop.getModules()) {
				if(!JobUtilities.isVisible(module) || module == ifthn)
					continue;
				// Modules outside the branch are tested against the branch itself. Modules inside
				// it are tested against the level containing the IF, or the top level when the IF
				// has no parent.
				if(!module.isSelected()) {
					if(IfthnOperations.canBeAssigned(module, ifthn, branch))
						editableModules.add(module);
				} else {
					if(ifthn.getIfthnParent() == null) {
						if(IfthnOperations.canBeAssigned(module, null, JobIfthnModule.Branch.NONE))
							editableModules.add(module);
					} else {
						if(IfthnOperations.canBeAssigned(module, ifthn.getIfthnParent(), ifthn.getIfthnParent().getBranch(ifthn)))
							editableModules.add(module);
					}
				}
			}
		}
		return editableModules;
	}	
	
	public static boolean assign(JobModule module, JobIfthnModule ifthn, JobIfthnModule.Branch branch) {
		if(!canBeAssigned(module, ifthn, branch))
			return false;
		
		Job job = module.getJob();
		// The previous lock state is saved and put back, so a caller that already holds the lock
		// keeps it.
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);
		
		if(module.getIfthnParent() != null)
			module.getIfthnParent().removeModule(module);
		
		if(ifthn == null)
			module.setIfthnParent(null);
		else
			ifthn.addModule(module, branch);
		
		// The whole job is reconstructed after each successful move.
		JobReconstructor.getInstance().reconstruct(job);
		job.getManager().setLock(oldLock);
		return true;
	}
	
	public static boolean canBeAssigned(JobModule module, JobIfthnModule ifthn, JobIfthnModule.Branch branch) {
		JobIfthnModule parentIfthn = module.getIfthnParent();
		
		if(!JobUtilities.isVisible(module))
			return false;
		if(module.getName().equals("ENDIF"))
			return false;
		if(module == ifthn)
			return false;
		// Moving to top level: each checkRemove call lifts the module one level to its parent's
		// parent. The loop ends at top level or at the first level that refuses the removal.
		if(ifthn == null) {
			while(module.getIfthnParent() != null) {
				if(!checkRemove(module, module.getIfthnParent())) {
					setTemporaryParent(module, parentIfthn);
					return false;
				}
			}
			setTemporaryParent(module, parentIfthn);
			return true;
		}

		JobModuleNode moduleNode = JobModuleNode.getNode(module);
		JobModuleNode ifthnNode = JobModuleNode.getNode(ifthn);
		JobModuleNode moduleParentNode = moduleNode;
		JobModuleNode ifthnParentNode = ifthnNode;
		
		// Brings both ancestor chains to the same depth. If the target's chain meets the module
		// itself, the target lies inside the module and cannot receive it.
		while(moduleParentNode.getLevel() > ifthnNode.getLevel())
			moduleParentNode = moduleParentNode.getParentNode();
		while(ifthnParentNode.getLevel() > moduleParentNode.getLevel())
			ifthnParentNode = ifthnParentNode.getParentNode();
		if(ifthnParentNode == moduleNode)
			return false;
		// Climbs both chains together to their lowest common IF node.
		while(ifthnParentNode != moduleParentNode) {
			moduleParentNode = moduleParentNode.getParentNode();
			ifthnParentNode = ifthnParentNode.getParentNode();
		}
		JobModuleNode commonNode = moduleParentNode;
		if(commonNode != null) {
			JobIfthnModule commonIfthn = (JobIfthnModule)commonNode.getModule();
			JobIfthnModule.Branch currentBranch = commonIfthn.getBranch(module);
			JobIfthnModule.Branch newBranch = commonIfthn == ifthn? branch : commonIfthn.getBranch(ifthn);
			// Switching sides of the common IF is refused while the module is still connected
			// within its current side.
			if(currentBranch != newBranch && moduleNode.isConnectedWith(commonIfthn, currentBranch))
				return false;
		}
		moduleParentNode = moduleNode.getParentNode();
		// Leaves every IF between the module and the common ancestor, innermost first.
		while(moduleParentNode != commonNode) {
			if(!checkRemove(moduleNode.getModule(), (JobIfthnModule)moduleParentNode.getModule())) {
				setTemporaryParent(module, parentIfthn);
				return false;
			}
			moduleParentNode = moduleParentNode.getParentNode();
		}
		
		ifthnParentNode = ifthnNode;
		JobIfthnModule prevParent = null;
		// Enters each IF from the target up to the common ancestor. At the target the requested
		// branch is used; above it, the branch holding the previous IF.
		while(ifthnParentNode != commonNode) {
			JobIfthnModule curIfthn = (JobIfthnModule)ifthnParentNode.getModule();
			JobIfthnModule.Branch curBranch = prevParent == null ?  branch : curIfthn.getBranch(prevParent);
			if(!checkAdd(module, curIfthn, curBranch)) {
				setTemporaryParent(module, parentIfthn);
				return false;
			}
			prevParent = curIfthn;
			ifthnParentNode = ifthnParentNode.getParentNode();
		}

		setTemporaryParent(module, parentIfthn);
		return true;
	}

	/**
	 * Sets the parent between the undo manager's lock and unlock for this module; used both for
	 * trial moves and to restore the original parent.
	 */
	private static void setTemporaryParent(JobModule module, JobIfthnModule parent) {
		JobUndoManager.getInstance().lock(module);
		module.setIfthnParent(parent);
		JobUndoManager.getInstance().unlock(module);
	}
	
	/**
	 * Lifts the module out of ifthn on trial, then scans its input-side and output-side nodes for
	 * the IF's node. Removal is refused only when the IF appears on both sides. The module is left
	 * with the lifted parent either way.
	 */
	private static boolean checkRemove(JobModule module, JobIfthnModule ifthn) {
		setTemporaryParent(module, ifthn.getIfthnParent());
		
		JobModuleNode moduleNode = JobModuleNode.getNode(module);
		JobModuleNode ifthnNode = JobModuleNode.getNode(ifthn);
		
		NodeIterator ini = new NodeIterator(moduleNode, NodeIterator.Type.INPUT);
		JobModuleNode inputNode;
		do
			inputNode = ini.getNode();
		while(inputNode != null && inputNode != ifthnNode);
		
		NodeIterator oni = new NodeIterator(moduleNode, NodeIterator.Type.OUTPUT);
		JobModuleNode outputNode;
		do 
			outputNode = oni.getNode();
		while(outputNode != null && outputNode != ifthnNode);
		
		return outputNode != ifthnNode || inputNode != ifthnNode;
	}
	
	/**
	 * The module may not be fed by this IF's ENDIF nor feed the IF itself.
	 */
	private static boolean checkAdd(JobModule module, JobIfthnModule ifthn, JobIfthnModule.Branch branch) {
		JobBufferIterator bi = new JobBufferIterator(module);
		for(JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
			if(buffer.getType() == DtParAuxBuffer.BufferType.INPUT) {
				for(JobBufferable opstBuffer : buffer.getOppositeBuffers()) {
					if(opstBuffer.getOwner() == ifthn.getEndifModule())
						return false;
				}
			} else {
				for(JobBufferable opstBuffer : buffer.getOppositeBuffers()) {
					if(opstBuffer.getOwner() == ifthn)
						return false;
				}
			}	
		}
		
		JobModuleNode moduleNode = JobModuleNode.getNode(module);
		JobModuleNode ifthnNode = JobModuleNode.getNode(ifthn);

		setTemporaryParent(module, ifthn.getIfthnParent());
		
		// Any branch other than IF is checked against IF.
		JobIfthnModule.Branch opstBranch = branch == JobIfthnModule.Branch.IF? JobIfthnModule.Branch.ELSE : JobIfthnModule.Branch.IF;
		if(moduleNode.isConnectedWith(ifthn, opstBranch))
			return false;
		
		// Refuses if an input node other than the IF is reachable from the IF. When the inputs run
		// out, the same test runs on the output nodes, and the check passes only if both sides run
		// out.
		NodeIterator ini = new NodeIterator(moduleNode, NodeIterator.Type.INPUT);
		JobModuleNode inputNode;
		do {
			inputNode = ini.getNode();
			if(inputNode == null) {
				NodeIterator oni = new NodeIterator(moduleNode, NodeIterator.Type.OUTPUT);
				JobModuleNode outputNode;
				do {
					outputNode = oni.getNode();
					if(outputNode == null)
						return true;
				} while(outputNode == ifthnNode || !ifthnNode.existPathTo(outputNode));
				return false;
			}
		} while(inputNode == ifthnNode || !ifthnNode.existPathTo(inputNode));
		return false;
	}
}
