package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiDumpable;
import com.syrorio.rt.util.ListNode;

import java.io.PrintStream;

/**
 * One pooled daemon worker. It waits for a runnable from bind, runs it, and then offers itself
 * back to the pool.
 */
class AmbryPoolableThread extends ListNode implements Runnable, AgiDumpable {

  private AmbryThreadPool  m_pool;
  private AmbryThread      m_thread;
  private Runnable         m_runnable;
  private boolean          m_alive;
  private String           m_threadName;


  AmbryPoolableThread (AmbryThreadPool pool, String prefix, int threadNo) {
    m_pool = pool;
    m_threadName = prefix + "-" + Integer.toString( threadNo);
    m_thread = new AmbryThread(this, m_threadName);
    m_thread.setDaemon( true);

    m_thread.markIdle("Free");

    m_alive = true;
    m_thread.start();
  }


  /**
   * Shares the monitor with loopForBinding, so notify wakes that wait.
   */
  synchronized void bind( Runnable runnable) {
    m_runnable = runnable;
    notify();
  }

  public void dump( PrintStream ps) {
    if ((m_runnable != null) && (m_runnable instanceof AgiDumpable)) {
      AgiDumpable dmp = (AgiDumpable) m_runnable;
      dmp.dump( ps);
    }
    else {
      PrintStream out = (ps != null) ? ps : System.out;
      out.println("Thread " + m_thread.getName());
    }
  }


  private synchronized boolean loopForBinding()
      throws InterruptedException {
    // The loop rechecks the state after each wakeup, including spurious ones.
    while (m_alive && (m_runnable == null))
      wait();
    return m_alive;
  }


  private synchronized void release() {
    m_runnable = null;
    // If the pool refuses the thread, m_alive turns false and run ends.
    if (!m_pool.freeThread( this)) {
      // the pool did not take the thread back, so it ends.
      m_alive = false;
    }
  }


  public void run() {
    // we are in the thread.

    try {
      while (m_alive) {
        if (loopForBinding()) {
          // An exception from the runnable is printed and the thread is still released.
          try {
            m_runnable.run();
          }
          catch (RuntimeException ex) {
            ex.printStackTrace();
          }
          // back from runnable we need a new bind.
          release();
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
