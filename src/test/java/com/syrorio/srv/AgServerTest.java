/*
 * Starts a webmaster webbase and a sales webbase once for the class, on Derby databases under a
 * fresh temp directory. Every test runs against those shared static instances. Resources, tables,
 * properties and log rows written by one test stay visible to the tests after it, and
 * AmbryDataJobsTest reuses start and column as well. Each connection taken from a webbase is given
 * back in a finally block.
 */
package com.syrorio.srv;

import static org.junit.Assert.*;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryAccessChecker;
import com.syrorio.srv.ambry.MDUtil;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The webbase jobs through the server's start: a webmaster database and a webbase made by
 * AgServer on embedded Derby databases of the test's own.
 */
public class AgServerTest
{
	/**
	 * The webbase returned by AgServer.startWebbases; the tests read the catalog of webbases, the
	 * logs and the server properties through its connections.
	 */
	static AmbryWebbase g_webmaster;
	/**
	 * The webbase named sales, made by createWebbase and shared with AmbryDataJobsTest.
	 */
	static AmbryWebbase g_sales;

	@BeforeClass
	public static void start() throws Exception
	{
		// nanoTime in the directory name gives each start a directory of its own, so databases
		// from an earlier run are not reused.
		File dir = new File(System.getProperty("java.io.tmpdir"), "agserver-" + System.nanoTime());
		DaemonProperties props = new DaemonProperties();
		// Every key carries the AgServer.P prefix; the webmaster name set here is the one
		// serverPropertiesAreReadAndSetPerDatabase later reads a value for.
		props.setProperty(AgServer.P + "com.syrorio.srv.http.webmaster", "webmaster");
		props.setProperty(AgServer.P + "Jdbc.URL", "jdbc:derby:" + new File(dir, "wm"));
		props.setProperty(AgServer.P + "Jdbc.URL.Attributes", ";create=true");
		props.setProperty(AgServer.P + "Jdbc.LDSKey", "CloudscapeEmbeddedDriver");
		// This minimum of 1 is what serverPropertiesAreReadAndSetPerDatabase reads back for both
		// databases before it sets sales to 3.
		props.setProperty(AgServer.P + "com.syrorio.srv.minDBConnections", "1");
		// The platform list is loaded before any webbase starts; the LDSKey above names a driver
		// set from it.
		com.syrorio.db.util.AgDBMSPlatformMgr.initialize("platforms.dbl");
		g_webmaster = AgServer.startWebbases(props);
		// The sales webbase is made once the webmaster is running; webmasterKnowsTheNewWebbase
		// then finds it both in the manager and in the webmaster's records.
		g_sales = AgServer.createWebbase(props, "sales", "jdbc:derby:" + new File(dir, "sales"));
	}

	@Test
	public void webmasterKnowsTheNewWebbase() throws Exception
	{
		// The manager is looked up with the upper-case name SALES, though the webbase was created
		// as sales.
		assertSame(g_sales, AgWebbaseMgr.getWebbaseMgr().getWebbase("SALES"));
		AgConnection conn = g_webmaster.getConnection();
		try {
			AgInfo info = InfoHelper.lookup(conn, "sales");
			assertTrue(info.getDBEnv().getJdbcURL().endsWith("sales"));
		} finally {
			g_webmaster.releaseConnection(conn);
		}
		assertNotNull(g_sales.getTableMeta("AgResources"));
	}

	/**
	 * Adds a COLUMN child to a table description; a width of zero or less leaves _Width unset, as
	 * for the INTEGER columns.
	 */
	static MetaData column(MetaData table, String name, String type, int width)
	{
		MetaData c = table.addChild();
		c.setType("COLUMN");
		c.setValue("Name", name);
		c.setValue("_ColType", type);
		if (width > 0)
			c.setValue("_Width", width);
		return c;
	}

