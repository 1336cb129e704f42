/*
 * Declares what a persistence object exposes: cleanup, its persistence delegate and entity
 * context, setting an entity row, and dumpPK.
 */
package com.syrorio.srv.ejb2.pm;

import com.syrorio.shr.ejb2.api.AgiEntityRow;

import javax.ejb.EntityContext;

public interface AgpmiPersistence {
	public void cleanup();

	public AgpmPersistenceDelegate getPersistenceDelegate();

	public EntityContext getEntityContext();

	public void setEntityRow(AgiEntityRow er) throws Exception;

	public void dumpPK();
}
