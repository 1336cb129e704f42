/*
 * Builds the Parts table in the shared sales webbase, then drives AmbryDataSource and its update
 * requests to insert, update, delete and query rows. It also exercises full-text search, downloads
 * and version tables. Every query goes through a data set built by tableSet, whose columns are
 * named TABLE.COLUMN, and through a data source whose row factory is set before rows are read. The
 * tests write distinct ID ranges into the one Parts table (1-3, 10-11, 20-23, 30-31), and each
 * query bounds its IDs or values so it does not pick up another test's rows.
 */
package com.syrorio.srv;

import static org.junit.Assert.*;

import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataUpdateRequest;
import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoEndOfRowsException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryDataRowFactory;
import com.syrorio.srv.ambry.AmbryDownload;
import com.syrorio.srv.ambry.AmbryDataSet;
import com.syrorio.srv.ambry.AmbryDataSource;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.fulltextsearch.FullTextSearch;
import com.syrorio.srv.fulltextsearch.FullTextSearchResult;
import com.syrorio.srv.security.AgUser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rows of a user table through a data set: inserted, updated and deleted by an update request,
 * read back by queries with a where clause and an order. The request's database is the one that
 * AgWebbaseMgr hands out; the session and the server that pass it on are the host's, which the
 * tree does not hold, so the test makes them as proxies.
 */
public class AmbryDataJobsTest
{
	/**
	 * The sales webbase, started in this class's own setup by calling AgServerTest.start.
	 */
	static AmbryWebbase g_wb;
	/**
	 * Proxy session whose principal is the user tester; every data source and row factory here
	 * takes it.
	 */
	static AgiSession g_session;

