package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Reads schema metadata from a live database through JDBC and compares it with cached schema.
 * A database schema is a DATABASE node with TABLE and VIEW children; tables are those of the
 * connection's current schema. The server's own tables are the ones whose names start with Ag.
 */
public class PvDBMeta
{
	static final String SYSTEM_PREFIX = "AG";

	private PvDBMeta() {}

	/** The name as the database stores an unquoted identifier. */
	public static String getCasedName(AgConnection dbConn, String name)
	{
		if (name == null)
			return null;
		if (dbConn.isIdUpperCase())
			return name.toUpperCase();
		if (dbConn.isIdLowerCase())
			return name.toLowerCase();
		return name;
	}

	public static String getQuotedName(AgConnection dbConn, String name)
	{
		return AgSqlQGenerator.quote(name);
	}

	/**
	 * True when the database compares text case-sensitively, as the platform's SUPPORTED entry
	 * says in CaseSensitive (1 when it says nothing).
	 */
	public static boolean getCharSensitivity(AgConnection dbConn) throws SQLException
	{
		MetaData meta = dbConn.getDBMSPlatform() == null ? null : dbConn.getDBMSPlatform().getMeta();
		MetaData supported = meta == null ? null : meta.findChild("SUPPORTED", null, null);
		return supported == null || supported.getIntValue("CaseSensitive", 1) != 0;
	}

	public static boolean isViewLenient()
	{
		return false;
	}

	public static String constructTableName(String owner, String name)
	{
		return owner == null ? name : owner + "." + name;
	}

	public static String extractTableOwner(String name)
	{
		int dot = name.indexOf('.');
		return dot < 0 ? null : name.substring(0, dot);
	}

	public static String extractTableName(String name)
	{
		return name.substring(name.indexOf('.') + 1);
	}

	/** Adds the names of the server's own tables that the database holds. */
	public static void getAgTableNames(AgConnection dbConn, Vector agTables) throws SQLException
	{
		Vector all = new Vector();
		listNames(dbConn, "%", new String[] {"TABLE"}, all);
		for (int i = 0; i < all.size(); i++)
			if (isSystemName((String) all.elementAt(i)))
				agTables.addElement(all.elementAt(i));
	}

	/**
	 * Fills tables and views with the user tables and views that dbTablesInfo selects: the names
	 * in its TableNameList and those matching its TableNamePattern (LIKE patterns). Without
	 * dbTablesInfo every user table and view is selected. Listed names that do not exist go to
	 * invalidTables, patterns that match nothing to patternsNotResolved.
	 */
	public static void getTableAndViewNames(AgConnection dbConn, MetaData dbTablesInfo, Vector tables,
		Vector views, Vector invalidTables, Vector patternsNotResolved) throws SQLException
	{
		String[] list = dbTablesInfo == null ? null : dbTablesInfo.getStringArrayValue("TableNameList");
		String[] patterns = dbTablesInfo == null ? null : dbTablesInfo.getStringArrayValue("TableNamePattern");
		if (dbTablesInfo == null) {
			expandNamePatternsToTableNames(dbConn, "%", tables, views, null);
			return;
		}
		for (int i = 0; list != null && i < list.length; i++) {
			int found = tables.size() + views.size();
			expandNamePatternsToTableNames(dbConn, getCasedName(dbConn, list[i]), tables, views, null);
			if (found == tables.size() + views.size() && invalidTables != null)
				invalidTables.addElement(list[i]);
		}
		for (int i = 0; patterns != null && i < patterns.length; i++) {
			int found = tables.size() + views.size();
			expandNamePatternsToTableNames(dbConn, patterns[i], tables, views, null);
			if (found == tables.size() + views.size() && patternsNotResolved != null)
				patternsNotResolved.addElement(patterns[i]);
		}
	}

	/** Adds the user tables and views whose names match the LIKE pattern, each once. */
	public static void expandNamePatternsToTableNames(AgConnection dbConn, String pattern, Vector tables,
		Vector views, Vector reserved) throws SQLException
	{
		Vector t = new Vector();
		Vector v = new Vector();
		listNames(dbConn, pattern, new String[] {"TABLE"}, t);
		listNames(dbConn, pattern, new String[] {"VIEW"}, v);
		add(t, tables);
		add(v, views);
	}

	private static void add(Vector names, Vector to)
	{
		for (int i = 0; i < names.size(); i++) {
			String n = (String) names.elementAt(i);
			if (!isSystemName(n) && !to.contains(n))
				to.addElement(n);
		}
	}

	static boolean isSystemName(String name)
	{
		return name.toUpperCase().startsWith(SYSTEM_PREFIX);
	}

