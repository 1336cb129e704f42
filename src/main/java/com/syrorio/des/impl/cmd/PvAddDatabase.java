package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmDatabasePlatform;
import com.syrorio.rts.adminapi.AgiAdmDeployedObject;
import com.syrorio.rts.adminapi.AgiAdmDirectory;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;

import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Contains information for adding databases.
 */
class PvAddDatabase extends AgoProcessor
{
	/**
	 * Variables for holding database information.
	 */
	private Hashtable m_propsHash;
	/**
	 * Set by processMetaData before go reads it. It is never null when the existence checks run,
	 * because addProp rejects a missing DatabaseName.
	 */
	private String m_dbName;

	/**
	 * Server object
	 */
	private AgiAdmServer m_admServer;

	//Base meta-node names.
	private static final String METATYPE_CONNECTION_OPTIONS = "ConnectionOptions";
	private static final String METATYPE_MAIN_DATABASE = "MainDatabase";
	/**
	 * Meta field names. 
	 */
	private static final String META_DATABASENAME = "DatabaseName";
	private static final String META_USERNAME = "Username";
	private static final String META_PASSWORD = "Password";
	private static final String META_LDS_KEY = "LDSKey";
	private static final String META_PLATFORM = "Platform";
	private static final String META_DRIVER_SET = "DriverSet";
	private static final String METATYPE_OTHER_DRIVER = "OtherDriver";
	private static final String META_JDBC_URL = "JDBC_URL";
	private static final String META_JDBC_URL_ATTRIBUTES = "JDBC_URL_Attributes";
	private static final String METATYPE_SYSTEM_TABLES_DATABASE = "SystemTablesDatabase";
	private static final String METATYPE_TABLE_INCLUDE_LIST = "TableIncludeList";
	private static final String META_TABLE_NAME_LIST = "TableNameList";
	private static final String META_TABLE_NAME_PATTERNS = "TableNamePatterns";

	
	/**
	 * Account for a valid database common property.
	 *
	 * @param metaDataKey The meta data key word for the property. If a <code>null</code>
	 * value is provided, no property checking is performed.
	 * @param isShadowedDbProp <code>true</code> if the property is a shadowed DB
	 * property.
	 * @param hashKey The hash key for the property value.
	 * @param hashValue The hash value for the property.
	 * @exception AgoException Thrown if no property value was specified.
	 */
	private void addProp(String metaDataKey, boolean isShadowedDbProp, String hashKey, Object hashValue) throws AgoException
	{
		// A null key is a caller bug, so it is reported as an internal error rather than as a user
		// message.
		if (hashKey == null)
		{
			throw new AgoException("Internal Error: A null hash key was passed to the addProp() method.");		
		}
		
		//Requirement checking.
		if (hashValue == null)
		{
			// A null value with no meta data key is an optional property and is left out of the
			// table. Hashtable accepts no null values, so it must not be put. A null value with a
			// key is a missing required entry.
			if (metaDataKey != null)
			{
				//Requirement checking.
				int msgId = 
					isShadowedDbProp ? 
						84:
						83;
				// The message names the missing meta field, and its id tells the main database
				// apart from the shadowed one.
				throw new AgoException
					(
						null, 
						Resources.getIC(), 
						msgId,
						metaDataKey,
						null
					);
			}
		}
		else
		{
			//Add the property.
			m_propsHash.put (hashKey, hashValue);
		}
	}
	
	/**
	 * Return an array of the arguments required by this class.
	 *
	 * @return Array of command objects.
	 */
	public AgoArgument[] getArguments()
	{
		// Positional arguments 0 and 1, the "f" meta data file, the "s" shadow switch and help.
		AgoArgument[] args =
		{
			new AgoArgument(0, AgoArgument.TYPE_SERVER),
				new AgoArgument(1, AgoArgument.TYPE_FILE),
				new AgoArgument("f", AgoArgument.TYPE_METADATA),
				new AgoArgument("s"),
				new AgoArgument("?")
		};

		return args;
	}
		
	/**
	 * Return a short description of this command for use in help output
	 * @return String containing a description of the command.
	 */
	public String getCommandDescription()
	{
		return Resources.getIC().getString(Resources.ADD_DATABASE_DESCRIPTION);	
	}	

