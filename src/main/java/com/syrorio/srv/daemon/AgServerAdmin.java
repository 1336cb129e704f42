package com.syrorio.srv.daemon;

import com.syrorio.rts.acl.AgoBadPrincipalException;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiCluster;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.WorldGroup;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The server object (AgHttpd) as the sessions and the administration see it: AgiServer cannot be
 * implemented by AgHttpd itself, because AgiHttpd and AgiServer declare getURL and getStatistics
 * with different result types. The members that nothing in this server calls say so when called.
 */
class AgServerAdmin implements AgiServer
{
    private final AgHttpd m_httpd;
    private final WorldGroup m_world = new WorldGroup();

    AgServerAdmin(AgHttpd httpd)
    {
        m_httpd = httpd;
    }

    public void errlog(String s) { m_httpd.errlog(s); }
    public AgiSession getServerSession() { return m_httpd.getServerSession(); }
    public Enumeration getDBNames() { return AgWebbaseMgr.getWebbaseMgr().getDBNames(); }
    public AgiDatabase getDatabase(String name) { return AgWebbaseMgr.getWebbaseMgr().getDatabase(name); }
    public Enumeration getDatabases() { return AgWebbaseMgr.getWebbaseMgr().getDatabases(); }
    public Principal getCurrentPrincipal() { return AmbryThread.getCurrentPrincipal(); }
    public Principal getWorldPrincipal() { return m_world; }
    public boolean isWorldPrincipal(Principal p) { return p != null && WorldGroup.NAME.equals(p.getName()); }

    public Principal parseUser(String user) throws AgoBadPrincipalException
    {
        AgUser u = AgUser.getUser(user);
        if (u == null)
            throw new AgoBadPrincipalException(user);
        return u;
    }

    public Group parseGroup(String group) throws AgoBadPrincipalException
    {
        AgGroup g = AgGroup.getGroup(group);
        if (g == null)
            throw new AgoBadPrincipalException(group);
        return g;
    }

    public int getClusterID() { return m_httpd.getClusterID(); }
    public String getName() { return m_httpd.getHost() + ":" + m_httpd.getLocalPort(); }
    public String getElementName() { return getName(); }
    public String getUniqueName() { return getName(); }
    public String getType() { return SERVER; }

