package ru.telbeza.cluster.xjob.jsTextVisual.margin;

/**
 * Interface for provider of information marks on margin
 */

public interface JSInformationProvider
{
	boolean hasError();
	boolean hasWarning();
	boolean hasComment();
	/** Patch status of the line ("OK", "OBS", "BAD") or null */
	String getStatus();
	/** Text shown as the tooltip of the mark */
	String getMessage();
}
