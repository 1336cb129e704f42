package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmResourceAdapter;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;
import com.syrorio.rts.adminclient.PvAdmConnectionPool;

import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This is the processor for AddCP command.
 * AddCP invokes the <code>addConnectionPool</code> method on the Admin API.
 *
 * Correct usage:
 * <pre>
 *
 * AddCP Server PoolName -[J | C]
 *                 [ -N ]
 *                 [ -m minConn ]
 *                 [ -x maxConn ]
 *                 [ -t idleConnTimeOut ]
 *                 [ -w connectionWaitTimeout ]
 *                 [ -v loggingLevel ]
 *                 [ -z ]
 *                 [ -A userName ]
 *                 [ -W userPassword ]
 *                 [ -p config properties ]
 *                 [ -d jdbcDriverClassName ]
 *                 [ -j jdbcURL ]
 *                 [ -a jdbcURLAttributes ]
 *                 [ -k connection pool data source class ]
 *                 [ -g Extended Data Source Class Name ]
 *                 [ -l JNDI path lookup name of the data source ]
 *                 [ -r Jca Resource Adapter Configured in Jca Container ]
 *
 * [ ] -> usage pattern for optional attributes
 * [ | ] -> mutually exclusive choices
 *
 * All attributes are case sensitive
 *
 * 1. Server           -> Name of the Server
 * 2. PoolName         -> Name of the Connection Pool
 * 3. [ -J | C ]       -> [-J] JDBC Connection Pool
 *                        [-C] Connector Connection Pool
 * 4. [ -N ]           -> [-N] NonXA Connection Pool
 * 5. [ -m minConn ]   -> Min No. of Connections in pool (default 2)
 * 6. [ -x maxConn ]   -> Max No. of Connections in pool (default 10)
 * 7. [ -t idleConnTimeOut ]
 *                     -> Idle connection timeout.
 * 8. [ -w connectionWaitTimeout ]
 *                     -> Time that a client will wait for an available connection.
 * 9. [ -v loggingLevel ]
 *                     -> Connection Pool logging level.
 * 10.[ -z ] XA Pooling-> [-z] XA Pooling specifies if XA connections should be pooled or not
 * 11.[ -A userName]   -> [-A] UserName (required)
 * 12.[ -W userPassword ]->
 *                     [-W] Password (required)
 * 13.[ -p config properties ]
 *                     -> These are the CPDS or DS Attributes specified as a string.
 *                        For example, "user=xyz password=abc"
 * 14.[ -d jdbcDriverClassName ]->
 *                     [-d] Jdbc Driver Class Name to be used
 * 15.[ -j jdbcURL ]   -> [-j] JdbcURL
 * 16.[ -a jdbcURLAttributes ]
 *                     -> These are the driver attributes specified as a string.
 *                        For example, "portno=3200 Attr2=value2"
 * 17.[ -k connection pool data source class ]
 *                     -> This is the name of the connection pool data source class
 * 18.[ -g Extended Data Source Class Name ]
 *                     -> This is the name of the XA data source class
 * 19.[ -l JNDI path lookup name of the data source ]
 *                     -> This is the JNDI path lookup name for a data source
 *                        Cannot specify [-l] along with [-d]
 * 20.[ -r Jca Resource Adapter Configured in Jca Container ]
 *                     -> This is the name of the Jca Resource Adapter Configured in the Jca Container.
 *                        Required for a Connector Connection Pool.
 *
 * Important Notes :-
 * a) If [-d] is specified, [-j] must also be specified
 * b) If [-l] is specified, either [-j] or [-p] must be specified, but not both. [-a] is an optional attribute
 * c) If neither [-d] nor [-g] nor [-k] is specified, [-l] must be specified
 * d) If [-g] or [-k] is specified, [-p] is an optional attribute
 * e) If [-l] is specified, [-d] cannot be specified
 * </pre>
 */
class PvAddConnectionPool extends AgoProcessor
{
    /**
     * Flag letters are case sensitive, so -J and -j, -W and -w, and -A and -a are distinct
     * options.
     */
    public static final String FLAG_CP_TYPE_JDBC            = "J";
    public static final String FLAG_CP_TYPE_CONNECTOR       = "C";
    public static final String FLAG_IS_NON_XA               = "N";
    public static final String FLAG_MIN_CONN                = "m";
    public static final String FLAG_MAX_CONN                = "x";
    public static final String FLAG_IDLE_CONN_TIMEOUT       = "t";
    public static final String FLAG_CONN_WAIT_TIMEOUT       = "w";
    public static final String FLAG_LOGGING_LEVEL           = "v";
    public static final String FLAG_XA_POOLING              = "z";
    public static final String FLAG_USER                    = "A";
    public static final String FLAG_PASSWD                  = "W";
    public static final String FLAG_PROPERTIES              = "p";
    public static final String FLAG_USAGE                   = "?";
    
