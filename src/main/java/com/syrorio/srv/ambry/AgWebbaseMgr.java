/*
 * Keeps one process-wide registry of webbases keyed by lowercase database name, plus a master
 * webbase whose catalog lists the other databases. initWebMaster or startWebbases first opens a
 * direct connection from a dbEnv and loads the master through webmasterLookup. startWebbases then
 * walks the master's names and resolves each one through lookup(String). That method checks the
 * registry first, and otherwise reads info rows over a pooled master connection and registers the
 * new webbase. Counters record adds, removes and the active count, while the static master and
 * default-session fields are shared by all callers. closeAllWebbases shuts every webbase down and
 * clears the master, so a later start looks it up anew.
 */
package com.syrorio.srv.ambry;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiDatabaseMgr;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoWebbasesStats;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.AgUserConnection;
import com.syrorio.srv.sql.Informix.Cloudscape.CloudscapeHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class AgWebbaseMgr implements AgiDatabaseMgr
{
	/**
	 * Created at class load; the private constructor keeps it the only instance, handed out by
	 * getWebbaseMgr and getDatabaseMgr.
	 */
	private static AgWebbaseMgr g_webbaseMgr = new AgWebbaseMgr();
    /**
     * Null until initWebMaster, startWebbases or setWebmaster assigns it, and set back to null by
     * closeAllWebbases; lookup(String) borrows its connections from here.
     */
    static AmbryWebbase g_webmaster = null;
    static AgiSession g_defaultSession = null;
    /**
     * Lowercase database name to AmbryWebbase; single calls are synchronized by Hashtable, and the
     * multi-step passes below lock this table explicitly.
     */
    private Hashtable   m_databases  = new Hashtable();
	private AgiStatistics m_stats = new AgoStatistics(	"Webbase Manager", "Statistics for All Webbases", 
														AgoWebbasesStats.getDescriptor());

	private AgWebbaseMgr(){}
	
	public AmbryWebbase addWebbase(String dbname, AmbryWebbase db)
	{
		// increase the total number of databases added stat, and add one to the active count
		m_stats.inc(AgoWebbasesStats.DATABASES_ADD);
		// Both counters are bumped before the put, whether or not the name was already present.
		m_stats.inc(AgoWebbasesStats.DATABASES_ACTIVE);
		// The key is lowercased, so "Sales" and "SALES" share one entry; the result is the webbase
		// previously stored under that name, or null.
		return (AmbryWebbase)m_databases.put(dbname.toLowerCase(), db);
	}
    public void closeAllWebbases()
    {
        // The lock is held across the whole pass, so no webbase can be added between the
        // enumeration and the clear.
        synchronized(m_databases)
        {
            Enumeration enumeration = m_databases.elements();
            while(enumeration.hasMoreElements())
            {
                AmbryWebbase webbase = (AmbryWebbase)enumeration.nextElement();
                // Each webbase is closed in its own try, so an exception from one is dropped and
                // the loop goes on to the rest.
                try {
                    if (webbase.getEJBContainer() != null)
                        webbase.getEJBContainer().shutdown();
                    webbase.closeAllConnections();
                } catch (Exception e) {}
            }
            // The helper shutdown and the master reset run only after every entry is closed and
            // the table emptied.
            m_databases.clear();
    		CloudscapeHelper.shutdown();
    		g_webmaster = null;
        }
    }
	public AgiStatistics getAgiStatistics()
	{ return m_stats; }
	/**
	 * Names come back in the lowercase form they were stored under.
	 */
	public Enumeration getDBNames()
	{ return m_databases.keys(); }
	/** The database object of webbase dbname, or null when no such webbase is started. */
	public AgiDatabase getDatabase(String dbname)
	{
		AmbryWebbase webbase = getWebbase(dbname);
		// A new AmbryDatabase wrapper is built on each call, so two calls give two distinct
		// objects over the same webbase.
		return webbase == null ? null : new AmbryDatabase(webbase);
	}
	public static AgiDatabaseMgr getDatabaseMgr()
	{ return (AgiDatabaseMgr)g_webbaseMgr; }
	public Enumeration getDatabases()
	{ return m_databases.elements(); }
	public static AgiSession getSession()
	{ return g_defaultSession; }
	/**
	 * Case-insensitive lookup of already registered webbases only; nothing is started here.
	 */
	public AmbryWebbase getWebbase(String dbname)
    { return (AmbryWebbase)m_databases.get(dbname.toLowerCase()); }
	public static AgWebbaseMgr getWebbaseMgr()
	{ return g_webbaseMgr; }
	public AgiStatistics getWebbasesStatistics()
	{ return m_stats; }
        
    public AmbryWebbase getWebmaster()
    { return g_webmaster; }

    /**
     * Returns the existing master at once if there is one; otherwise env is required, the pool
     * sizes are stored and the master catalog is loaded.
     */
    public AmbryWebbase initWebMaster(
    	dbEnv env,
    	dbEnv dataEnv,
    	int minConns, 
    	int maxConns)
        throws  DBXFailedToConnect, DBXFailedInitialization
    {
        if (g_webmaster != null)
            return g_webmaster;
        
        String dbname;
        
        if (env == null)
        {
            throw new DBXFailedInitialization(
                null,
                AmbryRsrc.getIC(),
                AmbryRsrc.WebbaseNoDBEnv,
                "Silvermaster",
                null);
        }

        // Written into AmbryWebbase's static fields before the lookup, so they stay set even if
        // that lookup then throws.
        AmbryWebbase.g_minDBConnectionCount = minConns;
        AmbryWebbase.g_maxDBConnectionCount = maxConns;
        
        // The catalog name is taken from dataEnv when it is given: with env naming "master" and
        // dataEnv naming "data", "data" is looked up.
        if (dataEnv == null)
            dbname = env.getDBName();
        else
            dbname = dataEnv.getDBName();

        g_webmaster = webmasterLookup(dbname, env, dataEnv);
    	
    	return g_webmaster;
    }
    
    /**
     * Resolves dbname over the given connection: a system-info row, if found, names a data
     * database whose row becomes dataInfo; otherwise the plain info row is used, and if that is
     * also missing, initialization fails. Checked errors become DBXFailedToConnect carrying
     * dbname.
     */
    private static AmbryWebbase lookup(AgConnection dbConn, String dbname)
    	throws DBXFailedToConnect, DBXFailedInitialization
    {
        try
        {
			AgInfo   dataInfo = null;		
			AgInfo   info = InfoHelper.lookupAgSysInfo(dbConn, dbname);

			if (info == null)
			{
				info = InfoHelper.lookup(dbConn, dbname);
				if (info == null)
				{
					String s = AmbryRsrc.getIC().buildMessage(AmbryRsrc.AgInfoRowNotFound, dbname, null);
					throw new DBXFailedInitialization(s);
				}
			}
			else
				dataInfo = InfoHelper.lookup(dbConn, info.getDataDB());

			AmbryWebbase webbase = new AmbryWebbase(info, dataInfo); 
			// Initialized with an empty property table and -1 for both numeric arguments.
			webbase.initialize(new Hashtable(), dbname, -1, -1);
			// Registering here is what lets a later lookup(String) for the same name return at
			// once from the registry.
			g_webbaseMgr.addWebbase(dbname, webbase);
			return webbase;
        } 
        catch(MalformedDBEnvException x)
        {
            throw new DBXFailedToConnect(
        		x,
        		AmbryRsrc.getIC(),
        		AmbryRsrc.WebbaseInitEx,
				dbname,
				null);
        }
        catch(SQLException x)
        {
            throw new DBXFailedToConnect(
        		x,
        		AmbryRsrc.getIC(),
        		AmbryRsrc.WebbaseInitEx,
				dbname,
				null);
        }
        catch(IOException x)
        {
            throw new DBXFailedToConnect(
        		x,
        		AmbryRsrc.getIC(),
        		AmbryRsrc.WebbaseInitEx,
				dbname,
				null);
        }
        catch(JDBCDriverNotFound x)
        {
            throw new DBXFailedToConnect(
        		x,
        		AmbryRsrc.getIC(),
        		AmbryRsrc.WebbaseInitEx,
				dbname,
				null);
        }
    }
        
    /**
     * Registry first, so a started webbase is returned without any database access; otherwise a
     * connection is borrowed from the master, which must already be set, and is given back in
     * finally even when the lookup throws.
     */
    public static AmbryWebbase lookup(String dbname)
    	throws DBXFailedToConnect, DBXFailedInitialization
    {
        AgConnection dbConn = null;
        
        // first within this jvm
        AmbryWebbase webbase = g_webbaseMgr.getWebbase(dbname);
        if (webbase != null)
            return webbase;
        
        // then look it up through a webmaster connection
        try {
            dbConn = g_webmaster.getConnection();
            return lookup(dbConn, dbname);
        } catch (SQLException x)
        {
            throw new DBXFailedToConnect(
                x,
                AmbryRsrc.getIC(),
                AmbryRsrc.WebbaseInitEx,
                dbname,
                null);
 
        }
        finally
        {
            // dbConn stays null when getConnection itself fails, and then there is nothing to
            // release.
            if (dbConn != null)
                g_webmaster.releaseConnection(dbConn);
        }
    }
    
	/**
	 * The key is lowercased; the removed webbase is returned, or null, and the counters change
	 * before the remove in either case.
	 */
	public AmbryWebbase removeWebbase(String dbname)
	{
		// increase the total number of databases removed stat, and subtract one from the active count
		m_stats.inc(AgoWebbasesStats.DATABASES_REMOVE);
		m_stats.dec(AgoWebbasesStats.DATABASES_ACTIVE);
		return (AmbryWebbase)m_databases.remove(dbname.toLowerCase());
	}
	public static void setSession(AgiSession defaultSession)
	{ g_defaultSession = defaultSession; }
	
    /**
     * Sets the master and stores it under name exactly as passed, both in one locked step.
     */
    public void setWebmaster(String name, AmbryWebbase webmaster)
    {
        synchronized(m_databases)
        {
            g_webmaster = webmaster;
            m_databases.put(name, webmaster);
        }
    }

	/**
	 * Same master setup as initWebMaster, then every catalog name not yet registered is resolved
	 * and stored; a name that fails is logged and skipped, so one bad database does not stop the
	 * rest.
	 */
	public AmbryWebbase startWebbases(
        dbEnv env,
        dbEnv dataEnv,
		int minConns,
		int maxConns,
        PropertiesHelper propsHelper)
		throws DBXFailedToConnect, DBXFailedInitialization
	{
		// Called before the null check, so the connection settings are applied on every call, even
		// when the master already exists.
		AmbryWebbase.setConnectionConfigs(minConns, maxConns, propsHelper);
    	
        if (g_webmaster == null)
        {
            if (env == null)
            {
                throw new DBXFailedInitialization(
                    null,
                    AmbryRsrc.getIC(),
                    AmbryRsrc.WebbaseNoDBEnv,
                    "Silvermaster",
                    null);
            }
            
            String dbname;
            
            if (dataEnv == null)
                dbname = env.getDBName();
            else
                dbname = dataEnv.getDBName();
            
            g_webmaster = webmasterLookup(dbname, env, dataEnv);
        }
        
		synchronized(m_databases)
		{
			// iterate through all master cat dbs and create a webbase for each
            Enumeration e = g_webmaster.enumerateNames();
			while (e.hasMoreElements())
			{
				String dbname = (String)e.nextElement();
                // The registry is checked with the lowercase form of the name, while lookup
                // receives the original spelling.
                String lcname = dbname.toLowerCase();
				Object obj = m_databases.get(lcname);
				
				if (obj == null)
				{
					try {
						// Create Webbase
						AmbryWebbase wb = AgWebbaseMgr.lookup(dbname);
						// put into array
						m_databases.put(lcname, wb);
					}
                    catch (DBXFailedToConnect x)
                    {
                        // Logged on the master with a timestamp; the name stays out of the
                        // registry, so a later startWebbases call tries it again.
                        g_webmaster.logExceptionMsg(new Date(),
                            x,
                                "Unable to initialize database "+dbname+", it will" +
                                " be unavailable for this server session.");
                    }
                    catch (DBXFailedInitialization x)
                    {
                        g_webmaster.logExceptionMsg(new Date(),
                            x,
                                "Unable to initialize database "+dbname+", it will" +
                                " be unavailable for this server session.");
                    }
				}
			}
		}
		
		return g_webmaster;
	}

    /**
     * Returns the current master unchanged if set; otherwise it opens a fresh connection from env,
     * reads the master catalog through lookup and closes that connection in finally. It never
     * assigns g_webmaster itself; its callers do.
     */
    public static AmbryWebbase webmasterLookup(
        String masterCatalog,
        dbEnv env,
        dbEnv dataEnv)
        throws DBXFailedToConnect, DBXFailedInitialization
    {
        AgConnection dbConn = null;

        try {

            if (g_webmaster != null)
                return g_webmaster;

            dbConn = AgConnectionFactory.create(env, false);
			return lookup(dbConn, masterCatalog);
        } 
        catch (java.lang.InstantiationException x)
        {
            throw new DBXFailedToConnect(
                x,
                AmbryRsrc.getIC(),
                AmbryRsrc.WebbaseInitEx,
                masterCatalog,
                null);
        }
        catch (DBNotSupportedException x)
        {
            throw new DBXFailedToConnect(
                x,
                AmbryRsrc.getIC(),
                AmbryRsrc.WebbaseInitEx,
                masterCatalog,
                null);
        }
        catch(MalformedDBEnvException x)
        {
            throw new DBXFailedToConnect(
                x,
                AmbryRsrc.getIC(),
                AmbryRsrc.WebbaseInitEx,
                masterCatalog,
                null);
        }
        catch (java.lang.IllegalAccessException x)
        {
            throw new DBXFailedToConnect(
                x,
                AmbryRsrc.getIC(),
                AmbryRsrc.WebbaseInitEx,
                masterCatalog,
                null);
        }
        catch(SQLException x)
        {
            throw new DBXFailedToConnect(
                x,
                AmbryRsrc.getIC(),
                AmbryRsrc.WebbaseInitEx,
                masterCatalog,
                null);
        }
        catch(JDBCDriverNotFound x)
        {
            throw new DBXFailedToConnect(
                x,
                AmbryRsrc.getIC(),
                AmbryRsrc.WebbaseInitEx,
                masterCatalog,
                null);
        }
        finally
        {
            if (dbConn != null)
            {
                // Close errors are swallowed so they cannot replace the lookup's result or its
                // exception.
                try { ((AgUserConnection)dbConn).close(); dbConn = null; }
                catch (Exception eignore) {}
            }
        }
    }
}
