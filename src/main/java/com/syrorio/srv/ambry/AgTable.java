package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains static methods to create and alter tables in a database
 */

class AgTable {

    /**
     * Used to alter database table.
     */

    public static void alter( AgConnection dbConn, MetaData curSchema,
	MetaData modSchema, Vector xMsgs, MetaData dbSchema )
	throws AmbryTableException
    {
	// Any failure below is rethrown as message 94 naming the table; ALTER statement failures are
	// reported through xMsgs instead.
	String sqlStmts[] = null;
	Vector executed = new Vector() ;
	String autoName2=null;
	boolean isSuccess=true;
	String tableName = curSchema.getUnnormalizedNameProperty();

	 // filter out unwanted stuff

	MetaData sysChangeSet = DBTable.filterTableChanges( curSchema, modSchema );

	try {
	    // Look for autoincrement changes to columns
	    if (sysChangeSet.getChildEntryCount() > 0) {
		// Each child of the filtered change set names a column. An entry whose autoincrement or
		// autoincrement name is applied here to curSchema is removed from the change set, so no
		// ALTER is generated for it.
		MetaData m = sysChangeSet.getFirstChild();
		while (m != null) {
		    MetaData next = m.getNextMetaData();
		    MetaData n = DBTable.getColumn(curSchema, m.getNameProperty());
		    if (n != null) {
			boolean removeColumn = false;

			// Check autoincrement
			int mAutoInc = m.getIntValue("_AutoInc", -1);
			// _AutoInc is read both as an int and as a boolean. An int reading of -1 means the
			// change set carries no _AutoInc, and the autoincrement flag is then left alone.
			boolean mHasAutoInc = m.getBooleanValue("_AutoInc", false);
			int nAutoInc = n.getIntValue("_AutoInc", -1);
			boolean nHasAutoInc = n.getBooleanValue("_AutoInc", false);
			if (n != null &&
			    mAutoInc != -1 && (
				mAutoInc > 0 || mHasAutoInc
			    )
			) {
			    // Autoincrement is switched on only when the current column has it off (int 0 or
			    // absent, and boolean false).
			    if (
				(
				    nAutoInc == -1 ||
				    nAutoInc <= 0
				) && !nHasAutoInc
			    ) {
				n.setProperty("_AutoInc", Misc.ONE);
				removeColumn = true;
			    }
			} else if (
			    n != null &&
			    mAutoInc != -1 && (
				mAutoInc == 0 || !mHasAutoInc
			    ) && (
				nAutoInc == -1 ||
				nAutoInc != 0
			    ) && nHasAutoInc
			) {
			    // Switching autoincrement off only touches the current column when it has the flag
			    // on.
			    n.setProperty("_AutoInc", Misc.ZERO);
			    removeColumn = true;
			}

			// Check autoincrement name
			String mAutoName = m.getStringValue("_AutoName", null);
			if (n != null) {
			    autoName2 = n.getStringValue("_AutoName", null);
			}
			// When either side carries an _AutoName, the change set's name is copied onto the
			// current column, even if that name is null, and the entry leaves the change set.
			if((
				mAutoName != null &&
				autoName2 != null &&
				!mAutoName.equalsIgnoreCase(autoName2)
			    ) || (
				mAutoName != null ||
				autoName2 != null
			    )
			) {
			    if (n != null) {
				n.setProperty("_AutoName", mAutoName);
				removeColumn = true;
			    }
			} 

			if (removeColumn) {
			    m.remove();
			} else {
			    // The entry stays in the change set, so a name change is only forwarded to the DDL
			    // generator when the platform supports named sequences.
			    mAutoName = m.getStringValue("_AutoName", null);
			    if (mAutoName != null) {
				// A missing platform meta or SUPPORTED child counts as no support.
				int namedSeqsSupported = 0;
				MetaData platformMeta =
				    dbConn.getDBMSPlatform().getMeta();
				if (platformMeta != null) {
				    MetaData supportedMeta =
					platformMeta.findChild(
					    "SUPPORTED", null, null
					);
				    if (supportedMeta != null) {
					namedSeqsSupported =
					    supportedMeta.getIntValue(
						"AutoIncrSeqName", 0
					    );
				    }
				}
				if (namedSeqsSupported == 0) {
				    // DB system doesn't support named
				    // sequences, so don't even
				    // process name changes
				    m.deleteProperty("_AutoName");
				}
			    }
			}
		    }
		    m = next;
		}
		// Checked again because the loop above may have removed every entry.
		if (sysChangeSet.getChildEntryCount() > 0) {
		    AgiSqlDDLGenerator DDLGenerator =
			dbConn.getDBMSPlatform().getDDLGenerator();
		    sqlStmts = DDLGenerator.generateAlterStmts(
			sysChangeSet, xMsgs, dbConn.getConnection()
		    );
		    if (sqlStmts != null) {
			// A failed statement leaves isSuccess false, so neither schema sync runs. The error
			// text goes to xMsgs and nothing is thrown.
			isSuccess = executeAlterCmds(dbConn, sqlStmts, xMsgs);
		    }
		 }
	     }
	    // An empty change set leaves isSuccess true, so user metadata is still synced.
	    if (isSuccess) {
		syncTableSchema(
		    dbConn, curSchema, sysChangeSet, dbSchema
		);
		syncUserMeta(curSchema, modSchema);
	    }
	}
	catch (AmbryException x) {
	    throw new AmbryTableException(
		x,
		AmbryRsrc.getIC(),
		AmbryRsrc.AgTableAlterEx,
		tableName,
		null );
	} catch (MalformedMetaDataException x) {
	  throw new AmbryTableException(
		x,
		AmbryRsrc.getIC(),
		AmbryRsrc.AgTableAlterEx,
		tableName,
		null );
	}catch (Exception x) {
	  System.out.println("Exception "+x);
	  throw new AmbryTableException(
		x,
		AmbryRsrc.getIC(),
		AmbryRsrc.AgTableAlterEx,
		tableName,
		null );
	}

    } // alter

