package com.syrorio.shr.util;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/*
 * @discussion Encapsulates a type, property, and single or multiple values for the type and property.<BR>
 * This is a simple class to provide for holding (type, property, values) tuples.<BR>
 * <B>Note: the single value or set of values are generic Object types as specified in the property value</B>
 */
public class AgoMetaTypePropertyValueTuple 
{
	/**
	 *
	 * @discussion The type of a prefs meta data item.<BR>
	 *
	 */
	public String m_type;
	/**
	 *
	 * @discussion The property name for a prefs meta data item.<BR>
	 *
	 */
	public String m_property;
	/**
	 *
	 * @discussion The single value for the meta data item.<BR>
	 *
	 */
	public Object m_value;
	/**
	 *
	 * @discussion Multiple values for the meta data item.<BR>
	 *
	 */
	public Object[] m_values;

	/**
	 *
	 * @discussion Internal use only: The number of values in so-called set when more than one value for the tuple.<BR>
	 *
	 */

	public int m_valuesCount      = -1;

	/*
	 * @discussion Internal use only: private constructor prevents instantiation of empty instances of AgoMetaTypePropertyValueTuple,
	 * @discussion along with providing a quick means to create a filled single tuple entity.<BR>
	 * @discussion The caller should use the static method <b>createTuples()</b>instead.
	 * @param type - string type of the meta data item
	 * @param prop - string property name of the meta data item
	 * @param value - single object value of the meta data item
	 * @see #createTuples
	 */
	private AgoMetaTypePropertyValueTuple (String type, String prop, Object value)
	{
		m_type  = type;
		m_property  = prop;

		// m_valuesCount of -1 marks a single value held in m_value. The array forms set m_value to
		// null and fill m_values.
		if (value instanceof String)
		{// single string value, trimmed
			m_value   = ((String)value).trim();
			m_values  = null;
			m_valuesCount  = -1;

			return;
		}
		else if (value instanceof String[])
		{// array of strings, each trimmed
			m_value   = null;

			// Each element is trimmed, so a null element throws NullPointerException.
			String[] sArray = (String[])value;
			m_valuesCount  = sArray.length ;
			m_values  = new String[m_valuesCount];

			for (int i = 0; i < m_valuesCount ; i++)
				m_values[i]  = sArray[i].trim();
		}
		else if (value instanceof Object[])
		{
			// This test must come after the String[] one, because a String[] is also an Object[]
			// and would then go untrimmed. Elements are copied by reference.
			m_value   = null;

			Object[] oArray = (Object[])value;
			m_valuesCount  = oArray.length ;
			m_values  = new Object[m_valuesCount];

			for (int i = 0; i < m_valuesCount ; i++)
				m_values[i]  = oArray[i];
		}
		else
		{// any other single value is kept as is
			m_value   = value;
			m_values  = null;
			m_valuesCount  = -1;
		}
	}

	/*
	 * @discussion Factory method for a AgoMetaTypePropertyValueTuples.<BR>
	 * @discussion This method generates one or more AgoMetaTypePropertyValueTuple instances based on the supplied MetaData arg.
	 * @param treeOfExcludedMeta  Container whose EXCLUDE children are turned into tuples.
	 * @return AgoMetaTypePropertyValueTuple[] Returns an array of AgoMetaTypePropertyValueTuple instances, or null if there are no EXCLUDE children.
	 */
	static public AgoMetaTypePropertyValueTuple[] createTuples (MetaData treeOfExcludedMeta)
	throws AgoException
	{		
		// A null container is rejected, but a container without EXCLUDE children is not.
		if (treeOfExcludedMeta == null)
			throw new AgoException("AgoMetaTypePropertyValueTuple creation error : must specify container of at least one EXCLUDE meta data"); 

		AgoMetaTypePropertyValueTuple[] tpvTuples = null; 
		Vector v = null;

		// Only Property and Values are required; Type may be null. A child whose getType() returns
		// null makes equals throw NullPointerException.
		for (MetaData exclMeta=treeOfExcludedMeta.getFirstChild(); exclMeta != null; exclMeta=exclMeta.getNextMetaData())
		{
			// only EXCLUDE children are turned into tuples
			if (exclMeta.getType().equals("EXCLUDE"))
			{
				String typeName = exclMeta.getStringValue("Type");
				String propName = exclMeta.getStringValue("Property");
				Object propVal  = exclMeta.getObjectValue("Values");

				if (propName == null)
					throw new AgoException("AgoMetaTypePropertyValueTuple creation error : EXCLUDE meta data node does not specify property for Type="+typeName);

				if (propVal == null)
					throw new AgoException("AgoMetaTypePropertyValueTuple creation error : EXCLUDE meta data node does not contain any values for Type="+typeName+", Property="+propName);

				AgoMetaTypePropertyValueTuple tuple = new AgoMetaTypePropertyValueTuple (typeName, propName, propVal); 
				if (v == null)
					v = new Vector();
				v.addElement(tuple);
			}
		}
		
		// With no EXCLUDE child, v stays null and the method returns null, not an empty array.
		// Tuples keep child order.
		if (v != null)
		{
			int i = v.size();
			tpvTuples = new AgoMetaTypePropertyValueTuple[i];
			Enumeration e = v.elements();

			i = 0;
			while(e.hasMoreElements())
			{
				tpvTuples[i] = (AgoMetaTypePropertyValueTuple)e.nextElement();
				i++;
			}
		}

		return tpvTuples;
	}
}
