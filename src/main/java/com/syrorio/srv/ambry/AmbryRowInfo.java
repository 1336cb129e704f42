/*
 * Describes the columns of a result row as an ordered list of AmbryColumnInfo, where a column's
 * position is its index into AmbryResultRow values. Columns are added once each, and a running
 * count of final columns sizes the array that getFinalColumnIDs returns. Lookups match columns by
 * data source, table and column name, and dotted names are split on their last dots to get those
 * parts. filterColumns builds a narrower descriptor that holds the same column objects.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.QSortCompare;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.sqlgen.SqlUnit;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

public class AmbryRowInfo implements QSortCompare, GetNamedVar, AgiBandDescriptor {

	/**
	 * Ordered AmbryColumnInfo entries; index i describes value i of a result row.
	 */
	protected Vector m_fields;
	/**
	 * Must equal the number of columns for which isFinal is true, because getFinalColumnIDs sizes
	 * its array from it.
	 */
	protected int    m_finalColumnCount = 0;

	// ------------------------------------------------------------------------
	public AmbryRowInfo() {
		m_fields = new Vector(5);
	}

	/**
	 * Rejects only the very same instance (reference equality), so a different object with the
	 * same names is still appended.
	 */
	public boolean addColumn(AmbryColumnInfo columnInfo) {

		for (int i = 0; i < m_fields.size(); i++) {
			if (m_fields.elementAt(i) == columnInfo) return false;
		}

		m_fields.addElement(columnInfo);
        if (columnInfo.isFinal())
            m_finalColumnCount++;
		return true;
	}

	public boolean addColumn(	
		String dataSrcName,
		String tableName,
		String columnName,
		String DBColumnName,
		String qualName,
		String displayName,
		int columnID,
		int columnType,
		int columnWidth,
		boolean primaryKey,
		boolean foreignKey,
		boolean intermediateResult,
		boolean readOnly,
		boolean required,
		boolean autoinc,
		String insertExpr,
		String updateExpr ) 
	{
		
		boolean added = false;
		// Rejects duplicates by data source, table and column name; in this form the final count
		// follows the intermediateResult flag.
		AmbryColumnInfo columnInfo = findColumnByName(dataSrcName,tableName,columnName);

		if (columnInfo == null) {
			columnInfo = new AmbryColumnInfo(	
				dataSrcName,
				tableName,
				columnName,
				DBColumnName,
				qualName,
				displayName,
				columnID,
				columnType,
				columnWidth,
				primaryKey,
				foreignKey,
				intermediateResult,
				readOnly,
				required,
				autoinc,
				insertExpr,
				updateExpr    );

			m_fields.addElement(columnInfo);
			added = true;
            if (!intermediateResult)
                m_finalColumnCount++;
		}

		return added;
	}

	// ------------------------------------------------------------------------
	public Enumeration allColumns() {
		return m_fields.elements();
	}

	// ------------------------------------------------------------------------
	public Enumeration allColumnsForTable(String dataSrcName, String tableName) {
		return new ColumnEnumeration(m_fields, dataSrcName, tableName);
	}

	// ------------------------------------------------------------------------
	public boolean canQueryColumn(int index) {
		AmbryColumnInfo ci = (AmbryColumnInfo) m_fields.elementAt(index);
		return ci.isSelectable();
	}

	public int compare(QSortCompare o2, Object userdata) {
		return 0;
	}

	// ------------------------------------------------------------------------
	public void dump(PrintStream out) {
		for (int i = 0; i < m_fields.size(); i++) {
			AmbryColumnInfo columnInfo = (AmbryColumnInfo) m_fields.elementAt(i);
			columnInfo.dump(out);
		}
	}

	// ------------------------------------------------------------------------
	public AmbryColumnInfo elementAt(int colIdx) {
		return (AmbryColumnInfo) m_fields.elementAt(colIdx);
	}

    // ------------------------------------------------------------------------
    public AmbryRowInfo filterColumns(int[] rsColIds) {
        // The new descriptor holds the same column objects, not copies, and counts its final
        // columns again for the subset.
        AmbryRowInfo rowInfo = new AmbryRowInfo();
        AmbryColumnInfo columnInfo;
        for (int i = 0; i < rsColIds.length; i++) {
			columnInfo = (AmbryColumnInfo) m_fields.elementAt(rsColIds[i]);
            rowInfo.m_fields.addElement(columnInfo);
            if (columnInfo.isFinal())
                rowInfo.m_finalColumnCount++;
        }
        return rowInfo;
    }

	// ------------------------------------------------------------------------
	public AmbryColumnInfo findColumnByName(String tableName, String columnName) {
		// Splits on the last dot, so "db.sales.orders" means data source "db.sales" and table
		// "orders"; a table name with no dot finds nothing.
		int idx = tableName.lastIndexOf(".");
		if (idx == -1) {
			return null;
		}
		return findColumnByName(tableName.substring(0,idx), tableName.substring(idx+1), columnName);
	}

	// ------------------------------------------------------------------------
	public AmbryColumnInfo findColumnByName(String dataSrcName, String tableName, String columnName) {
		for (int i = 0; i < m_fields.size(); i++) {
			AmbryColumnInfo columnInfo = (AmbryColumnInfo) m_fields.elementAt(i);
			if (columnInfo.nameIs(dataSrcName, tableName, columnName)) return columnInfo;
		}
		return null;
	}

	public String getBandName() {
		return null;
	}

	// ------------------------------------------------------------------------
	public int getColumnCount() {
		return m_fields.size();
	}

	// ------------------------------------------------------------------------
	public String getColumnName(int index) {
		AmbryColumnInfo ci = (AmbryColumnInfo) m_fields.elementAt(index);
		String displayName = ci.getDisplayName();
		if (displayName != null) {
			return displayName;
		}
		// String.valueOf turns a null table name into "null" rather than throwing.
		return new StringBuffer(String.valueOf(ci.getTableName())).append(".").append(ci.getColumnName()).toString();
	}

	// ========================================================================
	public String[] getColumnNames() {
		String[] names = new String[m_fields.size()];
		for (int i = 0; i < names.length; i++) {
			AmbryColumnInfo ci = (AmbryColumnInfo) m_fields.elementAt(i);
			names[i] = ci.getColumnName();
		}
		return names;
	}

	// ------------------------------------------------------------------------
	public char getColumnType(int index) {
		AmbryColumnInfo ci = (AmbryColumnInfo) m_fields.elementAt(index);
		return ci.getNamedVariable().getType();
	}

	// ------------------------------------------------------------------------
	public int getColumnType(String tableName, String columnName) {
		AmbryColumnInfo ci;
		if ((ci = findColumnByName(tableName, columnName)) == null) {
			// Zero means that no column matches.
			return 0;
		}
		return ci.getColumnType();
	}

	// ========================================================================
	public int[] getColumnTypes() {
		int[] types = new int[m_fields.size()];
		for (int i = 0; i < types.length; i++) {
			AmbryColumnInfo ci = (AmbryColumnInfo) m_fields.elementAt(i);
			types[i] = ci.getColumnType();
		}
		return types;
	}

    // ========================================================================
    /**
     * Used to return the IDs of the columns that are final.
     */
    public int[] getFinalColumnIDs() {
        // The array length is the final-column count. Slots are filled in order from the final
        // columns, in column position order.
        int[] ids = new int[m_finalColumnCount];
        // Holds column IDs from getColumnID, not positions in this list.
        int j = 0;
        for (int i = 0; i < m_fields.size(); i++) {
            AmbryColumnInfo ci = (AmbryColumnInfo) m_fields.elementAt(i);
            if (ci.isFinal())
                ids[j++] = ci.getColumnID();
        }
        return ids;
    }

	// ------------------------------------------------------------------------
	public NamedVariable getNamedVar(String name, Object ob) {
		AmbryColumnInfo columnInfo = null;
		// A name with no dot cannot name a column.
		int idx = name.lastIndexOf(".");
		if (idx == -1) {
			return null;
		}
		String columnName = name.substring(idx+1);  // name is in format <table>.<column> or <database>.<table>.<column>
		String tableName = name.substring(0,idx);
		// Example: "x.y.t.c" gives column "c", data source "x.y" and table "t"; "t.c" passes table
		// "t" to the two-argument lookup, which needs a dot in its table part.
		idx = tableName.lastIndexOf(".");
		if (idx != -1) {
			String dataSrcName = tableName.substring(0,idx);  // name is in format <table>.<column> or <database>.<table>.<column>
			tableName = tableName.substring(idx+1);
			columnInfo = findColumnByName(dataSrcName, tableName, columnName);
		} else {
			columnInfo = findColumnByName(tableName, columnName);
		}
		if (columnInfo == null) {
			return null;
		}
		return columnInfo.getNamedVariable();
	}

	// ------------------------------------------------------------------------
	public int getOrdinal(NamedVariable nv) {
		return -1;
	}

	// ========================================================================
	public String getPrimaryTableName() {
		return null;
	}

	// ------------------------------------------------------------------------
	public boolean hasColumn(String tableName, String columnName) {
		if (findColumnByName(tableName, columnName) != null) {
			return true;
		}
		return false;
	}

	// ========================================================================
	public boolean isFullTextSearchTable(String tableName) {
		return true;  // default to true
	}

	// ========================================================================
	public AmbryResult makeResult(	AmbryResult prevResult, AgiSession ap, SqlUnit sqlUnit, AmbryRowInfo selectRowInfo, AmbryRowInfo clientRowInfo, int bufferRows ) {
		return null;
	}

	// ------------------------------------------------------------------------
	public int size() {
		// Same value as getColumnCount.
		return m_fields.size();
	}

}
