package com.syrorio.srv.api;

import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.rt.util.AgTimerManager;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.daemon.ServerHandler;

import java.io.File;
import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.security.auth.login.LoginContext;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * Server-wide services for the web layer: logging, sessions, class loader managers, directory and
 * security contexts, cluster membership, transactions and port settings.
 */
public abstract interface AgiHttpd
extends ServerHandler
{
    public abstract boolean checkFileSystemSensitivity();

    public abstract boolean clusterMemberStarted(String paramString);

    /**
     * Keep the spelling "Stoped", matching AgiCluster.clusterServerStoped, because implementers
     * override this exact name.
     */
    public abstract boolean clusterMemberStoped(String paramString);

    public abstract void clusterShutdown();

    public abstract void debug(boolean paramBoolean);

    public abstract void errlog(Object paramObject, String paramString);

    /**
     * Both fatal overloads take a message, and the second one also carries the Throwable that
     * caused it.
     */
    public abstract void fatal(String paramString);

    public abstract void fatal(Throwable paramThrowable, String paramString);

	/**
	 *  Gets the list of active cluster members known to this server.
	 */
    public abstract Enumeration getActiveClusterMembers();

    public abstract int getAgentDebug();

    public abstract AgTimerManager getAgentTimer();

    public abstract ClassLoader getClassLoader(String paramString);

    public abstract boolean getClientReqAuth();

    public abstract int getClusterID();

    public abstract String getDefaultEncoding();

    public abstract boolean getDisableDirListing();

    /**
     * An EJB session can be looked up by Principal or by LoginContext. removeEJBSession is the
     * matching call that drops one.
     */
    public abstract AgiSession getEJBSession(Principal paramPrincipal);

    public abstract AgiSession getEJBSession(LoginContext paramLoginContext);

    public abstract AgiClassLoaderMgr getFilesystemLoaderMgr();

	/**
	 *  Gets the machine name of the host on which this server is running.
	 */
    public abstract String getHost();

	/**
	 *  Gets the address of the host on which this server is running.
	 */
    public abstract String getHostAddress();

    /**
     * The minimum and maximum settings together bound the IIOP SSL port range.
     */
    public abstract int getIiopSslPortMax();

    public abstract int getIiopSslPortMin();

    public abstract AgiClassLoaderMgr getJarLoaderMgr();

    /**
     * The three-argument overload takes two more strings than the one-argument form. Both throw
     * NamingException when the context cannot be obtained.
     */
    public abstract DirContext getLDAPContext(String paramString) throws NamingException;

    public abstract DirContext getLDAPContext(String paramString1, String paramString2, String paramString3) throws NamingException;

    public abstract int getLoaderDebug();

    public abstract int getLocalPort();

    public abstract AgiLoginContextStack getLoginContextStack();

    public abstract int getMailDebug();

    /**
     * The minimum and maximum database connection counts are read as separate settings.
     */
    public abstract int getMaxDBConnections();

    public abstract int getMinDBConnections();

    public abstract int getNameServicePort();

    public abstract DirContext getNisPlusContext(String paramString1, String paramString2) throws NamingException;

    public abstract AgiOrbPlatform getOrbPlatform();

    public abstract AgiClassLoaderMgr getPackageLoaderMgr();

    public abstract AgiClassLoaderMgr getPageLoaderMgr();

    public abstract int getPort();

    public abstract DaemonProperties getProperties();

    public abstract File getRootDirectory();

    public abstract Object getRootResource();

    public abstract DirContext getSecurityContext(String paramString) throws NamingException;

    /**
     * The SecurityException here is fully qualified because an unqualified name would resolve to
     * java.lang.SecurityException.
     */
    public abstract Object getSecurityPolicy(AgiCsiv2Info paramAgiCsiv2Info) throws com.syrorio.jbroker.api.security.SecurityException;

    public abstract AgiCsiv2SecurityPolicyMgr getSecurityPolicyMgr();

	/**
	 *  Gets the serverUUID.
	 */
    public abstract String getServerUUID();

	/**
	 *  Get the sess bean recovery Mgr on this server.
	 */
    public abstract AgiSessBeanRecoveryMgr getSessBeanRecoveryMgr();

	/**
	 *  Gets the XPS servlet session corresponding to this thread.  If a session does not
	 *  exist yet then one is created.
	 */
    public abstract AgiSession getSession();

	/**
	 *  Obtains the AgiSession object for the servlet session id provided.
	 *
	 *  @param  sessionId   HTTP servlet session id
	 */
    public abstract AgiSession getSessionFromID(String sessionId);

	/**
	 *  Gets the server web layer product name that this server is implemented on top
	 *  of.
	 */
    public abstract String getSoftware();

	/**
	 *  Gets the server statistics.
	 */
    public abstract AgiHttpdStatistics getStatistics();

	/**
	 *  Gets the server timer.
	 */
    public abstract AgTimerManager getTimer();

    public abstract TransactionManager getTransactionManager();

    public abstract AgiClassLoaderMgr getTreeLoaderMgr();

	/**
	 *  Gets the URL for the root of the XPS servlet instance.
	 */
    public abstract String getURL();

    /**
     * This is a separate lower bound from getIiopSslPortMin, so do not treat the two as
     * interchangeable.
     */
    public abstract int getUnreservedIiopSslPortMin();

    public abstract UserTransaction getUserTransaction();

    /**
     * isClientTrusted and isServerTrusted each decide trust from a single string argument.
     */
    public abstract boolean isClientTrusted(String paramString);

    public abstract boolean isEjb11SecCompatibleModeOn();

    public abstract boolean isErrorLogging();

    public abstract boolean isLogging();

    public abstract boolean isRunningInCluster();

    public abstract boolean isServerTrusted(String paramString);

    public abstract boolean isTrace();

    public abstract void log(Exception paramException);

    public abstract void notifyBusinessObjects(Exception paramException);

    public abstract void notifyInvalidation(String paramString, Serializable paramSerializable);

    /**
     * The listener is registered with an int alongside it, and the meaning of that int is defined
     * by the implementation.
     */
    public abstract void registerWithMemoryMonitor(AgiMemoryUsageNotification paramAgiMemoryUsageNotification, int paramInt);

    public abstract void removeEJBSession(AgiSession paramAgiSession);

    public abstract void restart();

    public abstract boolean runServerAgents();

    public abstract void warning(Exception paramException, String paramString);

    public abstract void warning(String paramString);
}
