package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Message ids for JAR helper warnings and errors, resolved through a resource manager created on
 * first use.
 */
public class JarHelperResources
{
	/** A BEANS.INF file found inside the archive refers to a class that
	* cannot be found inside this archive. This is acceptable since the
	* classes required by the BEANS.INF may come from another archive.
	* @sigargs (Up-To-Date?) (1 arg, String: URL))
	*/
	final public static int WARNING_JAR_ENTRY_NOT_FOUND = 0;
	/** The archive has a duplicate entry inside it. We will skip adding
	* the entry if seen a second time. However the app developer should
	* remove this duplicate as it is probably a mistake to have it twice.
	* @sigargs (Up-To-Date?) (1 arg, String: URL))
	*/
	final public static int WARNING_DUPLICATE_JAR_ENTRY	= 1;
	/** The JAR file contained no entries. Probably this file is not
	* truly a JAR file
	* @sigargs (Exception: AgoException)
	*/
	final public static int ERR_EMPTY_JAR = 2;
	/** The JAR's manifest file contained more than one main. We don't
	* know which one to choose from since there is no way to tell which
	* one is intended.
	* @sigargs (Exception: AgoException)
	*/
	final public static int ERR_JAR_AMBIGUOUS_MANIFEST = 3;
	/**
	* We found a BEANS.INF garbled file inside the jar that cannot be parsed
	* @sigargs (Exception: AgoException,String: URL)
	*/
	final public static int ERR_LOADING_BEANS = 4;
	private static AgoRsrcMgr m_IC = null;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static synchronized AgoRsrcMgr getIC()
	{
		if ( m_IC == null )
			m_IC = new AgoRsrcMgr("com/syrorio/des/impl/misc/", "JarHelperResources%1.123");
		return m_IC;
	}

	/**
	 * The id is expected to be one of the constants above.
	 */
	public static String getString(int id)
	{
		return getIC().getString(id);
	}
}