	private static void listNames(AgConnection dbConn, String pattern, String[] types, Vector names) throws SQLException
	{
		DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
		ResultSet rs = dmd.getTables(null, dbConn.getConnection().getSchema(), pattern, types);
		try {
			while (rs.next())
				names.addElement(rs.getString("TABLE_NAME"));
		} finally {
			rs.close();
		}
	}

	/** The stored name of table in the current schema, matched ignoring case, or null. */
	private static String storedName(AgConnection dbConn, String table) throws SQLException
	{
		Vector all = new Vector();
		listNames(dbConn, "%", new String[] {"TABLE", "VIEW"}, all);
		for (int i = 0; i < all.size(); i++)
			if (((String) all.elementAt(i)).equalsIgnoreCase(table))
				return (String) all.elementAt(i);
		return null;
	}

	/**
	 * The TABLE (or VIEW) node of a table as the database holds it: COLUMN children with _ColType
	 * (the java.sql.Types name), _Width, _Scale, _NotNull and _AutoInc, and its PRIMARYKEY. The node
	 * takes the name as given, with the stored name in _DbName; null when the table does not exist.
	 */
	public static MetaData getTableSchema(AgConnection dbConn, String owner, String table, MetaData dbSchema)
		throws SQLException
	{
		String stored = storedName(dbConn, table);
		if (stored == null)
			return null;
		DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
		String schema = dbConn.getConnection().getSchema();
		MetaData meta = new MetaData();
		meta.setType(isView(dbConn, stored) ? "VIEW" : "TABLE");
		meta.setValue("Name", table);
		meta.setValue("_DbName", stored);
		ResultSet rs = dmd.getColumns(null, schema, stored, "%");
		try {
			while (rs.next()) {
				MetaData col = meta.addChild();
				col.setType("COLUMN");
				col.setValue("Name", rs.getString("COLUMN_NAME"));
				int type = rs.getInt("DATA_TYPE");
				col.setValue("_ColType", typeName(type));
				int size = rs.getInt("COLUMN_SIZE");
				if (type == Types.CHAR || type == Types.VARCHAR || type == Types.DECIMAL || type == Types.NUMERIC)
					col.setValue("_Width", size);
				if (type == Types.DECIMAL || type == Types.NUMERIC)
					col.setValue("_Scale", rs.getInt("DECIMAL_DIGITS"));
				if (rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls)
					col.setValue("_NotNull", 1);
				if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")))
					col.setValue("_AutoInc", 1);
			}
		} finally {
			rs.close();
		}
		rs = dmd.getPrimaryKeys(null, schema, stored);
		Vector keys = new Vector();
		try {
			while (rs.next()) {
				int seq = rs.getInt("KEY_SEQ");
				if (keys.size() < seq)
					keys.setSize(seq);
				keys.setElementAt(rs.getString("COLUMN_NAME"), seq - 1);
			}
		} finally {
			rs.close();
		}
		if (!keys.isEmpty()) {
			MetaData key = meta.addChild();
			key.setType("PRIMARYKEY");
			String[] cols = new String[keys.size()];
			keys.copyInto(cols);
			key.setValue("_Columns", cols);
		}
		return meta;
	}

	private static boolean isView(AgConnection dbConn, String stored) throws SQLException
	{
		Vector v = new Vector();
		listNames(dbConn, stored, new String[] {"VIEW"}, v);
		return v.size() > 0;
	}

