package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiInvokeBusinessObject;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.srv.agents.AgoInvalidResourceException;
import com.syrorio.srv.agents.AgoUUID;
import com.syrorio.srv.agents.AgoUnknownResourceException;
import com.syrorio.srv.agents.AgoUserContentResource;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;

/**
 * This interface defines the methods which AgiDatabase implementation classes
 * must provide in order to provide the functionality needed by XPS itself and by
 * other providers of XPS services.
 */
public abstract interface AgiDatabase
extends AgiAdmDatabase, AgiDatabaseConnection, AgiInvokeBusinessObject
{
    /**
     * Gets the name of this database.
     */
    public String getName();

    /**
     *  Gets a specified table objects that comprise this database.
     */
    public AgiTable getTable(String tblName);

	/**
	 *  Gets an enumeration of table objects that comprise this database.
	 */
	public Enumeration getTables();

	/**
	 * This method will create a servlet or resource content descriptor.
	 *
	 * @param servletName The name of the servlet.
	 * @param servletPath The path of the servlet.
	 */
	public String createServletResource(String servletName, String servletPath) throws AgoUnrecoverableSystemException, IOException;

	/**
	 * This method will create a servlet or resource content descriptor with
	 * a default serveSources resource attribute.
	 *
	 * @param servletName The name of the servlet.
	 * @param servletPath The path of the servlet.
	 * @param serveSources The serveSources attribute. This can be 'yes' or 'no'
	 */
	public String createServletResource(String servletName, String servletPath, String serveSources) throws AgoUnrecoverableSystemException, IOException;

	/**
	 * This method will delete a servlet or resource content descriptor.
	 *
	 * @param servletName The name of the servlet.
	 */
	public void deleteServletResource(String servletName) throws AgoUnrecoverableSystemException;

	/**
	 * This method will delete a named servlet or resource content descriptor.
	 *
	 * @param servletName The name of the servlet.
	 * @param servletPath The path of the servlet.
	 */
	public void deleteServletResource(String servletName, String servletPath) throws AgoUnrecoverableSystemException;

    /**
	 * This method will create a persistence aware descriptor for arbitrary
	 * content identified by type and name within the URL specified.
	 *
	 * @param type The type for this content.
	 * @param name The name of this content.
	 * @param value The value of this content which is expected to be a URL.
	 * @return A UUID for the created resource descriptor is returned.
	 */
    public AgoUUID createUserContentResource(String type, String name, String value) throws AgoUnrecoverableSystemException;

	/**
	 * This method will attempt to find a resource descriptor corresponding to the
	 * given URL (which is interpreted as a persistent resource)
	 *
	 * @param value The URL as a string.
	 * @return The resource or null is returned.
	 * @throws AgoInvalidResourceException is thrown if the URL does not correspond to a known resource.
	 * @throws AgoUnknownResourceException is thrown if the resource is corrupted.
	 */
	public AgoUserContentResource getResourceFromURL(String value) throws AgoUnknownResourceException, AgoInvalidResourceException;

	/**
	 * This method will attempt to find a resource given a UUID
	 *
	 * @param uuid The UUID.
	 * @return The resource or null is returned.
	 * @throws AgoInvalidResourceException is thrown if a UUID argument does not correspond to a persistent resource.
	 * @throws AgoUnknownResourceException is thrown if the UUID does not correspond to a known resource.
	 */
	public AgoUserContentResource getResourceFromUUID(AgoUUID uuid) throws AgoUnknownResourceException, AgoInvalidResourceException;

	/**
	 * This method will invoke an agent scheduled by timer events.
	 *
	 * @param agentName The name of the agent.
	 */
	public Serializable invokeAgent(String agentName) throws AgoUnrecoverableSystemException, IOException;
	
	/**
	 * This method will invoke an agent scheduled by timer events.
	 *
	 * @param agentName The name of the datasource agent.
	 * @param serializable The input to the agent
	 */
	public Serializable invokeAgent(String agentName, Serializable serializable) throws AgoUnrecoverableSystemException, IOException;
	
	/**
	 * This method will invoke an data source objects last executed agent.
	 *
	 * @param dataSourceName The name of the data source.
	 * @param serializable The input to the agent
	 */
	public Serializable invokeDataSourceObject(String dataSourceName, Serializable serializable) throws AgoUnrecoverableSystemException, IOException;
	
}
