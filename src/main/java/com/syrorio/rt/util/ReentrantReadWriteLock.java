/*
 * Grants either shared read locks or one exclusive write lock, and lets the thread holding the
 * write lock lock again, for write or for read, without blocking. The owner is stored in
 * m_writersThread when the lock is taken from the unlocked state. Reader and writer counts track
 * nested holds, so each lock call must be matched by its unlock before other threads are let in.
 * Blocked threads wait on this object and are woken by notifyAll from the unlock methods. New
 * readers also hold back while any writer waits, so queued writers go first.
 */
package com.syrorio.rt.util;

public class ReentrantReadWriteLock extends ReadWriteLock
{
    public static final int NO_LOCK = 0;
    public static final int LOCK_FOR_READ = 1;
    public static final int LOCK_FOR_WRITE = 2;

    private int m_numReaders;
    private int m_numWriters;
    private int m_numWritersWaiting;
    private int m_lockType = NO_LOCK;
    /**
     * Thread that took the write lock from the unlocked state, or null when no write lock is held;
     * it is compared with the caller to allow nested locking.
     */
    private Thread m_writersThread;

    public synchronized void lockForRead()
    {
        Thread thisThread = null;

        while (true)
        {
            if ((m_numWritersWaiting == 0) && (m_lockType != LOCK_FOR_WRITE))
            {
                m_lockType = LOCK_FOR_READ;
                m_numReaders++;
                return;
            }

            /* If writers thread is asking for lock then don't wait */
            if (thisThread == null)
                thisThread = Thread.currentThread();

            // The write owner may also take read locks: only the reader count rises and the type
            // stays LOCK_FOR_WRITE, so other readers remain blocked.
            if (m_writersThread != null && thisThread.equals(m_writersThread))
            {
                m_numReaders++;
                return;
            }

            try
            {
                // An interrupt does not end the wait; the loop re-checks the condition and waits
                // again.
                wait();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public synchronized void lockForWrite()
    {
        Thread thisThread = Thread.currentThread();
        while (true)
        {
            if (m_lockType == NO_LOCK)
            {
                m_lockType = LOCK_FOR_WRITE;
                m_numWriters++;
                /* Store this lock to support multi-locks for the same thread */
                m_writersThread = thisThread;
                return;
            }

            /* If writers thread is asking for lock then don't wait */
            if (m_writersThread != null && thisThread.equals(m_writersThread))
            {
                m_numWriters++;
                return;
            }

            // Counted while blocked so that lockForRead and tryLock refuse new readers, letting
            // this writer in once the current readers leave.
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
        if (lockType == LOCK_FOR_WRITE)
        {
            if (m_lockType != NO_LOCK)
                return false;
            m_lockType = LOCK_FOR_WRITE;
            m_numWriters++;
            // Unlike lockForWrite there is no owner shortcut here, so a thread already holding the
            // lock gets false.
            m_writersThread = Thread.currentThread();
            return true;
        }
        throw new RuntimeException(new StringBuffer("Bad lock type: ").append(lockType).toString());
    }

    public synchronized void unlockRead()
    {
        if (m_numReaders == 0)
        {
            throw new RuntimeException("Trying to unlock a READ lock that is not locked.");
        }

        m_numReaders--;
        if (m_numReaders > 0)
        {
            return;
        }

        // Readers are zero here, so the lock clears only if no write hold remains; the owner
        // ending a nested read hold leaves its write lock in place.
        if ((m_numReaders == 0 && m_numWriters == 0))
        {
            m_lockType = NO_LOCK;

            if (m_numWritersWaiting != 0)
                notifyAll();
        }
    }

    public synchronized void unlockWrite()
    {
        if (m_numWriters == 0)
        {
            throw new RuntimeException("Trying to unlock a WRITE lock that is not locked.");
        }

        m_numWriters--;

        if (m_numWriters > 0)
            return;

        if (m_numWriters == 0)
        {
            // Read holds taken by the owner outlive its write hold; e.g. write, then read, then
            // unlockWrite gives writers 0 and readers 1, so the type becomes LOCK_FOR_READ and
            // other writers wait for unlockRead.
            m_lockType = (m_numReaders > 0) ? LOCK_FOR_READ : NO_LOCK;
            m_writersThread = null;

            // Wakes every waiter, readers and writers alike, since either kind may now proceed.
            notifyAll();
        }
        else
        {
            throw new RuntimeException("Trying to unlock a lock that is not locked.");
        }
    }
}