    /**
     * These are positional argument indexes, not flags. The server comes first, then the pool
     * name.
     */
    public static final int ARG_SERVER                      = 0;
    public static final int ARG_POOL_NAME                   = 1;
	
    public static final String FLAG_DRIVER_CLASS_NAME 	    = "d";
    public static final String FLAG_JDBC_URL 				= "j";
    public static final String FLAG_JDBC_ATTR 			    = "a";
    public static final String FLAG_CPDS_CLASS_NAME         = "k";	
    public static final String FLAG_XADS_CLASS_NAME         = "g";
    public static final String FLAG_LDS_KEY                 = "l";	
    public static final String FLAG_RA_NAME 			    = "r";
	

    /**
     * Collects every setting sent with the add request. It is never cleared, so entries persist
     * across calls to go on the same instance.
     */
    private Hashtable m_props = new Hashtable();
    private AgiAdmServer m_admServer;

    public PvAddConnectionPool()
    {
    }

    /**
     * Declares every flag and positional argument that go and the load methods read.
     */
    public AgoArgument[] getArguments()
    {
        AgoArgument[] args = new AgoArgument[]
        {
            new AgoArgument(FLAG_USAGE),
            new AgoArgument(FLAG_CP_TYPE_JDBC),
            new AgoArgument(FLAG_CP_TYPE_CONNECTOR),
            new AgoArgument(FLAG_IS_NON_XA),
            new AgoArgument(FLAG_MIN_CONN, AgoArgument.TYPE_INTEGER),
            new AgoArgument(FLAG_MAX_CONN, AgoArgument.TYPE_INTEGER),
            new AgoArgument(FLAG_IDLE_CONN_TIMEOUT, AgoArgument.TYPE_INTEGER),
            new AgoArgument(FLAG_CONN_WAIT_TIMEOUT, AgoArgument.TYPE_INTEGER),
            new AgoArgument(FLAG_LOGGING_LEVEL, AgoArgument.TYPE_INTEGER),
            new AgoArgument(FLAG_XA_POOLING),
            new AgoArgument(FLAG_USER, AgoArgument.TYPE_STRING),
            new AgoArgument(FLAG_PASSWD, AgoArgument.TYPE_STRING),
            new AgoArgument(FLAG_PROPERTIES, AgoArgument.TYPE_STRING),
            new AgoArgument(ARG_SERVER, AgoArgument.TYPE_SERVER),
            new AgoArgument(ARG_POOL_NAME, AgoArgument.TYPE_STRING),
            new AgoArgument(FLAG_DRIVER_CLASS_NAME, AgoArgument.TYPE_STRING),
            new AgoArgument(FLAG_JDBC_URL, AgoArgument.TYPE_STRING),
            new AgoArgument(FLAG_JDBC_ATTR, AgoArgument.TYPE_STRING),
            new AgoArgument(FLAG_CPDS_CLASS_NAME, AgoArgument.TYPE_STRING),
            new AgoArgument(FLAG_XADS_CLASS_NAME, AgoArgument.TYPE_STRING),
            new AgoArgument(FLAG_LDS_KEY, AgoArgument.TYPE_STRING),
            new AgoArgument(FLAG_RA_NAME, AgoArgument.TYPE_STRING)
        };

        return args;
    }

    //
    // This method returns the description of this command
    //

    public String getCommandDescription()
    {
        return Resources.getIC().getString(Resources.HINT_ADD_CONNECTION_POOL);
    }

