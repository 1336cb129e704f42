/*
 * Adds to a reflected method its local-object flag, EJB-QL text and a SQL id and user SQL that
 * callers may set later.
 */
package com.syrorio.srvtools.deploy.ejb;

import java.lang.reflect.Method;

class QueryMethodInfo extends EJBMethodInfo {
	private final boolean m_getLocal;
	private final String m_ejbQL;

	/**
	 * Stays -1 until setSQLID is called.
	 */
	private int m_sqlId = -1;

	private String m_userSQL;

	QueryMethodInfo(Method method, boolean getLocal, String ejbQL) {
		super(method);

		m_getLocal = getLocal;
		m_ejbQL = ejbQL;
	}

	String getEJBQL() {
		return m_ejbQL;
	}
	boolean getLocalObject() {
		return m_getLocal;
	}
	int getSQLID() {
		return m_sqlId;
	}
	String getUserDefinedSQL() {
		return m_userSQL;
	}

	/**
	 * True only for the exact, case-sensitive name "findByPrimaryKey" with exactly one parameter.
	 */
	boolean isFindByPrimaryKey() {
		if (!m_methodName.equals("findByPrimaryKey"))
			return false;

		if (m_paramTypes.length != 1)
			return false;

		// should check that m_paramTypes[0] matches primary key class
		
		return true;
	}

	void setSQLID(int id) {
		m_sqlId = id;
	}
	void setUserDefinedSQL(String sql) {
		m_userSQL = sql;
	}
}
