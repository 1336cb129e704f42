package com.syrorio.shr.ejb2.sql;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;

import java.sql.Types;

/**
 * A null m_modified means the row has no pending change; once the array exists, isModified is true
 * even if no flag in it is set.
 */
public abstract class AgoRowBase implements AgiEntityRow
{
	protected boolean[]      m_modified;    // current element is modified
	protected Object[]       m_currentData; // currently set or modified data
	protected final AgiEntityRowInfo     m_rowInfo;    // row metadata infomation



	/**
	 * Constructor.
	 *
	 * @param rowInfo The row information to be used for this row.
	 */
	public AgoRowBase(AgiEntityRowInfo rowInfo )
	{
		m_rowInfo = rowInfo;
		// A new row counts every column as changed.
		initializeColumnData();
	}

    /**
     * Skips initializeColumnData: m_modified stays null, so the row starts unmodified, and
     * fetchedFields, which may be null, is used directly as current data.
     */
    public AgoRowBase(AgiEntityRowInfo rowInfo, Object[] fetchedFields)
    {
        m_currentData = fetchedFields;
        m_rowInfo = rowInfo;
    }

	/**
	 * Clears the modified flag. After this call,
	 * @see isModified()
	 */
	public void clearModified()
	{
		// Drops all flags at once; the data stays in place.
		m_modified = null;
	}

	/**
	 * Return the data value in an element.
	 *
	 * @param pos The position of the element.
	 */
	public Object getData( int pos )
	{
		return m_currentData[ pos ];
	}

	/**
	 * Returns the original data value in an element.
	 *
	 * @param pos The position of the element.
	 */
	public abstract Object getOriginalData( int pos );

	/** Gets the reference to the AgiEntityRowInfo object which describes
	 * the structure of the row.
	 */
	public AgiEntityRowInfo getRowInfo()
	{
		return m_rowInfo;
	}

	/**
	 * Initializes the columnData from a valid RowInfo.
	 */
	private void initializeColumnData()
	{
		int nSize = m_rowInfo.getColumnCount();

		m_currentData = new Object[nSize];
		m_modified = new boolean[nSize];

		for(int i = 0; i < nSize; i++ )
		{
            m_modified[i] = true;
		}
	}

	/**
	 * Returns true if an element is modified, false otherwise.
	 * @param pos int The row number representing the element.
	 */
	public boolean isElementModified( int pos )
	{
        // Null flags mean nothing is modified; returning early avoids indexing a missing array.
        if(m_modified == null)
        {
            return false;
        }
		return m_modified[pos];
	}

	/**
	 * Returns true if this row is modified
	 * @see clearModified()
	 */
	public boolean isModified()
	{
        return (m_modified != null);
	}

	/**
	 * Set the data in an element to the corresponding Java data type
	 * default value based on the template elements SQL data type.
	 * @param pos int The position of the element.
	 */
	private void resetColumnToJavaDefault(int pos)
	{
		// The type is -1 until AgoRowInfo.setup has run, which falls to the default branch and
		// yields null.
		switch (m_rowInfo.getColumnSQLType(pos))
		{
                // should handle decimal data type
                case Types.TINYINT:     case Types.INTEGER:
                // TINYINT and SMALLINT also reset to Integer, not Byte or Short.
                case Types.SMALLINT:
                        m_currentData[pos] = new Integer(0);
                        break;

                case Types.REAL:
                case Types.FLOAT:
                        m_currentData[pos] = new Float(0);
                        break;

                case Types.DOUBLE:
                        m_currentData[pos] = new Double(0);
                        break;

                // DECIMAL, NUMERIC, BIGINT, character and date types all reset to null.
                default:
                        m_currentData[pos] = null;
                        break;
		}
	}

	/**
	 * Resets the column data to default Java values for given columns.
	 * If the argument is null, all columns are reset to default Java
	 * values. If the argument isn't null, only the columns in the array
	 * are reset.
	 *
	 * @param ColArray, The columns to be reset.
	 */
	public void resetColumnToJavaDefault(int[] ColArray)
	{
		// A null array means every column; an empty array resets nothing. Neither path sets a
		// modified flag.
		if (ColArray == null)
		{
			int nSize = m_rowInfo.getColumnCount();
			for (int i = 0; i < nSize; i++)
				resetColumnToJavaDefault(i);
		}
		else
		{
			// Indices are not range checked; an index outside the row throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < ColArray.length; i++)
				resetColumnToJavaDefault(ColArray[i]);
		}
	}

	/**
	 * Sets the data value in an element and marks the element modified.
	 * The modified flags are allocated if not yet present.
	 * @param pos int The position of the element.
	 * @param obj Object The new data value.
	 */
	public void setData( int pos, Object obj)
	{
		// sets the data in the element and the modified flag
		if(m_modified == null)
		{
			// Flags are sized from m_currentData, so m_currentData must be non-null here.
			m_modified = new boolean[m_currentData.length];
		}
		m_modified[pos] = true;
		m_currentData[pos] = obj;
	}
}
