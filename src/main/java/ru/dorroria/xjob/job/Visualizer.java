package ru.dorroria.xjob.job;

/**
 * Visualizer combining job and job value visualization
 * 
 */
public interface Visualizer extends JobVisualizer, JobValueVisualizer {	
	
}
