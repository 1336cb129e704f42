package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgrServerSession;
import com.syrorio.rt.util.AgrServerSessionHTTP;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmCluster;
import com.syrorio.rts.adminapi.AgiAdmClusterServer;
import com.syrorio.rts.adminapi.AgiAdmExpressionMgr;
import com.syrorio.rts.adminapi.AgiAdmPublishMgr;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.rts.adminapi.AgiAdmStatSet;
import com.syrorio.rts.rtsutil.StatHelper;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/**
 * The AgAdmin class gives access to a set of methods to perform
 * many administration tasks.
 */
public class AgAdmin
{
    /**
     * Boolean that indicates if client classes are running in server
     */
    private static boolean g_runningInServer;
    
    /**
     * Tests whether client classes are being used from the server
     * 
     * @throws com.syrorio.rt.util.AgoApplicationException
     *             if used from server
     */
    private static void checkClient()
    {
        // Once setRunningInServer has been called this stays true for the rest of the JVM's life.
        // From then on every factory below fails with message 185, and nothing resets it.
        if (g_runningInServer) {
            throw new AgoApplicationException(null,
                                              PvrAdmResources.getIC(),
                                              185,
                                              null, null);
        }
    }

    /**
     * Create a new instance of ExpressionMgr and returns it..
     * 
     * @return ExpressionMgr An ExpressionMgr interface that can be used to
     *         access expression-related methods.
     * @see com.syrorio.rts.adminapi.AgiAdmExpressionMgr
     */
    public static AgiAdmExpressionMgr getExpressionMgrObject()
    {
	checkClient();
	
        AgiAdmExpressionMgr expressionMgr = null;
        expressionMgr = new PvAdmExpressionMgr();

        return expressionMgr;
    }

    /**
     * Returns an instance of PublishMgr.
     * 
     * @return PublishMgr an instance of the publish manager.
     * @see com.syrorio.rts.adminapi.AgiAdmPublishMgr
     */
    public static AgiAdmPublishMgr getPublishMgrObject()
    {
	checkClient();
	
	AgiAdmPublishMgr publishMgr = null;
        publishMgr = new PvAdmPublishMgr();
        return publishMgr;

    }
    
    /**
     * Returns a server object that corresponds to the passed server session.
     * <p>Only HTTP server sessions are supported.</p>
     * 
     * @param session An AgrServerSession which represents an active
     *            session to communicate with a given server.
     * @return AgiAdmServer An AgiAdmServer object which corresponds to the
     *         AgrServerSession argument.
     * @exception AgoUnrecoverableSystemException
     *                if the session passed is not supported.
     */
    public static AgiAdmServer getServer(AgrServerSession session)
        throws AgoUnrecoverableSystemException
    {
	checkClient();
	
        // Only HTTP sessions carry a server URL. Any other session type ends in the exception
        // below, which names the session's class.
        if (session instanceof AgrServerSessionHTTP) {
            AgrServerSessionHTTP hsession = (AgrServerSessionHTTP)session;
            URL serverURL = hsession.getServerURL();
            
            return (new PvAdmServer(serverURL));
        }
        
        throw new AgoUnrecoverableSystemException(
            null,
            PvrAdmResources.getIC(),
            0, 
            session.getClass().getName(),
            null);
    }

    /**
     * Returns a server object that corresponds to a given url.
     * 
     * @param server A String that contains the URL used to access
     *            the server.
     * @return AgiAdmServer An AgiAdmServer object which corresponds to the
     *         server argument, or null if the server string is empty.
     */
    public static AgiAdmServer getServer(String server)
        throws AgoUnrecoverableSystemException
    {
        checkClient();

        AgiAdmServer admSrv = null;
        URL serverURL = null;
	
        // An empty or unparsable string gives null instead of an exception. This differs from the
        // overloads below, which throw message 1 for an empty host.
        if (!StringMisc.isEmpty(server)) {
            if ((serverURL = AgoURLHelper.getUrlFromSpec(server)) != null) {
                // Only protocol, host and port are kept, so any path or query in the string is
                // dropped. When the string has no explicit port, getPort() returns -1 and that
                // value is passed on.
                admSrv = getServer(serverURL.getProtocol(),
                                   serverURL.getHost(),
                                   serverURL.getPort());
            }
        }

        return admSrv;
    }

    /**
     * Returns a server object for a given hostname and port for HTTP.
     * 
     * @param serverName A String that contains the name of the Host.
     * @param port An integer that contains the port number.
     * @return AgiAdmServer An AgiAdmServer object which corresponds to the
     *         serverName argument.
     * @throws AgoApplicationException
     *             if one of the values is invalid or missing
     *             (null or empty)
     */
    public static AgiAdmServer getServer(String serverName, int port)
        throws AgoUnrecoverableSystemException
    {
	checkClient();
	
        AgiAdmServer server = null;
	
        // This overload always uses "http"; the three-argument form is needed for any other
        // protocol.
        if (!StringMisc.isEmpty(serverName)) {
            try {
                server = (new PvAdmServer("http", serverName, port));
            } catch (MalformedURLException ex) {
                throw new AgoApplicationException(
                    ex,
                    PvrAdmResources.getIC(),
                    74);
            }
        } else {
            // Null and empty host names both fail here with message 1.
            throw new AgoApplicationException(null,
                                              PvrAdmResources.getIC(),
                                              1);
        }

        return server;
    }

