package com.syrorio.shr.ejb2.sql;

import com.syrorio.rt.util.MetaData;

/**
 * Per-column settings read once from MetaData; the SQL type and type name are filled in later by
 * AgoRowInfo.setup from database metadata.
 */
public class AgoFieldInfo
{
	private final String m_columnName;  // The real column name
	/**
	 * Stays -1 until setup assigns the type reported by the database.
	 */
	private       int    m_sqlType = -1;// The real SQL type
	private final int    m_alternateCol; // ALT col that this is for.
	private final boolean m_isAlternate; // true if this is an alternate column
	private final boolean m_pk;          // Part of primary key
	private final boolean m_autoIncrement;
	private 	  String m_typeName;
	private		  String m_autoIncSeqName;
	private       String m_sequenceTableName;
	private final boolean m_deltaType;

	/**
	 * Creates a new <code>AgoFieldInfo</code> instance.
	 *
	 * @param fieldMeta the <code>MetaData</code> describing the field
	 */
	public AgoFieldInfo(MetaData fieldMeta)
	{
		m_columnName   = fieldMeta.getStringValue("columnName", null);
		// -1 means the column has no alternate; callers test for a value of zero or more.
		m_alternateCol = fieldMeta.getIntValue("AlternateColumn", -1);
		m_isAlternate  = fieldMeta.getBooleanValue("IsAlternateColumn", false);
		m_pk           = fieldMeta.getBooleanValue("EJBPartOfPrimaryKey", false);
		m_deltaType    = fieldMeta.getBooleanValue("EJBDeltaType", false) ;
		m_autoIncrement = fieldMeta.getBooleanValue("AutoIncrement", false);

		// Sequence settings are read only for auto-increment columns and stay null otherwise.
		if (m_autoIncrement)
		{
			m_sequenceTableName =  fieldMeta.getStringValue("_Table", null);
			m_autoIncSeqName = fieldMeta.getStringValue("AutoIncrSeqName", null);
		}
	}

	/**
	 * Return the alternate column
	 *
	 * @return an <code>int</code> value
	 */
	public final int alternateColumn()
	{
		return m_alternateCol;
	}

	/**
	 * Dump the field. mostly for testing, no debug level
	 *
	 */
	public void dump()
	{
		// Prints to standard output on every call, with no debug check; the type name and sequence
		// table name are not printed.
		System.out.println("Field dump: ");
		System.out.println( "  Column name:      " + m_columnName);
		System.out.println( "  SQL type:         " + m_sqlType);
		System.out.println( "  part of PK:       " + m_pk);
		System.out.println( "  alternate:        " + m_alternateCol);
		System.out.println( "  alternate?        " + m_isAlternate);
		System.out.println( "  auto-increment?   " + m_autoIncrement);
		System.out.println( "  sequence name:    " + m_autoIncSeqName);
	}

	/**
	 * Get method for column name
	 *
	 * @return a <code>String</code> value
	 */
	public final String getColumnName()
	{
		return m_columnName;
	}

	/**
	 * Get the SQL type for the column
	 *
	 * @return an <code>int</code> value
	 */
	public final int getColumnSQLType()
	{
		return m_sqlType;
	}

	/**
	 * Get the database type name for the column
	 *
	 * @return a <code>String</code> value
	 */
	public final String getColumnTypeName()
    {
    	return m_typeName;
    }

	/**
	 * Package-private: only code in this package reads the sequence settings.
	 */
	final String getSequenceName()
	{
		return m_autoIncSeqName;
	}

	final String getSequenceTableName()
	{
		return m_sequenceTableName;
	}

        // Returns true if this column is the autoincrement alternate to the
        // real column.
	public final boolean isAlternate()
	{
		return m_isAlternate;
	}

	/**
	 * Returns true if the column is auto-increment
	 *
	 * @return a <code>boolean</code> value
	 */
	public final boolean isAutoIncrement()
	{
		return m_autoIncrement;
	}

    public final boolean isDeltaType()
    {
    	return m_deltaType;
    }

	public final boolean isPrimaryKey()
	{
		return m_pk;
	}

	/**
	 * Sets the columnSQLType
	 *
	 * @param columnSQLType The columnSQLType to set
	 */
    final void setColumnSQLType(int columnSQLType)
	{
    	m_sqlType = columnSQLType;
	}

	/**
	 * Called only during setup; holds null before that.
	 */
	final void setColumnTypeName( String name )
	{
		m_typeName = name;
	}
}
