package com.syrorio.db.util;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The database platforms that the server knows, read from the platform list (platforms.dbl): a
 * DBPLATFORMS node with one DBMS child a platform, keyed by its LDSKey.
 */
public class AgDBMSPlatformMgr
{
	private static AgDBMSPlatformMgr g_mgr = new AgDBMSPlatformMgr();

	private Hashtable m_byKey = new Hashtable();

	private AgDBMSPlatformMgr() {}

	public static AgDBMSPlatformMgr getDBPlatformMgr()
	{
		return g_mgr;
	}

	/**
	 * Loads the platform list from path; when no such file exists, from the class path resource
	 * of the same name. A list that cannot be read leaves no platform known.
	 */
	public static synchronized void initialize(String path)
	{
		MetaData list = null;
		if (path != null && new File(path).isFile())
			list = MetaDataParser.fromFileNE(path);
		else {
			String name = path == null ? "platforms.dbl" : new File(path).getName();
			InputStream in = AgDBMSPlatformMgr.class.getClassLoader().getResourceAsStream(name);
			if (in != null)
				list = MetaDataParser.fromStreamNE(in);
		}
		if (list != null && !"DBPLATFORMS".equalsIgnoreCase(list.getType()) && list.getFirstChild() != null
			&& "DBPLATFORMS".equalsIgnoreCase(list.getFirstChild().getType()))
			list = list.getFirstChild();
		Hashtable byKey = new Hashtable();
		for (MetaData m = list == null ? null : list.getFirstChild(); m != null; m = m.getNextMetaData()) {
			String key = m.getStringValue("LDSKey", null);
			if ("DBMS".equalsIgnoreCase(m.getType()) && key != null)
				byKey.put(key, new AgDBPlatform(m));
		}
		g_mgr.m_byKey = byKey;
	}

	/** Every known platform (AgiDBPlatform). */
	public Enumeration getPlatforms()
	{
		return m_byKey.elements();
	}

	/** The platform of a logical data source key, or null when the list has none. */
	public AgiDBPlatform getPlatform(String ldsKey)
	{
		return ldsKey == null ? null : (AgiDBPlatform) m_byKey.get(ldsKey);
	}
}
