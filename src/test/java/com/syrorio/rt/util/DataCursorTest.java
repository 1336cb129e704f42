/*
 * Tests DataCursor movement, row editing, depth-first traversal and filtering over a small
 * MetaData tree held in a MetaDataStore. Each test builds a fresh store from store(), so inserts
 * and deletes in one test never reach another. A cursor starts at the root: gotoChild enters the
 * first child, and gotoNext and gotoParent move on from there. The filter tests wrap the same tree
 * in a DataStoreFilter and check which rows the filter's cursor can reach.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class DataCursorTest
{
	/** a(a1, a2), b, c(c1) under the root. */
	private static MetaDataStore store()
	{
		MetaData root = new MetaData();
		MetaData a = root.addChild();
		a.setValue("Name", "a");
		a.addChild().setValue("Name", "a1");
		a.addChild().setValue("Name", "a2");
		root.addChild().setValue("Name", "b");
		MetaData c = root.addChild();
		c.setValue("Name", "c");
		c.addChild().setValue("Name", "c1");
		// The second constructor argument is null; these tests need only the root tree.
		return new MetaDataStore(root, null);
	}

	@Test
	public void navigatesChildrenSiblingsAndParents() throws Exception
	{
		DataCursor cursor = store().getCursor();
		assertTrue(cursor.gotoChild());
		assertEquals("a", cursor.getProperty("Name"));
		// The copy records the position at "a", so that climbing back from a2 can be checked with
		// equals.
		DataCursor saved = cursor.copyCursor();
		assertTrue(cursor.gotoChild());
		assertTrue(cursor.gotoNext());
		assertEquals("a2", cursor.getProperty("Name"));
		assertFalse(cursor.gotoNext());
		assertTrue(cursor.gotoParent());
		assertEquals(saved, cursor);
		assertTrue(cursor.gotoNext());
		assertFalse(cursor.hasChildren());
		// "b" is the root's second child, and entry numbers count from zero, so it is 1.
		assertEquals(1, cursor.getEntryNumber());
		assertTrue(cursor.gotoParent());
		assertTrue(cursor.isRoot(cursor.getStore()));
		// The cursor already sits at the root, and the test expects gotoRoot to return false
		// there.
		assertFalse(cursor.gotoRoot());
		assertEquals(3, cursor.getChildEntryCount());
	}

	@Test
	public void insertsAndDeletesRows() throws Exception
	{
		DataCursor cursor = store().getCursor();
		cursor.gotoChild();
		// insertAfter adds a row after "a" and moves onto it, giving it entry number 1. Deleting
		// that row leaves the cursor on the next row "b", and the root has 3 children again.
		cursor.insertAfter();
		cursor.setProperty("Name", "new");
		assertEquals(1, cursor.getEntryNumber());
		cursor.delete();
		assertEquals("b", cursor.getProperty("Name"));
		cursor.gotoParent();
		assertEquals(3, cursor.getChildEntryCount());
	}

	@Test
	public void traversesDepthFirstAndFiltersRows() throws Exception
	{
		MetaDataStore store = store();
		ArrayList names = new ArrayList();
		DataCursor cursor = store.getCursor();
		// The traversal moves the shared cursor in pre-order, each node before its children, which
		// gives a, a1, a2, b, c, c1.
		DataStoreTraversal t = new DataStoreTraversal(cursor);
		while (t.hasNext())
		{
			t.next(cursor);
			names.add(cursor.getProperty("Name"));
		}
		assertEquals("[a, a1, a2, b, c, c1]", names.toString());

		DataStoreFilter noB = new DataStoreFilter(store)
		{
			protected boolean filter(DataCursor c)
			{
				// The filter is handed a cursor whose getObject is the underlying row cursor.
				// Hiding "b" means gotoNext from "a" lands on "c"; the next gotoNext fails and
				// leaves the cursor on "c", and the root shows 2 children.
				return !"b".equals(((DataCursor) c.getObject()).getProperty("Name"));
			}
		};
		DataCursor fc = noB.getCursor();
		assertTrue(fc.gotoFirst());
		assertTrue(fc.gotoNext());
		assertEquals("c", fc.getProperty("Name"));
		assertFalse(fc.gotoNext());
		assertEquals("c", fc.getProperty("Name"));
		assertTrue(fc.gotoParent());
		assertEquals(2, fc.getChildEntryCount());
	}

	@Test
	public void aFilteredCursorFindsItsOwnEntryAsFirstAndLast() throws Exception
	{
		DataStoreFilter onlyB = new DataStoreFilter(store())
		{
			protected boolean filter(DataCursor c)
			{
				return "b".equals(((DataCursor) c.getObject()).getProperty("Name"));
			}
		};
		DataCursor fc = onlyB.getCursor();
		// Only "b" passes the filter, so it is both the first and the last visible child.
		assertTrue(fc.gotoChild());
		assertEquals("b", fc.getProperty("Name"));
		assertTrue(fc.gotoFirst());
		assertEquals("b", fc.getProperty("Name"));
		assertTrue(fc.gotoLast());
		assertEquals("b", fc.getProperty("Name"));
	}
}
