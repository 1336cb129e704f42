package com.syrorio.srv.dbpool;

import com.syrorio.srv.rm.AgRMConnectionFactoryManager;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The server's JDBC connection pools (AgDataSource), by name (compared ignoring case); the
 * dead-connection pinger walks them.
 */
public class AgJDBCPoolSystemManager implements AgRMConnectionFactoryManager
{
	private static AgJDBCPoolSystemManager g_mgr = new AgJDBCPoolSystemManager();

	private Hashtable m_pools = new Hashtable();

	private AgJDBCPoolSystemManager() {}

	public static AgJDBCPoolSystemManager getJDBCPoolSystemManager()
	{
		return g_mgr;
	}

	public Enumeration getFactories()
	{
		return m_pools.elements();
	}

	/** The pool of a name, or null. */
	public AgDataSource getPool(String name)
	{
		return (AgDataSource) m_pools.get(name.toLowerCase());
	}

	public void addPool(String name, AgDataSource pool)
	{
		m_pools.put(name.toLowerCase(), pool);
	}

	/** Forgets the pool of a name and closes its connections; the pool, or null when none. */
	public AgDataSource removePool(String name)
	{
		AgDataSource pool = (AgDataSource) m_pools.remove(name.toLowerCase());
		if (pool != null)
			pool.closeAll();
		return pool;
	}
}