	/** The name of a java.sql.Types code, e.g. VARCHAR for Types.VARCHAR. */
	static String typeName(int type)
	{
		java.lang.reflect.Field[] fields = Types.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				if (fields[i].getInt(null) == type)
					return fields[i].getName();
			} catch (IllegalAccessException x) {
			}
		}
		return "OTHER";
	}

	/** The schema of every table and view of the database. */
	public static MetaData getDatabaseSchema(AgConnection dbConn) throws SQLException
	{
		return getDatabaseSchema(dbConn, false);
	}

	/** The schema of the server's own tables when agTablesOnly, else of every table and view. */
	public static MetaData getDatabaseSchema(AgConnection dbConn, boolean agTablesOnly) throws SQLException
	{
		Vector names = new Vector();
		if (agTablesOnly)
			getAgTableNames(dbConn, names);
		else
			listNames(dbConn, "%", new String[] {"TABLE", "VIEW"}, names);
		return getDatabaseSchema(dbConn, names, null);
	}

	/** The schema of the named tables and views. */
	public static MetaData getDatabaseSchema(AgConnection dbConn, Vector tables, Vector views) throws SQLException
	{
		MetaData db = new MetaData();
		db.setType("DATABASE");
		db.setValue("Name", dbConn.getDBEnv().getDBName());
		for (int k = 0; k < 2; k++) {
			Vector names = k == 0 ? tables : views;
			for (int i = 0; names != null && i < names.size(); i++) {
				MetaData t = getTableSchema(dbConn, null, (String) names.elementAt(i), null);
				if (t != null)
					db.appendTail(t);
			}
		}
		return db;
	}

	/**
	 * The live schema of the tables and views that the cached schema holds, with the cached
	 * schema's own properties. With shadowed set the server's own tables are skipped: they live in
	 * the system database. Tables that no longer exist go to invalidTables.
	 */
	public static MetaData getDatabaseSchema(AgConnection dbConn, MetaData cachedSchema, Vector invalidTables,
		boolean shadowed) throws SQLException
	{
		MetaData db = new MetaData();
		db.setType("DATABASE");
		MetaData.mergeProperties(cachedSchema, db);
		for (MetaData m = cachedSchema.getFirstChild(); m != null; m = m.getNextMetaData()) {
			if (!"TABLE".equalsIgnoreCase(m.getType()) && !"VIEW".equalsIgnoreCase(m.getType()))
				continue;
			String name = m.getNameProperty();
			if (shadowed && isSystemName(name))
				continue;
			MetaData t = getTableSchema(dbConn, null, name, cachedSchema);
			if (t != null)
				db.appendTail(t);
			else if (invalidTables != null)
				invalidTables.addElement(name);
		}
		return db;
	}

	/**
	 * Messages for the tables of a that b lacks or holds with other columns; null when b has all
	 * of them alike.
	 */
	public static Vector compareDBSchema(AgConnection dbConn, MetaData a, MetaData b)
	{
		Vector msgs = new Vector();
		for (MetaData t = a.getFirstChild(); t != null; t = t.getNextMetaData()) {
			if (!"TABLE".equalsIgnoreCase(t.getType()))
				continue;
			MetaData other = b.findChildIgnoreCase("TABLE", "Name", t.getNameProperty());
			String msg = other == null ? "Table " + t.getNameProperty() + " is missing"
				: compareTableSchema(null, other, t);
			if (msg != null)
				msgs.addElement(msg);
		}
		return msgs.size() == 0 ? null : msgs;
	}

	/**
	 * Compares the columns of the live table dbTable with those of the expected one; the message
	 * names the first column missing or of another type, null when they agree.
	 */
	public static String compareTableSchema(MetaData platformMeta, MetaData dbTable, MetaData meta)
	{
		if (dbTable == null)
			return "Table " + meta.getNameProperty() + " is missing";
		for (MetaData c = meta.getFirstChild(); c != null; c = c.getNextMetaData()) {
			if (!"COLUMN".equalsIgnoreCase(c.getType()))
				continue;
			MetaData d = dbTable.findChildIgnoreCase("COLUMN", "Name", c.getNameProperty());
			if (d == null)
				return "Column " + c.getNameProperty() + " of " + meta.getNameProperty() + " is missing";
			String want = c.getStringValue("_ColType", null);
			String have = d.getStringValue("_ColType", null);
			if (want != null && have != null && !sameType(want, have))
				return "Column " + c.getNameProperty() + " of " + meta.getNameProperty() + " is " + have + ", not " + want;
		}
		for (MetaData d = dbTable.getFirstChild(); d != null; d = d.getNextMetaData())
			if ("COLUMN".equalsIgnoreCase(d.getType())
				&& meta.findChildIgnoreCase("COLUMN", "Name", d.getNameProperty()) == null)
				return "Column " + d.getNameProperty() + " of " + meta.getNameProperty() + " is not known";
		return null;
	}

	/** Types alike once the DDL generator has mapped them, e.g. BIT and SMALLINT. */
	private static boolean sameType(String want, String have)
	{
		MetaData w = new MetaData();
		w.setValue("_ColType", want);
		MetaData h = new MetaData();
		h.setValue("_ColType", have);
		String a = com.syrorio.srv.sql.AgSqlDDLGenerator.baseType(w);
		String b = com.syrorio.srv.sql.AgSqlDDLGenerator.baseType(h);
		return a.equals(b);
	}

	/** The TABLE or VIEW child of meta with that name and owner, ignoring case, or null. */
	public static MetaData findTableByOwnerAndName(MetaData meta, String name, String owner) throws SQLException
	{
		for (MetaData m = meta.getFirstChild(); m != null; m = m.getNextMetaData()) {
			if (!"TABLE".equalsIgnoreCase(m.getType()) && !"VIEW".equalsIgnoreCase(m.getType()))
				continue;
			String o = m.getStringValue("Owner", null);
			if (name.equalsIgnoreCase(m.getNameProperty()) && (owner == null || owner.equalsIgnoreCase(o)))
				return m;
		}
		throw new SQLException("No table " + constructTableName(owner, name));
	}
}
