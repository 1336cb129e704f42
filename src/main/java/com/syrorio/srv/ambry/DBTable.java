/*
 * Builds and compares MetaData trees that describe database tables, where a TABLE node holds
 * COLUMN, PRIMARYKEY and FOREIGNKEY children. getColumnMeta reads a table's columns from JDBC
 * DatabaseMetaData into such a tree and then calls getPrimaryKeyMeta to add its key.
 * filterTableChanges takes an edited schema whose children carry a State code (NewTable,
 * DeleteTable or Modified) and moves the changed children into a separate TABLE node. For Modified
 * children it uses getModifiedSystemProps, which compares properties whose names start with "_".
 * mergeMeta folds one tree into another, pairing children by type and name. All members are static
 * helpers or constants, and the constructor is private.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.dbutil.MDEnumerator;
import com.syrorio.srv.sql.AgConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;

public class DBTable
{
	/**
	 * Column labels of the DatabaseMetaData.getColumns result set. Length and precision both read
	 * COLUMN_SIZE, which JDBC defines as the length for character and binary types and the
	 * precision for numeric types.
	 */
	private static final String    s_COLUMN_NAME;
	private static final String    s_DATA_TYPE;
	private static final String    s_TYPE_NAME;
	private static final String    s_LENGTH;
	private static final String    s_PRECISION;
	private static final String    s_SCALE;
	private static final String    s_IS_NULLABLE;

	private static String[]    g_sortThisType;

	/**
	 * State codes read from a child's "State" value in filterTableChanges.
	 */
	public    static final int         NewTable;
	public    static final int         DeleteTable;
	public    static final int         Modified;

	public    static final Integer     iNewTable;
	public    static final Integer     iDeleteTable;
	public    static final Integer     iModified;

	/**
	 * Property names starting with this prefix count as system properties in
	 * getModifiedSystemProps.
	 */
	private static String			   s_sysPrefix;
   
	static
	{
		s_COLUMN_NAME  = "COLUMN_NAME";
		s_DATA_TYPE    = "DATA_TYPE";
		s_TYPE_NAME    = "TYPE_NAME";
		s_LENGTH       = "COLUMN_SIZE";
		s_PRECISION    = "COLUMN_SIZE";
		s_SCALE        = "DECIMAL_DIGITS";
		s_IS_NULLABLE  = "IS_NULLABLE";

		g_sortThisType = new String[] {
			"COLUMN", "PRIMARYKEY", "FOREIGNKEY" };
		
		NewTable    = 1;
		DeleteTable = 2;
		Modified    = 3;
		
		iNewTable    = new Integer(NewTable);
		iDeleteTable = new Integer(DeleteTable);
		iModified    = new Integer(Modified);
		
		s_sysPrefix = "_";
	}
   
	///////////////////////////////////////////////////////////////////////////////
	//
	private DBTable() {}
	
	///////////////////////////////////////////////////////////////////////////////
	//
	public static MetaData addColumn(MetaData metaTable)
	{
		MetaData  meta = null;
      
		// Columns are only added under a TABLE node, and a null type fails this test. In every
		// other case the caller gets null.
		if ("TABLE".equalsIgnoreCase(metaTable.getType())) 
		{
			meta = metaTable.addChild();
			meta.setType("COLUMN");
		}
		return meta;
	}

	//---- addColumn ------------------------------------------------------------
	public static MetaData addColumn(MetaData metaTable, String colname)
	{
		MetaData  meta = addColumn(metaTable);
      
		// meta is null when metaTable is not a table, so the name is set only on a newly created
		// column.
		if (meta != null)
			meta.setValue("Name", colname);
		return meta;
	}

	//---- createTableMeta ------------------------------------------------------
	public static MetaData createTableMeta(String table)
	{
		MetaData retMeta = new MetaData();
      
		retMeta.setType("TABLE");
		// A null table name leaves the Name property unset.
		if (table != null)
			retMeta.setValue("Name", table);
         
		return retMeta;
	}

	//---- filterTableChanges ---------------------------------------------------
	public static MetaData filterTableChanges(MetaData curTableSchema,
												MetaData modTableSchema)
	{
		int i,len;
		String  type;
		MetaData victim;
		MetaData meta;
		MetaData sysMods;
      
		len = g_sortThisType.length;
      
		// The result node carries the edited schema's name and _DbName, so it identifies the same
		// table as its source.
		sysMods = createTableMeta(modTableSchema.getNameProperty());
		sysMods.setProperty("_DbName", modTableSchema.getProperty("_DbName"));

		meta = modTableSchema.getFirstChild();
		while (meta != null)
		{
			// The walk advances before victim may be unlinked and re-parented under sysMods, so
			// the loop still reaches the remaining siblings.
			victim = meta;
			meta = meta.getNextMetaData();
         
			type = victim.getType();
			// Children of any other type are left in modTableSchema untouched.
			if (!DBMDUtil.isColumnType(type)
				&& !DBMDUtil.isPrimaryKeyType(type)
				&& !DBMDUtil.isForeignKeyType(type))
			{
				continue;
			}
         
			// A missing State gives -1, which matches no code, so such a child stays where it is.
			i = victim.getIntValue("State", -1);
			if (i == DBTable.NewTable || i == DBTable.DeleteTable) 
			{
				victim.remove();
				sysMods.appendTail(victim);
			}
			else if (i == DBTable.Modified) 
			{
				if (DBMDUtil.isColumnType(type))
				{
					//-- if _ColType is UUID, remove _Width metadata.
					String  colType;
					colType = victim.getStringValue("_ColType", null);
					if (colType != null && colType.equalsIgnoreCase("UUID"))
						victim.deleteProperty("_Width");
				}

				//-- make sure the type of metadata is still there. If it is not there,
				//   we have one in victim.
				MetaData current;
				// The counterpart is found by the same type and a case-insensitive Name.
				current = curTableSchema.findChildIgnoreCase(type, 
												"Name", 
												victim.getNameProperty());

				// A child moves when it has no counterpart or a system property differs. The check
				// also deletes unchanged "_" properties from victim, so a moved child carries only
				// its changes. Example: current has _Width "10"; victim has _Width "10" and
				// _NotNull "1". _Width is deleted, _NotNull remains, and the child moves.
				if (current == null || DBTable.getModifiedSystemProps(current, victim)) 
				{
					victim.remove();
					sysMods.appendTail(victim);
				}
			}
		}
         
		return sysMods;
	}

	//---- findFKeyWithNoName ---------------------------------------------------
	private static MetaData findFKeyWithNoName(MetaData table)
	{
		// Returns the first FOREIGNKEY child without a Name, or null. mergeMeta uses it to pair
		// unnamed foreign keys.
		MetaData child;
      
		child = table.getFirstChild();
		while (child != null)
		{
			if (isForeignKeyMeta(child))
			{
				String name = child.getNameProperty();
				if (name == null)
					return child;
			}
			child = child.getNextMetaData();
		}
		return null;
	}

	//---- getColumn ------------------------------------------------------------
	public static MetaData getColumn(MetaData metaTable, String colname)
	{
		return (metaTable.findChildIgnoreCase("COLUMN", "Name", colname));
	}

	//---- getColumnMeta --------------------------------------------------------
	public static MetaData getColumnMeta(Connection conn, String table)
		throws SQLException
	{
		MetaData metaTable = null;

		// The table name goes in as a JDBC pattern, with '_' and '%' escaped so they match
		// literally. Catalog and schema are not restricted.
		DatabaseMetaData dmd = conn.getMetaData();
		ResultSet  rs;
		// The escape is doubled first, so the escapes added next are not doubled again. Example:
		// with "\" and table "MY_TAB", the pattern becomes "MY\_TAB", and "_" no longer matches
		// any single character.
		String  esc = dmd.getSearchStringEscape();
		String  tablePattern = table;
		if (esc != null && esc.length() > 0 && table != null)
			tablePattern = table.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
		rs = dmd.getColumns(null, null, tablePattern, null);
      
		try
		{
			//-- create spray table to match
			metaTable = createTableMeta(table);
        
			//-- for each column
			int  i = 1;
			// One COLUMN child is added per row, in the order the driver returns them.
			while (rs.next())
			{
				String  colName     = rs.getString(DBTable.s_COLUMN_NAME);
				int     dataType    = rs.getInt(DBTable.s_DATA_TYPE);
				Integer colDataType = new Integer(dataType);
				String  colTypeName = rs.getString(DBTable.s_TYPE_NAME);
				Integer colLen      = (Integer)rs.getObject(DBTable.s_LENGTH);
				Integer colPrecision= (Integer)rs.getObject(DBTable.s_PRECISION);
				Integer colScale    = (Integer)rs.getObject(DBTable.s_SCALE);
				String  isNullable  = rs.getString(DBTable.s_IS_NULLABLE);
         
				MetaData metaCol = DBTable.addColumn(metaTable, colName);

				// SQLInfo turns the JDBC type code into the string stored in _ColType.
				String sqlTypeStr = SQLInfo.getSQLTypeString(dataType);

				metaCol.setValue("_ColType", sqlTypeStr);
            
				//-- if the column type is [var]char or [var]binary,
				//   the _Width property should be fetched.
				if (dataType == Types.CHAR 
					|| dataType == Types.VARCHAR 
					|| dataType == Types.BINARY 
					|| dataType == Types.VARBINARY)
				{
					metaCol.setValue("_Width", colLen.toString());
				}
            
				//-- if the column type is decimal or numeric,
				//   the precision goes to _Width and the scale
				//   to _Scale.
				if (dataType == Types.DECIMAL 
					|| dataType == Types.NUMERIC)
				{
					metaCol.setValue("_Width", colPrecision.toString());
					metaCol.setValue("_Scale", colScale.toString());
				}

				//-- set not null attrib
				if (isNullable != null 
					&& isNullable.equalsIgnoreCase("NO"))
				{
					metaCol.setValue("_NotNull", "1");
				}
				i++;
			}
		}
		finally
		{
			// The result set is closed even if reading a row throws, before the key query runs.
			rs.close();
		}

		//-- now we read the key meta
		DBTable.getPrimaryKeyMeta(conn, table, metaTable);

		return metaTable;
	}

	//---- getColumns -----------------------------------------------------------
	public Enumeration getColumns(MetaData tableMeta)
	{
		// Returns an MDEnumerator over tableMeta for the type COLUMN; getForeignKeys does the same
		// for FOREIGNKEY.
		return (new MDEnumerator(tableMeta, "COLUMN"));
	}

	//---- getForeignKeys -------------------------------------------------------
	public Enumeration getForeignKeys(MetaData tableMeta)
	{
		return (new MDEnumerator(tableMeta, "FOREIGNKEY"));
	}

	//---- getModifiedSystemProps -----------------------------------------------
	//
	// Check for a modified system property.
	// Remove from newMeta non-modified system properties.
	//
	public static boolean getModifiedSystemProps(MetaData original, 
												MetaData newMeta)
	{
		String   prop;
		boolean  sysMods = false;
		int  i,origCnt=0,newCnt=0,max;
   
		// iterate over all properties that start with _ checking if
		// they have been modified; if unchanged they are deleted from
		// newMeta, otherwise we mark it as modified.

		max = original.getValueCount();
		// Walks original's properties by index and skips names without the "_" prefix.
		for (i = 0; i < max; i++) 
		{
			prop = original.getName(i);
			if (!prop.startsWith(DBTable.s_sysPrefix))
				continue;
         
			// A system property that is absent from newMeta is not counted as a change.
			Object  newVal = newMeta.getObjectValue(prop);
			if (newVal != null) 
			{
				Object origVal = original.getValue(i);
				if (isEquals(origVal, newVal))
					newMeta.deleteProperty(prop);
				else
					sysMods = true;
			}
		}

		// any system property left in newMeta counts as a modification
		if (!sysMods && (max = newMeta.getValueCount()) > 0) 
		{
			// This scan runs only when no shared property differed. Any "_" property still left in
			// newMeta exists only there, because matching ones were just deleted, so it counts as
			// a modification.
			for (i = 0; i <max; i++) 
			{
				prop = newMeta.getName(i);
				if (prop.startsWith(DBTable.s_sysPrefix)) 
				{
					sysMods = true;
					break;
				}
			}
		}
		return sysMods;
	}

	//---- getPrimaryKeyMeta ----------------------------------------------------
	public static void getPrimaryKeyMeta(Connection conn, 
										String table, 
										MetaData metaTable) throws SQLException
	{
		// The single PRIMARYKEY child is created on the first row, so a table without a key gets
		// no such child.
		MetaData metaKey = null;
		DatabaseMetaData  dmd = conn.getMetaData();
      
		try 
		{
			// Only failures inside this try are printed and swallowed. The getMetaData call above
			// still propagates its SQLException.
			dmd = conn.getMetaData();
			ResultSet  rs;
			rs = dmd.getPrimaryKeys(null, null, table);
			try 
			{
				int  i = 1;
				while (rs.next())
				{
					String  colName = rs.getString("COLUMN_NAME");
					Integer colSeq  = (Integer)rs.getObject("KEY_SEQ");
            
					if (metaKey == null) 
					{
						metaKey = metaTable.addChild();
						metaKey.setType("PRIMARYKEY");
					}
					// Each key column is stored under its KEY_SEQ. Example: a two-column key
					// yields Name-1 and Name-2 holding the column names.
					metaKey.setValue("Name-" + colSeq, colName);
					i++;
				}
         
			}
			finally 
			{
				rs.close();
			}
		}
		catch (SQLException ex)
		{
			// After an error the caller still gets its column tree, without a primary key or with
			// only the key rows read before the failure.
			AgConnection.SQLXPrint("getPrimaryKeyMeta", ex);
		}
	}

	//---- isColumnMeta ---------------------------------------------------------
	public static final boolean isColumnMeta(MetaData meta)
	{
		String type = meta.getType();

		return type == null ? false : isColumnType(type); 
	}

	/**
	 * Type names match case-insensitively, and a null type gives false; the other is*Type helpers
	 * follow the same rule.
	 */
	public static final boolean isColumnType(String type)
	{
		return type == null ? false : "COLUMN".equalsIgnoreCase(type);
	}

	//---- isEquals --------------------------------------------------------
	public static boolean isEquals(Object obj1, Object obj2)
	{
		// Two String arrays are equal when they have the same length and each pair of elements
		// matches ignoring case. Example: {"A","b"} equals {"a","B"}. An array never equals a
		// non-array, and two non-arrays use equals.
		boolean bIsStrArray1 = obj1 instanceof String[];
		boolean bIsStrArray2 = obj2 instanceof String[];
		
		if (bIsStrArray1 && bIsStrArray2)
		{
			String[]   strArray1 = (String[])obj1;
			String[]   strArray2 = (String[])obj2;
			   
			if (strArray1.length == strArray2.length)
			{
				for (int i = 0; i < strArray1.length; i++)
				{
					if (!strArray1[i].equalsIgnoreCase(strArray2[i]))
						return false;
				}
				
				return true;
			}
			
			return false;
		}
		
		if (!bIsStrArray1 && !bIsStrArray2)
			return obj1.equals(obj2);
		
		return false;
	}

	//---- isForeignKeyMeta -----------------------------------------------------
	public static final boolean isForeignKeyMeta(MetaData meta)
	{
		String type = meta.getType();

		return type == null ? false : isForeignKeyType(type); 
	}

	public static final boolean isForeignKeyType(String type)
	{
		return type == null ? false : "FOREIGNKEY".equalsIgnoreCase(type);
	}

	//---- isPrimaryKeyMeta -----------------------------------------------------
	public static final boolean isPrimaryKeyMeta(MetaData meta)
	{
		String type = meta.getType();

		return type == null ? false : isPrimaryKeyType(type); 
	}

	public static final boolean isPrimaryKeyType(String type)
	{
		return type == null ? false : "PRIMARYKEY".equalsIgnoreCase(type);
	}

	//---- isTableMeta ----------------------------------------------------------
	public static final boolean isTableMeta(MetaData meta)
	{
		String type = meta.getType();

		return type == null ? false : isTableType(type); 
	}
	public static final boolean isTableType(String type)
	{
		return type == null ? false : "TABLE".equalsIgnoreCase(type);
	}

	//---- mergeMeta ------------------------------------------------------------
	public static MetaData mergeMeta(MetaData srcMeta, MetaData desMeta)
	{   
		MetaData desChild;
      
		// srcMeta's own properties are merged into desMeta before its children are paired.
		MetaData.mergeProperties(srcMeta, desMeta);
      
		MetaData srcChild = srcMeta.getFirstChild();/* for each child */
		while (srcChild != null)
		{
			desChild = null;
         
			String type = srcChild.getType(); /* get the type of meta */
			String name = srcChild.getNameProperty();/* get the name props */
         
			// A PRIMARYKEY child is matched by type alone, as the table's single key. Named
			// children are matched by type and case-insensitive Name, and an unnamed FOREIGNKEY is
			// matched to the first unnamed one in desMeta. Any other unnamed child finds no match
			// and is cloned.
			if (DBTable.isPrimaryKeyType(type)) 
			{
				/* find the same meta type */
				desChild = desMeta.findChild(type, null, null);
			}
			else if (name != null) 
			{
				desChild = desMeta.findChildIgnoreCase(type,/* find the same meta type */
					"Name", 
					name);
			}
			else if (DBTable.isForeignKeyType(type)) 
			{
				/* fkeys without name are unique */
				desChild = DBTable.findFKeyWithNoName(desMeta); }
         
			if (desChild != null) {/* found the match then merge the corresponding meta subtrees */
				// Recursion merges the whole matched subtree, so nested properties and children
				// are combined too.
				DBTable.mergeMeta(srcChild, desChild); 
			}
			else 
			{
				// A clone is appended so the source tree keeps its own children.
				desChild = (MetaData)srcChild.clone();/* otherwise, duplicate it to backend*/
				desMeta.appendTail(desChild);
			}
			srcChild = srcChild.getNextMetaData();
		}
		return desMeta;
	}

	//---- prependColumn --------------------------------------------------------
	public static MetaData prependColumn(MetaData metaTable, String colname)
	{
		MetaData  meta = null;
      
		if ("TABLE".equalsIgnoreCase(metaTable.getType())) 
		{
			// The node is built standalone and placed first with appendHead instead of addChild.
			meta = new MetaData();   // Note: it does NOT have parent
			meta.setType("COLUMN");
			meta.setValue("Name", colname);
			metaTable.appendHead(meta);
		}
		return meta;
	}

}
