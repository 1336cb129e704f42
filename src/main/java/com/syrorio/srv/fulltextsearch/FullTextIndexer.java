package com.syrorio.srv.fulltextsearch;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the full-text indexes of the webbases' tables: the tables known per database, and the
 * building of a table's index from its rows. Failures are printed, not thrown: an index that
 * cannot be built leaves the table's data as it is.
 */
public class FullTextIndexer
{
	/** database name (lower case) to the table names with a full-text index */
	private static Hashtable g_tables = new Hashtable();

	private FullTextIndexer() {}

	private static Vector tables(String dbName)
	{
		synchronized (g_tables) {
			Vector v = (Vector) g_tables.get(dbName.toLowerCase());
			if (v == null)
				g_tables.put(dbName.toLowerCase(), v = new Vector());
			return v;
		}
	}

	public static void tableAdd(MetaData tableMeta, String dbName)
	{
		Vector v = tables(dbName);
		if (!v.contains(tableMeta.getNameProperty()))
			v.addElement(tableMeta.getNameProperty());
	}

	public static void tableRemove(MetaData tableMeta, String dbName)
	{
		tables(dbName).removeElement(tableMeta.getNameProperty());
	}

	/** Registers every table of the webbase's schema that has text search columns. */
	public static void loadWebbaseTables(AmbryWebbase webbase, String dbName)
	{
		MetaData schema = webbase.getDBSchema();
		for (MetaData m = schema == null ? null : schema.getFirstChild(); m != null; m = m.getNextMetaData())
			if ("TABLE".equalsIgnoreCase(m.getType()) && FullTextSearch.textColumns(m) != null)
				tableAdd(m, dbName);
	}

	public static void removeWebbaseTables(AmbryWebbase webbase, String dbName)
	{
		synchronized (g_tables) {
			g_tables.remove(dbName.toLowerCase());
		}
	}

	/** Rebuilds the index of the table when changed is set. */
	public static void tableIndex(MetaData tableMeta, String dbName, boolean changed)
	{
		if (changed)
			tableIndex(tableMeta, dbName);
	}

	/** Rebuilds the index of the table from all its rows. */
	public static void tableIndex(MetaData tableMeta, String dbName)
	{
		AmbryWebbase wb = null;
		AgConnection conn = null;
		int isolation = -1;
		try {
			FullTextSearch ft = FullTextSearch.createFromMeta(tableMeta, dbName);
			wb = ft.webbase();
			conn = wb.getDataConn();
			FullTextSearchColumn[] keys = ft.getKeyCols();
			String[] text = ft.getTextCols();
			conn.executeUpdate("DELETE FROM " + ft.indexTable());
			StringBuffer select = new StringBuffer("SELECT ").append(ft.keyList());
			for (int i = 0; i < text.length; i++)
				select.append(", ").append(AgSqlQGenerator.quote(text[i]));
			select.append(" FROM ").append(AgSqlQGenerator.quote(tableMeta.getNameProperty()));
			StringBuffer insert = new StringBuffer("INSERT INTO ").append(ft.indexTable()).append(" (")
				.append(ft.keyList()).append(", WORD) VALUES (");
			for (int i = 0; i <= keys.length; i++)
				insert.append(i == 0 ? "?" : ", ?");
			insert.append(')');
			// The rows may be those of a transaction that commits after the index is built, so
			// they are read uncommitted rather than waited for.
			isolation = conn.getConnection().getTransactionIsolation();
			conn.getConnection().setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
			PreparedStatement sel = conn.getConnection().prepareStatement(select.toString());
			PreparedStatement ins = conn.getConnection().prepareStatement(insert.toString());
			try {
				ResultSet rs = sel.executeQuery();
				while (rs.next()) {
					StringBuffer all = new StringBuffer();
					for (int i = 0; i < text.length; i++) {
						String s = rs.getString(keys.length + i + 1);
						if (s != null)
							all.append(' ').append(s);
					}
					Vector words = FullTextSearch.words(all.toString());
					for (int w = 0; w < words.size(); w++) {
						for (int k = 0; k < keys.length; k++)
							ins.setObject(k + 1, rs.getObject(k + 1));
						ins.setString(keys.length + 1, (String) words.elementAt(w));
						ins.executeUpdate();
					}
				}
				rs.close();
			} finally {
				sel.close();
				ins.close();
			}
		} catch (FullTextSearchException x) {
			System.out.println("Full-text index of " + tableMeta.getNameProperty() + " in " + dbName + ": " + x.getMessage());
		} catch (SQLException x) {
			System.out.println("Full-text index of " + tableMeta.getNameProperty() + " in " + dbName + ": " + x.getMessage());
		} finally {
			if (conn != null) {
				try {
					if (isolation != -1)
						conn.getConnection().setTransactionIsolation(isolation);
				} catch (SQLException ignore) {
				}
				wb.releaseDataConn(conn);
			}
		}
	}
}
