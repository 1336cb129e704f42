/*
 * Describes, builds, drops and searches the word index of one table. createFromMeta reads the text
 * columns and the primary key columns, with their java.sql.Types codes and widths, from the table
 * metadata. createIndexTable and removeIndexTable run DDL on a pooled data connection of the named
 * webbase. words() splits text into lower-case words; query() selects the keys of rows holding
 * every word and hands its open connection to the FullTextSearchResult it returns. Closing that
 * result gives the connection back. match() runs a query and looks for one row's keys among the
 * results.
 */
package com.syrorio.srv.fulltextsearch;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The full-text index of one table. The table's metadata names its text columns in !TxtSrchCols;
 * its primary key identifies a row. The index is the table AGFT_<table> of the same database,
 * with the key columns and one WORD a row for each word of the text columns. A query is a list
 * of words; a row matches when it holds them all.
 */
public class FullTextSearch
{
	/**
	 * Sets both the width of the WORD column and where words() cuts a longer word, so every stored
	 * word fits; two words that share their first 128 characters become the same word.
	 */
	static final int WORD_WIDTH = 128;

	private String   m_dbName;
	private String   m_table;
	private String[] m_textCols;
	private FullTextSearchColumn[] m_keyCols;

	private FullTextSearch() {}

	/** The full-text index of tableMeta in database dbName. */
	public static FullTextSearch createFromMeta(MetaData tableMeta, String dbName) throws FullTextSearchException
	{
		if (tableMeta == null)
			throw new FullTextSearchException("No table metadata");
		String[] text = textColumns(tableMeta);
		if (text == null || text.length == 0)
			throw new FullTextSearchException("The table " + tableMeta.getNameProperty() + " has no text search columns");
		MetaData key = tableMeta.findChildIgnoreCase("PRIMARYKEY", null, null);
		Vector keys = new Vector();
		// A table with no PRIMARYKEY child gets an empty list here, which leads to the exception
		// below.
		Vector keyNames = key == null ? new Vector() : com.syrorio.srv.sql.AgSqlDDLGenerator.keyColumns(key);
		for (int i = 0; i < keyNames.size(); i++) {
			String name = (String) keyNames.elementAt(i);
			MetaData col = tableMeta.findChildIgnoreCase("COLUMN", "Name", name);
			// A key column that has no COLUMN metadata is taken as VARCHAR with no width.
			String type = col == null ? "VARCHAR" : col.getStringValue("_ColType", "VARCHAR");
			int width = col == null ? 0 : com.syrorio.srv.sql.AgSqlDDLGenerator.num(col, "_Width", 0);
			// A width of zero or less becomes null, so createIndexTable writes the column with no
			// _Width.
			keys.addElement(new FullTextSearchColumn(name, typeCode(type), width > 0 ? Integer.valueOf(width) : null));
		}
		if (keys.isEmpty())
			throw new FullTextSearchException("The table " + tableMeta.getNameProperty() + " has no primary key");
		FullTextSearch ft = new FullTextSearch();
		ft.m_dbName = dbName;
		ft.m_table = tableMeta.getNameProperty();
		ft.m_textCols = text;
		ft.m_keyCols = new FullTextSearchColumn[keys.size()];
		keys.copyInto(ft.m_keyCols);
		return ft;
	}

	/** True when both tables index the same text columns. */
	public static boolean compare(MetaData a, MetaData b)
	{
		String[] x = textColumns(a);
		String[] y = textColumns(b);
		// When either list is null or the lengths differ, the result is true only when both are
		// null. Two tables without !TxtSrchCols therefore compare equal.
		if (x == null || y == null || x.length != y.length)
			return x == y;
		// The names are compared in order, ignoring case: "Title,Body" equals "TITLE, body" but
		// not "Body,Title".
		for (int i = 0; i < x.length; i++)
			if (!x[i].equalsIgnoreCase(y[i]))
				return false;
		return true;
	}

	/**
	 * A String[] value is returned as it is. A string is split on commas and spaces, so "Title,
	 * Body" gives {"Title", "Body"}, and an empty string gives an empty array. Any other value, or
	 * none, gives null.
	 */
	static String[] textColumns(MetaData table)
	{
		Object o = table.getObjectValue("!TxtSrchCols");
		if (o instanceof String[])
			return (String[]) o;
		if (!(o instanceof String))
			return null;
		Vector v = new Vector();
		for (StringTokenizer st = new StringTokenizer((String) o, ", "); st.hasMoreTokens(); )
			v.addElement(st.nextToken());
		String[] cols = new String[v.size()];
		v.copyInto(cols);
		return cols;
	}

	private static int typeCode(String name)
	{
		try {
			// Looks up the java.sql.Types constant with that upper-case name, so "integer" gives
			// Types.INTEGER. A name with no such constant falls back to VARCHAR.
			return Types.class.getField(name.toUpperCase()).getInt(null);
		} catch (Exception x) {
			return Types.VARCHAR;
		}
	}

	public String getName() { return m_table; }
	public FullTextSearchColumn[] getKeyCols() { return m_keyCols; }
	String[] getTextCols() { return m_textCols; }

	String indexTable()
	{
		return AgSqlQGenerator.quote("AGFT_" + m_table);
	}

