package com.syrorio.srv.ejb2.base;

import javax.ejb.EJBLocalObject;

/**
 * The local object of an EJB 2.0 bean, as the container hands it out.
 */
public interface AgiLocalComponent extends EJBLocalObject
{
}
