package com.syrorio.rt.util;

import java.util.Hashtable;

/**
 * A node of a TreeDataStore: a TreeNode with its own property bag, a cached display entry number
 * and, optionally, a child DataStore that stands in place of the node's children.
 */
public class TreeDataStoreNode extends TreeNode implements AgiPropertyBag
{
	private Hashtable m_properties;
	private DataStore m_childDS;
	private int m_displayEntryNumber = -1;

	public Object getProperty(String name)
	{
		return m_properties == null ? null : m_properties.get(name);
	}

	/**
	 * A null value removes the property.
	 */
	public boolean setProperty(String name, Object value)
	{
		if (m_properties == null)
			m_properties = new Hashtable();
		if (value == null)
			m_properties.remove(name);
		else
			m_properties.put(name, value);
		return true;
	}

	public DataStore getChildDS()
	{
		return m_childDS;
	}

	public void setChildDS(DataStore ds)
	{
		m_childDS = ds;
	}

	public int getDisplayEntryNumber()
	{
		return m_displayEntryNumber;
	}

	public void setDisplayEntryNumber(int number)
	{
		m_displayEntryNumber = number;
	}
}
