package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataRowFactory;
import com.syrorio.rt.util.AmbryInputStream;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.security.AgUser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * <code>AmbryUpdateRow</code> is a subclass of <code>AmbryResultRow</code>
 * describing a single row to be inserted, updated or deleted in the database.
 * It tracks which columns are present and which have been modified.
 */
public class AmbryUpdateRow extends AmbryResultRow implements AgiDataRow
{
	/**
	 * Null means every column is present. Otherwise there is one flag per entry of m_row.
	 */
	private boolean[]		m_columnPresent;
	/**
	 * Null means nothing is modified. The array is created by the first setData, and
	 * setDataInternal never creates it.
	 */
	private boolean[]		m_columnModified;
	private String			m_rowKey;
	private AgiBandDescriptor	m_rowInfo;

	/**
	 * Constructor used for creating extended result rows for insert and update
	 * statements.
	 *
	 */

	public AmbryUpdateRow(AmbryResultRow fromResultRow, AgiBandDescriptor rowInfo, String rowKey)
	{
		// m_columnPresent is null, so every column counts as present.
		super(fromResultRow.m_user, fromResultRow.m_row);
		m_rowKey = rowKey;
		m_columnPresent = null;
		m_rowInfo = rowInfo;
	}

	/**
	 * Constructor used for receiving binary data from the
	 * postprocessor.
	 *
	 * @param user		AgUser object
	 * @param rowInfo		Column set to use for this row
	 * @param in		Stream containing a Band row of data.
	 * @param rowKey		Unique bookmark identifying the row
	 *	@exception IOException	Problems reading the data stream.
	 */
	public AmbryUpdateRow(AgUser user, AgiBandDescriptor rowInfo, AmbryInputStream in, String rowKey)
		throws IOException
	{
		this(user, rowInfo, in, rowKey, false);
	}

	/**
	 * Constructor used for receiving binary data from the
	 * postprocessor.
	 *
	 * @param user		AgUser object
	 * @param rowInfo		Column set to use for this row
	 * @param in		Stream containing a Band row of data.
	 * @param rowKey		Unique bookmark identifying the row
	 * @param partial		If TRUE, the data row is a partial one.
	 *						The data starts with a short column count;
	 *						a value of < 1 indicates that no cols are
	 *						returned. Each value is prefixed by its
	 *						short column index.
	 *	@exception IOException	Problems reading the data stream.
	 */
	public AmbryUpdateRow(AgUser user, AgiBandDescriptor rowInfo, AmbryInputStream in, String rowKey, boolean partial)
		throws IOException
	{
		super(user, rowInfo.getColumnCount());

		m_rowKey = rowKey;
		m_rowInfo = rowInfo;

		if (partial)
		{
			// Partial format: a short count, then that many pairs of a short column index and a
			// value. A count of zero or less leaves every column absent. For example, count 2 with
			// indexes 3 and 0 marks only columns 3 and 0 present. A repeated index keeps the later
			// value.
			m_columnPresent = new boolean[m_row.length];
			for (int i = 0; i < m_columnPresent.length; i++)
				m_columnPresent[i] = false;
			int	count = in.readShort();
			if (count > 0)
			{
				// A count larger than the column count is rejected before any pair is read.
				if (count > m_row.length)
					throw new IOException(AmbryRsrc.getIC().buildMessage(
							AmbryRsrc.UpdateRowCountErr, Integer.toString(count), Integer.toString(m_row.length)));

				for (int i=0; i < count; i++)
				{
					short  colIdx=in.readShort();	// get index
					char  javaType;
					// An index the descriptor rejects with ArrayIndexOutOfBoundsException becomes
					// an IOException before m_row is written.
					try { javaType = m_rowInfo.getColumnType(colIdx); }
					catch (ArrayIndexOutOfBoundsException aX)
					{
						throw new IOException(AmbryRsrc.getIC().buildMessage(
								AmbryRsrc.UpdateRowCountErr, Integer.toString(colIdx), Integer.toString(m_row.length)));
					}
					m_row[colIdx] = in.readObject(javaType);
					m_columnPresent[colIdx] = true;
				}
			}
		}
		else
		{
			// A full row is one value per column in descriptor order, with no index prefix.
			for (int i=0; i < m_rowInfo.getColumnCount(); i++)
			{
				char  javaType = m_rowInfo.getColumnType(i);
				m_row[i] = in.readObject(javaType);
			}
		}
	}

