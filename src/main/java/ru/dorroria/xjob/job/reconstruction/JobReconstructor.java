/*
 * Rebuilds which loop each visible module of a job belongs to and the order of modules inside each
 * loop, then rewrites the job's loops to match. `rebuild` gathers the modules, picks root nodes
 * (loop starts from PROCS first, then other first nodes), and walks downstream from each root,
 * giving every reached node a `LoopMarker`. A marker is reused or a new one is made depending on
 * call-loop buffers between modules. Markers are ranked by where they first appear in a
 * dependency-ordered flow, mapped onto existing or new `JobLoop` objects, and numbered. Finally,
 * empty loops are removed, DUPLI NOX flags are set and call-loop parameter values are rewritten.
 * All of this uses per-run state held in the shared instance.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParCallLoop;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobValue;

class JobReconstructor {
	private static JobReconstructor instance = null;
	private Job              job                = null;  // reference to Job
	private final  List<JobModule>           modules    = new ArrayList<>();  // list of all modules
	private final  List<JobModuleNode>       roots      = new ArrayList<>();  // list of modules that start each loops is set
	private final  List<JobModuleNode>       orderedFlow= new ArrayList<>();  // sorted list of modules that reflects the logic flow
	/**
	 * Maps a downstream node to the DUPLI nodes feeding it, in the order the traversal met them;
	 * `updateDuplis` relies on that order to decide which DUPLI keeps NOX cleared.
	 */
	private final  Map<JobModuleNode,List<JobModuleNode>> duplis   = new HashMap<>();
	private final  Selection selection  = new  Selection();                   // handles save/restore of selected modules
	/**
	 * Replaced by a fresh holder on every rebuild, so markers, call-loop records and locked loops
	 * never carry over between runs.
	 */
	private LoopHolder loopHolder = null;
    /**
     * Counter for marker ids; it is reset in `defineInputOrder` and pre-incremented, so the first
     * marker handed out is 1.
     */
    private short loopMarker = 0;
    private final Comparator comparator = new Comparator();

	/**
	 * The single instance keeps its working lists between calls, and each `rebuild` clears them
	 * before use; `rebuild` is synchronized so two runs cannot interleave on that shared state.
	 */
	static JobReconstructor getInstance()
	{
		if (instance == null)
		{ instance = new JobReconstructor();
		}
		return instance;
	}
	/**
	 * Reconstruct code by tracing through the flow and determining each loops contents
	 * Code is organized in the following manner:
	 * 1.) Start at the root which represents the lowest loop assigned by PROCS
	 *     1a.) Follow the module inputs until arriving at a loop call
	 *          Mark those modules as part of the current loop
	 *          Follow all the loop call outputs at the output to that buffer and mark those modules as part of the new loop
	 *          If a module is a loop call and housing modules that have been marked do not proceed
	 *     1b.) Once completed move on to next root node, and repeat
	 *     
	 * 2.) At completion of step 1 any new un-tagged loops should be folded into the current loop they are closest too
	 *     and their loop values reassigned. Preference is given to auxiliary loop calls
	 * @param job
	 */
	void reconstruct(Job job)                                                   { rebuild(job,null,null,true); }
	void reconstruct(Job job,List<JobModule> modules)                           { rebuild(job,null,modules,true); }
	void reconstruct(Job job,List<JobModule> modules,boolean restore)           { rebuild(job,null,modules,restore); }
	void reconstruct(Job job,Map<JobModule,Short> loops,List<JobModule> modules){ rebuild(job,loops,modules,true); }
	
	/**
	 * The steps run in a fixed order: collect modules, reset temp data, define markers and
	 * priorities, then move modules into loops. Buffer naming runs only after the modules have
	 * their final loop placement.
	 */
	private synchronized void rebuild(Job job,Map<JobModule,Short> loops,List<JobModule> modules,boolean restore)
	{ 
		this.job = job;
		this.modules.clear();
		duplis.clear();
		loopHolder = new LoopHolder();
		for (JobLoop loop:job.getLoops())
		{ addModules(loop.getModules());
		}
		// The extra module list is merged after the modules already in loops; `addModule` drops
		// repeats, so a module listed in both is kept once.
		addModules(modules);
		JobUtilities.resetTempData(job,false);
		defineLoops();
		// The current selection is captured just before modules are moved between loops and
		// reapplied at the end of the run.
		selection.save();
		assignLoops();
// Assign buffer names
		BufferDesignater.getInstance().nameBuffers(job);
		selection.resore();
	}
	private void addModules(List<JobModule> modules)
	{ if (modules == null) return;
	  for (JobModule module:modules)
	  { addModule(module);
	  }
	}
	private void addModule(JobModule module)
	{ if (module == null) return;
	  
	  // Modules nested inside an IF/THEN block, modules already collected and invisible modules
	  // are skipped; nested modules are placed later through their IF/THEN parent.
	  if (module.getIfthnParent() == null && !modules.contains(module) && JobUtilities.isVisible(module))
	  { JobModuleNode.resetNode(module);
		modules.add(module);
	  }	
	}
	private void defineLoops()
	{
		// Order matters: markers need the roots from `defineInputOrder`, and `defineLoopOrder`
		// needs the markers to rank loops.
		defineInputOrder();
		defineLoopMarker();
		defineLoopOrder();
	}
	private void defineInputOrder()
	{
		roots.clear();
		// Restarting the counter keeps marker ids small and starting at 1 on every run.
		loopMarker = 0;
// first look at modules associated with a known loop
		for (JobLoop loop:JobUtilities.getLoopsFromProcs(job))
		{ List<JobModule> modules = loop.getModules();
		  if (modules.isEmpty()) continue;
          // Each PROCS loop is anchored at the upstream entry node of its first module, not at the
          // module itself; if no entry node exists, the loop gets no root.
          JobModuleNode node = findInputNode(JobModuleNode.getNode(modules.get(0)));
          if (node == null) continue;
          // A PROCS root gets an unnumbered marker here; `defineLoopMarker` later gives it an id
          // while keeping the loop number stored on the node.
          node.setMarker(new LoopMarker());
          node.setLoopNumber(loop.getNumber());
	      loopHolder.addProcsLoop(loop);
		  roots.add(node);	
		}
		// Remaining roots are first nodes without a PROCS loop number. Sorting them with
		// `comparator` (loop number, then Y, then X) makes the walk order follow the layout, and
		// they are appended after every PROCS root.
		List<JobModuleNode> temp = new ArrayList<>();
		for (JobModule module:modules)
		{ JobModuleNode n= JobModuleNode.getNode(module);
		  if (n.isFirst() && n.getLoopNumber() == -1)
		  { temp.add(n);
		  }
		}
		temp.sort(comparator);
		roots.addAll(temp);
	}
    /**
     * Find an input node that connects to the output node and assign that loop
     * @param node
     */
	private LoopMarker findDirectlyConnectedLoop(JobModuleNode node) 
    { for (JobBufferable op:node.outputBuffers)
      { for (JobBufferable ip:op.getOppositeBuffers())
        { if (!JobUtilities.hasCallLoop(op) && !JobUtilities.hasCallLoop(ip))
          { JobBufferIterator bi = new JobBufferIterator(ip.getOwner());
            // Inspects every buffer of the downstream module; an input there that carries a call
            // loop marks the entry of a loop, and that module's marker is the one to reuse.
            for (JobBufferable buffer=bi.next();buffer!=null;buffer=bi.next())
            { if (buffer.getType() == DtParAuxBuffer.BufferType.INPUT && JobUtilities.hasCallLoop(buffer))
	          { LoopMarker lm = JobModuleNode.getNode(buffer.getOwner()).getMarker();
	            if (lm != null)
                { return lm;
                }
              }
        	}
            // Searching continues further downstream through plain connections; links that carry a
            // call loop on either side are never crossed.
            JobModuleNode ipNode = JobModuleNode.getNode(ip.getOwner());
            if (ipNode != node)
            { LoopMarker lm = findDirectlyConnectedLoop(ipNode);
              if (lm != null) return lm;
            }
			}
        }
      }
      return null;
    }
    /**
     * Holds the first call-loop input found downstream and the upstream output buffer wired to it,
     * so two roots can be matched by the same `JobParCallLoop` object.
     */
    private static class InputLoopConnection
    { JobParCallLoop loop;
      JobBufferable buf;
    }
    /**
     *   Find a loop connection directly input to this loop and share buffer output
     */
	private LoopMarker findSharedInputLoop(JobModuleNode node)
    { InputLoopConnection lc1 = findInputLoopConnection(node); 
	  // Two roots feeding the same call loop share a marker. The marker is taken from the module
	  // owning the other root's output buffer, and only if that module is already marked.
	  if (lc1 != null)
      { for (JobModuleNode root:roots)
        { if (root != node)
          { InputLoopConnection lc2 = findInputLoopConnection(root); 
            if (lc2 != null && lc1.loop == lc2.loop)
            { LoopMarker lm =  JobModuleNode.getNode(lc2.buf.getOwner()).getMarker();
              if (lm != null)
              { return lm;
              }
       		}
        }
      }
	}
    return null;
  }
  /**
   * Depth-first search over outputs that returns the first input buffer with a call loop, trying
   * outputs in buffer order and recursing through inputs without one; it returns null when no path
   * reaches a call loop.
   */
  private InputLoopConnection findInputLoopConnection(JobModuleNode node)
  { for (JobBufferable op:node.outputBuffers)
    { for (JobBufferable ip:op.getOppositeBuffers())
      { if (JobUtilities.hasCallLoop(ip))
		{ InputLoopConnection inputLoopConnection = new InputLoopConnection();
          inputLoopConnection.loop = ip.getPostProcessingLoop();
          inputLoopConnection.buf = op;
          return inputLoopConnection;
		}
        InputLoopConnection lc = findInputLoopConnection(JobModuleNode.getNode(ip.getOwner()));
        if (lc != null)
        { return lc;
		}

	  }
	}
	return null;
  }
	private void defineLoopMarker()
	{
		// Built here before any marker exists, so this ordering only uses `prev` links and the
		// loop numbers already on modules; `getOrderedOutputModulesFrom` relies on it for the walk
		// below.
		buildOrderedFlow();
		for (JobModuleNode node:roots)
		{
			// Root marker choice: first a loop reached through plain connections, then a loop
			// sharing the same call-loop input, and only then a fresh marker.
			LoopMarker usedMarker = findDirectlyConnectedLoop(node);
			if (usedMarker == null)
			  usedMarker = findSharedInputLoop(node); 
			if (usedMarker == null)
			{ LoopMarker marker = node.getMarker();
				// A PROCS root already has a marker object; it receives its id here so the loop
				// number set in `defineInputOrder` is kept.
				if (marker != null)
				{
				  marker.setMarker(++loopMarker);
				}
			  else
			  {
			    node.setMarker(new LoopMarker(++loopMarker));
			  }
			}
			else
			{
				node.setMarker(usedMarker);
   		    }
			loopHolder.addMarker(node);
			// Children are walked in `orderedFlow` order, so upstream branches are marked before
			// the branches that depend on them.
			for (JobModuleNode next:getOrderedOutputModulesFrom(node))
			{ defineLoopMarker(node,next);
			}
		}
	}
	private void defineLoopMarker(JobModuleNode upNode,JobModuleNode lowNode)
	{
		// `prevs` covers every upstream node of `lowNode`, not only `upNode`, because a node fed
		// by several modules decides its loop from all of them.
		List<JobModuleNode> prevs = lowNode.getPrev();
		JobBufferable currentlowBuff=null;
		JobBufferable currentupBuff=null;
        // Finds the buffer pair linking `upNode` to `lowNode` that is registered as opposite on
        // both sides; if several match, the last one found wins, and both stay null when none do.
        for(JobBufferable jobBuff:lowNode.inputBuffers){
            for(JobBufferable jobOppBuff:jobBuff.getOppositeBuffers()){
            	if(upNode.outputBuffers.contains(jobOppBuff)
            	&&jobOppBuff.getOppositeBuffers().contains(jobBuff)){
            		currentlowBuff=jobBuff;
            		currentupBuff=jobOppBuff;
            	}
            }
        }
		// only assign a marker to modules whose loop has not been defined yet
		if (lowNode.getLoopMarker() == -1)
		{ boolean newLoop = false;
		  boolean usedLoop = false;
		  // A call loop on the receiving input starts a new loop at `lowNode`; the call is
		  // recorded against `upNode`, whose marker owns the call.
		  if (JobUtilities.hasCallLoop(currentlowBuff))
		  { newLoop = true;
			loopHolder.addCallLoop(upNode,currentlowBuff);
		  }
		  else
		  { for (JobModuleNode prev:prevs)
		    { JobBufferable buffer = prev.getBuffer(lowNode);
		      if (buffer == null) continue;
		      // Recomputed for each upstream node that has a buffer to `lowNode`, so in this
		      // branch the last such node decides `newLoop`. Commented-out owners never open a
		      // loop.
		      newLoop = !buffer.getOwner().isCommentedOut() && JobUtilities.hasCallLoop(buffer);
		      boolean newLoopUpBuf=!upNode.getModule().isCommentedOut() && JobUtilities.hasCallLoop(upNode.getModule().getOutput());
		      if (newLoop)
		      { LoopMarker usedLoopMarker = loopHolder.findLoopUsedMarker(buffer);
		        if (usedLoopMarker != null)
		        { usedLoop = true;
		          newLoop = false;
			      lowNode.setMarker(usedLoopMarker);
		        }
		        else 
		        { loopHolder.addCallLoop(lowNode,buffer);
          		}
		      }
		      else if (newLoopUpBuf)
		      {
		    	  // Same reuse check, applied to the main output of `upNode` when the link from
		    	  // `prev` carries no call loop.
		    	  LoopMarker usedLoopMarker = loopHolder.findLoopUsedMarker(upNode.getModule().getOutput());
		          if (usedLoopMarker != null)
		          { usedLoop = true;
		            newLoop = false;
			        lowNode.setMarker(usedLoopMarker);
		          }
		          else 
		          { loopHolder.addCallLoop(lowNode,upNode.getModule().getOutput());
		            newLoop = true;
		          }
		      }
		    }
		  }
	      // Once an existing marker was reused, no new marker is made and no inherited one is
	      // applied.
	      if (!usedLoop)
	      { if (newLoop)
	        { LoopMarker lm = findDirectlyConnectedLoop(lowNode); 
	          if (lm == null)
		      { lowNode.setMarker(new LoopMarker(++loopMarker));
		      }
	          else
	          {	lowNode.setMarker(lm);
	          }
		    }
		    else
		    { boolean assignToUpLoop = true;
              // A node with both a main and an auxiliary input follows the main feeder's loop when
              // that feeder is found. Otherwise it follows the auxiliary feeder with the highest
              // marker id; for example, feeders with ids 2 and 4 give it id 4.
              JobBufferable auxInput = lowNode.hasAuxiliaryInput();
		      if (auxInput != null && lowNode.hasMainInput())
              { short highest = -1;
			    LoopMarker lm = null;
                for (JobModuleNode prev:prevs)
                { if (!(lowNode.getModule().getInput().getOppositeBuffers().contains(prev.getModule().getOutput())))
                  { if (prev.getLoopMarker() > highest)
			        { highest = prev.getLoopMarker();
			          lm = prev.getMarker();
			          assignToUpLoop = false;
			        }
			      }
                  // Main parameters should always be set to the same loop
                  else
                  { if (prev.getLoopMarker() != -1)
                    { lm = prev.getMarker();
                    }
                    else
                    { lm = null;
                    }
			        assignToUpLoop = false;
                    break;
			      }
			    }
                // A null `lm` leaves the node unmarked here. `assignToUpLoop` is false by then, so
                // the node stays unmarked and the check below stops the walk at it.
                if (lm != null)
                { lowNode.setMarker(lm);
		        }
			  }
		      
		      // Default case: a plain connection keeps `lowNode` in the same loop as `upNode`.
		      if (assignToUpLoop)
		      { lowNode.setMarker(upNode.getMarker()); 
		      }
		    }
			
		    if (lowNode.getLoopMarker() == -1) 
		    { // no loop assigned, do not follow its outputs
		      return;
		    }
		    // Registration puts the node in its marker's node list, which `assignLoops` later
		    // turns into the loop's contents.
		    loopHolder.addMarker(lowNode);
		  }
	      else
	      { for(JobBufferable buffer:upNode.getBuffer(lowNode).getOppositeBuffers())
	        { if (buffer.getOwner() == lowNode.getModule() && JobUtilities.hasCallLoop(buffer) == true)
	          { loopHolder.addCallLoop(upNode,buffer);
		      }
	        }
	      }
		}
		// Reached for newly marked nodes and for nodes marked earlier. For an earlier node, the
		// branch above only records any call loop on its input against `upNode`. DUPLI links are
		// recorded and the walk continues downstream either way.
		defineDupli(upNode,lowNode);
		for (JobModuleNode next:getOrderedOutputModulesFrom(lowNode))
		{ defineLoopMarker(lowNode,next);
		}
	}
	/**
	 * Sorts the node's own `getNext()` list by position in `orderedFlow`; a node missing from
	 * `orderedFlow` gets index -1 and sorts first.
	 */
	private List<JobModuleNode> getOrderedOutputModulesFrom(JobModuleNode node)
    { List<JobModuleNode> nextNodes = node.getNext();
      nextNodes.sort(new java.util.Comparator<JobModuleNode>() 
        { @Override public int compare(JobModuleNode node1,JobModuleNode node2) 
          { int pos1 = orderedFlow.indexOf(node1);
            int pos2 = orderedFlow.indexOf(node2);
            return Integer.compare(pos1, pos2);
          }
        });
      return nextNodes;
    }
	private void defineDupli(JobModuleNode upNode,JobModuleNode lowNode)
	{
		// Only links whose upstream module is named DUPLI are tracked.
		if (!upNode.getModule().getName().equals("DUPLI")) return;
		List<JobModuleNode>  nodes = duplis.get(lowNode);
		if (nodes == null)
		{ nodes = new ArrayList<>();
		  nodes.add(upNode);
		  duplis.put(lowNode,nodes);
		}
		else if (!nodes.contains(upNode))
		{nodes.add(upNode);	
		}
	}
	/**
	 * Gives each marker a priority by its first appearance in `orderedFlow`. For example, markers
	 * met as 1,1,3,1,2 get priorities 1, 2 and 3 for markers 1, 3 and 2; a marker met again later
	 * keeps its first priority.
	 */
	private void defineLoopOrder()
	{
		int priority = 0;
		short marker = 0;
		Set<Short> priorities = new HashSet<>();
		// Rebuilt because `buildLoopInputsMap` now sees real marker ids, so this ordering groups
		// inputs by the final markers.
		buildOrderedFlow();
		for (JobModuleNode mod:orderedFlow)
		{ if (mod.getLoopMarker() != marker)
		  { marker = mod.getLoopMarker();
			if (!priorities.contains(marker))
			{ loopHolder.setLoopPriority(marker,++priority);
			  priorities.add(marker);
			}
		  }
		}
	}
	/**
	 * Build map of for each loop of any nodes that provide input to that loop
	 */
	private Map<Short,List<JobModuleNode>> buildLoopInputsMap()
	{ Map<Short,List<JobModuleNode>> loopInputs = new HashMap<>();
	  // Every root's downstream nodes are visited. A node reachable from several roots is seen
	  // more than once, so the `contains` check keeps each input listed once.
	  for (JobModuleNode root:roots)
      { NodeIterator iterator = new NodeIterator(root,NodeIterator.Type.OUTPUT);
	    JobModuleNode node    = iterator.getNode();
	    while(node != null)
	    { short marker = node.getLoopMarker();
          // Inputs are keyed by marker id; before markers exist, all nodes share one key.
          List<JobModuleNode> inputs = loopInputs.computeIfAbsent(marker, k -> new ArrayList<>());
	      for (JobModuleNode prev:node.getPrev())
	      { if (prev.getLoopMarker() != marker && !inputs.contains(prev))
	        { inputs.add(prev);
	        }
		  }
	      node = iterator.getNode();
		}
	  }
	  return loopInputs;	
	}
	/**
	 * Builds orderedFlow which sorts the nodes based on the begin of their loops and the first outputs from that loop
	 */
	private void buildOrderedFlow()
	{
		orderedFlow.clear();
	    if (roots.isEmpty()) return;
	    // Each pass adds only roots whose loop inputs are already ordered, so a loop is entered
	    // only after everything feeding it from other loops.
	    Map<Short,List<JobModuleNode>> loopMap = buildLoopInputsMap();
		do
		{ List<JobModuleNode> progress = new ArrayList<>(orderedFlow);
		  for (JobModuleNode root:roots)
		  { List<JobModuleNode> loopInputs = loopMap.get(root.getLoopMarker());
			if (!orderedFlow.contains(root) && (loopInputs == null || orderedFlow.containsAll(loopInputs)))
			{ orderFlowFrom(root,loopMap,orderedFlow);
			}
		  }
		  // A pass that adds nothing means the remaining roots depend on each other; the method
		  // stops and leaves those roots out of `orderedFlow`.
		  if (progress.equals(orderedFlow))
		  { System.err.println("Breaking out of infinite loop assignment loop");
			return;
		  }
		}
		while (!orderedFlow.containsAll(roots));
	}
	private void orderFlowFrom(JobModuleNode from,Map<Short,List<JobModuleNode>> loopInputsMap,List<JobModuleNode> traversed)
	{
		// `traversed` is the shared `orderedFlow` list, so the add order is the final flow order.
		traversed.add(from);
        for (JobModuleNode to:getOutputModulesByLoop(from,true))
		{ List<JobModuleNode> loopInputs = loopInputsMap.get(to.getLoopMarker());
			// A node is entered only after every `prev` and every input of its loop have been
			// placed, and only once.
			if (!traversed.contains(to) && traversed.containsAll(to.getPrev()) && (loopInputs == null || traversed.containsAll(loopInputs) ))
			{ orderFlowFrom(to,loopInputsMap,traversed);
			}
		}
	}
	private List<JobModuleNode> getOutputModulesByLoop(JobModuleNode from,boolean includeLowerLoops)
	{
		List<JobModuleNode>     nodes    = new ArrayList<>();
		// Tracks the highest loop number among modules fed by `from`, so roots of lower-numbered
		// loops can be scheduled after `from`.
		int maxLoop = 0;
		for (JobBufferable buffer:from.outputBuffers)
		{
			from.addNode(nodes,buffer);
			for (JobBufferable opp:buffer.getOppositeBuffers())
			{ JobLoop loop = opp.getOwner().getLoop();
			  if (loop != null && loop.getNumber() > maxLoop)
			  { maxLoop = loop.getNumber();
			  }
			}
		}
		if (includeLowerLoops)
		{ for (JobModuleNode root:roots)
		  { JobLoop rootLoop = root.getModule().getLoop();
		    // Roots whose loop number is below that maximum are added as extra successors; `from`
		    // itself and roots without a loop are excluded.
		    if (root != from && rootLoop != null && rootLoop.getNumber() < maxLoop)
			{ nodes.add(root);
			}
		  }
		}
		nodes.sort(new java.util.Comparator<JobModuleNode>()
	    {
	      @Override public int compare(JobModuleNode node1,JobModuleNode node2) 
	      {
	        JobLoop loop1 = node1.getLoop();
	        JobLoop loop2 = node2.getLoop();
	        short num1;
	        short num2;
	        // Nodes in different loops sort by loop number. Otherwise a SELTR module goes after
	        // the other node, and the rest sort by `getFirstOutputLoop`.
	        if (loop1 == null || loop2 == null || loop1.getNumber() == loop2.getNumber())
	        { // SELTR goes last, otherwise order by first output loop
	          if (node1.getModule().getName().equals("SELTR")) return 1;
	          if (node2.getModule().getName().equals("SELTR")) return -1;
              num1 = getFirstOutputLoop(node1);
			  num2 = getFirstOutputLoop(node2);
	        }
	        else
	        { num1 = loop1.getNumber();
	          num2 = loop2.getNumber();
	        }
	        return Short.compare(num1,num2);
	      }
	    });
	    return nodes;
	}
	private short getFirstOutputLoop(JobModuleNode from)
	{ JobLoop fromLoop = from.getLoop();
	  // 9999 is the starting value for the minimum search, so any real loop number found replaces
	  // it.
	  short defaultLoop = 9999;
	  short lowestLoop = defaultLoop;
	  List<JobModuleNode> nodes = new ArrayList<JobModuleNode>();
	  for (JobBufferable buffer:from.outputBuffers)
	  { from.addNode(nodes,buffer);
	  }
	  for (JobModuleNode n:nodes)
	  { if (n.getModule().getLoop() == null) continue;
		short l = n.getModule().getLoop().getNumber();
		// A successor in the same loop, or any successor when `from` has no loop, is looked
		// through to the loops further downstream. For example, from loop 2 via a loop-2 node to
		// loop 5, plus a direct link to loop 3, gives 3.
		if (fromLoop == null || fromLoop.getNumber() == l) l = getFirstOutputLoop(n);
		if (l < lowestLoop) lowestLoop = l;
	  }
	  // When no loop was found downstream, the node's own loop number is returned, or 9999 if it
	  // has none.
	  if (lowestLoop == defaultLoop && fromLoop != null)
	  { lowestLoop = fromLoop.getNumber();
	  }
	  return lowestLoop;
	}
	private void printNodeList(String title,List<JobModuleNode> nodes)
	{
		// Prints the title and then the module names separated by commas, ending the line.
		System.out.print(title);
		boolean first = true;
		for(JobModuleNode n:nodes)
		{ if (first)
		     first = false;
		  else
		     System.out.print(",");
		  System.out.print(n.getModule().getName());
		}
		System.out.println();	
	}
	private void assignLoops()
	{
	  List<LoopMarker> markers = loopHolder.getMarkers();
	  // Markers sort by ascending priority, and markers without a priority (-1) go last.
	  markers.sort(new java.util.Comparator<LoopMarker>() 
	  { @Override public int compare(LoopMarker marker1,LoopMarker marker2) 
		{ if (marker1.getPriority() == marker2.getPriority())
		    return 0;
		  else if (marker1.getPriority() == -1)
		    return 1;
		  else if (marker2.getPriority() == -1)
		    return -1;
		  else
		    return Integer.compare(marker1.getPriority(),marker2.getPriority());
		}
	  });
	  int index = 0;
	  // `index` is a loop's position in the job, while `number` is the next loop number to hand
	  // out to markers without one.
	  short number = 1;
	  for (LoopMarker marker:markers)
	  { List<JobModuleNode> modules = marker.getNodes();
	    ModuleSorter.getInstance().sort(modules);
	    JobLoop loop = null;
        // A marker that already carries a loop number maps straight to that existing loop.
        if (marker.getNumber() != -1) 
        { loop = job.findLoop(marker.getNumber());
          loopHolder.lockLoop(loop);
        }
        else if (!modules.isEmpty())
	    { loop = modules.get(0).getLoop();
	      // Reuses the first module's current loop unless another marker has already claimed it,
	      // so no `JobLoop` serves two markers; otherwise a new loop is created.
	      if (loop == null || !loopHolder.lockLoop(loop))
	      { try
		    { loop = new JobLoop(job,(short) 0,index);
		      loopHolder.lockLoop(loop);
	        }
	        catch(JobException e) {}
          }
          while(loopHolder.isProcsLoop(number))  number++;
          // Numbers already used by PROCS loops are skipped. For example, with PROCS loops 1 and
          // 3, three unnumbered markers get 2, 4 and 5.
          loop.setNumber(number);
		  marker.setNumber(number);
		  number++;
	    }
	    // Modules are placed from position 0 in sorted order, with IF/THEN contents expanded
	    // inline.
	    assignModules(0,loop,modules);
	    // The loop is moved to the slot matching its priority rank.
	    job.changeLoopIndex(index,loop);
	    index++;
	  }
	  // Runs after every marker is placed, so loops left with no modules can be dropped. Marker
	  // numbers are final before `updateCallLoops` writes them into parameters.
	  removeEmptyLoops();
	  updateDuplis();
	  updateCallLoops();
	}
	/**
	 * Places each module at the running position and returns the position after the last one, so
	 * the caller can continue after nested blocks.
	 */
	private int assignModules(int index,JobLoop loop,List<JobModuleNode> nodes)
	{ for (JobModuleNode node:nodes)
	  { JobModule module = node.getModule();
	    assignModule(index,loop,module);
	    // An IF/THEN module takes one slot, and its IF branch, optional ELSE and ENDIF follow
	    // right behind it.
	    if (module instanceof JobIfthnModule)
	    { index++;
	      index = assignIfthnModule(index,loop,(JobIfthnModule) module);
	    }
	    else
	    { index++;
	    }
	  }
	  return index;
	}
	private int assignIfthnModule(int index, JobLoop loop, JobIfthnModule ifthn)
	{ List<JobModuleNode> nodes = new ArrayList<>();
	  // Branch contents are sorted the same way as loop contents and placed recursively, so nested
	  // IF/THEN blocks expand as well.
	  if (!ifthn.getIfModules().isEmpty())
	  { for(JobModule module:ifthn.getIfModules())
	    { nodes.add(JobModuleNode.getNode(module));
	    }
        ModuleSorter.getInstance().sort(nodes);
        index = assignModules(index,loop,ModuleSorter.getInstance().sort(nodes));
	  }
	  // The ELSE marker module is placed only when the ELSE branch has modules; otherwise any ELSE
	  // module left in the loop is removed.
	  if (!ifthn.getElseModules().isEmpty())
	  { JobModule elseModule = ifthn.getElseModule();
	    assignModule(index,loop,elseModule);
	    index++;
	    nodes.clear();
		for(JobModule module:ifthn.getElseModules())
		{ nodes.add(JobModuleNode.getNode(module));
	    }
        ModuleSorter.getInstance().sort(nodes);
        index = assignModules(index,loop,ModuleSorter.getInstance().sort(nodes));
	  }
	  else if (loop.getModules().contains(ifthn.getElseModule()))
	  { loop.removeModule(ifthn.getElseModule());
	  }
	  // ENDIF always closes the block, after the IF branch and after the ELSE branch when present.
	  assignModule(index,loop,ifthn.getEndifModule());
	  index++;
 	  return index;
	}
	private void assignModule(int index, JobLoop loop,JobModule module)
	{
		// A module already at the target position is left alone, which avoids a remove and
		// re-insert.
		if (loop == null || index == loop.getModules().indexOf(module)) return;
		// A module is detached from its current parent loop before insertion, so it is never
		// listed in two loops.
		if (module.getParent() != null)
		{
			((JobLoop) module.getParent()).removeModule(module);
		}
		loop.addModule(index,module);
	}
	private void updateDuplis()
	{
		for (JobModuleNode node:duplis.keySet())
		{
			List<JobModuleNode> nodes = duplis.get(node);
			// For a node fed by several DUPLI modules, every DUPLI except the last one recorded
			// gets NOX set. The last one gets NOX cleared, so only one copy stays active.
			for (int i=0;i<nodes.size()-1;i++)
			{
				setDupliNOX(nodes.get(i),true);
			}
			setDupliNOX(nodes.get(nodes.size()-1),false);
		}
	}
	private void updateCallLoops()
	{
		List<LoopMarker> markers = loopHolder.getMarkers();
// loop through loop call definitions and update values
		List<JobParCallLoop> connectedCallLoops = new ArrayList<>();
		for (LoopMarker marker:markers)
		{
			// `getCallLoop` first moves call loops recorded before their marker had a number, so
			// those are included here.
			List<JobBufferable> buffers = loopHolder.getCallLoop(marker);
			if (buffers == null)
			{ continue;
			}
			for (JobBufferable buffer:buffers)
			{
				JobParCallLoop callloop = buffer.getPostProcessingLoop();
				if (callloop == null)
				{ continue;
				}
				// The call-loop parameter is set to the final loop number of the marker it belongs
				// to.
				callloop.setValue(Short.toString(marker.getNumber()));
				connectedCallLoops.add(callloop);
			}
		}
// Loop through all modules to find any call loops that are missed or should not be updated
		for (JobModule module:modules)
		{	JobBufferIterator iterator = new JobBufferIterator(module);
	        for (JobBufferable buffer=iterator.next();buffer!=null;buffer=iterator.next())
	        {
	            // Only unconnected buffers are checked here; any call loop on them not handled
	            // above is reset to 0.
	            if (JobUtilities.hasCallLoop(buffer) && buffer.getOppositeBuffers().isEmpty())
	            {
	                JobParCallLoop callloop = buffer.getPostProcessingLoop();
	                if (callloop != null && !connectedCallLoops.contains(callloop))
	                { callloop.setValue("0");
	                }
	            }
	        }
	        // Call loops inside IF/THEN blocks are reset to 0 whether connected or not.
	        if (module instanceof JobIfthnModule)
	        { updateCallLoops((JobIfthnModule) module);
	        }
        }
	}
	private void updateCallLoops(JobIfthnModule ifthn)
	{
		// Recurses through nested IF/THEN blocks in both branches, clearing every call loop found.
		for(JobModule module:ifthn.getIfModules())
		{
			JobBufferIterator iterator = new JobBufferIterator(module);
			for (JobBufferable buffer=iterator.next();buffer!=null;buffer=iterator.next())
			{
				JobParCallLoop callloop = buffer.getPostProcessingLoop();
				if (callloop == null)
				{ continue;
				}
				callloop.setValue("0");
			}
	        if (module instanceof JobIfthnModule)
	        { updateCallLoops((JobIfthnModule) module);
	        }
		}
		for(JobModule module:ifthn.getElseModules())
		{
			JobBufferIterator iterator = new JobBufferIterator(module);
			for (JobBufferable buffer=iterator.next();buffer!=null;buffer=iterator.next())
			{
				JobParCallLoop callloop = buffer.getPostProcessingLoop();
				if (callloop == null)
				{ continue;
				}
				callloop.setValue("0");
			}
	        if (module instanceof JobIfthnModule)
	        { updateCallLoops((JobIfthnModule) module);
	        }
		}
	}
	private void removeEmptyLoops()
	{
	    List<JobLoop> loops = job.getLoops();
	    int index = 0;
	    // The index advances only when no loop was removed, because removal shifts the next loop
	    // into the current slot.
	    while(index<loops.size())
	    { JobLoop loop = loops.get(index);
	    	// loop number 0 is never removed
	    	if (loop.getNumber() != 0 && loop.isEmpty()) 
	        { job.removeLoop(loop);
	    	  // The list is fetched again after each removal so the loop reads the job's current
	    	  // loops.
	    	  loops = job.getLoops();
	        }
	    	else
	    	{ index++;
	    	}
	    }
	}
	/**
	 * Check to see if node has a loop input. If it does return node. Otherwise scan through input buffers for one without look
	 * @param start
	 */
	private JobModuleNode findInputNode(JobModuleNode start)
	{ if (start.isFirst())
	  return(start);
	  // Stays true only if every upstream node feeds `start` through a call loop, or if `start`
	  // has no upstream nodes; then `start` itself opens the loop.
	  boolean callloop = true;
	  List<JobModuleNode> prevs = start.getPrev();
	  for (JobModuleNode prev:prevs)
	  { callloop = false;  
		// Checks the buffers on `start` that receive from `prev`; the local `hasCallLoop` ignores
		// call loops on modules inside IF/THEN blocks.
		for (JobBufferable buffer:prev.getBuffer(start).getOppositeBuffers())
	    { if (hasCallLoop(buffer))  
		  { callloop = true;
			break;
		  }  
	    }
	    if (!callloop) break;  // if no inputs with call loops found
	  }
	  if (callloop) return(start); // all inputs are call loops
	  List<JobModuleNode> temp = new ArrayList<>();
	  // Otherwise walks upstream and collects first nodes that belong to no PROCS loop, since
	  // those loops already have their own roots.
	  NodeIterator iterator    = new NodeIterator(start,NodeIterator.Type.INPUT);
	  for(;;)
	  { JobModuleNode next = iterator.getNode();
	    if (next == null) break;
	    // is next a start node AND is it not part of an existing and recognized loop (loopNumber set when loops were created from PROCS code)
	    if (next.isFirst() && next.getLoopNumber() == -1 && (next.getLoop() == null || !loopHolder.isProcsLoop(next.getLoop().getNumber())))
	    { temp.add(next);
	    }
	  }
	  // Null means no usable entry node exists, and the caller skips this loop.
	  if (temp.isEmpty())
	  { return null;
	  }
	  // The lowest candidate by loop number, then Y, then X is used as the entry node.
	  temp.sort(comparator);
	  return temp.get(0);
	}	
 	private void setDupliNOX(JobModuleNode node,boolean nox)
	{
// node is modified to indicate NOX
		List<JobGroup> groups = node.getModule().getGroups();
		for (JobGroup group:groups)
		{
			// Stops at the first group that holds a NOX checkbox, so at most one parameter per
			// module is changed.
			if (setDupliNOX(group,nox)) return;
		}
	}
	private boolean setDupliNOX(JobGroup group,boolean nox)
	{
		List<JobOccurence> occurences = group.getOccurences();
		for (JobOccurence occurence:occurences)
		{
			if (setDupliNOX(occurence,nox)) return true;
		}
		return false;
	}
	private boolean setDupliNOX(JobOccurence occurence,boolean nox)
	{
		List<JobValue> parameters = occurence.getChildren();
		for (JobValue parameter:parameters)
		{
			if (!(parameter.getDtObject() instanceof DtParCheckBox)) continue;
			List<DtGSLCode> codes = parameter.getDtObject().getCodes();
			// A checkbox counts as the NOX flag when its only code is NOX, with or without a
			// trailing comma; "1" sets it and an empty string clears it.
			if (codes.size()==1 && (codes.get(0).getValue().equals("NOX") || codes.get(0).getValue().equals("NOX,")))
			{
				((JobParameter) parameter).setValue(nox?"1":"");
				return true;
			}
		}
		return false;
	}
	private boolean hasCallLoop(JobBufferable buffer)
	{ if (buffer.getPostProcessingLoop() == null) return false;
	  if (buffer.getOwner().getIfthnParent() != null) return false;
	  return true;
	}

	/**
	 * Class to Track Loops and other temp data into and out of loops
	 */
	private static class LoopHolder
	{
		/**
		 * Loop numbers defined in PROCS; new loops never take these numbers.
		 */
		private final List<Short> procsLoop = new ArrayList<>();
		/**
		 * Keyed by marker id, so each marker is stored once however many nodes share it.
		 */
		private final Map<Short,LoopMarker> markers  = new HashMap<>();
		private final Map<LoopMarker,List<JobBufferable>> callLoop = new HashMap<>();
		/**
		 * Call loops recorded while their node's marker had no loop number yet; they wait here
		 * until `defineCallLoop` can file them under a numbered marker.
		 */
		private final Map<JobModuleNode,List<JobBufferable>> undefinedCallLoop = new HashMap<>();
		/**
		 * Loops already claimed by a marker during `assignLoops`.
		 */
		private final List<JobLoop> locked     = new ArrayList<>();
		
		boolean isProcsLoop(Short number)      { return (procsLoop.contains(number));}
		/**
		 * Returns a new list, so callers can sort it without changing the map.
		 */
		List<LoopMarker> getMarkers()          { List<LoopMarker> list = new ArrayList<>(); for (Short marker:markers.keySet()) list.add(markers.get(marker)); return list;}
		List<JobBufferable> getCallLoop(LoopMarker marker)
        { defineCallLoop();
          return callLoop.get(marker);
        }	
		void addProcsLoop(JobLoop loop)        
		{ if (!procsLoop.contains(loop.getNumber())) procsLoop.add(loop.getNumber()); 
		}
		void addMarker(JobModuleNode node)
		{ LoopMarker marker = node.getMarker();
		  if (marker == null) return;
		  marker.add(node);
		  // The first node added under a marker id registers the marker; later nodes only join its
		  // node list.
		  if (!markers.containsKey(marker.getMarker()))
		  { markers.put(marker.getMarker(),marker);
		  }
		}

		void addCallLoop(JobModuleNode node,JobBufferable buffer)    
		{  
			LoopMarker marker = node.getMarker();
		    // A call loop for a node without a numbered marker is parked per node instead of per
		    // marker.
		    if (marker == null || marker.getNumber() == -1)
		    { addUndefinedCallLoop(node,buffer);
		    }
		    else
		    { List<JobBufferable> buffers = callLoop.get(marker);
              if (buffers == null)
		      { buffers = new ArrayList<>();
		        buffers.add(buffer);
                callLoop.put(marker,buffers);
		      }
		      else if (!buffers.contains(buffer))
		      { buffers.add(buffer);	
		      }
		    }
		}
		/**
		 * Keeps buffers per node without duplicates.
		 */
		void addUndefinedCallLoop(JobModuleNode node,JobBufferable buffer)    
		{  List<JobBufferable> buffers = undefinedCallLoop.get(node);
           if (buffers == null)
           { buffers = new ArrayList<>();
             buffers.add(buffer);
             undefinedCallLoop.put(node,buffers);
           }
           else if (!buffers.contains(buffer))
           { buffers.add(buffer);	
           }
		}
		
		void setLoopPriority(short marker,int priority)
		{ LoopMarker loopMarker = markers.get(marker);
		  if (loopMarker != null)
		  { loopMarker.setPriority(priority);
		  }
		}
		void defineCallLoop()
		{
			// Files each pending node's buffers under its marker through `addCallLoop`; nodes
			// without a marker stay pending.
			if (undefinedCallLoop.isEmpty()) return;
			List<JobModuleNode> toRemove = new ArrayList<>();
			for (JobModuleNode node:undefinedCallLoop.keySet())
			{
				LoopMarker marker = node.getMarker();
				if (marker == null) 
				{
					continue;
				}
				for (JobBufferable buffer:undefinedCallLoop.get(node))
				{ addCallLoop(node,buffer);
				}
				toRemove.remove(node);
			}
			for (JobModuleNode node:toRemove)
			{ undefinedCallLoop.remove(node);	
			}
		}
		/**
		 * Pending records are searched before numbered ones. Two buffers match when they are the
		 * same buffer or share the same `JobParCallLoop` object.
		 */
		LoopMarker findLoopUsedMarker(JobBufferable buffer)
		{
			for (JobModuleNode node:undefinedCallLoop.keySet())
			{
				LoopMarker marker = node.getMarker();
				if (marker == null) 
				{ continue;
				}
				for (JobBufferable clbuffer:undefinedCallLoop.get(node))
				{ if (clbuffer == buffer || shareSameCallLoop(clbuffer,buffer))
				  { return marker;
				  }
				}
			}
			for (LoopMarker marker:callLoop.keySet())
			{
				for (JobBufferable clbuffer:callLoop.get(marker))
                { if (clbuffer == buffer || shareSameCallLoop(clbuffer,buffer))
                  { return marker;
                  }
                }
		    }
			return null;
		}
		boolean shareSameCallLoop(JobBufferable b1,JobBufferable b2)
		{
	      // Both buffers must carry a call loop, and the same `JobParCallLoop` instance, not just
	      // an equal value.
	      return JobUtilities.hasCallLoop(b1) && JobUtilities.hasCallLoop(b2)
	          && b1.getPostProcessingLoop()==b2.getPostProcessingLoop();
		}
		/**
		 * Returns false when the loop is already claimed, which tells `assignLoops` to make a new
		 * loop.
		 */
		boolean lockLoop(JobLoop loop)
		{ if (locked.contains(loop)) return false;
		  locked.add(loop);
		  return true;
		}
	}
	private static class Comparator implements java.util.Comparator<JobModuleNode>
	{
      @Override
      public int compare(JobModuleNode node1,JobModuleNode node2) 
      {
        JobModule module1 = node1.getModule();
        JobLoop loop1     = module1.getLoop();
        JobModule module2 = node2.getModule();
        JobLoop loop2     = module2.getLoop();
      
        // Order by loop first
        if (loop1 != null && loop2 != null)
        { int c = Short.compare(loop1.getNumber(),loop2.getNumber());
          if (c != 0) return c;
        }
        // Order by Y position
        int c = module1.getY().compareTo(module2.getY());
        if (c != 0) return c;
        // Then by X position
        return module1.getX().compareTo(module2.getX());
      }
	};

	private class Selection
	{ private List<JobModule> modules = null;
	
	  /**
	   * Only runs when a job is set; the captured list is kept until `resore`.
	   */
	  void save()
	  { if (job != null)
	    { modules = JobUtilities.getSelectedModules(job);
	    }
	  }
	  /**
	   * Reapplies the saved selection once and then drops it, so a second call does nothing.
	   */
	  void resore()
	  { if (job == null || modules == null) return;
	    job.setSelectedModules(modules);
	    modules = null;
	  }
	}
}
