/*
 * Runs TableDataStore over a stub source that serves two rows in one batch and logs each query and
 * update call. The first test reads, edits, inserts and deletes rows through a cursor. update then
 * passes the changes to the update request as delete, update, insert, and the row returned by
 * executeAllUpdates is applied to the store. The second test checks that a source failing during a
 * fetch makes row counting throw a RuntimeException with that failure as its cause.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

public class TableDataStoreTest
{
	/** Two rows of (Name, Qty) in one batch, and an update request that logs what it is sent. */
	private static class Source implements AgiDataSource, AgiBandDescriptor
	{
		AgiDataRowFactory factory;
		/**
		 * getNextRows hands out rows only once per query and then returns null, ending the fetch;
		 * startNewQuery and reQuery reset the flag.
		 */
		boolean sent;
		ArrayList log = new ArrayList();

		public void startNewQuery(String where, String orderBy, int ahead) { log.add("query " + where); sent = false; }
		public void reQuery() { sent = false; }
		public void reQueryIfClosed() { }
		public Enumeration getNextRows(int count) throws AgoApiException
		{
			if (sent)
				return null;
			sent = true;
			Vector rows = new Vector();
			rows.add(factory.createDataRow(null, new Object[] { "apple", Integer.valueOf(1) }));
			rows.add(factory.createDataRow(null, new Object[] { "pear", Integer.valueOf(2) }));
			return rows.elements();
		}
		public void setDataRowFactory(AgiDataRowFactory f) { factory = f; }
		public AgiBandDescriptor getBandDescriptor() { return this; }
		public boolean readOnly() { return false; }
		public void checkException() { }
		public void close() { }
		public String getBandName() { return "fruit"; }
		public String getPrimaryTableName() { return "fruit"; }
		public int getColumnCount() { return 2; }
		public String getColumnName(int i) { return i == 0 ? "Name" : "Qty"; }
		/**
		 * Name is typed 'S' and Qty 'i', which is why the string "7" set on Qty reads back as
		 * Integer 7.
		 */
		public char getColumnType(int i) { return i == 0 ? 'S' : 'i'; }
		public boolean canQueryColumn(int i) { return true; }

		public AgiDataUpdateRequest prepareUpdateRequest()
		{
			return new AgiDataUpdateRequest()
			{
				public void insertRow(AgiDataSource s, AgiDataRow row) { log.add("I " + row.getData(0)); }
				public void deleteRow(AgiDataSource s, AgiDataRow row) { log.add("D " + row.getData(0)); }
				// The old and new Qty are both logged, so "U 2>7" shows both versions of the row.
				public void updateRow(AgiDataSource s, AgiDataRow o, AgiDataRow n) { log.add("U " + o.getData(1) + ">" + n.getData(1)); }
				public void makePrimaryRow(AgiDataSource s, AgiDataRow row) { }
				public Enumeration executeAllUpdates()
				{
					// The returned row has the key "k:1" and Qty 99; after update the first row
					// reads Qty 99.
					AgiDataRow mod = factory.createDataRow("k:1");
					mod.setData(1, Integer.valueOf(99));
					Vector v = new Vector();
					v.add(mod);
					return v.elements();
				}
				public void close() { }
			};
		}
	}

	@Test
	public void fetchesEditsAndWritesBackRows() throws Exception
	{
		Source source = new Source();
		TableDataStore store = new TableDataStore(null, source, "k:", null);
		store.query("Qty > 0", null);
		DataCursor cursor = store.getCursor();
		assertTrue(cursor.gotoFirst());
		assertEquals("apple", cursor.getProperty("Name"));
		assertTrue(cursor.gotoNext());
		// The lower-case "qty" still reaches the Qty column, as the read by index 1 shows.
		cursor.setProperty("qty", "7");
		assertEquals(Integer.valueOf(7), cursor.getProperty(1));
		// pear is the last row, so gotoNext fails and insertAfter adds plum after it.
		assertFalse(cursor.gotoNext());
		cursor.insertAfter();
		cursor.setProperty(0, "plum");
		cursor.gotoFirst();
		cursor.delete();
		assertTrue(store.isDataStoreDirty());

		store.update();
		// The edits were made as update, insert, delete, but the log shows delete, update, insert
		// after the query.
		assertEquals("[query Qty > 0, D apple, U 2>7, I plum]", source.log.toString());
		assertFalse(store.isDataStoreDirty());
		cursor.gotoFirst();
		assertEquals(Integer.valueOf(99), cursor.getProperty("Qty"));
	}

	@Test
	public void rowCountReportsAFailingSource() throws Exception
	{
		Source source = new Source()
		{
			public Enumeration getNextRows(int count) throws AgoApiException
			{
				// The first batch succeeds and any later fetch throws, so counting rows forces a
				// second fetch and hits the failure.
				if (sent)
					throw new AgoTransientSystemException("connection lost");
				return super.getNextRows(count);
			}
		};
		TableDataStore store = new TableDataStore(null, source, "k:", null);
		store.query(null, null);
		try
		{
			// The count has to throw; if it returns, fail reports how many rows it counted.
			fail("counted " + store.getCursor().getChildEntryCount() + " rows");
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getCause() instanceof AgoTransientSystemException);
		}
	}
}
