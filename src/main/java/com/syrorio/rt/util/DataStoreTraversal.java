package com.syrorio.rt.util;

/**
 * This class starts at the specified cursor, and traverses downward in a
 * depth-first manner.
 * 
 * NOTE: Currently, this class uses <cursor>.gotoChildNT(), followed by
 * <cursor>.gotoNextNT() - meaning we don't descend if there are no
 * children.
 */
public class DataStoreTraversal
{
	/**
	 * m_root bounds how far the traversal ascends. m_position is always one step ahead of the
	 * entry that next() hands out.
	 */
	private DataCursor m_root;
	private DataCursor m_position;
	private boolean    m_hasNext;

	/***** Constructor *****/

	public DataStoreTraversal (DataCursor rootCursor)
	{
		m_root = rootCursor.copyCursor ();
		m_position = rootCursor.copyCursor ();
		// hasNext is false when the root has no children. The root itself is never returned.
		m_hasNext = m_position.gotoChildNT();
	}

	/***** Test/Debugging helper methods *****/

	public static void dumpDataStore (DataCursor cursor, String prop1, String prop2)
	{
	// Dump all of the elements of the DataStore
		DataStoreTraversal t;
		Object value1 = null;
		Object value2 = null;

		cursor = cursor.copyCursor ();
		t = new DataStoreTraversal (cursor);
		while (t.hasNext ())
		{
			t.next (cursor);
			if (null != prop1)
			{
				value1 = cursor.getProperty (prop1);
			}
			if (null != prop2)
			{
				value2 = cursor.getProperty (prop2);
			}
			System.out.println ("<" + value1 + "> <" + value2 + ">");
		}
	}

	/***** Public methods *****/

	public boolean hasNext ()
	{
		return m_hasNext;
	}

	/**
	 * Moves the caller's cursor to the precomputed position, then advances m_position in
	 * pre-order: first child, else next sibling, else the next sibling of the nearest ancestor
	 * below the root. It does nothing once hasNext is false.
	 */
	public void next (DataCursor cursor)
	{
		boolean foundNext;

		if (m_hasNext)
		{
			cursor.gotoCursor (m_position);

		/** Get the next position we will be at when we are asked again **/
			foundNext = m_position.gotoChildNT ();

		// No children - get the next sibling, if present
			if (!foundNext)
			{
				foundNext = m_position.gotoNextNT ();
			}

		// If there were no more siblings, ascend till there is.
			if (!foundNext)
			{
				do
				{
				// If we are at the top of the hierarchy again, don't ascend any more,
				// and indicate that there are no more.
					if (!m_position.gotoParent() || m_position.equals (m_root))
					{
						m_hasNext = false;
						break;
					}
				}
				while (!m_position.gotoNextNT());
			}
		}
	}
}
