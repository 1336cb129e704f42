package com.syrorio.srv.dbpool;

import static org.junit.Assert.*;

import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.dbutil.DerbyTestDB;
import com.syrorio.srv.sql.AgConnection;

import org.junit.Test;

/**
 * The connection pool: at most max connections, min kept open, dead ones dropped by the ping.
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
			pool.getConnectionNoWait();
			fail("a third connection");
		} catch (DBXFailedToConnect expected) {
		}
		pool.releaseConnection(a);
		assertSame(a, pool.getConnectionNoWait());
		assertEquals(2, pool.getConnectionCount());
		pool.closeAll();
		assertEquals(0, pool.getConnectionCount());
	}

	@Test
	public void pingDropsDeadConnectionsAndKeepsMin() throws Exception
	{
		AgDataSource pool = new AgDataSource(DerbyTestDB.create("ping"), 2, 3, false);
		pool.pingConnections();
		assertEquals(2, pool.getUnallocatedConnectionCount());

		AgConnection dead = pool.getConnectionNoWait();
		dead.getConnection().close();
		pool.releaseConnection(dead);
		pool.pingConnections();
		assertEquals(2, pool.getConnectionCount());
		for (int i = 0; i < 2; i++)
			assertNotSame(dead, pool.getConnectionNoWait());
		pool.closeAll();
	}

	@Test
	public void waitingCallerGetsTheReleasedConnection() throws Exception
	{
		final AgDataSource pool = new AgDataSource(DerbyTestDB.create("wait"), 0, 1, false);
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
}
