/*
 * Exercises the connection pool over a fresh embedded Derby database per test, made by
 * DerbyTestDB. Each test builds a pool, takes and releases connections, calls pingConnections by
 * hand and then checks the counts or which connection comes back. As the tests use them, the
 * constructor's second and third arguments are the min and max counts, and setTimeouts takes an
 * idle time and a wait time in seconds.
 */
package com.syrorio.srv.dbpool;

import static org.junit.Assert.*;

import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.dbutil.DerbyTestDB;
import com.syrorio.srv.sql.AgConnection;

import org.junit.Test;

/**
 * The connection pool: at most max connections, min kept open, dead and idle ones dropped by the
 * ping, a caller waiting at most the wait time.
 */
public class AgDataSourceTest
{
	@Test
	public void poolHandsOutAtMostMax() throws Exception
	{
		AgDataSource pool = new AgDataSource(DerbyTestDB.create("max"), 0, 2, false);
		AgConnection a = pool.getConnectionNoWait();
		AgConnection b = pool.getConnectionNoWait();
		try {
			// With max 2 and both connections out, a no-wait request fails at once with
			// DBXFailedToConnect.
			pool.getConnectionNoWait();
			fail("a third connection");
		} catch (DBXFailedToConnect expected) {
		}
		pool.releaseConnection(a);
		// The released connection is handed out again instead of a new one, so the count stays at
		// 2.
		assertSame(a, pool.getConnectionNoWait());
		assertEquals(2, pool.getConnectionCount());
		pool.closeAll();
		assertEquals(0, pool.getConnectionCount());
	}

	@Test
	public void pingDropsDeadConnectionsAndKeepsMin() throws Exception
	{
		AgDataSource pool = new AgDataSource(DerbyTestDB.create("ping"), 2, 3, false);
		// With min 2 and nothing opened yet, one ping opens connections up to min.
		pool.pingConnections();
		assertEquals(2, pool.getUnallocatedConnectionCount());

		AgConnection dead = pool.getConnectionNoWait();
		// Closing the JDBC connection underneath makes it dead while the pool still counts it.
		dead.getConnection().close();
		pool.releaseConnection(dead);
		pool.pingConnections();
		// The ping drops the dead one and refills to min, so the count is 2 again and neither
		// handed-out connection is the dead one.
		assertEquals(2, pool.getConnectionCount());
		for (int i = 0; i < 2; i++)
			assertNotSame(dead, pool.getConnectionNoWait());
		pool.closeAll();
	}

	@Test
	public void pingClosesConnectionsIdlePastTheIdleTime() throws Exception
	{
		AgDataSource pool = new AgDataSource(DerbyTestDB.create("idle"), 0, 2, false);
		// Idle time 1 second, wait time 0.
		pool.setTimeouts(1, 0);
		pool.releaseConnection(pool.getConnectionNoWait());
		pool.pingConnections();
		// Just released, so not idle long enough; after 1100 ms it is past the 1 second, and with
		// min 0 the ping keeps none.
		assertEquals(1, pool.getConnectionCount());
		Thread.sleep(1100);
		pool.pingConnections();
		assertEquals(0, pool.getConnectionCount());
	}

	@Test
	public void waitingCallerGetsTheReleasedConnection() throws Exception
	{
		final AgDataSource pool = new AgDataSource(DerbyTestDB.create("wait"), 0, 1, false);
		// Max 1, so this takes the only connection; the thread releases it after 200 ms while the
		// main thread blocks in getConnectionWait.
		final AgConnection held = pool.getConnectionWait();
		new Thread() {
			public void run() {
				try { Thread.sleep(200); } catch (InterruptedException x) {}
				pool.releaseConnection(held);
			}
		}.start();
		assertSame(held, pool.getConnectionWait());
		pool.closeAll();
	}

	@Test(timeout = 10000)
	public void callerOfAFullPoolFailsAfterTheWaitTime() throws Exception
	{
		AgDataSource pool = new AgDataSource(DerbyTestDB.create("timeout"), 0, 1, false);
		// With a 1 second wait the second request blocks at least 1000 ms before it fails; the 10
		// second test timeout catches a hang.
		pool.setTimeouts(0, 1);
		pool.getConnectionWait();
		long start = System.currentTimeMillis();
		try {
			pool.getConnectionWait();
			fail("a second connection");
		} catch (DBXFailedToConnect expected) {
		}
		assertTrue(System.currentTimeMillis() - start >= 1000);
		pool.closeAll();
	}
}
