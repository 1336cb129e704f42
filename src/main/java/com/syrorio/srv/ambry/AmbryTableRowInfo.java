package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.QSortCompare;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.srv.sqlgen.Entity;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * This class extends AmbryRowInfo to describe a row and data in a table.
 *
 */
public class AmbryTableRowInfo extends AmbryRowInfo
{
    protected String    m_dataSrcName;		//Name of owning data source
    protected String    m_tableName;
    protected String[]  m_aliases;
    protected Vector	m_expressions;
    protected Vector	m_exprMsgs;
    protected Vector	m_sec_expressions;
    protected Vector    m_exprColumns;
    protected AmbryTableRowInfo	    m_otherTable;

    /**
     * Aliases stay null until addAlias is first called. m_exprColumns and m_otherTable are not set
     * here.
     */
    protected AmbryTableRowInfo(String dataSrcName, String tableName) {
        m_dataSrcName = dataSrcName;
        m_tableName = tableName;
	m_expressions = new Vector(1);
	m_exprMsgs = new Vector(1);
	m_sec_expressions = new Vector(1);
    }

    /**
     * The first alias call builds a two-slot array with the table name at index 0. Once any alias
     * exists, the list always starts with the primary name. For table "T": addAlias("A") gives [T,
     * A], then addAlias("B") gives [T, A, B]. Duplicates are not checked.
     */
    void addAlias(String alias) {
	String newAliases[];
	if ( m_aliases == null ) {
	    newAliases = new String[2];
	    newAliases[0] = m_tableName;
	} else {
	    newAliases = new String[m_aliases.length + 1];
	    System.arraycopy(m_aliases, 0, newAliases, 0, m_aliases.length);
	}
	newAliases[ newAliases.length - 1] = alias;
	m_aliases = newAliases;
    }

    /**
     * Expressions and messages are appended together, so message n belongs to the nth element of
     * validationExpressions().
     */
    public void addExpression( String expression, String msg ) {
	m_expressions.addElement( expression );
	m_exprMsgs.addElement( msg );
    }

    public void addSecurityExpression( TreeExpression expression ) {
	m_sec_expressions.addElement( expression );
    }

    /**
     * Rewrites each name reference in place to the column ID of the matching column in this row
     * info, and returns the same expression object. Any qualifier up to the last '.' is dropped,
     * so "ds.tbl.col" is looked up as "col". Names with no match keep their old ID and are only
     * reported on stdout.
     */
    public TreeExpression adjustColumnID(String tablename, TreeExpression expr) {

        ExprName[] columns = expr.getExpressionNameRefs();
        String colname = null;
        int ix          = 0;

        if ( columns == null )
            return expr;

        for (int i=0; i < columns.length; i++) {

            ix = columns[i].getName().lastIndexOf('.');
            if (ix > -1)
		colname = columns[i].getName().substring(ix+1);
            else
                colname = columns[i].getName();

	    AmbryColumnInfo colinfo = findColumnByName(tablename, colname);
            if ( colinfo != null)
                expr.substituteExpressionColid(columns[i], colinfo.getColumnID());
            else
                System.out.println("AmbryTableRowInfo::adjustColumnID no column found for tbl:" + tablename + " col:" + colname);
        }
        return expr;
    }
	
    /**
     * Orders by data source name, then by table name. Both names must be non-null, and other must
     * be an AmbryTableRowInfo or the cast throws.
     */
    public int compare(QSortCompare other, Object userData) {
	AmbryTableRowInfo t1 = this;
	AmbryTableRowInfo t2 = (AmbryTableRowInfo) other;
	int rc = t1.m_dataSrcName.compareTo(t2.m_dataSrcName);
	if (rc < 0 || rc > 0) {
	    return rc;
	}
	return t1.m_tableName.compareTo(t2.m_tableName);
    }
	
    public void dump(PrintStream out) {
	out.println("AmbryTableRowInfo for " + m_dataSrcName +
	    ":" + m_tableName);
	if ( m_aliases != null ) {
	    out.print( "(Aliases:" );
	    for (int i = 0; i < m_aliases.length; i++) {
		out.print(" " + m_aliases[i]);
	    }
	    out.println(")");
	}
	if (m_otherTable != null) {
	    out.println("Associated with table " + m_otherTable.m_dataSrcName +
		":" + m_otherTable.m_tableName);
	}
	if ( m_sec_expressions != null ) {

	    TreeExpression ex;

	    out.println("Security expressions:");
	    for (int i = 0; i < m_sec_expressions.size(); i++) {
		ex = (TreeExpression)m_sec_expressions.elementAt(i);
		out.println(ex.expressionToSyntax());
	    }
	}
	super.dump(out);
    }

