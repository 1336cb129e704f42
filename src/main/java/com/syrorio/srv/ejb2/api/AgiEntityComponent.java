package com.syrorio.srv.ejb2.api;

import javax.ejb.EntityBean;

/**
 * The component (local or remote object) of an entity bean.
 */
public interface AgiEntityComponent
{
	/** The bean instance behind the component, loaded if need be. */
	public EntityBean getEntityBean();
}
