package com.syrorio.srv.ejb2.base;

/**
 * Makes and destroys the bean contexts of a home's context pool.
 */
public interface AgiPooledContextFactory
{
	public AgoEJBContext createContext() throws javax.ejb.CreateException;

	public void destroyContext(AgoEJBContext ctxt);
}
