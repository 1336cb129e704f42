package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;

import java.net.URL;
import java.util.Hashtable;

/**
 * Static lookup tables for ADM types: name to int type and message id, and directory mappings.
 * Each instance also holds a per-server cache of the Silvermaster name.
 */
public class ElementNameHelper {

	/**
	 * We store information for supported Types we know about.
	 * Each array entry consists of 3 parts: 1) adm-type; 2) int type
	 * and 3) msg id for localized name (specific to ADM). 
	 */
	private final static Object[] g_supportedTypes =
	{
		"Server",					new Integer(12),	new Integer(109),
		"Database",					new Integer(13),	new Integer(110),
		"Objects",					new Integer(3),		new Integer(111),
		"Forms",					new Integer(1),		new Integer(112),
		"General",					new Integer(8),		new Integer(114),
		"Images",					new Integer(6),		new Integer(113),
		"Jars",						new Integer(10),	new Integer(115),
		"EJB JARs & Media",			new Integer(5),		new Integer(116),
		"Package",					new Integer(3),		new Integer(117),
		"Pages",					new Integer(4),		new Integer(118),
		"Sounds",					new Integer(7),		new Integer(119),
		"Tables",					new Integer(11),	new Integer(120),
		"Views",					new Integer(2),		new Integer(121),
		"Directory",				new Integer(65536),	new Integer(122),
		// child elements
		"Application Object",		new Integer(3),		new Integer(123),
		"Form",						new Integer(1),		new Integer(124),
		"General element",			new Integer(8),		new Integer(125),
		"Image",					new Integer(6),		new Integer(126),
		"JAR",						new Integer(10),	new Integer(127),
		"Page",						new Integer(4),		new Integer(128),
		"Servlet",					new Integer(0),		new Integer(129),
		"Sound",					new Integer(7),		new Integer(130),
		"Table",					new Integer(11),	new Integer(131),
		"View",						new Integer(2),		new Integer(132)
	};
	/** List of types that need a parent */
	private final static String[] g_parentedTypes =
	{
		"Package",
		"Application Object",
		"Directory",
		"Servlet"
	};
	/**
	 * We store mapping information using this ordering:<br>
	 * 1. Logical ADM directory names (Forms, Pages, etc)<br>
	 * 2. Physical directory name within WebBase (Meta/Views, Objectstore, etc)<br>
	 * 3. Logical ADM type.<br>
	 * 4. Logical ADM container type (null if none) (Package, etc).<br>
	 * 5. Logical ADM object type (Form, JAR, etc).<br>
	 */
	private final static String[] g_map =
	{
		// Logical ADM dir, Physical dir,	ADM type, Container type, Object type
		"Forms",			"Meta/Forms",			"Forms",			null,		"Form",
		"Views",			"Meta/Views",			"Views",			null,		"View",
		"Tables",			"Meta/Entities",		"Tables",			null,		"Table",
		"Pages",			"Pages",				"Pages",			null,		"Page",
		"Objects",			"Meta/Agents/Types",	"Objects",			"Package",	"Application Object",
		"Media",			"Objectstore",			"EJB JARs & Media",	null,		null,
		"Media/General",	"Objectstore/General",	"General",			null,		"General element",
		"Media/Images",		"Objectstore/Images",	"Images",			null,		"Image",
		"Media/Jars",		"Objectstore/Jars",		"Jars",				null,		"JAR",
		"Media/Sounds",		"Objectstore/Sounds",	"Sounds",			null,		"Sound"
	};

	/** Offset+N to access Logical ADM dir */
	public final static int DIR_LOGICAL	= 0;
	/** Offset+N to access Physical dir name within WebBase */
	public final static int DIR_PHYSICAL	= DIR_LOGICAL + 1;
	/** Offset+N to access ADM type */
	public final static int DIR_ADM_TYPE	= DIR_PHYSICAL + 1;
	/** Offset+N to access ADM type for container */
	public final static int DIR_CHILD_CONTAINER_TYPE	= DIR_ADM_TYPE + 1;
	/** Offset+N to access ADM type for elements */
	public final static int DIR_CHILD_ELEMENT_TYPE	= DIR_CHILD_CONTAINER_TYPE + 1;
	
