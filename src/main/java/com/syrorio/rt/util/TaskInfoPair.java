/*
 * Carries a task and its info object together, so the manager hands both to a worker in one
 * return.
 */
package com.syrorio.rt.util;

class TaskInfoPair
{
    private ThreadTeamTask m_task;
    private ThreadTeamInfo m_info;

    public TaskInfoPair( ThreadTeamTask task, ThreadTeamInfo info )
    {
        m_task = task;
        m_info = info;
    }

    public ThreadTeamInfo getInfo()
    {
        return m_info;
    }

    public ThreadTeamTask getTask()
    {
        return m_task;
    }
}
