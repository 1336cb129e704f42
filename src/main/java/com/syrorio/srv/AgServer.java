package com.syrorio.srv;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.orb.util.AgoOrbPlatformMgr;
import com.syrorio.rt.jndi.AgNameSpaceInitializer;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryDeadConnectionPinger;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.daemon.AgHttpd;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.jsp.AgoJspFactory;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.AgUserConnection;
import com.syrorio.srv.trans.AgTransactionManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.jsp.JspFactory;

/**
 * Starts the server: AgServer -p httpd.props [-w name jdbcURL]...
 * The properties file names the webmaster database (http-server.com.syrorio.srv.http.webmaster,
 * Jdbc.URL, Jdbc.URL.Attributes, Jdbc.LDSKey, DB.User, DB.Passwd) and the platform list
 * (com.syrorio.db.dbplatforms) and system schema (com.syrorio.dbboot.db.masterschema) files,
 * which default to the ones on the class path. A webmaster database without system tables is
 * created; each -w adds a webbase of that name when the webmaster does not know it yet.
 */
public class AgServer
{
	static final String P = PropertiesHelper.s_cmdid;

	public static void main(String[] args) throws Exception
	{
		String propsFile = null;
		Vector newWebbases = new Vector();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-p") && i + 1 < args.length)
				propsFile = args[++i];
			else if (args[i].equals("-w") && i + 2 < args.length) {
				newWebbases.addElement(new String[] {args[i + 1], args[i + 2]});
				i += 2;
			}
		}
		if (propsFile == null) {
			System.out.println("usage: AgServer -p httpd.props [-w name jdbcURL]...");
			System.exit(1);
		}

		AgRuntime.init("AgServer", new String[0], null);
		DaemonProperties props = new DaemonProperties();
		InputStream in = new FileInputStream(propsFile);
		props.load(in);
		in.close();

		AgDBMSPlatformMgr.initialize(props.getProperty(P + PropertiesHelper.PROP_DB_PLATFORMS, "platforms.dbl"));
		AgiOrbPlatform orb = startOrb(props);
		startJndi(args);
		startTransactions();
		AgHttpd server = new AgHttpd(props, orb);
		AmbryWebbase webmaster = startWebbases(props);
		for (int i = 0; i < newWebbases.size(); i++) {
			String[] w = (String[]) newWebbases.elementAt(i);
			createWebbase(props, w[0], w[1]);
		}
		addContainers(server);
		startPinger(props);
		startJsp();