    /**
     * Parses a whitespace-separated list of name=value pairs. A null list gives null, and an empty
     * or blank list gives an empty Properties.
     */
    private Properties getConfigPropsFromString(String propertyListString)  throws AgoUsageException
    {
        if (propertyListString == null)
        {
            return null;
        }

        Properties configProps = new Properties();
        // A list of properties is assumed to be separated by whitespace
    	StringTokenizer st01 = new StringTokenizer(propertyListString);
        while(st01.hasMoreTokens())
        {
            String tok01 = st01.nextToken();
            // Splitting on '=' drops empty pieces, so "a==b" reads as a=b, while "=b" or "a="
            // yields only one piece.
            StringTokenizer st02 = new StringTokenizer(tok01, "=");

            // A pair needs both a name and a value. The error reports the whole list, not just the
            // bad pair.
            if (st02.countTokens() < 2)
            {
               throw new AgoUsageException(null, Resources.getIC(), Resources.ERROR_MALFORMED_PROPERTY_LIST, propertyListString, null);
            }

            // countTokens does not consume tokens, so this equals the count checked above.
            int size02 = st02.countTokens();
            String[] tokenArray = new String[size02];
            for(int ii = 0; ii < size02; ii++)
            {
                tokenArray[ii] = st02.nextToken();
            }

            // every name before the last '=' gets the value after it
            for(int ii = 0; ii < size02 - 1; ii++)
            {
                // For example, "a=b=c" sets both a and b to c. A later duplicate name overwrites
                // the earlier value.
                configProps.setProperty(tokenArray[ii], tokenArray[size02-1]);
            }
        }
        return configProps;
    }

