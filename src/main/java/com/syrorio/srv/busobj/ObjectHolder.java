package com.syrorio.srv.busobj;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the business objects that listen to one table or view, under a name such as
 * "Table orders in Database sales". Every holder is known by its name, so those of a database
 * are dropped when it shuts down.
 */
public class ObjectHolder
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
}
