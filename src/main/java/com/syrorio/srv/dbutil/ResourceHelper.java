/*
 * Reads and writes the resource tree through JDBC prepared statements on the connection of the
 * AgConnection passed to each static method. An instance is a snapshot of one AgResources row:
 * select builds instances from query rows, and withRights then attaches each one's access rights
 * with one further query per resource. Lookups share intQuery and return -1, 0 or null when
 * nothing matches, so callers test the sentinel rather than catch an exception. Deleting by name
 * removes contents, then access rights, then the resource row, in that order.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The resource tree of a webbase: the AgResources table holds one row a resource (SID, parent
 * PID, Name, UUID and its attribute bytes), with 0 as the parent of the top level; AgAccessRights
 * holds its access rights, one row an access type.
 */
public class ResourceHelper extends TableHelper
{
	private int    m_sid;
	private String m_name;
	private byte[] m_attributes;
	/**
	 * Stays null until withRights fills it, and is still null afterwards when AgAccessRights holds
	 * no rows for this SID.
	 */
	private ResourceAccessRights m_rar;

	/**
	 * Columns are read by position in the order of SELECT (1 SID, 3 Name, 5 Attributes); PID and
	 * UUID are fetched but not kept, so reordering SELECT means changing these indexes too.
	 */
	private ResourceHelper(ResultSet rs) throws SQLException
	{
		m_sid = rs.getInt(1);
		m_name = rs.getString(3);
		m_attributes = rs.getBytes(5);
	}

	public String getName() { return m_name; }
	public int getSID() { return m_sid; }

	/** The Content-Type that the resource's attributes hold, or null. */
	public String getContentType() throws IOException
	{
		MetaData attrs = getAttributes();
		return attrs == null ? null : attrs.getStringValue("Content-Type", null);
	}

	/** The resource's attributes (its Content-Type, and a page's design metadata but its HTML), or null. */
	public MetaData getAttributes() throws IOException
	{
		// Missing or zero-length attribute bytes give null instead of a parse attempt, which is
		// why getContentType can return null.
		if (m_attributes == null || m_attributes.length == 0)
			return null;
		try {
			return MetaDataParser.parseStream(new ByteArrayInputStream(m_attributes), null, null);
		} catch (com.syrorio.rt.util.AgoException e) {
			// Only the message of the parser's exception is carried into the IOException.
			throw new IOException(e.getMessage());
		}
	}

	/** The attributes of a resource of the content type, to store with it. */
	public static InputStream attributes(String contentType) throws IOException
	{
		MetaData attrs = new MetaData();
		attrs.setValue("Content-Type", contentType);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bytes built here are the stored Attributes format that getAttributes parses back;
		// the returned stream suits insertResource and updateAttribute, which read it to the end.
		MetaDataStreamer.toStream(attrs, out, null, MetaDataStreamer.THIS_TREE);
		return new ByteArrayInputStream(out.toByteArray());
	}
	public ResourceAccessRights getResourceAccessRights() { return m_rar; }

	/**
	 * Ends in a space so a WHERE clause can be appended directly; its column order is the one the
	 * constructor reads.
	 */
	static final String SELECT = "SELECT SID, PID, Name, UUID, Attributes FROM AgResources ";

