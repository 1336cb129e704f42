/*
 * Holds the server's settings, users, sessions and HTTP listener, and answers the AgiHttpd calls
 * of the rest of the server. The constructor reads the host, installs the thread login stack and
 * the server session, and adds the configured administrator; start then loads the users, binds the
 * listener with a pool of AmbryThreads that run every request through AgHttpListener, and starts
 * the timer. authenticate turns a Basic header into a session kept in a table keyed by lower-cased
 * user name and host, so later requests of that user from that host share it; getSessionFromID,
 * getSessions and removeEJBSession read or change the same table. Settings come through property,
 * which prefers the prefixed name.
 */
package com.syrorio.srv.daemon;

import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgTimerManager;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.AgServer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryDatabase;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.api.AgiClassLoaderMgr;
import com.syrorio.srv.api.AgiCsiv2Info;
import com.syrorio.srv.api.AgiCsiv2SecurityPolicyMgr;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiHttpdStatistics;
import com.syrorio.srv.api.AgiLoginContextStack;
import com.syrorio.srv.api.AgiMemoryUsageNotification;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSessBeanRecoveryMgr;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.ejb.AgoEJBContainer;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.http.ServerSession;
import com.syrorio.srv.resources.AgUserManager;
import com.syrorio.srv.security.AgLoginContext;
import com.syrorio.srv.trans.AgTransactionManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * The server object: its settings, ORB platform, transaction manager, users and sessions, logging,
 * and the HTTP listener (the JDK's com.sun.net.httpserver) that answers the clients on the host and
 * port that the settings name (com.syrorio.srv.host, default localhost; com.syrorio.srv.port,
 * default 8080; 0 takes a free port). Each request runs on an AmbryThread under the session of the
 * user that its HTTP Basic credentials name; a request without credentials runs as the anonymous
 * user. The administrator (com.syrorio.srv.admin.user and .password) is made at the start.
 */
public class AgHttpd implements AgiHttpd
{
    /** The protocol version that getVersion answers; the client needs major version 4. */
    public static final String VERSION = "4.0";

    /** The URL root segment that the client's locations start with. */
    public static final String ROOT = AGC.getAdministrationPath().substring(0, AGC.getAdministrationPath().indexOf('/'));

    /**
     * Optional: without a user setting the constructor adds no administrator.
     */
    public static final String PROP_ADMIN_USER = "com.syrorio.srv.admin.user";
    public static final String PROP_ADMIN_PASSWORD = "com.syrorio.srv.admin.password";
    /** The locksmith permission: the holder may administer every webbase. */
    public static final int PERMISSION_LOCKSMITH = 16384;

    /**
     * Written through by debug, so a trace change is seen by later property reads.
     */
    private final DaemonProperties    m_props;
    private final AgiOrbPlatform      m_orb;
    private final AgUserManager       m_users = new AgUserManager();
    private final AgLoginContextStack m_loginStack = new AgLoginContextStack();
    /**
     * Maps "name@host" (name lower-cased) to AgSession; every read or change of the entries holds
     * this table's lock.
     */
    private final Hashtable           m_sessions = new Hashtable();
    /**
     * Filled by registerWithMemoryMonitor; removeContainers takes a webbase's EJB 2.0 container
     * out again.
     */
    private final Vector              m_memoryListeners = new Vector();
    /**
     * Generated once per object and returned unchanged by getServerUUID.
     */
    private final String              m_uuid = UUID.generate().toString();
    /**
     * The working directory as it was when the object was made, returned by getRootDirectory.
     */
    private final File                m_root = new File(".").getAbsoluteFile();
    private final AgServerAdmin       m_admin = new AgServerAdmin(this);
    private final String              m_host;
    /**
     * Null until start runs, so getTimer and getAgentTimer answer null before that.
     */
    private AgTimerManager            m_timer;
    private ServerSession             m_serverSession;
    /**
     * Null before start and after stop; getLocalPort reports port 0 in both states.
     */
    private HttpServer                m_listener;
    private ExecutorService           m_threads;

    public AgHttpd(DaemonProperties props, AgiOrbPlatform orb) throws LoginException
    {
        m_props = props;
        m_orb = orb;
        // The same host is bound by start, is the realm's default and goes into getURL.
        m_host = property(AgiServer.SERVER_HOST_URL, "localhost");
        m_serverSession = new ServerSession(this);
        // Installed statically, so every AmbryThread, including those the request pool makes
        // later, pushes and pops its login contexts on this server's stack.
        AmbryThread.setLoginContextStack(m_loginStack);
        AgWebbaseMgr.setSession(m_serverSession);
        String admin = property(PROP_ADMIN_USER, null);
        if (admin != null)
            m_users.addUser(admin, property(PROP_ADMIN_PASSWORD, ""), null).grantPermissions(PERMISSION_LOCKSMITH);
    }

    /** A server setting, under the settings prefix (http-server.) or without it. */
    public String property(String name, String dflt)
    {
        // The prefixed name wins; only when it is unset is the bare name read, and a found value
        // is trimmed, so " 8080 " reads as "8080".
        String v = m_props.getProperty(PropertiesHelper.s_cmdid + name);
        if (v == null)
            v = m_props.getProperty(name);
        return v == null ? dflt : v.trim();
    }

    public int intProperty(String name, int dflt)
    {
        String v = property(name, null);
        // A value that is not a number throws NumberFormatException rather than falling back to
        // the default.
        return v == null ? dflt : Integer.parseInt(v);
    }

    boolean booleanProperty(String name, boolean dflt)
    {
        String v = property(name, null);
        // Only "true" in any case gives true; a set value such as "yes" gives false, not the
        // default.
        return v == null ? dflt : Boolean.valueOf(v).booleanValue();
    }

    /** Loads the users and groups that the webmaster keeps, and starts answering HTTP on the configured host and port. */
    public synchronized void start() throws IOException, java.sql.SQLException
    {
        // Users are loaded before the listener opens, so the first request can already
        // authenticate against them.
        m_users.load();
        // The backlog is 50 pending connections; port 0 lets the system pick a free port, which
        // getLocalPort then reports.
        m_listener = HttpServer.create(new InetSocketAddress(m_host, intProperty(AgiServer.SERVER_PORT_URL, 8080)), 50);
        // The threads must be AmbryThreads: AgHttpListener casts the current thread to AmbryThread
        // to make the session current, and a plain thread would fail that cast.
        m_threads = Executors.newCachedThreadPool(r -> new AmbryThread(r, "HTTP request"));
        m_listener.setExecutor(m_threads);
        m_listener.createContext("/", new AgHttpListener(this));
        m_listener.start();
        m_timer = new AgTimerManager("Server timer");
        // A daemon timer does not keep the JVM running once the other threads end.
        m_timer.setDaemon(true);
        m_timer.start();
    }

    /** Stops the listener, waiting up to delaySeconds for the requests under way. */
    public synchronized void stop(int delaySeconds)
    {
        // The null check makes a second stop do nothing; clearing m_listener afterwards makes
        // getLocalPort report 0.
        if (m_listener != null) {
            m_listener.stop(delaySeconds);
            // shutdown lets the pool's threads end without waiting for them here.
            m_threads.shutdown();
            m_listener = null;
        }
    }

    /** Makes the EJB 1.1 and 2.0 containers of a webbase. */
    public void addContainers(AmbryWebbase webbase)
    {
        String name = webbase.getDBName();
        // Each container gets its own AmbryDatabase over the same webbase, along with the shared
        // user manager.
        webbase.setEJBContainer(new AgoEJBContainer(this, new AmbryDatabase(webbase), m_users, name));
        webbase.setEJB2Container(new AgoEJB2Container(this, new AmbryDatabase(webbase), m_users, name));
    }

    /** Stops the EJB 1.1 and 2.0 containers of a webbase; the latter leaves the memory monitor. */
    public void removeContainers(AmbryWebbase webbase) throws Exception
    {
        // Expects both containers set by addContainers; either one missing makes these calls fail
        // before the list is touched.
        webbase.getEJBContainer().shutdown();
        webbase.getEJB2Container().shutdown();
        m_memoryListeners.removeElement(webbase.getEJB2Container());
    }

    public AgUserManager getUserManager() { return m_users; }
    public AgiServer getAgiServer() { return m_admin; }

    /**
     * The session of the user that an Authorization header names, made on the first request of
     * that user from that host; the anonymous user's when there is no header; null when the
     * credentials are wrong.
     */
    public AgSession authenticate(String authorization, String host)
    {
        String user = null, password = null;
        // The scheme check ignores case; any other scheme leaves user null, so the request runs as
        // the anonymous user.
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            // The decoded bytes become a String in the platform's default charset.
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()));
            int colon = pair.indexOf(':');
            // The pair is split at the first colon: "ann:pw:x" gives user "ann" and password
            // "pw:x"; with no colon the whole pair is the user and the password is empty.
            user = colon < 0 ? pair : pair.substring(0, colon);
            password = colon < 0 ? "" : pair.substring(colon + 1);
        }
        try {
            // Wrong credentials throw LoginException and yield null, which AgHttpListener answers
            // with a 401 challenge.
            AgSession session = session(user == null ? m_users.getAnonymousLoginContext() : m_users.getLoginContext(user, password), host);
            session.touch();
            return session;
        } catch (LoginException e) {
            return null;
        }
    }

    /** The realm that the login challenge names. */
    public String getRealm()
    {
        // Without a realm setting the challenge names the configured host.
        return property(PropertiesHelper.PROP_DEFAULT_SECURITY_REALM, m_host);
    }

    /** Closes every webbase, and either starts them again or stops the server. */
    public void shutdown(boolean restart) throws Exception
    {
        AgWebbaseMgr.getWebbaseMgr().closeAllWebbases();
        if (restart) {
            // Restarting wires the webbases again from the same settings; otherwise the server
            // stops, waiting up to one second, and the JVM exits, so this call does not return.
            AgServer.wireWebbases(this, m_props);
        } else {
            stop(1);
            System.exit(0);
        }
    }

    private AmbryWebbase webmaster()
    {
        return AgWebbaseMgr.getWebbaseMgr().getWebmaster();
    }

    // ServerHandler

    /** Writes a line into the access log (the webmaster's AgLog table). */
    public void log(String msg)
    {
        // Without a webmaster the line is dropped, unlike errlog, which then writes to standard
        // error.
        AmbryWebbase wm = webmaster();
        if (wm != null)
            wm.logMsg(new Timestamp(System.currentTimeMillis()), msg);
    }

    /** Writes a line into the error log (the webmaster's AgErrorLog table). */
    public void errlog(String msg)
    {
        AmbryWebbase wm = webmaster();
        if (wm != null)
            wm.logErrorMsg(new Date(), msg);
        else
            System.err.println(msg);
    }

    // AgiHttpd

    public boolean checkFileSystemSensitivity() { return File.separatorChar == '/'; }
    /**
     * The server runs as a single member: cluster events are ignored and report false.
     */
    public boolean clusterMemberStarted(String member) { return false; }
    public boolean clusterMemberStoped(String member) { return false; }
    public void clusterShutdown() { }

    /**
     * Written under the prefixed name, which property reads first, so isTrace answers the new
     * value at once.
     */
    public void debug(boolean on) { m_props.setProperty(PropertiesHelper.s_cmdid + AgiServer.SERVER_TRACE_URL, String.valueOf(on)); }

    public void errlog(Object source, String msg) { errlog(source + ": " + msg); }
    public void fatal(String msg) { errlog(msg); }
    public void fatal(Throwable t, String msg) { errlog(msg + ": " + t); }
    public Enumeration getActiveClusterMembers() { return new Vector().elements(); }
    public int getAgentDebug() { return intProperty(PropertiesHelper.PROP_AGENT_DEBUG, 0); }
    public AgTimerManager getAgentTimer() { return m_timer; }
    /**
     * Every name gets the loader of this class.
     */
    public ClassLoader getClassLoader(String name) { return getClass().getClassLoader(); }
    public boolean getClientReqAuth() { return booleanProperty(PropertiesHelper.PROP_ENABLEAUTHENTICATION, false); }
    public int getClusterID() { return -1; }
    public String getDefaultEncoding() { return System.getProperty("file.encoding"); }
    public boolean getDisableDirListing() { return booleanProperty(PropertiesHelper.PROP_DISABLE_DIR_LISTING, false); }

    /** The session of a principal that calls beans without an HTTP request. */
    public AgiSession getEJBSession(Principal principal)
    {
        try {
            // Wraps the principal in a login context; a refusal yields null rather than an
            // exception.
            return getEJBSession(new AgLoginContext(principal));
        } catch (LoginException e) {
            return null;
        }
    }

    public AgiSession getEJBSession(LoginContext login)
    {
        return session(login, "ejb");
    }

    /** The session of the login's user from that host, made on first use. */
    private AgSession session(LoginContext login, String host)
    {
        // Expects an AgLoginContext; the name's case is dropped, so "ADMIN" and "admin" from one
        // host share a session.
        String key = ((AgLoginContext) login).getSinglePrincipal().getName().toLowerCase() + "@" + host;
        // Look-up and insert happen under one lock, so two first requests of a user from one host
        // end up with the same session.
        synchronized (m_sessions) {
            AgSession session = (AgSession) m_sessions.get(key);
            if (session == null)
                m_sessions.put(key, session = new AgSession(this, login, host));
            return session;
        }
    }

    public AgiClassLoaderMgr getFilesystemLoaderMgr() { return null; }
    public String getHost() { return m_host; }

    public String getHostAddress()
    {
        try {
            return InetAddress.getByName(m_host).getHostAddress();
        } catch (IOException e) {
            // A host that cannot be resolved is answered as configured rather than as an address.
            return m_host;
        }
    }

    public int getIiopSslPortMax() { return intProperty(PropertiesHelper.PROP_SRV_IIOP_SSL_PORT_MAX, 0); }
    public int getIiopSslPortMin() { return intProperty(PropertiesHelper.PROP_SRV_IIOP_SSL_PORT_MIN, 0); }
    public AgiClassLoaderMgr getJarLoaderMgr() { return null; }

    /**
     * No directory services are offered: every such look-up throws NamingException naming the
     * server or realm.
     */
    public DirContext getLDAPContext(String server) throws NamingException
    {
        throw new NamingException("no LDAP directory: " + server);
    }

    public DirContext getLDAPContext(String server, String user, String password) throws NamingException
    {
        throw new NamingException("no LDAP directory: " + server);
    }

    public int getLoaderDebug() { return 0; }
    /**
     * Synchronized like start and stop, so it sees the listener as those left it.
     */
    public synchronized int getLocalPort() { return m_listener == null ? 0 : m_listener.getAddress().getPort(); }
    public AgiLoginContextStack getLoginContextStack() { return m_loginStack; }
    public int getMailDebug() { return 0; }
    /**
     * Without settings the pool bounds are 2 to 4 connections.
     */
    public int getMaxDBConnections() { return intProperty(PropertiesHelper.PROP_MAXDBCONNS, 4); }
    public int getMinDBConnections() { return intProperty(PropertiesHelper.PROP_MINDBCONNS, 2); }
    public int getNameServicePort() { return intProperty(PropertiesHelper.PROP_SRV_NAMESERVICE_PORT, 0); }

    public DirContext getNisPlusContext(String server, String domain) throws NamingException
    {
        throw new NamingException("no NIS+ directory: " + server);
    }

    public AgiOrbPlatform getOrbPlatform() { return m_orb; }
    public AgiClassLoaderMgr getPackageLoaderMgr() { return null; }
    public AgiClassLoaderMgr getPageLoaderMgr() { return null; }
    public int getPort() { return getLocalPort(); }
    public DaemonProperties getProperties() { return m_props; }
    public File getRootDirectory() { return m_root; }
    public Object getRootResource() { return null; }

    public DirContext getSecurityContext(String realm) throws NamingException
    {
        throw new NamingException("no security directory: " + realm);
    }

    public Object getSecurityPolicy(AgiCsiv2Info info) { return null; }
    public AgiCsiv2SecurityPolicyMgr getSecurityPolicyMgr() { return null; }
    public String getServerUUID() { return m_uuid; }
    public AgiSessBeanRecoveryMgr getSessBeanRecoveryMgr() { return null; }
    /**
     * The session that AmbryThread made current on the calling thread.
     */
    public AgiSession getSession() { return AmbryThread.getCurrentSession(); }

    public AgiSession getSessionFromID(String sessionId)
    {
        // A linear scan of all sessions under the table's lock; an unknown id gives null.
        synchronized (m_sessions) {
            for (Enumeration e = m_sessions.elements(); e.hasMoreElements(); ) {
                AgSession s = (AgSession) e.nextElement();
                if (s.getId().equals(sessionId))
                    return s;
            }
        }
        return null;
    }

    /** The sessions of the users that are logged in. */
    public Enumeration getSessions()
    {
        // Iterates a copy of the table, so later logins and logouts do not disturb the caller; the
        // sessions themselves are shared.
        return ((Hashtable) m_sessions.clone()).elements();
    }

    public String getSoftware() { return HttpServer.class.getName(); }
    public AgiHttpdStatistics getStatistics() { return null; }
    public AgTimerManager getTimer() { return m_timer; }
    public TransactionManager getTransactionManager() { return AgTransactionManager.getTransactionManager(); }
    public AgiClassLoaderMgr getTreeLoaderMgr() { return null; }
    public String getURL() { return "http://" + m_host + ":" + getLocalPort() + "/"; }
    public int getUnreservedIiopSslPortMin() { return getIiopSslPortMin(); }
    public UserTransaction getUserTransaction() { return AgTransactionManager.getUserTransaction(); }
    public boolean isClientTrusted(String host) { return false; }
    public boolean isEjb11SecCompatibleModeOn() { return false; }
    /**
     * Both logs are on unless a setting turns them off.
     */
    public boolean isErrorLogging() { return booleanProperty("com.syrorio.srv.logger.errlogging", true); }
    public boolean isLogging() { return booleanProperty("com.syrorio.srv.logger.logging", true); }
    public boolean isRunningInCluster() { return false; }
    public boolean isServerTrusted(String host) { return false; }
    public boolean isTrace() { return booleanProperty(AgiServer.SERVER_TRACE_URL, false); }
    public void log(Exception e) { errlog(String.valueOf(e)); }
    public void notifyBusinessObjects(Exception e) { log(e); }
    public void notifyInvalidation(String resource, Serializable key) { }

    public void registerWithMemoryMonitor(AgiMemoryUsageNotification listener, int level)
    {
        m_memoryListeners.addElement(listener);
    }

    public void removeEJBSession(AgiSession session)
    {
        synchronized (m_sessions) {
            // Removing through the values view removes the table entry that holds this session; a
            // session not in the table leaves it unchanged.
            m_sessions.values().remove(session);
        }
    }

    public void restart()
    {
        try {
            shutdown(true);
        } catch (Exception e) {
            // A failed restart goes into the error log instead of reaching the caller.
            fatal(e, "restart");
        }
    }

    /**
     * Agents run unless the no-start setting is true.
     */
    public boolean runServerAgents() { return !booleanProperty(AgiServer.SERVER_NOSTARTAGENTS, false); }
    public void warning(Exception e, String msg) { errlog(msg + ": " + e); }
    public void warning(String msg) { errlog(msg); }

    /**
     * The same ServerSession that the constructor handed to the webbase manager.
     */
    public AgiSession getServerSession() { return m_serverSession; }
}
