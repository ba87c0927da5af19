/*
 * Callback that JSTextBrowseButton calls through browse() when its button is clicked.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

public interface JSBrowser
{
	void browse();
}
