/*
 * Tests two metadata utilities on trees built in memory by the table helper, so no database is
 * involved. One is subtract, which is expected to keep only the tables and columns of the first
 * tree that the second lacks or holds differently. The other is the read-permission filter,
 * applied to the result of analyzePublication.
 */
package com.syrorio.rts.rtsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syrorio.rt.util.MetaData;

import org.junit.Test;

public class DBMDUtilTest {

	/**
	 * Builds a TABLE node whose COLUMN children come from columns read as name and type pairs, so
	 * columns must have an even length; for example ("ID","INTEGER","QTY","DOUBLE") gives two
	 * columns.
	 */
	private static MetaData table(String name, String... columns) {
		MetaData t = new MetaData("TABLE");
		t.setValue("Name", name);
		for (int i = 0; i < columns.length; i += 2) {
			MetaData c = t.addChild();
			c.setType("COLUMN");
			c.setValue("Name", columns[i]);
			c.setValue("_ColType", columns[i + 1]);
		}
		return t;
	}

	@Test
	public void differenceHoldsTheChangedAndTheNewOnly() {
		MetaData from = new MetaData("TABLES");
		from.addChild(table("ORDERS", "ID", "INTEGER", "QTY", "DOUBLE"));
		from.addChild(table("ITEMS", "ID", "INTEGER"));
		MetaData to = new MetaData("TABLES");
		to.addChild(table("ORDERS", "ID", "INTEGER", "QTY", "INTEGER"));

		// ORDERS differs only in the type of QTY, so the diff holds ORDERS with that single
		// column, followed by ITEMS, which the second tree lacks entirely; subtracting a tree from
		// itself returns null rather than an empty node.
		MetaData diff = DBMDUtil.subtract(from, to);
		MetaData orders = diff.findChild("TABLE", "Name", "ORDERS");
		MetaData qty = orders.getFirstChild();
		assertEquals("QTY", qty.getStringValue("Name"));
		assertEquals("DOUBLE", qty.getStringValue("_ColType"));
		assertNull(qty.getNextMetaData());
		assertEquals("ITEMS", orders.getNextMetaData().getStringValue("Name"));
		assertNull(DBMDUtil.subtract(to, to));
	}

	@Test
	public void tablesTheSourceCannotReadAreLeftOut() {
		MetaData from = new MetaData("DATABASE");
		// addChild returns the added child, so AccessRights is set on the table node itself; the
		// test expects the value 6 to exclude a table while 5 and no value at all keep it.
		from.addChild(table("SALARIES", "ID", "INTEGER")).setValue("AccessRights", 6);
		from.addChild(table("ITEMS", "ID", "INTEGER")).setValue("AccessRights", 5);
		from.addChild(table("NOTES", "ID", "INTEGER"));

		MetaData analysis = DBMDUtil.checkTableReadAccessPermission(from, DBMDUtil.analyzePublication(from, new MetaData("DATABASE")));
		assertNull(analysis.findChild("TABLE", "Name", "SALARIES"));
		assertEquals("ITEMS", analysis.findChild("TABLE", "Name", "ITEMS").getNameProperty());
		assertEquals("NOTES", analysis.findChild("TABLE", "Name", "NOTES").getNameProperty());
	}
}