	@Test
	public void userTableIsCreatedAlteredAndVersioned() throws Exception
	{
		MetaData t = new MetaData("TABLE");
		t.setValue("Name", "Orders");
		column(t, "id", "INTEGER", 0).setValue("_NotNull", 1);
		column(t, "item", "VARCHAR", 40);
		MetaData key = t.addChild();
		key.setType("PRIMARYKEY");
		key.setValue("Name-1", "id");
		// ^Versioned with ^VersionedName asks for a companion table OrdersV, which is checked
		// below through the live schema.
		t.setValue("^Versioned", 1);
		t.setValue("^VersionedName", "OrdersV");
		g_sales.createTable(t, true);

		// The alteration starts from a clone of the stored meta, marked Modified as a whole, with
		// the new qty column given State 1. alterTable reports problems by adding them to msgs, so
		// an empty vector means it went through.
		MetaData alter = g_sales.getTableMeta("Orders").clone(null);
		alter.setValue("State", MetaData.g_Modified);
		column(alter, "qty", "INTEGER", 0).setValue("State", 1);
		Vector msgs = new Vector();
		g_sales.alterTable(alter, msgs);
		assertEquals(msgs.toString(), 0, msgs.size());

		AgConnection conn = g_sales.getDataConn();
		try {
			// The schema is read from the database itself rather than from the webbase's meta, so
			// it shows what alterTable actually changed.
			MetaData live = PvDBMeta.getTableSchema(conn, null, "Orders", null);
			assertNotNull(live.findChildIgnoreCase("COLUMN", "Name", "qty"));
			assertNotNull(PvDBMeta.getTableSchema(conn, null, "OrdersV", null));
		} finally {
			g_sales.releaseDataConn(conn);
		}
		// checkDBSchema must still return true after the create and the alter.
		assertTrue(g_sales.checkDBSchema());
	}

	@Test
	public void resourceTreeHoldsContent() throws Exception
	{
		// A resource with an empty name and parent 0 serves as the root. The SIDs returned are
		// used as parents and as keys for contents.
		int root = g_sales.insertResource("", 0, null, null);
		// The fourth argument's stream holds the resource's attributes, which getResource later
		// writes back into attrs.
		int page = g_sales.insertResource("index.html", root, null, new ByteArrayInputStream("attrs".getBytes()));
		int about = g_sales.insertResource("about.html", root, null, null);
		assertTrue(g_sales.insertContents(page, new ByteArrayInputStream("<p>hi</p>".getBytes())));

		// Child names are expected in name order, about.html before index.html, not in insertion
		// order.
		Enumeration names = g_sales.enumerateResourceIdentifiers(root);
		assertEquals("about.html", names.nextElement());
		assertEquals("index.html", names.nextElement());
		assertFalse(names.hasMoreElements());
		assertEquals(page, g_sales.lookupResourceSID("index.html", root));
		java.io.ByteArrayOutputStream attrs = new java.io.ByteArrayOutputStream();
		assertNotNull(g_sales.getResource("index.html", root, attrs));
		assertEquals("attrs", attrs.toString());
		byte[] buf = new byte[64];
		int n = g_sales.getContents(page, null).getInputStream().read(buf);
		assertEquals("<p>hi</p>", new String(buf, 0, n));

		// Deletion by name and by SID are both tried. Afterwards neither the page's resource nor
		// its content exists, and the name lookup returns -1.
		assertTrue(g_sales.deleteResource("index.html", root));
		assertTrue(g_sales.deleteResource(about));
		assertFalse(g_sales.checkResourceExist(page));
		assertFalse(g_sales.checkContentExist(page));
		assertEquals(-1, g_sales.lookupResourceSID("index.html", root));
	}

