package com.syrorio.srv.dbpool;

import com.syrorio.srv.ambry.AgiConnectionSet;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.AgUserConnection;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * A pool of connections to one database. Connections are opened on demand up to max; a released
 * connection waits in the pool for the next caller. pingConnections drops the pooled connections
 * that no longer answer or stood idle past the idle time, and opens new ones until min are pooled.
 * The idle and wait times are in seconds; 0 is no limit.
 */
public class AgDataSource implements AgiConnectionSet
{
	protected dbEnv   m_env;
	protected int     m_min;
	protected int     m_max;
	protected boolean m_debug;
	private Vector    m_free = new Vector();
	private Vector    m_used = new Vector();
	private PrintWriter m_log;
	private int       m_loginTimeout;
	private int       m_idle;
	private int       m_wait;
	private Hashtable m_released = new Hashtable();

	public AgDataSource(dbEnv env, int min, int max, boolean debug)
	{
		m_env = env;
		m_min = min;
		m_max = max < min ? min : max;
		m_debug = debug;
	}

	public dbEnv getDBEnv() { return m_env; }
	public int getMinConnections() { return m_min; }
	public int getMaxConnections() { return m_max; }

	/** Changes the pool's limits; connections past a lower max close as they are released. */
	public synchronized void setLimits(int min, int max)
	{
		m_min = min;
		m_max = max < min ? min : max;
		while (!m_free.isEmpty() && getConnectionCount() > m_max)
			closeConnection((AgConnection) m_free.lastElement());
		notifyAll();
	}
	public synchronized void setTimeouts(int idle, int wait)
	{
		m_idle = idle;
		m_wait = wait;
	}
	public void setDebug(boolean debug) { m_debug = debug; }

	public synchronized int getConnectionCount() { return m_free.size() + m_used.size(); }
	public synchronized int getUnallocatedConnectionCount() { return m_free.size(); }

	/** A pooled connection that is not in use, taken from the pool, or null. */
	public synchronized AgConnection getFreeConnection()
	{
		if (m_free.isEmpty())
			return null;
		AgConnection conn = (AgConnection) m_free.remove(m_free.size() - 1);
		m_used.addElement(conn);
		return conn;
	}

	public AgConnection getConnection(boolean startMasterConn) throws DBXFailedToConnect
	{
		try {
			return getConnectionWait();
		} catch (InterruptedException x) {
			throw new DBXFailedToConnect(x, "Interrupted while waiting for a connection to " + m_env.getDBName());
		}
	}

	/** A connection, or DBXFailedToConnect when all max are in use. */
	public synchronized AgConnection getConnectionNoWait() throws DBXFailedToConnect
	{
		AgConnection conn = getFreeConnection();
		if (conn != null) {
			stat(AgoWebbaseStats.CONN_RETRIEVE);
			return conn;
		}
		if (getConnectionCount() >= m_max) {
			stat(AgoWebbaseStats.CONN_ERROR);
			throw new DBXFailedToConnect("All " + m_max + " connections to " + m_env.getDBName() + " are in use");
		}
		conn = open();
		m_used.addElement(conn);
		stat(AgoWebbaseStats.CONN_RETRIEVE);
		return conn;
	}

	/** A connection, waiting at most the wait time for one to be released when all max are in use. */
	public synchronized AgConnection getConnectionWait() throws DBXFailedToConnect, InterruptedException
	{
		if (m_free.isEmpty() && getConnectionCount() >= m_max)
			stat(AgoWebbaseStats.CONN_WAIT);
		long end = System.currentTimeMillis() + m_wait * 1000L;
		while (m_free.isEmpty() && getConnectionCount() >= m_max) {
			long left = end - System.currentTimeMillis();
			if (m_wait > 0 && left <= 0)
				break;
			wait(m_wait > 0 ? left : 0);
		}
		return getConnectionNoWait();
	}

	public Connection getJDBCConnection(boolean bWait) throws DBXFailedToConnect
	{
		return (Connection) (bWait ? getConnection(true) : getConnectionNoWait());
	}

