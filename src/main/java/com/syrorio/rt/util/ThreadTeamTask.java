package com.syrorio.rt.util;

/**
 * Work that a ThreadTeamManager's threads run, once per queued ThreadTeamInfo.
 */
public interface ThreadTeamTask
{
	void doTask(ThreadTeamInfo info) throws Exception;

	String getTaskName(ThreadTeamInfo info);
}
