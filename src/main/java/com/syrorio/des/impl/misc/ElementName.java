package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmCluster;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmDesignElement;
import com.syrorio.rts.adminapi.AgiAdmDirectory;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmLBClusterEnv;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Wraps one admin element and caches its type, server, database and relative names. Each
 * constructor leaves some fields null, and the getters fill them in on first use.
 */
public class ElementName
{
	//
	// Local variables
	//
	private AgiAdmElement m_element;        // corresponding AgiAdmElement
	private URL           m_elementURL;     // element URL (if applicable)
	private String        m_elType;         // element type (as string)
	private String        m_serverSpec;     // server string specification
	private URL           m_serverURL;      // server URL
	private String        m_dbName;         // database name 
	private boolean       m_bIsMasterDatabase;
	private String        m_elShortName;    // element short name
	private String        m_elDbRelativeName; // full element name relative to database
	private String        m_elSrvRelativeName;// full element name relative to server

	private ElementNameHelper m_helper = ElementNameHelper.getElementNameHelper();

	/**
	 * Copies everything from an existing element. The names stay null until a getter works them
	 * out.
	 */
	public ElementName (
					AgiAdmElement elem
					) throws
					java.net.MalformedURLException,
					AgoUnrecoverableSystemException,
					AgoSecurityException
	{
	  m_element       = elem;
		m_elementURL    = elem.getURL();
		m_elType        = elem.getType();

		m_serverURL     = elem.getServerURL();
		m_serverSpec    = m_serverURL.toString();
	}
	
	/*
	 * This constructor initializes the object
	 * with information based on the specified server URL
	 * and the full internal element name of the AgiAdmElement
	 * to acquire.
	 *
	 *
	 * @param serverSpec     the server's fully qualified URL string
	 * @param elFullName     the full Admin element name for this element
	 *
	 */
	public ElementName (
					String serverSpec,
					String elFullName
					) throws 
					AgoUnrecoverableSystemException,
					AgoSecurityException,
					java.net.MalformedURLException,
					ElementNameException
	{
		if (StringMisc.isEmpty(serverSpec)) 
		{
			throw new ElementNameException(null, 
																	 Resources.getIC(), 
																	 Resources.ERROR_ELEMENT_NAME_NO_SERVER_SPEC,
																	 null, null);
		}

		// Stored before the lookup so getServerRelativeName returns the given name unchanged.
		m_elSrvRelativeName = elFullName;
		m_serverSpec  = serverSpec;
		m_serverURL   = getUrlFromSpec(serverSpec);

		// "DLS", "Security" and "ClusterEnv" are looked up directly on the server instead of by
		// URL.
		if ("DLS".equals(elFullName))
		{
			// Get server and use getChild()
			AgiAdmServer server = getServerFromStringSpec(serverSpec);
			m_element = (AgiAdmElement)server.getChild(null, "DLS", null);
		}
		else if ("Security".equals(elFullName))
		{
			// Get server and use getElement()
			AgiAdmServer server = getServerFromStringSpec(serverSpec);
			m_element = (AgiAdmElement)server.getElement("Security",
																									 "Security",
																									 null);
		}
		else if ("ClusterEnv".equals(elFullName))
		{
			AgiAdmServer server = getServerFromStringSpec(serverSpec);
			AgiAdmLBClusterEnv cluster_env = (AgiAdmLBClusterEnv)server.getElement(null, "ClusterEnv", null);
			
			// retrieve the first Cluster
			Enumeration env_children = cluster_env.getChildren(0);
			// Stays null when the environment has no AgiAdmCluster child, which raises message 45
			// below.
			m_element = null;
			
			while (env_children.hasMoreElements())
			{
				AgiAdmElement child = (AgiAdmElement)env_children.nextElement();
				if (child instanceof AgiAdmCluster)
				{
					m_element = child;
					break;
				}
			}
		}
		else 
		{
			m_elementURL = AgoURLHelper.buildUrlWithRelative(m_serverURL, elFullName);
			m_element = getElementFromUrl(m_elementURL, true/*bIsLogicalUrl*/);
		}
		
		if (m_element == null)
		{
			String[] info = new String[2];
			info[0] = serverSpec;
			info[1] = elFullName;

			String msg = Resources.getIC().buildMessage(Resources.ERROR_ELEMENT_NAME_FROM_SRV_REL_NAME_FAILED, info);
			throw new ElementNameException(null, msg);
		}
		
		m_elementURL  = m_element.getURL();
		m_elType      = m_element.getType();
	}