	public synchronized void releaseConnection(AgConnection conn)
	{
		if (m_used.contains(conn) && getConnectionCount() > m_max) {
			closeConnection(conn); // the limit was lowered while it was in use
		} else if (m_used.removeElement(conn)) {
			if (m_debug)
				System.out.println("dbpool " + m_env.getDBName() + ": release " + conn);
			m_free.addElement(conn);
			m_released.put(conn, Long.valueOf(System.currentTimeMillis()));
			stat(AgoWebbaseStats.CONN_RELEASE);
			notifyAll();
		}
	}

	public synchronized void releaseConnection(Connection conn)
	{
		releaseConnection((AgConnection) conn);
	}

	/** Closes conn and forgets it, which makes room for a new connection. */
	public synchronized void closeConnection(AgConnection conn)
	{
		m_used.removeElement(conn);
		m_free.removeElement(conn);
		m_released.remove(conn);
		((AgUserConnection) conn).close();
		stat(AgoWebbaseStats.CONN_DESTROY);
		notifyAll();
	}

	public synchronized void closeAll()
	{
		while (!m_free.isEmpty())
			closeConnection((AgConnection) m_free.lastElement());
		while (!m_used.isEmpty())
			closeConnection((AgConnection) m_used.lastElement());
	}

	/**
	 * Checks each pooled connection that is not in use; one that does not answer, or that stood
	 * idle longer than the idle time, is closed and dropped. Then new connections are opened until
	 * min are pooled.
	 */
	public synchronized void pingConnections()
	{
		Vector free = (Vector) m_free.clone();
		for (int i = 0; i < free.size(); i++) {
			AgConnection conn = (AgConnection) free.elementAt(i);
			boolean alive;
			try {
				alive = conn.getConnection().isValid(5);
			} catch (SQLException x) {
				alive = false;
			}
			Long since = (Long) m_released.get(conn);
			if (alive && m_idle > 0 && since != null && System.currentTimeMillis() - since.longValue() > m_idle * 1000L)
				alive = false;
			if (!alive) {
				if (m_debug)
					System.out.println("dbpool " + m_env.getDBName() + ": dropped dead or idle " + conn);
				closeConnection(conn);
			}
		}
		try {
			while (getConnectionCount() < m_min) {
				AgConnection conn = open();
				m_free.addElement(conn);
				m_released.put(conn, Long.valueOf(System.currentTimeMillis()));
			}
		} catch (DBXFailedToConnect x) {
			if (m_debug)
				System.out.println("dbpool " + m_env.getDBName() + ": " + x.getMessage());
		}
	}

	public synchronized void dumpConnections(PrintStream out)
	{
		out.println("  " + m_env.getDBName() + ": " + m_used.size() + " in use, " + m_free.size()
			+ " free, min " + m_min + ", max " + m_max);
		for (int i = 0; i < m_used.size(); i++)
			out.println("    in use: " + m_used.elementAt(i));
	}

	protected AgConnection open() throws DBXFailedToConnect
	{
		try {
			AgConnection conn = AgConnectionFactory.create(m_env, false);
			((AgUserConnection) conn).setConnectionSet(this);
			stat(AgoWebbaseStats.CONN_CREATE);
			if (m_debug)
				System.out.println("dbpool " + m_env.getDBName() + ": opened " + conn);
			return conn;
		} catch (Exception x) {
			stat(AgoWebbaseStats.CONN_ERROR);
			throw new DBXFailedToConnect(x, "Cannot connect to " + m_env.getDBName() + ": " + x.getMessage());
		}
	}

	/** Counts a pool event in the owner's statistics. */
	protected void stat(int slot)
	{
	}

	// javax.sql.DataSource

	public Connection getConnection() throws SQLException
	{
		try {
			return getJDBCConnection(true);
		} catch (DBXFailedToConnect x) {
			throw new SQLException(x.getMessage());
		}
	}

	public Connection getConnection(String user, String password) throws SQLException
	{
		return getConnection();
	}

	public PrintWriter getLogWriter() { return m_log; }
	public void setLogWriter(PrintWriter out) { m_log = out; }
	public int getLoginTimeout() { return m_loginTimeout; }
	public void setLoginTimeout(int seconds) { m_loginTimeout = seconds; }
	public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
	public Object unwrap(Class iface) throws SQLException { throw new SQLException("Not a wrapper"); }
	public boolean isWrapperFor(Class iface) { return false; }
}
