package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgrServerSession;
import com.syrorio.rt.util.AgrServerSessionHTTP;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** <p>Represents a remote silver server, and provides access to the {@link WebBase}s on the server.</p>

*/

 

public final class Host

{

        // constants to be used as indexes into the params array of newWebbase()

 

        public static final int /* first param is always the database name */

                        DATABASE_NAME = 0,

                        USERNAME = 1,

                        PASSWORD = 2,

                        JDBC_URL = 3,

                        JDBC_URL_ATTR = 4,

                        LDS_KEY = 5;

 

 

        // base methods

 

        /** Returns the cached Host object for a host name, or creates a new one */

 

        public static Host fromName(String name) throws AgoException

        {

                // Cache keys are lowercased so lookups ignore case, while the Host itself keeps
                // the name exactly as the caller passed it.
                String lowercaseName = name.toLowerCase();

 

                // Lookup and insertion happen under one lock on the cache, so concurrent callers
                // asking for the same name share a single Host.
                synchronized(m_hosts)

                {

                        // already exists?

                        Object existing = m_hosts.get(lowercaseName);

                        if (existing != null){

                                return (Host)existing;

                        }

 

                        // try it with http:// in case that host name was minus it

                        if ( (!lowercaseName.startsWith("http://") && !lowercaseName.startsWith("https://")) )

                        {

                                existing = m_hosts.get("http://" + lowercaseName);

                                if (existing != null){

                                        return (Host)existing;

                                }

                        }

 

                        // new host

                        try

                        {

                                // Construction fails on a name that does not form a URL, and
                                // nothing is cached in that case.
                                Host host = new Host(name); // client specified host name

                                m_hosts.put(lowercaseName, host);

                                return host;

                        }

                        catch (MalformedURLException e)

                        {

                                AgoException.rethrow(e, Strings.getIC(), 0, name, null);

                                return null; // never get here

                        }

                }

        }

 

        /** Returns the Host object for a URL; the URL can point to anywhere on the host */

 

        public static Host fromURL(URL url) throws AgoException

        {

                // Every URL with the same scheme, host and port reduces to one name, so all of
                // them resolve to the same cached Host.
                return fromName(nameFromURL(url));

        }

 

        /** nameFromURL: returns the name part of a URL: "https://" for https URLs, the host name,

        * and the port if the URL specifies one

        */

 

        public static String nameFromURL(URL url)

        {

                StringBuffer name = new StringBuffer();

 

                String protocol = url.getProtocol();

                String host_port = url.getHost();

 

                if (protocol.equalsIgnoreCase("https")){

                        name.append("https://");

                }

 

                name.append(host_port);

 

                int port = url.getPort();

                if (port != -1

                        ){

                        name.append(":").append(Integer.toString(port));

                }

 

                return name.toString();

        }

 

        /** Get the hostURL for this Host */

 

        public URL getURL()

        {

                return m_URL;

        }

 

        /** Get the host name of this Host */

 

        public String getName()

        {

                return m_name;

        }

 

        /** Get a Webbase object for the specified webbase name; throws if that webbase does not exist

                on the server */

 

        public synchronized WebBase getWebbase(String webbaseName) throws AgoException

        {

                // A null table means the list was never fetched or was dropped by clearMetaData,
                // and either way it is fetched again from the server.
                if (m_webbases == null)

                {

                        buildWebbasesHashwebbase();

                }

 

                // Keys were lowercased when the table was built, so the webbase name is matched
                // without regard to case.
                WebBase webbase = (WebBase)m_webbases.get(webbaseName.toLowerCase());

                if (webbase == null)

                {

                        throw new AgoException(null, Strings.getIC(), 1, webbaseName, null);

                }

                return webbase;

        }

 

        /** Returns the silver master webbase for this server */

 

        public synchronized WebBase getSilvermaster() throws AgoException

        {

                if (m_webbases == null)

                {

                        buildWebbasesHashwebbase();

                }

                return m_silvermaster;

        }

 

        /** Deletes the given webbase from the server */

 

        public void deleteWebbase(WebBase webbase) throws AgoException

        {

                try

                {

                        AgoURLHelper.deleteURL(webbase.getURL());

                        // Dropping the cache makes the next lookup refetch the list, so the
                        // deleted webbase no longer appears.
                        clearMetaData();

                }

                catch (Exception e)

                {

                        AgoException.rethrow(e, Strings.getIC(), 2, webbase.getName());

                }

        }

 

        /** Removes this Host object's cached Host MetaData object */

 

