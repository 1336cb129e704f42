/*
 * Builds row and column descriptions for one table of a webbase from that webbase's schema
 * metadata, resolving an optional "source.table" prefix to a different webbase at construction.
 * addColumn reads a column's metadata (database name, SQL type, width, key and required flags,
 * default expression) and turns it into a qualified column name before passing it to the base
 * class. Other methods read the same table metadata for primary keys, read-only state and
 * full-text search, or attach row-level security expressions whose referenced columns are added as
 * intermediate results. The schema change count captured at construction lets callers tell whether
 * this cached description is stale.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.SubMetaDataEnumeration;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.fulltextsearch.FullTextSearch;
import com.syrorio.srv.fulltextsearch.FullTextSearchException;
import com.syrorio.srv.sqlgen.SqlUnit;

import java.io.PrintStream;
import java.util.Enumeration;

public class AmbryWebbaseRowInfo extends AmbryTableRowInfo
{
    protected AmbryWebbase m_webbase;

    /**
     * Schema change count of m_webbase when this object was built; isCachedInfoValid compares it
     * with the current count.
     */
    protected int m_dbSchemaChangeCount;
    

    AmbryWebbaseRowInfo(AmbryWebbase defaultWebbase, String tableName) throws AmbryInvalidDataSet
    {
	super(defaultWebbase.getDBName(), tableName);
	m_webbase = defaultWebbase;
	m_dbSchemaChangeCount = defaultWebbase.getDBSchemaChangeCount();
	try
	{
	    // The last dot splits the data source from the table, so "a.b.c" gives source "a.b" and
	    // table "c"; with no dot the default webbase and full name stay in place.
	    int idx = tableName.lastIndexOf(".");
	    if (idx != -1)
	    {
		m_dataSrcName = tableName.substring(0, idx);
		m_webbase = AgWebbaseMgr.lookup(m_dataSrcName);
		// The change count is taken again because the looked-up webbase replaces the default one.
		m_dbSchemaChangeCount = m_webbase.getDBSchemaChangeCount();
		m_tableName = tableName.substring(idx + 1);
	    }
	}
	catch(AmbryException e)
	{
	    // A failed lookup is reported as an unknown database using the prefix just parsed.
	    throw new AmbryInvalidDataSet(null, AmbryRsrc.getIC(), AmbryRsrc.WebbaseRowInfoUnknownDatabase, m_dataSrcName, null);
	}
    }

    public boolean addColumn(String tableName, String columnName, int columnID, boolean intermediateResult) throws AmbryInvalidDataSet
    {
	return addColumn(tableName, columnName, null, columnID, false, intermediateResult);
    }

    public boolean addColumn(String tableName, String columnName, int columnID, boolean primaryKey, boolean intermediateResult) throws AmbryInvalidDataSet
    {
	return addColumn(tableName, columnName, null, columnID, primaryKey, intermediateResult);
    }

    public boolean addColumn(String tableName, String columnName, String displayName, int columnID, boolean primaryKey, boolean intermediateResult) throws AmbryInvalidDataSet
    {
	// Column metadata always comes from this object's own table, not from the tableName argument.
	MetaData columnSchema = m_webbase.getColumnMeta(m_tableName, columnName);
	if (columnSchema == null)
	{
	    throw new AmbryInvalidDataSet(null, AmbryRsrc.getIC(), AmbryRsrc.WebbaseRowInfoUnknownColumn, columnName, (m_dataSrcName + "." + m_tableName));
	}
	
	String DBColumnName = columnSchema.getStringValue("_DbName", null);
	int columnType = SQLInfo.getJavaSQLTypeFromSQLString(columnSchema.getStringValue("_ColType"));
	int columnWidth = columnSchema.getIntValue("_Width", 0);
	boolean foreignKey = columnSchema.getBooleanValue("_ForeignKey", false);
	boolean readOnly = columnSchema.getBooleanValue("ReadOnly", false);
	boolean required = columnSchema.getBooleanValue("_NotNull", false);
	boolean autoinc = columnSchema.getBooleanValue("_AutoInc", false);

	String defaultInsertExpr = null;
	String defaultUpdateExpr = null;

	// Every EXPRESSION child must be named DefValue (any case), otherwise the column is rejected;
	// if several exist, the last one's expression wins.
	Enumeration exprs = new SubMetaDataEnumeration(columnSchema, "EXPRESSION");
	while (exprs.hasMoreElements())
	{
	    MetaData exprNode = (MetaData) exprs.nextElement();
	    if (!exprNode.getStringValue("Name").equalsIgnoreCase("DefValue"))
	    {
		throw new AmbryInvalidDataSet(null, AmbryRsrc.getIC(), AmbryRsrc.WebbaseRowInfoUnknownExprType, columnName, tableName);
	    }
	    else
	    {
		defaultInsertExpr = exprNode.getStringValue("Expression");
	    }
	}

	String dataSrcName = m_dataSrcName;
	// A "source.table" argument overrides the data source for this column only.
	int idx = tableName.lastIndexOf(".");
	if (idx != -1)
	{
	    dataSrcName = tableName.substring(0, idx);
	    tableName = tableName.substring(idx + 1);
	}
	String qualName = null;
	// A table other than this object's own is used as given; for its own table the database-side
	// name (_DbName) is preferred. Example: table "orders" with _DbName "ORD_T" and column "id"
	// with _DbName "ORDER_ID" gives "ORD_T.ORDER_ID".
	if (!tableName.equals(m_tableName))
	{
	    qualName = tableName;
	}
	else
	{
	    qualName = getUnnormalizedTableName();
	    if (qualName == null)
		qualName = m_tableName;
	}
	if (DBColumnName != null)
	{
	    qualName = qualName + "." + DBColumnName;
	}
	else
	{
	    qualName = qualName + "." + columnName;
	}
	
	return addColumn(dataSrcName, tableName, columnName, DBColumnName, qualName, displayName, columnID, columnType, columnWidth, primaryKey, foreignKey, intermediateResult, readOnly, required, autoinc, defaultInsertExpr, defaultUpdateExpr);
    }

    public AmbryFTRowInfo createFTRowInfo() throws AmbryInvalidDataSet
    {
	MetaData tableSchema = getTableSchema();
	// Tables without a "!TxtSrchCols" property have no full-text search, signalled by null rather
	// than an exception.
	if (tableSchema.getObjectValue("!TxtSrchCols") == null)
	{
	    return null;
	}

	try
	{
	    FullTextSearch fullTextSearch = FullTextSearch.createFromMeta(tableSchema, m_dataSrcName);
	    return new AmbryFTRowInfo(fullTextSearch, this);
	}
	catch(FullTextSearchException ex)
	{
	    // The search exception is kept as the cause of the data set error.
	    throw new AmbryInvalidDataSet(ex, AmbryRsrc.getIC(), AmbryRsrc.WebbaseRowInfoUnknownFTSEx, m_tableName, m_dataSrcName);
	}
    }

    public void dump(PrintStream out)
    {
	super.dump(out);
	// Primary keys are printed space-separated on one line after the base class output; nothing is
	// printed for a table without a key.
	String[] keys = getPrimaryKeyColumns();
	if (keys != null)
	{
	    out.println("Primary Keys:");
	    for(int i=0;i<keys.length;i++)
	    {
		out.print(keys[i] + " ");
	    }
	    out.println(" ");
	}
    }

    protected MetaData getDBProperties()
    {
	return m_webbase.getProfile();
    }

    public String[] getPrimaryKeyColumns()
    {
	String[] colNames = null;
	MetaData tableSchema = m_webbase.getTableMeta(m_tableName);
	// The key's column names come from the PRIMARYKEY child's _Columns; without that child the
	// result is null.
	MetaData primaryKeyNode = tableSchema.findChild("PRIMARYKEY", null, null);
	if(primaryKeyNode != null)
	{
	    colNames = primaryKeyNode.getStringArrayValue("_Columns");
	}

	return colNames;
    }

    public MetaData getTableSchema() throws AmbryInvalidDataSet
    {
	MetaData tableSchema = m_webbase.getTableMeta(m_tableName);
	if(tableSchema == null)
	{
	    throw new AmbryInvalidDataSet(null, AmbryRsrc.getIC(), AmbryRsrc.WebbaseRowInfoUnknownTable, m_tableName, m_dataSrcName);
	}

	return tableSchema;
    }

    protected String getUnnormalizedTableName()
    {
	MetaData tableSchema = m_webbase.getTableMeta(m_tableName);
	// Returns the table's _DbName, or null when none is set; addColumn then falls back to the
	// logical name.
	return tableSchema.getStringValue("_DbName", null);
    }

    public void initSecurityExpressions(AmbryWebbase webbase,
                                        String       tablename,
					AmbryWebbaseRowInfo tableInfo,
					AmbryRowInfo selectRowInfo) throws AmbryInvalidDataSet
    {
	int entitiesSID  = -1;
	int tableSID     = -1;
	ResourceAccessRights rar = null;
	TreeExpression exprTree = null;

	try
	{
	    // Get the Table's Security Resource ID.
	    entitiesSID = webbase.lookupResourceSID("Entities");
	    // The table's security resource is looked up beneath the "Entities" resource.
	    tableSID = webbase.lookupResourceSID(tablename, entitiesSID);

	    rar = webbase.getResourceAccessRights(tableSID);
	    // A table with no access rights, or no expression in that slot, gets no security filter
	    // and no extra columns.
	    if (rar == null)
		return;
	    byte[] ExprByteArray = rar.getExpressionByteArray(3);
	    if (ExprByteArray == null)
		return;
	    exprTree = TreeExpression.fromByteArray(ExprByteArray);
	    addSecurityExpression(exprTree);

	    // Each name the security expression refers to must also be fetched, so it is added as an
	    // intermediate-result column.
	    ExprName[] columns = exprTree.getExpressionNameRefs();
	    if (columns == null)
		return;
	    boolean intermediateResult = true;
	    String colname = null;
	    int ix = 0;
	    for (int i = 0; i < columns.length; i++)
	    {
		// Only the part after the last dot is kept, so "orders.region" becomes "region".
		ix = columns[i].getName().lastIndexOf('.');
		if (ix > -1)
		    colname = columns[i].getName().substring(ix + 1);
		else
		    colname = columns[i].getName();

		// The column ID is the select list's current size, i.e. the position the column takes when
		// appended; it is appended only if addColumn reports it as newly added.
		if (tableInfo.addColumn(tablename, colname, selectRowInfo.size(), intermediateResult))
		{
		    selectRowInfo.addColumn(tableInfo.findColumnByName(tablename, colname));
		}
	    }
	}
	catch (Exception x)
	{
	    // Any failure, including unknown columns, becomes a security expression error for this
	    // table.
	    throw new AmbryInvalidDataSet(x, AmbryRsrc.getIC(), AmbryRsrc.WebbaseRowInfoSecurityExpressionEx, tablename, null);
	}
    }

    public boolean isCachedInfoValid()
    {
	// False once the webbase's schema has changed since construction.
	return m_dbSchemaChangeCount == m_webbase.getDBSchemaChangeCount();
    }

    public boolean isReadOnly() throws AmbryInvalidDataSet
    {
        MetaData tableSchema = getTableSchema();
        return tableSchema.getBooleanValue("ReadOnly", false);
    }

    public AmbryResult makeResult(AmbryResult prevResult, AgiSession ap, SqlUnit sqlUnit,
                                  AmbryRowInfo selectRowInfo, AmbryRowInfo clientRowInfo, int bufferRows)
    {
        return new AmbrySQLResult(m_webbase, ap, sqlUnit, selectRowInfo, clientRowInfo, prevResult, bufferRows);
    }
}