		System.out.println("Webmaster: " + webmaster.getDBName());
		for (Enumeration e = AgWebbaseMgr.getWebbaseMgr().getDBNames(); e.hasMoreElements(); )
			System.out.println("Webbase started: " + e.nextElement());
		server.start();
		System.out.println("Listening: " + server.getURL());
	}

	/** Starts the webmaster and the webbases of its catalog again, each with its EJB containers. */
	public static void wireWebbases(AgHttpd server, DaemonProperties props) throws Exception
	{
		startWebbases(props);
		addContainers(server);
	}

	/** Makes the EJB containers of each started webbase that has none. */
	static void addContainers(AgHttpd server)
	{
		for (Enumeration e = AgWebbaseMgr.getWebbaseMgr().getDatabases(); e.hasMoreElements(); ) {
			AmbryWebbase wb = (AmbryWebbase) e.nextElement();
			if (wb.getEJBContainer() == null)
				server.addContainers(wb);
		}
	}

	/**
	 * Starts the ORB platform that the settings name (com.syrorio.orb.orbkey, default jbroker)
	 * from the platform file (com.syrorio.orb.orbplatforms, default orbPlatforms.xml on the class
	 * path). The platform gets the server settings without their prefix; settings named
	 * org.omg.* (the ORB class) become system properties, where ORB.init reads them. A platform
	 * that does not start leaves the server running without its ORB.
	 */
	static AgiOrbPlatform startOrb(DaemonProperties props) throws Exception
	{
		String file = props.getProperty(P + PropertiesHelper.PROP_ORBPLATFORM_METAFILE);
		InputStream in = file != null ? new FileInputStream(file)
			: AgServer.class.getClassLoader().getResourceAsStream("orbPlatforms.xml");
		AgoOrbPlatformMgr mgr;
		try {
			mgr = AgoOrbPlatformMgr.initialize(MetaDataParser.fromStreamNE(in));
		} finally {
			in.close();
		}
		Properties orbProps = new Properties();
		for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
			String name = (String) e.nextElement();
			String value = props.getProperty(name);
			if (name.startsWith(P))
				name = name.substring(P.length());
			if (name.startsWith("org.omg."))
				System.setProperty(name, value);
			orbProps.setProperty(name, value);
		}
		String key = orbProps.getProperty(PropertiesHelper.PROP_ORBKEY, "jbroker");
		AgiOrbPlatform platform = mgr.getPlatform(key);
		if (platform != null && platform.getOrbInit().initialize(orbProps)) {
			System.out.println("ORB platform started: " + key);
			return platform;
		}
		System.out.println("The ORB platform " + key + " did not start; the server runs without it");
		return null;
	}

	/**
	 * Installs the name space of the runtime (ClientNameSpace.bin on the class path, or the file that
	 * -ss_namespace= names): initial contexts resolve sssw: and corbaname: names over the ORB.
	 */
	static void startJndi(String[] args) throws Exception
	{
		new AgNameSpaceInitializer().initialize(args);
		System.out.println("JNDI name space installed");
	}

	/** Makes the JSP runtime the factory of the pages' contexts. */
	static void startJsp()
	{
		JspFactory.setDefaultFactory(new AgoJspFactory());
		System.out.println("JSP runtime: " + JspFactory.getDefaultFactory().getEngineInfo().getSpecificationVersion());
	}

	/** Starts the JTA transaction manager that the containers enlist their work with. */
	static void startTransactions() throws Exception
	{
		System.out.println("Transaction manager: " + AgTransactionManager.getTransactionManager().getClass().getName());
	}

	/**
	 * Starts the thread that drops the webbases' dead pooled connections every pingInterval
	 * seconds (com.syrorio.srv.db.pingInterval; 0, the default, pings only when asked).
	 */
	static void startPinger(DaemonProperties props)
	{
		AmbryDeadConnectionPinger.getDeadConnectionPinger().setInterval(intProp(props, PropertiesHelper.PROP_JDBC_CONN_PING_INTERVAL, 0));
	}

	/** The environment of a database that the properties' webmaster settings reach. */
	static dbEnv env(DaemonProperties props, String name, String jdbcURL) throws Exception
	{
		return dbEnv.create(name, props.getProperty(P + PropertiesHelper.PROP_DBUSER),
			props.getProperty(P + PropertiesHelper.PROP_DBPASSWD), props.getProperty(P + PropertiesHelper.PROP_LDSKEY),
			jdbcURL, props.getProperty(P + PropertiesHelper.PROP_DBDRIVER),
			props.getProperty(P + PropertiesHelper.PROP_JDBCURLATTR));
	}

	public static MetaData systemSchema(DaemonProperties props) throws Exception
	{
		String file = props.getProperty(P + PropertiesHelper.PROP_MASTER_SCHEMA_FILE);
		if (file != null)
			return MetaDataParser.fromFileNE(file);
		InputStream in = AgServer.class.getClassLoader().getResourceAsStream("masterschema.xml");
		try {
			return MetaDataParser.fromStreamNE(in);
		} finally {
			in.close();
		}
	}

	static int intProp(DaemonProperties props, String name, int dflt)
	{
		String v = props.getProperty(P + name);
		return v == null ? dflt : Integer.parseInt(v.trim());
	}

	/**
	 * Creates the webmaster's system tables when its database has none, then starts the
	 * webmaster and every webbase its catalog names.
	 */
	static AmbryWebbase startWebbases(DaemonProperties props) throws Exception
	{
		String name = props.getProperty(P + PropertiesHelper.PROP_SILVERMASTER);
		dbEnv env = env(props, name, props.getProperty(P + PropertiesHelper.PROP_JDBCURL));
		int min = intProp(props, PropertiesHelper.PROP_MINDBCONNS, 2);
		int max = intProp(props, PropertiesHelper.PROP_MAXDBCONNS, 4);

		AgConnection conn = AgConnectionFactory.create(env, false);
		PropertiesHelper propsHelper;
		try {
			Vector agTables = new Vector();
			PvDBMeta.getAgTableNames(conn, agTables);
			if (agTables.isEmpty())
				AmbryWebbase.createStdDB(conn, systemSchema(props), "Webmaster", new Vector(), min, max);
			if (PropertiesHelper.lookup(conn, -1, PropertiesHelper.s_DEFAULT_PROPS) == null)
				new PropertiesHelper(-1, PropertiesHelper.s_DEFAULT_PROPS, props).save(conn);
			propsHelper = PropertiesHelper.getPropertiesHelper(conn, -1, "AgServer");
		} finally {
			((AgUserConnection) conn).close();
		}
		return AgWebbaseMgr.getWebbaseMgr().startWebbases(env, null, min, max, propsHelper);
	}

	/** Creates webbase name at jdbcURL and enters it in the webmaster's catalog, unless known. */
	static AmbryWebbase createWebbase(DaemonProperties props, String name, String jdbcURL) throws Exception
	{
		AmbryWebbase wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(name);
		if (wb != null)
			return wb;
		return AmbryWebbase.createWebbase(env(props, name, jdbcURL), null, systemSchema(props), name, null,
			new Vector(), new Vector(), new Vector(), new Vector(), intProp(props, PropertiesHelper.PROP_MINDBCONNS, 2),
			intProp(props, PropertiesHelper.PROP_MAXDBCONNS, 4));
	}
}
