/*
 * Declares what one entity bean's persistence needs: turning rows into primary keys and primary
 * keys into rows or their values, and reaching its home, row factory, SQL handler, relation info,
 * CMP list and jar file name. Only the key and row conversions declare EJBException.
 */
package com.syrorio.srv.ejb2.api;

import com.syrorio.shr.ejb2.api.AgiEJBSqlHandler;
import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowFactory;
import com.syrorio.srv.ejb2.pm.AgpmRelationInfo;
import com.syrorio.srv.ejb2.pm.AgpmiEntityHome;

import javax.ejb.EJBException;

/**
 * Moves one entity bean's state between primary keys, rows and the database.
 */
public interface AgiPersistenceHandler
{
	public Object constructEntityBeanPK(AgiEntityRow row) throws EJBException;

	public Object[] extractEntityBeanPK(Object pk) throws EJBException;

	public int[] getCMPList();

	public AgpmiEntityHome getEntityHome();

	public String getJarFileName();

	public AgpmRelationInfo[] getRelationInfo();

	public AgiEntityRowFactory getRowFactory();

	public AgiEJBSqlHandler getSQLHandler();

	public boolean isLazyBean();

	public AgiEntityRow pkToRow(Object pk) throws EJBException;
}