	/*
	 * This constructor initializes the object
	 * with information based on the specified server URL
	 * and the specified database name and database relative name of the element
	 *
	 *
	 * @param serverSpec     the server's fully qualified URL string
	 * @param dbName         the element's database name
	 * @param elDbRelativeName  the element name relative to database
	 *
	 */
	public ElementName (
					String serverSpec,
					String dbName,
					String elDbRelativeName
					) throws AgoUnrecoverableSystemException, 
					         AgoSecurityException, 
					         ElementNameException, 
					         java.net.MalformedURLException
	{
		if (StringMisc.isEmpty(serverSpec)) 
		{
			throw new ElementNameException(null, 
																	 Resources.getIC(), 
																	 Resources.ERROR_ELEMENT_NAME_NO_SERVER_SPEC,
																	 null, null);
		}

		//
		// If name is empty, dbName must also be empty. There is no issue if both are empty.
		// If name is not empty, dbName must be specified.
		//
		if (StringMisc.isEmpty(dbName) && !StringMisc.isEmpty(elDbRelativeName)) 
		{
			throw new ElementNameException(null, 
																	 Resources.getIC(), 
																	 Resources.ERROR_ELEMENT_NAME_NO_DB_INFO,
																	 null, null);
		}

		m_elDbRelativeName   = elDbRelativeName;
		m_serverSpec   = serverSpec;
		m_serverURL    = getUrlFromSpec(serverSpec);
		
		m_dbName       = dbName;
		m_element      = getElementFromName(m_serverSpec, m_dbName, m_elDbRelativeName);

		if (m_element == null)
		{
			String[] info = new String[3];
			info[0] = serverSpec;
			info[1] = dbName;
			info[2] = elDbRelativeName;

			String msg = Resources.getIC().buildMessage(Resources.ERROR_ELEMENT_NAME_FROM_DB_REL_NAME_FAILED, info);
			throw new ElementNameException(null, msg);
		}
		
		m_elementURL  = m_element.getURL();
		m_elType      = m_element.getType();
	}

