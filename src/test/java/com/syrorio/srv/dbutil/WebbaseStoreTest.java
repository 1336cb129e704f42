/*
 * Builds the system tables of a webbase on a new Derby database before each test by reading
 * masterschema.xml from the class path and creating its tables, then drives the helper classes
 * directly on that connection. The catalog test writes an AgInfo and reads it back, the rights
 * test stores and deletes an access expression for one resource, and the schema test changes the
 * live tables and checks what the comparison reports.
 */
package com.syrorio.srv.dbutil;

import static org.junit.Assert.*;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.sql.AgConnection;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The system tables of a webbase on an embedded Derby database: the catalog, the access rights
 * and the schema check. The resource tree and the logs are tested through the webbase
 * (AgServerTest).
 */
public class WebbaseStoreTest
{
	/**
	 * A new connection to a new database for each test, since setUp runs before each one.
	 */
	private AgConnection m_conn;
	/**
	 * The parsed master schema, stored with the catalog entry and compared against the live
	 * database.
	 */
	private MetaData m_schema;

	@Before
	public void setUp() throws Exception
	{
		m_conn = DerbyTestDB.connect(DerbyTestDB.create("store"));
		// getResourceAsStream gives null when masterschema.xml is not on the test class path.
		InputStream in = getClass().getClassLoader().getResourceAsStream("masterschema.xml");
		m_schema = MetaDataParser.fromStreamNE(in);
		Vector created = PvDatabase.createTables(m_conn, m_schema);
		// AgInfo must be among the created tables before the catalog test inserts into it.
		assertTrue(created.contains("AgInfo"));
	}

	@Test
	public void catalogEntryIsWrittenAndFound() throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// One timestamp serves for both time arguments.
		AgInfo info = new AgInfo("sales", UUID.generate(), "Sales", null, "jdbc:derby:sales", null,
			"CloudscapeEmbeddedDriver", null, now, now, 1, 2, 4, "1.0", -1, m_schema, "u", "p");
		assertTrue(InfoHelper.insert(m_conn, info));

		AgInfo read = InfoHelper.lookup(m_conn, "sales");
		assertEquals(info.getUUID().toString(), read.getUUID().toString());
		assertEquals("jdbc:derby:sales", read.getDBEnv().getJdbcURL());
		assertNotNull(read.getDBSchema().findChildIgnoreCase("TABLE", "Name", "AgLog"));
		// getNames maps each webbase name to a string, here "**" for sales.
		assertEquals("**", InfoHelper.getNames(m_conn).get("sales"));
		// No system info was written for sales, so that lookup is null, as is a lookup of an
		// unknown name.
		assertNull(InfoHelper.lookupAgSysInfo(m_conn, "sales"));
		assertNull(InfoHelper.lookup(m_conn, "nothere"));
	}

	@Test
	public void accessRightsAreStoredPerType() throws Exception
	{
		int sid = ResourceHelper.insertResource(m_conn, "secret", 0, null, null, null);
		// A new resource has no rights until insertResourceSecurity stores some.
		assertNull(ResourceHelper.getResourceAccessRights(m_conn, sid));
		ResourceAccessRights rar = new ResourceAccessRights();
		rar.setExpression("userID() = userID('admin')", new byte[] {1, 2, 3}, null, 0);
		assertTrue(ResourceHelper.insertResourceSecurity(m_conn, sid, rar, null));

		ResourceAccessRights read = ResourceHelper.getResourceAccessRights(m_conn, sid);
		assertFalse(read.noAccessID(1));
		assertTrue(read.noAccessID(2));
		assertArrayEquals(new byte[] {1, 2, 3}, read.getExpressionByteArray(0));
		// Deleting slot 0, the only one set, leaves no rights, so the lookup is null again.
		assertTrue(ResourceHelper.deleteResourceSecurity(m_conn, sid, read, 0));
		assertNull(ResourceHelper.getResourceAccessRights(m_conn, sid));
	}

	@Test
	public void schemaOutOfSyncIsReported() throws Exception
	{
		MetaData live = PvDBMeta.getDatabaseSchema(m_conn, true);
		// Right after createTables the live schema matches the master, and null means no
		// difference.
		assertNull(PvDBMeta.compareDBSchema(m_conn, m_schema, live));

		m_conn.executeUpdate("ALTER TABLE AgTraceLog DROP COLUMN Message");
		live = PvDBMeta.getDatabaseSchema(m_conn, true);
		Vector msgs = PvDBMeta.compareDBSchema(m_conn, m_schema, live);
		// Dropping one column gives exactly one message, and it names the column.
		assertEquals(1, msgs.size());
		assertTrue((String) msgs.elementAt(0), ((String) msgs.elementAt(0)).indexOf("Message") >= 0);

		m_conn.executeUpdate("DROP TABLE AgTraceLog");
		Vector invalid = new Vector();
		// With the table gone, this overload collects the missing table names into invalid instead
		// of giving messages.
		PvDBMeta.getDatabaseSchema(m_conn, m_schema, invalid, false);
		assertEquals("AgTraceLog", invalid.elementAt(0));
	}
}