	/**
	 * Creates an empty row for the given row description.
	 *
	 * @param user		Current user object
	 * @param rowInfo	Entity row description
	 * @param rowKey	Unique bookmark identifying the row
	 */
	public AmbryUpdateRow(AgUser user, AgiBandDescriptor rowInfo, String rowKey)
	{
		super(user, rowInfo.getColumnCount());

		m_rowKey	= rowKey;
		m_rowInfo = rowInfo;
	}

	/**
	 * Public constructor for the update row, holding the given values.
	 *
	 * @param values Column values of the row.
	 */
	public AmbryUpdateRow(AgUser user, AgiBandDescriptor rowInfo, String rowKey, Object[] values)
	{
		super(user, values);
		m_rowKey		= rowKey;
		m_rowInfo 	= rowInfo;
	}

	/**
	 * Public constructor for the update row, holding the given values.
	 *
	 * @param columnPresent Flags marking which columns are present.
	 * @param values Column values of the row.
	 */
	public AmbryUpdateRow(AgUser user, AgiBandDescriptor rowInfo, String rowKey, boolean[] columnPresent, Object[] values)
	{
		super(user, values);
		m_rowKey				= rowKey;
		m_rowInfo 			= rowInfo;
		// Stored as given, so its length must match values.
		m_columnPresent	= columnPresent;
	}

	/**
	 * Public constructor for the update row.  This object is created by taking an
	 * existing row and making a partial clone.  This partial clone is used so
	 * that only modified columns are used within a row.
	 *
	 * @param row AgiDataRow which is used as a base for creating this update row.
	 */
	public AmbryUpdateRow(AgUser user, AgiDataRow row)
	{
		super(user, row.getBandDescriptor().getColumnCount());
		m_rowKey				= row.getRowKey();
		m_rowInfo 			= row.getBandDescriptor();
		// When every column is present, the flags are dropped, since null means all present.
		// Otherwise only present columns are copied. No modified flags carry over, so the copy
		// starts unmodified.
		if (row.getPresentColumnCount() == m_row.length)
		{
			m_columnPresent = null;
			for (int i=0; i < m_row.length; i++)
				m_row[i] = row.getData(i);
		}
		else
		{
			m_columnPresent = new boolean[m_row.length];
			for (int i=0; i < m_row.length; i++)
			{
				if (row.isColumnPresent(i))
				{ // cloning values
					m_row[i]        = row.getData(i);
					m_columnPresent[i] = true;
				}
				else
				{ // This value is not in the result set.
					m_columnPresent[i] = false;
				}
			}
		}
	}

	/**
	 * Convert row data to the types written to the database;
	 * UUID values are turned into strings.
	 */
	public void convertRowDataTypes(AmbryRowInfo rowInfo) throws DBXQueryFailed
	{
		int	i = 0;
		int	columnType =-1;
		AmbryColumnInfo		ci;
		Enumeration           allColumnInfo = rowInfo.allColumns();
		try
		{
			// rowInfo must yield at least size() columns, in the order of m_row.
			for ( i=0;i < rowInfo.size(); i++)
			{
				// advance for every column so the info stays aligned with the row
				ci = (AmbryColumnInfo) allColumnInfo.nextElement();
				if (m_row[i] !=null)
				{
					columnType = ci.getColumnType();
					switch (columnType)
					{
						// The value is cast to UUID, so a value of another class ends in
						// DBXQueryFailed for column i.
						case 1234567:
                                             UUID  uuid = (UUID)m_row[i];
                                             m_row[i] = uuid.toString();
                                             break;
						default:
						// do nothing
					}
				}
			}
		}
		catch (ClassCastException ex)
		{
			// i and columnType describe the column being processed when the failure happened.
			// columnType is still -1 if no non-null column was reached.
			throw new DBXQueryFailed(ex, 'S', m_rowKey, 16777216, i,
							AmbryRsrc.getIC(), AmbryRsrc.UpdateRowBadType,
							SQLInfo.getSQLTypeString(columnType),null);
		}
		catch (NumberFormatException ex)
		{
			throw new DBXQueryFailed(ex, 'S', m_rowKey, 16777216, i,
							AmbryRsrc.getIC(), AmbryRsrc.UpdateRowBadValue,
							SQLInfo.getSQLTypeString(columnType),null);
		}
                catch (Exception ex)
		{
			throw new DBXQueryFailed(ex, 'S', m_rowKey, 16777216, i,
							AmbryRsrc.getIC(), AmbryRsrc.UpdateRowCvtErr,
							SQLInfo.getSQLTypeString( columnType),null);
		}
	}


