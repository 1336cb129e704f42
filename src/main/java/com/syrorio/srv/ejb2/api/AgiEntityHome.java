package com.syrorio.srv.ejb2.api;

import javax.ejb.EntityBean;

/**
 * Entity home that finds bean instances or their implementations by primary key and holds the
 * container's persistence handler.
 */
public interface AgiEntityHome {

	/**
	 * Get the persistence handler for the container
	 */
	public AgiPersistenceHandler getPersistenceHandler();

	/**
	 * Get the instance of the actual bean.
	 */
	public EntityBean locateEntityBean(Object primaryKey);

	/**
	 * Get the implementation of the actual bean.
	 */
	public Object locateEntityComponent(Object primaryKey);

	/**
	 * Set the persistence handler for the container
	 */
	public void setPersistenceHandler(AgiPersistenceHandler handler);
}
