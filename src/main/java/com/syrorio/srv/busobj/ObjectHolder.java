package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiTable;
import com.syrorio.srv.sql.AgConnection;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the business objects that listen to one table or view, under a name such as
 * "Table orders in Database sales", and is the table that tells them of its changes. Every holder
 * is known by its name, so those of a database are dropped when it shuts down. The tree has no
 * listener that registers here, so the events reach no one yet.
 */
public class ObjectHolder implements AgiTable, AgiTableEventProducer
{
	private static Vector g_holders = new Vector();

	private String m_name;

	public ObjectHolder(String name)
	{
		m_name = name;
		g_holders.addElement(this);
	}

	/** Drops the holders of database dbName. */
	public static void removeDatabaseFromAllHolders(String dbName)
	{
		String suffix = " in Database " + dbName;
		synchronized (g_holders) {
			for (Enumeration e = ((Vector) g_holders.clone()).elements(); e.hasMoreElements(); ) {
				ObjectHolder h = (ObjectHolder) e.nextElement();
				if (h.m_name.endsWith(suffix))
					g_holders.removeElement(h);
			}
		}
	}

	public TableEventProgress fireBeforeTableListeners(int tid, AgConnection dbConn)
	{
		return new TableEventProgress();
	}

	public void fireTableListeners(TableEventProgress progress, int method, AgaRowData data)
	{
	}

	public void fireModifyTableListeners(TableEventProgress progress, AgaRowData oldData, AgaRowData newData)
	{
	}
}
