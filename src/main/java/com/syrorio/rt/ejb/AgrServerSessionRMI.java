package com.syrorio.rt.ejb;

import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgiRemoteDispatcher;
import com.syrorio.rt.util.AgiRemoteServer;
import com.syrorio.rt.util.AgiRemoteServerSessionList;
import com.syrorio.rt.util.AgiRemoteSession;
import com.syrorio.rt.util.AgiUser;
import com.syrorio.rt.util.AgiUserLogin;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.rt.util.AgoVersionUnsupportedException;
import com.syrorio.rt.util.AgrServerSession;
import com.syrorio.rt.util.UtilStrings;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * AgrServerSessionRMI: Client Session: Connect with remote server over RMI
 *
 */
public class AgrServerSessionRMI extends AgrServerSession {
	
    private AgiRemoteSession		m_session;
    private AgHeartbeatRMI			m_heartbeat;
    private AgiUser						m_user;

    private Hashtable																		        env;
	static Class remoteDispatcherClass;
	static Class remoteServerClass;
	
    /**
     * No-op method; the instance is set up by calling initialize().
     */
    public void AgrServerSessionRMI() {}
    /**
     * Close this instance of ServerSession.
     */
    public void close() {
				// The heartbeat is stopped before the session closes, so no heartbeat targets a
				// closed session. Remote and security failures are ignored. References are cleared
				// and super.close() runs in every case.
				try {
            if (m_heartbeat != null) {
                m_heartbeat.stop();
            }
            if (m_session != null) {
                m_session.close();
                AgoOrbSingleton.getOrbSingleton().userLoggedOut(false);
            }
				}
		    catch (RemoteException e) {
				}
	    	catch (com.syrorio.jbroker.api.security.SecurityException e) {
	    	}
		finally {
            m_heartbeat = null;
            m_session = null;
            m_user = null;
            super.close();
        }
    }
    /**
     * Get the user associated with this session.
     *
     * @return java.security.Principal
     */
    public Principal getRemoteUser() throws AgoUnrecoverableSystemException {
        // A missing session triggers reconnection through restart() before it is used.
        if (m_session == null) {
            restart();
        }
        if (m_user == null) {
            m_user = new AgrUserRMI(m_session);
        }
        return m_user;
    }
    /**
	 * Running a presentation is not supported over RMI; always throws.
	 */
	public String [] getRunPresentationInfo(String resourceName, String resourceType, String outputType)
		throws Exception
	{
		throw new IllegalArgumentException("No support for running a presentation via RMI at present");
	}
    /**
     * Ask session for the port number used by remote server naming service.
     *
     */
    public int getServerNamingServicePort() throws Exception {
        if (m_session == null) {
            restart();
        }
        return m_session.getServerNamingServicePort();
    }
    /**
     * Ask session for the remote invocation protocol that
     * may be used to invoke remote services.
     *
     * @return	String
     */
    public String getServerRemoteMethodProtocol()
        throws Exception
    {
        if (m_session == null) {
            restart();
        }
        return m_session.getServerRemoteMethodProtocol();
    }
    /**
     * Get server sessions UUID
     *
     * @return	String
     */
    public String getServerUUID()
        throws Exception
    {
        if (m_session == null) {
            restart();
        }
        return m_session.getUUID();
    }
    /**
     * Initialize this instance of ServerSession.
     */
    public void initialize(String hostName, int serverPort, AgiUserLogin loginHandler, int serverNamePort, AgiRemoteServerSessionList sessList, String hostID)
        throws AgoApiException, AgoVersionUnsupportedException
    {
		super.initialize(hostName, serverPort, loginHandler, serverNamePort, sessList, hostID);

		String dispatcherName = (new StringBuffer()).append("sssw://").append(hostName).toString();
		if (serverPort != -1) {
			dispatcherName = (new StringBuffer()).append(dispatcherName).append(":").append(Integer.toString(serverPort)).toString();
		}
		if (serverNamePort != -1) {
			dispatcherName = (new StringBuffer()).append(dispatcherName).append("/RMI:").append(serverNamePort).append("/SilverStream-DispatcherServer").toString();
		} else {
			dispatcherName = (new StringBuffer()).append(dispatcherName).append("/RMI/SilverStream-DispatcherServer").toString();
		}

		InitialContext	ctx = null;
		try {
			// env is null unless the overload taking a Hashtable set it. InitialContext then uses
			// the default environment.
			ctx = new InitialContext(env);
		
		    Object obj = null;
		    AgiRemoteDispatcher disp = null;
			String servHost = hostName;
			// This is the fallback target when no dispatcher is bound: host, plus ":port" when a
			// port was given.
			if (serverPort != -1) {
				servHost = (new StringBuffer()).append(servHost).append(":").append(Integer.toString(serverPort)).toString();
			}
		    try {
		        obj = ctx.lookup(dispatcherName);
		        disp = (AgiRemoteDispatcher)PortableRemoteObject.narrow(obj, remoteDispatcherClass != null ? remoteDispatcherClass : (remoteDispatcherClass = loadClass("com.syrorio.rt.util.AgiRemoteDispatcher")));
		
		        disp.versionCheck(AgVersionNumber.CUR_VALUE);
		
		        // The chosen server may be "host:port", and the part after the colon replaces
		        // serverNamePort. For example, "h2:2001" gives host h2 and name port 2001. A
		        // non-numeric suffix throws NumberFormatException out of initialize.
		        servHost = disp.chooseServer();
		
		        int idx = servHost.indexOf(":");
		        if (idx != -1) {
		            serverNamePort = Integer.valueOf(servHost.substring(idx+1)).intValue();
		            servHost = servHost.substring(0, idx);
		        }
		
		    } catch (NameNotFoundException e) {
		    }
		
		    String serverName = (new StringBuffer()).append("sssw://").append(servHost).toString();
		    if (serverNamePort != -1) {
		        serverName = (new StringBuffer()).append(serverName).append("/RMI:").append(serverNamePort).append("/SilverStream-Server").toString();
		    } else {
		        serverName = (new StringBuffer()).append(serverName).append("/RMI/SilverStream-Server").toString();
		    }

		    AgiRemoteServer serv = null;
		
		    // This lookup is outside the NameNotFoundException handler. A missing server surfaces
		    // as NamingException and becomes error 7.
		    obj = ctx.lookup( serverName );
		    try {
    			serv = (AgiRemoteServer)PortableRemoteObject.narrow(obj,  remoteServerClass != null ? remoteServerClass : (remoteServerClass = loadClass("com.syrorio.rt.util.AgiRemoteServer")));
        	} catch (ClassCastException ex) {
        		throw new AgoUnrecoverableSystemException(ex, EjbRsrc.getIC(), 6);
        	}
		
		    serv.versionCheck(AgVersionNumber.CUR_VALUE);

            Map realmMap = serv.getCsiv2RealmMap();

            if( realmMap != null ) {
                // The realm map is installed on the ORB before any session is requested.
                AgoOrbSingleton.getOrbSingleton().setLocalToCsiv2RealmMap( realmMap );
            }

		    Locale locale = Locale.getDefault();
		
		    try {
		        // An anonymous session is tried first. If it is refused, the user is prompted only
		        // when a login handler exists; otherwise the security exception propagates.
		        m_session = serv.getAnonymousSession(locale);
		    } catch (AgoSecurityException ex) {
		        if (m_loginHandler == null) {
		            throw ex;
		        } else {
		            AgoUserLoginInfo loginInfo = m_loginHandler.prompt(
		                null,
		                UtilStrings.getString(67),
		                null,
		                false);

		            if (loginInfo == null) {
		                throw ex;
		            }
		            m_session = serv.getSession(loginInfo, locale);
          			// The ORB records the login only after the server has accepted the
          			// credentials.
          			AgoOrbSingleton.getOrbSingleton().userLoggedIn(
              			loginInfo.username, loginInfo.password, false);				
		        }
		    }
		
		    // The session id is stored before the heartbeat starts. The AgHeartbeatRMI constructor
		    // sends the first heartbeat at once.
		    m_sessionID = m_session.getId();
		
		    // Start the heartbeat pulse now that all is ready.
		    //
		    m_heartbeat = new AgHeartbeatRMI(m_session);
		
		    // Add this instance to the Session list.
		    //
		    sessList.addServerSession(hostID, this);
		} catch (NamingException ex) {
			throw new AgoUnrecoverableSystemException(ex, EjbRsrc.getIC(), 7);
		} catch (RemoteException rex) {
			throw new AgoUnrecoverableSystemException(rex, EjbRsrc.getIC(), 8);
		} catch (com.syrorio.jbroker.api.security.SecurityException ex) {
			throw new AgoUnrecoverableSystemException(ex, EjbRsrc.getIC(), 10);
		}		finally {
			// The naming context is closed on every outcome, and failures while closing are
			// ignored.
			if (ctx != null) {
				try {
					ctx.close();
				}
				catch (NamingException e) {
				}
			}
		}
    }
    /*
     * initialize the client session instance
     */
    public void initialize(String serverName, int serverPort, AgiUserLogin loginHandler, int serverNamePort, AgiRemoteServerSessionList sessList, String hostID, Hashtable env)
    	throws AgoApiException, AgoVersionUnsupportedException
    {
    	// Stored on the instance so that a later restart(), which calls the other initialize,
    	// reuses the same environment.
    	this.env = env;
    	initialize(serverName, serverPort, loginHandler, serverNamePort, sessList, hostID);
    }