    /**
     * Searches the table for a column with the specified name
     *
     * @param    tableName     The name of the table to search
     * @param    columnName    The name to search for
     * @return   the matching AmbryColumnInfo, or null if none is found.
     */
    public AmbryColumnInfo findColumnByName(String tableName, String columnName) {

	String dataSrcName = m_dataSrcName;

	// If the table name is qualified, everything before the last '.'
	// is taken as the data source name.
	int idx = tableName.lastIndexOf(".");
	// A qualified name is split at the last '.', so "a.b.c" becomes data source "a.b" and table
	// "c". An unqualified name uses this row's own data source.
	if (idx!=-1) {
	    dataSrcName = tableName.substring(0, idx);
	    tableName = tableName.substring(idx+1);	
	}
	
	for (int i=0; i<m_fields.size(); i++) {
	    AmbryColumnInfo columnInfo = (AmbryColumnInfo)m_fields.elementAt(i);
	    if ( columnInfo.nameIs(dataSrcName, tableName, columnName) )
		return columnInfo;
	}
	return null;
    }
    
    /**
     * Gets the datbase-native properties for this table.  This is used to pass
     * native datbase property values into generated Entities.
     *
     * @return a MetaData object
     */
    protected MetaData getDBProperties(){
	// Hook for subclasses. This class supplies no native properties.
	return null;
    }

    /**
     * Gets the datbase-native tablename for this table.
     *
     * @return a string representing the name of the table
     */
    public String getDBTableName() {
	// Falls back to m_tableName when no unnormalized name is available.
	String name = getUnnormalizedTableName();
	if (name == null) {
	    name = m_tableName;
	}
	return name;
    }

    public String getDataSrcName() {
	return m_dataSrcName;
    }

    /**
     * return the rowinfo for the other table in a 2-table object
     */
    public AmbryTableRowInfo getOtherTable() {
        return m_otherTable;
    }

    public String getPrimaryTableName() {
	return m_tableName;
    }

    public Entity getSqlEntity(boolean separateQuery, String queryString)
    {
	Debug.startFunc("AmbryTableRowInfo::getSqlEntity");

	// vars[i] matches the field at position i. pkeys and fkeys hold column IDs, not positions, in
	// field order.
	NamedVariable[] vars = new NamedVariable[m_fields.size()];
	Vector pkeyVec = new Vector(1);
	Vector fkeyVec = new Vector(1);
	for (int i = 0; i < m_fields.size(); i++) {
	    AmbryColumnInfo columnInfo =
		(AmbryColumnInfo) m_fields.elementAt(i);
	    if (columnInfo.isPrimaryKey()) {
		pkeyVec.addElement(new Integer(columnInfo.getColumnID()));
	    }
	    if (columnInfo.isForeignKey()) {
		fkeyVec.addElement(new Integer(columnInfo.getColumnID()));
	    }
	    vars[i] = columnInfo.getNamedVariable();
	}

	int[] pkeys = new int[pkeyVec.size()];
	for (int i = 0; i < pkeys.length; i++) {
	    pkeys[i] = ((Integer) pkeyVec.elementAt(i)).intValue();
	}
	int[] fkeys = new int[fkeyVec.size()];
	for (int i = 0; i < fkeys.length; i++) {
	    fkeys[i] = ((Integer) fkeyVec.elementAt(i)).intValue();
	}

	TreeExpression secs[] = new TreeExpression[ m_sec_expressions.size() ];
	// adjustColumnID mutates the stored expressions, so every call re-resolves their column IDs
	// against this table before they reach the Entity.
	for (int i = 0; i < m_sec_expressions.size(); i++) {
	    secs[i] = (TreeExpression) m_sec_expressions.elementAt(i);
            secs[i] = adjustColumnID( m_tableName, secs[i] );
	}

	Entity sqlEntity = Entity.init( m_tableName, m_dataSrcName,
	    separateQuery, secs,
	    vars, pkeys, fkeys, m_aliases,
	    this, queryString, getUnnormalizedTableName(), getDBProperties() );
	Debug.endFunc("AmbryTableRowInfo::getSqlEntity");
	return sqlEntity;
    }

    /**
     * Gets the name of the table described by this table row info.
     *
     * @return a string containing the table name for this table row info
     */
    public String getTableName() {
	return m_tableName;
    }

    /**
     * Gets the unnormalized name of the table described by this table row info.
     * This implementation returns null.
     *
     * @return a string containing the table name for this table row info
     */
    protected String getUnnormalizedTableName() {
	return null;
    }

    public boolean isCachedInfoValid() {
	return true;
    }
    
    /**
     * The data source must match exactly. The table name may match the primary name or any alias,
     * compared case-sensitively.
     */
    public boolean tableNameMatch(String dataSrcName, String tableName) {
	if (m_dataSrcName.equals(dataSrcName)) {
	    if (m_tableName.equals(tableName)) {
		return true;
	    }
	    if (m_aliases != null) {
		for( int j = 0; j < m_aliases.length; j++ ) {
		    if( m_aliases[j].equals( tableName ) ) {
			return true;
		    }
		}
	    }
	}
	return false;
    }

    public Enumeration validationExpressions() {
	return m_expressions.elements();
    }
    
    /**
     * Returns null past the end. A negative n throws.
     */
    public String validationMessage(int n) {
	if (n >= m_exprMsgs.size()) {
	    return null;
	} else {
	    return (String) m_exprMsgs.elementAt(n);
	}
    }
}
