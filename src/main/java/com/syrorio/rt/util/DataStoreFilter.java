package com.syrorio.rt.util;

/**
 * An abstract base class that wraps a DataStore, and allows the application
 * to implement a filter method.  Various DataStore methods are intercepted,
 * the filter method is called, and appropriate "skipping" is done if items
 * don't pass the filter.
 */
public abstract class DataStoreFilter extends DataStoreWrapper
{
	/**
	 * Constructor.  We wrap the specified DataStore.
	 */
	protected DataStoreFilter(DataStore source)
	{
		super(source);
	}


	/***** filter(): an abstract method that the subclass must implement. *****/

	protected abstract boolean filter(DataCursor cursor);


	/***** Overridden DataStore methods *****/

	public boolean findNext(DataCursor cursor, String exp, boolean bRecurse)
	{
		// The starting position is saved so that a failed search leaves the cursor where it was,
		// not on a rejected entry. Entries the filter rejects are passed over and the search goes
		// on from them.
		DataCursor dcStart = cursor.copyCursor();
		do
		{
			if (!super.findNext(cursor, exp, bRecurse))
			{
			// Didn't find it - change state back and return false.
				cursor.setLocation(dcStart);
				return false;
			}
		}
		while (!filter(cursor));

		return true;
	}


	/**
	 * Counts only the children that pass the filter, walking them with the unfiltered navigation
	 * so every raw child is tested. Returns 0 when there are no children. An AgoApiException is
	 * swallowed and the count so far is returned.
	 */
	public int getChildEntryCount(DataCursor cursor)
	{
		DataCursor dcStart = cursor.copyCursor();
		int result = 0;
		try
		{
			if (super.gotoChild(cursor))
			{
				do
				{
					if (filter(cursor))
					{
					// This entry passes the filter - increment the result.
						++result;
					}
				}
				while (super.gotoNext(cursor));

			// Restore state.
				cursor.setLocation(dcStart);
			}
		}
		catch (AgoApiException ex)
		{
			cursor.setLocation(dcStart);
		}

		return result;
	}


	/**
	 * A result of -1 from the inherited call means no display number is stored yet. The number is
	 * then taken from the inherited getEntryNumber, not the filtered one below, and stored so
	 * later calls find it.
	 */
	public int getDisplayEntryNumber(DataCursor cursor)
	{
	// First call the inherited getDisplayEntryNumber() - if it succeeds,
	// return the result.
		int result = super.getDisplayEntryNumber(cursor);
		if (result == -1)
		{
		// It failed - set it to the inherited getEntryNumber().
			result = super.getEntryNumber(cursor);
			super.setDisplayEntryNumber(cursor, result);
		}
		
		return result;
	}


	/**
	 * Counts the passing entries before the cursor, walking from the first raw entry up to the
	 * cursor's own position. The cursor's entry is not counted. Example: raw entries A B C D, with
	 * B rejected and the cursor on D, gives 2 (A and C). Any exception is swallowed and the count
	 * so far is returned.
	 */
	public int getEntryNumber(DataCursor cursor)
	{
		DataCursor dcStart = cursor.copyCursor();
		int result = 0;
		try
		{
			if (super.gotoFirst(cursor))
			{
				while (!cursor.equals(dcStart))
				{
					if (filter(cursor))
					{
					// This entry passes the filter - increment the result.
						++result;
					}

					super.gotoNext(cursor);
				}

			// Restore state.
				cursor.setLocation(dcStart);
			}
		}
		catch (Exception ex)
		{
			cursor.setLocation(dcStart);
		}

		return result;
	}


