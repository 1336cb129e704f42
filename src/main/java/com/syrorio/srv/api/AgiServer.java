package com.syrorio.srv.api;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.acl.AgiPrincipalFactory;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.rts.adminapi.AgiAdmStatSet;
import com.syrorio.srv.busobj.AgiServerEventProducer;

import java.io.File;

/**
 * This interface defines the methods which AgiServer implementation classes
 * must provide in order to provide the functionality needed by XPS itself and by
 * other providers of XPS services.
 */
public abstract interface AgiServer
extends AgiAdmServer, AgiPrincipalFactory, AgiServerEventProducer, AgiDatabaseMgr
{
    /**
     * These are command-line switches accepted on server restart. Each one except the client-debug
     * entry has a matching property name below.
     */
    public static final String
        SERVER_RESTART_PORT = "-port",
        SERVER_RESTART_HOST = "-host",
        SERVER_RESTART_TRACE = "-trace",
        SERVER_RESTART_NODBCHECK = "-nodbcheck",
        SERVER_RESTART_NOEXITONDBCHECK = "-noexitondbcheck",
        SERVER_RESTART_NOSTARTAGENTS = "-nostartagents";

    /**
     * These are property names paired with the restart switches above. For example, "-port"
     * corresponds to "com.syrorio.srv.port". SERVER_CL_DEBUG has no switch counterpart.
     */
    public static final String
        SERVER_PORT_URL = "com.syrorio.srv.port",
        SERVER_HOST_URL = "com.syrorio.srv.host",
        SERVER_TRACE_URL = "com.syrorio.srv.trace",
        SERVER_CL_DEBUG = "com.syrorio.srv.client.debug",
        SERVER_NODBCHECK_URL = "com.syrorio.srv.nodbcheck",
        //
		 // Exit ambry on dbcheck failure
		 //
		SERVER_NOEXITONDBCHECK_URL = "com.syrorio.srv.noexitondbcheck",
		SERVER_NOSTARTAGENTS = "com.syrorio.srv.nostartagents";

    public void errlog(String s);

    /**
     * This gives access to the cluster that server start and stop notifications go through.
     */
    public AgiCluster getCluster();

	/**
	 *  Gets mail account instances.
	 */
	public AgiMailAccount getMailAccount(String accntName);

    public File getServerInstallDirectory();

	/**
	 *  Gets the server session.
	 */
	public AgiSession getServerSession();

	/**
	 *  Obtains statistics element.
	 *
	 *  @throws com.syrorio.rt.util.AgoSecurityException if invalid security context identified.
	 */
	public AgiAdmStatElement getStatElement(String path)
	throws AgoUnrecoverableSystemException, AgoSecurityException;

	/**
	 *  Obtains the statistics server object.
	 *
	 * @throws com.syrorio.rt.util.AgoSecurityException if invalid security context identified.
	 */
    public AgiAdmStatContainer getStatServer()
	throws AgoUnrecoverableSystemException, AgoSecurityException;

 	/**
    *  Obtains the statistics set object
    */
    public AgiAdmStatSet getStatSet();
}
