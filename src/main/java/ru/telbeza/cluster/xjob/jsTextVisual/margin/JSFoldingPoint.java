package ru.telbeza.cluster.xjob.jsTextVisual.margin;

/**
 * Interface for provider of folding points on margin
 */

public interface JSFoldingPoint
{
	boolean isUnfoldable();
	boolean isUnfolded();
	void toggleFolded();
}
