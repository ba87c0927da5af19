package ru.telbeza.cluster.xjob.jsTextVisual.margin;

import java.util.List;

import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobSwitch;

/**
 * Interface for provider of switch points on margin
 */

public interface JSSwitchPoint
{
	boolean isSwitchable();
	boolean isSwitched();
	List<JobSwitch> getSwitches();
	JobModule getOwner();
}