	/**
	 * Lists the quoted key names in key order. query() selects them in this order, and match()
	 * relies on it.
	 */
	String keyList()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_keyCols.length; i++)
			sb.append(i == 0 ? "" : ", ").append(AgSqlQGenerator.quote(m_keyCols[i].getName()));
		return sb.toString();
	}

	AmbryWebbase webbase() throws FullTextSearchException
	{
		try {
			return AgWebbaseMgr.lookup(m_dbName);
		} catch (Exception x) {
			throw new FullTextSearchException("No webbase " + m_dbName, x);
		}
	}

	/** Runs one statement on the webbase's data database. */
	private void execute(String sql) throws FullTextSearchException
	{
		AmbryWebbase wb = webbase();
		AgConnection conn = null;
		try {
			conn = wb.getDataConn();
			conn.executeUpdate(sql);
		} catch (SQLException x) {
			throw new FullTextSearchException(sql + ": " + x.getMessage(), x);
		} finally {
			// The connection is released only if it was obtained, even when the statement fails.
			if (conn != null)
				wb.releaseDataConn(conn);
		}
	}

	public void createIndexTable() throws FullTextSearchException
	{
		StringBuffer sb = new StringBuffer("CREATE TABLE ").append(indexTable()).append(" (");
		for (int i = 0; i < m_keyCols.length; i++) {
			MetaData col = new MetaData();
			col.setValue("Name", m_keyCols[i].getName());
			// typeName turns the stored code back into a Types name, which the DDL generator then
			// reads.
			col.setValue("_ColType", typeName(m_keyCols[i].getType()));
			if (m_keyCols[i].getWidth() != null)
				col.setValue("_Width", m_keyCols[i].getWidth().toString());
			sb.append(com.syrorio.srv.sql.AgSqlDDLGenerator.columnDef(col)).append(", ");
		}
		sb.append("WORD VARCHAR(" + WORD_WIDTH + ") NOT NULL)");
		execute(sb.toString());
	}

	private static String typeName(int code)
	{
		// Scans Types' public constants for the first one with this code. An unknown code gives
		// VARCHAR.
		java.lang.reflect.Field[] fields = Types.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				if (fields[i].getInt(null) == code)
					return fields[i].getName();
			} catch (IllegalAccessException x) {
			}
		}
		return "VARCHAR";
	}

	public void removeIndexTable() throws FullTextSearchException
	{
		execute("DROP TABLE " + indexTable());
	}

	/**
	 * Whether a change of these columns (name and value in turn) touches the index: true when one
	 * of them is a text column.
	 */
	public boolean updateValues(Vector namesAndValues)
	{
		// The vector alternates name and value, so only the even positions are checked. For
		// example, ["Title","x","Price","3"] with Title as a text column gives true.
		for (int i = 0; namesAndValues != null && i < namesAndValues.size(); i += 2)
			for (int k = 0; k < m_textCols.length; k++)
				if (m_textCols[k].equalsIgnoreCase((String) namesAndValues.elementAt(i)))
					return true;
		return false;
	}

	/** The words of a text, in lower case. */
	static Vector words(String text)
	{
		Vector v = new Vector();
		StringBuffer w = new StringBuffer();
		// The loop runs one step past the end and reads a space there, so a word at the end of the
		// text is still added. A null text gives an empty vector.
		for (int i = 0; text != null && i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ' ';
			if (Character.isLetterOrDigit(c))
				w.append(Character.toLowerCase(c));
			else if (w.length() > 0) {
				String s = w.length() > WORD_WIDTH ? w.substring(0, WORD_WIDTH) : w.toString();
				// Words are kept once each, in the order they first appear: "Hello, hello World!"
				// gives ["hello", "world"].
				if (!v.contains(s))
					v.addElement(s);
				w.setLength(0);
			}
		}
		return v;
	}

	/** The keys of the rows that hold every word of the query. */
	public FullTextSearchResult query(String queryString) throws FullTextSearchException, SQLException
	{
		Vector words = words(queryString);
		// Stops an empty SQL string and a query that would match nothing.
		if (words.isEmpty())
			throw new FullTextSearchException("The full-text query has no word: " + queryString);
		StringBuffer sql = new StringBuffer();
		// Builds one SELECT per word, joined by INTERSECT. Two words give "SELECT keys FROM AGFT_t
		// WHERE WORD=? INTERSECT SELECT keys FROM AGFT_t WHERE WORD=?", with the parameters bound
		// in word order.
		for (int i = 0; i < words.size(); i++)
			sql.append(i == 0 ? "" : " INTERSECT ").append("SELECT ").append(keyList()).append(" FROM ")
				.append(indexTable()).append(" WHERE WORD=?");
		AmbryWebbase wb = webbase();
		AgConnection conn = wb.getDataConn();
		try {
			PreparedStatement st = conn.getConnection().prepareStatement(sql.toString());
			for (int i = 0; i < words.size(); i++)
				st.setString(i + 1, (String) words.elementAt(i));
			// On success the result owns the connection, and the caller must close it. If
			// preparing the statement or running the query in the result's constructor fails, the
			// connection is released here.
			return new FullTextSearchResult(wb, conn, st, m_keyCols);
		} catch (SQLException x) {
			wb.releaseDataConn(conn);
			throw x;
		}
	}

	/** Whether the row with these keys, in string form, holds every word of the query. */
	public boolean match(String queryString, String[] keys) throws FullTextSearchException
	{
		FullTextSearchResult r = null;
		try {
			r = query(queryString);
			ResultSet rs = r.getResultSet();
			while (r.next()) {
				boolean same = true;
				for (int i = 0; same && i < keys.length; i++)
					same = String.valueOf(rs.getObject(i + 1)).equals(keys[i]);
				if (same)
					return true;
			}
			return false;
		} catch (SQLException x) {
			throw new FullTextSearchException(x.getMessage(), x);
		} finally {
			// Closing the result also gives its connection back, on every exit path.
			if (r != null)
				r.close();
		}
	}
}
