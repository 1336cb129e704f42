/*
 * Runs queued tasks on up to m_maxThreads worker threads. addTask queues a task with its info and
 * either wakes an idle worker or starts a new one. Workers take pairs in FIFO order through
 * getTaskInfoPair and report failures through registerException. waitForCompletion blocks until
 * the queue is empty, or in stop mode until the first exception, then shuts down and joins every
 * worker, after which reset is required before the manager is used again.
 */
package com.syrorio.rt.util;

import java.util.ArrayList;
import java.util.List;

public class ThreadTeamManager
{
    /**
     * m_tasks and m_infos are parallel lists: the entries at the same index belong together and
     * are added and removed as a pair.
     */
    private List m_tasks;
    private List m_infos;
    private List m_threads;
    private boolean m_shutdown = false;
    final static int DEFAULT_MAX_THREADS = 2;
    private int m_maxThreads = DEFAULT_MAX_THREADS;
    /**
     * Two mode values select between keeping only the first exception and keeping every exception.
     */
    public static final int STOP_ON_FIRST_EXCEPTION = 0;
    public static final int COLLECT_ALL_EXCEPTIONS = 1;
    private int m_mode = STOP_ON_FIRST_EXCEPTION;
    private Exception m_exception; // Used in STOP_ON_FIRST_EXCEPTION mode.
    private List m_exceptionList; // Used in COLLECT_ALL_EXCEPTIONS mode.
    private boolean m_debug = false;

    /**
     * mode should be either STOP_ON_FIRST_EXCEPTION or COLLECT_ALL_EXCEPTIONS.
     */
    public ThreadTeamManager( int mode )
    {
        m_mode = mode;
        m_tasks = new ArrayList();
        m_infos = new ArrayList();
        m_threads = new ArrayList();
        m_exceptionList = new ArrayList();
        m_maxThreads = DEFAULT_MAX_THREADS;
    }

    /**
     * mode should be either STOP_ON_FIRST_EXCEPTION or COLLECT_ALL_EXCEPTIONS.
     */
    public ThreadTeamManager( int mode, int maxThreads )
    {
        m_mode = mode;
        m_tasks = new ArrayList();
        m_infos = new ArrayList();
        m_threads = new ArrayList();
        m_exceptionList = new ArrayList();
        m_maxThreads = maxThreads;
    }

    /**
     * Only the first idle worker is told about new work. With no idle worker and the pool already
     * full, the task stays queued until a busy worker asks for more.
     */
    public synchronized void addTask( ThreadTeamTask task, ThreadTeamInfo info )
    {
        if( m_shutdown )
            throw new IllegalStateException();
        m_tasks.add( task );
        m_infos.add( info );

        // Now see if a thread is idle, if so, notify it. Otherwise spawn
        // a new thread until we reach m_maxThreads.
        int s = m_threads.size();
        for( int i = 0; i < s; i++ )
        {
            ThreadTeamThread t = ( ThreadTeamThread )m_threads.get( i );
            if( t.isIdle() )
            {
                t.checkForNewTasks();
                return;
            }
        }
        if( m_threads.size() < m_maxThreads )
        {
            ThreadTeamThread t = new ThreadTeamThread( this );
            t.setDebug( m_debug );
            m_threads.add( t );
            t.start();
        }
    }

    private void debugPrint( String s )
    {
        System.out.println( s ); //NOCHECK
    }

    public List getExceptionList()
    {
        if( m_mode != COLLECT_ALL_EXCEPTIONS )
            throw new IllegalStateException( "Manager was created in single-exception mode" );
        return m_exceptionList;
    }

    public Exception getFirstException()
    {
        if( m_mode != STOP_ON_FIRST_EXCEPTION )
            throw new IllegalStateException( "Manager was created in multi-exception mode" );
        return m_exception;
    }

    public synchronized TaskInfoPair getTaskInfoPair()
    {
        if( m_shutdown )
            throw new IllegalStateException();
        if( m_tasks.isEmpty() )
            return null;
        // Removing from index 0 of both lists gives first-in, first-out order and keeps the pairs
        // aligned.
        ThreadTeamTask tti = ( ThreadTeamTask )m_tasks.remove( 0 );
        ThreadTeamInfo tfi = ( ThreadTeamInfo )m_infos.remove( 0 );
        // Wakes waitForCompletion so it checks the queue again.
        notify();
        return new TaskInfoPair( tti, tfi );
    }

    public synchronized boolean hasMoreTasks()
    {
        if( m_shutdown )
            throw new IllegalStateException();
        return !m_tasks.isEmpty();
    }

    /**
     * Stop mode keeps only the first exception and wakes the waiter; collect mode appends every
     * exception.
     */
    public synchronized void registerException( Exception ex )
    {
        // Called if a client's doTask() call throws an exception.
        if( m_mode == STOP_ON_FIRST_EXCEPTION )
        {
            if( m_exception == null )
            {
                m_exception = ex;
                notify();
            }
        }
        else
        {
            m_exceptionList.add( ex );
        }
    }

    /**
     * Allowed only after waitForCompletion has shut down the pool; the old thread list is dropped.
     */
    public void reset()
    {
        if( !m_shutdown )
            throw new IllegalStateException();
        m_tasks = new ArrayList();
        m_infos = new ArrayList();
        m_threads = new ArrayList();
        m_exception = null;
        m_exceptionList = new ArrayList();
        m_shutdown = false;
    }

    public void setDebug( boolean newVal )
    {
        m_debug = newVal;
    }

    /**
     * The wait loop ends when the queue is empty, or in stop mode once an exception is recorded,
     * and interrupts are ignored. Workers are then signalled and joined, so any task already
     * started has finished when this returns.
     */
    public void waitForCompletion()
    {
        if( m_shutdown )
            throw new IllegalStateException();
        if( m_debug )
            debugPrint( "ThreadTeamManager: In waitForCompletion()" );
        synchronized( this )
        {
            // Calling hasMoreTasks here is safe because the monitor is reentrant and is already
            // held.
            while( hasMoreTasks() && ( ( m_mode != STOP_ON_FIRST_EXCEPTION ) || ( m_exception == null ) ) )
            {
                try
                {
                    wait();
                }
                catch( InterruptedException e )
                { // noop
                }
            }
        }
        m_shutdown = true;
        // we shouldn't need synced on this, since shutdown has been set.
        int s = m_threads.size();
        for( int i = 0; i < s; i++ )
        {
            ThreadTeamThread t = ( ThreadTeamThread )m_threads.get( i );
            if( m_debug )
                debugPrint( "ThreadTeamManager: Calling shutdown() on " + t.getName() );
            // Every worker is signalled in one pass before the next loop joins them, so no join
            // waits on a worker that has not yet been told to stop.
            t.shutdown();
        }
        s = m_threads.size(); // don't worry about synchronization here.
        for( int i = 0; i < s; i++ )
        {
            ThreadTeamThread t = ( ThreadTeamThread )m_threads.get( i );
            if( m_debug )
                debugPrint( "ThreadTeamManager: Calling join() on " + t.getName() );
            try
            {
                t.join();
            }
            catch( InterruptedException e )
            {
            }
        }
    } // end waitForCompletion method
}
