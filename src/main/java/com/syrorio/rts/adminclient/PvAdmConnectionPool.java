package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.shr.http.UrlStrings;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base for a server's connection pools. Every server operation is an action request to
 * "SilverStream/Administration" with the escaped pool name and type in the URL. Property writes
 * are only staged in m_chgMgr until saveChanges().
 */
public abstract class PvAdmConnectionPool
	extends PvAdmElement
	implements AgiAdmConnectionPool, PiAdmAllowsPropertyChanges
{
	/**
	 * Describes the properties of this pool.
	 */
	protected PvAdmPropertyMgr m_propMgr;

	/**
	 * Creates an instance of this class.
	 * @param name The pool's name.
	 * @param type The pool's type.
	 * @param server The server the pool belongs to.
	 */
	protected PvAdmConnectionPool(String name, String type, AgiAdmServer server)
	{
		// Both name and type are checked because every request URL carries them.
		if (StringMisc.isEmpty(name) || StringMisc.isEmpty(type) )
		{
			throw new AgoApplicationException(null, this.m_IC,
				1);
		}
		URL url = server.getURL();
		this.init(name, type, url, server);
	}



	//Creates the pool on the server from the given properties
	void createPool(Hashtable props)
	       throws AgoSystemDatabaseException,
	              AgoUnrecoverableSystemException,
	              AgoSecurityException
	{
		// Built outside the try, so conversion errors reach the caller unwrapped.
		MetaData meta = this.m_propMgr.propsToMetaData(props, false,
													   false);

	    try
	    {
			String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
											     "createCp",
											     "name",
											     AgoHTTPHelper.escape(
											     this.m_name),
											     "type",
											     AgoHTTPHelper.escape(
											     this.m_type));
			URL dbPropsURL = AGC.buildRelativeUrl(this.m_server.getURL(),
						      requestString);
			MetaDataStreamer.toURL(meta, dbPropsURL, null, 0, null, true);
	    }
	    catch (Exception ex)
	    {
			PvAdmHelper.handleException(ex, this.m_IC, 326, true);
	    }
	}


	/**
	 * Remove the currently registered connection pool.
	 * @see com.syrorio.rts.adminapi.AgiAdmConnectionPool
	 */
	public void delete() throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		// The built-in database pool is refused locally before any request. delete, restart and
		// shutDown all apply this rule.
		if ("SilverStreamDatabase".equalsIgnoreCase(this.m_type))
		{
			throw new AgoUnrecoverableSystemException(null,
								  this.m_IC,
								  321);
		}

	    try
	    {
			String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
											     "deleteCp",
											     "name",
											     AgoHTTPHelper.escape(
											     this.m_name),
											     "type",
											     AgoHTTPHelper.escape(
											     this.m_type));
			URL dbPropsURL = AGC.buildRelativeUrl(this.m_server.getURL(),
						      requestString);
			// The body is empty because the action and the pool's identity are carried in the URL.
			MetaData meta = new MetaData();
			MetaDataStreamer.toURL(meta, dbPropsURL, null, 0, null, true);
	    }
	    catch (Exception ex)
	    {
			PvAdmHelper.handleException(ex, this.m_IC, 325, true);
	    }
	}

	/**
	 * Validates the given properties and sends them to the server.
	 * @exception AgoSecurityException when the operation is not allowed
	 * @exception AgoUnrecoverableSystemException when an unrecoverable
	 * error occurs
	 */
	public void doSetProperties(Hashtable props)
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		MetaData meta = null;
		// Fills the cache first, so the merge below updates a complete property set rather than
		// only the changed keys.
		if (this.m_props.isEmpty())
		{
			this.m_props = this.getProperties();
		}

		// Every key is checked before anything is sent, so one bad entry rejects the whole batch
		// and the server sees no partial update. The checks run in order: unknown name, read-only,
		// then wrong value type, where a non-null validType names what was expected.
		Enumeration keys = props.keys();
		while(keys.hasMoreElements())
		{
			String propName = (String)keys.nextElement();
			if (!this.m_propMgr.isValidProperty(propName))
			{
				throw new AgoApplicationException(null, this.m_IC,
					189, propName, null);
			}

			if (this.m_propMgr.isPropertyReadOnly(propName))
			{
				throw new AgoApplicationException(null, this.m_IC,
					190, propName, null);
			}

			String validType = this.m_propMgr.isValidValueType(propName,
													     props.get(propName));
			if (validType != null)
			{
				throw new AgoApplicationException(null, this.m_IC,
					192, propName, validType);
			}
		}

		meta = this.m_propMgr.propsToMetaData(props, false, false);
        try
        {
			String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
															     "setCpProperties",
															     "name",
															     AgoHTTPHelper.escape(this.m_name),
															     "type",
															     AgoHTTPHelper.escape(this.m_type));
			URL dbPropsURL =
				AGC.buildRelativeUrl(this.m_server.getURL(), requestString);
			MetaDataStreamer.toURL(meta, dbPropsURL, null, 0, null, true);
	 	    // The local cache is merged only after the send returns, so a failed send leaves
	 	    // m_props unchanged.
	 	    PvAdmHelper.mergePropertyBags(props, this.m_props);
		}
 	    catch (Exception ex)
		{
	        PvAdmHelper.handleException(ex, this.m_IC, 72, true);
 	    }
	}


    /**
	 * Creates the connection pool object for the given type.
	 *
	 * @param poolName Name of the connection pool.
	 * @param propsName Type of the connection pool.
	 * @param server Server associated with the connection pool.
	 * @return the pool, or null if the type is unknown
	 */
    public static PvAdmConnectionPool getConnectionPool(String poolName,
													    String propsName,
													    AgiAdmServer server)
    {
		// Type names match regardless of case. Any other type returns null, which callers must
		// check.
		if ("SilverStreamDatabase".equalsIgnoreCase(propsName) ||
			"FloatingConnectionPool".equalsIgnoreCase(propsName))
		{
			return new PvAdmJDBCConnectionPool(poolName, propsName, server);
		}

		if ("ConnectorConnectionPool".equalsIgnoreCase(propsName))
		{
			return new PvAdmConnectorConnectionPool(poolName, propsName, server);
		}

		return null;
	}

	public abstract String getJNDIName();

    protected URL getPermissionsURL() throws Exception
   {
		 return AGC.buildRelativeUrl(this.m_server.getURL(),
										"SilverStream/Administration");
    }

	/**
	 * Fetches all properties of this connection pool from the server
	 * and puts them into the local cache.
	 */
	public Hashtable getProperties()
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		return getProperties(true, true);
	}


	/**
	 * Always reloads m_props from the server, whatever the flags. rw and ro only choose what goes
	 * into the returned copy, so write-only properties never appear in it.
	 */
	private Hashtable getProperties(boolean rw, boolean ro)
			throws AgoUnrecoverableSystemException,
					AgoSecurityException
	{
		Hashtable copy = null;
		try
		{
			String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
				"getCpProperties",
				"name",
				AgoHTTPHelper.escape(this.m_name),
				"type",
				AgoHTTPHelper.escape(this.m_type));
			URL propsURL = AGC.buildRelativeUrl(this.m_server.getURL(),
				requestString);
			MetaData meta = MetaDataParser.fromURL(propsURL);
			this.m_props      = this.m_propMgr.propsFromMetaData(meta, false, false);
			copy = new Hashtable();
			Enumeration keyEnum = this.m_props.keys();
			while(keyEnum.hasMoreElements())
			{
				String propName = (String)keyEnum.nextElement();
				if (rw && this.m_propMgr.isPropertyReadWrite(propName))
				{
					copy.put(propName, this.m_props.get(propName));
				}
				if (ro && this.m_propMgr.isPropertyReadOnly(propName))
				{
					copy.put(propName, this.m_props.get(propName));
				}
			}
			return copy;
		}
		catch(Exception e)
		{
			PvAdmHelper.handleException(e, this.m_IC, 69);
		}
		return copy;
	}

	/**
	 * Requests a property object from the pool.  If the property
	 * can not be read then an exception is thrown
	 *
	 * @param propName Name of the property to get.
	 * @exception AgoSecurityException when the operation is not allowed
	 * @exception AgoUnrecoverableSystemException when an unrecoverable
	 * error occurs
	 * @exception AgoApplicationException when the property name is invalid
	 * or the property can not be read
	 */
	public Object getProperty(String propName)
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		if (StringMisc.isEmpty(propName))
		{
		  throw new AgoApplicationException(null, this.m_IC,
			1);
		}
		// The server is read only when the cache is empty. Later reads return cached values until
		// getProperties() runs again.
		if (this.m_props.isEmpty())
		{
			this.getProperties();
		}

         // Write-only properties are refused even when cached. Unknown names are not checked and
         // come back as null.
         if (this.m_propMgr.isPropertyWriteOnly(propName))
         {
             throw new AgoApplicationException(null,
											   this.m_IC,
                                              191,
                                              propName,
                                              null);
         }

		return this.m_props.get(propName);
	}

	/**
	 * Returns a copy of the read-only properties.
	 *
	 * @exception AgoSecurityException when the operation is not allowed
	 * @exception AgoUnrecoverableSystemException when an unrecoverable
	 * error occurs
	 */
	public Hashtable getReadOnlyProperties()
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		return getProperties(false, true);
	}

	/**
	 * Returns a copy of the read-write properties.
	 * @exception AgoSecurityException when the operation is not allowed
	 * @exception AgoUnrecoverableSystemException when an unrecoverable
	 * error occurs
	 */
	public Hashtable getReadWriteProperties()
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		return getProperties(true, false);
	}

	//type description used by toString()
   protected abstract String getTypeDesc(String type);

	/**
	 * Determines whether the current user may perform the operations indicated
	 * on this pool.
	 * @param permTypes The permissions to check.
	 * @param session not used
	 * @return whether the permissions are granted.
	 */
	public boolean isAuthorized(AgoPermission[] permTypes,
							AgiAdmSession session)
		throws AgoUnrecoverableSystemException,
		AgoSecurityException
	{
       // The check is made against the pool name, and the session is ignored.
       return internalIsAuthorized(permTypes, this.m_name);
	}


	/**
	 * Checks if this pool is shutdown
	 * @return true if the pool has been shutdown, false otherwise
	 * @exception AgoSecurityException when the operation is not allowed
	 * @see com.syrorio.rts.adminapi.AgiAdmConnectionPool
	 */
	public boolean isShutDown()
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		try
		{
			String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
										 "getCpShutdownFlag",
										 "name",
										 AgoHTTPHelper.escape(
										 this.m_name),
										 "type",
										 AgoHTTPHelper.escape(
										 this.m_type));
			URL url = AGC.buildRelativeUrl(this.m_server.getURL(), requestString);
			// Only the first reply line is read. Boolean(String) gives true only for "true", in
			// any case, and false for anything else.
			String[] res = AgoURLHelper.getStringsFromURL(url, 1);
			return new Boolean(res[0]).booleanValue();
		}
		catch (Exception ex)
		{
			PvAdmHelper.handleException(ex, this.m_IC, 323);
			// Throws again so the method cannot end without a return value if handleException
			// returns.
			throw new AgoUnrecoverableSystemException(null,
					this.m_IC,
					323);
		}
	}

    /**
     *  Stops and restarts the pool in one operation.
     * @exception AgoSecurityException when the operation is not allowed
     * @exception AgoUnrecoverableSystemException when an unrecoverable
     * error occurs
     */
	public void restart()
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		if ("SilverStreamDatabase".equalsIgnoreCase(this.m_type))
		{
			throw new AgoUnrecoverableSystemException(null,
								  this.m_IC,
								  324);
		}

	    try
	    {
			String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
											     "restartCp",
											     "name",
											     AgoHTTPHelper.escape(
											     this.m_name),
											     "type",
											     AgoHTTPHelper.escape(
											     this.m_type));
			URL dbPropsURL = AGC.buildRelativeUrl(this.m_server.getURL(), requestString);
			MetaData meta = new MetaData();
			MetaDataStreamer.toURL(meta, dbPropsURL, null, 0, null, true);
	    }

	    catch (Exception ex)
	    {
			PvAdmHelper.handleException(ex, this.m_IC, 328, true);
		}
	}

	/**
	 * Saves changes to the pool.  All changes that have been
	 * registered through calls to <code>setProperty()</code> are committed.
	 */
	public void saveChanges()
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		this.m_chgMgr.fireChanges();
	}

	/**
	 * Registers the given properties to be set when changes are saved.
	 *
	 * @param props Property names and their new values.
	 * @exception AgoSecurityException when the operation is not allowed
	 * @exception AgoUnrecoverableSystemException when an unrecoverable
	 * error occurs
	 */
	public void setProperties(Hashtable props)
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		// Only registers the change. Nothing reaches the server until saveChanges() fires the
		// change manager.
		this.m_chgMgr.registerChange(this, 1,
					  props, null);
	}

	/**
	 * Registers a single property to be set when changes are saved.
     *
	 * @exception AgoSecurityException when the operation is not allowed
	 * @exception AgoUnrecoverableSystemException when an unrecoverable
	 * error occurs
	 * @param propName The name of the property to configure.
	 * @param propVal The new property value.
	 */
	public void setProperty(String propName, Object propVal)
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		// A single property is wrapped in a one-entry table so it follows the same path as
		// setProperties.
		Hashtable props = new Hashtable();
		props.put(propName, propVal);
		this.m_chgMgr.registerChange(this,
					  1,
					  props,
					  null);
	}

    /**
     * Stops the pool service.
     * @exception AgoSecurityException when the operation is not allowed
     * @exception AgoUnrecoverableSystemException when an unrecoverable
     * error occurs
     * @see com.syrorio.rts.adminapi.AgiAdmConnectionPool
	*/
	public void shutDown()
		throws AgoUnrecoverableSystemException,
			AgoSecurityException
	{
		if ("SilverStreamDatabase".equalsIgnoreCase(this.m_type))
		{
			throw new AgoUnrecoverableSystemException(null,
								  this.m_IC,
								  322);
		}

	    try
	    {
			String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
											     "shutdownCp",
											     "name",
											     AgoHTTPHelper.escape(
											     this.m_name),
											     "type",
											     AgoHTTPHelper.escape(
											     this.m_type));
			URL dbPropsURL = AGC.buildRelativeUrl(this.m_server.getURL(), requestString);
			MetaData meta = new MetaData();
			MetaDataStreamer.toURL(meta, dbPropsURL, null, 0, null, true);
	    }

	    catch (Exception ex)
	    {
			PvAdmHelper.handleException(ex, this.m_IC, 327, true);
	    }
	}

	/**
	 * @return a String description of this connection pool
	 */
	public String toString()
	{
		String str = new StringBuffer(this.getClass().getName()).append("@").append(Integer.toHexString(this.hashCode())).append(": ").toString();
		String[] summary = new String[4];
		summary[0] = this.getName();
		summary[1] = this.getTypeDesc(this.m_type);
		summary[2] = this.m_server.getUniqueName();
		summary[3] = "";
		str = new StringBuffer(str).append(this.m_IC.buildMessage(228, summary)).toString();

		return str;
	}
}
