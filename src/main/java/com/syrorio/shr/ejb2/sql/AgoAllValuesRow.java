package com.syrorio.shr.ejb2.sql;

import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;

/**
 * Holds the last committed value of every column in m_originalData; m_currentData only holds
 * values set since the last clearModified and is null when nothing is pending.
 */
public class AgoAllValuesRow extends AgoRowBase
{
	private Object[] m_originalData;

	AgoAllValuesRow(AgiEntityRowInfo fe)
	{
		// The base constructor flags every column modified and fills m_currentData with nulls, so
		// getData returns null until values are set.
		super(fe);
		int nSize = m_rowInfo.getColumnCount();
		m_originalData = new Object[nSize];
	}

	AgoAllValuesRow(AgiEntityRowInfo fe, Object[] fetchedFields)
	{
        // Passing null leaves the base flags unallocated, so the row starts unmodified and the
        // fetched array, kept by reference, serves as the original values.
        super( fe, null );
        m_originalData = fetchedFields;
	}

	/**
	 * Clears the modified flag. After this call,
	 * @see isModified()
	 */
    @Override
	public void clearModified()
	{
		if ( !isModified() )
           	return;

		// set the original data for the elements that were modified
		for ( int i = 0; i < m_originalData.length; i++ )
		{
			// Only flagged positions are copied; unflagged slots of m_currentData were never set.
			if ( isElementModified( i ) )
				m_originalData[ i ] = m_currentData[ i ];
		}
		// Dropped here; setData allocates a fresh array on the next change.
		m_currentData = null;
		super.clearModified();
	}

	/**
	 * Return the data value in an element.
	 *
	 * @param pos The position of the element.
	 */
    @Override
	public Object getData( int pos )
	{
		if ( isElementModified( pos ) )
			return m_currentData[ pos ];
		else
			return m_originalData[ pos ];
	}

	/**
	 * Returns the original data value in an element.
	 *
	 * @param pos The position of the element.
	 */
    @Override
	public Object getOriginalData( int pos )
	{
		return m_originalData[ pos ];
	}

	/**
	 * Sets the data value in an element. If the element is already modified,
	 * the current data is replaced, else a new element is allocated for the
	 * current data.
	 * @param pos int The position of the element.
	 * @param obj Object The new data value.
	 */
    @Override
	public void setData( int pos, Object obj)
	{
		// sets the data in the element and the modified flag
		if(m_currentData == null)
		{
			// The base setData writes into m_currentData and sizes its flags from its length, so
			// it must exist first.
			m_currentData = new Object[m_originalData.length];
		}
		super.setData(pos, obj);
	}
}
