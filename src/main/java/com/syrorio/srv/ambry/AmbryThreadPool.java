/*
 * Pools AmbryPoolableThread objects, creating them lazily up to a maximum count. An allocation
 * moves a thread from the free list to the allocated list and binds the runnable to it; freeThread
 * moves it back. All counts and both lists are guarded by the m_freeList monitor. Lowering the
 * maximum drops idle threads at once and busy ones as they are freed.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoLinkedList;

import java.io.PrintStream;

public class AmbryThreadPool
{
    private String	    m_name;
    private int		    m_curThreadCount;
    private int		    m_maxThreadCount;
    private AgoLinkedList   m_freeList;
    private AgoLinkedList   m_allocList;

    public AmbryThreadPool(String name, int count) {
	m_name = name;
	m_curThreadCount = 0;
	m_maxThreadCount = count;
	m_freeList = new AgoLinkedList();
	m_allocList = new AgoLinkedList();
    }

    /**
     * Creates at most max minus current threads and numbers them from the current count; for
     * example, current 3, max 5, count 4 creates threads 3 and 4.
     */
    private void allocThreads(int count) {

	synchronized (m_freeList) {

	    if (m_curThreadCount < m_maxThreadCount) {

		count = Math.min(count, m_maxThreadCount - m_curThreadCount);

		for (int i = 0; i < count; i++) {

		    int threadno = m_curThreadCount + i;

		    AmbryPoolableThread cur =
			new AmbryPoolableThread(this, m_name, threadno);
		    m_freeList.appendTail(cur);
		}
		m_curThreadCount += count;
	    }
	}
    }
    
    public boolean allocateThread(Runnable runnable) {
	return allocateThreadInternal(runnable, false);
    }

    /**
     * When the free list is empty it tries to grow by one; if that fails, a waiting call with a
     * positive max blocks until freeThread notifies, and an interrupt just leads back into the
     * loop.
     */
    private boolean allocateThreadInternal(Runnable runnable, boolean doWait) {
	AmbryPoolableThread retval = null;
	synchronized (m_freeList) {
	    while (true) {
		if (m_freeList.getHead() == null) {
		    allocThreads(1);
		}
		retval =
		    (AmbryPoolableThread) m_freeList.removeTail();
		if (retval != null) {
		    m_allocList.appendTail(retval);
		    break;
		}
		if (doWait && m_maxThreadCount > 0) {
		    try {
			m_freeList.wait();
		    } catch (InterruptedException e) {
		    }
		}
		else {
		    break;
		}
	    }
	}
	if (retval == null) {
	    return false;
	}
	// Binding happens outside the lock, once the thread is already on the allocated list.
	retval.bind(runnable);
	return true;
    }

    public boolean allocateThreadWait(Runnable runnable) {
	return allocateThreadInternal(runnable, true);
    }

    public void dumpAll(PrintStream ps) {
	synchronized (m_freeList) {
	    AmbryPoolableThread thr = null;
	    for (thr =
		(AmbryPoolableThread) m_allocList.getHead();
		 thr != null;
		 thr = (AmbryPoolableThread) thr.getNext()) {
		thr.dump(ps);
	    }
	}
    }
    
    boolean freeThread(AmbryPoolableThread thread) {

	synchronized (m_freeList) {
	    
	    thread.remove(m_allocList);

	    // A count above the max means setThreadCount lowered the limit, so the thread is not kept
	    // and false is returned.
	    if (m_curThreadCount <= m_maxThreadCount) {
		m_freeList.appendTail(thread);
		// Wakes one caller blocked in allocateThreadWait.
		m_freeList.notify();
		return true;
	    } else {
		m_curThreadCount--;
		return false;
	    }
	}
    }

    public void setThreadCount(int count) {
	synchronized (m_freeList) {
	    // For example, going from 10 to 6 tries to drop 4 idle threads.
	    if (count < m_maxThreadCount) {
		tryFreeThreads(m_maxThreadCount - count);
	    }
	    m_maxThreadCount = count;
	}
    }
    
    private void tryFreeThreads(int count) {

	synchronized (m_freeList) {

	    for (int i = 0; i < count; i++) {

		AmbryPoolableThread buf = null;
		// Stops early when no idle thread is left to remove.
		if ((buf =
		    (AmbryPoolableThread) m_freeList.removeTail()) == null) {
		    break;
		}
		m_curThreadCount--;
	    }
	}
    }
}
