/*
 * Admin-client view of a JDBC connection pool. The constructor turns a flat table of
 * name/access/value-type triples into the inherited property manager and sets up a change manager.
 * The pool's inherited type string chooses its JNDI name and its localized type description. Two
 * instances are equal when their unique names are equal.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rts.adminapi.AgiAdmJDBCConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmServer;

public class PvAdmJDBCConnectionPool extends PvAdmConnectionPool 
		implements AgiAdmJDBCConnectionPool, PiAdmAllowsPropertyChanges
{
	/**
	 * Entries come in groups of three (name, access mode, value type), so the length must stay a
	 * multiple of three. Passwd is write-only, and only the pool size, timeout and logging level
	 * entries are read-write.
	 */
	private static final Object[] g_propsMap = {
			"User", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
			"Passwd", 
					PvAdmProperty.WRITE_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
			"JdbcDriver", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
			"JdbcURL", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
			"JdbcURLAttr", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
			"DriverProps", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_OBJECT,
			"ConnectionPoolDataSource", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
			"XADataSource", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
			"PoolDataSourceConfigProps", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_OBJECT,
			"LDSKey", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING,
			"MinConns", 
					PvAdmProperty.READ_WRITE,PvAdmProperty.PROPVAL_TYPE_INTEGER,
			"MaxConns", 
					PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
			"IdleConnTimeout", 
					PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
			"ConnWaitTimeout", 
					PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
			"LoggingLevel", 
					PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
			"IsXA", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
			"XAPooling", 
					PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
			};

			
	public PvAdmJDBCConnectionPool(String name, String type, AgiAdmServer server)
	{
		super(name, type, server);

		// 51 entries divided by 3 gives 17 properties; i steps through triples while j indexes the
		// result.
		PvAdmProperty[] props = new PvAdmProperty[g_propsMap.length/3];

		for(int i = 0, j=0; i < g_propsMap.length; i+=3, j++)
		{
			props[j] = new PvAdmProperty((String)g_propsMap[i],
				(Integer)g_propsMap[i+1], (Integer)g_propsMap[i+2]);
		}

		m_propMgr = new PvAdmPropertyMgr(props,
			PvAdmPropertyMgr.MATCH_EQ,
			null,
			PvAdmPropertyMgr.MATCH_EQ,
			null,
			PvAdmPropertyMgr.MATCH_EQ);

		m_chgMgr = new PvAdmObjAttrChangeMgr();
	}


	/**
	 * Equality uses getUniqueName alone. Because of the instanceof test, subclasses can compare
	 * equal, and objects of any other class are always unequal.
	 */
	public boolean equals(Object obj) 
	{
		boolean eq = false;
		
		if ((obj != null) && (obj instanceof PvAdmJDBCConnectionPool))
		{
			PvAdmJDBCConnectionPool info = (PvAdmJDBCConnectionPool)obj;
			
			if (this.getUniqueName().equals(info.getUniqueName()))
			{
				eq = true;
			}
		}

		return eq;
	}	


	/**
	 * Compares the inherited type without regard to case. For a pool named "Sales", the database
	 * type gives "/Databases/Sales/DataSource" and the floating pool type gives "/JDBC/Sales". Any
	 * other type gives null.
	 */
	public String getJNDIName()
	{
		String res = null;
		
		if (m_type.equalsIgnoreCase("SilverStreamDatabase"))
		{
			res = new StringBuffer("/Databases/").append(m_name)
				.append("/DataSource").toString();
		}
		else if (m_type.equalsIgnoreCase("FloatingConnectionPool"))
		{
			res = new StringBuffer("/JDBC/").append(m_name).toString();
		}
		
		return res;
	}
	
	/**
	 * Works on the type passed in, not on m_type. Unknown types keep the default resource string
	 * 211.
	 */
	protected String getTypeDesc(String type)
	{
		String typeDesc = m_IC.getString(211);
		
		if ("SilverStreamDatabase".equalsIgnoreCase(type))
		{
			typeDesc = m_IC.getString(224);
		}
		else if("FloatingConnectionPool".equalsIgnoreCase(type))
		{
			typeDesc = m_IC.getString(225);
		}
		
		return typeDesc;

	}
}
