/*
 * Checks AgoTreeDataManager with rows kept in a JavaBean and with a manager that has gone through
 * Java serialization. In both tests a child row is appended under the root cursor and its columns
 * are set and read by index and by name.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class AgoTreeDataManagerTest
{
	/** A row store bean with get and set methods for the columns Name and Qty. */
	public static class Row
	{
		private String name;
		private int qty;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getQty() { return qty; }
		public void setQty(int qty) { this.qty = qty; }
	}

	@Test
	public void beanRowStoreKeepsRowsInTheBean() throws Exception
	{
		AgoTreeDataManager mgr = new AgoTreeDataManager(null, new String[] { "Name", "Qty" });
		// The row store type names the bean class, so each appended row is a Row and column values
		// go through its getters and setters.
		mgr.setRowStoreType(Row.class.getName());
		AgiRowCursor cursor = mgr.getRootRowCursor();
		cursor.appendChild();
		assertTrue(cursor.setProperty("Name", "apple"));
		assertTrue(cursor.setProperty(1, Integer.valueOf(3)));
		// A column not in the list gives false instead of an exception.
		assertFalse(cursor.setProperty("Colour", "red"));
		assertEquals("apple", cursor.getProperty(0));
		// qty finds column Qty, so lookup by name ignores case.
		assertEquals(Integer.valueOf(3), cursor.getProperty("qty"));
	}

	/** A manager written to an object stream reads back with its columns. */
	@Test
	public void managerReadsBackFromAnObjectStream() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// The third constructor argument is the band name, which reads back through the [Bandname]
		// property.
		out.writeObject(new AgoTreeDataManager(new ArrayList(), new String[] { "Name", "Qty" }, "band"));
		out.close();
		AgoTreeDataManager mgr = (AgoTreeDataManager)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		AgiRowCursor cursor = mgr.getRootRowCursor();
		cursor.appendChild();
		assertTrue(cursor.setProperty(1, "apple"));
		assertEquals("apple", cursor.getProperty("Qty"));
		assertEquals("band", cursor.getProperty("[Bandname]"));
	}
}