        public synchronized void clearMetaData()

        {

                // setting the variables to null causes them to be recalculated at next use

 

                m_webbases = null;

                // With all three caches null, the next accessor rebuilds them from the server, and
                // m_silvermaster is replaced during that rebuild.
                m_webbasesMeta = null;

                m_meta = null;

        }

 

        /** Returns a [shared instance] of the Host MetaData object which contains records about all

                the webbases at this Host */

 

        public synchronized MetaData getMetaData() throws AgoException

        {

                if (m_meta == null)

                {

                        buildWebbasesHashwebbase(); // also creates m_meta

                }

 

                return m_meta;

        }

 

        /** Returns a [private copy] of the Host MetaData object which contains records about all

                the webbases at this Host. Some editors require this */

 

        public MetaData getCopyOfMetaData() throws AgoException

        {

                // The clone lets a caller edit its copy without changing the instance shared by
                // getMetaData and getWebbases.
                return (MetaData)getMetaData().clone();

        }

 

        /** Returns a MetaData object which is just like the webbases MetaData object, except each

                webbase record does _not_ contain any child records; that is, all webbase records are

                childless. This is helpful for editor dialogs which provide a listing of the webbases

                but not the tables. */

 

        public synchronized MetaData getWebbasesMetaData() throws AgoException

        {

                if (m_webbasesMeta == null)

                {

                        buildWebbasesOnlyMeta(); // also creates m_webbasesMeta

                }

 

                return m_webbasesMeta;

        }

 

        /** Returns a [private copy] of the webbases-only MetaData object which is just like the

                webbase MetaData object, except each webbase record does _not_ contain any child

                records; that is, all webbase records are childless. Some editors require this */

 

 

        public MetaData getCopyOfWebbasesMetaData() throws AgoException

        {

                return (MetaData)getWebbasesMetaData().clone();

        }

 

        /** Returns an enumeration of WebBase objects, one for each of the accessible

                webbases at this Host, in the order of the sorted webbase records. */

 

        public synchronized Enumeration getWebbases() throws AgoException

        {

                if (m_webbases == null)

                {

                        buildWebbasesHashwebbase();

                }

                Vector v = new Vector();

                // Walks the records that were sorted by Name during the build, so the enumeration
                // comes out in name order.
                for (MetaData md = m_meta.getFirstChild(); md != null; md = md.getNextMetaData()){

                        String name = md.getStringValue("Name");

                        v.addElement( (WebBase)m_webbases.get( name.toLowerCase()) );

                }

                return v.elements();

        }

 

        /** Get the REAL Invoke servlet url */

 

        public URL getInvokerURL() throws AgoException