	/**
	 * Creates a AgiDataRow object which dynamically maps columns as determined
	 * by a modifyRow and a client row.  This update row may be re-mapped to fit
	 * the client's way of representing column indexes.
	 *
	 * @param rowFactory AgiDataRowFactory which is used to construct the new row.
	 * @param modifyRow The modify entity group table column information.
	 * @param modifytoClientColumnMap Maps the column number from the modifyRow to the
	 * corresponding client column location.
	 */
	public AgiDataRow createModifiedClientRow(AgiDataRowFactory rowFactory,
														AmbryRowInfo modifyRow,
														int[] modifytoClientColumnMap)
	{
		// m_columnModified is indexed without a null check, so at least one setData must have
		// happened. The map needs an entry for every final, modified position.
		AgiDataRow newRow = rowFactory.createDataRow(m_rowKey);
		AmbryColumnInfo	ci;
		int				colIndex;

		for (int mpos=0; mpos < modifyRow.size(); mpos++ )
		{
			ci = modifyRow.elementAt(mpos);

			// The data source needs to filter out insert/modify(write/read) columns from
			// the client data source.
			if (ci.isFinal() && m_columnModified[mpos])
			{
				colIndex = mpos;	// Old index pos.
				newRow.setData(modifytoClientColumnMap[colIndex], m_row[colIndex]);
			}
		}

		return  newRow;
	}


	/**
	 * Dump on the stream
	 */
	public void dump(PrintStream out)
	{
		out.println("Dump of update row "+m_rowKey);
		for (int i=0; i< m_row.length;i++)
		{
			if ((m_columnPresent == null) || (m_columnPresent[i]))
			{
				if (m_row[i] == null)
					out.print("Col "+i+" is null");
				else
					out.print("Col "+i+"("+m_row[i].getClass().getName()+"):"+m_row[i]);
				if ((m_columnModified!=null) && (m_columnModified[i]))
					out.println(" MOD");
				else
					out.println(" ");
			}
		}
	}


	/**
	 * Method overloaded for AgiDataRow.getBandDescriptor
	 *
	 * @return The band descriptor which describes this row.
	 */
	public AgiBandDescriptor getBandDescriptor()
	{
		return  m_rowInfo;
	}


	/**
	 * Gets the modified column count from a client point of view.  This low level
	 * call will indicate if a column has been modified in the entire row.  The
	 * modifyRow indicates how columns from the client's point of view are mapped.
	 *
	 * @param modifyRow The modify entity group table column information.
	 */
	private short getModifiedClientColumnsCount(AmbryRowInfo modifyRow)
	{
		// Counts exactly the columns createModifiedClientRow copies: final and modified.
		if (m_columnModified == null)
			return 0;

		short colcount = 0;
		for (int mpos=0; mpos < modifyRow.size(); mpos++ )
		{
			AmbryColumnInfo ci = modifyRow.elementAt(mpos);

			// the data source filters out insert/read/modify columns but
			// the client will not know anything about them.
			if (ci.isFinal() && m_columnModified[mpos])
				colcount++;
		}

		return	colcount;
	}


	/**
	 * Method overloaded for AgiDataRow.getPresentColumnCount
	 *
	 * @return Number of columns that are set in this row.
	 */
	public int getPresentColumnCount()
	{
		int	count=0;

		// For example, 5 columns flagged true, false, true, false, false give 2.
		if (m_columnPresent!=null)
		{
			for (int i=0; i < m_row.length; i++)
				if (m_columnPresent[i])
					count++;
		}
		else
			count = m_row.length;
		return  count;
	}


	/**
	 * Method overloaded for AgoDataRow.getRowKey
	 *
	 * @return Row bookmark which describes a unique key for this row.
	 */
	public final String getRowKey()
	{
		return  m_rowKey;
	}