	/**
	 * Makes a dynamic proxy that implements the one given interface, defined in that interface's
	 * class loader.
	 */
	static Object proxy(Class type, InvocationHandler h)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, h);
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// AgServerTest.start is run again here; it picks a new directory name on each call.
		AgServerTest.start();
		g_wb = AgServerTest.g_sales;
		MetaData t = keyedTable("Parts");
		AgServerTest.column(t, "name", "VARCHAR", 40);
		AgServerTest.column(t, "qty", "INTEGER", 0);
		g_wb.createTable(t, true);

		// The server proxy answers only getDatabase, passing the name to AgWebbaseMgr's database
		// manager; every other method returns null.
		final Object server = proxy(AgiServer.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return m.getName().equals("getDatabase") ? AgWebbaseMgr.getDatabaseMgr().getDatabase((String) a[0]) : null;
			}
		});
		final AgUser user = new AgUser("tester");
		// Besides principal, locale and server, the session answers hashCode and equals by
		// identity. Returning null for their primitive results would throw on unboxing. Other
		// methods get false for boolean, 0 for int and null otherwise.
		g_session = (AgiSession) proxy(AgiSession.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				String n = m.getName();
				if (n.equals("getPrincipal")) return user;
				if (n.equals("getLocale")) return Locale.ENGLISH;
				if (n.equals("getAgiServer")) return server;
				if (n.equals("hashCode")) return Integer.valueOf(System.identityHashCode(p));
				if (n.equals("equals")) return Boolean.valueOf(p == a[0]);
				Class r = m.getReturnType();
				return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) Integer.valueOf(0) : null;
			}
		});
	}

	/** A table with a key column id. */
	static MetaData keyedTable(String name)
	{
		MetaData t = new MetaData("TABLE");
		t.setValue("Name", name);
		AgServerTest.column(t, "id", "INTEGER", 0).setValue("_NotNull", 1);
		MetaData key = t.addChild();
		key.setType("PRIMARYKEY");
		// The key names its columns in _Columns, unlike AgServerTest, which uses Name-1.
		key.setValue("_Columns", new String[] {"id"});
		return t;
	}

	static AmbryDataSet dataSet() throws Exception
	{
		// Columns are upper-case and table-qualified; data index 1 is NAME and 2 is QTY, as the
		// getData calls below expect.
		return tableSet("PARTS", new String[] {"ID", "NAME", "QTY"});
	}

	/**
	 * Runs one query with a where clause and an order and returns up to 100 rows. The row factory
	 * is set on the source before getNextRows. A query that matches nothing throws
	 * AgoEndOfRowsException rather than returning an empty enumeration.
	 */
	static Enumeration query(String where, String order) throws Exception
	{
		AmbryDataSource src = new AmbryDataSource(dataSet(), g_session, where, order, 0);
		src.setDataRowFactory(new AmbryDataRowFactory((AgUser) g_session.getPrincipal(), src.getBandDescriptor()));
		return src.getNextRows(100);
	}

	@Test
	public void rowsAreWrittenAndQueried() throws Exception
	{
		// Writing needs no row factory on the source. Rows come from a factory of their own, built
		// on the source's band descriptor, and are queued on the request until executeAllUpdates.
		AmbryDataSource src = new AmbryDataSource(dataSet(), g_session, null, null, 0);
		AgiDataUpdateRequest req = src.prepareUpdateRequest();
		AmbryDataRowFactory rows0 = new AmbryDataRowFactory((AgUser) g_session.getPrincipal(), src.getBandDescriptor());
		String[][] parts = { {"1", "bolt", "10"}, {"2", "nut", "30"}, {"3", "washer", "20"} };
		for (int i = 0; i < parts.length; i++) {
			AgiDataRow row = rows0.createDataRow(null, new Object[] {
				Integer.valueOf(parts[i][0]), parts[i][1], Integer.valueOf(parts[i][2]) });
			req.insertRow(src, row);
		}
		req.executeAllUpdates();
		req.close();

		Enumeration rows = query("PARTS.QTY > 15", "PARTS.QTY desc");
		assertEquals("nut", ((AgiDataRow) rows.nextElement()).getData(1));
		assertEquals("washer", ((AgiDataRow) rows.nextElement()).getData(1));
		assertFalse(rows.hasMoreElements());
		// The order list may hold expressions. NAME = userID() is the same for every row, since no
		// part is named tester, so the rows fall back to QTY descending: nut 30, washer 20, bolt
		// 10.
		rows = query("PARTS.ID < 4", "PARTS.NAME = userID() desc, PARTS.QTY desc");
		assertEquals("nut", ((AgiDataRow) rows.nextElement()).getData(1));
		assertEquals("washer", ((AgiDataRow) rows.nextElement()).getData(1));
		assertEquals("bolt", ((AgiDataRow) rows.nextElement()).getData(1));
		try {
			query("PARTS.NAME = 'screw'", null);
			fail("rows for a query that matches nothing");
		} catch (AgoEndOfRowsException expected) {
		}
	}

	static AmbryDataSource source() throws Exception
	{
		AmbryDataSource src = new AmbryDataSource(dataSet(), g_session, null, null, 0);
		src.setDataRowFactory(new AmbryDataRowFactory((AgUser) g_session.getPrincipal(), src.getBandDescriptor()));
		return src;
	}

	static AgiDataRow row(AmbryDataSource src, int id, String name, int qty)
	{
		return new AmbryDataRowFactory((AgUser) g_session.getPrincipal(), src.getBandDescriptor())
			.createDataRow(null, new Object[] {Integer.valueOf(id), name, Integer.valueOf(qty)});
	}

	@Test
	public void rowsAreUpdatedAndDeletedAndStaleChangesRefused() throws Exception
	{
		AmbryDataSource src = source();
		AgiDataUpdateRequest req = src.prepareUpdateRequest();
		req.insertRow(src, row(src, 10, "gear", 5));
		req.insertRow(src, row(src, 11, "cog", 6));
		req.executeAllUpdates();
		req.close();

		req = src.prepareUpdateRequest();
		// updateRow takes the row as the caller last saw it, then the new row; deleteRow likewise
		// takes the row as last seen.
		req.updateRow(src, row(src, 10, "gear", 5), row(src, 10, "gear", 7));
		req.deleteRow(src, row(src, 11, "cog", 6));
		req.executeAllUpdates();
		req.close();

		Enumeration rows = query("PARTS.ID >= 10 and PARTS.ID < 20", null);
		assertEquals(Integer.valueOf(7), ((AgiDataRow) rows.nextElement()).getData(2));
		assertFalse(rows.hasMoreElements());

		req = src.prepareUpdateRequest();
		// The old row still says qty 5 while the table holds 7 after the update above, so
		// executeAllUpdates must throw AgoDataConcurrencyException; close runs in the finally
		// block either way.
		req.updateRow(src, row(src, 10, "gear", 5), row(src, 10, "gear", 9));
		try {
			req.executeAllUpdates();
			fail("a stale update was applied");
		} catch (AgoDataConcurrencyException expected) {
		} finally {
			req.close();
		}
	}

	/**
	 * Collects the NAME of each matching row in NAME order, comma-separated. No match gives an
	 * empty string, because the AgoEndOfRowsException is caught.
	 */
	static String names(String where) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		try {
			for (Enumeration rows = query(where, "PARTS.NAME"); rows.hasMoreElements(); )
				sb.append(sb.length() == 0 ? "" : ",").append(((AgiDataRow) rows.nextElement()).getData(1));
		} catch (AgoEndOfRowsException none) {
		}
		return sb.toString();
	}

	@Test
	public void eachClauseFormSelectsItsRows() throws Exception
	{
		AmbryDataSource src = source();
		AgiDataUpdateRequest req = src.prepareUpdateRequest();
		req.insertRow(src, row(src, 20, "axle", 1));
		// o'ring puts a quote into the stored data, and ID 23 has a null NAME.
		req.insertRow(src, row(src, 21, "o'ring", 2));
		req.insertRow(src, row(src, 22, "axe", 3));
		req.insertRow(src, row(src, 23, null, 4));
		req.executeAllUpdates();
		req.close();

		assertEquals("axe,axle", names("PARTS.ID >= 20 and PARTS.NAME like 'ax%'"));
		assertEquals("axle,o'ring", names("PARTS.ID in (20, 21)"));
		assertEquals("axe,o'ring", names("PARTS.ID between 21 and 22"));
		assertEquals("axe", names("PARTS.NAME = 'axe'"));
		// Expected empty: the only row with ID 23 has a null NAME, so not (NAME is null) is false
		// for it.
		assertEquals("", names("PARTS.ID = 23 and not (PARTS.NAME is null)"));
		// QTY + 1 = 4 selects QTY 3 (axe) and QTY = 1 selects axle. ID < 30 keeps out spring, the
		// download test's row with QTY 3.
		assertEquals("axe,axle", names("PARTS.ID < 30 and (PARTS.QTY = 1 or PARTS.QTY + 1 = 4)"));
	}

	@Test
	public void textColumnsAreIndexedAndFound() throws Exception
	{
		MetaData t = keyedTable("Docs");
		AgServerTest.column(t, "body", "VARCHAR", 200);
		// !TxtSrchCols names the column to index for full-text search; FullTextSearch is later
		// built from the stored meta of DOCS.
		t.setValue("!TxtSrchCols", "body");
		g_wb.createTable(t, true);

		AmbryDataSource src = new AmbryDataSource(tableSet("DOCS", new String[] {"ID", "BODY"}), g_session, null, null, 0);
		AmbryDataRowFactory f = new AmbryDataRowFactory((AgUser) g_session.getPrincipal(), src.getBandDescriptor());
		AgiDataUpdateRequest req = src.prepareUpdateRequest();
		req.insertRow(src, f.createDataRow(null, new Object[] {Integer.valueOf(1), "The quick brown fox"}));
		req.insertRow(src, f.createDataRow(null, new Object[] {Integer.valueOf(2), "A lazy brown dog"}));
		req.executeAllUpdates();
		req.close();

		FullTextSearch fts = FullTextSearch.createFromMeta(g_wb.getTableMeta("DOCS"), "sales");
		// The test expects the match to ignore case: brown FOX finds only row 1, whose body has
		// both words, and the first result column holds its ID.
		FullTextSearchResult found = fts.query("brown FOX");
		assertTrue(found.next());
		assertEquals(1, found.getResultSet().getInt(1));
		assertFalse(found.next());
		found.close();
		// match is checked against the key value 2: that row's body has brown but not fox.
		assertTrue(fts.match("brown", new String[] {"2"}));
		assertFalse(fts.match("fox", new String[] {"2"}));
	}

	@Test
	public void aRefusedTableLeavesNoTextIndexBehind() throws Exception
	{
		MetaData t = keyedTable("Notes");
		AgServerTest.column(t, "body", "VARCHAR", 200);
		t.setValue("!TxtSrchCols", "body");
		MetaData seq = AgServerTest.column(t, "seq", "INTEGER", 0);
		// A table with ^Versioned 2 and an autoincrement column must be refused with
		// AmbryTableException. A clone is passed, so the refused try works on a copy and t can be
		// changed and created next.
		seq.setValue("_AutoInc", 1);
		t.setValue("^Versioned", 2);
		try {
			g_wb.createTable(t.clone(null), true);
			fail("a versioned table with an autoincrement column was made");
		} catch (com.syrorio.srv.ambry.AmbryTableException expected) {
		}
		// With seq removed and versioning dropped, the same table, text column included, must now
		// be created under the same name.
		seq.remove();
		t.deleteProperty("^Versioned");
		g_wb.createTable(t, true);
		assertNotNull(g_wb.getTableMeta("NOTES"));
	}

	@Test
	public void downloadStreamsTheRowsOfADataSource() throws Exception
	{
		AmbryDataSource src = source();
		AgiDataUpdateRequest req = src.prepareUpdateRequest();
		req.insertRow(src, row(src, 30, "spring", 3));
		req.insertRow(src, row(src, 31, "spindle", 4));
		req.executeAllUpdates();
		req.close();

		// The download's own source selects IDs 30 and up in ID order; handleGetRequests takes the
		// cursor and count params and writes the rows into body.
		AmbryDownload download = new AmbryDownload("parts", g_wb,
			new AmbryDataSource(dataSet(), g_session, "PARTS.ID >= 30", "PARTS.ID", 0), g_session);
		java.util.Hashtable params = new java.util.Hashtable();
		params.put("cursor", "true");
		params.put("count", "10");
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		download.handleGetRequests(params, body, (AgUser) g_session.getPrincipal());
		// Decoded as ISO-8859-1 so that each byte is one char. spring must appear before spindle,
		// which matches ID order.
		String text = new String(body.toByteArray(), "ISO-8859-1");
		assertTrue(text, text.indexOf("spring") >= 0);
		assertTrue(text.indexOf("spindle") > text.indexOf("spring"));
		download.close();
	}

	/**
	 * Describes a data set over one table: _Table names the table, and each COLUMN child is named
	 * table.column.
	 */
	static AmbryDataSet tableSet(String table, String[] cols) throws Exception
	{
		MetaData ds = new MetaData("DATASET");
		ds.setValue("_Table", table);
		for (int i = 0; i < cols.length; i++) {
			MetaData f = ds.addChild();
			f.setType("COLUMN");
			f.setValue("Name", table + "." + cols[i]);
		}
		return new AmbryDataSet(g_wb, ds);
	}

	@Test
	public void versionRowIsPublishedToItsTable() throws Exception
	{
		MetaData t = keyedTable("Tools");
		AgServerTest.column(t, "label", "VARCHAR", 40);
		t.setValue("^Versioned", 1);
		t.setValue("^VersionedName", "ToolsV");
		g_wb.createTable(t, true);

		// The version table's columns put VERSION_USER, VERSION_DATE and VERSION before the base
		// table's own ID and LABEL.
		AmbryDataSet vset = tableSet("TOOLSV", new String[] {"VERSION_USER", "VERSION_DATE", "VERSION", "ID", "LABEL"});
		AmbryDataSource vsrc = new AmbryDataSource(vset, g_session, null, null, 0);
		AmbryDataRowFactory f = new AmbryDataRowFactory((AgUser) g_session.getPrincipal(), vsrc.getBandDescriptor());
		vsrc.setDataRowFactory(f);
		AgiDataUpdateRequest req = vsrc.prepareUpdateRequest();
		AgiDataRow draft = f.createDataRow(null, new Object[] {"tester",
			new java.sql.Timestamp(System.currentTimeMillis()), Integer.valueOf(1), Integer.valueOf(5), "hammer"});
		req.insertRow(vsrc, draft);
		req.executeAllUpdates();
		req.close();

		// The row is read back from TOOLSV rather than reusing draft, so makePrimaryRow gets the
		// row as stored. The anonymous subclass sets the factory in its initializer before
		// getNextRows runs.
		AgiDataRow stored = (AgiDataRow) new AmbryDataSource(vset, g_session, "TOOLSV.ID = 5", null, 0) {
			{ setDataRowFactory(new AmbryDataRowFactory((AgUser) g_session.getPrincipal(), getBandDescriptor())); }
		}.getNextRows(1).nextElement();
		req = vsrc.prepareUpdateRequest();
		// makePrimaryRow is expected to publish the version row to TOOLS, where ID 5 must then
		// have the label hammer.
		req.makePrimaryRow(vsrc, stored);
		req.executeAllUpdates();
		req.close();

		AmbryDataSource base = new AmbryDataSource(tableSet("TOOLS", new String[] {"ID", "LABEL"}), g_session, "TOOLS.ID = 5", null, 0);
		base.setDataRowFactory(new AmbryDataRowFactory((AgUser) g_session.getPrincipal(), base.getBandDescriptor()));
		assertEquals("hammer", ((AgiDataRow) base.getNextRows(1).nextElement()).getData(1));
	}
}
