package com.syrorio.srv.dbpool;

import com.syrorio.srv.rm.AgRMConnectionFactoryManager;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The server's JDBC connection pools (AgDataSource), by name; the dead-connection pinger walks
 * them.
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
}
