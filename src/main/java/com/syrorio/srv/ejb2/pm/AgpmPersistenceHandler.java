/*
 * Holds the persistence settings of one CMP entity bean type: relation info, row factory, SQL
 * handler, home, JAR name, lazy-load flag and CMP column list. Primary keys are converted to and
 * from entity rows by reflection, calling static methods named constructEntityBeanPK and
 * setPKIntoRow on the given pm class. Each reflective method is looked up on first use and cached
 * in a field. Failures are reported through EJBUtil.throwEJBException.
 */
package com.syrorio.srv.ejb2.pm;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.api.AgiEJBSqlHandler;
import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowFactory;
import com.syrorio.srv.ejb2.api.AgiEntityHome;
import com.syrorio.srv.ejb2.api.AgiPersistenceHandler;
import com.syrorio.srv.ejb2.util.EJBUtil;

import java.lang.reflect.Method;

import javax.ejb.EJBException;

public final class AgpmPersistenceHandler implements AgiPersistenceHandler {
	/**
	 * The parameter types must match the generated methods exactly for getMethod to find them.
	 * Both methods are invoked with a null target, so they must be static.
	 */
	private static final Class[] PK_CONSTRUCT_PARAM = { AgiEntityRow.class };
	private static final String PK_CONSTRUCT = "constructEntityBeanPK";
	private static final Class[] PK_TO_ROW_PARAM = { Object.class, AgiEntityRow.class };
	private static final String PK_TO_ROW = "setPKIntoRow";

	private AgpmRelationInfo[] m_relationInfo;
	private final AgiEntityRowFactory m_rowFactory;
	private final AgiEJBSqlHandler m_sqlHandler;
	private final Class m_pmClass;
	private Method m_extractPK;
	private Method m_constructPK;
	private AgpmiEntityHome m_home;
	private final boolean m_lazyBean;
	private final String m_jarFileName;
	private final int[] m_cmpList;
	private final int[] m_pkPos;

	public AgpmPersistenceHandler(AgpmRelationInfo[] relationInfo, Class pmClass, AgiEntityRowFactory rowFactory, AgiEJBSqlHandler sqlHandler, AgiEntityHome home, String jarFileName, MetaData depInfo) {
		m_relationInfo = relationInfo;
		m_pmClass = pmClass;
		m_rowFactory = rowFactory;
		m_sqlHandler = sqlHandler;
		m_home = (AgpmiEntityHome) home;
		m_jarFileName = jarFileName;
		m_lazyBean = depInfo.getBooleanValue("EJBLazyBeanLoad", false);
		m_cmpList = depInfo.getIntArrayValue("EJBCMPList");
		// Positions of the primary-key columns in a row. Their order sets the order of the array
		// that extractEntityBeanPK returns.
		m_pkPos = rowFactory.getEntityRowInfo().primaryKeyColumns();
	}

	public Object constructEntityBeanPK(AgiEntityRow row) throws EJBException {
		try {
			if (m_constructPK == null) {
				m_constructPK = m_pmClass.getMethod(PK_CONSTRUCT, PK_CONSTRUCT_PARAM);
			}
			Object[] param = new Object[1];
			param[0] = row;
			return m_constructPK.invoke(null, param);
		} catch (Exception ex) {
			EJBUtil.throwEJBException(ex);
		}
		return null;
	}

	public Object[] extractEntityBeanPK(Object pk) throws EJBException {
		// A fresh row is filled from the key, and then the key columns are read in m_pkPos order.
		// For example, with positions {2, 0} the result is {column 2 data, column 0 data}.
		AgiEntityRow row = pkToRow(pk);
		int size = m_pkPos.length;
		Object[] pks = new Object[size];
		for (int i=0; i < size; i++) {
			pks[i] = row.getData(m_pkPos[i]);
		}
		return pks;
	}

	public int[] getCMPList() {
		return m_cmpList;
	}

	public AgpmiEntityHome getEntityHome() {
		return m_home;
	}

	public String getJarFileName() {
		return m_jarFileName;
	}

	public AgpmRelationInfo[] getRelationInfo() {
		return m_relationInfo;
	}

	public AgiEntityRowFactory getRowFactory() {
		return m_rowFactory;
	}

	public AgiEJBSqlHandler getSQLHandler() {
		return m_sqlHandler;
	}

	public boolean isLazyBean() {
		return m_lazyBean;
	}

	public AgiEntityRow pkToRow(Object pk) throws EJBException {
		// The row is created before the reflective call, which fills it in place, and this same
		// row is returned.
		AgiEntityRow row = m_rowFactory.newRow();
		try {
			if (m_extractPK == null) {
				m_extractPK = m_pmClass.getMethod(PK_TO_ROW, PK_TO_ROW_PARAM);
			}
			Object[] param = new Object[2];
			param[0] = pk;
			param[1] = row;
			m_extractPK.invoke(null, param);
		} catch (Exception ex) {
			EJBUtil.throwEJBException(ex);
		}
		return row;
	}
}
