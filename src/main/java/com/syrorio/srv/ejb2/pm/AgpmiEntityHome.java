/*
 * Extends the entity home with two lookups that take a row and a key, one returning an EntityBean
 * and one an object, plus a container accessor.
 */
package com.syrorio.srv.ejb2.pm;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.ejb2.api.AgiEntityHome;

import javax.ejb.EntityBean;

public interface AgpmiEntityHome 
extends AgiEntityHome {
	public EntityBean locateEntityBean(AgiEntityRow row, Object key);
	public Object locateEntityComponent(AgiEntityRow row, Object key);
	public AgiEJB2Container getEJBContainer();
}