	/**
	 * Builds the element from parts. The checks run before any server lookup, so bad input fails
	 * without contacting the server.
	 */
	public ElementName (
					String serverSpec,
					String dbName,
					String elShortName,
					String elType,
					ElementName parent
					) throws AgoUnrecoverableSystemException, 
					         AgoSecurityException, 
					         ElementNameException, 
					         java.net.MalformedURLException
	{
		
		//
		// Element name should be specified for all elements with the exception of Database and Server elements
		//
		if (StringMisc.isEmpty(serverSpec)) 
		{
			throw new ElementNameException(null, 
																	 Resources.getIC(), 
																	 Resources.ERROR_ELEMENT_NAME_NO_SERVER_SPEC,
																	 null, null);
		}

		if (StringMisc.isEmpty(elType)) 
		{
			throw new ElementNameException(null, 
																	 Resources.getIC(), 
																	 Resources.ERROR_ELEMENT_NAME_NO_TYPE_INFO,
																	 null, null);
		}	
		if (!m_helper.isSupportedElementType(elType)) 
		{
			throw new ElementNameException(null, 
																	 Resources.getIC(), 
																	 Resources.ERROR_ELEMENT_NAME_UNSUPPORTED_TYPE,
																	 elType, null);
		}

		boolean isServer   = "Server".equals(elType);
		boolean isDatabase = "Database".equals(elType);

		//
		// dbName can be empty for the Servers and external application db path references.
		//
		if (StringMisc.isEmpty(dbName)) 
		{
			if (StringMisc.isEmpty(elShortName))
			{
				if (!isServer)
				{
					throw new ElementNameException(null, 
																			 Resources.getIC(), 
																			 Resources.ERROR_ELEMENT_NAME_INSUFFICIENT_INFO,
																			 elType, null);
				}
			}
			else if ((!isDatabase) && (!isServer)) 
			{
				throw new ElementNameException(null, 
																		 Resources.getIC(), 
																		 Resources.ERROR_ELEMENT_NAME_INSUFFICIENT_INFO,
																		 elType, null);
			}
		}

		//
		// elName should be specified for all non server/db elements.
		//
		if (StringMisc.isEmpty(elShortName) && !isDatabase && !isServer)
		{
			throw new ElementNameException(null, 
																	 Resources.getIC(), 
																	 Resources.ERROR_ELEMENT_NAME_NO_NAME_INFO,
																	 elType, null);
		}

		//
		// Some elements require a parent.
		//
		if ( m_helper.requiresParent(elType) && (parent == null) )
		{
			throw new ElementNameException(null, 
																	 Resources.getIC(), 
																	 Resources.ERROR_ELEMENT_NAME_NO_PARENT_INFO,
																	 elType, null);
		}

		//
		// If short name not specified, for elements other than server or db it is not valid.
		// For DB we can take it from dbName
		//
		if (StringMisc.isEmpty(elShortName)) 
		{
			// A Database without a short name takes its database name. Other types cannot reach
			// this with an empty name.
			m_elShortName = isDatabase ? dbName : null;
		} 
		else m_elShortName = elShortName;

		// Taken from the argument, not from the element found.
		m_elType     = elType;

		m_serverSpec = serverSpec;
		m_serverURL  = getUrlFromSpec(serverSpec);
		//
		// Treat empty dbName as a null dbName
		//
		m_dbName     = StringMisc.isEmpty(dbName) ? null : dbName;

		URL parentURL = (parent != null ? parent.getURL() : null);
		// An empty short name gives a null relative name, so getElementFromName resolves the
		// server or database URL.
		String dbRelName = StringMisc.isEmpty(elShortName) ? null : getDbRelativeName(elShortName, elType, parentURL);

		m_element    = getElementFromName(m_serverSpec, m_dbName, dbRelName);

		if (m_element == null)
		{
			String[] info = new String[4];
			info[0] = serverSpec;
			info[1] = dbName;
			info[2] = elShortName;
			info[3] = elType;

			String msg = Resources.getIC().buildMessage(Resources.ERROR_ELEMENT_NAME_FROM_SHORT_NAME_FAILED, info);
			throw new ElementNameException(null, msg);
		}

		m_elementURL  = m_element.getURL();
	}

	/*
	 * This constructor initializes the object
	 * with information based on the specified
	 * element URL.
	 *
	 *
	 * @param elementURL     the fully qualified element URL
	 *
	 */
	public ElementName (URL elementURL
											) throws java.net.MalformedURLException,
															 AgoUnrecoverableSystemException,
															 AgoSecurityException, 
															 ElementNameException
	{
		m_elementURL      = elementURL;
		m_element         = getElementFromUrl(m_elementURL, false/*bIsLogicalUrl*/);

		if (m_element == null)
		{
			throw new ElementNameException(null, 
																	 Resources.getIC(), 
																	 Resources.ERROR_ELEMENT_NAME_INVALID_URL,
																	 elementURL == null ? "null" : elementURL.toString(), null);
		}

		m_elType          = m_element.getType();

		m_serverURL       = AgoURLHelper.getServerURL(m_elementURL);
		m_serverSpec      = m_serverURL.toString();
	} 

	/**
	 * Compares name, type and URL of the wrapped elements, not the cached fields.
	 */
	public boolean equals (Object obj)
	{
		boolean eq = false;
		
		if (obj instanceof ElementName)
		{
			ElementName en = (ElementName)obj;
			
			if ( (m_element.getName().equals(en.getAdmElement().getName())) &&
					 (m_element.getType().equals(en.getAdmElement().getType())) &&
					 (m_element.getURL().equals(en.getAdmElement().getURL()))
					) 
			{
				eq = true;
			}
				
		}
		
		return eq;
	}

	public AgiAdmElement getAdmElement () 
	{
			return m_element;
	}

	public String getAdmElementType () 
	{
		return m_elType;
	}