	static int update(AgConnection dbConn, String sql, int key) throws SQLException
	{
		// sql must have exactly one parameter, bound to key; the result is the affected row count.
		PreparedStatement st = dbConn.getConnection().prepareStatement(sql);
		try {
			st.setInt(1, key);
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	static boolean exists(AgConnection dbConn, String sql, int key) throws SQLException
	{
		// -1 is the not-found marker, so a matching row whose first column is SQL NULL also counts
		// as absent.
		return intQuery(dbConn, sql, new Object[] {Integer.valueOf(key)}, -1) != -1;
	}

	/** The first int of the query's first row, or dflt when it has none. */
	static int intQuery(AgConnection dbConn, String sql, Object[] args, int dflt) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(sql);
		try {
			// args fill the parameters in order, args[0] going to parameter 1.
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			ResultSet rs = st.executeQuery();
			try {
				if (!rs.next())
					return dflt;
				int v = rs.getInt(1);
				// A NULL first column also yields dflt, which matters for aggregates: MIN over no
				// rows returns one row holding NULL.
				return rs.wasNull() ? dflt : v;
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	private static Vector select(AgConnection dbConn, String where, Object[] args)
		throws SQLException
	{
		Vector v = new Vector();
		// Each row becomes a ResourceHelper without access rights; callers that need them pass the
		// result to withRights.
		PreparedStatement st = dbConn.getConnection().prepareStatement(SELECT + where);
		try {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				v.addElement(new ResourceHelper(rs));
			rs.close();
		} finally {
			st.close();
		}
		return v;
	}

	/** The resources with their access rights read through dbConn. */
	private static Vector withRights(AgConnection dbConn, Vector v) throws SQLException, IOException
	{
		for (int i = 0; i < v.size(); i++) {
			ResourceHelper rh = (ResourceHelper) v.elementAt(i);
			rh.m_rar = getResourceAccessRights(dbConn, rh.m_sid);
		}
		return v;
	}

	private static ResourceHelper selectOne(AgConnection dbConn, String where, Object[] args) throws SQLException, IOException
	{
		// When the WHERE clause matches several rows, the first in the database's order is
		// returned; rights are still read for every match.
		Vector v = withRights(dbConn, select(dbConn, where, args));
		return v.isEmpty() ? null : (ResourceHelper) v.elementAt(0);
	}

	/** The SID of the root resource: the first one at the top level, 0 when there is none. */
	public static int getRootSID(AgConnection dbConn) throws SQLException
	{
		// With no top-level row, MIN(SID) gives a single NULL, which intQuery turns into the
		// default 0.
		return intQuery(dbConn, "SELECT MIN(SID) FROM AgResources WHERE PID=0", new Object[0], 0);
	}

	public static boolean checkResourceExist(AgConnection dbConn, int sid) throws SQLException
	{
		return exists(dbConn, "SELECT SID FROM AgResources WHERE SID=?", sid);
	}

	public static ResourceHelper getResource(AgConnection dbConn, int sid) throws SQLException, IOException
	{
		return selectOne(dbConn, "WHERE SID=?", new Object[] {Integer.valueOf(sid)});
	}

	/** The resource name under parentSID, its attributes written to os; null when there is none. */
	public static ResourceHelper getResource(AgConnection dbConn, int parentSID, String name, OutputStream os)
		throws SQLException, IOException
	{
		ResourceHelper rh = selectOne(dbConn, "WHERE PID=? AND Name=?", new Object[] {Integer.valueOf(parentSID), name});
		// The raw stored bytes are copied, not parsed; nothing is written when os is null or the
		// row has no attributes.
		if (rh != null && os != null && rh.m_attributes != null)
			os.write(rh.m_attributes);
		return rh;
	}

	/** Like getResource, with the rights copied into rarOut; returns the SID, -1 when there is none. */
	public static int getResource(AgConnection dbConn, String name, int parentSID, OutputStream os,
		ResourceAccessRights rarOut) throws SQLException, IOException
	{
		ResourceHelper rh = getResource(dbConn, parentSID, name, os);
		if (rh == null)
			return -1;
		// rarOut is left as the caller passed it when no rights are stored.
		if (rh.m_rar != null)
			rh.m_rar.copy(rarOut);
		return rh.m_sid;
	}

	public static String getResourceName(AgConnection dbConn, int sid) throws SQLException
	{
		// Uses select without withRights, so no AgAccessRights query is made.
		Vector v = select(dbConn, "WHERE SID=?", new Object[] {Integer.valueOf(sid)});
		return v.isEmpty() ? null : ((ResourceHelper) v.elementAt(0)).m_name;
	}

	public static int getResourceParent(AgConnection dbConn, int sid) throws SQLException
	{
		return intQuery(dbConn, "SELECT PID FROM AgResources WHERE SID=?", new Object[] {Integer.valueOf(sid)}, -1);
	}

	public static int getResourceSIDByUUID(AgConnection dbConn, UUID uuid) throws SQLException
	{
		// Matches the string form of the UUID, the same form insertResource stores.
		return intQuery(dbConn, "SELECT SID FROM AgResources WHERE UUID=?", new Object[] {uuid.toString()}, -1);
	}

	/** The SID of a top-level resource, -1 when there is none. */
	public static int lookupResourceSID(AgConnection dbConn, String name) throws SQLException
	{
		// 0 is the parent of every top-level resource.
		return lookupResourceSID(dbConn, name, 0);
	}

	public static int lookupResourceSID(AgConnection dbConn, String name, int parentSID) throws SQLException
	{
		return intQuery(dbConn, "SELECT SID FROM AgResources WHERE PID=? AND Name=?",
			new Object[] {Integer.valueOf(parentSID), name}, -1);
	}

	/** The SID of a path such as "a/b/c" from the top level, -1 when a part is missing. */
	public static int lookupQualifiedResourceSID(AgConnection dbConn, String path) throws SQLException
	{
		// Starts at the top level and looks each name up under the SID found for the previous one;
		// the loop stops at the first -1. For "a/b/c", a under 0 might give 5, b under 5 give 9,
		// and a missing c under 9 gives -1. StringTokenizer skips empty tokens, so "a//b" resolves
		// like "a/b", and an empty path returns 0.
		int sid = 0;
		for (StringTokenizer st = new StringTokenizer(path, "/"); st.hasMoreTokens() && sid != -1; )
			sid = lookupResourceSID(dbConn, st.nextToken(), sid);
		return sid;
	}

	/** The names of the children of sid. */
	public static java.util.Enumeration enumerateResourceIdentifiers(AgConnection dbConn, int sid) throws SQLException
	{
		// Only the names are kept; the rest of each row is dropped.
		Vector v = select(dbConn, "WHERE PID=? ORDER BY Name", new Object[] {Integer.valueOf(sid)});
		Vector names = new Vector();
		for (int i = 0; i < v.size(); i++)
			names.addElement(((ResourceHelper) v.elementAt(i)).m_name);
		return names.elements();
	}

	/** The children of sid with their access rights. */
	public static java.util.Enumeration enumerateResourceIdentifiersMeta(AgConnection dbConn, int sid)
		throws SQLException, IOException
	{
		return enumerateResourceIdentifiersMeta(dbConn, dbConn, sid);
	}

	/** As above, the rights read through a second connection. */
	public static java.util.Enumeration enumerateResourceIdentifiersMeta(AgConnection dbConn, AgConnection dbConn2, int sid)
		throws SQLException, IOException
	{
		// The children are read and their statement closed through dbConn before any rights query
		// runs through dbConn2.
		return withRights(dbConn2, select(dbConn, "WHERE PID=? ORDER BY Name", new Object[] {Integer.valueOf(sid)})).elements();
	}

	public static java.util.Enumeration enumerateResources(AgConnection dbConn, int sid) throws SQLException, IOException
	{
		return enumerateResourceIdentifiersMeta(dbConn, dbConn, sid);
	}

	/** Adds a resource under parentSID; returns its new SID. */
	public static int insertResource(AgConnection dbConn, String name, int parentSID, UUID uuid, InputStream attrInput,
		MetaData metaTable) throws SQLException, IOException
	{
		// RETURN_GENERATED_KEYS is requested because the SID is assigned by the database and
		// returned to the caller.
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"INSERT INTO AgResources (PID, Name, UUID, Attributes, DateModified) VALUES (?,?,?,?,?)",
			Statement.RETURN_GENERATED_KEYS);
		try {
			st.setInt(1, parentSID);
			st.setString(2, name);
			// Without a UUID the row gets a freshly generated one.
			st.setString(3, uuid == null ? UUID.generate().toString() : uuid.toString());
			// The whole attribute stream is read into bytes by ContentHelper.readAll before the
			// insert.
			st.setBytes(4, ContentHelper.readAll(attrInput, -1));
			st.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			st.executeUpdate();
			ResultSet rs = st.getGeneratedKeys();
			try {
				rs.next();
				// The new SID is the first column of the first generated-key row.
				return rs.getInt(1);
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	public static boolean updateAttribute(AgConnection dbConn, int sid, InputStream in) throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"UPDATE AgResources SET Attributes=?, DateModified=? WHERE SID=?");
		try {
			// Replaces all attribute bytes and stamps DateModified with the current time.
			st.setBytes(1, ContentHelper.readAll(in, -1));
			st.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			st.setInt(3, sid);
			return dbConn.checkUpdateRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}

	public static boolean updateResourcePID(AgConnection dbConn, int sid, int newParentSID) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement("UPDATE AgResources SET PID=? WHERE SID=?");
		try {
			st.setInt(1, newParentSID);
			st.setInt(2, sid);
			// Only the parent link changes, so the whole subtree under sid moves with it.
			return dbConn.checkUpdateRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}

	public static void renameResource(AgConnection dbConn, int sid, int parentSID, String newName) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"UPDATE AgResources SET Name=? WHERE SID=? AND PID=?");
		try {
			st.setString(1, newName);
			st.setInt(2, sid);
			st.setInt(3, parentSID);
			// No matching row is reported as an SQLException, not a false result.
			if (st.executeUpdate() == 0)
				throw new SQLException("No resource " + sid + " under " + parentSID);
		} finally {
			st.close();
		}
	}

	/** Deletes a resource with its access rights. */
	public static boolean deleteResource(AgConnection dbConn, int sid) throws SQLException
	{
		// The access-rights rows go first, and how many were deleted is not checked; the result
		// depends only on the resource row's delete.
		update(dbConn, "DELETE FROM AgAccessRights WHERE SID=?", sid);
		return dbConn.checkDeleteRowCount(update(dbConn, "DELETE FROM AgResources WHERE SID=?", sid));
	}

	public static boolean deleteResource(AgConnection dbConn, String name, int parentSID) throws SQLException
	{
		int sid = lookupResourceSID(dbConn, name, parentSID);
		// An unknown name returns false before anything is deleted.
		if (sid == -1)
			return false;
		// Contents are removed before the resource row and its rights.
		ContentHelper.deleteContents(dbConn, sid);
		return deleteResource(dbConn, sid);
	}

	/** The access rights of sid, or null when none are stored. */
	public static ResourceAccessRights getResourceAccessRights(AgConnection dbConn, int sid) throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"SELECT AccessID, AccessType, Expression, ExpressionData FROM AgAccessRights WHERE SID=?");
		ResourceAccessRights rar = null;
		try {
			st.setInt(1, sid);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// Created only when a first row arrives, so a resource without rights rows yields
				// null.
				if (rar == null)
					rar = new ResourceAccessRights();
				// AccessType indexes three parallel arrays, so a stored type must fall within
				// their bounds; a second row of the same type overwrites the first.
				int type = rs.getInt(2);
				rar.m_accessID[type] = rs.getInt(1);
				rar.m_expr[type] = rs.getString(3);
				rar.m_exprBytes[type] = rs.getBytes(4);
			}
			rs.close();
		} finally {
			st.close();
		}
		return rar;
	}

