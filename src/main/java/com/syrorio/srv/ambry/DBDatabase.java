/*
 * Static helpers that edit and query a DATABASE metadata tree whose TABLE and VIEW children are
 * found case-insensitively by their Name value. Adding replaces or keeps an existing entry
 * depending on the overwrite flag, and lookups check tables before views.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;

import java.util.Vector;

public class DBDatabase
{
    // Properties/Attributes of DATABASE meta data
    public static final String META_DBPRODUCT = "DBProduct";
    public static final String META_DBVERSION = "DBVersion";


    private DBDatabase()
    {
    }

    public static MetaData addTable(MetaData metaDB, MetaData metaTable, boolean overwrite)
    {
        String type  = metaTable.getType();
        // Nodes other than TABLE or VIEW, or without a Name, are refused with null.
        if (!"TABLE".equalsIgnoreCase(type) && !"VIEW".equalsIgnoreCase(type))
            return null;
        String table = null;
        if ((table = metaTable.getStringValue("Name")) == null)
            return null;
        MetaData existingTable = getTable(metaDB, table);
        // Without overwrite an existing entry wins and null is returned; with overwrite the old
        // entry is removed and the new one appended at the end.
        if (!overwrite && existingTable != null)
            return null;

        if (existingTable != null)
            existingTable.remove();
        metaDB.appendTail(metaTable);
        return metaTable;
    }

    public static MetaData addTable(MetaData metaDB, String table)
    {
        MetaData meta = null;
        // Only a DATABASE node accepts the new table; otherwise null is returned and nothing is
        // added.
        if ("DATABASE".equalsIgnoreCase(metaDB.getType()))
        {
            if ((meta = DBTable.createTableMeta(table)) != null)
                metaDB.appendTail(meta);
        }
        return meta;
    }

    public static MetaData addTables(MetaData metaDB, MetaData tables, boolean overwrite)
    {
        MetaData existingMeta = null;
        // Children of any type other than TABLE or VIEW are skipped.
        for (MetaData table = tables.getFirstChild(); table != null; table = table.getNextMetaData())
        {
            String type = table.getType();
            if ("TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type))
            {
                String tableName = table.getStringValue("Name");
                MetaData tmp = getTable(metaDB, tableName);
                // Incoming tables whose names already exist are gathered into the returned node;
                // without overwrite they are not added, with overwrite the old entry is removed
                // first.
                if (tmp != null)
                {
                    if (existingMeta == null)
                        existingMeta = new MetaData();
                    existingMeta.appendTail(table);
                    if (!overwrite)
                        continue;
                    tmp.remove();
                }
                metaDB.appendTail(table);
            }
        }
        // Null means no incoming table or view clashed with an existing name.
        return existingMeta;
    }

    public static MetaData createDatabaseMeta(String dbname)
    {
        MetaData meta = new MetaData();
        meta.setType("DATABASE");
	if (dbname != null)
	    meta.setValue("Name", dbname);
	return meta;
    }

    public static void dp(String s)
    {
	System.out.println(s);
    }

    public static MetaData getColumn(MetaData metaDB, String tableName, String colName)
    {
	MetaData column = null;
	MetaData table = null;
	// Null when either the table or the column is missing.
	if((table = getTable(metaDB, tableName)) != null)
	{
	    column = DBTable.getColumn(table, colName);
	}
	return column;
    }

    public static MetaData getTable(MetaData metaDB, String table)
    {
	// A TABLE is searched before a VIEW, so a table shadows a same-named view.
	MetaData meta = metaDB.findChildIgnoreCase("TABLE", "Name", table);
        if (meta == null)
            meta = metaDB.findChildIgnoreCase("VIEW", "Name", table);
        return meta;
    }

    public static Vector getTableAndViewList(MetaData dbSchema)
    {
        Vector v = new Vector();
        for (MetaData m = dbSchema.getFirstChild(); m != null; m = m.getNextMetaData())
        {
            String type = m.getType();
            if ("TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type))
                v.addElement(m.getNameProperty());
        }
        return v;
    }

    public static void removeTable(MetaData metaDB, String tableName)
    {
	MetaData table;
	// Removing a name that is not present does nothing.
	if((table = getTable(metaDB, tableName)) != null)
	{
	    table.remove();
	}
	return;
    }
}