	public String getDatabaseName () 
	throws AgoUnrecoverableSystemException, 
				 AgoSecurityException
	{
		// Filled in lazily. A Server never has a database name. This may also set
		// m_bIsMasterDatabase.
		if (!"Server".equals(m_elType) && StringMisc.isEmpty(m_dbName))
		{
			m_dbName = getDatabaseNameFromUrl(m_elementURL, false);
		}

		return m_dbName;
	}

	/*
	 * Retrieve the name of the database where the element resides
	 *
	 * @param elementURL in logical or physical URL format
	 * @param bIsLogicalUrl true: logical representation, false: physical representation
	 * 
	 * @return the name of the database where the element resides
	 */
	private String getDatabaseNameFromUrl (URL elementURL, boolean bIsLogicalUrl) 
	throws AgoUnrecoverableSystemException, 
				 AgoSecurityException
	{					
		String dbName      = null;
		
		// parts[1] is the database segment and parts[2] the path inside it.
		String[] parts     = AgoURLHelper.splitWebbaseURL(elementURL);

		dbName         = parts[1];
		
		// Only physical URLs under "SilverStream" are checked against column 1 of the type map. A
		// matching folder means the element belongs to the master database.
		if (!bIsLogicalUrl && "SilverStream".equalsIgnoreCase(dbName))
		{
			for (int i=1; i<m_helper.getMapSize(); i+=5)
			{
				if (startsWithMapEntry(parts[2], m_helper.getMapEntry(i)))
				{
					//
					// This element is under SilverStream Master database
					//
					dbName = m_helper.getSilverMasterName(elementURL);
					m_bIsMasterDatabase = true;
					break;
				}
			}
		}

		return dbName;
	}


	public String getDatabaseRelativeName () 
	throws AgoUnrecoverableSystemException,	AgoSecurityException
	{
		// Recomputed on every call while the result is still empty. Types other than server,
		// database, directory and design element stay null.
		if ( StringMisc.isEmpty(m_elDbRelativeName) )
		{	//
			// For Servers and DBs there is no db relative name
			// For other elements that don't have an AgiAdmElement in the model the name is specified by
			// the application.
			//
			if ( (m_element instanceof AgiAdmServer) || (m_element instanceof AgiAdmDatabase) )
			{
				m_elDbRelativeName = null;
			}
			else if ( (m_element instanceof AgiAdmDirectory) || (m_element instanceof AgiAdmDesignElement) )
			{
				URL parentURL = (URL)m_element.getProperty("ParentURL");
				m_elDbRelativeName = getDbRelativeName(m_element.getName(), m_element.getType(), parentURL);
			}
		}

		return m_elDbRelativeName;
	}

	/**
	 * Returns null for empty input and for Server or Database. Otherwise the name is prefixed with
	 * the type's folder from the helper map, or returned alone if the map gives none.
	 */
	private String getDbRelativeName (String name, String type, URL parentURL)
	{			
		String relative = null;

		if ( !StringMisc.isEmpty(name) && (!StringMisc.isEmpty(type)) )
		{			
			if ( ("Server".equals(type)) || ("Database".equals(type)) )
			{	//
				// For Servers and DBs there is no db relative name
				//
				relative = null;
			}
			else if ("Package".equals(type) || "Application Object".equals(type))
			{
				relative = getPkgItemDbRelativeName(name, type, parentURL);
			}
			else 
			{			
				relative = m_helper.map(type, 2, 0, true /*bCaseSensitive*/);
				if (relative == null) relative = m_helper.map(type, 4, 0, true /*bCaseSensitive*/);
				
				if (relative == null) 
				{							
					relative = name;													
				} 
				else relative = new StringBuffer(relative).append("/").append(name).toString();										
			}
		}

		return relative;
	}

	public int getDesType ()
	{
		return ElementNameHelper.admTypeToDesType(m_elType);
	}

	private AgiAdmElement getElementFromFullName (String elName) 
	throws AgoUnrecoverableSystemException, 
				 AgoSecurityException, 
				 java.net.MalformedURLException
	{
		AgiAdmElement element = null;
		
		if ( !StringMisc.isEmpty(elName) )
		{
			URL elementURL = getUrlFromSpec(elName);
		
			if (elementURL != null)
			{
				element = getElementFromUrl(elementURL, true);
			}
		}

		return element;
	}

