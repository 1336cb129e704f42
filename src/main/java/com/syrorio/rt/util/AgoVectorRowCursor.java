/*
 * Presents a vector of Object[] rows as a flat, single-band row cursor whose position is an index
 * into that vector, with -1 standing for the root above all rows. Navigation moves the index and
 * tells listeners registered on this particular instance that the cursor changed. Insert, delete,
 * property writes and sorting change the shared rows and tell the row-set listeners held for the
 * master. copy() makes a shallow clone that shares the rows, the master and the row-set support
 * but has its own position, id and cursor listeners. setRowDescription must be called before
 * inserting rows or looking up columns by name.
 */
package com.syrorio.rt.util;

import com.syrorio.rt.event.AgiRowCursorListener;
import com.syrorio.rt.event.AgiRowSetListener;
import com.syrorio.rt.event.AgoRowCursorSupport;
import com.syrorio.rt.event.AgoRowSetSupport;

import java.awt.Image;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class AgoVectorRowCursor
		implements AgiRowCursor, AgiRowSetEventProducer, AgiRowSetDescriptor, AgiBandDescriptor, AgiRowCursorSort, AgiRowCursorViewSupport, Cloneable,
		Serializable
{
	// ------------------------------------------------------------
	static final long serialVersionUID = 280432120965504L;
	// ------------------------------------------------------------

	protected String m_columnNames[];

	/**
	 * Each element is an Object[] with one slot per column; setResultSet replaces the whole
	 * vector.
	 */
	protected Vector m_resultSet = new Vector();
	/**
	 * Index of the current row; -1 is the root, from which gotoChild or gotoNext step onto row 0.
	 */
	protected int    m_element   = -1;

	/**
	 * Set to this at construction; clone() copies the reference, so every copy keeps pointing at
	 * the original, which makes equals, hashCode and getRowSetEventProducer agree across copies.
	 */
	protected AgoVectorRowCursor m_master = this;

	private AgoRowCursorSupport m_rcsupport; // do not instantiate here or else instances
											 // copied via clone() will show up with the
											 // same event listeners as the original
	private AgoRowSetSupport m_rowsetsupport = new AgoRowSetSupport(m_master);

	/**
	 * The nth constructed cursor takes id n, and copy() takes the next counter value, so after two
	 * constructions a copy gets id 3.
	 */
	private static int g_id = 0;
	private int        m_id = 1 + g_id++;

	// ------------------------------------------------------------
	public void addAgiRowCursorListener(AgiRowCursorListener rcl)
	{
		// The support is bound to this instance, not to the master, so cursor events name the copy
		// that actually moved.
		if (m_rcsupport == null)
			m_rcsupport = new AgoRowCursorSupport(this);

		m_rcsupport.addRowCursorListener(rcl);
	}

	// ------------------------------------------------------------
	public void addAgiRowSetListener(AgiRowSetListener rcl)
	{
		// m_rowsetsupport was built for the master and clone() shares its reference, so a row-set
		// listener added on any copy also hears events raised through the original.
		m_rowsetsupport.addRowSetListener(rcl);
	}

	// ------------------------------------------------------------
	public boolean allowsChildren()
	{
		return false;
	}

	// ------------------------------------------------------------
	public void appendChild()
	{
		// Acts only at the root: the position goes to the last index so that insertAfter appends.
		// With 3 rows it becomes 2, and insertAfter puts the new row at index 3 and leaves the
		// cursor on it; with no rows -1 becomes 0.
		if (m_element == -1)
		{
			m_element = m_resultSet.size() - 1;

			// insertAfter() creates a record with one slot per column, so the child's data can be modified
			insertAfter();
		}
	}

	// ------------------------------------------------------------
	public boolean canQueryColumn(int index)
	{
		return true;
	}

	// ------------------------------------------------------------
	public AgiRowCursor copy()
	{
		try
		{
			// Object.clone is shallow: the copy shares m_resultSet, m_master and m_rowsetsupport,
			// and only its position and id change independently afterwards.
			AgoVectorRowCursor rc = (AgoVectorRowCursor) clone();
			rc.m_rcsupport = null; // clear listeners from the clone
			rc.m_id = ++g_id;
			return rc;
		}
		catch (CloneNotSupportedException e)
		{
			// Object.clone throws this only for classes that do not implement Cloneable, and this
			// class implements it.
			return null;
		}
	}

	// ------------------------------------------------------------
	public void delete()
	{
		if ((m_element >= 0) && (m_element < m_resultSet.size())) // cannot delete references to the root
		{
			// The snapshot keeps the deleted row's position for both events. After removal the
			// index is unchanged, so it names the following row: with 3 rows, deleting index 2
			// leaves the index past the end, and getProperty then returns null.
			AgiRowCursor rc = copy();
			m_rowsetsupport.fireRowPreDelete(rc);
			m_resultSet.removeElementAt(m_element);
			m_rowsetsupport.fireRowDeleted(rc);
		}
	}

	// ------------------------------------------------------------
	public boolean equals(Object other)
	{
		// A null argument counts as equal to a cursor at the root. Two cursors are equal when they
		// share a master and a position, so a copy on the same row equals its original, which fits
		// hashCode hashing only the master.
		boolean ans = false;

		if (other == null)
			ans = (m_element == -1);
		else if (other instanceof AgoVectorRowCursor)
		{
			AgoVectorRowCursor rc = (AgoVectorRowCursor) other;
			// same master and same position
			if ((m_master == rc.m_master) && (m_element == rc.m_element))
				ans = true;
		}

		return ans;
	}

	// ------------------------------------------------------------
	private void fireCursorChanged()
	{
		if (m_rcsupport != null)
			m_rcsupport.fireCursorChanged();
	}

	// ------------------------------------------------------------
	public Enumeration getBandDescriptors()
	{
		// The only band is this cursor itself.
		Vector v = new Vector();
		v.addElement(this);
		return v.elements();
	}

	// ------------------------------------------------------------
	public String getBandName()
	{
		return null;
	}

	// ------------------------------------------------------------
	public int getChildEntryCount()
	{
		// Counts all rows whatever the current position.
		return m_resultSet.size();
	}

	// ------------------------------------------------------------
	public int getColumnCount()
	{
		return 0;
	}

	// ------------------------------------------------------------
	public String getColumnName(int index)
	{
		return null;
	}

	// ------------------------------------------------------------
	public char getColumnType(int index)
	{
		switch (index)
		{
		case 0:
			return 'c';
		case 1:
			return 'i';
		case 2:
			return 'i';
		case 3:
			return 'i';
		default:
			return 'o';
		}
	}

	// ------------------------------------------------------------
	public int getDisplayEntryNumber()
	{
		return m_element;
	}

	// ------------------------------------------------------------
	public String getPrimaryTableName()
	{
		return null;
	}

	// ------------------------------------------------------------
	public Object getProperty(int colnum)
	{
		// With no column names set, any non-negative index passes and only the row's own length
		// bounds it. The result is null at the root, past the end, for a short or null row and for
		// a stored null, and callers cannot tell these apart.
		if ((colnum >= 0) && ((m_columnNames == null) || (colnum < m_columnNames.length)))
		{
			if ((m_element >= 0) && (m_element < m_resultSet.size()))
			{
				Object row[] = (Object[]) m_resultSet.elementAt(m_element);
				if ((row != null) && (colnum < row.length))
				{
					return row[colnum];
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	// ------------------------------------------------------------
	public Object getProperty(String name)
	{
		// An unknown name yields -1, which fails the colnum >= 0 test, so the result is null.
		return getProperty(getPropertyIndex(name));
	}

	// ------------------------------------------------------------
	public int getPropertyCount()
	{
		if (m_columnNames == null)
		{
			return 0;
		}
		else
		{
			return m_columnNames.length;
		}
	}

	// ------------------------------------------------------------
	public int getPropertyIndex(String name)
	{
		// Case-insensitive linear search in which the first match wins for duplicate names. It
		// reads m_columnNames.length directly, so setRowDescription must have been called.
		for (int index = 0; index < m_columnNames.length; index++)
		{
			if (m_columnNames[index].equalsIgnoreCase(name))
			{
				return index;
			}
		}

		return -1;
	}

	// ------------------------------------------------------------
	public String getPropertyName(int colnum)
	{
		// Unlike getPropertyCount, this has no null guard on m_columnNames.
		if ((colnum >= 0) && (colnum < m_columnNames.length))
		{
			return m_columnNames[colnum];
		}
		else
		{
			return null;
		}
	}

	// ------------------------------------------------------------
	public AgiRowSetEventProducer getRowSetEventProducer()
	{
		// Returns the master, so every copy reports the same producer.
		return m_master;
	}

	// ------------------------------------------------------------
	public Image getRowSetImage()
	{
		return null;
	}

	// ------------------------------------------------------------
	public String getRowSetName()
	{
		return null;
	}

	// ------------------------------------------------------------
	public boolean gotoChild()
	{
		// Works only from the root. With no rows gotoFirst returns false and the position stays
		// -1.
		if (m_element == -1)
			return gotoFirst();
		else
			return false;
	}

	// ------------------------------------------------------------
	public boolean gotoFirst()
	{
		// m_resultSet can be null after setResultSet(null).
		if ((m_resultSet == null) || (m_resultSet.size() == 0))
			return false;

		// Fires only on an actual move; a cursor already on row 0 returns true silently.
		if (m_element != 0)
		{
			m_element = 0;
			fireCursorChanged();
		}

		return true;
	}

	// ------------------------------------------------------------
	public boolean gotoLast()
	{
		int end = m_resultSet.size() - 1;

		if (end < 0)
			return false; // no rows, no last element

		if (m_element != end)
		{
			m_element = end;
			fireCursorChanged();
		}

		return true;
	}

	// ------------------------------------------------------------
	public boolean gotoNext()
	{
		int size;

		// From the root, -1 + 1 = 0 < size, so the cursor steps onto the first row. On the last
		// row it returns false without moving.
		if (((size = m_resultSet.size()) > 0) && ((m_element + 1) < size))
		{
			m_element++;
			fireCursorChanged();
			return true;
		}
		else
			return false;
	}

	// ------------------------------------------------------------
	public boolean gotoParent()
	{
		// Unlike gotoRoot, this fires no cursor event and reports whether the position changed.
		boolean ans = m_element != -1;
		m_element = -1;
		return ans;
	}

	// ------------------------------------------------------------
	public boolean gotoPrevious()
	{
		// Returns false both at row 0 and at the root.
		if ((m_element - 1) >= 0)
		{
			m_element--;
			fireCursorChanged();
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------
	public boolean gotoRoot()
	{
		// Always succeeds and fires only if the cursor was on a row.
		if (m_element != -1)
		{
			m_element = -1;
			fireCursorChanged();
		}

		return true;
	}

	// ------------------------------------------------------------
	public boolean hasChildren()
	{
		return false;
	}

	// ------------------------------------------------------------
	public int hashCode()
	{
		// hash on the master's identity so all copies share it
		return m_master.superhash();
	}

	// ------------------------------------------------------------
	public void insertAfter()
	{
		// Advancing first makes the new empty row follow the current one and become current; from
		// the root it lands at index 0. The row width is the column count, so column names are
		// needed, and no cursor event fires.
		m_element++;
		Object row[] = new Object[m_columnNames.length];
		m_resultSet.insertElementAt(row, m_element);
		m_rowsetsupport.fireRowInserted(copy());
	}

	// ------------------------------------------------------------
	public void insertBefore()
	{
		// Inserting at the current index pushes the current row down by one, and the unchanged
		// index now names the new empty row.
		Object row[] = new Object[m_columnNames.length];
		m_resultSet.insertElementAt(row, m_element);
		m_rowsetsupport.fireRowInserted(copy());
	}

	// ------------------------------------------------------------
	public void makePrimaryVersion()
	{
	}

	// ------------------------------------------------------------
	public void removeAgiRowCursorListener(AgiRowCursorListener rcl)
	{
		if (m_rcsupport != null)
			m_rcsupport.removeRowCursorListener(rcl);
	}

	// ------------------------------------------------------------
	public void removeAgiRowSetListener(AgiRowSetListener rcl)
	{
		m_rowsetsupport.removeRowSetListener(rcl);
	}

	// ------------------------------------------------------------
	public void rowCursorSort(String bandname, String cols[], boolean desc[]) throws AgoSecurityException, AgoTransientSystemException,
			AgoUnrecoverableSystemException
	{
		int size;

		// With zero or one row there is nothing to reorder and no reload event fires.
		if ((m_resultSet == null) || ((size = m_resultSet.size()) <= 1))
			return;

		// three entries per sort column: column index, -1, descending flag
		int userdata[] = new int[cols.length * 3];
		// For cols {"name","age"}, desc {false,true} and those names at indexes 2 and 0, this
		// gives {2,-1,0, 0,-1,1}. An unknown name throws before any row moves, and desc must be at
		// least as long as cols.
		for (int i = 0; i < userdata.length; i += 3)
		{
			userdata[i] = getPropertyIndex(cols[i / 3]);
			if (userdata[i] == -1)
			{
				throw new AgoApplicationException(null, UtilStrings.getIC(), 61, cols[i / 3], null);
			}
			userdata[i + 1] = -1;
			userdata[i + 2] = (desc[i / 3] ? 1 : 0);
		}

		// extract from vector to array
		VRCSortElement el[] = new VRCSortElement[size];
		for (int i = 0; i < size; i++)
		{
			el[i] = new VRCSortElement((Object[]) m_resultSet.elementAt(i));
		}

		// Rows are reordered inside the array and then written back into the same vector in their
		// new order.
		AgSort.sort(el, false, userdata);

		// reload
		for (int i = 0; i < size; i++)
			m_resultSet.setElementAt(el[i].m_data, i);
		// Listeners get one reload event rather than per-row events. The cursor keeps its index,
		// so after the sort it may name a different row.
		m_rowsetsupport.fireDataReloaded();
	}

	// ------------------------------------------------------------
	public void setDisplayEntryNumber(int entrynumber)
	{
	}

	// ------------------------------------------------------------
	public boolean setProperty(int colnum, Object value)
	{
		// Uses the same checks as getProperty and returns false wherever that one returns null.
		if ((colnum >= 0) && ((m_columnNames == null) || (colnum < m_columnNames.length)))
		{
			if ((m_element >= 0) && (m_element < m_resultSet.size()))
			{
				Object row[] = (Object[]) m_resultSet.elementAt(m_element);
				if ((row != null) && (colnum < row.length))
				{
					row[colnum] = value;
					// The event carries this cursor rather than a copy, and null as the old value.
					m_rowsetsupport.fireRowDataChanged(this, colnum, null, value);
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	// ------------------------------------------------------------
	public boolean setProperty(String name, Object value)
	{
		// An unknown name yields index -1, so the result is false.
		return setProperty(getPropertyIndex(name), value);
	}

	// ------------------------------------------------------------
	public void setResultSet(Vector data)
	{
		// The position is not reset and no event fires. Copies made earlier keep their own
		// reference to the previous vector.
		m_resultSet = data;
	}

	// ------------------------------------------------------------
	public void setRowDescription(String columnNames[])
	{
		// The array is kept as given, and its length sets the width of rows that are inserted
		// later.
		m_columnNames = columnNames;
	}

	// ------------------------------------------------------------
	private int superhash()
	{
		// identity hash of this instance
		return super.hashCode();
	}

	// ------------------------------------------------------------
	public String toString()
	{
		// Prints id.masterId and position; a copy with id 3 of master 1 on row 2 gives
		// AgoVectorRowCursor[3.1, pos=2].
		return (new StringBuffer("AgoVectorRowCursor[")).append(m_id).append(".").append(m_master.m_id).append(", pos=").append(m_element).append("]")
				.toString();
	}
}

// END OF FILE //
