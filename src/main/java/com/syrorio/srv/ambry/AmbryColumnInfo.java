/*
 * Describes one column of a data source: its table and column names, SQL type and width, key and
 * access flags, default insert and update expressions and display name. Each constructor also
 * builds a NamedVariable named table.column that carries the column ID, the Java type mapped from
 * the SQL type, the database column name and the qualified name. The column ID, database name and
 * qualified name are later read back through that variable rather than from fields. The copy
 * constructor takes the other column's fields and its variable's database name, band and qualified
 * name, but uses a new column ID.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.sqlgen.SqlVar;

import java.io.PrintStream;
import java.sql.Types;

/**
 * After construction only the primary-key and selectable flags can change, through setPrimaryKey
 * and setSelectable.
 */
public class AmbryColumnInfo	
{
    private String      m_dataSrcName;      // Name of (internal composite) DataSource
    private String      m_tableName;        // Name of Database Table column resides in 
    private String      m_columnName;       // Name of column within Table
	private int         m_columnType;		// Java.SQL types
    /**
     * Width as passed in; it plays no part in building the NamedVariable.
     */
    private int         m_columnWidth;      

    private boolean    	m_primaryKey;		// is column part of Primary Key?
    private boolean		m_foreignKey;         
    private boolean		m_final;            // TRUE is part of data source, FALSE if private internal
    private boolean 	m_readOnly;		
    private boolean     m_required;
    private boolean		m_autoinc;        

    private boolean     m_baseautoinc;
    private boolean     m_selectable;        // is column selectable

    private String     	m_defaultInsertExpr;	
    private String     	m_defaultUpdateExpr;	
    private NamedVariable m_nv;             // NamedVariable for this column
    private String      m_displayName;      // Display (Client) Name
	
    //
    // Clone
    //
    public AmbryColumnInfo(AmbryColumnInfo  columnInfo, int columnID)
    {
        // columnInfo and its NamedVariable must be non-null, since both are read here. Selectable
        // is copied rather than recomputed from the type, so a setSelectable change on the source
        // carries over to the copy.
        m_dataSrcName =     columnInfo.m_dataSrcName;
        m_tableName =       columnInfo.m_tableName;
        m_columnName =      columnInfo.m_columnName;
        m_columnType =      columnInfo.m_columnType;
        m_columnWidth =     columnInfo.m_columnWidth;
        m_primaryKey =      columnInfo.m_primaryKey;
        m_foreignKey =      columnInfo.m_foreignKey;
        m_final =           columnInfo.m_final;
        m_readOnly =        columnInfo.m_readOnly;
        m_required =        columnInfo.m_required;
        m_autoinc =         columnInfo.m_autoinc;
        m_selectable =      columnInfo.m_selectable;
        m_defaultInsertExpr = columnInfo.m_defaultInsertExpr;
        m_defaultUpdateExpr = columnInfo.m_defaultUpdateExpr;
        m_displayName =     columnInfo.m_displayName;

        // Long character columns get flag 0x20
        int flags = 0;
        // Only the long character types get this flag; LONGVARBINARY and BLOB do not, although the
        // full constructor makes all four unselectable.
        if (m_columnType == Types.LONGVARCHAR || m_columnType == Types.CLOB)
        {
            flags |= 0x20;
        }

        // The new variable gets columnID instead of the source's ID. Its database name, band and
        // qualified name come from the source's variable, and its table.column name is the same as
        // the source's.
        m_nv = NamedVariable.fromData(m_tableName + "." + m_columnName,
            SQLInfo.getJavaTypeForSQLType(m_columnType), columnID, null,
            SqlVar.init(m_final), flags, columnInfo.m_nv.getDBName(),
            columnInfo.m_nv.getBand(), columnInfo.m_nv.getQualName());
    }

    /**
     * intermediateResult is stored inverted as m_final, so an intermediate-result column is not
     * final. insertExpr and updateExpr may be null, which dump treats as absent.
     */
    public AmbryColumnInfo(String dataSrcName, String tableName,
        String columnName, String dbColumnName, String qualName, String displayName,
        int columnID, int columnType, int width, boolean primaryKey,
        boolean foreignKey, boolean intermediateResult, boolean readOnly,
        boolean required, boolean autoinc, String insertExpr, String updateExpr)
    {
        m_dataSrcName =     dataSrcName;
        m_tableName =       tableName;
        m_columnName =      columnName;
        m_columnType =      columnType;
        m_columnWidth =     width;
        m_primaryKey =      primaryKey;
        m_foreignKey =      foreignKey;
        m_final =           !intermediateResult;
        m_readOnly =        readOnly;
        m_required =        required;
        m_autoinc =         autoinc;
        m_selectable =      true;
        m_defaultInsertExpr = insertExpr;
        m_defaultUpdateExpr = updateExpr;
        m_displayName = displayName;

        // Long character columns get flag 0x20
        int flags = 0;
        if (m_columnType == Types.LONGVARCHAR || m_columnType == Types.CLOB)
            flags |= 0x20;

        // The band is left null here, unlike in the copy constructor; a null dbColumnName makes
        // getDBColumnName fall back to columnName.
        m_nv = NamedVariable.fromData(m_tableName + "." + columnName,
            SQLInfo.getJavaTypeForSQLType(m_columnType), columnID, null, SqlVar.init(m_final), flags,
                     dbColumnName, null, qualName);

        // Selectability is decided by type and overrides the true set above: a BLOB column ends up
        // with m_selectable false, while an INTEGER column stays true.
        switch (m_columnType)
        {
            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
            case Types.BLOB:
            case Types.CLOB:
                m_selectable = false;
                break;
            default:
                m_selectable = true;
        }
    }

