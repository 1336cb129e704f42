/*
 * Collects the distinct names of the tables that one update request changes, the database they
 * belong to, and each table's TableEventProgress. The names keep the order of their first
 * addTable.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiDatabase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The tables that one update request changes, each with the progress its listeners reported
 * when the transaction began.
 */
public class TableListenerSet
{
	private AgiDatabase m_database;
	private Vector      m_tables = new Vector();
	private Hashtable   m_progress = new Hashtable();

	public void setDatabase(AgiDatabase database) { m_database = database; }
	public AgiDatabase getDatabase() { return m_database; }

	public void addTable(String tableName)
	{
		// A table that is added twice is listed only once.
		if (!m_tables.contains(tableName))
			m_tables.addElement(tableName);
	}

	public Enumeration getTableNames()
	{
		return m_tables.elements();
	}

	public void saveProgess(String tableName, TableEventProgress progress)
	{
		// A null progress is not stored, so getProgess then returns null, just as for a table that
		// was never saved.
		if (progress != null)
			m_progress.put(tableName, progress);
	}

	public TableEventProgress getProgess(String tableName)
	{
		return (TableEventProgress) m_progress.get(tableName);
	}
}
