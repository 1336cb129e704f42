/*
 * Presents one webbase through AgiDatabase by delegating to it: the name, tables and connection
 * counts are read from the webbase, and connections are borrowed from and returned to its data
 * pool. The servlet-resource, user-content, agent, data-source and business-object members throw
 * the exception that serverOnly builds. So do the administration members, apart from the four that
 * name the element and give its type. A caller can therefore read tables and use connections, but
 * any change to the database's setup makes the call fail.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.adminapi.AgoAdmTableListChanges;
import com.syrorio.rts.adminapi.AgoAdmTableSubset;
import com.syrorio.srv.agents.AgoUUID;
import com.syrorio.srv.agents.AgoUserContentResource;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiTable;
import com.syrorio.srv.sql.AgConnection;

import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The database object of one webbase, as AgWebbaseMgr.getDatabase hands it out: its tables are the
 * webbase's object holders, and its connections come from the webbase's data pool. The
 * administration, agent, servlet-resource and business-object members are the server's, which
 * reaches them through its own administration requests; no code of the webbase calls them here.
 */
public class AmbryDatabase implements AgiDatabase
{
	private AmbryWebbase m_webbase;

	public AmbryDatabase(AmbryWebbase webbase)
	{
		m_webbase = webbase;
	}

	public String getName()
	{
		// getElementName and getUniqueName both return this same webbase name.
		return m_webbase.getDBName();
	}

	public AgiTable getTable(String tblName)
	{
		// Each call looks the table up again in the webbase's object holders; nothing is cached
		// here.
		return m_webbase.getObjectHolder(tblName);
	}

	public Enumeration getTables()
	{
		// A new Vector is filled on every call, so later changes to the webbase's list of table
		// and view names do not alter an enumeration already returned; views are included
		// alongside tables.
		Vector tables = new Vector();
		for (Enumeration e = m_webbase.getTableAndViewNames().elements(); e.hasMoreElements(); )
			tables.addElement(getTable((String) e.nextElement()));
		return tables.elements();
	}

	/** A connection of the data pool, whatever rwFlag says; releaseConnection takes it back. */
	public Connection getConnection(boolean rwFlag)
	{
		try {
			return (Connection) m_webbase.getDataConn();
		} catch (SQLException x) {
			// The checked SQLException becomes an unchecked exception carrying only its message,
			// because this method declares no checked exception; the SQL state and the cause are
			// lost.
			throw new IllegalStateException(x.getMessage());
		}
	}

	public void releaseConnection(Connection conn)
	{
		// The cast expects a connection that came from getConnection; any other Connection throws
		// ClassCastException before the pool sees it.
		m_webbase.releaseDataConn((AgConnection) conn);
	}

	public int getConnectionCount()
	{
		// Both counts are read from the webbase's connection set at the time of the call, so two
		// calls in a row can disagree while other requests borrow connections.
		return m_webbase.getConnectionSet().getConnectionCount();
	}

	public int getUnallocatedConnectionCount()
	{
		return m_webbase.getConnectionSet().getUnallocatedConnectionCount();
	}

	/**
	 * The exception is returned rather than thrown, so each stub can write "throw serverOnly()"
	 * and compile without a return value of its declared type.
	 */
	static UnsupportedOperationException serverOnly()
	{
		return new UnsupportedOperationException("Only the server's administration handles this");
	}

	public String createServletResource(String servletName, String servletPath) { throw serverOnly(); }
	public String createServletResource(String servletName, String servletPath, String serveSources) { throw serverOnly(); }
	public void deleteServletResource(String servletName) { throw serverOnly(); }
	public void deleteServletResource(String servletName, String servletPath) { throw serverOnly(); }
	public AgoUUID createUserContentResource(String type, String name, String value) { throw serverOnly(); }
	public AgoUserContentResource getResourceFromURL(String value) { throw serverOnly(); }
	public AgoUserContentResource getResourceFromUUID(AgoUUID uuid) { throw serverOnly(); }
	public Serializable invokeAgent(String agentName) { throw serverOnly(); }
	public Serializable invokeAgent(String agentName, Serializable serializable) { throw serverOnly(); }
	public Serializable invokeDataSourceObject(String dataSourceName, Serializable serializable) { throw serverOnly(); }
	public Serializable invokeBusinessObject(String objectName) { throw serverOnly(); }
	public Serializable invokeBusinessObject(String objectName, Serializable params) { throw serverOnly(); }

	// AgiAdmDatabase and the administration element it is
	public String getElementName() { return getName(); }
	public String getUniqueName() { return getName(); }
	/**
	 * DATABASE and DB_SILVERSTREAM are not declared in this class, so they come from an
	 * implemented interface.
	 */
	public String getType() { return DATABASE; }
	public String getSubtype() { return DB_SILVERSTREAM; }
	/**
	 * Without the server's administration there is no URL to report, so both URL getters fail
	 * instead of returning null.
	 */
	public URL getURL() { throw serverOnly(); }
	public URL getServerURL() { throw serverOnly(); }
	public void delete() { throw serverOnly(); }
	public void saveChanges() { throw serverOnly(); }
	public void cancelChanges() { throw serverOnly(); }
	public Object getProperty(String name) { throw serverOnly(); }
	public void setProperty(String name, Object value) { throw serverOnly(); }
	public Hashtable getProperties() { throw serverOnly(); }
	public void setProperties(Hashtable props) { throw serverOnly(); }
	public Hashtable getPermissions(int which) { throw serverOnly(); }
	public void setPermissions(Hashtable permissions) { throw serverOnly(); }
	public Enumeration getVariables(AgoPermission permission) { throw serverOnly(); }
	public boolean isAuthorized(AgoPermission[] permissions, AgiAdmSession session) { throw serverOnly(); }
	public void addChild(String type, String name, Hashtable props) { throw serverOnly(); }
	public AgiAdmElementBase getChild(String type, String name, Hashtable props) { throw serverOnly(); }
	public Enumeration getChildren(int which) { throw serverOnly(); }
	public AgoAdmTableListChanges analyzeTableListChanges(String[] tableSourceList, String[] patternSourceList, boolean noValidation) { throw serverOnly(); }
	public void commitTableListChanges() { throw serverOnly(); }
	public AgoAdmTableSubset getTableSubset() { throw serverOnly(); }
	public void synchronizeSchema() { throw serverOnly(); }
}
