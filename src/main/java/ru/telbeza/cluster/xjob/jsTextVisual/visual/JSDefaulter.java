/*
 * Declares one no-argument callback, defau1t(), that returns nothing.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

public interface JSDefaulter
{
	void defau1t();
}
