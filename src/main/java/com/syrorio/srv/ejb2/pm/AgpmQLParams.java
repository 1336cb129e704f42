/*
 * Collects a query statement's input arguments and reorders them into the values bound to its SQL.
 * Callers fill the slots in order with setInputParam. getParams then walks m_paramOrders, copying
 * plain values and expanding each entity-object argument into its primary-key values through that
 * entity's persistence handler.
 */
package com.syrorio.srv.ejb2.pm;

import com.syrorio.srv.ejb2.base.AgoBeanInfo;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

public class AgpmQLParams
{
	private final AgoEJB2Container m_container;
	private final String m_jarFileName;
	private final String[] m_ejbNames;
	/**
	 * 1-based argument numbers, one per output position and parallel to m_ejbNames; the array is
	 * held as given.
	 */
	private final int[] m_paramOrders;

	private Object[] m_params;
	private int m_pos;

	public AgpmQLParams(AgoBeanInfo info, String[] ejbNames, int[] paramOrders, int paramSize)
	{
		m_container = info.getContainer();
		m_jarFileName = info.getJarFileName();
		m_ejbNames = ejbNames;
		m_paramOrders = paramOrders; // dont clone this
		
		if (paramSize == 0)
			// this QL statement does not take parameters
			return;
		
		m_params = new Object[paramSize];
	}

	/**
	 * Prefers the local home and falls back to the remote one, then lets its persistence handler
	 * split the key into column values.
	 */
	private Object[] getPK(String ejbName, Object pk)
	{
		Object[] homes = m_container.getHome(ejbName, m_jarFileName);
		if (homes == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_BAD_PARAM, ejbName, null);

		AgpmiEntityHome home = (AgpmiEntityHome)homes[0];
		if (home == null)
			// fall thru to remote case
			home = (AgpmiEntityHome)homes[1];
		if (home == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_INTERNAL_ERROR);

		AgpmPersistenceHandler handler = (AgpmPersistenceHandler)home.getPersistenceHandler();
		return handler.extractEntityBeanPK(pk);
	}

	public Object[] getParams()
	{
		if (m_paramOrders == null)
			return null;

		ArrayList params = new ArrayList();
		try
		{
			for (int i = 0; i < m_paramOrders.length; i++)
			{
				// Example: orders {2, 1} with names {null, "X"} emit the second argument as is,
				// then the key values of the first argument.
				int whichParam = m_paramOrders[i] - 1;

				if (m_ejbNames == null || m_ejbNames[i] == null)
					params.add(m_params[whichParam]);
				else
				{
					Object param = m_params[whichParam];
					
					Object pk = null;

					if (param instanceof EJBObject)
						pk = ((EJBObject)param).getPrimaryKey();
					else if (param instanceof EJBLocalObject)
						pk = ((EJBLocalObject)param).getPrimaryKey();
					else
						EJBUtil.throwEJBException(EJB2Rsrc.ERR_BAD_PARAM, param.toString(), null);

					Object[] pks = getPK(m_ejbNames[i], pk);
					// A compound key adds one value per key column, so the result can be longer
					// than m_paramOrders.
					for (int j = 0; j < pks.length; j++)
						params.add(pks[j]);
				}
			}
		}
		catch (RemoteException ex)
		{
			EJBUtil.throwEJBException(ex);
		}

		return params.toArray();
	}

	/**
	 * Fills slots in call order; calling more times than paramSize throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setInputParam(Object param)
	{
		m_params[m_pos++] = param;
	}
}