	private AgiAdmElement getElementFromName(String server, String database, String elName )
	throws AgoUnrecoverableSystemException, 
				 AgoSecurityException, 
				 java.net.MalformedURLException
	{
		AgiAdmElement element = null;
		URL elementURL        = null;
		
		URL serverURL = getUrlFromSpec(server);

		// Empty name and empty database select the server. Empty name alone selects the database.
		// A name without a database yields no URL and so a null element.
		if ( StringMisc.isEmpty(elName) )
		{
			if ( StringMisc.isEmpty(database) )
			{
				// Both "database" and "elName" are empty, we are after the server object
				elementURL = serverURL;
			}
			else
			{
				// Here we are after a database. In this case "database" parameter is a db name
				elementURL = AgoURLHelper.buildUrlWithRelative(serverURL, database);
			}
		}
		else if ( !StringMisc.isEmpty(database) )
		{
			elementURL = AgoURLHelper.buildUrlWithRelative(serverURL, database);
			elementURL = AgoURLHelper.buildUrlWithRelative(elementURL, elName);
		}
			
		if (elementURL != null)
		{
				// Calling getElementFromUrl() with "true" here. We are passing the ready-to-use
				// logical url into this method. "false" is used only when getting an AgiAdmElement
				// from a physical URL.
			element = getElementFromUrl(elementURL, true/*bIsLogicalUrl*/);
		}

		return element;
	}
	
	//
	// Retrieve AgiAdm element based on the absolute url specified (this url can be logical or physical depending on bIsLogicalUrl)
	// 
	private AgiAdmElement getElementFromUrl (URL elementURL, boolean bIsLogicalUrl) 
	throws AgoUnrecoverableSystemException, 
				 AgoSecurityException, java.net.MalformedURLException
	{		
		AgiAdmElement element = null;
		AgiAdmServer server   = null;
		
		// The server is chosen only by protocol, host and port. The path then decides between
		// server, database or a typed element.
		String[] parts        = AgoURLHelper.splitWebbaseURL(elementURL);

		String protocol =  elementURL.getProtocol();
		String host     =  elementURL.getHost();
		int     port    =  elementURL.getPort();

		server  = AgAdmin.getServer(protocol, host, port);

		if ( StringMisc.isEmpty(parts[1]) )
		{  // Server element;
		   element = server;
		}
		else if ( StringMisc.isEmpty(parts[2]) )
		{  // Database element;
			element = (AgiAdmElement)server.getElement(parts[1], "Database", null);
		}
		else
		{
			// parts[2] holds the element's path within the database
			String path = parts[2];
			
			// Noted before the slash is removed. It later picks column 3 rather than column 4 of
			// the row.
			boolean bEndsWithSlash = path.endsWith("/");
			path = StringMisc.removeTrailingSlash(path);
			
			String name = null;
			String type = null;
			Hashtable props = null;
			
			if ( StringMisc.startsWithIgnoreCase(path, "SilverStream/") ) 
				path = path.substring("SilverStream/".length());
			
			// The type map is laid out in rows of 5 entries
			for (int i = (bIsLogicalUrl ? 0 : 1); i<m_helper.getMapSize(); i+=5)
			{
				int n = 0;
				if ( path.equalsIgnoreCase(m_helper.getMapEntry(i)) )
				{	 // folder
					// Moves to column 2 of the same row, e.g. i = 6 gives 6 - 1 + 2 = 7.
					n = i - i%5 + 2;
					name = type  = m_helper.getMapEntry(n);
					// the properties will be null for this element
				}
				else if ( startsWithMapEntry(path, m_helper.getMapEntry(i)) )
				{	// element inside a reserved folder
					n  = bEndsWithSlash ? 3 : 4;
					n  += i - i%5;
					type = m_helper.getMapEntry(n);
					
					if (type != null)
					{
						// Check for subfolders in path
						name = path.substring(m_helper.getMapEntry(i).length()+1);

						n = name.indexOf("/");
						if ( n != -1 && !m_helper.requiresParent(type) )
						{
							//
							// file path folder inside a folder that doesn't support attached files or folder path
							//
							break;
						}
						// The element name is the last URL segment, not the whole remainder.
						name = AgoURLHelper.getUrlName(elementURL);
					}
				}

				if (type != null) 
				{
					props = new Hashtable();

					String database = getDatabaseNameFromUrl(elementURL, bIsLogicalUrl);

					props.put("Database", database);
					if ( m_helper.requiresParent(type) )
					{
						// Here we'll construct URL to the parent
						// Parent url is the part of the element URL up to last slash
						String urlDir = AgoURLHelper.getUrlDirectory(elementURL);
						URL parentURL = new URL(urlDir);

						// A logical parent URL is resolved to the parent element's own URL. If the
						// parent does not exist, the result is null.
						if (bIsLogicalUrl) 
						{
							AgiAdmElement parent = getElementFromUrl(parentURL, true);
							if (parent == null) break;
							else parentURL = parent.getURL();
						}

						props.put("ParentURL", parentURL);
					}
					
					element = (AgiAdmElement)server.getElement(name, type, props);	
					break;				
				}
			}

		}
		
		return element;
	}

