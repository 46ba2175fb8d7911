/*
 * Stand-in for the maker's NetServer library (com.milavik.awd.ns2.jobManager.ke.keTaskBase), which
 * no registry serves. Written for this project from its callers: the base of a task that the
 * NetServer stand-in (nsLoader) runs.
 */
package com.milavik.awd.ns2.jobManager.ke;

import com.milavik.awd.ns2.TraceFlag;
import com.milavik.awd.util.awdError;
import com.milavik.awd.util.whiteboard.wbDataset;

public abstract class keTaskBase
{
	private String taskName;
	private wbDataset configData;

	/** Runs the task on the whiteboard; 0 is success. */
	public abstract int execute(wbDataset wb, TraceFlag trace) throws awdError;

	/** Called by the NetServer when it loads the job table. */
	public void setTaskInfo(String taskName, wbDataset configData)
	{
		this.taskName = taskName;
		this.configData = configData;
	}

	/** The task's configuration data from the job table, or null when it gives none. */
	public wbDataset getConfigData()
	{
		return configData;
	}

	public String getTaskName()
	{
		return taskName;
	}
}
