package com.syrorio.srv.dbutil;

import static org.junit.Assert.*;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The system tables of a webbase on an embedded Derby database: the catalog, the resource tree
 * with its content, the logs and the schema check.
 */
public class WebbaseStoreTest
{
	private AgConnection m_conn;
	private MetaData m_schema;

	@Before
	public void setUp() throws Exception
	{
		m_conn = DerbyTestDB.connect(DerbyTestDB.create("store"));
		InputStream in = getClass().getClassLoader().getResourceAsStream("masterschema.xml");
		m_schema = MetaDataParser.fromStreamNE(in);
		Vector created = PvDatabase.createTables(m_conn, m_schema);
		assertTrue(created.contains("AgInfo"));
	}

	@Test
	public void catalogEntryIsWrittenAndFound() throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		AgInfo info = new AgInfo("sales", UUID.generate(), "Sales", null, "jdbc:derby:sales", null,
			"CloudscapeEmbeddedDriver", null, now, now, 1, 2, 4, "1.0", -1, m_schema, "u", "p");
		assertTrue(InfoHelper.insert(m_conn, info));

		AgInfo read = InfoHelper.lookup(m_conn, "sales");
		assertEquals(info.getUUID().toString(), read.getUUID().toString());
		assertEquals("jdbc:derby:sales", read.getDBEnv().getJdbcURL());
		assertNotNull(read.getDBSchema().findChildIgnoreCase("TABLE", "Name", "AgLog"));
		assertEquals("**", InfoHelper.getNames(m_conn).get("sales"));
		assertNull(InfoHelper.lookupAgSysInfo(m_conn, "sales"));
		assertNull(InfoHelper.lookup(m_conn, "nothere"));
	}

	@Test
	public void resourceWithContentIsStoredListedAndDeleted() throws Exception
	{
		int root = ResourceHelper.insertResource(m_conn, "", 0, null, null, null);
		int page = ResourceHelper.insertResource(m_conn, "index.html", root, null,
			new ByteArrayInputStream("attrs".getBytes()), null);
		ResourceHelper.insertResource(m_conn, "about.html", root, null, null, null);
		byte[] body = "<html>hello</html>".getBytes();
		assertTrue(ContentHelper.init(m_conn, page, body.length, new ByteArrayInputStream(body)).insertContents(m_conn));

		assertEquals(root, ResourceHelper.getRootSID(m_conn));
		assertEquals(page, ResourceHelper.lookupResourceSID(m_conn, "index.html", root));
		ByteArrayOutputStream attrs = new ByteArrayOutputStream();
		assertNotNull(ResourceHelper.getResource(m_conn, root, "index.html", attrs));
		assertEquals("attrs", attrs.toString());
		InputStream in = ContentHelper.getContents(m_conn, page).getInputStream();
		assertEquals("<html>hello</html>", new String(ContentHelper.readAll(in, -1)));

		Enumeration names = ResourceHelper.enumerateResourceIdentifiers(m_conn, root);
		assertEquals("about.html", names.nextElement());
		assertEquals("index.html", names.nextElement());
		assertFalse(names.hasMoreElements());

		assertTrue(ResourceHelper.deleteResource(m_conn, "index.html", root));
		assertFalse(ResourceHelper.checkResourceExist(m_conn, page));
		assertFalse(ContentHelper.checkContentExist(m_conn, page));
		assertEquals(-1, ResourceHelper.lookupResourceSID(m_conn, "index.html", root));
	}

	@Test
	public void accessRightsAreStoredPerType() throws Exception
	{
		int sid = ResourceHelper.insertResource(m_conn, "secret", 0, null, null, null);
		assertNull(ResourceHelper.getResourceAccessRights(m_conn, sid));
		ResourceAccessRights rar = new ResourceAccessRights();
		rar.setExpression("userID() = userID('admin')", new byte[] {1, 2, 3}, null, 0);
		assertTrue(ResourceHelper.insertResourceSecurity(m_conn, sid, rar, null));

		ResourceAccessRights read = ResourceHelper.getResourceAccessRights(m_conn, sid);
		assertFalse(read.noAccessID(1));
		assertTrue(read.noAccessID(2));
		assertArrayEquals(new byte[] {1, 2, 3}, read.getExpressionByteArray(0));
		assertTrue(ResourceHelper.deleteResourceSecurity(m_conn, sid, read, 0));
		assertNull(ResourceHelper.getResourceAccessRights(m_conn, sid));
	}

	@Test
	public void logsAreWrittenReadAndCleared() throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		MetaData errTable = m_schema.findChildIgnoreCase("TABLE", "Name", "AgErrorLog");
		StringBuffer longMsg = new StringBuffer();
		for (int i = 0; i < 9000; i++)
			longMsg.append('x');
		assertTrue(LogHelper.insert(m_conn, now, "GET /index.html", null));
		assertTrue(ErrorLogHelper.insert(m_conn, now, "admin", "host1", longMsg.toString(), errTable));
		assertTrue(TraceLogHelper.insert(m_conn, "tracing", null));

		assertEquals("GET /index.html", first("SELECT Message FROM AgLog"));
		assertEquals(8000, first("SELECT Message FROM AgErrorLog").length());
		assertEquals("tracing", first("SELECT Message FROM AgTraceLog"));
		m_conn.executeUpdate("DELETE FROM AgLog");
		assertNull(first("SELECT Message FROM AgLog"));
	}

	@Test
	public void schemaOutOfSyncIsReported() throws Exception
	{
		MetaData live = PvDBMeta.getDatabaseSchema(m_conn, true);
		assertNull(PvDBMeta.compareDBSchema(m_conn, m_schema, live));

		m_conn.executeUpdate("ALTER TABLE AgTraceLog DROP COLUMN Message");
		live = PvDBMeta.getDatabaseSchema(m_conn, true);
		Vector msgs = PvDBMeta.compareDBSchema(m_conn, m_schema, live);
		assertEquals(1, msgs.size());
		assertTrue((String) msgs.elementAt(0), ((String) msgs.elementAt(0)).indexOf("Message") >= 0);

		m_conn.executeUpdate("DROP TABLE AgTraceLog");
		Vector invalid = new Vector();
		PvDBMeta.getDatabaseSchema(m_conn, m_schema, invalid, false);
		assertEquals("AgTraceLog", invalid.elementAt(0));
	}

	private String first(String sql) throws Exception
	{
		ResultSet rs = m_conn.getConnection().createStatement().executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}
}