	/**
	 * Extract an LDS key given a platform and driver set. The key is matched
	 * against what is currently supported for the platform. 
	 *
	 * @param platform The name of the platform.
	 * @param driverSet The name of the driver set.
	 * @param systemDatabase <code>true</code> if the database is a shadowed
	 * database.
	 * @return The LDS key.
	 * @exception AgoException Thrown if the platform and driver set name are not valid.
	 */
	private String getLdsKeyForPlatform(
			String platform, 
			String driverSet, 
			boolean systemDatabase) throws AgoException
	{
		String validLdsKey = null;
		// Both names are needed to look up a platform. A missing LDS key with only one of them is
		// a usage error.
		if ((platform == null) || (driverSet == null))
		{
			int msgId = systemDatabase ?
				88 :
				87;
			throw new AgoException
			    (
						Resources.getIC(), 
						msgId
					);
		}
		//Go find the good one
		Enumeration platformEnum = m_admServer.getDatabasePlatformList();
		// The first platform whose name and driver set both match exactly wins. The comparison is
		// case sensitive.
		while (platformEnum.hasMoreElements())
		{
			AgiAdmDatabasePlatform admPlatform = 
				(AgiAdmDatabasePlatform)platformEnum.nextElement();
			if (
					(platform.equals(admPlatform.getName())) &&
					(driverSet.equals(admPlatform.getDriverSet()))
				)
			{
				//Found a match.
				validLdsKey = admPlatform.getLdsKey();
				break;
			}
		}
		// No listed platform has this name and driver set pair.
		if (validLdsKey == null)
		{
			//The platform and driver set has no entry.
			int msgId = 
				systemDatabase ?
					314 :
					315; 
			throw new AgoException
			    (
						null,
						Resources.getIC(), 
						msgId,
						platform,
						driverSet
					);
		}
		return (validLdsKey);
	}

	/**
	 * Do the "work" by calling the appropriate RTS methods.
	 * @param args The command arguments.
	 * @return <code>0</code> if the command succeeded.
	 * @exception Exception An error has occurred.
	 */
	public int go( AgoArgument[] args ) throws Exception
	{ 
		String serverUrl = null;
		// Initiate the parent first
		super.setArguments(args);

		
		//Required argument:
		serverUrl = (String)getArgumentData( 0 );
		// setArguments must run before this, or no argument data is available.
		if (serverUrl == null)
		{
			//Server URL name is missing.
			throw new AgoUsageException
			    (
						Resources.getIC(), 
						Resources.ERR_NO_SERVER
					);
		}
		
		MetaData rootMeta = null;
		
		//Database information in meta data.
		rootMeta = (MetaData)getArgumentData("f"); 
		if (rootMeta == null)
		{
			throw new AgoUsageException
			    (
						Resources.getIC(), 
						Resources.ERR_NO_CONN_FILE
					);			
		}
		
		//Shadow(s) it up?
		boolean isShadowed = hasSwitch("s"); 
		if (isShadowed)
		{
			m_display.displayStatus
			    (
			    	Resources.getIC().getString
				      (
					      Resources.STR_SYSTEM_TABLES_SEPARATE
				      )
			    );			
		}
		else
		{
			m_display.displayStatus
			    (
			      Resources.getIC().getString
				      (
					      Resources.STR_SYSTEM_TABLES_COMBINED
				      )
			    );
		}
		
		//Login to the server's AdminSAP
		m_admServer =  AgAdmin.getServer( serverUrl );
		// Checked before connecting, so an unknown server fails without a runtime login.
		if (m_admServer == null)
		{
			//Server not known.
			throw new AgoUnrecoverableSystemException
						(
								null, 
								Resources.getIC(), 
								Resources.ERROR_NULL_SERVER_ADMIN_OBJECT 
						);
		}
	
		//Need the server's URL.
		URL serverUrlObject = new URL(serverUrl + "/");
		
		//Log into the RTS
		AgRuntime.connect(serverUrlObject);
		
		//Put the meta data into our working format.
		processMetaData(rootMeta, isShadowed);

		Enumeration serverChildEnum = 
			m_admServer.getChildren(0);
		// A database whose name matches exactly already exists. Every child from getChildren(0) is
		// cast to AgiAdmDatabase.
		while (serverChildEnum.hasMoreElements())
		{
			AgiAdmDatabase admDatabase = 
				(AgiAdmDatabase)serverChildEnum.nextElement();	
			if (m_dbName.equals(admDatabase.getName()))
			{
				throw new AgoException
				    (
				    	null, 
				    	Resources.getIC(), 
				    	Resources.ERROR_DB_ALREADY_EXISTS, 
				    	m_dbName, 
				    	null
				    );
			}			
		}
		// check jars.
		
		String webMaster = 
			(String)m_admServer.getProperty("com.syrorio.srv.http.webmaster");;
		Hashtable info = new Hashtable();
		info.put("Database", webMaster);
	
		AgiAdmDirectory jarsDir = (AgiAdmDirectory)m_admServer.getElement(
			"Jars", 
			"Jars",
			info);
	
		// A deployed object in the Jars directory with the same name also blocks the add. Unlike
		// the database check, this match ignores case, so "Sales" collides with "SALES".
		Enumeration jars = jarsDir.getChildren(1);
		while (jars.hasMoreElements())
		{
			AgiAdmElementBase jar = (AgiAdmElementBase)jars.nextElement();
			if ( jar instanceof AgiAdmDeployedObject &&
					jar.getName().equalsIgnoreCase(m_dbName))
			{
				throw new AgoException(
					(Throwable)null, Resources.getIC(),
					Resources.ERROR_DIR_ALREADY_EXISTS,
					jar.getType(),
					jar.getName());
			}
		}
		// Build the database.
		m_admServer.addChild(m_dbName, "Database", m_propsHash);
		String okMsg = 
			Resources.getIC().buildMessage
				(
					Resources.INFO_DATABASE_ADDED_OK, 
					m_dbName, 
					null
				);	
		m_display.displayStatus(okMsg);
		
		return 0;
	}
		