	// Items of the "Objects" folder get the path "Objects/name",
	// including any subfolders below the "Objects" folder.
	private String getPkgItemDbRelativeName (String name, String type, URL parentURL)
	{
		String relative      = null;
		
		String[] objectsDir = m_helper.lookupInfo("Objects", 2, true /*bCaseSensitive*/);
		
		if (parentURL != null)
		{				
			parentURL.toString().endsWith("/");
			
			String[] parts = AgoURLHelper.splitWebbaseURL(parentURL);
			
			String parent = parts[2];
			
			if (parent.endsWith("/")) 
			{
				parent = StringMisc.removeTrailingSlash(parent);
			}
			
			if ( "Package".equals(type) && !name.endsWith("/") )
			{
				name = new StringBuffer(name).append("/").toString();
			}
			
			if ( StringMisc.endsWithIgnoreCase(parent, objectsDir[1]) )
			{
				relative = new StringBuffer(objectsDir[0]).append("/").append(name).toString();
			}
			else 
			{
				String objectsDirLower = objectsDir[1].toLowerCase();
				String parentLower     = parent.toLowerCase();
				
				// Case-insensitive search. For example, with objectsDir[1] "X" and parent
				// "a/X/s1", index 2 + 1 + 1 = 4 leaves "s1", giving objectsDir[0] + "/s1/" + name.
				// If the folder is absent, the result is null.
				int index = parentLower.indexOf(objectsDirLower);
				if (index != -1) 
				{
					// +1 because we need to remove the slash as well
					index += (objectsDir[1].length()+1);
					parent = parent.substring(index);
					relative = new StringBuffer(objectsDir[0]).append("/").append(parent).toString();
					relative = new StringBuffer(relative).append("/").append(name).toString();
				}
			}
		}
		else 
		{
			relative = new StringBuffer(objectsDir[0]).append("/").append(name).toString();
		}
			
		return relative;
	}

	/**
	 * Returns null for an empty or unparsable spec instead of throwing.
	 */
	private AgiAdmServer getServerFromStringSpec (String server) throws AgoUnrecoverableSystemException
	{
		AgiAdmServer admSrv = null;
		URL serverURL;

		if (!StringMisc.isEmpty(server))
		{
			serverURL = getUrlFromSpec(server);
			if (serverURL != null)
			{
        admSrv = AgAdmin.getServer( serverURL.getProtocol(), serverURL.getHost(), serverURL.getPort() );
			}
		}

		return admSrv;
	}

