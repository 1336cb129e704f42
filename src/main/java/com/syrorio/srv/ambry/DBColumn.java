/*
 * Static helpers for COLUMN metadata nodes, plus four numeric column change codes with boxed
 * Integer copies of the same values.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;

public class DBColumn
{
    public final static int NewColumn    = 1;
    public final static int DeleteColumn = 2;
    public final static int ModifyColumn = 3;
    public final static int ModifyProps = 4;

    public final static Integer iNewColumn    = new Integer(NewColumn);
    public final static Integer iDeleteColumn = new Integer(DeleteColumn);
    public final static Integer iModifyColumn = new Integer(ModifyColumn);
    public final static Integer iModifyProps  = new Integer(ModifyProps);


    /**
     * Private constructor: only the static members are meant to be used.
     */
    private DBColumn()
    {
    }

    public static MetaData createColumnMeta(String colname)
    {
        MetaData meta = new MetaData();
        meta.setType("COLUMN");
	// A null name leaves the node without a Name value.
	if (colname != null)
	    meta.setValue("Name", colname);
	return meta;
    }

    public static String getTableName(MetaData metaCol)
    {
	String tableName = null;
	// Only COLUMN nodes with a parent give a result; any other node type or an orphan column
	// yields null.
	if("COLUMN".equalsIgnoreCase(metaCol.getType()))
	{
	    MetaData metaTable = metaCol.getParentMetaData();
	    if(metaTable != null)
		tableName = metaTable.getStringValue("Name");
	}
	return tableName;
    }
}