	/**
	* Print usage for this command to the PrintStream passed in.
	* @param out The PrintStream to be used for output.
	*/
	public void printUsage( PrintStream out)
	{
		out.println(Resources.getIC().buildMessage
			(Resources.ADD_DATABASE_USAGE, "AddDatabase", null));
	}

	/**
	 * Process the meta data to pull out primary and shadowed database
	 * information.
	 *
	 * @param rootMeta The meta data root tree.
	 * @param isShadowed <code>true</code> if a shadowed database is
	 * expected.
	 * @exception AgoException An error has occurred.
	 */
	private void processMetaData(
		MetaData rootMeta,
		boolean isShadowed) throws AgoException
	{
		String mainDb_name = null;
		String mainDb_user = null;
		String mainDb_password = null;
		String mainDb_ldsKey = null;
		String mainDb_jdbcUrl = null;
		String mainDb_jdbcUrlAttributes = null;
		String mainDb_platform = null;
		String mainDb_driverSet = null;
		String mainDb_tableNames[] = null;
		String mainDb_tablePatterns[] = null;
		String shadowDb_name = null;
		String shadowDb_user = null;
		String shadowDb_password = null;
		String shadowDb_ldsKey = null;
		String shadowDb_jdbcUrl = null;
		String shadowDb_jdbcUrlAttributes = null;
		String shadowDb_platform = null;
		String shadowDb_driverSet = null;

		//Extract primary database information.
		MetaData mainDb_rootMeta = 
			rootMeta.findChild
				(
					METATYPE_MAIN_DATABASE, 
					null, 
					null
				);
		// Only MainDatabase and its ConnectionOptions child are required as nodes. Every value
		// read from them may be null until addProp checks it.
		if (mainDb_rootMeta == null)
		{
			//No "MainDatabase" metadata node.
			throw new AgoException
			    (
			  		Resources.getIC(), 
			  		Resources.ERR_NO_DB_INFO
			  	);
		}
		
		//Get the DB connection options node.
		MetaData mainDb_connMeta =
			mainDb_rootMeta.findChild
				(
					METATYPE_CONNECTION_OPTIONS,
					null,
					null
				);		
		if (mainDb_connMeta == null)
		{
			//No "ConnectionOptions" metadata node.
			throw new AgoException
			    (
			  		Resources.getIC(),  
			  		Resources.ERR_NO_DB_CONN_INFO
			  	);
		}
		
		//Required properties.
		mainDb_name = 
			mainDb_connMeta.getStringValue
				(
					META_DATABASENAME,
					null
				);
		
		//Get DB connection options.
		mainDb_user = 
			mainDb_connMeta.getStringValue
				(
					META_USERNAME,
					null
				);		
		
		//Get the DB password.
		mainDb_password =
			mainDb_connMeta.getStringValue
				(
					META_PASSWORD,
					null
				);
					
		//Pick up the LDS key. 	
		mainDb_ldsKey = 
			mainDb_connMeta.getStringValue
				(
					META_LDS_KEY,
					null
				);
		mainDb_platform = 
			mainDb_connMeta.getStringValue
				(
					META_PLATFORM,
					null
				);
		mainDb_driverSet = 
			mainDb_connMeta.getStringValue
				(
					META_DRIVER_SET,
					null
				);
		
		//Get the table includes.
		MetaData mainDb_tableMeta =
			mainDb_rootMeta.findChild
				(
					METATYPE_TABLE_INCLUDE_LIST,
					null,
					null
				);
		// Table lists are optional and read only for the main database. The shadowed database gets
		// no table properties.
		if (mainDb_tableMeta != null)
		{
			//Get the table includes.
			mainDb_tableNames = 
				mainDb_tableMeta.getStringArrayValue(META_TABLE_NAME_LIST);
			mainDb_tablePatterns = 
				mainDb_tableMeta.getStringArrayValue(META_TABLE_NAME_PATTERNS);
		}

		//Get "other" driver info.
		MetaData mainDb_otherMeta =
			mainDb_connMeta.findChild
				(
					METATYPE_OTHER_DRIVER,
					null,
					null
				);
		if (mainDb_otherMeta != null)
		{
			mainDb_jdbcUrl =
				mainDb_otherMeta.getStringValue
					(				
						META_JDBC_URL,
						null
					);
			mainDb_jdbcUrlAttributes =
				mainDb_otherMeta.getStringValue
					(				
						META_JDBC_URL_ATTRIBUTES,
						null
					);
		}
			
		// System tables data is read only with the shadow switch. Otherwise a SystemTablesDatabase
		// node is ignored.
		if (isShadowed)
		{
			//Extract system tables database information.
			MetaData shadowDb_rootMeta = 
				rootMeta.findChild
					(
						METATYPE_SYSTEM_TABLES_DATABASE, 
						null, 
						null
					);
			if (shadowDb_rootMeta == null)
			{
				//No "SystemTablesDatabase" metadata node.
				throw new AgoException
				    (
				    	Resources.getIC(), 
				    	Resources.ERR_NO_SYS_INFO
				    );
			}
		
			//Get the DB connection options node.
			MetaData shadowDb_connMeta =
				shadowDb_rootMeta.findChild
					(
						METATYPE_CONNECTION_OPTIONS,
						null,
						null
					);		
			if (shadowDb_connMeta == null)
			{
				//No "ConnectionOptions" metadata node.
				throw new AgoException
				    (
				    	Resources.getIC(),  
				    	Resources.ERR_NO_SYS_CONN_INFO
				    );
			}
			
			//Required properties.
			shadowDb_name = 
				shadowDb_connMeta.getStringValue
					(
						META_DATABASENAME,
						null
					);
			
			//Get DB connection options.
			shadowDb_user = 
				shadowDb_connMeta.getStringValue
					(
						META_USERNAME,
						null
					);		
			
			//Get the DB password.
			shadowDb_password =
				shadowDb_connMeta.getStringValue
					(
						META_PASSWORD,
						null
					);
				
			//Pick up the LDS key. 	
			shadowDb_ldsKey = 
				shadowDb_connMeta.getStringValue
					(
						META_LDS_KEY,
						null
					);
			shadowDb_platform = 
				shadowDb_connMeta.getStringValue
					(
						META_PLATFORM,
						null
					);
			shadowDb_driverSet = 
				shadowDb_connMeta.getStringValue
					(
						META_DRIVER_SET,
						null
					);
			
			//Get "other" driver info.
			MetaData shadowDb_otherMeta =
				shadowDb_connMeta.findChild
					(
						METATYPE_OTHER_DRIVER,
						null,
						null
					);

			// For the shadowed database, OtherDriver may sit under ConnectionOptions or directly
			// under SystemTablesDatabase. The first takes precedence. The main database looks only
			// under ConnectionOptions.
			if (shadowDb_otherMeta == null)
			{
				//Look in the SystemTablesDatabase node.
				shadowDb_otherMeta =
					shadowDb_rootMeta.findChild
						(
							METATYPE_OTHER_DRIVER,
							null,
							null
						);
			}

			if (shadowDb_otherMeta != null)
			{
				shadowDb_jdbcUrl =
					shadowDb_otherMeta.getStringValue
						(				
							META_JDBC_URL,
							null
						);
				shadowDb_jdbcUrlAttributes =
					shadowDb_otherMeta.getStringValue
						(				
							META_JDBC_URL_ATTRIBUTES,
							null
						);
			}
		}

		//Save for later.
		m_dbName = mainDb_name;
	
		//Save the main database LDS key value.
		if (mainDb_ldsKey != null)
		{
			// An explicit LDS key takes precedence and must be one the server lists. Platform and
			// driver set are then ignored, even if they are set.
			validateLdsKey(mainDb_ldsKey, false);
		}
		else
		{
			//Must check the platform.
			mainDb_ldsKey =
				getLdsKeyForPlatform
					(
						mainDb_platform, 
						mainDb_driverSet,
						false
					);
		}

		//The LDS key of the shadowed database.
		if (isShadowed)
		{
			// Same rule for the shadowed database, with the shadow message ids.
			if (shadowDb_ldsKey != null)
			{
				validateLdsKey(shadowDb_ldsKey, true);
			}
			else
			{
				//Must check the platform.
				shadowDb_ldsKey =
					getLdsKeyForPlatform
						(
							shadowDb_platform, 
							shadowDb_driverSet,
							true
						);
			}
		}
	
		//Create the hash properties table.
		m_propsHash = new Hashtable();
	
		//Set the shadowed driver property.
		m_propsHash.put
			(
				//Common with shadowed databases.
				"IsShadowed",
				new Boolean(isShadowed)
			);			
	
		//Process the main database properties.
		addProp
			(
				META_DATABASENAME,
				false,
				"DBName",
				mainDb_name			
			);
		// Name, user and password are required, so a null value throws here, after m_dbName was
		// already set.
		addProp
			(
				META_USERNAME,
				false,
				"DBUser",
				mainDb_user
			);
		addProp
			(
				META_PASSWORD,
				false,
				"DBPassword",
				mainDb_password
			);
		//No required metadata names for the "other" JDBC URL values.
		addProp
			(
				null,
				false,
				"JDBCURL",
				mainDb_jdbcUrl
			);
		addProp
			(
				null,
				false,
				"JDBCURLattr",
				mainDb_jdbcUrlAttributes
			);
		// The LDS key is non-null by now, because validation or lookup has run.
		addProp
			(
				null,
				false,
				"LDSKey",
				mainDb_ldsKey
			);
		addProp
			(
				null,
				false,
				"TableListProp",
				mainDb_tableNames
			);
		addProp
			(
				null,
				false,
				"TableListPatternsProp",
				mainDb_tablePatterns
			);
		
		if (isShadowed)
		{		
			//Process the shadowed database properties.
			addProp
				(
					META_DATABASENAME,
					true,
					"sDBName",
					shadowDb_name			
				);
			addProp
				(
					META_USERNAME,
					true,
					"sDBUser",
					shadowDb_user
				);
			addProp
				(
					META_PASSWORD,
					true,
					"sDBPassword",
					shadowDb_password
				);
			//No required metadata names for the "other" JDBC URL values.
			addProp
				(
					null,
					true,
					"sJDBCURL",
					shadowDb_jdbcUrl
				);
			addProp
				(
					null,
					true,
					"sJDBCURLattr",
					shadowDb_jdbcUrlAttributes
				);
			addProp
				(
					null,
					true,
					"sLdsKey",
					shadowDb_ldsKey
				);
		}
	}

	/**
	 * Make sure the LDS key is valid and exists already.
	 *
	 * @param ldsKey The key to validate.
	 * @param systemDatabase <code>true</code> if the database is
	 * a shadowed database.
	 * @exception AgoException Thrown if the LDS key is not valid.
	 */ 
	private void validateLdsKey(String ldsKey, boolean systemDatabase)
		throws AgoException
	{
		if (ldsKey == null)
		{
			throw new AgoException("Internal Error: A null LDS key was passed to the validateLdsKey() method.");
		}
		
		//Find the key in the key list
		Enumeration ldsKeyEnum = m_admServer.getLdsKeyList();
		while (ldsKeyEnum.hasMoreElements())
		{
			String testLdsKey = (String)ldsKeyEnum.nextElement();
			// Exact, case sensitive match against the server's list.
			if (ldsKey.equals(testLdsKey))
			{
				//Found it.
				return;
			}			
		}
		
		//Reached here? Couldn't find the key.
		int msgID = 
			systemDatabase ?
				86 :
				85;
		throw new AgoException
		    (
		    	null, 
		    	Resources.getIC(), 
		    	msgID, 
		    	ldsKey,
		    	null
		    );
	}
}
