/*
 * Declares one callback, refreshLayout, which is passed an int array called cols.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

public interface JSRefreshableLayout
{
	void refreshLayout(int[] cols);
}
