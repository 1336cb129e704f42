package com.syrorio.srv.ejb2.base;

import javax.ejb.EJBObject;

/**
 * The remote object of an EJB 2.0 bean, as the container exports it over the ORB.
 */
public interface AgiRemoteComponent extends EJBObject
{
}
