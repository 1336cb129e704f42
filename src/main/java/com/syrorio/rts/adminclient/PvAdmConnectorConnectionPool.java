package com.syrorio.rts.adminclient;

import com.syrorio.rts.adminapi.AgiAdmConnectorConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmServer;

public class PvAdmConnectorConnectionPool
	extends PvAdmConnectionPool
	implements AgiAdmConnectorConnectionPool, PiAdmAllowsPropertyChanges
{
	/**
	 * Prefix for the JNDI name. A pool named "Sales" becomes "/EIS/Sales".
	 */
	public static final String g_connectorPoolContextName = "/EIS/";
	// name, access, value type for each property
	private static final Object[] g_propsMap = {
		"User", PvAdmProperty.READ_ONLY,
			PvAdmProperty.PROPVAL_TYPE_STRING,
		"Passwd", PvAdmProperty.WRITE_ONLY,
			PvAdmProperty.PROPVAL_TYPE_STRING,
		"ResourceAdapterName", PvAdmProperty.READ_ONLY,
			PvAdmProperty.PROPVAL_TYPE_STRING,
		"ManagedConnectionFactoryConfigurationProperties", PvAdmProperty.READ_ONLY,
			PvAdmProperty.PROPVAL_TYPE_OBJECT,
		"MinConns", PvAdmProperty.READ_WRITE,
			PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"MaxConns", PvAdmProperty.READ_WRITE,
			PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"IdleConnTimeout", PvAdmProperty.READ_WRITE,
			PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"ConnWaitTimeout", PvAdmProperty.READ_WRITE,
			PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"IsXA", PvAdmProperty.READ_ONLY,
			PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
		"LoggingLevel", PvAdmProperty.READ_WRITE,
			PvAdmProperty.PROPVAL_TYPE_INTEGER,
		"XAPooling", PvAdmProperty.READ_ONLY,
			PvAdmProperty.PROPVAL_TYPE_BOOLEAN
	};

	/**
	 * Creates an instance of this class.
	 * @param name The ConnectorConnectionPool's name.
	 * @param type The pool's type.
	 * @param server The server the pool belongs to.
	 */
	public PvAdmConnectorConnectionPool(String name, String type, AgiAdmServer server)
	{
		super(name, type, server);

		PvAdmProperty[] props = new PvAdmProperty[g_propsMap.length / 3];

		// i moves three entries per pass and j moves one property, so j ends at g_propsMap.length
		// / 3.
		for (int i = 0, j = 0; i < g_propsMap.length; )
		{
			props[j] = new PvAdmProperty(
				(String) g_propsMap[i++],
				(Integer) g_propsMap[i++],
				(Integer) g_propsMap[i++]);
			j++;
		}

		this.m_propMgr = new PvAdmPropertyMgr(props, PvAdmPropertyMgr.MATCH_EQ,
											  null,
											  PvAdmPropertyMgr.MATCH_EQ,
											  null,
											  PvAdmPropertyMgr.MATCH_EQ);

		// Created here so that setProperty can register changes before the first save.
		this.m_chgMgr = new PvAdmObjAttrChangeMgr();
	}

	/**
	 * Compares two <code>PvAdmConnectorConnectionPool</code> objects for equality.  The objects
	 * are determined to be equal if they have the same unique name.
	 *
	 * @param obj The pool instance to compare to this one.
	 * @return Whether or not this pool matches the pool
	 * passed in.
	 */
	public boolean equals(Object obj)
	{
		boolean eq = false;
		if (obj != null && (obj instanceof PvAdmConnectorConnectionPool))
		{
			PvAdmConnectorConnectionPool info = (PvAdmConnectorConnectionPool) obj;
			if (this.getUniqueName().equals(info.getUniqueName()))
			{
				eq = true;
			}
		}
		return eq;
	}

	public String getJNDIName()
	{
		return g_connectorPoolContextName + this.m_name;
	}

	protected String getTypeDesc(String type)
	{
		// Any type other than ConnectorConnectionPool gets the default description.
		String typeDesc = this.m_IC.getString(211);
		if ("ConnectorConnectionPool".equals(type))
		{
			typeDesc = this.m_IC.getString(226);
		}
		return typeDesc;
	}
}
