package com.syrorio.srv.ejb2.api;

import com.syrorio.rt.util.MetaData;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Builds the persistence handlers of an EJB jar's entity beans and hands them to their homes.
 */
public interface AgiPersistenceHandlerFactory
{
	public void initialize(MetaData persistenceMeta, HashMap homes, ClassLoader cl, String jarFileName);

	public void initialize(Serializable data, HashMap homes, ClassLoader cl, String jarFileName);
}