    /**
     * Returns a server object for the specified name, port and protocol.
     * 
     * @param protocol A String contains the protocol used to access
     *            the server(e.g "http", "https").
     * @param serverName A String that contains the name of the Host.
     * @param port An integer that contains the port number.
     * @return AgiAdmServer An AgiAdmServer object which corresponds to the
     *         serverName argument.
     * @throws AgoApplicationException
     *             if one of the values is invalid or missing
     *             (null or empty)
     */
    public static AgiAdmServer getServer(String protocol, String serverName, int port)
        throws AgoUnrecoverableSystemException
    {
        checkClient();

        AgiAdmServer server = null;
	
        // Both protocol and host must be non-empty; the port is not checked here.
        if (!StringMisc.isEmpty(serverName) && !StringMisc.isEmpty(protocol)) {
            try {
                server = (new PvAdmServer(protocol, serverName, port));
            } catch (MalformedURLException ex) {
                // A MalformedURLException from the constructor is reported as message 74, with
                // the original as cause; any other failure reaches the caller as it is.
                throw new AgoApplicationException(
                    ex,
                    PvrAdmResources.getIC(),
                    74);
            }
        } else {
            throw new AgoApplicationException(null,
                                              PvrAdmResources.getIC(),
                                              1);
        }

        return server;
    }

    /**
     * Returns a StatContainer object that correspond to a cluster.
     * The first server of the cluster is used to build the container.
     * <p>
     * 
     * @param cluster An Cluster object.
     * @return StatContainer A StatContainer object which corresponds
     *         to the cluster argument.
     * @see com.syrorio.rts.adminapi.AgiAdmStatContainer
     * @exception AgoSecurityException
     *                if the access is unauthorized
     * @exception MalformedURLException
     */
    public static AgiAdmStatContainer getStatCluster(AgiAdmCluster cluster)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException,
               MalformedURLException
    {
	checkClient();
	
        AgiAdmStatContainer statCluster = null;

        if ( cluster != null) {
            // Only the first child of the cluster is consulted; the remaining servers play no
            // part.
            Enumeration clusterServers = cluster.getChildren(0);
            if (clusterServers.hasMoreElements()) {
                AgiAdmClusterServer clusterServer =
                    (AgiAdmClusterServer)clusterServers.nextElement();
		    
                // A cluster server of another implementation gives no URL here, so the result
                // stays null. The same holds for a null cluster or one with no children.
                if (clusterServer instanceof PvAdmClusterServer) {
                    AgiAdmServer admServer =
                        ((PvAdmClusterServer) clusterServer).getAdmServer();
                    URL url = admServer.getURL();

                    statCluster = getStatCluster(url.getProtocol(), url.getHost(), url.getPort());
                }
            }
        }

        return statCluster;
    }

    /**
     * Returns a StatContainer object that correspond to a given cluster,
     * where the content of <b>protocol</b>, <b>host</b> and <b>port</b> 
     * correspond to a server in the cluster.
     * <p>
     * 
     * @param protocol A String that contains the protocol used to access
     *            the server(e.g http or https).
     * @param host A String that contains the name of the Host.
     * @param port An integer that contains the port number.
     * @return StatContainer A StatContainer object which corresponds
     *         to the cluster argument.
     * @see com.syrorio.rts.adminapi.AgiAdmStatContainer
     * @exception AgoSecurityException
     *                if the access is unauthorized
     * @exception MalformedURLException
     */
    public static AgiAdmStatContainer getStatCluster(String protocol, String host, int port)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException,
               MalformedURLException
    {
        checkClient();
        
        // Did we get a bad port number value?
        if (port < 0) {
            port = -1;  // URL() will default this value properly.
        }

        // Build a URL that will act as a reference for stat path creation.
        URL  url = new URL(protocol, host, port, "/",
                           AgoURLStreamHandlerFactory.getURLStreamHandler(protocol));
        String path = new StringBuffer("/").append(url.toString()).toString();

        // Return a container for the "Cluster"
        return (new PvAdmStatContainer(url.toString(),"Cluster",path));
    }

