package com.syrorio.rts.rtsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syrorio.rt.util.MetaData;

import org.junit.Test;

public class DBMDUtilTest {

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

		MetaData diff = DBMDUtil.subtract(from, to);
		MetaData orders = diff.findChild("TABLE", "Name", "ORDERS");
		MetaData qty = orders.getFirstChild();
		assertEquals("QTY", qty.getStringValue("Name"));
		assertEquals("DOUBLE", qty.getStringValue("_ColType"));
		assertNull(qty.getNextMetaData());
		assertEquals("ITEMS", orders.getNextMetaData().getStringValue("Name"));
		assertNull(DBMDUtil.subtract(to, to));
	}
}
