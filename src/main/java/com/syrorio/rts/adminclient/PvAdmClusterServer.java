/*
 * Represents one server in a load-balanced cluster for the admin client, and splits its properties
 * into three lists. Config properties are read and written as node properties through m_configMgr.
 * Cluster-server properties are fetched from m_server's URL and posted to the member's own URL
 * through the cluster admin action. Other server properties live on the member itself, reached
 * through a lazily created PvAdmServer in m_admServer, which also serves almost every other
 * AgiAdmServer call by plain delegation. Property writes are deferred: setProperty and
 * setProperties only register changes with m_chgMgr, saveChanges fires them, and cancelChanges
 * drops them and reloads the m_props cache.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.acl.AgoBadPrincipalException;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmCertificate;
import com.syrorio.rts.adminapi.AgiAdmClusterServer;
import com.syrorio.rts.adminapi.AgiAdmConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmJTS;
import com.syrorio.rts.adminapi.AgiAdmMailAccount;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmServerConsole;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.adminapi.AgiAdmStatistics;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.shr.http.UrlStrings;

import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Hashtable;

class PvAdmClusterServer extends PvAdmLBElement implements AgiAdmClusterServer, PiAdmAllowsPropertyChanges {

    /**
     * Indexes of the three property lists for m_propMgr.isPropertyInList; they match the order in
     * which the constructor passes the config, cluster-server and other arrays to
     * PvAdmPropertyMgr.
     */
    private static final int PROP_LIST_CONFIG = 0;
    private static final int PROP_LIST_CLUSTER_SERVER = 1;
    private static final int PROP_LIST_OTHER = 2;

    // name, access, value type
    private static final Object[] g_configPropsMap = {
            "Id", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "Host", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_STRING,
            "Port", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "ServerWeight", PvAdmProperty.READ_WRITE, PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "Protocols", PvAdmProperty.READ_ONLY, PvAdmProperty.PROPVAL_TYPE_STRING_ARRAY,
    };

    // name, value type
    private static final Object[] g_clusterServerPropsMap = {
            "com.syrorio.loadbalancer.connect.sleepInterval", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.loadbalancer.connect.sleepCount",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.loadbalancer.connect.tryInterval", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.loadbalancer.connect.tryCount", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.cachemgr.reconnect.sleepInterval",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.cachemgr.reconnect.tryCount", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.cachemgr.start.sleepInterval", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.cachemgr.start.tryCount",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.ambry.Result.Buffers", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.srv.http.ClientPool.maxThreads", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.http.ClientPool.minFree",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.http.ClientPool.maxFree", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.srv.http.ClientPool.minIdle", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.http.ClientPool.maxIdle",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.client.bufsize", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.srv.ContentCache.enable", PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.ContentCache.Memory.maxContentSize",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.ContentCache.Memory.maxSize", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.srv.ContentCache.Disk.maxContentSize", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.ContentCache.Disk.maxSize",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.process_username", PvAdmProperty.PROPVAL_TYPE_STRING,
            "com.syrorio.srv.trusted.servers", PvAdmProperty.PROPVAL_TYPE_STRING, "com.syrorio.srv.trusted.clients",
            PvAdmProperty.PROPVAL_TYPE_STRING, "com.syrorio.srv.keepAlive", PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.nameServicePort",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.port_iiop_ssl_min", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.srv.port_iiop_ssl_max", PvAdmProperty.PROPVAL_TYPE_INTEGER, };

    // name, value type
    private static final Object[] g_otherServerPropsMap = {
            "com.syrorio.srv.https.accelerator", PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.https.accelerator.vendor",
            PvAdmProperty.PROPVAL_TYPE_STRING, "com.syrorio.srv.https.accelerator.slot", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.srv.https.accelerator.pin", PvAdmProperty.PROPVAL_TYPE_STRING, "com.syrorio.srv.https.port",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.https.port_rsa_rt", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.srv.https.port_rsa_des", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.https.port_rsa_admin",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.https.dsa_port", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.srv.https.port_dsa_rt", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.https.port_dsa_des",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.https.port_dsa_admin", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.srv.https.listen_rsa", PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.https.listen_rsa_rt",
            PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.https.listen_rsa_des", PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
            "com.syrorio.srv.https.listen_rsa_admin", PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.https.listen_dsa",
            PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.https.listen_dsa_rt", PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
            "com.syrorio.srv.https.listen_dsa_des", PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.https.listen_dsa_admin",
            PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.http.listen", PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
            "com.syrorio.srv.http.listen_rt", PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.http.listen_des", PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
            "com.syrorio.srv.http.listen_admin", PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.logger.logging",
            PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.logger.errlogging", PvAdmProperty.PROPVAL_TYPE_BOOLEAN,
            "com.syrorio.srv.logger.tracelogging", PvAdmProperty.PROPVAL_TYPE_BOOLEAN, "com.syrorio.srv.ContentCache.Disk.directory",
            PvAdmProperty.PROPVAL_TYPE_STRING, "com.syrorio.srv.logger", PvAdmProperty.PROPVAL_TYPE_STRING, "com.syrorio.srv.port",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.port_rt", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.port_des",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.port_admin", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.client.debug",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.agent.debug", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.sql.debug",
            PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.loader.debug", PvAdmProperty.PROPVAL_TYPE_INTEGER, "com.syrorio.srv.logger.logname",
            PvAdmProperty.PROPVAL_TYPE_STRING, "com.syrorio.srv.logger.errlogname", PvAdmProperty.PROPVAL_TYPE_STRING,
            "com.syrorio.srv.logger.tracelogname", PvAdmProperty.PROPVAL_TYPE_STRING, "com.syrorio.srv.http.webmaster",
            PvAdmProperty.PROPVAL_TYPE_STRING, "com.syrorio.srv.minDBConnections", PvAdmProperty.PROPVAL_TYPE_INTEGER,
            "com.syrorio.srv.maxDBConnections", PvAdmProperty.PROPVAL_TYPE_INTEGER, };

    /**
     * Knows every property name this element accepts, its access, its value type and which of the
     * three lists holds it; also converts between MetaData and Hashtable for the cluster-server
     * list.
     */
    private PvAdmPropertyMgr m_propMgr;
    /**
     * Holds changes registered by setProperty and setProperties until saveChanges fires them or
     * cancelChanges clears them.
     */
    private PvAdmObjAttrChangeMgr m_chgMgr;
    /**
     * Server given at construction; getProperties and the public getAdmServer build their
     * getClusterProps request on its URL, and delete compares its URL with m_admServer's.
     */
    private AgiAdmServer m_server;
    /**
     * Connection to this cluster member itself; null until either getAdmServer overload creates
     * it, then reused by every later call.
     */
    private AgiAdmServer m_admServer;

    /**
     * Builds the property descriptors from the three static tables; the superclass keeps name, id,
     * parent, the initial props and the config manager.
     */
    PvAdmClusterServer(
        String name,
        String type,
        int id,
        int parentID,
        PvAdmLBContainer parent,
        Hashtable props,
        PvAdmLBConfigMgr configMgr,
        AgiAdmServer server
    )
        throws Exception {
        super(name, type, id, parentID, parent, props, configMgr);

        m_server = server;

        // The config table holds (name, access, type) triples, so it yields length / 3
        // descriptors; its 15 entries give 5 properties.
        PvAdmProperty[] configProps = new PvAdmProperty[g_configPropsMap.length / 3];
        for (int i = 0, j = 0; i < g_configPropsMap.length; i += 3, j++) {
            configProps[j] = new PvAdmProperty((String) g_configPropsMap[i], ((Integer) g_configPropsMap[i + 1]).intValue(), ((Integer) g_configPropsMap[i + 2]).intValue());
        }

        // The cluster-server table holds (name, type) pairs with no access column, so each of its
        // length / 2 descriptors is made READ_WRITE.
        PvAdmProperty[] clServerProps = new PvAdmProperty[g_clusterServerPropsMap.length / 2];
        for (int i = 0, j = 0; i < g_clusterServerPropsMap.length; i += 2, j++) {
            clServerProps[j] = new PvAdmProperty((String) g_clusterServerPropsMap[i],
                                                 PvAdmProperty.READ_WRITE,
                                                 ((Integer) g_clusterServerPropsMap[i + 1]).intValue()
                               );
        }

        // Same pair layout as the cluster-server table; every "other" property is READ_WRITE as
        // well.
        PvAdmProperty[] otherServerProps = new PvAdmProperty[g_otherServerPropsMap.length / 2];
        for (int i = 0, j = 0; i < g_otherServerPropsMap.length; i += 2, j++) {
            otherServerProps[j] = new PvAdmProperty((String) g_otherServerPropsMap[i],
                                                    PvAdmProperty.READ_WRITE,
                                                    ((Integer) g_otherServerPropsMap[i + 1]).intValue()
                                  );
        }

        // Argument order fixes the list indexes: config is list 0, cluster-server list 1, other
        // list 2, each given MATCH_EQ as its match mode.
        m_propMgr = new PvAdmPropertyMgr(configProps,
                                         PvAdmPropertyMgr.MATCH_EQ,
                                         clServerProps,
                                         PvAdmPropertyMgr.MATCH_EQ,
                                         otherServerProps,
                                         PvAdmPropertyMgr.MATCH_EQ
                    );

        // Starts with no pending changes.
        m_chgMgr = new PvAdmObjAttrChangeMgr();
    }

    /**
     * Like most members below, forwards to the member server from getAdmServer, which is created
     * on first use; a failure to create it goes through PvAdmHelper.handleException.
     */
    public void addCertificate(String sourceDirectory, String sourceName) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().addCertificate(sourceDirectory, sourceName);
    }

    public void addChild(String name, String type, Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().addChild(name, type, props);
    }

    public AgiAdmConnectionPool addConnectionPool(String name, String type, Hashtable props) throws AgoSystemDatabaseException,
        AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().addConnectionPool(name, type, props);
    }

    /**
     * Drops pending changes, then getProperties reloads config, cluster-server and other values
     * into m_props so the cache matches the servers again.
     */
    public void cancelChanges() throws AgoUnrecoverableSystemException, AgoSecurityException {
        try {
            m_chgMgr.clearChanges();
            getProperties();
        }
        catch (Exception ex) {
            PvAdmHelper.handleException(ex, m_IC, 111);
        }
    }

    public void clearDefaultUrl(String dbName) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().clearDefaultUrl(dbName);
    }

    public void clearLog(String logTable) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().clearLog(logTable);
    }

    /**
     * Every exception is swallowed, so null comes back when the member can't be reached or the
     * call fails.
     */
    public Acl createAcl() {
        Acl acl = null;

        try {
            acl = getAdmServer().createAcl();
        } catch (Exception e) {
        }

        return (acl);
    }

    /**
     * Returns null on any failure, in the same way as createAcl.
     */
    public AclEntry createAclEntry() {
        AclEntry aclEntry = null;

        try {
            aclEntry = getAdmServer().createAclEntry();
        } catch (Exception e) {
        }

        return (aclEntry);
    }

    public void deactivate() throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().deactivate();
    }

    /**
     * Refuses to delete the member whose URL equals the server this object was built with, then
     * lets the superclass remove it.
     */
    public void delete() throws AgoUnrecoverableSystemException, AgoSecurityException {
        // Called for its side effect of filling m_admServer, which the URL comparison below reads.
        getAdmServer();
        // The server this client administers through cannot be removed from its cluster
        if (m_server.getURL().equals(m_admServer.getURL())) {
            throw new AgoUnrecoverableSystemException(null, m_IC, 344, getName(), m_parent.getName());
        }
        super.delete();
    }

    public void deleteCertificate(AgiAdmCertificate cert) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().deleteCertificate(cert);
    }

    public void deleteIdleDatabaseConnections() throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().deleteIdleDatabaseConnections();
    }

    public void deleteLicense(String license) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().deleteLicense(license);
    }

    /**
     * Validates each name in turn: it must be known, not read-only and of the right value type;
     * the first failure throws and is routed to handleException.
     */
    public void doSetProperties(Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException {
        Hashtable configProps = new Hashtable();
        Hashtable clServerProps = new Hashtable();
        Hashtable otherServerProps = new Hashtable();

        try {
            for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
                String propName = (String) keys.nextElement();
                if (!m_propMgr.isValidProperty(propName)) {
                    throw new AgoApplicationException(null, m_IC, 189, propName, null);
                }
                if (m_propMgr.isPropertyReadOnly(propName)) {
                    throw new AgoApplicationException(null, m_IC, 190, propName, null);
                }

                // Returns null when the value's type fits; otherwise a text naming the expected
                // type, which goes into the error.
                String validType = m_propMgr.isValidValueType(propName, props.get(propName));
                if (validType != null) {
                    throw new AgoApplicationException(null, m_IC, 192, propName, validType);
                }

                // Config-list properties are applied and saved while the loop runs, so a later
                // invalid key still leaves earlier config changes stored.
                if (m_propMgr.isPropertyInList(propName, PROP_LIST_CONFIG)) {
                    m_configMgr.handleSetNodePropertyRequest(this, propName, props.get(propName));

                    // Force the changes to be written to disk
                    m_configMgr.handleSaveNodeChangesRequest(m_parent);

                    // Kept aside so m_props is updated only after all remote writes are done.
                    configProps.put(propName, props.get(propName));
                }
                else if (m_propMgr.isPropertyInList(propName, PROP_LIST_CLUSTER_SERVER)) {
                    clServerProps.put(propName, props.get(propName));
                }
                else if (m_propMgr.isPropertyInList(propName, PROP_LIST_OTHER)) {
                    otherServerProps.put(propName, props.get(propName));
                }
            }

            // All cluster-server values go in one setClusterProps post; false is passed as bFilter
            // to propsToMetaData.
            if (!clServerProps.isEmpty()) {
                setClusterServerProperties(clServerProps, false);
            }
            if (!otherServerProps.isEmpty()) {
                // Other-list values are written through PvAdmServerHelper, which receives m_props
                // and this element.
                PvAdmServerHelper.doSetProperties(otherServerProps, m_props, this);
            }

            // Merging happens last, so if any remote write throws, none of the new values reach
            // the m_props cache.
            PvAdmHelper.mergePropertyBags(configProps, m_props);
            PvAdmHelper.mergePropertyBags(clServerProps, m_props);
            PvAdmHelper.mergePropertyBags(otherServerProps, m_props);
        }
        catch (Exception ex) {
            PvAdmHelper.handleException(ex, m_IC, 183, true);
        }
    }

    /**
     * Two instances are equal when their unique names match, which also drives hashCode, so
     * equality depends on class, name, id and parent.
     */
    public boolean equals(Object obj) {
        boolean eq = false;
        if ((obj != null) && (obj instanceof PvAdmClusterServer)) {
            PvAdmClusterServer info = (PvAdmClusterServer) obj;
            if (getUniqueName().equals(info.getUniqueName())) {
                eq = true;
            }
        }
        return (eq);
    }

    public byte[] exportPrivateKeyRSA(String strCN, String strPass) throws MalformedMetaDataException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException, IOException {
        return getAdmServer().exportPrivateKeyRSA(strCN, strPass);
    }

    public String exportServerCertificateRSA(String strCN, String strPass) throws MalformedMetaDataException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException, IOException {
        return getAdmServer().exportServerCertificateRSA(strCN, strPass);
    }

    /**
     * Creates m_admServer on first call. It asks m_server's cluster admin action getClusterProps
     * for this member, with clusterId set to m_parentID and serverName set to the host and port
     * spec, then builds a PvAdmServer from the first entry of the "Protocols" array.
     */
    AgiAdmServer getAdmServer() throws AgoUnrecoverableSystemException, AgoSecurityException {
        if (m_admServer == null) {
            try {
                String serverSpec = PvAdmHelper.getServerSpec(m_host, m_port);
                String requestString = UrlStrings.buildActionRequest("SilverStream/ClusterAdmin",
                                                                     "getClusterProps",
                                                                     "clusterId",
                                                                     String.valueOf(m_parentID),
                                                                     "serverName",
                                                                     serverSpec
                                       );

                URL clServerPropsURL = AGC.buildRelativeUrl(m_server.getURL(), requestString);
                MetaData meta = PvAdmElement.getFromURL(clServerPropsURL);

                // Converts the returned MetaData into a name-to-value table using the property
                // manager's definitions.
                Hashtable clServerProps = m_propMgr.propsFromMetaData(meta, true, true);
                String[] protocols = (String[]) clServerProps.get("Protocols");
                m_admServer = new PvAdmServer(protocols[0], m_host, m_port.intValue());
            }
            catch (Exception ex) {
                // Builds host[:port] for the error message; a port of -1 leaves the port out, so
                // host "srv1" with port 8080 gives "srv1:8080" and with -1 just "srv1".
                String serverSpec = m_host;
                if (m_port.intValue() != -1) {
                    serverSpec += (":" + m_port.toString());
                }
                PvAdmHelper.handleException(ex, m_IC, 202, serverSpec, null);
            }
        }

        return (m_admServer);
    }

    /**
     * Creates the admin server for the given protocol, host and port, or returns the existing one.
     * 
     * @param protocol
     *            the protocol used to reach the server
     * @param hostName
     *            the server's host
     * @param hostPort
     *            the server's port, or -1
     * @return m_admServer an inner reference to AgiAdmServer
     */
    private AgiAdmServer getAdmServer(String protocol, String hostName, int hostPort) throws AgoUnrecoverableSystemException {
        // Unlike the public overload, makes no request; the caller supplies the protocol, as
        // getProperties does after reading "Protocols" itself.
        if (m_admServer == null) {
            try {
                m_admServer = new PvAdmServer(protocol, hostName, hostPort);
            }
            catch (MalformedURLException ex) {
                String serverSpec = protocol + "://" + hostName;
                if (hostPort != -1) {
                    serverSpec += (":" + new Integer(hostPort).toString());
                }

                // Thrown directly rather than through handleException, and uses
                // PvrAdmResources.getIC() instead of m_IC.
                throw new AgoUnrecoverableSystemException(ex, PvrAdmResources.getIC(), 202, serverSpec, null);
            }
        }

        return (m_admServer);
    }

    public String getBuildDescription() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getBuildDescription();
    }

    public Enumeration getCacheManagerGroups() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getCacheManagerGroups();
    }

    public AgiAdmCertificate getCertificateObject() {
        AgiAdmCertificate cert = null;

        try {
            cert = getAdmServer().getCertificateObject();
        } catch (Exception e) {
        }

        return (cert);
    }

    public Enumeration getCertificates() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getCertificates();
    }

    public Enumeration getCertificates(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getCertificates(flags);
    }

    public AgiAdmElementBase getChild(String name, String type, Hashtable info) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getChild(name, type, info);
    }

    public Enumeration getChildren(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getChildren(flags);
    }

    /**
     * Cipher suites are handled by PvAdmServerHelper, which is given this element rather than the
     * member server.
     */
    public Enumeration getCipherSuites(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return PvAdmServerHelper.getCipherSuites(flags, this);
    }

    /**
     * The cluster is this element's parent, so its id is the parent id kept by the superclass.
     */
    public int getClusterID() {
        return m_parentID;
    }

    public Enumeration getClusters() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getClusters();
    }

    public Enumeration getConnectionPools(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getConnectionPools(flags);
    }

    public Principal getCurrentPrincipal() {
        Principal pr = null;

        try {
            pr = getAdmServer().getCurrentPrincipal();
        } catch (Exception e) {
        }

        return (pr);
    }

    public Enumeration getDatabaseDriverList() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getDatabaseDriverList();
    }

    public Enumeration getDatabasePlatformList() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getDatabasePlatformList();
    }

    public String getDefaultUrl(String dbName) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getDefaultUrl(dbName);
    }

    public Enumeration getDispatcherGroups() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getDispatcherGroups();
    }

    /**
     * Goes through PvAdmServerHelper with this element, not straight to the member server.
     */
    public AgiAdmElementBase getElement(String name, String type, Hashtable info) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return PvAdmServerHelper.getElement(name, type, info, this);
    }

    public AgiAdmJTS getJTSAdmin() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getJTSAdmin();
    }

    public Enumeration getJdbcDriverList() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getJdbcDriverList();
    }

    public Enumeration getLdsKeyList() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getLdsKeyList();
    }

    public Enumeration getLicenses() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getLicenses();
    }

    public Enumeration getLoadManagerGroups() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getLoadManagerGroups();
    }

    public Enumeration getLog(String logTable) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getLog(logTable);
    }

    public AgiAdmMailAccount getMailAccountObject() {
        AgiAdmMailAccount acct = null;

        try {
            acct = getAdmServer().getMailAccountObject();
        } catch (Exception e) {
        }

        return (acct);
    }

    public Enumeration getMailAccounts() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getMailAccounts();
    }

    public Enumeration getOrbDisplayNameList() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getOrbDisplayNameList();
    }

    public Enumeration getOrbKeyList() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getOrbKeyList();
    }

    public Hashtable getPermissions(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getPermissions(flags);
    }

    /**
     * Gathers all three lists into m_props and returns a fresh table holding the same entries.
     */
    public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException {
        Hashtable copy = null;

        try {
            Hashtable configProps = new Hashtable();
            // Steps over the triples so only names are read; each value comes from the config
            // manager's node data.
            for (int i = 0; i < g_configPropsMap.length; i += 3) {
                configProps.put(g_configPropsMap[i], m_configMgr.handleGetNodePropertyRequest(this, (String) g_configPropsMap[i]));
            }

            // Same getClusterProps request as getAdmServer, issued on every call so cluster-server
            // values are always refetched.
            String serverSpec = PvAdmHelper.getServerSpec(m_host, m_port);
            String requestString = UrlStrings.buildActionRequest("SilverStream/ClusterAdmin",
                                                                 "getClusterProps",
                                                                 "clusterId",
                                                                 String.valueOf(m_parentID),
                                                                 "serverName",
                                                                 serverSpec
                                  );

            URL clServerPropsURL = AGC.buildRelativeUrl(m_server.getURL(), requestString);
            MetaData meta = PvAdmElement.getFromURL(clServerPropsURL);
            Hashtable clServerProps = m_propMgr.propsFromMetaData(meta, true, true);

            // The first protocol listed decides how the member server is reached; the overload
            // below only uses it when m_admServer is still null.
            String[] protocols = (String[]) clServerProps.get("Protocols");
            // Fetches every property the member server reports; only the other-list ones are kept
            // below.
            Hashtable otherServerProps = getAdmServer(protocols[0], m_host, m_port.intValue()).getProperties();

            PvAdmHelper.mergePropertyBags(configProps, m_props);
            PvAdmHelper.mergePropertyBags(clServerProps, m_props);

            // Only take over the server properties that belong to the "other" property list
            for (Enumeration keys = otherServerProps.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();

                if (m_propMgr.isPropertyInList((String) key, PROP_LIST_OTHER)) {
                    Object value = otherServerProps.get(key);
                    m_props.put(key, value);
                }
            }

            // A new table is returned, so callers adding or removing keys don't change m_props;
            // the values themselves are shared.
            copy = new Hashtable();
            for (Enumeration keys = m_props.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                Object value = m_props.get(key);

                copy.put(key, value);
            }
        }
        catch (Exception ex) {
            PvAdmHelper.handleException(ex, m_IC, 182);
        }

        return (copy);
    }

    /**
     * Unknown names return null without error; write-only names are refused.
     */
    public Object getProperty(String propName) throws AgoUnrecoverableSystemException, AgoSecurityException {
        Object value = null;

        try {
            if (m_propMgr.isValidProperty(propName)) {
                if (m_propMgr.isPropertyWriteOnly(propName)) {
                    throw new AgoApplicationException(null, m_IC, 191, propName, null);
                }

                value = m_props.get(propName);
                // On a cache miss reloads everything once through getProperties and reads again;
                // still null means the servers didn't supply it.
                if (value == null) {
                    getProperties();
                    value = m_props.get(propName);
                }
            }
        }
        catch (Exception ex) {
            PvAdmHelper.handleException(ex, m_IC, 107);
        }

        return (value);
    }

    public Enumeration getResourceAdapters() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getResourceAdapters();
    }

    public AgiAdmServerConsole getServerConsole(PrintStream out) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getServerConsole(out);
    }

    /**
     * Returns null on any failure, like createAcl.
     */
    public URL getServerURL() {
        URL serverURL = null;

        try {
            serverURL = getAdmServer().getServerURL();
        } catch (Exception e) {
        }

        return (serverURL);
    }

    public Enumeration getSessions() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getSessions();
    }

    public AgiAdmStatistics getStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getStatistics();
    }

    /**
     * Declares only AgoException, which covers what getAdmServer throws.
     */
    public Enumeration getSupportedHardwareSSLAcceleratorVendors(String strPlatform) throws AgoException {
        return getAdmServer().getSupportedHardwareSSLAcceleratorVendors(strPlatform);
    }

    public Enumeration getThreads() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getThreads();
    }

    /**
     * Returns null on any failure; this is the member server's URL, not m_server's.
     */
    public URL getURL() {
        URL url = null;

        try {
            url = getAdmServer().getURL();
        } catch (Exception e) {
        }

        return (url);
    }

    /**
     * Format is class:name:id:parentUniqueName, e.g.
     * "com.syrorio.rts.adminclient.PvAdmClusterServer:srv1:7:" followed by the parent's unique name.
     * m_parent must be non-null, and equals, hashCode and toString all depend on this method.
     */
    public String getUniqueName() {
        // Class name first, so an object of another class with the same name, id and parent still
        // differs.
        String un = getClass().getName() + ":";
        un += (getName() + ":" + new Integer(m_ID).toString() + ":" + m_parent.getUniqueName());
        return (un);
    }

    public Enumeration getVariables(AgoPermission permType) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().getVariables(permType);
    }

    public Principal getWorldPrincipal() {
        Principal pr = null;

        try {
            pr = getAdmServer().getWorldPrincipal();
        } catch (Exception e) {
        }

        return (pr);
    }

    GetNamedVar getgnv() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return null;
    }

    /**
     * Same unique name as equals uses, so equal objects hash alike.
     */
    public int hashCode() {
        return getUniqueName().hashCode();
    }

    public void importServerCertificateRSA(String strPKCS12, String strPass) throws AgoHTTPStatusException, AgoException, IOException {
        getAdmServer().importServerCertificateRSA(strPKCS12, strPass);
    }

    public void installServerCertificateDSA(String strCN, String strO, String strOU, String strL, String strST, String strC, int iKeySize) throws AgoHTTPStatusException,
        AgoException {
        getAdmServer().installServerCertificateDSA(strCN, strO, strOU, strL, strST, strC, iKeySize);
    }

    public String installServerCertificateRSAStep1(String strCN, String strO, String strOU, String strL, String strST, String strC,
                                                   int iKeySize) throws AgoHTTPStatusException, AgoUnrecoverableSystemException, AgoSecurityException,
        MalformedMetaDataException, AgoException, IOException {
        return getAdmServer().installServerCertificateRSAStep1(strCN, strO, strOU, strL, strST, strC, iKeySize);
    }

    public void installServerCertificateRSAStep2(String strCert) throws AgoHTTPStatusException, AgoException {
        getAdmServer().installServerCertificateRSAStep2(strCert);
    }

    public void installServerCertificateRSAWithPrivateKey(String strCert, byte[] bPrivateKey, String strPass) throws AgoHTTPStatusException, AgoException {
        getAdmServer().installServerCertificateRSAWithPrivateKey(strCert, bPrivateKey, strPass);
    }

    public boolean isAlive(boolean force) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().isAlive(force);
    }

    public boolean isAuthorized(AgoPermission[] permType, AgiAdmSession sess) throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().isAuthorized(permType, sess);
    }

    public boolean isCompatible() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().isCompatible();
    }

    /**
     * Any failure gives false, so an unreachable member reports every principal as not the world
     * principal.
     */
    public boolean isWorldPrincipal(Principal principal) {
        boolean isworld = false;

        try {
            isworld = getAdmServer().isWorldPrincipal(principal);
        } catch (Exception e) {
        }

        return (isworld);
    }

    public boolean loginUser() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getAdmServer().loginUser();
    }

    public void logoutUser() throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().logoutUser();
    }

    /**
     * AgoBadPrincipalException is passed on to the caller; every other failure, including not
     * reaching the member, gives null.
     */
    public Group parseGroup(String groupName) throws AgoBadPrincipalException {
        Group gr = null;

        try {
            gr = getAdmServer().parseGroup(groupName);
        } catch (AgoBadPrincipalException ex) {
            throw ex;
        } catch (Exception e) {
        }

        return (gr);
    }

    /**
     * Same handling as parseGroup: bad principals throw, other failures return null.
     */
    public Principal parseUser(String userName) throws AgoBadPrincipalException {
        Principal pr = null;

        try {
            pr = getAdmServer().parseUser(userName);
        } catch (AgoBadPrincipalException ex) {
            throw ex;
        } catch (Exception e) {
        }

        return (pr);
    }

    /**
     * Reset is done by PvAdmServerHelper with this element passed in.
     */
    public void resetMinMaxDatabaseConnections(boolean min, boolean max, boolean sysmin, boolean sysmax, AgiAdmDatabase database)
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        PvAdmServerHelper.resetMinMaxDatabaseConnections(min, max, sysmin, sysmax, database, this);
    }

    /**
     * Pending changes are fired first so their writes reach the member before it is asked to save.
     */
    public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException {
        try {
            m_chgMgr.fireChanges();
            getAdmServer().saveChanges();
        }
        catch (Exception ex) {
            PvAdmHelper.handleException(ex, m_IC, 106, true);
        }
    }

    public void setCipherSuites(Enumeration enu) throws AgoUnrecoverableSystemException, AgoSecurityException {
        PvAdmServerHelper.setCipherSuites(enu, this);
    }

    /**
     * Posts cluster-server values as MetaData to the member's setClusterProps action; errors reach
     * the caller as AgoException.
     */
    void setClusterServerProperties(Hashtable clServerProps, boolean bFilter) throws AgoException {
        // The post URL is built on m_admServer, so the member connection must exist; getProperties
        // creates it and refreshes the cache.
        if (m_admServer == null) {
            getProperties();
        }

        // bFilter is handed to the property manager's conversion; doSetProperties passes false.
        MetaData meta = m_propMgr.propsToMetaData(clServerProps, true, bFilter);

        String serverSpec = PvAdmHelper.getServerSpec(m_host, m_port);
        String requestString = UrlStrings.buildActionRequest("SilverStream/ClusterAdmin",
                                                             "setClusterProps",
                                                             "clusterId",
                                                             String.valueOf(m_parentID),
                                                             "serverName",
                                                             serverSpec
                               );

        // Unlike getProperties, which reads from m_server's URL, the write goes to the member
        // server's own URL.
        URL clServerPropsURL = AGC.buildRelativeUrl(m_admServer.getURL(), requestString);
        PvAdmElement.postToURL(meta, clServerPropsURL, null, 0, null, true);
    }

    public void setDefaultUrl(String dbName, String newDefaultUrl) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().setDefaultUrl(dbName, newDefaultUrl);
    }

    public void setMailAccounts(Enumeration enu) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().setMailAccounts(enu);
    }

    public void setPermissions(Hashtable perms) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().setPermissions(perms);
    }

    /**
     * Only records the change; nothing is validated or sent until saveChanges fires it.
     */
    public void setProperties(Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException {
        m_chgMgr.registerChange(this, 1, props, null);
    }

    /**
     * Wraps the single value in a one-entry table so it follows the same deferred path as
     * setProperties.
     */
    public void setProperty(String propName, Object value) throws AgoUnrecoverableSystemException, AgoSecurityException {
        Hashtable props = new Hashtable();
        props.put(propName, value);

        m_chgMgr.registerChange(this, 1, props, null);
    }

    public void shutdown(boolean deactivate, boolean restart, String[][] options) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().shutdown(deactivate, restart, options);
    }

    public void shutdown(boolean restart, String[][] options) throws AgoUnrecoverableSystemException, AgoSecurityException {
        getAdmServer().shutdown(restart, options);
    }

    /**
     * Prefix is class@hex hash code, which comes from the unique name; the rest is message 223
     * from m_IC filled with name, message 219, id and parent name.
     */
    public String toString() {
        String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";

        String[] summary = new String[4];
        summary[0] = getName();
        summary[1] = m_IC.getString(219);
        summary[2] = new Integer(m_ID).toString();
        summary[3] = m_parent.getName();

        str += m_IC.buildMessage(223, summary);

        return (str);
    }
}
