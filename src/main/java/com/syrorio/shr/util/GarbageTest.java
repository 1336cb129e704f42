/*
 * Runs a low-priority thread that repeatedly prints heap use, forces garbage collection and
 * finalization, then prints heap use again. startDebugging creates one shared instance, starts the
 * thread unless it is running, and sets the go flag; stopDebugging clears it. Each notifies
 * m_goLock so the waiting thread checks the flag at once.
 */
package com.syrorio.shr.util;

/*****
 *  Debugging aid that periodically runs the garbage collector and reports
 *  memory use.
 *****/

public class GarbageTest implements Runnable
{
  private static final int TIMEOUT = 5000;

  private boolean m_go = false;
  private boolean m_running = false;
  private Object m_goLock = new Object();

  // Not synchronized: relies on startDebugging being called before
  // stopDebugging.

  static private GarbageTest m_instance;

  private void doIt()
  {
    Runtime rt = Runtime.getRuntime();
    long tot = rt.freeMemory();
    long use = rt.totalMemory();
    // This is used heap, total minus free: for example, 65536k total with 20480k free prints
    // 45056k/65536k.
    long free = use - tot;

    System.out.print("Starting gc(" + (free / 1024) + "k/" + (use / 1024) + "k).");

    System.gc();

    System.out.print(".");

    System.runFinalization();

    tot = rt.freeMemory();
    use = rt.totalMemory();
    free = use - tot;

    System.out.println(".done(" + (free / 1024) + "k/" + (use / 1024) + "k).");
  }

  public void run()
  {
    while (!stopRunning())
      doIt();

    System.out.println("thread ending");
  }

  public final static void startDebugging()
  {
    if (m_instance == null)
      m_instance = new GarbageTest();

    synchronized (m_instance.m_goLock)
    {
      if (!m_instance.m_running)
      {
        m_instance.m_running = true;

        Thread t = new Thread(m_instance, "GC Debugging Thread");

        t.setPriority(Thread.MIN_PRIORITY);

        t.start();
      }

      m_instance.m_go = true;
      m_instance.m_goLock.notify();
    }
  }

  public final static void stopDebugging()
  {
    synchronized (m_instance.m_goLock)
    {
      m_instance.m_go = false;
      m_instance.m_goLock.notify();
    }
  }

  private boolean stopRunning()
  {
    boolean go;

    synchronized (m_goLock)
    {
      try
      {
        // Wakes after TIMEOUT ms or on notify; an interrupt is ignored and the flag is read
        // anyway.
        m_goLock.wait(TIMEOUT);
      }
      catch (InterruptedException ie)
      {
      }

      go = !m_go;

      // Clearing m_running under the lock lets a later startDebugging start a fresh thread.
      if (go)
        m_running = false;
    }

    return go;
  }
}
