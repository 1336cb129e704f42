/*
 * Gives static access to one lazily created resource manager for this package, and names integer
 * keys for its strings. Both getString and getDataStream go through getIC, so whichever is called
 * first builds the manager.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.AgoRsrcMgr;

import java.io.InputStream;

public class EJBIntrospectRSrc
{
	//---------------
	//	error strings
	//---------------
    public final static int ERR_EXCEPTION_PROCESSING_JAR      = 0;
    public final static int ERR_EXCEPTION_LOADING_CLASS_JAR   = 1;
    public final static int ERR_EXCEPTION_LOADING_SYSTEM_CLASSES = 2;
    public final static int ERR_EXCEPTION_DOCTYPE_XML_STMT    = 3;

	/**
	 * These constants are the keys passed to getString and take the consecutive values 0 to 14, so
	 * each one selects a different entry.
	 */
	public final static int ERR_ARG_CONVERT_EXCEPTION			= 4;
	public final static int ERR_ENV_NULL_VALUE					= 5;
	public final static int ERR_BEAN_REF_NULL_VALUE				= 6;

	public final static int STR_NEW_EJB_JAR						= 7;
	public final static int STR_NEW_JAR							= 8;

	public final static int STR_PARSER_WARNING				  	= 9;
	public final static int STR_PARSER_ERROR				  	= 10;
	public final static int STR_XML_DESC						= 11;

	public final static int CONVERT_EJB_USAGE					= 12;
	public final static int CONVERT_EJB_DESCRIPTION				= 13;

	public final static int WRONG_JAR_TYPE						= 14;



	//------------------------
	//	misc strings constants
	//------------------------
    public final static String EJB_JAR_DTD_FILE 			= "ejb-jar.dtd";

	/**
	 * Starts as null and is set once by getIC; every later lookup reuses it.
	 */
	private static AgoRsrcMgr m_IC;

	public static InputStream getDataStream(String name)
	{
		return getIC().getRsrcDataStream(name);
	}

	/**
	 * Synchronized so that two threads making the first call at the same time cannot each build a
	 * manager; after that, every call returns the stored instance.
	 */
	public static synchronized AgoRsrcMgr getIC()
	{
		if (m_IC == null)
		{
			m_IC = new AgoRsrcMgr("com/syrorio/des/impl/ejbintrospect/", "EJBIntrospectRSrc%1.123");
		}

		return m_IC;
	}

	public static String getString(int nRSrc)
	{
		return getIC().getString(nRSrc);
	}
}