	/** Stores the expression of every type that has one. */
	public static boolean insertResourceSecurity(AgConnection dbConn, int sid, ResourceAccessRights rar, MetaData metaTable)
		throws SQLException
	{
		boolean ok = true;
		// Types whose m_exprBytes is null are skipped even when m_expr is set; the loop stops at
		// the first failed insert, and rows inserted before it remain.
		for (int i = 0; ok && i < ResourceAccessRights.TYPES; i++)
			if (rar.m_exprBytes[i] != null)
				ok = insertResourceSecurity(dbConn, sid, rar, metaTable, i);
		return ok;
	}

	public static boolean insertResourceSecurity(AgConnection dbConn, int sid, ResourceAccessRights rar, MetaData metaTable,
		int type) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"INSERT INTO AgAccessRights (SID, AccessType, Expression, ExpressionData) VALUES (?,?,?,?)",
			Statement.RETURN_GENERATED_KEYS);
		try {
			st.setInt(1, sid);
			st.setInt(2, type);
			st.setString(3, rar.m_expr[type]);
			st.setBytes(4, rar.m_exprBytes[type]);
			// Anything other than one inserted row returns false and leaves m_accessID untouched.
			if (st.executeUpdate() != 1)
				return false;
			ResultSet rs = st.getGeneratedKeys();
			if (rs.next())
				rar.m_accessID[type] = rs.getInt(1);
			rs.close();
			return true;
		} finally {
			st.close();
		}
	}

	public static boolean updateResourceSecurity(AgConnection dbConn, int sid, ResourceAccessRights rar, int type)
		throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"UPDATE AgAccessRights SET Expression=?, ExpressionData=? WHERE AccessID=?");
		try {
			st.setString(1, rar.m_expr[type]);
			st.setBytes(2, rar.m_exprBytes[type]);
			st.setInt(3, rar.m_accessID[type]);
			return dbConn.checkUpdateRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}

	/** Deletes the stored expression of one type; true also when none was stored. */
	public static boolean deleteResourceSecurity(AgConnection dbConn, int sid, ResourceAccessRights rar, int type)
		throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"DELETE FROM AgAccessRights WHERE SID=? AND AccessType=?");
		try {
			st.setInt(1, sid);
			st.setInt(2, type);
			st.executeUpdate();
			// The id is reset to 0 whether or not a row was deleted.
			rar.m_accessID[type] = 0;
			return true;
		} finally {
			st.close();
		}
	}
}