		/**
		 * Invoke a business object (for synchronous requests).
		 *
		 * @param classname		String name of the class.
		 *
		 * @return	Serializable		the data objects returned from the server
		 */
		public Serializable invokeBusinessObject(String classname) throws Exception {
		    try {
		        if (m_session == null) {
		            restart();
		        }
			  return m_session.invokeBusinessObject(classname, null);
		  }
		  catch (java.rmi.RemoteException ex) {
			throw new AgoUnrecoverableSystemException(ex, EjbRsrc.getIC(), 12, classname, null);
		}
		}
		/**
		 * Invoke a business object (for synchronous requests).
		 *
		 * @param classname			String name of the class.
		 * @param parameterObject		Serializable (can be null)
		 *
		 * @return	Serializable		the data objects returned from the server
		 */
		public Serializable invokeBusinessObject(String classname, Serializable parameterObject) throws Exception {  
			try {
		        if (m_session == null) {
		            restart();
		        }
			  return m_session.invokeBusinessObject(classname, parameterObject);
			}
			catch (java.rmi.RemoteException ex) {
				throw new AgoUnrecoverableSystemException(ex, EjbRsrc.getIC(), 12, classname, null);
			}
		}

    /**
     * Invoke a business object (for synchronous requests).
     *
	 * Data source objects are not supported over RMI and are rejected.
	 *
     * @param classname		String name of the class.
     * @param parameterObject		Serializable (can be null)
     * @param isDataSourceObject	boolean
     *
	 * @return	Serializable		the data objects returned from the server
     */
    public Serializable invokeBusinessObject(String classname, Serializable parameterObject, boolean isDataSourceObject)
		  throws Exception
	{
		// Checked before any restart, so a rejected call never reconnects.
		if (isDataSourceObject) {
			throw new IllegalArgumentException(
				"Data source objects are not currently supported via RMI"
				);
		}
        try {
            if (m_session == null) {
                restart();
            }
		  return m_session.invokeBusinessObject(classname, parameterObject);
		}
		catch (java.rmi.RemoteException ex) {
            throw new AgoUnrecoverableSystemException(ex, EjbRsrc.getIC(), 12, classname, null);
        }
    }
    /**
     * Ask the session if the remote server is alive.
     *
     * @return boolean if the remote server is seen as reachable.
     */
    public boolean isServerAlive(boolean restart)
        throws AgoUnrecoverableSystemException
    {
        if (restart) {
            restart();
        }
        // Reflects the outcome of the most recent heartbeat, not a fresh check.
        return m_heartbeat != null && m_heartbeat.isServerAlive();
    }
    /**
     * Ask the server to login as the user of this session.
     *
     * @return boolean	"true" if the login was successful; false if it was not
     */
    public boolean loginUser()
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Without a handler no credentials can be obtained; error 9.
        if (m_loginHandler == null) {
            throw new AgoSecurityException(null, EjbRsrc.getIC(), 9);
        }
        AgoUserLoginInfo loginInfo = m_loginHandler.prompt(
            null,
            UtilStrings.getString(67),
            null,
            false);

