/*
 * Maps integer message ids to localized text for the ambry server code. Each public constant is an
 * id, and getString hands it to one shared AgoRsrcMgr that is built on first use from the
 * package's resource path. Callers pass these constants rather than raw numbers, so the ids must
 * stay distinct; the values run without gaps from 0 to 152. The manager is created lazily under a
 * lock, so any thread may make the first getString call.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AmbryRsrc
{
  /**
   * Ids 0 to 21 cover the webbase: connecting, schema checks, and creating, dropping and altering
   * tables. Each value is the key getString looks up, so changing one changes the text shown
   * wherever that constant is used.
   */
  public static final int WebbaseNoSchema = 0;
  public static final int WebbaseErrorConnecting = 1;
  public static final int WebbaseInterrupedConnecting = 2;
  public static final int WebbaseFreeUnusedConn = 3;
  public static final int WebbaseGetUninitializedRoot = 4;
  public static final int WebbaseNoDBEnv = 5;
  public static final int WebbaseInitEx = 6;
  public static final int WebbaseIncompatibleSchema = 7;
  public static final int WebbaseCantCreateTables = 8;
  public static final int WebbaseCreateTablesEx = 9;
  public static final int WebbaseOldSchema = 10;
  public static final int WebbaseGetTablesEx = 11;
  public static final int WebbaseMergeSchemaEx = 12;
  public static final int WebbaseDelEx = 13;
  /**
   * Ids 22 to 29 cover the connection set: its size limit, initialization, allocation timeouts and
   * interrupts, transactions in progress and lost connections.
   */
  public static final int WebbaseSchemaOutOfSync = 14;
  public static final int WebbaseException = 15;
  public static final int WebbaseCreateTableEx = 16;
  public static final int WebbaseCreateTableConnect = 17;
  public static final int WebbaseDropTableSchema = 18;
  public static final int WebbaseDropTableEx = 19;
  public static final int WebbaseDropTableConnect = 20;
  public static final int WebbaseAlterTableEx = 21;
  /**
   * Ids 30 to 40 cover data sets: SQL generation, query parsing, and tables and fields that are
   * unknown, unnamed or unqualified; the last two are the validation variants of earlier ids.
   */
  public static final int ConnectionSetBadMax = 22;
  public static final int ConnectionSetCantInitialize = 23;
  public static final int ConnectionSetAllocateTimeout = 24;
  public static final int ConnectionSetAllocateInterrupted = 25;
  public static final int ConnectionSetTransInProgress = 26;
  public static final int ConnectionSetNeverAllocated = 27;
  public static final int ConnectionSetLostConn = 28;
  public static final int ConnectionSetEx = 29;
  public static final int DataSetSQLGenEx = 30;
  public static final int DataSetSQLGenErr = 31;
  public static final int DataSetParseQuery = 32;
  /**
   * Ids 41 to 52 cover downloads, on both the update side and the select side, including closed or
   * read-only state, missing data and bad counts.
   */
  public static final int DataSetUnknownTable = 33;
  public static final int DataSetNotFullText = 34;
  public static final int DataSetNoQuery = 35;
  public static final int DataSetUnnamedAlias = 36;
  public static final int DataSetUnnamedField = 37;
  public static final int DataSetUnqualifiedField = 38;
  public static final int DataSetUnqualifiedFieldValidation = 39;
  public static final int DataSetUnknownTableValidation = 40;
  public static final int DownloadUpdateClosed = 41;
  public static final int DownloadUpdateReadonly = 42;
  public static final int DownloadUpdateEx = 43;
  public static final int DownloadUpdateClientEx = 44;
  /**
   * Ids 53 to 58 cover row information lookups: unknown database, table, column or expression
   * type, and security expression errors.
   */
  public static final int DownloadUnknownSubdownload = 45;
  public static final int DownloadCorruptedInputStream = 46;
  public static final int DownloadUpdateNoData = 47;
  public static final int DownloadNoQuery = 48;
  public static final int DownloadSelectNoData = 49;
  public static final int DownloadBadCount = 50;
  /**
   * Ids 59 to 61 cover update requests. The insert, update and delete statement groups that follow
   * (62 to 87) each have read-only, SQL generation and failure ids, and insert and update add
   * required-field and validation-expression ids.
   */
  public static final int DownloadSelectClosed = 51;
  public static final int DownloadEmitException = 52;
  public static final int WebbaseRowInfoUnknownDatabase = 53;
  public static final int WebbaseRowInfoUnknownTable = 54;
  public static final int WebbaseRowInfoSecurityExpressionEx = 55;
  public static final int WebbaseRowInfoUnknownColumn = 56;
  public static final int WebbaseRowInfoUnknownExprType = 57;
  public static final int WebbaseRowInfoUnknownFTSEx = 58;
  public static final int UpdateRequestCrossDBTrans = 59;
  public static final int UpdateRequestPubNonVersioned = 60;
  public static final int UpdateRequestNoDataSet = 61;
  public static final int InsertStatementReadOnly = 62;
  public static final int InsertStatementRequired = 63;
  public static final int InsertStatementValidationFailed = 64;
  public static final int InsertStatementInsertExprParseErr = 65;
  public static final int InsertStatementInsertExprEx = 66;
  public static final int InsertStatementValidExprParseErr = 67;
  public static final int InsertStatementValidExprEx = 68;
  public static final int InsertStatementValidExprNullField = 69;
  public static final int InsertStatementAutoincEx = 70;
  public static final int InsertStatementGenSqlEx = 71;
  public static final int InsertStatementInsertFailed = 72;
  public static final int UpdateStatementReadOnly = 73;
  public static final int UpdateStatementRequired = 74;
  public static final int UpdateStatementValidationFailed = 75;
  public static final int UpdateStatementUpdateExprParseErr = 76;
  public static final int UpdateStatementUpdateExprEx = 77;
  public static final int UpdateStatementValidExprParseErr = 78;
  public static final int UpdateStatementValidExprEx = 79;
  /**
   * Id 88 is shared by modifying statements that need a primary key.
   */
  public static final int UpdateStatementValidExprNullField = 80;
  /**
   * Ids 89 to 114 cover creating, altering and dropping AgTable, AmbryTable and AgVersionTable
   * tables and their version data; ids 115 to 118 cover access checks and FT results.
   */
  public static final int UpdateStatementGenSqlEx = 81;
  public static final int UpdateStatementNoMatchingRow = 82;
  public static final int UpdateStatementGetCurValueEx = 83;
  public static final int UpdateStatementUpdateFailed = 84;
  public static final int DeleteStatementGenSqlEx = 85;
  public static final int DeleteStatementReadonly = 86;
  public static final int DeleteStatementDeleteFailed = 87;
  public static final int ModifyStatementPrimaryKeyNeeded = 88;
  public static final int AgTableCreateEx = 89;
  public static final int AgTableCreateManualVersionEx = 90;
  public static final int AgTableCreateDropEx = 91;
  public static final int AgTableGetSchemaEx = 92;
  public static final int AgTableAlterCmdsEx = 93;
  public static final int AgTableAlterEx = 94;
  public static final int AmbryTableCreateEx = 95;
  public static final int AmbryTableFTIndexEx = 96;
  public static final int AmbryTableVersionEx = 97;
  public static final int AmbryTableAlterReadonly = 98;
  public static final int AmbryTableAlterVersion = 99;
  public static final int AmbryTableAlterDropVerEx = 100;
  public static final int AmbryTableAlterFulltext = 101;
  public static final int AmbryTableAlterVersionEx = 102;
  public static final int AmbryTableAlterManualVersionEx = 103;
  public static final int AmbryTableAlterEx = 104;
  public static final int AmbryTableAlterCreateFulltext = 105;
  public static final int AmbryTableDropReadonly = 106;
  public static final int AmbryTableDropVersion = 107;
  public static final int AmbryTableDropEx = 108;
  public static final int AmbryTableDropFTEx = 109;
  public static final int AmbryTableDropVerEx = 110;
  /**
   * Ids 119 to 138 cover presentation metadata, the result buffer (interrupted, closed, full), row
   * updates, templates and data sources.
   */
  public static final int AgVersionTableCreateNoPrimaryKey = 111;
  public static final int AgVersionTableCreateMetaSchemaEx = 112;
  public static final int AgVersionTableCreateEx = 113;
  public static final int AgVersionTableAlterEx = 114;
  public static final int AccessCheckerGetGroupUsersEx = 115;
  public static final int AmbryAccessCheckerEvalEx = 116;
  public static final int AmbryFTResultFetchEx = 117;
  public static final int AmbryFTResultMatchEx = 118;
  public static final int AmbryPresentationBadMetadata = 119;
  public static final int AmbryResultBufferIntr = 120;
  public static final int AmbryResultBufferClosed = 121;
  public static final int AmbryResultBufferFull = 122;
  public static final int AmbryResultBufferEx = 123;
  public static final int UpdateRowCountErr = 124;
  public static final int UpdateRowColIDErr = 125;
  public static final int UpdateRowBadType = 126;
  public static final int UpdateRowBadValue = 127;
  public static final int UpdateRowCvtErr = 128;
  public static final int TemplateUnknownSubs = 129;
  public static final int TemplateMissingEnd = 130;
  /**
   * From 139 on, the ids no longer follow the grouping by prefix. Each new id takes the next
   * unused value, so the next free value is 153.
   */
  public static final int TemplateTagEx = 131;
  public static final int FTResultRowEx = 132;
  public static final int SQLResultSetDataSourceUnsupportedOp = 133;
  public static final int SQLResultSetDataSourceNoRowFactory = 134;
  public static final int SQLResultSetDataSourceReadonlyDataSource = 135;
  public static final int DataSourceReadonly = 136;
  public static final int DataSourceNoDataset = 137;
  public static final int DataSourceNoRowFactory = 138;
  public static final int UpdateRequestDatabaseException = 139;
  public static final int DownloadBadQuery = 140;
  public static final int SQLResultSetDataSourceGetResultSetMetaData = 141;
  public static final int SQLResultSetDataSourceGetRow = 142;
  public static final int AgInfoRowNotFound = 143;
  public static final int NoLogicalPlatformSourceFound = 144;
  public static final int AmbryResultTooManyRows = 145;
  public static final int DataSourceResultTimeout = 146;

  public static final int XdbOptimizationFailed = 147;
  public static final int DatabaseConnectionDead = 148;
  public static final int DataSourceFilterDuplicateColumn = 149;
  public static final int DataSourceFilterUnexpectedException = 150;
  public static final int FloatingCPAlreadyExists = 151;
  public static final int FloatingCPNotExist = 152;

  /**
   * Built once by getIC and then shared by all callers; it stays null until the first lookup.
   */
  private static AgoRsrcMgr m_IC = null;

  /**
   * Synchronized so that two threads making the first call cannot both build a manager; every
   * later call returns the same instance. The two constructor arguments are the package resource
   * path and the string as given.
   */
  public static synchronized AgoRsrcMgr getIC()
  {
    if (m_IC == null)
    {
      m_IC = new AgoRsrcMgr( "com/syrorio/srv/ambry/", "AmbryRsrc%1.123" );
    }

    return m_IC;
  }

  /**
   * Not synchronized itself, but the call to getIC is, so the manager is fully built before any
   * lookup. What happens for an id outside 0 to 152 depends on AgoRsrcMgr.getString.
   */
  public static String getString( int id )
  {
    return getIC().getString( id );
  }

}
