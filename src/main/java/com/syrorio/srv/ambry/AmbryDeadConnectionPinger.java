/*
 * Runs one daemon thread that pings database connections, visiting every registered webbase and
 * then every factory from the JDBC pool manager on each round. Callers reach the single instance
 * through a lazily created getter. They request an immediate round with pingAll, set the automatic
 * period with setInterval, or end the loop with shutdown. Each of these notifies the thread
 * blocked in waitForWork. Exceptions thrown during a round are swallowed.
 */
package com.syrorio.srv.ambry;

import com.syrorio.srv.api.AgiDeadConnectionPinger;
import com.syrorio.srv.dbpool.AgDataSource;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.rm.AgRMConnectionFactoryManager;

import java.util.Enumeration;

public class AmbryDeadConnectionPinger extends AmbryThread
	implements AgiDeadConnectionPinger {

	private static volatile AmbryDeadConnectionPinger m_pinger = null;
	
	private volatile boolean m_requested = false;
	private volatile boolean m_resettingInterval = false;
	private long m_interval;
	private boolean m_alive = true;

	private AmbryDeadConnectionPinger() {
		super("Connection Tester");
		setDaemon(true);
		start();
	}
	
	public static AmbryDeadConnectionPinger getDeadConnectionPinger() {
		// Double-checked locking on the class object; m_pinger is volatile so the second check
		// sees a fully built instance and only one thread is created.
		if (m_pinger == null) {
			synchronized (pingerClass != null ?
				pingerClass : ( pingerClass = loadClass("com.syrorio.srv.ambry.AmbryDeadConnectionPinger")) ) {

				if (m_pinger == null)
					m_pinger = new AmbryDeadConnectionPinger();
			}
		}
		return m_pinger;
	}
	
	public synchronized void pingAll() {	
		if (!m_requested)
			m_requested = true;
		notify();
	}
	
	public void run() {
		while (m_alive) {
			AmbryWebbase wb;
			try {
				waitForWork();
				Enumeration databases =
					AgWebbaseMgr.getWebbaseMgr().getDatabases();
				while (databases.hasMoreElements()) {
					wb = (AmbryWebbase) databases.nextElement();
					wb.pingDBConnections();
				}
				AgDataSource ds;
				databases =
					((AgRMConnectionFactoryManager)AgJDBCPoolSystemManager.getJDBCPoolSystemManager()).getFactories();
				while (databases.hasMoreElements()) {
					ds = (AgDataSource)  databases.nextElement();
					ds.pingConnections();
				}
			} catch (Exception e) {
			} finally {
				// Clearing the flag even after a failed round makes run go back to waiting instead
				// of pinging again at once.
				m_requested = false;
			}
		}
	}
	
	public synchronized void setInterval(int interval) {
		if (interval < 0)
			interval = 0;

		// Seconds become milliseconds, so 30 gives 30000; negative input becomes 0.
		m_interval = interval * 1000;
		m_resettingInterval = true;
		notify();
	}

	public synchronized void shutdown() {
		m_alive = false;
		notify();
	}

	// a wakeup caused by an interval change does not count as a ping request
	private synchronized void waitForWork() 
		throws InterruptedException {

		while ((m_alive) && (!m_requested)) {
			// With m_interval at 0, as before any setInterval call, wait blocks with no timeout,
			// so only pingAll, setInterval or shutdown wakes it.
			wait(m_interval);
			if (m_resettingInterval)
				m_resettingInterval = false;
			else
				m_requested = true;
		}
	}
	static Class pingerClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	
}
