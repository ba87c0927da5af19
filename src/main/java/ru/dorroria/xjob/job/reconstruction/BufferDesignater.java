/*
 * Assigns two-letter names to the buffers of a job model and spreads each name to the buffers
 * linked to it. nameBuffers walks every visible module twice, naming unlocked input buffers first
 * and then unlocked output buffers. For each one, defineName picks either the loop's own name,
 * used once per loop as tracked in loopMap, or the next free common name from generateName,
 * starting at "AA". renameBuffer sets the value, locks the buffer and recurses through linked
 * buffers, so the lock flag both ends the recursion and keeps later passes from renaming the
 * buffer. Each entry point forces the manager lock on while it works and then restores the
 * previous lock value.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobIfthnModule;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.main.XjobPropertyType;

/**
 * Utility for job model buffer name designation
 */
public class BufferDesignater
{
	//---------------------------------------------------------------------
	private static final int ZERO = 0, ONE = 1, MANY = 2;
	/**
	 * Marks that getLoopsCount has not yet seen any loop number.
	 */
	private static final short UNDEFINED_LOOP = 100;	
	private static BufferDesignater instance = null;
	
	/**
	 * Holds one entry per job loop, rebuilt by each nameBuffers call; an entry records whether
	 * that loop's own name has already been given out.
	 */
	private final Map<JobLoop, LoopBufferData> loopMap = new HashMap<>();
	private Job job;
	
	/** For generating of next alphabetization name as AO, AP, AQ... */
	private String startCommonName = "AA";
	//---------------------------------------------------------------------
	
	
	public static BufferDesignater getInstance() {
		if( instance == null ) {
			instance = new BufferDesignater();
		}
		
		return instance;
	}

	
	/**
	 * Rename buffer <code>buffer</code> with all dependent (opposite) buffers
	 */
	public static void renameBufferWithDependent( JobBufferable buffer, String name) {
		Job job = buffer.getOwner().getJob();
		if(job == null) {
			return;
		}
		
		// The manager lock is forced on for the rename and then set back to its earlier value, so
		// a caller that already held the lock keeps it.
		JobUtilities.resetTempData(job, false);
		
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);
		
		renameBuffer( buffer, name );
		
