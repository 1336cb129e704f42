package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.fulltextsearch.FullTextSearchException;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Vector;

/**
 * AmbryTable - Handles the creation, alteration and dropping of tables.
 */

class AmbryTable {

    /**
     * Alter the given table using the new meta data.
     *
     * @param dbConn    Database connection (not null)
     * @param curSchema Existing schema      (not null)
     * @param modSchema New schema           (not null)
     * @param curVSchema the current version schema (could be changing)
     * @param xMsgs     Vector of msgs to add X to (not null)
     * @param dbSchema  Database schema object, or null to default.
     *
     * @exception AmbryTableException is thrown if something goes wrong.
     */
    public static void alter(AgConnection dbConn, MetaData curSchema, MetaData modSchema,
                             MetaData curVSchema,  Vector xMsgs, MetaData dbSchema)
                                 throws AmbryTableException {

        String bTableName = curSchema.getNameProperty();
        String vTableName = curSchema.getStringValue("^VersionedName", null);

        // if ReadOnly, throw exception
        Boolean readOnly = (Boolean)curSchema.getObjectValue("ReadOnly");
        // ReadOnly must be a Boolean if present; a missing value allows the alteration.
        if (readOnly != null && readOnly.booleanValue())
            throw new AmbryTableException(null, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterReadonly, bTableName, null);

        // if this is a version backup table, throw exception
        String vBaseName = curSchema.getStringValue("^VersionBaseName");
        // An empty ^VersionBaseName counts the same as a missing one.
        if (vBaseName != null && !("".equals(vBaseName)))
            throw new AmbryTableException(null, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterVersion, bTableName, null);


        // if drop versioning, drop versioning table

        if (AgVersionTable.dropVersioning(curSchema, modSchema)) {
            try {
                PvDatabase.dropTable(dbConn, vTableName, null);
                // The properties are removed only after the drop succeeds, so a failed drop leaves
                // the schema still naming the version table.
                curSchema.deleteProperty("^Versioned");
                curSchema.deleteProperty("^VersionedName");
            }
            catch (java.sql.SQLException x) {
                throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterDropVerEx, bTableName, null);
            }
        }

        if (AgVersionTable.alterVersioning(curSchema, modSchema) ||
            AgVersionTable.addVersioning(curSchema, modSchema)) {
            // Version info 2 forbids auto-increment columns; both the current and the new schema
            // are checked before any table is altered.
            if (AgVersionTable.getVersionInfo(modSchema) == 2) {

                MetaData autoCol = MDUtil.findAutoIncrColumn(curSchema);
                if (autoCol == null)
                    autoCol = MDUtil.findAutoIncrColumn(modSchema);
                if (autoCol != null)
                    throw new AmbryTableException(null, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterManualVersionEx, curSchema.getNameProperty(), null);
            }

            // Only an altered versioning setting is recorded into curSchema here.
            if (AgVersionTable.alterVersioning(curSchema, modSchema))
                curSchema.setValue("^Versioned", AgVersionTable.getVersionInfo(modSchema));
        }

        // A nonzero result means the fulltext indexes must be recreated after the main table is
        // altered.
        int ftAction = 0;

        // do text searching index alterations, if necessary