	/* 
	 * Returns element path relative to server.
	 */
	public String getServerRelativeName () 
	throws AgoUnrecoverableSystemException,	AgoSecurityException
	{
		// A database gives its own name. A directory or design element gives "database/relative".
		// A null database name is written as "null" by String.valueOf.
		if ( StringMisc.isEmpty(m_elSrvRelativeName) )
		{
			if ( m_element instanceof AgiAdmServer)
			{  // Server element;
			   m_elSrvRelativeName = null;
			}

			if ( m_element instanceof AgiAdmDatabase)
			{  // Database element;
				m_elSrvRelativeName = m_element.getName();
			}
			else if ( (m_element instanceof AgiAdmDirectory) || (m_element instanceof AgiAdmDesignElement) )
			{
				URL parentURL               = (URL)m_element.getProperty("ParentURL");
				String relative            = 
						getDbRelativeName(m_element.getName(), m_element.getType(), parentURL);

				if ( !StringMisc.isEmpty(relative) )
				{
					m_elSrvRelativeName = new StringBuffer(String.valueOf(getDatabaseName())).append("/").append(relative).toString();
				}
			}
				
		}

		return m_elSrvRelativeName;
	}

	public String getServerSpec() 
	{
			return m_serverSpec;
	}

	public URL getServerURL() 
	{
			return m_serverURL;
	}

	/* 
	 * Returns element short name
	 */
	public String getShortName () 
	{
		if (m_elShortName == null)
		{
			// An element of type "Objects" always reports "Objects" as its short name.
			if ( "Objects".equals(m_element.getType()) )
			{
				m_elShortName = "Objects";
			}
			else
			{
				m_elShortName = m_element.getName();
			}
		}

		return m_elShortName;
	}

	public URL getURL() 
	{
			return m_elementURL;
	}

	
	private URL getUrlFromSpec (String spec)
	{
		URL url = null;
		
		try 
		{
			url = new URL(spec); 
		} 
		catch (MalformedURLException e1) 
		{
			if ( !StringMisc.startsWithIgnoreCase(spec, "http://") ) 
			{
				spec = new StringBuffer("http://").append(spec).toString();

				try 
				{
					url = new URL(spec); 
				} 
				catch (MalformedURLException intException)
				{ } 
			} 
		}
		
		return url;
	}

	/**
	 * Built from the same name, type and URL that equals compares.
	 */
	public int hashCode()
	{
		String name = m_element.getName();
		String type = m_element.getType();
		String urlStr = m_element.getURL().toString();

		return name.hashCode() + type.hashCode() + urlStr.hashCode();
	}

	/**
	 * Case-insensitive match on the whole entry or on the entry followed by a slash. Entry "A"
	 * matches "a" and "a/b" but not "ab". A null entry never matches.
	 */
	private boolean startsWithMapEntry(String path, String mapEntry)
	{
		boolean ret = false;

		if ( mapEntry != null &&
				(path.equalsIgnoreCase(mapEntry) || StringMisc.startsWithIgnoreCase(path, new StringBuffer(mapEntry).append("/").toString())) ) 
		{
			ret = true;
		}

		return ret;
	} //startsWithMapEntry()

	/**
	 * Exceptions from the lazy getters are swallowed, so the text may end early. Calling this can
	 * fill the cached name fields.
	 */
	public String toString()
	{
		String str = "";
		
		try
		{
			str = new StringBuffer(str).append("********* ElementName *********").append("\n").toString();
			str = new StringBuffer(str).append("Element name: ").append(m_element.getName()).append("\n").toString();
			str = new StringBuffer(str).append("Element type: ").append(m_elType).append("\n").toString();
			str = new StringBuffer(str).append("Element URL: ").append(m_elementURL.toString()).append("\n").toString();
			str = new StringBuffer(str).append("Short name: ").append(StringMisc.isEmpty(m_elShortName) ? getShortName() : m_elShortName).toString();
			str = new StringBuffer(str).append("\n").toString();
			str = new StringBuffer(str).append("Db relative name: ").append(StringMisc.isEmpty(m_elDbRelativeName) ? getDatabaseRelativeName() : m_elDbRelativeName).toString();
			str = new StringBuffer(str).append("\n").toString();
			str = new StringBuffer(str).append("Server relative name: ").append(StringMisc.isEmpty(m_elSrvRelativeName) ? getServerRelativeName() : m_elSrvRelativeName).toString();
			str = new StringBuffer(str).append("\n").toString();
			str = new StringBuffer(str).append("*******************************").append("\n").toString();
		}
		catch(Exception exception){ /* Ignore it */ }
			
		return str;
	}

}