	/**
	 * Number of attributes, taking into account nulls and duplicates.
	 * This is the offset at which rows are created for each mapping entry.
	 * So DIR_LOGICAL,DIR_LOGICAL+TOTAL,DIR_LOGICAL+TOTAL+TOTAL, etc refer to mapping for each row.
	 * Code that uses this table should NOT hardcode the total count, otherwise it
	 * will break whenever an attribute or row is added.
	 * Instead use: 
	 *  - DIR_LOGICAL,DIR_PHYSICAL,DIR_ADM_TYPE, etc for the relative index for each attribute
	 *  - MAP_ATTRS_TOTAL (or use: DIR_CHILD_ELEMENT_TYPE+1) for the number of attributes; 
	 *  - getMapSize/g_map.length for the total number of elements (approximate). 
	 */
	public final static int MAP_ATTRS_TOTAL = DIR_CHILD_ELEMENT_TYPE + 1;

	/**
	 * We cache this info so we don't keep calling over to the server for each
	 * WebBase to determine the Silvermaster.
	 */
	private Hashtable m_info = new Hashtable();
	/**
	 * Created on the first call to getElementNameHelper. The m_info cache lives on this one shared
	 * instance.
	 */
	private static ElementNameHelper m_helper;

	/**
	 * Private, so instances come only from getElementNameHelper.
	 */
	private ElementNameHelper()
	{
		super();
	}

	/**
	 * Map an adm type to its equivalent int type.
	 *
	 * @param admType adm type (Page, Form, etc)
	 * @return int type or 0 if admType not found.
	 */
	public static int admTypeToDesType(String admType)
	{
		// 0 is returned for an unknown name. "Servlet" also maps to 0, so callers cannot tell it
		// apart from a missing type.
		int desType = 0;
		// The table holds triples, so the index steps by 3 and always lands on the name column.
		// The first match wins, which matters because "Objects" and "Package" both carry 3.
		for(int i=0; i < g_supportedTypes.length; i+=3)
		{
			// The receiver is the table entry, so a null admType simply fails to match.
			if (g_supportedTypes[i].equals(admType) )
			{
				desType = ((Integer)g_supportedTypes[i+1]).intValue();
				break;
			}
		}
		return desType;
	}
	/**
	 * Return a localized string that describes an adm type (e.g. "Page" returns "Page"
	 * in the appropriate language for this locale).
	 * If a match is not found, a null is returned.
	 * @param admType adm type (Page, Form, etc)
	 */
	public static String admTypeToDescription(String admType)
	{
		// -1 marks "not found". Every message id in the table is positive, so there is no clash.
		int msgID=-1;
		String descr=null;
		for(int i=0; i < g_supportedTypes.length; i+=3)
		{
			if (g_supportedTypes[i].equals(admType) )
			{
				msgID = ((Integer)g_supportedTypes[i+2]).intValue();
				break;
			}
		}
		// An unknown type returns null without touching the resource bundle.
		if (msgID != -1)
			descr = Resources.getIC().getString(msgID);
		return descr;
	}

	public static ElementNameHelper getElementNameHelper()
	{
		if (m_helper == null)
			m_helper = new ElementNameHelper();
		return m_helper;
	}

