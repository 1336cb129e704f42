package com.syrorio.shr.ejb2.sql;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.api.AgiEJBSqlHandler;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Column layout of one table, built from MetaData; SQL types stay unset until setup has read the
 * database metadata.
 */
public class AgoRowInfo implements AgiEntityRowInfo
{

	private final AgoFieldInfo[] m_fieldInfo;
	private final String m_tableName;
	private final int[] m_primaryKeys;
    private final int m_nFields;

	/**
	 * Creates the row information from the table meta data.
	 *
	 * @param tableMeta a <code>MetaData</code> value describing the table
	 */
	public AgoRowInfo( MetaData tableMeta)
	{
		MetaData fieldMeta;
		int pos;

		// Key columns as positions into the row, in the order the metadata lists them.
		m_primaryKeys = tableMeta.getIntArrayValue( "EJBPKeyColumns");
		m_tableName = tableMeta.getStringValue( "Name");
		m_nFields = tableMeta.getIntValue( "Size", -1);
        // A missing Size reads as -1 and is rejected here, with no message; zero columns are
        // allowed.
        if( m_nFields < 0 )
        	throw new IllegalStateException();
		m_fieldInfo = new AgoFieldInfo[ m_nFields];

		// Each child goes to the slot named by its Index. A missing Index (-1) or one of Size or
		// more throws ArrayIndexOutOfBoundsException, a repeated Index overwrites the earlier
		// child, and an unfilled slot stays null.
		for ( fieldMeta = tableMeta.getFirstChild(); fieldMeta != null; fieldMeta = fieldMeta.getNextMetaData() )
		{
			pos = fieldMeta.getIntValue( "Index", -1);
            m_fieldInfo[ pos] = new AgoFieldInfo( fieldMeta);
		}
	}

    /**
     * accessor used usually at runtime to get runtime metadata
     *
     * @param column an <code>int</code> value
     * @return an <code>int</code> value
     */
	public int alternateColumn(int column)
	{
		return m_fieldInfo[column].alternateColumn();
	}

    /**
     * return true if the given column is used for some non-primary purpose
     *
     * @param column an <code>int</code> value
     * @return a <code>boolean</code> value representing column
     */
	public boolean columnIsAlternate(int column)
	{
		return m_fieldInfo[column].isAlternate();
	}

    /**
     * Returns true if the given column is auto-increment
     *
     * @param column column through interface, index 0
     * @return true if the column is auto-increment
     */
	public boolean columnIsAutoIncrement(int column)
	{
		return m_fieldInfo[column].isAutoIncrement();
	}

    /**
     * Returns true if the given column is updated as a delta.
     *
     * @param column column through interface, index 0
     * @return true if the column is a delta type
     */
	public boolean columnIsDeltaType(int column)
	{
		return m_fieldInfo[column].isDeltaType();
	}
	
	/**
	 * accessor for that isPrimaryKey value
	 *
	 * @param column an <code>int</code> value
	 * @return a <code>boolean</code>value
	 */
	 public boolean columnIsPrimaryKey(int column)
	 {
		 return m_fieldInfo[column].isPrimaryKey();
	 }

    /**
     * Returns the number of columns in the row described by this object.
     *
     * @return an <code>int</code> value
     */
    public int getColumnCount()
    {
        return m_nFields;
    }

    /**
     * Returns the name of the column in the row described by the RowInfo.
     *
     * @param column column through interface, index 0
     * @return the column name
     */
	public String getColumnName(int column)
	{
		return m_fieldInfo[column].getColumnName();
	}

    /**
     * Returns the field SQL type of the given column, as defined in
     * java.sql.Types.
     *
     * @param column column number through interface, index 0
     * @return an <code>int</code> value
     */
	public int getColumnSQLType(int column)
	{
		return m_fieldInfo[column].getColumnSQLType();
	}

	/**
	 * Returns the database type name of the given column.
	 *
	 * @param column an <code>int</code> value
	 * @return a <code>String</code> value
	 */
	public String getColumnTypeName(int column)
    {
    	return m_fieldInfo[column].getColumnTypeName();
    }