	/**
	 * Method overloaded for AgiDataRow.getRowUser
	 *
	 * @return AgUser object for updating the row.
	 */
	public final AgUser getRowUser()
	{
		return	m_user;
	}


	/**
	 * Method overloaded for AgiDataRow.hasElementAt
	 *
	 * @return True if the element is present in this row.
	 */
	public boolean hasElementAt(int pos)
	{
		if (m_columnPresent == null)
			return  true;
		// Without flags any index returns true. With flags it must lie within the row.
		return  m_columnPresent[pos];
	}

	/**
	 * Method overloaded for AgiDataRow. hasNullValues
	 *
	 * @return True if a column present in this row is null.
	 */
	public boolean hasNullValues()
	{
		for (int i=0; i < m_row.length; i++)
		{
			if ((m_columnPresent == null) || (m_columnPresent[i]))
				if (m_row[i] == null)
					return true;
		}
		return false;
	}
	/**
	 * Method overloaded for AgiDataRow.hasNullValues
	 *
	 * @return True if a column present in this row and selected by
	 * columnFilter is null.
	 */
	public boolean hasNullValues(boolean[]  columnFilter)
	{
		for (int i=0; i < m_row.length; i++)
		{
			if ((m_columnPresent == null) || (m_columnPresent[i]))
				if (columnFilter[i])
					if (m_row[i] == null)
						return true;
		}
		return false;
	}


	/**
	 * Method overloaded for AgiDataRow.isColumnPresent
	 * Determine whether or not a particular column is present
	 * in this row.
	 * @return True if the element is present in this row.
	 */
	public boolean isColumnPresent(int colid)
	{
		return  (m_columnPresent == null) ? true : m_columnPresent[colid];
	}


	/**
	 * Method overloaded for AgoDataRow.isElementModified
	 *
	 * @return True if the element has been modified.
	 */
	public boolean isElementModified(int pos)
	{
		if (m_columnModified == null)
			return false;
		return  m_columnModified[pos];
	}


	/**
	 * Method overloaded for AgoDataRow.isModified
	 *
	 * @return True if any column has been modified.
	 */
	public boolean isModified()
	{
		return  (m_columnModified!=null);
	}


	/**
	 * Merge method implementation.  This performs a wholesale data replacement on all columns
	 * that are present to the fromRow.  If a column is not marked as present, then it does not
	 * get merged into this row.
	 *
	 * @param fromRow Row from whence values will be taken to fill out this row.
	 */
	public void merge(AmbryUpdateRow fromRow)
	{
		// Only rows with present flags can be merged. Each present column goes through setData, so
		// it becomes present and modified here. Absent columns keep this row's value.
		if (fromRow.m_columnPresent == null)
			throw new	IllegalArgumentException("AmbryUpdateRow: Attempt to merge "+
																	"wrong kind of row!");

		for (int i=0; i < fromRow.m_row.length; i++)
			if (fromRow.m_columnPresent[i])
			{
				setData(i, fromRow.m_row[i]);
			}
	}


	/**
	 * Method overloaded for AgiDataRow.rowKeyMatch
	 *
	 * @return True if this row updates the same substrate row.
	 */
	public boolean rowKeyMatch(String rowKey)
	{
		// rowKey must be non-null. A null m_rowKey never matches.
		return  rowKey.equals(m_rowKey);
	}

	/**
	 * Sets a column value and marks the column as modified and present.
	 * Data that should not count as a modification is set using
	 * setDataInternal.
	 *
	 * @param pos The offset of element in row to update.
	 * @param value Value of the new element
	 */
	public void setData(int pos, Object value)
	{
		// The flags are created lazily, so the first call makes isModified true. When
		// m_columnPresent is null, the column already counts as present.
		if (m_columnModified == null)
			m_columnModified = new boolean[m_row.length];

		m_columnModified[pos] = true;
		if (m_columnPresent != null)
			m_columnPresent[pos] = true;
		m_row[pos] = value;
	}

	/**
	 * Sets a column value and marks the column as present,
	 * without marking it as modified.
	 *
	 * @param pos The offset of element in row to update.
	 * @param value Value of the new element
	 */
	public void setDataInternal(int pos, Object value)
	{
		if (m_columnPresent != null)
			m_columnPresent[pos] = true;

		m_row[pos] = value;
	}


}

// end of file