    /**
     * Walk through a set of schema and capture the names of all
     * UUID columns. This method is called from create and alter
     * to save off the UUID column names in the event we have to
     * mogrify the _ColType setting to get the DDL drivers to do
     * the right thing on a particular DB system.
     */
    public static Vector collectUUIDs( Vector v, MetaData curSchema ) {
	MetaData f = curSchema.getFirstChild();
	while( f != null ) {
	    // Matching is case-insensitive. Names are appended to v, which is also returned so callers
	    // can reassign it.
	    if( f.getStringValue( "_ColType" ).equalsIgnoreCase( "UUID" ) ) 
		v.addElement( f.getNameProperty() );
	    f = f.getNextMetaData();
	}

	return v;
    }

    /**
     * Used to create a database table.
     */
    public static MetaData create(
	AgConnection dbConn, MetaData tableSchema, MetaData dbSchema ) 
	throws AmbryTableException 
    {
	String tableName = null;
	try {
	    // tableName stays null until createTable returns, so the SQLException handler drops the
	    // table only after it has been created.
	    tableName = PvDatabase.createTable(dbConn, tableSchema);
	    // Honor DBMS' case rules
	    tableName = PvDBMeta.getCasedName(dbConn, tableName);
	    // Read the table meta-data of the new table
	    MetaData schema = PvDBMeta.getTableSchema(
		dbConn, null, tableName, dbSchema
	    );
	    // Save off the UUID column names and merge the good table
	    // results w/ the user defined columns if there are any.
	    Vector v = new Vector();
	    // mergeMeta copies the schema read from the database onto tableSchema. The UUID column
	    // names are taken first so their _ColType can be reset to UUID afterwards.
	    v = collectUUIDs( v, tableSchema );
	    DBTable.mergeMeta(schema, tableSchema);
	    // Restore the user defined UUIDs
	    restoreUUIDs( v, tableSchema );
	    // Lastly, remove the state prop
	    DBMDUtil.removePropFromTree( tableSchema, "State" );
	} catch (DBNotSupportedException x) {
	    throw new AmbryTableException(
		x,
		AmbryRsrc.getIC(), 
		AmbryRsrc.AgTableCreateEx,
		tableName,
		null);
	} catch (InstantiationException x) {
	    throw new AmbryTableException(
		x, AmbryRsrc.getIC(), AmbryRsrc.AgTableCreateEx, tableName, null 
	    );
	} catch (IllegalAccessException x) {
	    throw new AmbryTableException(
		x, AmbryRsrc.getIC(), AmbryRsrc.AgTableCreateEx, tableName, null 
	    );
	} catch (MalformedMetaDataException x) {
	  throw new AmbryTableException(
		x, AmbryRsrc.getIC(), AmbryRsrc.AgTableCreateEx, tableName, null 
	    );
	} catch (SQLException x) {
	    // On an SQL failure after creation the new table is dropped. A failing drop reports
	    // message 91 instead of the original error 89.
	    if (tableName != null) {
		try {
		    PvDatabase.dropTable(
			dbConn, tableSchema.getUnnormalizedNameProperty(),
			tableSchema
		    );
		} catch (Exception e) {
		    throw new AmbryTableException(
			e,
			AmbryRsrc.getIC(), 
			AmbryRsrc.AgTableCreateDropEx,
			tableName,
			null
		    );
		}
	    }
	    throw new AmbryTableException(
		x, AmbryRsrc.getIC(), AmbryRsrc.AgTableCreateEx, tableName, null 
	    );
	}
	// The caller's tableSchema is returned, updated in place, not the schema read back from the
	// database.
	return tableSchema;
    }