	/**
	 * Steps onward with this class's gotoNext, so each step already skips rejected siblings. If
	 * none pass, the cursor goes back to where it started.
	 */
	public boolean gotoChild(DataCursor cursor)
		throws AgoSecurityException,
			   AgoTransientSystemException,
			   AgoUnrecoverableSystemException
	{
		DataCursor dcStart = cursor.copyCursor();

	// Call the inherited gotoChild().  If it returns false, then the
	// filter will also return false - don't bother going any farther,
	// just return false.
		if (!super.gotoChild(cursor))
		{
			return false;
		}

	// Now we're at the first child.  Loop till we find an entry that
	// passes the filter.
		do
		{
			if (filter(cursor))
			{
			// We found an entry that passes the filter.
				return true;
			}
		}
		while (gotoNext(cursor));
		
	// We didn't find any entries that passed the filter - return false.
		cursor.setLocation(dcStart);
		return false;
	}


	/**
	 * Besides running out of entries, the loop also stops if navigation comes back to the starting
	 * position. On failure the cursor is restored.
	 */
	public boolean gotoFirst(DataCursor cursor)
		throws AgoSecurityException,
			   AgoTransientSystemException,
			   AgoUnrecoverableSystemException
	{
		DataCursor dcStart = cursor.copyCursor();

	// Call the inherited gotoFirst().  If it returns false, then the
	// filter will also return false - don't bother going any farther,
	// just return false.
		if (!super.gotoFirst(cursor))
		{
			cursor.setLocation(dcStart);
			return false;
		}

	// Now we're at the first entry.  Loop till we find an entry that
	// passes the filter.
		do
		{
			if (filter(cursor))
			{
			// We found an entry that passes the filter.
				return true;
			}
		}
		while (gotoNext(cursor) && !cursor.equals(dcStart));

		if (cursor.equals(dcStart) && filter(cursor))
		{
			return true;
		}
		
	// We didn't find any entries that passed the filter - return false.
		cursor.setLocation(dcStart);
		return false;
	}


	/**
	 * This mirrors gotoFirst, walking backward with the filtered gotoPrev.
	 */
	public boolean gotoLast(DataCursor cursor)
		throws AgoSecurityException,
			   AgoTransientSystemException,
			   AgoUnrecoverableSystemException
	{
		DataCursor dcStart = cursor.copyCursor();

	// Call the inherited gotoLast().  If it returns false, then the
	// filter will also return false - don't bother going any farther,
	// just return false.
		if (!super.gotoLast(cursor))
		{
			cursor.setLocation(dcStart);
			return false;
		}

	// Now we're at the last entry.  Loop till we find an entry that
	// passes the filter.
		do
		{
			if (filter(cursor))
			{
			// We found an entry that passes the filter.
				return true;
			}
		}
		while (gotoPrev(cursor) && !cursor.equals(dcStart));

		if (cursor.equals(dcStart) && filter(cursor))
		{
			return true;
		}
		
	// We didn't find any entries that passed the filter - return false.
		cursor.setLocation(dcStart);
		return false;
	}


	/**
	 * On failure the cursor is restored, so the caller stays on the last passing entry.
	 */
	public boolean gotoNext(DataCursor cursor)
		throws AgoSecurityException,
			   AgoTransientSystemException,
			   AgoUnrecoverableSystemException
	{
	// Save the original state.
		DataCursor dcStart = cursor.copyCursor();

	// Now call the inherited gotoNext().
		do
		{
			if (!super.gotoNext(cursor))
			{
			// We're at the last entry - return false, and reset the
			// cursor location to the original position.
				cursor.setLocation(dcStart);
				return false;
			}
		}
		while (!filter(cursor));

	// We're good!
		return true;
	}


	/**
	 * This mirrors gotoNext, moving backward.
	 */
	public boolean gotoPrev(DataCursor cursor)
		throws AgoSecurityException,
			   AgoTransientSystemException,
			   AgoUnrecoverableSystemException
	{
	// Save the original state.
		DataCursor dcStart = cursor.copyCursor();

		do
		{
		// Call the inherited gotoPrev().
			if (!super.gotoPrev(cursor))
			{
			// We're at the first entry - return false, and reset the
			// cursor location to the original position.
				cursor.setLocation(dcStart);
				return false;
			}
		}
		while (!filter(cursor));
		
	// We're OK.
		return true;
	}
}