    /**
     * Returns a stat element based on some starting path.
     * <p>
     * 
     * @param path A String representing a path to a stat element.
     * @return StatElement A StatElement based on the path.
     * @see com.syrorio.rts.adminapi.AgiAdmStatElement
     * @throws AgoApplicationException
     *             if the stat does not exist.
     */
    public static AgiAdmStatElement getStatElement(String path)
        throws AgoUnrecoverableSystemException
    {
        checkClient();

        AgiAdmStatElement element = null;
	
        try {
            // A non-null result holds the name at index 0, the type at 1 and a Boolean container
            // flag at 2.
            Object[] objArr = StatHelper.getElementFromPath(path);
            // An unknown path and a malformed one both end as message 176 naming the path.
            if (objArr == null) throw new AgoApplicationException(null,
                                                                  PvrAdmResources.getIC(),
                                                                  176, path, null);
            String name        = (String) objArr[0];
            String type        = (String) objArr[1];
            Boolean bIsContainer = (Boolean) objArr[2];

            // The flag decides whether the caller gets a container or a plain element. Both are
            // built from the same name, type and path.
            element = bIsContainer.booleanValue() ? (AgiAdmStatElement) new PvAdmStatContainer(name,type,path)
                                                  : (AgiAdmStatElement) new PvAdmStatElement(name,type,path);
        } catch(MalformedURLException exm) {
            throw new AgoApplicationException(null,
                                              PvrAdmResources.getIC(),
                                              176, path, null);
        }

        return(element);
    }

    /**
     * Returns a StatContainer object that corresponds to a server.
     * <p>
     * 
     * @param server An AgiAdmServer object.
     * @return StatContainer A StatContainer object which corresponds
     *         to the server argument.
     * @see com.syrorio.rts.adminapi.AgiAdmStatContainer
     * @exception AgoSecurityException
     *                if the access is unauthorized
     * @exception MalformedURLException
     */
    public static AgiAdmStatContainer getStatServer(AgiAdmServer server)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException,
               MalformedURLException
    {
	checkClient();
	
        AgiAdmStatContainer statServer = null;

        // A null server gives null, not an exception.
        if ( server != null) {
            URL url = server.getURL();

            statServer = getStatServer(url.getProtocol(),
                                       url.getHost(),
                                       url.getPort());
        }

        return statServer;
    }

    /**
     * Returns a StatContainer object that corresponds to a server.
     * <p>
     * 
     * @param protocol A String that contains the protocol used to access
     *            the server(e.g http or https).
     * @param serverName A String that contains the name of the Host.
     * @param port An integer that contains the port number.
     * @return StatContainer A StatContainer object that corresponds
     *         to the server argument.
     * @see com.syrorio.rts.adminapi.AgiAdmStatContainer
     * @exception AgoSecurityException
     *                if the access is unauthorized
     * @exception MalformedURLException
     */
    public static AgiAdmStatContainer getStatServer(String protocol, String serverName, int port)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException,
               MalformedURLException
    {
        checkClient();
        
	// Did we get a bad port number value?
        if (port < 0) port = -1;  // URL() will default this value properly.

        // Build a URL that will act as a reference for stat path creation.
        URL    serverURL = new URL(protocol, serverName, port, "/",
                                   AgoURLStreamHandlerFactory.getURLStreamHandler(protocol));
        String path = new StringBuffer("//").append(serverURL.toString()).toString();

        // Return a container for the "server"
        return(new PvAdmStatContainer(serverURL.toString(),"Server",path));
    }

    /**
     * Returns a StatSet based on a starting path.
     * <p>
     * 
     * @param spec A String representing a path to a stat element.
     * @return StatSet A StatSet based on the path.
     * @see com.syrorio.rts.adminapi.AgiAdmStatSet
     */
    public static AgiAdmStatSet getStatSet(String spec)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        checkClient();
        
	return new PvAdmStatSet(spec);
    }

    /**
     * Returns a StatSet for a given set of stats contained in an input file.
     * 
     * @param file An Input file that contains the set of Stats.
     * @return StatSet A StatSet for a given set of stats contained in
     *         the file.
     * @see com.syrorio.rts.adminapi.AgiAdmStatSet
     * @throws FileNotFoundException
     *             if the file cannot be found
     * @throws IOException
     *             if any problem reading the input would occur
     */
    public static AgiAdmStatSet getStatSetFromFile(File file)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException,
               FileNotFoundException, IOException
    {
        checkClient();
        
	// The stream is opened here, so a missing file throws FileNotFoundException before any StatSet
	// exists.
	return new PvAdmStatSet(new FileInputStream(file));
    }

    /**
     * Returns a StatSet for a set of stats contained in an input stream.
     * 
     * @param in An Input stream that contains the set of Stats.
     * @return StatSet A StatSet for a given set of stats contained in
     *         the input stream.
     * @see com.syrorio.rts.adminapi.AgiAdmStatSet
     * @exception AgoSecurityException
     *                if the access is unauthorized
     * @throws IOException
     *             if any problem reading the stream would occur
     */
    public static AgiAdmStatSet getStatSetFromStream(InputStream in)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException,
               IOException
    {
        checkClient();
        
	return new PvAdmStatSet(in);
    }

    /**
     * Indicates that the client is running in the server.
     */
    public static void setRunningInServer()
    {
        // This is a one-way switch with no way to clear it. Afterwards every factory in this class
        // throws.
        g_runningInServer = true;
    }
}