        // When the handler returns no credentials, the result is false and no server call is made.
        if (loginInfo == null) {
            return false;
        } else {
            try {
                if (m_session == null) {
                    restart();
                }
                m_session.loginUser(loginInfo);
          		AgoOrbSingleton.getOrbSingleton().userLoggedIn(
              		loginInfo.username, loginInfo.password, false);

            } catch (RemoteException rex) {
                throw new AgoUnrecoverableSystemException(rex, EjbRsrc.getIC(), 10);
            } catch (com.syrorio.jbroker.api.security.SecurityException ex) {
                throw new AgoUnrecoverableSystemException(ex, EjbRsrc.getIC(), 10);
            }
            return true;
        }
    }
    /**
     * Perform a restart procedure for this client session: reinitialize
     * if there is no session, otherwise restart the heartbeat.
     */
    public void restart() throws AgoUnrecoverableSystemException {
        try {
            if (m_session == null) {
                // Reconnects using the connection settings kept from the first initialize.
                initialize(m_hostName, m_serverPort, m_loginHandler, m_serverNamePort, m_sessList, m_hostID);
            } else {
                m_heartbeat.start();
            }
        } catch (AgoUnrecoverableSystemException ex) {
            // Rethrown unchanged so it is not wrapped a second time as error 11.
            throw ex;       // rethrow
        } catch (Exception ex) {    // internal error
            throw new AgoUnrecoverableSystemException(ex, EjbRsrc.getIC(), 11);
        }
    }
    /**
     * Suspend this instance (without closing).
     */
    public void suspend()
    {
        if (m_heartbeat != null) {
            // Only the heartbeat stops. The session stays open.
            m_heartbeat.stop();
        }
    }
	    /**
    	 * Invoked when this operation needs to load a class.
    	 *
    	 * @param	name	<code>String</code>
    	 */
    	static Class loadClass(String name) {
    		try {
    			return Class.forName(name);
    		} catch (ClassNotFoundException cnfe) {
    			throw new NoClassDefFoundError(cnfe.getMessage());
    		}
    	}
}