		job.getManager().setLock(oldLock);
	}
	
	
	/**
	 * Replaces all "++" buffers with definite names, generated starting from "AA"
	 * @param job - job module
	 */
	public static void replacePlusPlus(Job job) {
		if(job == null){			
			return;
		}
		JobUtilities.resetTempData(job, false);
		
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);
		
		// Restarts the job's generator, so the "++" buffers are numbered afresh from "AA" on every
		// call.
		job.setFirstGeneratedName("AA");
		for(JobLoop loop : job.getLoops()){
			for(JobModule module : loop.getModules() ) {
				JobBufferIterator bi = new JobBufferIterator(module);
				JobBufferable b = bi.next();
				while( b != null ){
					// A buffer that was renamed by propagation from an earlier "++" buffer no
					// longer reads "++", so it is skipped.
					if( b.getValue().equals("++") ){
						renameBuffer( b, job.generateNewNameOfBuffer(false) );
					} 
					b = bi.next();
				}
			}
		}
		
		job.getManager().setLock(oldLock);
	}
	
	
	/**
	 * Give common buffer names to jobs buffers
	 * @param job project job module
	 */
	public void nameBuffers(Job job) {
		this.job = job;
		startCommonName = "AA";
		JobUtilities.resetTempData(job, false);
		
		boolean oldLock = job.getManager().getLock();
		job.getManager().setLock(true);
		
		loopMap.clear();

		// creating map of loops to avoid multiple checking for have named buffers 
		final Iterator<JobLoop> ili = job.getLoops().iterator();		
		while( ili.hasNext() ) {
			JobLoop loop = ili.next();
			loopMap.put( loop, new LoopBufferData() );
		}

		// two passes for naming input buffers and output buffers
		for(int t = 0; t < 2; t++) {
			DtParAuxBuffer.BufferType type = 
				t == 0 ? DtParAuxBuffer.BufferType.INPUT : DtParAuxBuffer.BufferType.OUTPUT;

			Iterator<JobLoop> il = job.getLoops().iterator();
			while(il.hasNext()) {
				JobLoop loop = il.next();
				Iterator<JobModule> im = loop.getModules().iterator();
			
				while(im.hasNext()) {
					JobModule module = im.next();
					if( !JobUtilities.isVisible(module) ) continue;
					JobBufferIterator bi = new JobBufferIterator(module);
					JobBufferable buffer = bi.next();
					
					while( buffer != null ) {
						// Locked buffers already carry a name set in this run, for example by
						// propagation, and are left as they are.
						if( !buffer.getData().lock ) {
							if( buffer.getType() == type ) {
								defineName(  buffer );
							}
						}
						buffer = bi.next();
					}
				}
			}
		}
		// If the property is absent, the null Boolean throws on unboxing; the exception is caught
		// and the refresh is skipped.
		try{
			if( (Boolean) job.getModel().getProperty(XjobPropertyType.UseEqualsPlusBuffers) ) {
				job.refreshBuffers( true );
			}
		}catch(NullPointerException ex){}	
		
		
		job.getManager().setLock(oldLock);
	}
	
	
	private static void renameBuffer(JobBufferable buffer, String name) {
		buffer.setValue(name);
		buffer.getData().lock = true;
		JobModule owner = buffer.getOwner();
		
		// An ENDIF shares one name with its input, output and first auxiliary buffer, and with all
		// opposite buffers except the pseudo buffer of its IF parent.
		if( owner.getName().equals("ENDIF") ) {
			if( !owner.getInput().getData().lock ) {
				renameBuffer(owner.getInput(), name);
			}
			if( !owner.getOutput().getData().lock ) {
				renameBuffer(owner.getOutput(), name);
			}
			if( !owner.getAuxiliaryBuffers().get(0).getData().lock ) {
				renameBuffer((JobBufferable) owner.getAuxiliaryBuffers().get(0), name);
			}
			
			for( JobBufferable oppositeBuffer : buffer.getOppositeBuffers() ) {
				if(	!oppositeBuffer.getData().lock && oppositeBuffer != owner.getIfthnParent().getPseudoBuffer()) {
					renameBuffer(oppositeBuffer, name);
				}
			}
		}
		else if( JobUtilities.isCompoundIfthn(owner) ){
			JobIfthnModule ifthn = (JobIfthnModule) owner;

			if( !ifthn.getInput().getData().lock ) {
				renameBuffer(ifthn.getInput(), name);
			}
			if( !ifthn.getOutput().getData().lock ) {
				renameBuffer(ifthn.getOutput(), name);
			}
			if( !ifthn.getPseudoBuffer().getData().lock ) {
				renameBuffer(ifthn.getPseudoBuffer(), name);
			}
			
			JobBufferable endifAux = (JobBufferable) ifthn.getEndifModule().getAuxiliaryBuffers().get(0);
			for( JobBufferable oppositeBuffer : buffer.getOppositeBuffers() ) {
				if(	!oppositeBuffer.getData().lock && oppositeBuffer != endifAux  ) {
					renameBuffer(oppositeBuffer, name);
				}
			}
		}
		else {
			// An active module with the option hasBuffers(1) stops the name here. Otherwise an
			// output passes its name to the module input, and a non-auxiliary input passes its
			// name to the module output.
			if( !owner.isCommentedOut() && owner.getDtOption().hasBuffers(1) ) {
				// moving into the module in transit mode:
			}
			else{
				if( buffer.getType() == DtParAuxBuffer.BufferType.OUTPUT ) {
					if( !owner.getInput().getData().lock ) {
						renameBuffer(owner.getInput(), name);
					}
				}
				else {
					if( !(buffer instanceof JobAuxBuffer) ) {						
						if( !owner.getOutput().getData().lock ) {
							renameBuffer(owner.getOutput(), name);
						}
					}
				}
			}

			for( JobBufferable oppositeBuffer : buffer.getOppositeBuffers() ) {
				if(	!oppositeBuffer.getData().lock ) {
					renameBuffer(oppositeBuffer, name);
				}			
			}
		}
	}
	
	
	/**
	 * If the data reaches readers in exactly one loop, the input buffer in that loop receives the
	 * name, and the first such buffer gets the loop's own name; any other case takes a common
	 * name.
	 */
	private void defineName(JobBufferable buffer) {
		int inputBufferLoopsCount = getLoopsCount(DtParAuxBuffer.BufferType.INPUT, buffer);
		
		if( inputBufferLoopsCount != ONE ) {
			renameBuffer(buffer, generateName(null) );
		}
		else {
			if( buffer.getType() != DtParAuxBuffer.BufferType.INPUT ) {
				// An output counted as ONE has at least one opposite, so get(0) picks the reading
				// input, whose parent loop then supplies the name.
				buffer = buffer.getOppositeBuffers().get(0);
			}
			JobLoop l = (JobLoop) buffer.getOwner().getParent();		
			renameBuffer(buffer, generateName( l ));
		}	
	}
	
	
	/**
	 * An input with no opposites counts as ONE. An input with opposites is replaced by its first
	 * opposite, the writing output. The output's readers are then counted: none is ZERO, one is
	 * ONE, and several are ONE only if all share a loop number. For example, readers in loops 3
	 * and 5 give MANY.
	 */
	private int getLoopsCount(DtParAuxBuffer.BufferType type, JobBufferable buffer) {
		if( buffer.getType() == type ) {
			if( buffer.getOppositeBuffers().isEmpty() ){
				return ONE;
			}
			
			buffer = buffer.getOppositeBuffers().get(0);
		}
		
		if( buffer.getOppositeBuffers().size() == 0 ) {
			return ZERO;
		}
		else if( buffer.getOppositeBuffers().size() == 1 ) {
			return ONE;
		}

		short loopNumber = UNDEFINED_LOOP;
		
		Iterator<JobBufferable> i = buffer.getOppositeBuffers().iterator();
		while( i.hasNext() ) {
			JobBufferable opstBuffer = i.next();
			
			JobLoop loop = (JobLoop) opstBuffer.getOwner().getParent();

			if( loop.getNumber() != loopNumber ) {
				if( loopNumber == UNDEFINED_LOOP ) {
					loopNumber = loop.getNumber();
				}
				else {
					return MANY;
				}
			}
		}
		
		return ONE;
	}
	
	
	/**
	 * A null loop requests a common name: pairs are tried in order from startCommonName, for
	 * example AY, AZ, BA, and the first pair that isBufferInJob does not report is returned. The
	 * search stops at "ZZ" and returns "ZZ" even when that pair is taken.
	 */
	public String generateName(JobLoop l) {
		String name = null;
		if( l == null ) {
			char ch1 = startCommonName.charAt(0),		// First char of common buffer 
					ch2 = startCommonName.charAt(1);	// Second char of common buffer 
			
			while( name == null ) {
				boolean found = isBufferInJob(ch1, ch2);
				
				if( found == false ) {
					name = ch1 + Character.toString(ch2);
				}

				if( ch2 == 'Z') {
					if( ch1 == 'Z') {
						name = "ZZ";
					}
					else {
						ch1++;
						ch2 = 'A';
					}
				}
				else {
					ch2++;
				}
				
				//save next generated name:
				startCommonName = ch1 + Character.toString(ch2);
			}
			
			return name;
		}
		else {			
			// A loop hands out its own name only once; later buffers in the same loop fall back to
			// common names.
			LoopBufferData lbd = loopMap.get(l);
			
			if( lbd.loopNamedBuffer == true ) {
				return generateName( null );
			}
			else {
				lbd.loopNamedBuffer = true;
				return JobUtilities.getBufferName(l);
			}
		}
	}
	
	
	/**
	 * Check is buffer with definite name in this job 
	 * @param ch1 first character of two
	 * @param ch2 second character of two
	 * @return true if buffer found
	 */
	private boolean isBufferInJob(char ch1, char ch2) {
		// Only loops with a nonzero number that are missing from loopMap are searched. Buffer
		// values of exactly two characters are compared, and values reading "TO REMOVE" are
		// ignored.
		for(int lp=0; lp < job.getLoops().size(); lp++){
			JobLoop loop = job.getLoops().get(lp);
			
			if( loop.getNumber() == 0 ) continue;
			if( loopMap.containsKey(loop) ) continue;
			
			for(int m=0; m < loop.getModules().size(); m++){
				JobModule module = loop.getModules().get(m);
				
				JobBufferIterator bi = new JobBufferIterator(module);
				JobBufferable buffer = bi.next();
				while( buffer != null ){
					String name = buffer.getValue();
					if( Objects.equals(name, "TO REMOVE") == false
							&& name.length() == 2 && name.charAt(1) == ch2 && name.charAt(0) == ch1 ){
						return true;
					}
					buffer = bi.next();
				}
			}
		}
		
		return false;
	}
}