	@Test
	public void logsGoToTheWebmaster() throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		assertTrue(g_sales.logMsg(now, "GET /sales/index.html"));
		// The message is 9 plus 9000, that is 9009 characters, so the stored error message is
		// expected to be cut to 8000.
		StringBuffer longMsg = new StringBuffer("disk full");
		for (int i = 0; i < 9000; i++)
			longMsg.append('x');
		g_sales.logErrorMsg(new Date(), longMsg.toString());
		g_sales.logTraceMsg("tracing");
		AgConnection conn = g_webmaster.getConnection();
		try {
			// Rows logged through the sales webbase are read from the webmaster's log tables.
			assertEquals("GET /sales/index.html", first(conn, "SELECT Message FROM AgLog"));
			String err = first(conn, "SELECT Message FROM AgErrorLog");
			assertTrue(err, err.startsWith("disk full"));
			assertEquals(8000, err.length());
			assertEquals("tracing", first(conn, "SELECT Message FROM AgTraceLog"));
			conn.executeUpdate("DELETE FROM AgLog");
			assertNull(first(conn, "SELECT Message FROM AgLog"));
		} finally {
			g_webmaster.releaseConnection(conn);
		}
	}

	/**
	 * Returns the first column of the first row, or null when the query finds no row.
	 */
	static String first(AgConnection conn, String sql) throws Exception
	{
		ResultSet rs = conn.getConnection().createStatement().executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	@Test
	public void accessRightsBlockAUserWhoLacksThem() throws Exception
	{
		AgUser admin = new AgUser("admin");
		AgUser guest = new AgUser("guest");
		int sid = g_sales.insertResource("payroll", 0, null, null);
		ResourceAccessRights rar = new ResourceAccessRights();
		// The rule compares the current user's ID with admin's, so only admin should pass.
		rar.setExpression("userID() = userID('admin')", null, new AmbryAccessChecker(g_sales, admin), 0);
		assertTrue(g_sales.setSecurityRights(sid, rar));

		ResourceAccessRights stored = g_sales.getResourceAccessRights(sid);
		AgConnection conn = g_sales.getConnection();
		try {
			// accessPermitted is expected to answer 1 for admin and 0 for guest with access ID 1,
			// and noAccessID must hold for ID 2.
			assertEquals(1, new AmbryAccessChecker(g_sales, admin).accessPermitted(conn, stored, 1));
			assertEquals(0, new AmbryAccessChecker(g_sales, guest).accessPermitted(conn, stored, 1));
			assertTrue(stored.noAccessID(2));
		} finally {
			g_sales.releaseConnection(conn);
		}
	}

	@Test
	public void serverPropertiesAreReadAndSetPerDatabase() throws Exception
	{
		String min = AgServer.P + "com.syrorio.srv.minDBConnections";
		AgConnection conn = g_webmaster.getConnection();
		try {
			// The helper is read again after setDBProperty, so the check sees the stored value
			// rather than what the first helper held.
			PropertiesHelper ph = PropertiesHelper.getPropertiesHelper(conn, -1, "AgServer");
			// Until it is set, sales sees the value 1 given in the start properties.
			assertEquals("1", ph.getDBProperty(min, "sales", false));
			assertTrue(ph.setDBProperty(conn, min, "sales", "3", null, null));
			ph = PropertiesHelper.getPropertiesHelper(conn, -1, "AgServer");
			assertEquals("3", ph.getDBProperty(min, "sales", false));
			assertEquals("1", ph.getDBProperty(min, "webmaster", false));
		} finally {
			g_webmaster.releaseConnection(conn);
		}
	}

	@Test
	public void sharedRowWithAnAdminPortIsFoundByItsName() throws Exception
	{
		// A property set with one Property child, the admin port 9090, saved as the shared row for
		// ID 7 and then found again by that ID and kind.
		MetaData props = new MetaData();
		MetaData port = props.addChild();
		port.setType("Property");
		port.setValue("Name", PropertiesHelper.PROP_SRV_PORT_ADMIN);
		port.setValue("Value", 9090);
		AgConnection conn = g_webmaster.getConnection();
		try {
			assertTrue(new PropertiesHelper(7, PropertiesHelper.s_SHARED, props, null, null).save(conn));
			assertNotNull(PropertiesHelper.lookup(conn, 7, PropertiesHelper.s_SHARED));
		} finally {
			g_webmaster.releaseConnection(conn);
		}
	}

	@Test
	public void schemaChangesAreMerged() throws Exception
	{
		// from holds only the change: Orders marked Modified, with a new qty column. to holds the
		// current Orders with id. After mergeMeta, to must have both columns, so an existing child
		// survives the merge.
		MetaData from = new MetaData("DATABASE");
		MetaData t = from.addChild();
		t.setType("TABLE");
		t.setValue("Name", "Orders");
		t.setValue("State", MetaData.g_Modified);
		MetaData qty = column(t, "qty", "INTEGER", 0);
		qty.setValue("State", 1);
		MetaData to = new MetaData("DATABASE");
		MetaData t2 = to.addChild();
		t2.setType("TABLE");
		t2.setValue("Name", "Orders");
		column(t2, "id", "INTEGER", 0);

		MDUtil.mergeMeta(from, to);
		MetaData merged = to.findChildIgnoreCase("TABLE", "Name", "Orders");
		assertNotNull(merged.findChildIgnoreCase("COLUMN", "Name", "id"));
		assertNotNull(merged.findChildIgnoreCase("COLUMN", "Name", "qty"));
	}
}
