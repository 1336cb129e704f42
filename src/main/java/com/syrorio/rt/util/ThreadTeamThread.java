package com.syrorio.rt.util;

public class ThreadTeamThread extends Thread
{

    private ThreadTeamManager m_manager;
    private boolean m_shutdown = false;
    private boolean m_idle = false;
    private boolean m_notifyPending = false;
    private boolean m_debug = false;
    private int m_taskCount;

    public ThreadTeamThread( ThreadTeamManager manager )
    {
        m_manager = manager;
    }

    /**
     * If the thread is not waiting yet, this notify reaches no one. The pending flag then makes
     * the next empty-queue check poll again instead of waiting, so the new task is not left
     * unnoticed.
     */
    synchronized void checkForNewTasks()
    {
        // The manager is telling this thread that there is work to do.
        notify();
        // we only want to set the flag if it isn't already
        // idle. (the manager's synchronization makes state deterministic --
        // if the thread has not yet set the m_idle flag, it has not yet
        // looked in the work queue.)

        if( !m_idle )
            m_notifyPending = true;
    }

    /**
     * A task's exception is handed to the manager and the thread moves on; the task still counts
     * as processed.
     */
    private final void doTaskInternal( TaskInfoPair tfp )
    {
        ThreadTeamTask tti = tfp.getTask();
        ThreadTeamInfo tfi = tfp.getInfo();

        if( m_debug )
            debugPrint( getThreadName() + ": Beginning task " + tti.getTaskName( tfi ) );
        try
        {
            tti.doTask( tfi );
        }
        catch( Exception ex )
        {
            m_manager.registerException( ex );
        }
        m_taskCount++;
        if( m_debug )
            debugPrint( getThreadName() + ": Completed task " + tti.getTaskName( tfi ) );
    }

    private void debugPrint( String s )
    {
        System.out.println( s ); //NOCHECK
    }

    private String getThreadName()
    {
        return Thread.currentThread().getName();
    }

    synchronized boolean isIdle()
    {
        return m_idle;
    }

    /**
     * Polls the manager for work and waits only when the queue is empty with no nudge pending. Any
     * wake-up, including an interrupt or a shutdown, just goes back to the loop test. m_shutdown
     * is checked only between tasks, so a running task is always finished first.
     */
    public void run()
    {

        while( !m_shutdown )
        {

            TaskInfoPair tfp = m_manager.getTaskInfoPair();
            if( tfp == null )
            { // no more tasks for the moment.
                synchronized( this )
                {
                    if( m_notifyPending || m_shutdown )
                    {
                        m_notifyPending = false;
                        continue;
                    }
                    else
                    {
                        try
                        {
                            if( m_debug )
                                debugPrint( getThreadName() + ": No tasks to do. Waiting..." );
                            m_idle = true;
                            wait();
                            m_idle = false;
                            if( m_debug )
                                debugPrint( getThreadName() + ": Waking up..." );
                        }
                        catch( InterruptedException e )
                        {
                            m_idle = false;
                            if( m_debug )
                                debugPrint( getThreadName() + ": Waking up..." );
                        }
                    }
                } // end sync
            } // end if no tasks
            else
                doTaskInternal( tfp );
        }
        if( m_debug )
            debugPrint( getThreadName() + ": Shutting down. We processed " + m_taskCount + " tasks." );
    }

    void setDebug( boolean val )
    {
        m_debug = val;
    }

    synchronized void shutdown()
    {
        m_shutdown = true;
        notify();
    }
}