    /**
     * The flag list is printed only when at least one flag is set, and selectability is never
     * shown; the Insert and Update lines appear only for non-null expressions.
     */
    public void dump(PrintStream out)
    {
        out.println("  ColumnInfo for " + m_dataSrcName + ":" + m_nv.getName() + " (ColNo " + m_nv.getColid() + ")");
        out.println("  (Qualified Name is " + m_nv.getQualName() + " )");

        out.print("    Type: " + SQLInfo.getSQLTypeString(m_columnType));

        if (m_primaryKey || m_foreignKey || m_final || m_readOnly || m_required || m_autoinc)
        {
            out.print("   ");
            if (m_primaryKey)	out.print(" PrimaryKey");
            if (m_foreignKey)	out.print(" ForeignKey");
            if (m_final)		out.print(" Final");
            if (m_readOnly)		out.print(" ReadOnly");
            if (m_required)		out.print(" Required");
            if (m_autoinc)		out.print(" AutoInc");
        }

        out.println(" ");

        if (m_defaultInsertExpr != null)
            out.println("Insert: " + m_defaultInsertExpr);
        if (m_defaultUpdateExpr != null)
            out.println("Update: " + m_defaultUpdateExpr);
    }


    // Accessors

    public final int getColumnID()
    {
        // Read from the NamedVariable, so after the copy constructor this is the new ID, not the
        // source's.
        return m_nv.getColid(); 
    }

	public final String getColumnName()
    {
    	return m_columnName; 
    }
	
    public final int getColumnType()
    {
        return m_columnType; 
    }

    public final int getColumnWidth()
    {
    	return m_columnWidth; 
    }

	public final String getDBColumnName()
    {
        String dbName = m_nv.getDBName();  // may be null
        // Falls back to the logical name when no database name was given: with dbColumnName null
        // and columnName "Price", this returns "Price".
        return (dbName != null) ? dbName : m_columnName;  
    }

    public final String getDataSrcName()
    {
        return m_dataSrcName; 
    }

	public final String getDisplayName()
    {
		return m_displayName;
    }

	public final String getInsertExpr()
    {
    	return m_defaultInsertExpr; 
    }

	public final NamedVariable getNamedVariable()
	{
		return m_nv;
	}

    //
    // The type code 1234567 is reported as Types.CHAR
    //
	public final int getNormalizedColumnType()
    {
        // Every other code, including ones outside java.sql.Types, is returned unchanged.
        if (m_columnType == 1234567)
            return Types.CHAR;
		return(m_columnType); 
    }
	
	public final String getQualName()
  	{
  		return m_nv.getQualName(); 
	}

	public final String	getTableName()
	{
		return m_tableName; 
	}
	
	public final String getUpdateExpr()
	{
		return m_defaultUpdateExpr; 
	}
	
    // Flags
	
    public final boolean isAutoinc()
    {
        return m_autoinc;
    }

	public final boolean isFinal()
    {
    	return m_final;
    }

	public final boolean isForeignKey()
    {
    	return m_foreignKey;
    }

	public final boolean isPrimaryKey()
    {
    	return m_primaryKey;
    }

	public final boolean isReadOnly()
    {
    	return m_readOnly;
    }

	public final boolean isRequired()
    {
    	return m_required;
    }

	public final boolean isSelectable()
	{
		return m_selectable;
	}


    // Test column name

    public final boolean nameIs(String dsName, String tblName, String colName)
    {
        // Each argument must be non-null, since equals is called on it; the match is
        // case-sensitive, and a null field simply fails to match.
        return dsName.equals(m_dataSrcName) && tblName.equals(m_tableName) && colName.equals(m_columnName);
    }

    public void setPrimaryKey(boolean primaryKey)
    {
        m_primaryKey = primaryKey;
    }

	/**
	 * Overrides, in either direction, the type-based value the full constructor chose.
	 */
	public final void setSelectable(boolean flag)
	{
		m_selectable = flag;
	}

}