        {

                return AGC.buildRelativeUrl(getSilvermaster().getURL(),

                        AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Invoker", "SilverStream/Invoker"));

        }

 

        /** Creates a new webbase on this server */

        /* the order of parms is strict, if making shadow, make sure you specify an empty string,

                not null for parm values that you want to be set in the meta data to the server default */

 

        public void newWebbase(String[] params, String[] shadowParams, String[] tableNames,

                String[] tablePatterns) throws AgoException, IOException

        {

 

                // params must hold at least six entries, indexed by the constants above. The
                // database name also forms the new webbase's URL under the host URL, ending in
                // "/".
                URL u = AGC.buildRelativeUrl(m_URL, params[DATABASE_NAME]+"/");

 

                // params were set in specific order define above

 

                MetaData connOptsRoot = new MetaData();

                MetaData connOpt = connOptsRoot.addChild();

                connOpt.setType("CONNECTION_OPTIONS");

 

                MetaData tables = connOpt.addChild();

                tables.setType("DATABASE_TABLES");

                String c;

 

                // Null or empty values are left out of the metadata entirely.
                if (null != (c = params[DATABASE_NAME]) && !c.equals("")){

                        setNewWebbaseParameter(tables, "DatabaseName", c);

                }

                if (null != (c = params[USERNAME]) && !c.equals("")){

                        setNewWebbaseParameter(tables, "User", c);

                }

                // Unlike the other values, passwords are written even when empty and skipped only
                // when null.
                setNewWebbaseParameter(tables, "Passwd", params[PASSWORD]);

                if (null != (c = params[JDBC_URL]) && !c.equals("")){

                        setNewWebbaseParameter(tables, "JdbcURL", c);

                }

                if (null != (c = params[JDBC_URL_ATTR]) && !c.equals("")){

                        setNewWebbaseParameter(tables, "JdbcURLAttr", c);

                }

                if (null != (c = params[LDS_KEY]) && !c.equals("")){

                        setNewWebbaseParameter(tables, "LDSKey", c);

                }

 

                if (shadowParams != null){

                        // The condition always holds, so any non-null shadowParams marks the
                        // webbase as shadowed. shadowParams must then hold six entries in the same
                        // order as params.
                        if (null != (c = "TRUE") && !c.equals("")){

                                setNewWebbaseParameter(tables, "Shadowed", c);

                        }

                        if (null != (c = shadowParams[0]) && !c.equals("")){

                                setNewWebbaseParameter(tables, "sDBName", c);

                        }

                        if (null != (c = shadowParams[1]) && !c.equals("")){

                                setNewWebbaseParameter(tables, "sUser", c);

                        }

                        setNewWebbaseParameter(tables, "sPasswd", shadowParams[2]);

                        if (null != (c = shadowParams[3]) && !c.equals("")){

                                setNewWebbaseParameter(tables, "sJdbcURL", c);

                        }

                        if (null != (c = shadowParams[4]) && !c.equals("")){

                                setNewWebbaseParameter(tables, "sJdbcURLAttr", c);

                        }

                        if (null != (c = shadowParams[5]) && !c.equals("")){

                                setNewWebbaseParameter(tables, "sLdsKey", c);

                        }

                }

 

                boolean noTableNameList = (tableNames == null || tableNames.length == 0);

                boolean noTableNamePattern = (tablePatterns == null || tablePatterns.length == 0);

 

                // The DATABASE record is added only when at least one of the table name list or
                // the pattern list is non-empty.
                if (!(noTableNameList && noTableNamePattern)) {

                        MetaData databaseLevel = connOptsRoot.addChild();

                        databaseLevel.setType("DATABASE");

 

                        if (!noTableNameList){

                                databaseLevel.setProperty("TableNameList", tableNames);

                        }

                        if (!noTableNamePattern){

 

                                // every pattern must contain a SQL wildcard

                                for (int i=0; i<tablePatterns.length; i++) {

                                        // A pattern without % or _ aborts with error 14 naming
                                        // that pattern, before anything is sent to the server.
                                        if ((tablePatterns[i].indexOf("%") == -1) && (tablePatterns[i].indexOf("_") == -1))

                                                throw new AgoException(null, Strings.getIC(), 14, tablePatterns[i], null);

                                }

 

                                databaseLevel.setProperty("TableNamePattern", tablePatterns);

                        }

 

                }

 

                // The upload happens only after every check above has passed. The cache is then
                // dropped so the new webbase is listed on next access.
                MetaDataStreamer.toURL(connOptsRoot, u, null, 0, null, "text/x-silver-metadata;resource-class=com.syrorio.srv.resources.AgWebbaseResource",

                        null, false);

                clearMetaData();

        }

 

        /** Get the server session */

 

        public AgrServerSession getServerSession() throws AgoException

        {

                if (m_session == null)

                {

                        // The session is opened lazily on first use and reused until
                        // closeServerSession.
                        m_session = AgRuntime.connect(m_URL);

                        // The server may report a different URL than the one connected to, and
                        // later relative URLs are built from the reported one.
                        m_URL = ((AgrServerSessionHTTP)m_session).getServerURL(); // for redirection

                }

                return m_session;

        }

 

        /** Close the server session */

 

        public void closeServerSession() throws AgoException

        {

                if (m_session != null)

                {

                        m_session.close();

                        // Clearing the field lets the next getServerSession open a fresh session.
                        m_session = null;

                }

        }

 

        /** Sets the login information for the host */

 

        public void setLoginInfo(String loginInfo)

        {

                m_logininfo = loginInfo;

        }

 

        /** Returns the login information for the host */

 

        public String getLoginInfo() {

                return m_logininfo;

        }

 

        // helpers

 

        private void setNewWebbaseParameter(MetaData parent, String p, String v){

                // Only null is skipped, and an empty string is still written as the property
                // value.
                if (v != null){

                        parent.setProperty(p, v);

                }

        }

 

        private Host(String name) throws MalformedURLException

        {

                m_name = name;

                m_URL = getHostURL(name);

        }

 

        private URL getHostURL(String host) throws MalformedURLException

        {

                URL h = null;

 

                try {  // see if its a *full* agho* style url

                        // A full URL is tried first. If it does not parse, the name is treated as
                        // host or host:port.
                        h = AgoURLHelper.createAgHttpURL(host);

                        host = h.getHost();

                }

                catch (MalformedURLException e2){  // not a full agho* style url

                        h = null;

                }

 

                if (h == null) {  // it was only a simple host name to *create* the url with

                        int sepindex = host.indexOf(':'); // check for port

                        if (sepindex != -1) {

                                int port = Integer.parseInt(host.substring(sepindex + 1));

                                String hostname = host.substring(0, sepindex);

 

                                h = new URL("http", hostname, port, "/", AgoURLStreamHandlerFactory.getURLStreamHandler("http"));

                        }

                        else

                                h = new URL("http", host, -1, "/", AgoURLStreamHandlerFactory.getURLStreamHandler("http"));

                }

 

                return h;

        }

 

        /** Builds HashtableWebbase of the webbases at this Host and caches it for future use */

 

        private synchronized void buildWebbasesHashwebbase() throws AgoException

        {

                // Checked again under the lock because another thread may have built the table
                // while this one waited.
                if (m_webbases != null)

                { // someone else grabbed the lock, built the webbases, and released the lock

                        return;

                }

                // Connecting first can replace m_URL with the server's reported address, and every
                // URL below is built from m_URL.
                getServerSession();

                WebBase webbase;

 

                m_meta = null;

                m_silvermaster = null; // it's a race condition if the silvermaster should change on us, should not happen

                try

                {

                        URL tempUrl = AGC.buildRelativeUrl(m_URL, URLLocs.WEBBASES_REL_PATH);

 

                        m_meta = new MetaData();

                        MetaDataParser.fromURL(tempUrl, m_meta);

                        // Sorting here fixes the order that getWebbases returns.
                        m_meta.sortChildren("Name");

                }

                catch (Exception e)

                {

                        // On failure m_meta is reset and m_webbases stays null, so the next call
                        // retries the fetch instead of using partial data.
                        m_meta = null;

                        AgoException.rethrow(e, null, 0);

                }

 

                m_webbases = new Hashtable();

                for (MetaData md = m_meta.getFirstChild(); md != null; md = md.getNextMetaData())

                {

                        // A record without a Name maps to the empty key.
                        String name = md.getStringValue("Name", "");

                        URL tempUrl = AGC.buildRelativeUrl(m_URL,  name + "/");

 

                        webbase = new WebBase(tempUrl, this);

                        // Keys are lowercased, so of two names differing only in case, the later
                        // one is left in the table.
                        m_webbases.put(name.toLowerCase(), webbase);

 

                        boolean isCatalog = md.getBooleanValue("Catalog", false);

                        // If several records are flagged Catalog, the last one in name order
                        // becomes the silvermaster.
                        if (isCatalog){

                                m_silvermaster = webbase;

                        }

                }

                // sanity check!!

                Assert.isNonNull(m_silvermaster, "Server did not specify the catalog (Silvermaster).");

 

        }

 

        /** Builds m_webbasesMeta, a copy of m_meta except each webbase child node is childless;

                this is created from m_meta, so m_meta is built if not already built. */

 

        private synchronized void buildWebbasesOnlyMeta() throws AgoException

        {

                // A successful build sets m_meta before m_webbases, so m_meta is available to
                // clone below.
                if (m_webbases == null)

                {

                        buildWebbasesHashwebbase(); // builds m_meta, shared object

                }

 

                // go strip out all the child info from private copy of m_meta:

 

                m_webbasesMeta = (MetaData)m_meta.clone(); // can't share m_meta, they must be able to edit it

 

                for (MetaData md = m_webbasesMeta.getFirstChild(); md != null; md = md.getNextMetaData())

                {

                        for (MetaData chdmd = md.getFirstChild(); chdmd != null; ) // md.getFirstChild() is NOT a constant

                        {

                                MetaData temp = chdmd;

                                // The next sibling is read before remove(), because the loop
                                // continues from it after temp is detached.
                                chdmd = chdmd.getNextMetaData(); // this is the shortest form to iterate and delete

                                temp.remove();

                        }

                }

        }

 

 

        // fields

 

        private static Hashtable m_hosts = new Hashtable();

 

        /**
         * Set from the host name at construction and replaced by the server's reported URL after
         * connecting.
         */
        private URL m_URL; // the http address of the server

        /**
         * Maps the lowercased webbase name to its WebBase. Null means the list must be fetched
         * again.
         */
        private Hashtable m_webbases;

        private String m_name;

        private MetaData m_meta;

        private MetaData m_webbasesMeta;

        private WebBase m_silvermaster;

 

        private AgrServerSession m_session;

 

        private String m_logininfo;

}