    /**
     * Execute a set of supplied ALTER TABLE statments
     * @param dbConn the database connection
     * @param alterCmds the set of SQL ALTER TABLE statments to execute
     * @param xMsgs an output parameter which is a set of messages describing
     * any exceptions which occurred while executing the SQL statements.
     * @return boolean true if all statements executed successfully, otherwise
     * false.
     */
    protected static boolean executeAlterCmds(
	AgConnection dbConn, String[] alterCmds, Vector xMsgs ) 
    {
	boolean status = true;
	// Execution continues past a failure. Every statement is attempted, and each failure adds one
	// message 93 holding the SQL text.
	for( int i = 0; i < alterCmds.length ; i++ ) {
	    try {
		dbConn.executeUpdate(alterCmds[ i ]);
	    } catch (java.sql.SQLException x) {
		String msg = AmbryRsrc.getIC().buildMessage(
		    AmbryRsrc.AgTableAlterCmdsEx,
		    x.getMessage(),
		    alterCmds[ i ] );
		xMsgs.addElement(msg);
		status = false;
	    }
	}

	return status;
    } // executeAlterCmds

    /**
     * Walk through a set of columns in a schema and restore the _ColType
     * to UUID for any columns in the columns vector.
     */
    public static void restoreUUIDs( Vector v, MetaData curSchema ) {
	Enumeration e = v.elements();
	while( e.hasMoreElements() ) {
	    MetaData m = DBTable.getColumn(
		curSchema, (String)e.nextElement() );
	    m.setValue( "_ColType", "UUID" );
	}
    }

    /**
     * Given the 'altered' schema, resync the master schema metadata
     * to ensure that the Ambry metadata stays in sych w/ the real
     * ALTERed table.
     * @param dbConn the database connection
     * @param curSchema the current schema, which is loaded up from the
     * database everytime the table is modified. It is used to read in
     * the flat "clone" of the table so we resync other user meta like
     * TYPE, versioning, TXTSRCH, etc.
     * @param sysChangeSet the set of changes required to the Ambry 
     * meta-data, if any at all.
     * @param dbSchema the database 
     * @exception AmbryTableException
     */
    static void syncTableSchema(
	AgConnection dbConn, 
	MetaData curSchema, 
	MetaData sysChangeSet,
	MetaData dbSchema
    ) throws AmbryTableException 
    {
	MetaData schema = null;
	String tableName = curSchema.getUnnormalizedNameProperty();

	// If the change set is empty, 
	// then nothing in the db meta-data has changed.
	// We know this since, at this point in the logic, the only
	// kind of changes that are possible are db related changes. So,
	// if filterChanges() has made us an empty change-set, then we
	// can return immediately.

	if( sysChangeSet.getChildEntryCount() <= 0 )
	    return;

	try {
	    // The table is re-read after the ALTER so that the state the database reports is what gets
	    // merged.
	    schema = PvDBMeta.getTableSchema( dbConn, null, tableName, dbSchema );
	} catch (SQLException x) {
	    throw new AmbryTableException( 
		x, AmbryRsrc.getIC(), AmbryRsrc.AgTableGetSchemaEx, tableName, null );
	}

	/*
	 *  We have to cleanup the curSchema to remove any to-be-deleted
	 *  schema before we can merge the new db schema over the curSchema.
	 */
	
	MetaData meta = sysChangeSet.getFirstChild();
	while (meta != null) {
	    // The next sibling is taken before remove() so the walk continues past a removed entry.
	    MetaData victim = meta;
	    meta = meta.getNextMetaData();
	    int state = victim.getIntValue( "State", -1 );

	    // State 2 marks a deletion. The entry always leaves the change set, but it is removed from
	    // curSchema only if the re-read table has no child with that Name or _DbName.
	    if( state == 2 ) {

		// remove the change-set victim from the sysChangeSet
		
		victim.remove();

		String name = victim.getUnnormalizedNameProperty();
		String type = victim.getType();

		MetaData m = schema.findChildIgnoreCase( type, "Name", name );
		if( m == null ) 
		    m = schema.findChildIgnoreCase( type, "_DbName", name );

		if (m == null) {

		    // No longer in the db, so we nuke it from curSchema
		    
		    victim=curSchema.findChildIgnoreCase(type,"Name",name);
		    if(victim == null)
			victim=curSchema.findChildIgnoreCase(
			    type, "_DbName", name );
		    if (victim != null)
			victim.remove();
		}
	    }
	}

	Vector v = new Vector();

	/*
	 *  There's a possibility for UUID columns, but since
	 *  we are not touching the the ColType of UUID columns
	 *  we could be in a situation where we have a UUID column which
	 *  doesn't match, given the rules inside of filter, in which case
	 *  the UUID column would be removed and would not be present
	 *  in the base table meta-data. So ... merge the changeset into
	 *  the curSchema, again, but first, save off any UUID columns because
	 *  the driver is going to puke on them incorrectly.
	 */
	    
	v = collectUUIDs( v, curSchema );
	DBTable.mergeMeta(schema, curSchema);

	/*
	 *  Merge db schema with the master schema, which ensures that the
	 *  new meta data elements are present in the schema (like new columns,
	 *  for e.g.)
	 */

	DBMDUtil.removePropFromTree( sysChangeSet, "State" );
	// UUID names from the change set are added so that a column marked UUID there keeps that type
	// after the merge.
	v = collectUUIDs( v, sysChangeSet );
	// Type, width and scale are stripped so that merging the change set cannot override what was
	// read back from the database.
	DBMDUtil.removePropFromTree( sysChangeSet, "_ColType" );
	DBMDUtil.removePropFromTree( sysChangeSet, "_Width" );
	DBMDUtil.removePropFromTree( sysChangeSet, "_Scale" );
	DBTable.mergeMeta( sysChangeSet, curSchema );
	restoreUUIDs( v, curSchema );

    } // syncTableSchema

