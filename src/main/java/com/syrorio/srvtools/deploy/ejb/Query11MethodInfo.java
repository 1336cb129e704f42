/*
 * Carries a finder method together with either an EJB-QL string or a rewritten where clause and
 * its parameter order array.
 */
package com.syrorio.srvtools.deploy.ejb;

import java.lang.reflect.Method;

class Query11MethodInfo extends QueryMethodInfo {
	private String m_whereClause;
	private int[] m_paramOrders;
	
	Query11MethodInfo(Method method, String ejbQL) {
		super(method, false, ejbQL);

		m_whereClause = null;
		m_paramOrders = null;
	}

	Query11MethodInfo(Method method, String whereClause, int[] paramOrders) {
		super(method, false, null);

		m_whereClause = whereClause;
		m_paramOrders = paramOrders;
	}

	int[] getParamOrders() {
		return m_paramOrders;
	}

	String getWhereClause() {
		return m_whereClause;
	}
	
	/**
	 * True whenever the where clause is null, including the second constructor given a null
	 * clause.
	 */
	boolean usesEJBQL() {
		return (m_whereClause == null);
	}
}
