/*
 * Finds property descriptors in up to three name tables, each built from a list and tied to a
 * match mode, and converts property tables to and from MetaData trees. Each lookup normalizes the
 * name for the table it searches and tries tables 0, 1 and 2 in order. propsToMetaData passes
 * string-typed values through and turns other values into strings. propsFromMetaData turns values
 * back into Integer or Boolean through AgConvert, and bFilter drops names that no table knows.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;

public class PvAdmPropertyMgr
{
	public static final int	MATCH_EQ = 1;
	public static final int	MATCH_STARTS_WITH = 2;

	/**
	 * An entry is null when its list was null or empty; every lookup skips such tables.
	 */
	private Hashtable[]		m_tables;
	/**
	 * Only MATCH_STARTS_WITH is tested, so any other value behaves as an exact match.
	 */
	private int[]			m_matchModes;

	public PvAdmPropertyMgr(PvAdmProperty[] propList1, int matchMode1,
	                        PvAdmProperty[] propList2, int matchMode2,
	                        PvAdmProperty[] propList3, int matchMode3)
	{
		m_tables = new Hashtable[3];
		m_tables[0] = propListToTable(propList1);
		m_tables[1] = propListToTable(propList2);
		m_tables[2] = propListToTable(propList3);

		m_matchModes = new int[3];
		m_matchModes[0] = matchMode1;
		m_matchModes[1] = matchMode2;
		m_matchModes[2] = matchMode3;
	}

	private Object	destringifyPropValue(String propName, Object propValue, boolean bFilter)
	{
		Object			convertedValue = null;
		Integer			kind;

		// getPropertyKind returns the value type code, not the access kind.
		kind = getPropertyKind(propName);
		// String and string-array values pass through unchanged; integer and boolean types are
		// converted; object-typed and unknown names fall to the last branch.
		if (!PvAdmProperty.PROPVAL_TYPE_STRING.equals(kind) &&
			!PvAdmProperty.PROPVAL_TYPE_STRING_ARRAY.equals(kind))
		{
			if (PvAdmProperty.PROPVAL_TYPE_INTEGER.equals(kind))
				convertedValue = AgConvert.toInteger(propValue);
			else if (PvAdmProperty.PROPVAL_TYPE_BOOLEAN.equals(kind))
				convertedValue = AgConvert.toBoolean(propValue);
			else 
			{
				// With bFilter an unknown name, whose type is null, becomes null, and the caller
				// then drops it; object-typed values are kept as they are.
				if (bFilter) {
				    if (kind != null) {
				        convertedValue = propValue;
				    }
				}
				else
				    convertedValue = propValue;
			}
		}
		else
			convertedValue = propValue;
		return convertedValue;
	}
		
	/**
	 * In starts-with mode, names with the LDAP prefix are cut after the first dot that follows the
	 * prefix. For example, "com.syrorio.srv.LDAPa.port" becomes "com.syrorio.srv.LDAPa.", so the table
	 * key must end with that dot. A name with no such dot stays unchanged.
	 */
	private String	getNormalizedPropName(String propName, int tableIndex)
	{
		String normPropName = propName;
		if (m_matchModes[tableIndex] == MATCH_STARTS_WITH &&
		    propName.startsWith("com.syrorio.srv.LDAP"))
		{
			// The search starts at index 20, the prefix length. "com.syrorio.srv.LDAP.x" therefore
			// finds its dot at once and becomes "com.syrorio.srv.LDAP.".
			int index = propName.indexOf('.', "com.syrorio.srv.LDAP".length());
			if (index != -1)
				normPropName = propName.substring(0, index + 1);
		}

		return normPropName;
	}

	// returns null if property is unknown
	public Integer	getPropertyKind(String name)
	{
		// Returns the value type code, despite the method name.
		Integer valueType = null;
		PvAdmProperty prop = lookupProperty(name);
		if (prop != null)
			valueType = prop.getValueType();
		return valueType;
	}

	public boolean	isPropertyInList(String name, int listID)
	{
		boolean isInList = false;
		// An out-of-range listID gives false instead of throwing.
		if (listID >= 0 && listID < m_tables.length)
		{
			String normPropName = getNormalizedPropName(name, listID);
			if (m_tables[listID] != null)
				if (m_tables[listID].containsKey(normPropName))
					isInList = true;
		}
		return isInList;
	}

	// On unknown properties, returns false
	public boolean	isPropertyReadOnly(String name)
	{
		PvAdmProperty prop = lookupProperty(name);
		return ((prop != null) ? prop.isReadOnly() : false);
	}

	// On unknown properties, returns false
	public boolean	isPropertyReadWrite(String name)
	{
		PvAdmProperty prop = lookupProperty(name);
		return ((prop != null) ? prop.isReadWrite() : false);
	}

	// On unknown properties, returns false
	public boolean	isPropertyWriteOnly(String name)
	{
		PvAdmProperty prop = lookupProperty(name);
		return ((prop != null) ? prop.isWriteOnly() : false);
	}

	public boolean	isValidProperty(String name)
	{
		boolean isValid = false;
		// A name is valid when any table holds its normalized form under that table's own mode.
		for (int i = 0; i < m_tables.length; ++i)
		{
			if (m_tables[i] != null)
			{
				String normPropName = getNormalizedPropName(name, i);
				if (m_tables[i].containsKey(normPropName))
				{
					isValid = true;
					break;
				}
			}
		}
		return isValid;
	}

	// returns null if the value is valid; on failure it returns
	// a description of the expected type
	// on unknown properties returns "Unknown"
	public String	isValidValueType(String propName, Object propValue)
	{
		String ret;
		PvAdmProperty prop = lookupProperty(propName);
		if (prop != null)
			ret = prop.isValidValueType(propValue);
		else
			ret = "Unknown";
		return ret;
	}

	public PvAdmProperty	lookupProperty(String name)
	{
		PvAdmProperty	prop = null;
		// The first table with a match wins, so a name found in tables 0 and 2 resolves to table
		// 0's descriptor.
		for (int i = 0; i < m_tables.length; ++i)
		{
			if (m_tables[i] != null)
			{
				String normPropName = getNormalizedPropName(name, i);
				prop = (PvAdmProperty) m_tables[i].get(normPropName);
				if (prop != null)
					break;
			}
		}
		return prop;
	}

	public PvAdmProperty	lookupPropertyInList(String name, int listID)
	{
		PvAdmProperty prop = null;
		if (listID >= 0 && listID < m_tables.length)
		{
			if (m_tables[listID] != null)
			{
				String normPropName = getNormalizedPropName(name, listID);
				prop = (PvAdmProperty) m_tables[listID].get(normPropName);
			}
		}
		return prop;
	}

	private Hashtable	propListToTable(PvAdmProperty[] propList)
	{
		Hashtable table = null;
		// A null or empty list yields a null table. Entries with a null name are skipped, and a
		// duplicate name replaces the earlier entry.
		if (propList != null && propList.length > 0)
		{
			table = new Hashtable();
			for (int i = 0; i < propList.length; ++i)
			{
				String propName = propList[i].getName();
				if (propName != null)
					table.put(propName, propList[i]);
			}
		}
		return table;
	}

	// Unknown properties are kept as in the MetaData unless bFilter is set
	public Hashtable	propsFromMetaData(MetaData meta,
	                                      boolean bConvert, boolean bFilter)
	{
		Hashtable		props = new Hashtable();
		MetaData		child;

		for (child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
		{
			if ("Property".equals(child.getType()))
			{
				// Only "Property" children count; the name is normalized through PvAdmServerProps
				// before any lookup.
				String propName = (String) child.getProperty("Name");
				propName = PvAdmServerProps.normalizePropertyName(propName);
				Object propValue = child.getProperty("Value");
				// Entries without a name or a value are skipped.
				if (propName != null && propValue != null)
				{
					if (bConvert)
					{
						// With bConvert, filtering happens inside the conversion, because an
						// unknown name comes back null and the check below drops it; without
						// bConvert, isValidProperty does the filtering.
						propValue = destringifyPropValue(propName, propValue, bFilter);
					}
					else
					{
						if (bFilter)
						{
							if (!isValidProperty(propName))
								continue;
						}
					}
					if (propValue != null)
						props.put(propName, propValue);
				}
			}
		}

		return props;
	}

	// Unknown properties are added to the MetaData unless bFilter is set
	public MetaData		propsToMetaData(Hashtable props,
	                                        boolean bConvert, boolean bFilter)
	{
		MetaData		meta = new MetaData();
		MetaData		child;

		Enumeration keys = props.keys();
		while(keys.hasMoreElements())
		{
			// The child is added before the filter runs, so a skipped or null-valued property
			// still leaves a "Property" child without Name or Value.
			child = meta.addChild();
			child.setType("Property");

			// Keys must be Strings, or this cast fails.
			String propName = (String) keys.nextElement();
			Object propValue = props.get(propName);

			if (bConvert)
				propValue = stringifyPropValue(propName, propValue, bFilter);
			else
			{
				if (bFilter)
				{
					if (!isValidProperty(propName))
						continue;
				}
			}

			if (propValue != null)
			{
				child.setProperty("Name", propName);
				child.setProperty("Value", propValue);
			}
		}

		return meta;
	}

	private Object	stringifyPropValue(String propName, Object propValue, boolean bFilter)
	{
		Object			convertedValue = null;
		Integer			kind;

		kind = getPropertyKind(propName);
		// send to server as string
		if (PvAdmProperty.PROPVAL_TYPE_STRING.equals(kind) ||
		    PvAdmProperty.PROPVAL_TYPE_STRING_ARRAY.equals(kind))
		{
			convertedValue = propValue;
		}
		else
		{
			if (bFilter)
			{
				if (kind != null)
					convertedValue = AgConvert.toString(propValue);
			}
			else
				convertedValue = AgConvert.toString(propValue);
		}
		return convertedValue;
	}
}