    /**
     * There may be addition or deleted user properties which must be
     * applied to the final (base) schema, so we process any user
     * mods adding, deleting, and merging any changes applied over
     * the top of the ALTERed schema.
     * @param curSchema the current schema which we are goign to 
     * update with the new user metadata
     * @param usrChangeSet the set of changes which we are going to
     * apply to the curSchema.
     */

    static void syncUserMeta( MetaData curSchema, MetaData usrChangeSet ) 
     throws AmbryTableException 
    {
	
	 // process user property changes

	MetaData meta = usrChangeSet.getFirstChild();
	while (meta != null) {
	    MetaData victim = meta;
	    // The next sibling is taken first because every entry is detached from usrChangeSet,
	    // leaving it with no children.
	    meta = meta.getNextMetaData();
	    victim.remove();
	    
	    // State 1 appends, 2 deletes and 3 merges into curSchema; entries with any other state are
	    // dropped.
	    int state = victim.getIntValue("State", -1);
	    
	    if (state == 2) {
		/*
		 *  This property has been deleted in the meta-data
		 *  loaded into the designer. Nuke it from the base
		 *  table def so it doesn't get applied to the curSchema
		 */
		victim = curSchema.findChildIgnoreCase(
		    victim.getType(), "Name", victim.getNameProperty() );
		victim.remove();
	    }
	    else if (state == 1 ) {
		curSchema.appendTail(victim);
	    }
	    else if (state == 3 ) {
		MetaData m = curSchema.findChildIgnoreCase(
		    victim.getType(), "Name", victim.getNameProperty() );
		MetaData.mergeMeta( victim, m );
	    }
	}

	/*
	 *  We handle versioning separately since is not represented in
	 *  the meta-data, other than being a property on the TABLE MetaData
	 *  object.
	 */

	int chgVer = AgVersionTable.getVersionInfo( usrChangeSet );
	int curVer = AgVersionTable.getVersionInfo( curSchema );

	if (chgVer != 0) {

	  // If we are trying to version a table w/ an AUTOINCR column
	  // we throw an except since there isn't supposed to be one
	   
	    if (chgVer == 2) {
		// Versioning value 2 is rejected with message 90 when the table has an autoincrement
		// column.
		MetaData autoCol = MDUtil.findAutoIncrColumn(curSchema);
		if (autoCol != null) {
		    throw new AmbryTableException( null, AmbryRsrc.getIC(),
  AmbryRsrc.AgTableCreateManualVersionEx, curSchema.getNameProperty(), null );

		}
	    }

	    // ^Versioned and ^VersionedName are copied together whenever the current table is
	    // unversioned or uses a different value.
	    if (curVer == 0 || (curVer != chgVer)) {

		/*
		 * Carry the new versioning settings over to the base
		 */

		curSchema.setProperty( "^Versioned", new Integer( chgVer ) ) ;
		curSchema.setProperty(
		    "^VersionedName", usrChangeSet.getProperty(
		    "^VersionedName" ) );
	    }
	}
	else {
	    // Only ^Versioned is removed; ^VersionedName stays on the table.
	    if( curVer != 0 ) {
		/*
		 *  We need to drop versioning
		 */

		curSchema.deleteProperty( "^Versioned" );
	    }
	}

	Object chgProp = usrChangeSet.getProperty( "!TxtSrchCols" );
	Object curProp = curSchema.getProperty( "!TxtSrchCols" );

	// Text-search columns follow the change set: a present value replaces the current one, and an
	// absent one deletes it.
	if( chgProp != null )
	    curSchema.setProperty( "!TxtSrchCols", chgProp );
	else if( curProp != null )
	    curSchema.deleteProperty( "!TxtSrchCols" );

    } // syncUserMeta
    
} // end AgTable