    /**
     * Validates the arguments, fills m_props and asks the server to add the pool. Returns 0 on
     * success and throws on any usage or server error.
     */
    public int go(AgoArgument[] args) throws Exception
    {
        // This must come first, because getArgumentData and hasSwitch read the arguments stored
        // here.
        super.setArguments(args);
        String type = null;
        
        String server = (String) getArgumentData(ARG_SERVER);
        String poolName = (String) getArgumentData(ARG_POOL_NAME);
        if(server == null)
        {
            throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_SERVER);
        }
        if(poolName == null)
        {
            throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_POOL_NAME);
        }
        
        // The server is resolved before any flag checks, so an unknown server is reported ahead of
        // flag errors.
        m_admServer = AgAdmin.getServer(server);
        if(m_admServer == null)
        {
            throw new AgoUnrecoverableSystemException(null, Resources.getIC(), Resources.ERROR_NULL_SERVER_ADMIN_OBJECT);
        }

        // The pool name must not already be in use
        Enumeration connectionPools = m_admServer.getConnectionPools(12);
        PvAdmConnectionPool cp = null;
        while(connectionPools.hasMoreElements())
        {
            cp = (PvAdmConnectionPool)connectionPools.nextElement();
            // Names are compared ignoring case, so "Pool1" collides with an existing "pool1".
            if (cp.getName().equalsIgnoreCase(poolName))
            {
                throw new AgoUnrecoverableSystemException(null, Resources.getIC(), Resources.ERROR_CP_ALREADY_EXISTS, cp.getName(), null);
            }
        }

        // A second listing is searched the same way. A clash there is reported with its own
        // message, 304 instead of 303.
        connectionPools = m_admServer.getConnectionPools(2);
        cp = null;
        while(connectionPools.hasMoreElements())
        {
            cp = (PvAdmConnectionPool)connectionPools.nextElement();
            if (cp.getName().equalsIgnoreCase(poolName))
            {
                throw new AgoUnrecoverableSystemException(null, Resources.getIC(), Resources.ERROR_DATABASE_ALREADY_EXISTS, cp.getName(), null);
            }
        }


        // -J and -C are mutually exclusive, and one of them is required. The chosen switch also
        // sets the pool type sent to the server.
        if (hasSwitch(FLAG_CP_TYPE_JDBC) && hasSwitch(FLAG_CP_TYPE_CONNECTOR))
        {
            throw new AgoUsageException(Resources.getIC(), Resources.ERROR_MULTIPLE_CP_TYPES);
        }

        if(hasSwitch(FLAG_CP_TYPE_JDBC))
        {
            loadJdbcConnectionPoolProperties();
            type = "FloatingConnectionPool";
        }
        else if(hasSwitch(FLAG_CP_TYPE_CONNECTOR))
        {
            loadConnectorConnectionPoolProperties();
            type = "ConnectorConnectionPool";
        }
        else
        {
            throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_CP_TYPE);
        }

        // Shared settings are added after the type-specific ones. Their keys never overlap, so
        // neither overwrites the other.
        loadConnectionPoolProperties();
        URL serverURL = new URL(server + "/");
        // Connects only after all local validation and the server-side name checks have passed.
        AgRuntime.connect(serverURL);
        m_admServer.addConnectionPool(poolName, type, m_props);
        m_display.displayStatus(Resources.getIC().buildMessage(Resources.INFO_CONNECTION_POOL_ADDED_OK, poolName, null));

        return 0;
    }

    /**
     * Adds settings shared by both pool types. IsXA is true unless -N is given, and MinConns and
     * MaxConns default to 2 and 10. The timeouts and logging level are sent only when given.
     */
    private void loadConnectionPoolProperties() throws AgoUsageException
    {
        m_props.put("IsXA", Boolean.valueOf(hasSwitch(FLAG_IS_NON_XA) == false));

        if(hasSwitch(FLAG_MIN_CONN))
        {
            // The cast assumes the parsed value for this flag is an Integer, as for the other
            // numeric flags below.
            m_props.put("MinConns", (Integer)getArgumentData(FLAG_MIN_CONN));
        }
        else
        {
          m_props.put("MinConns", Integer.valueOf(2));	
        }

        if(hasSwitch(FLAG_MAX_CONN))
        {
            m_props.put("MaxConns", (Integer)getArgumentData(FLAG_MAX_CONN));
        }
        else
        {
          m_props.put("MaxConns", Integer.valueOf(10));	
        }

        if(hasSwitch(FLAG_IDLE_CONN_TIMEOUT))
        {
            m_props.put("IdleConnTimeout", (Integer)getArgumentData(FLAG_IDLE_CONN_TIMEOUT));
        }

        if(hasSwitch(FLAG_CONN_WAIT_TIMEOUT))
        {
            m_props.put("ConnWaitTimeout", (Integer)getArgumentData(FLAG_CONN_WAIT_TIMEOUT));
        }

        if(hasSwitch(FLAG_LOGGING_LEVEL))
        {
            m_props.put("LoggingLevel", (Integer)getArgumentData(FLAG_LOGGING_LEVEL));
        }

        // XAPooling is always sent, and is false unless -z is given.
        m_props.put("XAPooling", Boolean.valueOf(hasSwitch(FLAG_XA_POOLING)));
    }

    /**
     * Connector pools require -A, -W and -r, checked in that order. A missing one throws 307, 308
     * or 305 respectively; only -p is optional.
     */
    private void loadConnectorConnectionPoolProperties() throws Exception
    {
        if(hasSwitch(FLAG_USER))
        {
            m_props.put("User", (String)getArgumentData(FLAG_USER));
            if(hasSwitch(FLAG_PASSWD))
            {
                m_props.put("Passwd", (String)getArgumentData(FLAG_PASSWD));
                if(hasSwitch(FLAG_RA_NAME))
                {
                    String raName = (String)getArgumentData(FLAG_RA_NAME);

                    // The adapter name must match one on the server, ignoring case. A null
                    // enumeration counts as no adapters and fails with 306.
                    Enumeration resourceAdapters = m_admServer.getResourceAdapters();
                    boolean raExists = false;
                    if(resourceAdapters != null)
                    {
                        AgiAdmResourceAdapter ra = null;
                        while(resourceAdapters.hasMoreElements())
                        {
                            ra = (AgiAdmResourceAdapter)resourceAdapters.nextElement();
                            if(raName.equalsIgnoreCase(ra.getName()))
                            {
                               raExists = true;
                               break; 
                            }
                        }
                    }
                    if(!raExists)
                    {
                        throw new AgoUnrecoverableSystemException(null, Resources.getIC(), Resources.ERROR_RA_NAME_UNKOWN, raName, null);
                    }

                    m_props.put("ResourceAdapterName", (String)getArgumentData(FLAG_RA_NAME));
                    if(hasSwitch(FLAG_PROPERTIES))
                    {
                        String propertyListString = (String) getArgumentData(FLAG_PROPERTIES);
                        // Only the connector path stores -p under this key; the JDBC path uses
                        // PoolDataSourceConfigProps.
                        m_props.put("ManagedConnectionFactoryConfigurationProperties", getConfigPropsFromString(propertyListString));
                    }
                    return;
                }
                else
                {
                    throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_RA_NAME);
                }
            }
            else
            {
               throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_PASSWORD);
            }
        }
        else
        {
           throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_USER);
        }
    }

    /**
     * JDBC pools need -A and -W, then one source: a driver (-d), data source classes (-g and/or
     * -k), or a lookup key (-l).
     */
    private void loadJdbcConnectionPoolProperties() throws AgoUsageException
    {
       // Make sure both user and password are present
       if(hasSwitch(FLAG_USER))
       {
         m_props.put("User", (String)getArgumentData(FLAG_USER));
         if(hasSwitch(FLAG_PASSWD))
         {
               m_props.put("Passwd", (String)getArgumentData(FLAG_PASSWD));

               // -d and -l together are rejected before either is stored.
               if (hasSwitch(FLAG_DRIVER_CLASS_NAME) && hasSwitch(FLAG_LDS_KEY))
               {
                  throw new AgoUsageException(Resources.getIC(), Resources.ERROR_DRIVER_CLASS_NAME_AND_LDS_KEY);
               }

               // -d takes precedence, and when it is present -g and -k are ignored. -l is read
               // only when none of -d, -g or -k is given.
               if(hasSwitch(FLAG_DRIVER_CLASS_NAME))
               {
                   // Jdbc Connection
                   // jdbc connection pool should have either a jdbc driver or a light weight data source
                   m_props.put("JdbcDriver", (String)getArgumentData(FLAG_DRIVER_CLASS_NAME));

                   // A driver needs a URL. -a is optional and is sent only alongside -j here.
                   if (hasSwitch(FLAG_JDBC_URL) == false)
                   {
                       throw new AgoUsageException(Resources.getIC(), Resources.ERROR_URL_MUST_BE_SPECIFIED);
                   }

                   m_props.put("JdbcURL", (String) getArgumentData(FLAG_JDBC_URL));
                   if(hasSwitch(FLAG_JDBC_ATTR))
                   {
                        m_props.put("JdbcURLAttr", (String) getArgumentData(FLAG_JDBC_ATTR));
                   }
               }
               else if (hasSwitch(FLAG_XADS_CLASS_NAME) || hasSwitch(FLAG_CPDS_CLASS_NAME))
               {
                   //
                   // CPDS or XADS
                   //
                   
                   if(hasSwitch(FLAG_XADS_CLASS_NAME))
                   {
                      m_props.put("XADataSource", (String)getArgumentData(FLAG_XADS_CLASS_NAME));
                   }

                   if(hasSwitch(FLAG_CPDS_CLASS_NAME))
                   {
                      m_props.put("ConnectionPoolDataSource", (String)getArgumentData(FLAG_CPDS_CLASS_NAME));
                   }
                   
                   // find the properties string
                   if(hasSwitch(FLAG_PROPERTIES))
                   {
                      // -p is optional with -g or -k; without it, no data source properties are
                      // sent.
                      String propertyListString = (String) getArgumentData(FLAG_PROPERTIES);
                      Properties configProps = getConfigPropsFromString(propertyListString);
                      m_props.put("PoolDataSourceConfigProps", configProps);
                   }
               }
               else if (hasSwitch(FLAG_LDS_KEY))
               {
                  // LDS
                  m_props.put("LDSKey", (String)getArgumentData(FLAG_LDS_KEY));

                  // With -l, exactly one of -j and -p is required. Giving both throws 299, and
                  // giving neither throws 300.
                  if (hasSwitch(FLAG_JDBC_URL) && hasSwitch(FLAG_PROPERTIES))
                  {
                     throw new AgoUsageException(Resources.getIC(), Resources.ERROR_LDS_KEY_BUT_JDBC_URL_AND_CONFIG_PROPS);
                  }
                  
                  if(hasSwitch(FLAG_JDBC_URL))
                  {
                      m_props.put("JdbcURL", (String) getArgumentData(FLAG_JDBC_URL));
                      if (hasSwitch(FLAG_JDBC_ATTR))
                      {
                          m_props.put("JdbcURLAttr", (String) getArgumentData(FLAG_JDBC_ATTR));
                      }
                  }
                  else if (hasSwitch(FLAG_PROPERTIES))
                  {
                      String propertyListString = (String) getArgumentData(FLAG_PROPERTIES);
                      Properties configProps = getConfigPropsFromString(propertyListString);
                      m_props.put("PoolDataSourceConfigProps", configProps);
                  }
                  else
                  {
                      throw new AgoUsageException(Resources.getIC(), Resources.ERROR_LDS_KEY_BUT_NOT_JDBC_URL_NOR_CONFIG_PROPS);
                  }
               }
               else
               {
                  // Reached when none of -d, -g, -k or -l was given.
                  throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_JDBC_DRIVER_OR_LDS_KEY);
               }
         }
         else
         {
            throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_PASSWORD);
         }
      }
      else
      {
         throw new AgoUsageException(Resources.getIC(), Resources.ERROR_NO_USER);
      }
    }

    public void printUsage(PrintStream out)
    {
      // The usage text is message 241 with the command name filled in.
      out.println(Resources.getIC().buildMessage(Resources.USAGE_ADD_CONNECTION_POOL, "AddCP", null));
    }
}
