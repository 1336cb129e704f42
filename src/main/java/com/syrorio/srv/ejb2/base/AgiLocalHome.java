/*
 * Local EJB home that also finds a component by primary key and method name, and exposes its bean
 * info and container.
 */
package com.syrorio.srv.ejb2.base;

import com.syrorio.srv.api.AgiEJB2Container;

import javax.ejb.EJBLocalHome;

/**
 * This interface extends implementations of EJBLocalHome.
 */
public interface AgiLocalHome extends EJBLocalHome {

	public AgiLocalComponent findLocalComponent(Object primaryKey, String method);

	public AgoBeanInfo getBeanInfo();

	public AgiEJB2Container getContainer();

}