        try {
            ftAction = AgFTIndex.alter(dbConn, curSchema, modSchema);
            if (AgFTIndex.dropIndices(curSchema, modSchema))
                curSchema.deleteProperty("!TxtSrchCols");
        }
        catch (SQLException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterFulltext, bTableName, null);
        }
        catch (FullTextSearchException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterFulltext, bTableName, null);
        }

        // alter the version table when versioning is on
        if (AgVersionTable.versioningOn(curSchema) && curVSchema != null) {
            try {
                AgVersionTable.alter(dbConn, curSchema, modSchema, curVSchema, xMsgs, dbSchema);
            }
            catch (AmbryTableException x) {
                throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterVersionEx, vTableName, null);
            }
        }

        // do main table alterations
        try {
            // The main table is altered after index and version table changes, so a failure here
            // leaves those already applied.
            AgTable.alter(dbConn, curSchema, modSchema, xMsgs, dbSchema);
        }
        catch (AmbryTableException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterEx, bTableName, null);
        }

        // Indexes are recreated from curSchema once the main table alteration has succeeded.
        if (ftAction != 0) {
            // Recreate the fulltext indexes.
            try {
                AgFTIndex.create(dbConn, curSchema);
            }
            catch (SQLException x) {
                throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterCreateFulltext, bTableName, null);
            }
            catch (FullTextSearchException x) {
                throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterCreateFulltext, bTableName, null);
            }
        }
    }

    /**
     * Create the given table from the meta schema information.
     *
     * @param dbConn      Database connection      (not null)
     * @param tableSchema Table description        (not null)
     * @param createTable not used
     * @param dbSchema    Database schema object, or null to default.
     */
    public static MetaData create(AgConnection dbConn, MetaData tableSchema,
                                  boolean createTable, MetaData dbSchema) throws AmbryTableException {

        String tableName = tableSchema.getNameProperty();
        dbConn.getDBEnv().getDBName();

        MetaData vTableSchema = null;
        boolean ftColsAdded = false;
        // Stays true until every step after main table creation succeeds, so the finally block
        // drops the main table on any failure, unchecked exceptions included.
        boolean dropTable   = true;
        try {
            // Create the main table.
            AgTable.create(dbConn, tableSchema, dbSchema);
        }
        catch (AmbryTableException x) {
            // A failure here is thrown before the cleanup try, so no table is dropped.
            throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableCreateEx, tableName, null);
        }
        try {
            // Do text indexing before versioning.
            ftColsAdded = AgFTIndex.create(dbConn, tableSchema);

            if (AgVersionTable.versioningOn(tableSchema)) {
                // If this is a NoIndexedDescendant table, we don't allow auto-increment fields...
                if (AgVersionTable.getVersionInfo(tableSchema) == 2) {

                    MetaData autoCol = MDUtil.findAutoIncrColumn(tableSchema);
                    if (autoCol != null)
                        throw new AmbryTableException(null, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableAlterManualVersionEx, tableSchema.getNameProperty(), null);
                }
                vTableSchema = AgVersionTable.create(dbConn, tableSchema, dbSchema);
            }
            dropTable = false;
        }
        catch (SQLException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableFTIndexEx, tableName, null);
        }
        catch (FullTextSearchException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableFTIndexEx, tableName, null);
        }
        catch (AmbryTableException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableVersionEx, tableName, null);
        }
        finally {
            if (dropTable) {
                try {
                    // Cleanup errors are ignored so the original failure is the one thrown.
                    PvDatabase.dropTable(dbConn, tableName, tableSchema);
                }
                // Ignore this exception.
                catch (SQLException x) {
                }
                if (ftColsAdded) {
                    try {
                        AgFTIndex.drop(dbConn, tableSchema);
                    }
                    // Ignore these exceptions.
                    catch (SQLException x) {
                    }
                    catch (FullTextSearchException x) {
                    }
                }
            }
        }
        // Null when versioning is off.
        return vTableSchema;
    }


    /**
     * Drop the given table.
     *
     * @param dbConn      Database connection  (not null)
     * @param tableSchema Table desription     (not null)
     * @param forceDrop   Ignore readonly and backup table attributes if true.
     * @param dropVersion drop any versioning table as well if true
     */
    public static void drop(AgConnection dbConn, MetaData tableSchema, boolean forceDrop, boolean dropVersion)
                             throws AmbryTableException {

        // The unnormalized name is used both for the drop and in error messages.
        String tableName = tableSchema.getUnnormalizedNameProperty();

        // forceDrop skips both the ReadOnly and the backup table checks.
        if (!forceDrop) {
            // if ReadOnly, throw exception
            Boolean readOnly = (Boolean)tableSchema.getObjectValue("ReadOnly");
            if (readOnly != null && readOnly.booleanValue())
                throw new AmbryTableException(null, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableDropReadonly, tableName, null);

            // if this is a version backup table, throw exception
            if (dropVersion == false) {
                String vBaseName = tableSchema.getStringValue("^VersionBaseName");
                if (vBaseName != null && ! ("".equals(vBaseName)))
                    throw new AmbryTableException(null, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableDropVersion, tableName, null);
            }
        }

        try {
            // The main table goes first; if this fails, the index and the version table are left
            // untouched.
            PvDatabase.dropTable(dbConn, tableName, tableSchema);
        }
        catch (SQLException x) {
            throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableDropEx, tableName, null);
        }

        // drop the text searching index, if necessary

        if (AgFTIndex.ftIdxOn(tableSchema, false)) {
            try {
                AgFTIndex.drop(dbConn, tableSchema);
            }
            catch (SQLException x) {
                throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableDropFTEx, tableName, null);
            }
            catch (FullTextSearchException x) {
                throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableDropFTEx, tableName, null);
            }
        }

        // finally, drop version table if it exists

        if (dropVersion) {
            String vTableName = tableSchema.getStringValue("^VersionedName", null);
            // Without a version table name there is nothing more to drop.
            if (vTableName != null) {
                try {
                    PvDatabase.dropTable(dbConn, vTableName, null);
                }
                catch (SQLException x) {
                    throw new AmbryTableException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryTableDropVerEx, tableName, null);
                }
            }
        }
   }
}