    /**
     * Returns the auto-increment sequence name of the given column.
     *
     * @param column an <code>int</code> value
     * @return a <code>String</code> value
     */
    public String getSequenceName(int column)
    {
        return m_fieldInfo[column].getSequenceName();
    }


    /**
     * Gets the name of the table described by the RowInfo.
     *
     * @return table name of the row described
     */
	public String getTableName()
	{
		return m_tableName;
	}

    /**
     * gets the column indexes of PrimaryKey.
     *
     * @return an array of ints, indexes to primary key values
     */
    public int[] primaryKeyColumns()
    {
        // Callers share this one array, so a write to it changes the key columns for every later
        // caller.
        return m_primaryKeys;  // will this mutate the value.  Will user mutate the value?  Should use clone here?
    }

    /**
     * Sets up internal data values for row data types based on the
     * database meta data of the table.
     *
     * @param sqlHandler the <code>AgiEJBSqlHandler</code> used to get a connection
     * @exception SQLException if an error occurs
     */
    public void setup( AgiEJBSqlHandler sqlHandler) throws SQLException
    {
		int size;
		String columnName;
		int sqlType;
		String typeName;
		DatabaseMetaData dmd;
		ResultSet rs     = null;
		Connection curConn = null;
		// Keyed by the exact metadata column name; when two fields share a name, only the later
		// one can receive a type.
		HashMap fields = new HashMap();
		StringBuffer columnnames = new StringBuffer();
		String appendix = "";
		
                size = m_nFields;
                for ( int i = 0; i < size; i++)
                {
                	columnName = m_fieldInfo[i].getColumnName();
                	fields.put(columnName, m_fieldInfo[i]);
                }
                
                try
                {
                	curConn = sqlHandler.getConnection();
 			dmd = curConn.getMetaData();
                	// Catalog and schema are not narrowed, and JDBC treats the table name as a
                	// pattern, so same-named tables in other schemas also report columns here.
                	rs  = dmd.getColumns(null, null, m_tableName, null);
				
                	while ( rs.next() ) 
                	{
					// Matching is an exact, case-sensitive string compare, so a name reported in a
					// different case counts as missing.
					columnName = rs.getString( "COLUMN_NAME");
					sqlType    = rs.getShort( "DATA_TYPE");
					typeName   = rs.getString( "TYPE_NAME");

					// A FLOAT reported as OTHER is treated as DOUBLE, which
					// resetColumnToJavaDefault and binding recognise.
					if ( sqlType == Types.OTHER && typeName.equals("FLOAT"))
						sqlType = Types.DOUBLE;
					
					// Removing entries leaves only the fields the database did not report;
					// database columns absent from the metadata are ignored.
					AgoFieldInfo fieldInfo = (AgoFieldInfo)fields.remove( columnName);
					
					if(fieldInfo != null)
					{
						fieldInfo.setColumnSQLType(sqlType);
						fieldInfo.setColumnTypeName(typeName);
					}
                	}
                }
                finally
                {
                	// Closed on success and on failure, before the missing-column check.
                	if(rs != null)
                	{
                		rs.close();
                	}
                	if ( curConn != null )
                	{
                		curConn.close();
                	}
                }

                // Any field left over fails setup, with the names joined by ", ", e.g. "A, B", in
                // HashMap order.
                if ( fields.size() != 0 )
                {
                	Iterator keys = fields.keySet().iterator();
                	while(keys.hasNext())
                	{
                		String name = (String)keys.next();
						columnnames.append(appendix );
						columnnames.append(name);
						appendix = ", ";
						if(AgoEJB2Debug.isDebug())
						{
							System.out.println("Table (" + m_tableName + ") - doesn't have column: " + name);
						}
					}
                	Util.throwSQLException(EJB2SQLRsrc.ERR_MISSING_COLUMN, columnnames.toString(), m_tableName );
                }
    }
}