	/** 
	* Return the mapping item at the given index.
	* Return null if the index is out of range.
	* @param index Index of the item in g_map.
	*/
	public String getMapEntry(int index)
	{
		String mapEntry = null;
		// This is a flat index into g_map, not a row number. Use row*MAP_ATTRS_TOTAL + DIR_xxx,
		// e.g. row 1 physical dir is 1*5+1 = 6, "Meta/Views".
		if (index >= DIR_LOGICAL && index < g_map.length)
			mapEntry = g_map[index];
		return mapEntry;
	}
	/** Return number of items for the static mapping array */
	public int getMapSize()
	{
		return g_map.length;
	}
	/**
	 * Look up and return the Silvermaster at this webbase.
	 * @param elementURL URL to WebBase that we'll check for its silvermaster.
	 * @return String name of Silvermaster.
	 */
	public String getSilverMasterName(URL elementURL)
	{
		URL serverURL = AgoURLHelper.getServerURL(elementURL);
		// Keyed by server URL, so every element on one server shares a single lookup.
		String silverMaster = (String)m_info.get(serverURL);
		if (silverMaster == null)
		{
			//	Get the silvermaster name from the server
			try
			{
				// Connects using the element URL's protocol, host and port.
				AgiAdmServer server = AgAdmin.getServer(elementURL.getProtocol(), elementURL.getHost(), elementURL.getPort() );
				silverMaster = (String)server.getProperty("com.syrorio.srv.http.webmaster");
			}
			catch (Exception e)
			{
			}
			// A missing or empty property also gets the default name.
			if (StringMisc.isEmpty(silverMaster))
				silverMaster = "Silvermaster";
			// Cache it for later
			m_info.put(serverURL, silverMaster);
		}
		return silverMaster;
	}
	/**
	 * Is this adm type one that we support.
	 * @param type adm type (Pages, etc).
	 * @return boolean True means we know how to map the type from int->adm or vice-versa.
	 */
	public boolean isSupportedElementType(String type)
	{
		boolean isValid = false;
		for(int i=0; i < g_supportedTypes.length; i+=3)
		{
			if (g_supportedTypes[i].equals(type) )
			{
				isValid = true;
				break;
			}
		}
		return isValid;
	}
	/**
	 * Look up the source string and return the entire array entry that it corresponds to. 
	 * @param searchFor	String to match inside static array table (g_map).
 	 * @param mapEntryID ID of attribute in table to look for match. DIR_LOGICAL,DIR_PHYSICAL, etc.
	 * @param caseSensitive	Case sensitive search or not
	 * @return String[] Corresponding array items from g_map that these apply to.
	 */
	public String[] lookupInfo(String searchFor,int mapEntryID, boolean caseSensitive)
	{
		String[] info = null;
		// An out-of-range column or an empty search string returns null.
		if (mapEntryID < DIR_LOGICAL || mapEntryID >= MAP_ATTRS_TOTAL || StringMisc.isEmpty(searchFor)  )
			return info;
		// Starts at column mapEntryID of row 0 and steps one row at a time, so only that column is
		// compared. For example, DIR_ADM_TYPE (2) checks indices 2, 7, 12, ...
		for(int i=mapEntryID; i < g_map.length; i+=MAP_ATTRS_TOTAL)	// go to the mapEntryID's row
		{
			// See if this entry matches
			if ( (caseSensitive == true && searchFor.equals(g_map[i])) ||
					(caseSensitive == false && searchFor.equalsIgnoreCase(g_map[i])) )
			{
				// A new array is built, so callers may change it without altering g_map.
				info = new String[MAP_ATTRS_TOTAL];
				// i - i%MAP_ATTRS_TOTAL is the start of the matched row. For example, a match at
				// i=22 gives 20 ("Objects" row), so indices 20..24 are copied.
				for (int j = 0, k = i-(i%MAP_ATTRS_TOTAL); j < MAP_ATTRS_TOTAL; j++,k++)
					info[j] = g_map[k];
				break;
			}
		}
		return info;
	}
	/**
	 * Map the src string to an equivalent entry in the info structure.<br>
	 * (e.g. Forms ==> Form; Views ==> View, etc)<br>
	 * See: DIR_LOGICAL,DIR_PHYSICAL,DIR_ADM_TYPE.
	 * @param fromAttr String value
	 * @param fromAttrID ID of the attribute in the table (see DIR_LOGICAL, etc)
	 * @param toAttrID ID of the attribute to return (DIR_LOGICAL, etc)
	 * @param caseSensitive Case sensitive search on type or not
	 * @returns String of info in the mapping structure or null if not found.
	 */
	public String map(String fromAttr, int fromAttrID, int toAttrID, boolean caseSensitive)
	{
		String toAttr = null;
		// An empty source value or either column out of range returns null.
		if (StringMisc.isEmpty(fromAttr) || fromAttrID < DIR_LOGICAL ||
			fromAttrID >= MAP_ATTRS_TOTAL || toAttrID < DIR_LOGICAL || toAttrID >= MAP_ATTRS_TOTAL )
			return toAttr;
		for(int i=fromAttrID; i < g_map.length; i+=MAP_ATTRS_TOTAL)	// go to the fromAttrID's row
		{
			// See if this entry matches
			if ( (caseSensitive == true && fromAttr.equals(g_map[i])) ||
					(caseSensitive == false && fromAttr.equalsIgnoreCase(g_map[i])) )
			{
				// For example, map("Forms", DIR_LOGICAL, DIR_CHILD_ELEMENT_TYPE, true) matches i=0
				// and returns g_map[4], "Form". The result is null where the target cell is null,
				// e.g. the container type of "Forms".
				toAttr = g_map[i-(i%MAP_ATTRS_TOTAL) + toAttrID];
				break;
			}
		}
		return toAttr;
	}
	/**
	 * See if the adm type requires a parent to create itself. Basically, do not
	 * allow the insertion of this element type at the root.
	 * @param type ADM type for which we want to know.
	 * @return boolean true or false.
	 */
	public boolean requiresParent(String type)
	{
		boolean ret = false;
		// Matching is exact and case-sensitive. A null type returns false.
		for(int i = 0; i < g_parentedTypes.length; i++)
		{
			if (g_parentedTypes[i].equals(type) )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
}