    public URL getURL()
    {
        try {
            return new URL(m_httpd.getURL());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public URL getServerURL() { return getURL(); }
    public Enumeration getSessions() { return m_httpd.getSessions(); }
    public boolean isAlive(boolean deeply) { return AgWebbaseMgr.getWebbaseMgr().getWebmaster() != null; }
    public boolean isCompatible() { return true; }
    public File getServerInstallDirectory() { return m_httpd.getRootDirectory(); }
    public AgiCluster getCluster() { return null; }
    public Enumeration getClusters() { return new Vector().elements(); }

    public boolean isAuthorized(com.syrorio.rts.acl.AgoPermission[] a0, com.syrorio.rts.adminapi.AgiAdmSession a1) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("isAuthorized"); }
    public boolean loginUser() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("loginUser"); }
    public byte[] exportPrivateKeyRSA(java.lang.String a0, java.lang.String a1) throws com.syrorio.rt.util.MalformedMetaDataException, com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException, com.syrorio.rt.util.AgoException, java.io.IOException { throw new UnsupportedOperationException("exportPrivateKeyRSA"); }
    public com.syrorio.rts.adminapi.AgiAdmCertificate getCertificateObject() { throw new UnsupportedOperationException("getCertificateObject"); }
    public com.syrorio.rts.adminapi.AgiAdmConnectionPool addConnectionPool(java.lang.String a0, java.lang.String a1, java.util.Hashtable a2) throws com.syrorio.rt.util.AgoSystemDatabaseException, com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("addConnectionPool"); }
    public com.syrorio.rts.adminapi.AgiAdmElementBase getChild(java.lang.String a0, java.lang.String a1, java.util.Hashtable a2) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getChild"); }
    public com.syrorio.rts.adminapi.AgiAdmElementBase getElement(java.lang.String a0, java.lang.String a1, java.util.Hashtable a2) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getElement"); }
    public com.syrorio.rts.adminapi.AgiAdmJTS getJTSAdmin() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getJTSAdmin"); }
    public com.syrorio.rts.adminapi.AgiAdmMailAccount getMailAccountObject() { throw new UnsupportedOperationException("getMailAccountObject"); }
    public com.syrorio.rts.adminapi.AgiAdmServerConsole getServerConsole(java.io.PrintStream a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getServerConsole"); }
    public com.syrorio.rts.adminapi.AgiAdmStatContainer getStatServer() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getStatServer"); }
    public com.syrorio.rts.adminapi.AgiAdmStatElement getStatElement(java.lang.String a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getStatElement"); }
    public com.syrorio.rts.adminapi.AgiAdmStatSet getStatSet() { throw new UnsupportedOperationException("getStatSet"); }
    public com.syrorio.rts.adminapi.AgiAdmStatistics getStatistics() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getStatistics"); }
    public com.syrorio.srv.api.AgiMailAccount getMailAccount(java.lang.String a0) { throw new UnsupportedOperationException("getMailAccount"); }
    public java.lang.Object getProperty(java.lang.String a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getProperty"); }
    public java.lang.String exportServerCertificateRSA(java.lang.String a0, java.lang.String a1) throws com.syrorio.rt.util.MalformedMetaDataException, com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException, com.syrorio.rt.util.AgoException, java.io.IOException { throw new UnsupportedOperationException("exportServerCertificateRSA"); }
    public java.lang.String getBuildDescription() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getBuildDescription"); }
    public java.lang.String getDefaultUrl(java.lang.String a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getDefaultUrl"); }
    public java.lang.String getSubtype() { throw new UnsupportedOperationException("getSubtype"); }
    public java.lang.String installServerCertificateRSAStep1(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, java.lang.String a5, int a6) throws com.syrorio.rt.util.AgoHTTPStatusException, com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException, com.syrorio.rt.util.MalformedMetaDataException, com.syrorio.rt.util.AgoException, java.io.IOException { throw new UnsupportedOperationException("installServerCertificateRSAStep1"); }
    public java.security.acl.Acl createAcl() { throw new UnsupportedOperationException("createAcl"); }
    public java.security.acl.AclEntry createAclEntry() { throw new UnsupportedOperationException("createAclEntry"); }
    public java.util.Enumeration getCacheManagerGroups() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getCacheManagerGroups"); }
    public java.util.Enumeration getCertificates() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getCertificates"); }
    public java.util.Enumeration getCertificates(int a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getCertificates"); }
    public java.util.Enumeration getChildren(int a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getChildren"); }
    public java.util.Enumeration getCipherSuites(int a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getCipherSuites"); }
    public java.util.Enumeration getConnectionPools(int a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getConnectionPools"); }
    public java.util.Enumeration getDatabaseDriverList() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getDatabaseDriverList"); }
    public java.util.Enumeration getDatabasePlatformList() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getDatabasePlatformList"); }
    public java.util.Enumeration getDispatcherGroups() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getDispatcherGroups"); }
    public java.util.Enumeration getJdbcDriverList() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getJdbcDriverList"); }
    public java.util.Enumeration getLdsKeyList() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getLdsKeyList"); }
    public java.util.Enumeration getLicenses() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getLicenses"); }
    public java.util.Enumeration getLoadManagerGroups() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getLoadManagerGroups"); }
    public java.util.Enumeration getLog(java.lang.String a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getLog"); }
    public java.util.Enumeration getMailAccounts() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getMailAccounts"); }
    public java.util.Enumeration getOrbDisplayNameList() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getOrbDisplayNameList"); }
    public java.util.Enumeration getOrbKeyList() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getOrbKeyList"); }
    public java.util.Enumeration getResourceAdapters() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getResourceAdapters"); }
    public java.util.Enumeration getSupportedHardwareSSLAcceleratorVendors(java.lang.String a0) throws com.syrorio.rt.util.AgoException { throw new UnsupportedOperationException("getSupportedHardwareSSLAcceleratorVendors"); }
    public java.util.Enumeration getThreads() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getThreads"); }
    public java.util.Enumeration getVariables(com.syrorio.rts.acl.AgoPermission a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getVariables"); }
    public java.util.Hashtable getPermissions(int a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getPermissions"); }
    public java.util.Hashtable getProperties() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("getProperties"); }
    public void addCertificate(java.lang.String a0, java.lang.String a1) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("addCertificate"); }
    public void addChild(java.lang.String a0, java.lang.String a1, java.util.Hashtable a2) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("addChild"); }
    public void cancelChanges() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("cancelChanges"); }
    public void clearDefaultUrl(java.lang.String a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("clearDefaultUrl"); }
    public void clearLog(java.lang.String a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("clearLog"); }
    public void deactivate() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("deactivate"); }
    public void delete() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("delete"); }
    public void deleteCertificate(com.syrorio.rts.adminapi.AgiAdmCertificate a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("deleteCertificate"); }
    public void deleteIdleDatabaseConnections() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("deleteIdleDatabaseConnections"); }
    public void deleteLicense(java.lang.String a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("deleteLicense"); }
    public void importServerCertificateRSA(java.lang.String a0, java.lang.String a1) throws com.syrorio.rt.util.AgoHTTPStatusException, com.syrorio.rt.util.AgoException, java.io.IOException { throw new UnsupportedOperationException("importServerCertificateRSA"); }
    public void installServerCertificateDSA(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, java.lang.String a5, int a6) throws com.syrorio.rt.util.AgoHTTPStatusException, com.syrorio.rt.util.AgoException { throw new UnsupportedOperationException("installServerCertificateDSA"); }
    public void installServerCertificateRSAStep2(java.lang.String a0) throws com.syrorio.rt.util.AgoHTTPStatusException, com.syrorio.rt.util.AgoException { throw new UnsupportedOperationException("installServerCertificateRSAStep2"); }
    public void installServerCertificateRSAWithPrivateKey(java.lang.String a0, byte[] a1, java.lang.String a2) throws com.syrorio.rt.util.AgoHTTPStatusException, com.syrorio.rt.util.AgoException { throw new UnsupportedOperationException("installServerCertificateRSAWithPrivateKey"); }
    public void logoutUser() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("logoutUser"); }
    public void resetMinMaxDatabaseConnections(boolean a0, boolean a1, boolean a2, boolean a3, com.syrorio.rts.adminapi.AgiAdmDatabase a4) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("resetMinMaxDatabaseConnections"); }
    public void saveChanges() throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("saveChanges"); }
    public void setCipherSuites(java.util.Enumeration a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("setCipherSuites"); }
    public void setDefaultUrl(java.lang.String a0, java.lang.String a1) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("setDefaultUrl"); }
    public void setMailAccounts(java.util.Enumeration a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("setMailAccounts"); }
    public void setPermissions(java.util.Hashtable a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("setPermissions"); }
    public void setProperties(java.util.Hashtable a0) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("setProperties"); }
    public void setProperty(java.lang.String a0, java.lang.Object a1) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("setProperty"); }
    public void shutdown(boolean a0, boolean a1, java.lang.String[][] a2) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("shutdown"); }
    public void shutdown(boolean a0, java.lang.String[][] a1) throws com.syrorio.rt.util.AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoSecurityException { throw new UnsupportedOperationException("shutdown"); }
}
