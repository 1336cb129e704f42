/*
 * Static helpers for MetaData trees that describe a database schema (a DATABASE node holding TABLE
 * and VIEW nodes, which hold COLUMN, PRIMARYKEY and FOREIGNKEY children), plus a command-line
 * driver. The adjust methods fold table, key and column names to the identifier case that the
 * connection reports. mergeMeta applies each source node's State value to a destination tree.
 * syncDBMeta moves the nodes of a freshly read schema into a stored one through syncTableMeta and
 * the property-sync helpers, then drops relationships whose tables are gone. Both change the
 * source tree too, and main must call parseArgs before it reads the static option fields.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.shr.util.AgMetaExcludePropertyFilter;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.fulltextsearch.FullTextSearch;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class MDUtil
{
	/**
	 * The only property name in g_excludeStatePropFilter, so clones made with that filter leave
	 * out "State".
	 */
	public static String  []g_stateStrArray = { "State" };
	public static AgMetaExcludePropertyFilter
		g_excludeStatePropFilter
		 = new AgMetaExcludePropertyFilter( g_stateStrArray );

    /**
     * Upper case wins if the connection reports both cases; for example "emp%" becomes "EMP%" on
     * an upper-case connection, and the pattern comes back unchanged when neither case is
     * reported.
     */
    public static String adjustNamePattern(AgConnection dbConn,
                                                      String namePattern)
    {
        boolean isUpperCase = false;
        boolean isLowerCase = false;

        isUpperCase = dbConn.isIdUpperCase();
        isLowerCase = dbConn.isIdLowerCase();

        if (!isUpperCase && !isLowerCase)
            return namePattern;
        else if (isUpperCase)
            return namePattern.toUpperCase();
        else if (isLowerCase)
            return namePattern.toLowerCase();

        return namePattern;
    }

    /**
     * Edits the tree in place and returns the same root: each TABLE child's Name, its PRIMARYKEY
     * Name and _Columns, and each of its COLUMN Names are folded. VIEW nodes and other types are
     * not touched.
     */
    public static MetaData adjustSystemTables(AgConnection dbConn,
                                                   MetaData curSchema)
    {
        boolean isUpperCase = false;
        boolean isLowerCase = false;

        isUpperCase = dbConn.isIdUpperCase();
        isLowerCase = dbConn.isIdLowerCase();

        if (!isUpperCase && !isLowerCase)
            return curSchema;

        for (MetaData meta = curSchema.getFirstChild();
                       meta!= null;
                       meta = meta.getNextMetaData())
        {
            if ("TABLE".equalsIgnoreCase(meta.getType() ) )
            {
                String tableName = meta.getNameProperty();

                if (isUpperCase)
                    tableName = tableName.toUpperCase();
                else if (isLowerCase)
                    tableName = tableName.toLowerCase();

                meta.setProperty("Name",tableName);

                // The primary key is looked up by type alone, since its name is not known here.
                MetaData pKey = meta.findChild("PRIMARYKEY", null, null);

                if (pKey != null)
                {
                    String identifier = pKey.getNameProperty();

                    if (identifier != null)
                    {
                        if ( isUpperCase )
                            identifier = identifier.toUpperCase();
                        else
                            identifier = identifier.toLowerCase();

                        pKey.setProperty("Name",identifier);
                    }

                    // _Columns may hold a single String or a String[], and both forms are folded.
                    // For the array form a new array is stored rather than editing the old one in
                    // place, and any other value type is left as it is.
                    Object bKeyCols = pKey.getObjectValue("_Columns");

                    if (bKeyCols instanceof String )
                    {
                        String bColumn = null;

                        if (isUpperCase)
                            bColumn = ((String)bKeyCols).toUpperCase();
                        else if (isLowerCase)
                            bColumn = ((String)bKeyCols).toLowerCase();
                        else
                            bColumn = (String)bKeyCols;

                        pKey.setProperty("_Columns",bColumn);
                    }
                    else if (bKeyCols instanceof String[] )
                    {
                        String [] bColumns = (String [])bKeyCols;
                        String [] kColumns = new String[bColumns.length];

                        for (int i = 0; i < kColumns.length; i++)
                        {
                            if (isUpperCase)
                                kColumns[i] = bColumns[i].toUpperCase();
                            else if (isLowerCase)
                                kColumns[i] = bColumns[i].toLowerCase();
                            else
                                kColumns[i] = bColumns[i];
                        }

                        pKey.setProperty("_Columns",kColumns);
                    }
                }

                for (MetaData metaCol = meta.getFirstChild();
                    metaCol != null; metaCol = metaCol.getNextMetaData())
                {
                    String mType = metaCol.getType();

                    if (mType.equalsIgnoreCase("COLUMN"))
                    {
                        String columnName = metaCol.getNameProperty();

                        if (isUpperCase)
                            columnName = columnName.toUpperCase();
                        else if (isLowerCase)
                            columnName = columnName.toLowerCase();

                        metaCol.setProperty("Name", columnName);
                    }
                }
            }
        }

        return curSchema;
    }

    /**
     * Folds each entry in place and returns the same Vector. Every element must be a String, or
     * the cast throws ClassCastException.
     */
    public static Vector adjustTableNames(AgConnection dbConn,
                                      Vector tables)
    {
        boolean isUpperCase = false;
        boolean isLowerCase = false;

        isUpperCase = dbConn.isIdUpperCase();
        isLowerCase = dbConn.isIdLowerCase();

        if (!isUpperCase && !isLowerCase)
            return tables;

        for (int i = 0; i < tables.size(); i++)
        {
            String tableName = (String)tables.elementAt(i);
            if (isUpperCase)
                tableName = tableName.toUpperCase();
            else if (isLowerCase)
                tableName = tableName.toLowerCase();
            tables.setElementAt(tableName, i);
        }

        return tables;
    }

    /**
     * Moves, rather than copies, every child of srcMeta to the tail of destMeta, so srcMeta ends
     * with no children.
     */
    public static MetaData appendChildren(MetaData srcMeta,
                                      MetaData destMeta)
    {
        MetaData	m = srcMeta.getFirstChild();
        while (m != null)
        {
            MetaData	victim = m;
            // The next sibling is read before the node is detached and appended, so the walk goes
            // on along the source list and not into destMeta's list.
            m = m.getNextMetaData();
            victim.remove();
            destMeta.appendTail( victim );
        }
        return destMeta;
    }

    /**
     * After synchronizing a relationship,
     * cleanUp RelationshipMetaData based on table name.
     * If necessary, removes RelationshipMetaData
     *
     * @param MetaData dbSchema, the database meta data
     * @param String tabName, the table name
     * @param MetaData the relationship meta data
     * @return boolean true if the relationship was removed
     */
    static boolean cleanupRelMetaIfRequired(
        MetaData dbSchema,
        String tabname,
        MetaData rel)
    {
        // A relationship that names no table is always removed.
        if (tabname == null)
        {
            rel.remove();
            return true;
        }
        // A table or a view of that name, matched ignoring case, keeps the relationship.
        MetaData t = dbSchema.findChildIgnoreCase("TABLE", "Name", tabname);
        if (t == null)
        {
            t = dbSchema.findChildIgnoreCase("VIEW", "Name", tabname);
            if (t == null)
            {
                rel.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Prints every message to standard output, whatever the -v switch says.
     */
    static void dp(String s)
    {
        System.out.println(s);
    }

    /**
     * Returns the first COLUMN child that is marked auto-increment, or null if there is none.
     */
    public static MetaData findAutoIncrColumn(MetaData tableMeta)
    {
        for (MetaData meta = tableMeta.getFirstChild(); 
             meta != null; 
             meta = meta.getNextMetaData())
        {
            String mType = meta.getType();

            if (mType.equalsIgnoreCase("COLUMN"))
            {
                // _AutoInc is read both as a number and as a flag, since either form counts: a
                // positive int or boolean true marks the column.
                int autoInc = meta.getIntValue("_AutoInc",-1);
                boolean boolInc = meta.getBooleanValue("_AutoInc",false);

                if ( (autoInc != -1 && autoInc > 0) || boolInc )
                {
                    return meta;
                }
            }
        }

        return null;
    }

    public static MetaData findTableByOwnerAndName(
        MetaData meta,
        String tblName,
        String tblOwner)
        throws SQLException
    {
        return PvDBMeta.findTableByOwnerAndName(meta, tblName, tblOwner);
    }

    /**
     * Gives -1 when the node has no State property.
     */
    public static final int getState(MetaData meta)
    {
        return meta.getIntValue("State", -1);
    }

    /**
     * True only when neither this node nor any descendant has a system property. An empty node
     * with no children gives true, and {Name, Caption} gives true, while {Name, "_Columns"} gives
     * false.
     */
    public static boolean hasOnlyUserProps(MetaData meta)
    {
        int max = meta.getValueCount();
        // A node whose only two properties are Name and a State equal to MetaData.g_Delete, in
        // either order, counts as not user-only before its children are checked.
        if (max == 2)
        {
            String s1 = meta.getName(0);
            String s2 = meta.getName(1);
			if ("Name".equals(s1) && "State".equals(s2)
				&& MetaData.g_Delete.equals( (Integer)meta.getValue(1) ) )
				return false;
			if ("Name".equals(s2) && "State".equals(s1)
				&& MetaData.g_Delete.equals( (Integer)meta.getValue(0) ) )
				return false;
        }
        for (int i = 0; i < max; i++)
        {
            String prop = meta.getName(i);
            if ( isSystemProperty(prop) )
                return false;
        }
        for (MetaData m = meta.getFirstChild(); m != null; m = m.getNextMetaData())
        {
            if ( hasOnlyUserProps(m) == false)
                return false;
        }
        return true;
    }

    /**
     * Matching ignores case, and any other type, such as RELATIONSHIP, gives false.
     */
    public static boolean isDBMeta(MetaData meta)
    {
        String type = meta.getType();

        if (  "DATABASE".equalsIgnoreCase(type)
            || "TABLE".equalsIgnoreCase(type)
            || "VIEW".equalsIgnoreCase(type)
            || "COLUMN".equalsIgnoreCase(type)
            || "FOREIGNKEY".equalsIgnoreCase(type)
            || "PRIMARYKEY".equalsIgnoreCase(type) )
        {
            return true;
        }

        return false;
    }

    /**
     * Only the first character decides: "_Columns", "!TxtSrchCols" and "^Versioned" are system
     * properties, "Name" is not. An empty name throws from charAt(0).
     */
    public static final boolean isSystemProperty(String prop)
    {
        char c = prop.charAt(0);
        return( c == '_' || c == '!' || c == '^' );
    }

	
	/**
	 * Command-line options filled in by parseArgs and read by main.
	 */
	private static boolean	g_verbose;
	private static boolean	g_mergeMeta;
	private static boolean	g_syncDBMeta;
	private static String	g_fromFile;
	private static String	g_toFile;
	private static String	g_outFile;
	
	public static void main( String[] args )
	{
		MetaData			src, des;
		// Passed unchanged as the flags argument to both save calls below.
		int					flg = 0x00010000;
		parseArgs( args );
		try
		{
			 // Both files are read before any switch is checked, so a failed read lands in the
			 // catch below.
			 src = MetaDataParser.fromFileNE( g_fromFile );
			 des = MetaDataParser.fromFileNE( g_toFile );
			 // parseArgs clears g_mergeMeta when -s is given, so at most one branch runs. With
			 // neither switch, the files are read and nothing else happens.
			 if (g_mergeMeta)
			 {
				dp("Merging...");
				mergeMeta( src, des );
				if (g_outFile == null)
				{
					dp("...results :");
					des.DEBUGDump();
				}
				else
				{
					dp(new StringBuffer("... saving results to : ").append(g_outFile).toString());
					MetaDataStreamer.toFile( des, g_outFile, null, flg );
				}
				
			 }
			 // Unlike the merge branch, there is no console dump here, and the result goes to
			 // g_outFile whatever its value.
			 if (g_syncDBMeta)
			 {
				dp("Syncing...");
				src = syncDBMeta( src, des );
				dp(new StringBuffer("... saving results to : ").append(g_outFile).toString());
				MetaDataStreamer.toFile( src, g_outFile, null, flg );
			 }
		}
		catch (Exception x)
		{
			// Any failure is reported on one line, and main then returns normally.
			dp(new StringBuffer("** Unexpected Exception : ").append(x.getClass().getName()).append("\n\t").append(x.getMessage()).toString());
		}
	}





	/**
	 *	Merges the changes recorded in one MetaData tree into another,
	 *	driven by the State property of each source node.
	 *
	 *	Both trees should have the same format, i.e.
	 *
	 *	DATABASE
	 *		TABLE
	 *			COLUMN
	 *			INDEX
	 *			...
	 *
	 *	@return the modified destination MetaData, or null if it was deleted
	 *	@param srcMeta the MetaData holding the changes
	 *	@param desMeta the MetaData the changes are merged into
	 */
	public static MetaData mergeMeta(MetaData srcMeta, MetaData desMeta)
	{
		MetaData	desChild = null;
		
		// State is removed from the source node as it is read, so a merged source tree loses its
		// State values. A missing State gives -1, which only leads to the child walk below.
		Integer 	iState = (Integer)srcMeta.deleteProperty("State");
		int			state =  (iState != null? iState.intValue(): -1);

		//	Same DS returns -> Create
 		if (state == 4)
		{
			// The return skips the child loop, so the destination's children come from this copy
			// alone.
			srcMeta.copyInto(desMeta);
			DBMDUtil.removeState( desMeta );
			return desMeta;
		}

		//	Same DS returns -> Delete 
		if (state == 2)
		{
			// The caller at the recursive call ignores the return value, so a deleted child simply
			// drops out of the destination list.
			desMeta.remove();
			return null;
		}
		
		//	Same DS returns -> Modify
		if (state == 3)
		{
			MetaData.mergeProperties(srcMeta, desMeta);
		}
		
		//	Recursively add changes
		MetaData	srcChild  = srcMeta.getFirstChild();
		MetaData	meta;
		while ( srcChild != null)
		{
			meta = srcChild;
			// The next sibling is taken first because the state-1 branch detaches meta from the
			// source list.
			srcChild = srcChild.getNextMetaData();

			String	name = meta.getNameProperty();
			if (name == null)
			{
				// Children without a Name are matched by type only, whatever their State.
				mergeNamelessMeta(meta, desMeta, true);
				continue;
			}

			// State is only read here; the recursive call deletes it, and removeState clears it
			// for new children.
			state = meta.getIntValue("State", -1);

			//	New child -> move it over
			if (state == 1)
			{
				meta.remove();
				DBMDUtil.removeState( meta );
				desMeta.appendTail(meta); 
				continue;
			}
			
			// Lookup ignores case, so a source TABLE "Emp" merges into a destination "EMP". A
			// child that has no match and is not new is skipped.
			desChild = desMeta.findChildIgnoreCase(meta.getType(), "Name", name);
			if (desChild != null)
			{
				mergeMeta(meta, desChild);
			}
		}
		return desMeta;
	}


	/*
	 *	Meta data without a Name property can only be matched by type:
	 *	if the destination has exactly one child of that type, the
	 *	properties are merged into it; otherwise a copy of the source
	 *	(without its State property) is appended to the destination.
	 */
	private static void mergeNamelessMeta(MetaData src, MetaData desRoot, boolean overwrite)
	{
		int 		count = 0;
		String		type = src.getType();
		MetaData	des = null, m = desRoot.getFirstChild();
		while (m != null)
		{
			if ( type.equalsIgnoreCase( m.getType() ) ) 
			{
				// The scan stops at the second match, so count ends as 0, 1 or 2. Any count other
				// than 1 leads to appending a clone, while src stays in the source tree.
				if (++count == 1)
					des = m;
				else if (count == 2)
					break;
			}
			m = m.getNextMetaData();
		}
		
		if ( count == 1 )
		{
				// With a single match and overwrite false, nothing changes.
				if ( overwrite )
				{
					MetaData.mergeProperties(src, des);
					DBMDUtil.removeState( des );
				}
		}
		else
		{
			desRoot.appendTail( src.clone( g_excludeStatePropFilter ));
		}
			
	}
	
	
	static void parseArgs( String[] args )
	{
		// The switches ?, m, s and v are tested only with hasSwitch, and f, o and t only with
		// getSwitchString.
		AgoCmdLine		cmdline = AgoCmdLine.getCmdLine(args, "?msv", "fot");

		if (cmdline.hasSwitch('v'))
		{
			g_verbose = true;
			dp("-v=verbose on");
		}
		if (cmdline.hasSwitch('m'))
		{
			g_mergeMeta = true;
			dp("-m=run Merge Meta");
		}
		// -s overrides -m whatever their order on the command line.
		if (cmdline.hasSwitch('s'))
		{
			g_syncDBMeta = true;
			g_mergeMeta = false;
			dp("-s=run Sync DB Meta");
		}

		String		value;
		if ((value = cmdline.getSwitchString('f')) != null)
		{
			g_fromFile = value;
			dp(new StringBuffer("-f=").append(g_fromFile).toString());
		}
		if ((value = cmdline.getSwitchString('t')) != null)
		{
			g_toFile = value;
			dp(new StringBuffer("-t=").append(g_toFile).toString());
		}
		if ((value = cmdline.getSwitchString('o')) != null)
		{
			g_outFile = value;
			dp(new StringBuffer("-s=").append(g_outFile).toString());
		}
		
		// -? is checked after the values are echoed, and it exits with status 0 before the
		// required-file check.
		if (cmdline.hasSwitch('?'))
		{
			usage();
			System.exit(0);
		}

		// A missing -f or -t exits with status 1 after printing usage.
		if (g_fromFile == null || g_toFile == null)
		{
			dp("** Must specify source and destination MetaData");
			usage();
			System.exit(1);
		}
	}





	/**
	 *	Synchronizes a DataServer physical schema with the MetaData DataSources.
	 *
	 *	assumes DB Meta file in same format as from DataServer
	 */
	public static MetaData syncDBMeta( MetaData srcDBMeta, MetaData destDBMeta )
	{
		// Only the text after the last ':' is kept, so "srv:host:sales" gives "sales". A name
		// without ':' is kept whole, since lastIndexOf gives -1 and the substring starts at 0. The
		// name is used only for full-text cleanup.
		String			dbname = srcDBMeta.getNameProperty();
		if (dbname != null)
			dbname = dbname.substring(dbname.lastIndexOf(':') + 1);
		
		// When either root is not database metadata, null is returned before either tree is
		// changed.
		if ( DBMDUtil.isDatabaseMeta( srcDBMeta ) == false
			 ||  DBMDUtil.isDatabaseMeta( destDBMeta ) == false )
		{
			return null;
		}
		syncUserProperties( srcDBMeta, destDBMeta );
		syncSystemProperties( dbname, srcDBMeta, destDBMeta );
	
		MetaData	meta = srcDBMeta.getFirstChild();
		while ( meta != null )
		{
			MetaData victim = meta;
			meta = meta.getNextMetaData();	// setup next meta
			// Every source child is detached, matched or not, so srcDBMeta ends with no children.
			victim.remove();				// remove from list (regardless of match)

			String type = victim.getType();
			MetaData match = destDBMeta.findChildIgnoreCase(type, "Name", victim.getNameProperty());

			// For database-level foreign keys, only JoinType is copied onto an existing match, and
			// unmatched keys are dropped rather than added.
			if (DBMDUtil.isForeignKeyType(type))
			{
				if (match != null)
					syncJoinTypeProperty( victim, match );
				victim = null;
				continue;
			}
			
			// Unmatched nodes of any type are appended, and so are matched nodes that are neither
			// tables nor views (such as RELATIONSHIP), which then sit beside the old node of the
			// same name.
			if ( match != null && (DBMDUtil.isTableType(type) || DBMDUtil.isViewType(type)) )
			{
				syncTableMeta(dbname, victim, match);
			}
			else
			{
				destDBMeta.appendTail( victim );
			}
		}
		// Runs after all tables are in place, so the lookups see the final set of tables and
		// views.
		syncRelationshipMeta( destDBMeta );
		
	    return destDBMeta;
	}


	/**
	 * Copies each property named JoinType, ignoring case, under the source's spelling; every other
	 * property is left alone.
	 */
	public static void syncJoinTypeProperty( MetaData srcMeta, MetaData destMeta )
	{
		int 	propCnt = srcMeta.getValueCount();
		for (int i=0; i<propCnt; i++)
		{
			String prop = srcMeta.getName(i);
			if ( "JoinType".equalsIgnoreCase( prop ) )
				destMeta.setValue( prop, srcMeta.getValue(i) );
		}
	}


	/**
	 * After synchronizing with DataServer/rtdesign,
	 * cleanup dangling RelationshipMetaData,
	 * which survived the match-up.
	 */
	static void syncRelationshipMeta(MetaData dbSchema)
	{
		MetaData m;
		// Relationships are collected first because cleanup removes nodes, which would break a
		// walk of the live child list.
		Vector v = new Vector();
		for (m = dbSchema.getFirstChild(); m != null; m = m.getNextMetaData())
		{
			String type = m.getType();
			if ("RELATIONSHIP".equalsIgnoreCase(type))
				v.addElement(m);
		}
		Enumeration e = v.elements();
		while (e.hasMoreElements())
		{
			m = (MetaData)e.nextElement();
			String tabname = m.getStringValue("_Table", null);
			// _Table is checked first; _RefTable is checked only if the relationship survives, so
			// no relationship is removed twice.
			if (cleanupRelMetaIfRequired(dbSchema, tabname, m) == false)
			{
				tabname = m.getStringValue("_RefTable", null);
				cleanupRelMetaIfRequired(dbSchema, tabname, m);
			}
		}
	}



	/**
	 * Properties present only in the destination are never cleared here.
	 */
	public static void syncSystemProperties( String dbname, MetaData srcMeta, MetaData destMeta )
	{
		int 	propCnt = srcMeta.getValueCount();
		for (int i=0; i<propCnt; i++)
		{
			String prop = srcMeta.getName(i);

			if ( prop.equals("_AutoInc") )
			{
				int autoSrcInc = srcMeta.getIntValue("_AutoInc",-1);
				boolean boolSrcInc = srcMeta.getBooleanValue("_AutoInc",false);
				String autoSrcName = srcMeta.getStringValue("_AutoName",null);

				// The destination is set to 1 only when the source marks auto-increment (a
				// positive int, true, or any _AutoName) and either the destination already does or
				// the source has an _AutoName. For example, source _AutoInc=1, no _AutoName and no
				// destination value leaves the destination unchanged.
				if ( (autoSrcInc != -1 && autoSrcInc > 0) || boolSrcInc || autoSrcName != null)
				{
					int autoDestInc = destMeta.getIntValue("_AutoInc",-1);
					boolean boolDestInc = destMeta.getBooleanValue("_AutoInc",false);
					if ( (autoDestInc != -1 && autoDestInc > 0) || boolDestInc || autoSrcName != null)
					{
						destMeta.setValue( prop,new Integer(1) );
					}
				}
			}
			else if ( isSystemProperty(prop) )
			{
				// Only these system properties are copied verbatim; others such as _Columns or
				// _Table keep their destination values.
				if (   "_VisibleInDesigner".equalsIgnoreCase(prop)
					|| "_UserEditable".equalsIgnoreCase(prop)
					|| "_TableSpace".equalsIgnoreCase(prop)
					|| "_SchemaVerMajor".equalsIgnoreCase(prop)
					|| "_SchemaVerMinor".equalsIgnoreCase(prop)
					|| "!TxtSrchSource".equalsIgnoreCase(prop)
					|| "_AutoName".equalsIgnoreCase(prop)
					|| "^Versioned".equalsIgnoreCase(prop)
					|| "^VersionedName".equalsIgnoreCase(prop)
					|| "^VersionBaseName".equalsIgnoreCase(prop) )
				{
					destMeta.setValue( prop, srcMeta.getValue(i) );
				}

				// !TxtSrchCols is copied only if every listed column exists in the destination
				// table. After the copy, the primary key's _Columns must also exist there. A
				// missing primary key, a missing column or a failed second check removes the
				// table's full-text index, and in the last case the property has already been
				// copied.
				if (   "!TxtSrchCols".equalsIgnoreCase(prop) )
				{
					MetaData pkey = srcMeta.findChild("PRIMARYKEY", null, null);
					boolean ftok = (pkey != null);
					String [] cols = srcMeta.getStringArrayValue(prop);

					// For example, columns {A, B} with only A in the destination leave ftok false
					// after B, so the property is not copied.
					for (int c=0; c<cols.length && ftok; c++)
						ftok = (destMeta.findChildIgnoreCase("COLUMN", "Name", cols[c]) != null);

					if (ftok)
					{
						destMeta.setValue( prop, srcMeta.getValue(i) );

						cols = pkey.getStringArrayValue("_Columns");

						for (int c=0; c<cols.length && ftok; c++)
							ftok = (destMeta.findChildIgnoreCase("COLUMN", "Name", cols[c]) != null);
					}

					if (!ftok)
					{
						// Without a database name (the root had no Name), no index cleanup is
						// tried.
						if (dbname != null)
						{
							 try
							 {
								 FullTextSearch.createFromMeta(srcMeta, dbname).removeIndexTable();
								 FullTextIndexer.tableRemove(srcMeta, dbname);
							 }
							 catch (Exception x) { /* No worry */ }
						}
					}
				}
			}
		}
	}




	/**
	 * @param String dbname - the database name
	 * @param MetaData srcTableMeta - MetaData generated from Data server
	 * @param MetaData destTableMeta - original MetaData
	 */
	public static MetaData syncTableMeta
	(
		String dbname,
		MetaData srcTableMeta,
		MetaData destTableMeta
	)
	{
		// The table's own properties are synced before its children are walked.
		syncUserProperties( srcTableMeta, destTableMeta );
		syncSystemProperties( dbname, srcTableMeta, destTableMeta );

		MetaData	meta = srcTableMeta.getFirstChild();
		
		while ( meta != null )
		{
			MetaData victim = meta;
			meta = meta.getNextMetaData();			// setup next meta
			victim.remove();						// remove from list (regardless of match)

			String type = victim.getType();

			MetaData match = destTableMeta.findChildIgnoreCase(type, "Name", victim.getNameProperty());

			// Key children are never added or replaced; only JoinType reaches an existing match.
			if (DBMDUtil.isPrimaryKeyType(type) || DBMDUtil.isForeignKeyType(type))
			{
				if (match != null)
					syncJoinTypeProperty( victim, match );
				victim = null;
			}
			else if (match != null)
			{
				// Other matched children, such as columns or indexes, get their properties synced,
				// and their own children are then moved under the match.
				syncUserProperties( victim, match );				// sync all properties
				syncSystemProperties( dbname, victim, match );
				//append all new children to match
				MetaData m = victim.getFirstChild();
				while (m != null)
				{
					MetaData v = m;
					m = m.getNextMetaData();
					v.remove();
					match.addChild( v );
				}
			}
			else if ( DBMDUtil.isColumnType(type) )
			{
				// Source columns with no destination match are dropped, so this step adds no new
				// columns.
				victim = null;
			}
			else
			{
				// Unmatched children of other types are appended; either way srcTableMeta ends
				// with no children.
				destTableMeta.appendTail( victim );
			}
		}
	
	    return destTableMeta;
	}


	/**
	 * Every non-system property overwrites the destination's value, and properties found only in
	 * the destination stay.
	 */
	public static void syncUserProperties( MetaData srcMeta, MetaData destMeta )
	{
		int 	propCnt = srcMeta.getValueCount();
		for (int i=0; i<propCnt; i++)
		{
			String prop = srcMeta.getName(i);

			if (isSystemProperty(prop) == false) 
				destMeta.setValue( prop, srcMeta.getValue(i) );
		}
	}

	
	private static void usage ()
	{
		dp(""); dp("Usage :");
		dp("\t-v             - verbose");
		dp("\t-m             - run mergeMeta (Default Action)");

		dp("\t-s             - run syncDBMeta");
		dp("\t-o <out file>  - send the resulting MetaData to this file");
		dp("\t-f <from meta> - merge/sync 'from' this MetaData (file)");
		dp("\t-t <to meta>   - merge/sync 'to' this MetaData (file)");

		dp("\t-?             - print this message"); 
	}
}
