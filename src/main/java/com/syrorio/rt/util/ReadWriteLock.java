package com.syrorio.rt.util;

/**
 * A lock that allows either many readers or a single writer.
 */
public class ReadWriteLock
{
	/**
	 * no lock
	 */
	public static final int NO_LOCK = 0;
	
	/**
	 * the lock is for reading
	 */
    public static final int LOCK_FOR_READ = 1;
    
    /**
     * the lock is for write
     */
    public static final int LOCK_FOR_WRITE = 2;

    /**
     * Counts of current holders. m_lockType is LOCK_FOR_READ while any reader holds the lock and
     * LOCK_FOR_WRITE while the single writer does.
     */
    private int m_numReaders;
    private int m_numWriters;
    private int m_numWritersWaiting;
    private int m_lockType = NO_LOCK;

    /**
     * Lock this for read
     */
    public synchronized void lockForRead()
    {
        // Writers take priority: a new reader waits while any writer is queued, not only while one
        // holds the lock. Interrupts are swallowed and the wait resumes.
        while ((m_numWritersWaiting != 0) || (m_lockType == LOCK_FOR_WRITE))
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
            }
        }

        m_lockType = LOCK_FOR_READ;
        m_numReaders++;
    }

    /**
     * Lock this for write
     */
    public synchronized void lockForWrite()
    {
        while (true)
        {
            if (m_lockType == NO_LOCK)
            {
                m_lockType = LOCK_FOR_WRITE;
                m_numWriters++;
                return;
            }

            // Counted only while parked in wait, so readers can see that a writer is queued. It is
            // decremented before the state is checked again.
            m_numWritersWaiting++;
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
            }
            m_numWritersWaiting--;
        }
    }

    /**
     * Try to get a read or write lock without waiting
     * @param lockType
     *            the lock type
     * @return true if it got the lock else false if not
     */
    public synchronized boolean tryLock(int lockType)
    {
        if (lockType == LOCK_FOR_READ)
        {
            if ((m_numWritersWaiting != 0) || (m_lockType == LOCK_FOR_WRITE))
                return false;

            m_lockType = LOCK_FOR_READ;
            m_numReaders++;
            return true;
        }
        else if (lockType == LOCK_FOR_WRITE)
        {
            if (m_lockType != NO_LOCK)
                return false;

            m_lockType = LOCK_FOR_WRITE;
            m_numWriters++;
            return true;
        }
        else
        {
            // Any other value, including NO_LOCK, throws.
            throw new RuntimeException(new StringBuffer("Bad lock type: ").append(
                    lockType).toString());
        }
    }

    /**
     * Unlock a read lock
     */
    public synchronized void unlockRead()
    {
        if (m_numReaders == 0)
            throw new RuntimeException("Trying to unlock a READ lock that is not locked.");

        m_numReaders--;
        if (m_numReaders == 0)
        {
            m_lockType = NO_LOCK;

            // Readers only wait when a writer is queued or holding, so a wakeup is needed here
            // only when writers are waiting.
            if (m_numWritersWaiting != 0)
                notifyAll();
        }
    }

    /**
     * Unlock a write lock
     */
    public synchronized void unlockWrite()
    {
        if (m_numWriters == 0)
            throw new RuntimeException("Trying to unlock a WRITE lock that is not locked.");

        m_numWriters--;
        if (m_numWriters == 0)
        {
            m_lockType = NO_LOCK;
            // Both readers and writers may be waiting, so all are woken and each checks its
            // condition again.
            notifyAll();
        }
        else
            throw new RuntimeException("Trying to unlock a lock that is not locked.");
    }
}
