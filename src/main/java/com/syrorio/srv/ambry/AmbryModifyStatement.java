package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataRowFactory;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiTransactionHandle;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoDataUpdateRow;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.UnicodeStringBufferInputStream;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.agents.AgentRowDataStore;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiTable;
import com.syrorio.srv.busobj.AgaRowData;
import com.syrorio.srv.busobj.AgiTableEventProducer;
import com.syrorio.srv.busobj.TableEventProgress;
import com.syrorio.srv.busobj.TableListenerSet;
import com.syrorio.srv.busobj.TransactionAbortedException;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.security.AgPrincipal;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgUserConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * <p><code>AmbryModifyStatement</code> provides common methods for all modifying
 * statement classes ( <code>AmbryInsertStatement</code>,
 * <code>AmbryUpdateStatement</code>, <code>AmbryDeleteStatement</code>,
 * <code>AmbryPublishStatement</code> ).<br>
 * It also contains constants of these derived classes.
 */

abstract class AmbryModifyStatement extends AgoDataUpdateRow
{
    // A. Constants
    /**
     * <code>g_typeUpdate</code> constant used to identify a modify statement of
     * type 'UPDATE'
     */
	static final char g_typeUpdate = 'U';
    /**
     * <code>g_typeInsert</code> constant used to identify a modify statement of
     * type 'INSERT'
     */
	static final char g_typeInsert = 'I';
    /**
     * <code>g_typeDelete</code> constant used to identify a modify statement of
     * type 'DELETE'
     */
	static final char g_typeDelete = 'D';
    /**
     * <code>g_typePublish</code> constant used to identify a modify statement of
     * type 'PUBLISH'
     */
    static final char g_typePublish = 'P';

    // SQL commands to be generated
    static final String g_singleQuote = "'";
    static final String g_null = "";
    static final String g_equals = "=";
    static final String g_and = " AND ";
    static final String g_question = "?";
    static final String g_equalsAndQuestion = "=?";
    static final String g_likeAndQuestion = " LIKE ?";
    static final String g_equalsEmptyOr = " = '' OR ";
    static final String g_values = ") VALUES (";
    static final String g_where = " WHERE ";
    static final String g_leftParen = " ( ";
    static final String g_rightParen = " ) ";
    static final String g_space = " ";
    static final String g_commaAndSpace = ", ";
    static final String g_commaAndSpaceAndQuestion = ", ?";


    // SQL commands to be generated
    static final String g_UPDATE = "UPDATE ";
    static final String g_SET = " SET ";
    static final String g_isNULL = " IS NULL ";

    static final String g_UUIDColumn = "UUID"; //not localized
    
    /**
     * Pseudo modify type
     *
     */
    static final char g_unknownType = ' ';

    /**
     * When checking whether column properties is a non null - this value is passed to checkFlags
     */
    protected static final int NON_NULL_FLAG = 0x01;
    /**
     * When checking whether column properties is a final - this value is passed to
     * checkFlags
     */
    protected static final int FINAL_FLAG = 0x02;
    /**
     * When checking whether column properties is a selectable - this value is
     * passed to checkFlags
     */
    protected static final int SELECTABLE_FLAG = 0x04;
    /**
     * When checking whether column properties is a primary key - this value is
     * passed to checkFlags
     */
    protected static final int PRIMARY_KEY_FLAG = 0x08;
    /**
     * When checking whether column properties is an autoinc column - this value is
     * passed to checkFlags
     */
    protected static final int NO_AUTO_INC_FLAG = 0x10;
    /**
     * When checking whether column properties is a blob/clob - only non blobs/clobs
     * are inserted into the detail table in the first step of a 2 step process - this value is
     * passed to checkFlags
     */
    protected static final int NO_CLOB_BLOB_FLAG = 0x20;
    /**
     * Default flags to check against when binding select values. Only non null, final and
     * selectable columns are used.
     */
    protected static final int DEFAULT_SELECT_FLAGS = NON_NULL_FLAG | FINAL_FLAG | SELECTABLE_FLAG;


    // B. Fields
    // ---------
    protected AgUser m_user;                        // client's user context
    protected AmbryDataSet m_dataSet;               // data set being manipulated - contains row map and column map
    protected AgConnection m_dbConn;                // db connection used by this transaction

    protected AgiSqlQGenerator m_qgen;              // Query generator - used to convert data types.

    protected Hashtable m_cache;                    // Cache of prepared statements
    protected AmbryUpdateRow m_row;                 // one modified row to work with
    protected String m_sql;                         // SQL statement to execute
    protected PreparedStatement m_stmt;             // database statement used to execute SQL
    protected int m_bindVarIdx = -1;                // -1 if no bind variable, 1 or more if bind variables are needed

    protected boolean m_convertInputObjects;        // true if input objects from client should be converted
    protected boolean m_convertOutputObjects;       // true if output objects from database should be converted
    protected boolean m_NilIsNull;                  // true if nil are to be converted to null

    protected boolean m_debug = false;
    protected boolean m_isMSAccessDB;                     // true if backend db is MicroSoft Access, false otherwise
    protected boolean m_isMSSQLServerDB = false;             // true if backend db is MicroSoft SQL Server, false otherwise
    protected boolean m_isIBMDB2_390DB = false;              // true if backend db is DB2/390, false otherwise
    protected boolean m_isSybaseSQLServerDBjconnect5 = false;// true if backend db is Sybase SQL Server & jconnect5, false otherwise
    protected boolean m_isInformix = false;              // true if backend db is Informix, false otherwise

    // C. Constructors/Destructors
    // ---------------------------
    /**
     * Constructor.
     *
     * @param operation type of operation - see <code>AmbryMessage</code>
     * @param dataSource SERVER or TEST database, also defines the name of the request
     * @param user the user context to use to access the server
     * @param rowFactory AgiDataRowFactory used in allocating data source's rows
     * @param dataSet data set being manipulated - contains row map and column map
     * @param modifyRow Row containing modify operation and all values to associate with data operation (modified value will be stored there)
     * @param dbConn database connection handle to use for database operations
     * @param cache Hashtable of cached prepared statements (if null, then caching is not used)
     * @param qgen SQL Query Generator used in converting to database types
     *
     * @exception AgoApiException
     */

    protected AmbryModifyStatement(char operation, AgiDataSource dataSource,
				   AgUser user, AgiDataRowFactory rowFactory, AmbryDataSet dataSet,
                                   AgConnection dbConn,
                                   AmbryUpdateRow modifyRow,
                                   Hashtable cache, AgiSqlQGenerator qgen)
             throws AgoApiException
    {
        super(operation, dataSource, rowFactory, modifyRow);

        m_user = user;
        m_dataSet = dataSet;
        m_dbConn = dbConn;

        m_qgen = qgen; // For access to datatype conversion information.

        m_cache = cache;
        m_row = modifyRow;

        // Back end settings looked up through the query generator
        m_convertInputObjects  = ((Boolean)m_qgen.queryDatabase( 1,  null)).booleanValue();
        // Each of these requests must return a Boolean; any other type fails the cast, and null
        // fails the unboxing.
        m_convertOutputObjects = ((Boolean)m_qgen.queryDatabase( 2, null)).booleanValue();
        m_NilIsNull = ((Boolean)m_qgen.queryDatabase( 9, null)).booleanValue();

        m_debug = AmbryWebbase.getSQLDebug() > 0;

        // These flags are fixed for the life of the statement. All are prefix matches except
        // m_isMSAccessDB, which needs an exact name, and m_isSybaseSQLServerDBjconnect5, which
        // also needs the exact driver name.
        String dbmsName = m_dbConn.getDBMSPlatform().getDBMSName();

        m_isMSAccessDB = dbmsName.equals( "Microsoft Access" );
        m_isMSSQLServerDB = dbmsName.startsWith( "Microsoft SQL Server" );
        m_isIBMDB2_390DB  = dbmsName.startsWith( "IBM DB2 - OS/390"      );
        m_isSybaseSQLServerDBjconnect5 = dbmsName.startsWith("Sybase Adaptive Server Enterprise") &&
                                   m_dbConn.getDBMSPlatform().getDriverName().equals("SybSQLSvrV11JConnect5");

        m_isInformix = dbmsName.startsWith( "Informix"          ) && !dbmsName.startsWith( "Informix Cloudscape"   );

        boolean cacheInserts = ((Boolean)m_qgen.queryDatabase( 6,  null)).booleanValue();

        // With m_cache null, releaseStatementWithCache closes each statement after use instead of
        // keeping it.
        if( !cacheInserts ) m_cache = null;   // Statement caching only when the back end allows it.
    }


    // D. Public Instance Methods
    // --------------------------
    public void analyseUpdate( TableListenerSet tls ) { tls.addTable( getTable() ); }

    // F. Protected Instance Methods (in alphabetical order)
    // -----------------------------

    /**
     * General method to bind data values to prepared statement
     * @param stmt database statement to use
     * @param bindVarIdx index of next bind variable
     * @param rowInfo specific row info used for binding data (active webbase & table will be used here)
     * @param row row containing data (inactive webbases and tables are ignored)
     * @param bindflags When binding, checks are made before binding data. Checks are made against bindflags
     * @param fulltextkeys collects primary key values for full text indexing (may be null)
     * @return next index of bind variable
     */
    
    protected final int bindDataValues( PreparedStatement stmt, int bindVarIdx,
        AmbryWebbaseRowInfo rowInfo, AmbryUpdateRow row, int bindflags, AmbryFTIndexRequest fulltextkeys)
        throws DBXSQLException, DBXUpdateFailed
    {
        int colIdEx = -1;
        // Columns are visited in rowInfo order, restricted to rowInfo's own table and data source.
        // For the same flags, with SELECTABLE_FLAG included, this must yield the columns
        // generateWhereClause wrote placeholders for, in the same order.
        String webbaseName = rowInfo.getDataSrcName();
        String tableName = rowInfo.getTableName();

        try {
            for (int pos = 0; pos < rowInfo.size(); pos++) {
                AmbryColumnInfo ci = rowInfo.elementAt(pos);
                // colIdEx holds the column being processed so a SQLException can be reported
                // against it. toClientCol maps it to the client column, and leaves -1 unchanged if
                // the failure comes before any column.
                colIdEx = ci.getColumnID();

                if (tableName.equals(ci.getTableName()) &&
                    webbaseName.equals(ci.getDataSrcName())) {
                    // checkFlags does not look at NON_NULL_FLAG. That flag only decides whether a
                    // null value is bound, in the branch below.
                    if (checkFlags(bindflags, ci)) {
                      if (row.hasElementAt(pos)) {
                            Object value = row.getData(pos);
		                    int type = ci.getColumnType();

                            // On DB2/390 long non-key VARCHAR columns are left out of updates and deletes.
                            if (m_isIBMDB2_390DB && (type ==  Types.VARCHAR) && (ci.getColumnWidth()>254) &&
                                !ci.isPrimaryKey() && (m_operation == g_typeUpdate || m_operation == g_typeDelete)) {
                                    // This skip must match the one in generateWhereClause. A
                                    // column left out of the clause but still bound would shift
                                    // every later bind index by one.
                                    continue;
                            }
                            if (value != null){

		                        // Binary data is bound as a stream.
		                        if( type == Types.LONGVARBINARY  &&  ((byte[])value).length != 0 ) {
		                          ByteArrayInputStream blobStream = new ByteArrayInputStream((byte[])value);
		                          stmt.setBinaryStream(bindVarIdx++, blobStream, blobStream.available());
                                } else if( type == Types.LONGVARCHAR  &&  ((String)value).length()!= 0) {
                                  if (m_isSybaseSQLServerDBjconnect5) {
                                    StringReader strReader = new StringReader((String)value);
                                    stmt.setCharacterStream(bindVarIdx++, strReader, ((String)value).length());
                                  } else if ( m_isInformix ) { // Informix gets the text as a binary stream
                                    ByteArrayInputStream bais = new ByteArrayInputStream( ((String)value).getBytes() );
                                    stmt.setBinaryStream( bindVarIdx++, bais, bais.available() );
                                  } else {
                                    // Text that StringMisc reports as ISO-8859-1 goes as an ASCII
                                    // stream; any other encoding goes as a Unicode stream. The
                                    // length passed is the stream's available() count.
                                    if (StringMisc.getEncoding((String)value).equals("iso-8859-1")) {
                                        StringBufferInputStream blobStream = new StringBufferInputStream((String)value);
                                        stmt.setAsciiStream(bindVarIdx++, blobStream, blobStream.available());
                                    } else {
                                            UnicodeStringBufferInputStream blobStream = new UnicodeStringBufferInputStream((String)value);
                                            stmt.setUnicodeStream(bindVarIdx++, blobStream, blobStream.available());
                                    }
                                  }
                                // Access takes -1 for true boolean columns
                                } else if( type == Types.BIT && m_isMSAccessDB) {

                                    // True is bound as the integer -1 and false through
                                    // setBoolean.
                                    boolean bit = AgConvert.toBoolean(value);
                                    if (bit) stmt.setInt(bindVarIdx++, -1);
                                    else stmt.setBoolean(bindVarIdx++, bit);

                                  } else {
	                              // Let JDBC convert java.sql.Timestamps to DBMS types

	                                value = AmbryUpdateRequest.convertInputObject(m_dbConn, value, ci, m_convertInputObjects);
                                  if(m_isInformix && value instanceof String) stmt.setString(bindVarIdx++, (String)value); // Informix strings are bound with setString
                                  else stmt.setObject(bindVarIdx++, value);
	                            }
                          } else if((bindflags & NON_NULL_FLAG) == 0){
   	                          stmt.setNull(bindVarIdx++, ci.getNormalizedColumnType());
                          }
                          // Every primary key column that passed the filters and has an element is
                          // recorded, even when its value is null and nothing was bound for it.
                          if (fulltextkeys != null && ci.isPrimaryKey()){
                            if (tableName.equals(ci.getTableName()) &&
                                webbaseName.equals(ci.getDataSrcName()))
                            {
                                fulltextkeys.addIndexRequest(tableName,ci.getColumnName(), row.getData(pos));
                            }
                          }
                    }
                 }
            }
            }
        } catch (SQLException sqlX) {
           if (m_debug) {
               dbp(new StringBuffer("AmbryModifyBase: sql exception binding column ")
                                    .append(colIdEx)
                                    .append(" for row [")
                                    .append(row.getRowKey())
                                    .append("] : ")
                                    .append(sqlX.getMessage())
                                    .toString());
           }

           throw new DBXSQLException(m_operation, row.getRowKey(), toClientCol(colIdEx), sqlX);
        }

        return bindVarIdx;
    }

    /**
     * Binds all new values
     *
     * @exception DBXSQLException generic SQL exception
     * @exception DBXUpdateFailed generic data failure exception
     */

    protected void bindNewValues() throws DBXSQLException, DBXUpdateFailed
    {
            // Binding starts at index 1 as JDBC requires; bindSelectValues continues from
            // m_bindVarIdx.
            m_bindVarIdx = 1;
    }

    /**
     * This binds the values of the where clause for the SQL statement
     * @param fulltextkeys collects primary key values for full text indexing (may be null)
     * @exception DBXSQLException generic SQL exception
     * @exception DBXUpdateFailed generic data failure exception
     */

    protected void bindSelectValues( AmbryFTIndexRequest fulltextkeys ) throws DBXSQLException, DBXUpdateFailed
    {
            // The select values follow the new values, starting at the index that bindNewValues
            // left in m_bindVarIdx.
            m_bindVarIdx = bindDataValues(m_stmt, m_bindVarIdx, getModifyRowInfo(), m_row, DEFAULT_SELECT_FLAGS, fulltextkeys);
    }

    /**
     * Check a column against the given flags
     * @param bindflags flags used to check columns
     * @param ci Column info containing all column information
     * @return true if all checks pass, false otherwise
     */
    
    protected final boolean checkFlags(int bindflags, AmbryColumnInfo ci )
    {
        // Every requested flag must pass, so the result is the AND of all requested checks.
        // NON_NULL_FLAG is not tested here; only the null branches of the bind methods read it.
        if ((bindflags & FINAL_FLAG) != 0  &&  !ci.isFinal())
            return false;

        if ((bindflags & NO_AUTO_INC_FLAG) != 0  && ci.isAutoinc())
                return false;

        if ((bindflags & NO_CLOB_BLOB_FLAG) != 0
            && (ci.getColumnType() == Types.CLOB || ci.getColumnType() == Types.BLOB))
                return false;

        if ((bindflags & SELECTABLE_FLAG) != 0  && !ci.isSelectable())
                return false;

        if ((bindflags & PRIMARY_KEY_FLAG) != 0  && !ci.isPrimaryKey())
                return false;

        return true;
    }

    /**
     * This ensures that a statement is not modifying a READ ONLY join or a
     * READ ONLY data source
     *
     * @exception AgoApiException Necessary error return for all AMA method return.
     * (will be passed along as a case of <code>AgoSecurityException</code>)
     */

    public void checkStatement() throws AgoApiException
    {
        boolean readOnly = false;

        try {
            // An invalid data set is reported as a security failure, the same exception type used
            // for a read-only target.
            readOnly = getModifyRowInfo().isReadOnly();
        } catch (AmbryInvalidDataSet aid) {
            throw new AgoSecurityException(aid.getMessage());
        }

        if (readOnly)
            throw new AgoSecurityException(null, AmbryRsrc.getIC(),
					   AmbryRsrc.DownloadUpdateReadonly, null, null);
    }

    /**
     * Close the modify statement by releasing the current statement.
     */

    public void close()
    {
            // Errors are swallowed so close can run from finalize or after a failed statement
            // without throwing.
            try {
                if (m_stmt != null) {
                    releaseStatementWithCache(m_stmt, m_cache);
                    m_stmt = null;
                }
            } catch (Exception ex) {
                // Ignore errors dealing with closing statement
            }
    }

    /**
     * This method converts a base row into a row that can be inserted /
     * updated into a version table.  This is done by setting each field
     * in the version row for each non nil field in the base row.
     *
     * <p>Example:
     * <code><pre>
     *    base row: [ 1, nil, nil ]
     *    version row: [ -, -, - ]
     *
     *    becomes
     *
     *    base row: [ 1, nil, nil ]
     *    version row: [ 1, -, -]
     * </pre></code>
     * </p>
     *
     * @param baseRow Modified base row
     * @param baseRowInfo webbase and table information associated with base row
     * @param versionRowInfo webbase and table information associated with version row
     * @return AmbryUpdateRow converted version row
     */

    protected final AmbryUpdateRow convertBaseToVersionRow(AmbryUpdateRow baseRow,
        AmbryWebbaseRowInfo baseRowInfo, AmbryWebbaseRowInfo versionRowInfo)
    {
        // Positions are copied one to one. baseRowInfo must not have more columns than
        // versionRowInfo, and shared columns must sit at the same positions. Columns only in the
        // version row are left without an element.
        int newRowSize = versionRowInfo.size();
        Object[] newRow = new Object[newRowSize];
        boolean[] validElements = new boolean[newRowSize];
        int pos;

        for (pos = 0; pos < baseRowInfo.size(); pos++) {
            if (baseRow.hasElementAt(pos)) {
                newRow[pos] = baseRow.getData(pos);
                validElements[pos] = true;
            }
        }

        return new AmbryUpdateRow(m_user, versionRowInfo, baseRow.getRowKey(),
                               validElements, newRow);
    }

    /**
     * This gets a client row from a modify data set row,
     * and returns a new AmbryUpdateRow filled with all elements from clientRow.
     *
     * @param clientRow Client row returned from client
     * @return AmbryUpdateRow reworked client row
     */

    
    protected final AmbryUpdateRow convertClientToModifyRow(AgiDataRow clientRow)
    {
        return convertClientToModifyRow(clientRow, m_user, m_dataSet, getModifyRowInfo(), getClientRowInfo());
    }



    
    protected static AmbryUpdateRow convertClientToModifyRow(AgiDataRow clientRow, AgUser user, AmbryDataSet dataSet, AmbryWebbaseRowInfo modifyRowInfo, AmbryRowInfo clientRowInfo) {
        int newRowSize = modifyRowInfo.size();

        Object[] newRow = new Object[newRowSize];
        boolean[] validElements = new boolean[newRowSize];
        Enumeration allCols;

        allCols = clientRowInfo.allColumns();

        int oldPos = 0;
        int newPos = 0;

        String webbaseName = modifyRowInfo.getDataSrcName();
        String tableName = modifyRowInfo.getTableName();
                                                                                         
        // oldPos counts every client column; newPos counts only those of the modify table. The
        // modify table's columns must therefore appear in the client row in modifyRowInfo order.
        // Example: client columns t.a, u.b, t.c with modify table t map client 0 to 0 and client 2
        // to 1; u.b is skipped.
        while (allCols.hasMoreElements()) {
            AmbryColumnInfo ci = (AmbryColumnInfo)allCols.nextElement();

            if (webbaseName.equals(ci.getDataSrcName()) && tableName.equals(ci.getTableName())) {
                // A client column that is not present leaves its element invalid rather than null.
                if (clientRow.isColumnPresent(oldPos)) {
                    newRow[newPos] = clientRow.getData(oldPos);
                    validElements[newPos] = true;
                }

            newPos++;
            }

            oldPos++;
        } // while

        return new AmbryUpdateRow(user, modifyRowInfo, clientRow.getRowKey(), validElements, newRow);
    }

    /**
     * This extracts modified fields in a modify data set row (as opposed to
     * all fields).
     *
     * @return AgiDataRow A client side AgiDataRow containing all modifiable modified elements
     * from a modified row as opposed to all elements, or null if there is no row factory.
     */

    protected final AgiDataRow convertModifyToClientRow(AmbryUpdateRow modifyRow)
    {
      if (m_rowFactory == null) return null;

      return modifyRow.createModifiedClientRow(m_rowFactory, 
                                               m_dataSet.getModifyRowInfo(), 
                                               m_dataSet.getModifytoClientColumnMap());
    }

    /**
     * Prints debug output when SQL debugging is enabled
     */
    
    protected static void dbp(String str)
    {
        if (AmbryWebbase.getSQLDebug() > 0) {
            System.out.println(str);
        }
    }

    /**
     * Execute statement already set
     *
     * @return Originally modified row
     * @exception IOException generic modify row exception
     * @exception DBXSQLException generic SQL exception
     * @exception DBXUpdateFailed generic data failure exception
     */

    protected AmbryUpdateRow executeUpdate()
        throws IOException, DBXSQLException, DBXUpdateFailed
    {
        try {
            if (m_debug)
                dbp(new StringBuffer("AmbryModifyStatement: exec ")
                                     .append(m_operation)
                                     .append(": [")
                                     .append(m_row.getRowKey())
                                     .append("]:\n")
                                     .append(m_sql)
                                     .toString());

            // Zero affected rows means the WHERE clause matched no row. The clause compares the
            // row's final values, so a row changed or removed since it was read matches nothing.
            // Code 16777219 is turned into AgoDataConcurrencyException by
            // translateUpdateFailedException.
            if (m_stmt.executeUpdate() == 0) {
               if (m_debug)
                   dbp(new StringBuffer("AmbryModifyStatement: ")
                                        .append(m_operation)
                                        .append(" failed: [")
                                        .append(m_row.getRowKey())
                                        .append("]")
                                        .toString());

               throw new DBXUpdateFailed(m_operation, m_row.getRowKey(),
                                          16777219,
                                          -1, AmbryRsrc.getIC(),
				          AmbryRsrc.UpdateStatementUpdateFailed,
                                          null, null);
            }
        } catch (SQLException sqlX) {
            // m_dbConn must be an AgUserConnection here; any other AgConnection fails the cast.
            if (m_dbConn != null) ((AgUserConnection)m_dbConn).notifyError(sqlX);

            if ( m_debug )
                dbp(new StringBuffer("AmbryModifyStatement: sql Exception on ")
                                     .append(m_operation)
                                     .append(": [")
                                     .append(m_row.getRowKey())
                                     .append("] ")
                                     .append(sqlX.getErrorCode())
                                     .append(" : ")
                                     .append(sqlX.getMessage())
                                     .toString());

            throw new DBXSQLException(m_operation, m_row.getRowKey(), sqlX);
        }

        // The same m_row instance is returned. prepareAndExecuteUpdate converts it to a client row
        // only when isModified reports a change.
        return m_row;
    }




    /**
     * When modify statement is garbage collected (and is being finalized)
     * it will call the close() method to free resources.
     */
    
    public void finalize() throws Throwable
    {
      super.finalize();

      // After a successful release m_stmt is null, so calling close again does nothing.
      close();
    }

    /**
     * General method to generate preliminary SQL statement, except for the form of
     * the update - which depends on database type.
     */
    protected abstract void generateSQL() throws AmbryException;

    /**
     * Simplified method to prepare select values.
     * Creates stringbuf (which is logically added to an update, insert or delete statement) with the following:
     *
     * <pre>
     * COLUMN1=? AND
     * COLUMN2=? AND
     * ...
     * ColumN=?
     * </pre>
     *
     * @param whereBuf Edit buffer receiving the where clause
     * @param rowInfo specific row info used for binding data (rowinfo's active webbase and table will be used to generate where clause)
     * @param row row containing data (inactive webbases and tables are ignored)
     *
     */
    
    protected final void generateWhereClause(AgoEditBuffer whereBuf, AmbryWebbaseRowInfo rowInfo, 
                                             AmbryUpdateRow row)
    {
        generateWhereClause(whereBuf, rowInfo, row, DEFAULT_SELECT_FLAGS);
    }
    
    /**
     * Simplified method to prepare select values.
     * Creates stringbuf (which is logically added to an update, insert or delete statement) with the following:
     *
     * <pre>
     * COLUMN1=? AND
     * COLUMN2=? AND
     * ...
     * ColumN=?
     * </pre>
     *
     * @param whereBuf Edit buffer receiving the where clause
     * @param rowInfo specific row info used for binding data (rowinfo's active webbase and table will be used to generate where clause)
     * @param row row containing data (inactive webbases and tables are ignored)
     * @param bindflags When binding, checks are made before binding data. Checks are made against bindflags
     *
     */

    protected final void generateWhereClause(AgoEditBuffer whereBuf, AmbryWebbaseRowInfo rowInfo, AmbryUpdateRow row, int bindflags)
    {
        // SELECTABLE_FLAG is always added, so a clause is never built on a non-selectable column,
        // whatever the caller passes.
        bindflags |= SELECTABLE_FLAG;
        String webbaseName = rowInfo.getDataSrcName();
        String tableName = rowInfo.getTableName();

        String op = g_null;
        for (int pos = 0; pos < rowInfo.size(); pos++) {
            AmbryColumnInfo ci = rowInfo.elementAt(pos);

            if (tableName.equals(ci.getTableName()) &&
                webbaseName.equals(ci.getDataSrcName())) {

                if (checkFlags(bindflags, ci) && row.hasElementAt(pos)) {

                    Object obj = row.getData(pos);
		        int type = ci.getColumnType();

                    // On DB2/390 long non-key VARCHAR columns are left out of updates and deletes.
                    if (m_isIBMDB2_390DB && (type ==  Types.VARCHAR) && (ci.getColumnWidth()>254) &&
                        !ci.isPrimaryKey() && (m_operation == g_typeUpdate || m_operation == g_typeDelete) ) {
                            continue;
                    }

                    // op is empty before the first term and g_and after it, so two matching
                    // columns ID and NAME give "ID=? AND NAME=?". If no column qualifies, nothing
                    // is appended and whereBuf is left unchanged.
                    whereBuf.append(op);
                    op = g_and;

                    if (obj != null && type == Types.VARCHAR && m_NilIsNull) {
                        String str = (String)obj;
                        if (str.equals(g_null)) {
                            obj = null;
                            // The row is changed as well. bindDataValues then sees null and binds
                            // nothing for this column, which matches the IS NULL test written here
                            // in place of a placeholder.
                            row.setData(pos, null);
                        }
                    }
		    
                    // A null value gets no placeholder. For VARCHAR the test accepts both an empty
                    // string and SQL NULL, so a column NAME gives " ( NAME = '' OR NAME IS NULL )
                    // ".
                    if (obj == null) {
		        if (type == Types.VARCHAR) {
                          whereBuf.append(g_leftParen);
                          whereBuf.append(ci.getDBColumnName());
                          whereBuf.append(g_equalsEmptyOr);
                          whereBuf.append(ci.getDBColumnName());
                          whereBuf.append(g_isNULL);
                          whereBuf.append(g_rightParen);
                        } else {
                          whereBuf.append(ci.getDBColumnName());
                          whereBuf.append(g_isNULL);
                        }
                    } else {
                        whereBuf.append(ci.getDBColumnName());

                        // Long VARCHAR columns on SQL Server are compared with LIKE.
                        if (m_isMSSQLServerDB && (type ==  Types.VARCHAR) && (ci.getColumnWidth()>255)) {
                            whereBuf.append(g_likeAndQuestion);
                        } else {
                            whereBuf.append(g_equalsAndQuestion);
                        }
                     }
                }
            }
        }
    }

    /**
     * General method to return bind values in array of objects
     *
     * @param rowInfo specific row info used for binding data (active webbase & table will be used here)
     * @param row row containing data (inactive webbases and tables are ignored)
     * @param rowModifiedValues values read first; row is used for values not found here
     * @param bindflags When binding, checks are made before binding data. Checks are made against bindflags
     * @return Object[] values to bind, streams for long binary and text columns
     */
    protected Object[] getBindDataValues(AmbryWebbaseRowInfo rowInfo,
            AmbryUpdateRow row, AmbryUpdateRow rowModifiedValues,
            int bindflags) throws DBXSQLException, DBXUpdateFailed {
        String webbaseName = rowInfo.getDataSrcName();
        String tableName = rowInfo.getTableName();
        // we need a two-pass loop to determine how many bindvariables we have
        // then we could get an array to hold these values
        int iHowManyBindValues = 0;
        // The first pass counts each column that passes the filters and has a value in either row,
        // so the array is sized before any value or stream is created.
        int iIndexIntoResult = 0; // values array index
        Object[] result = null;

        for (int pos = 0; pos < rowInfo.size(); pos++) {
            AmbryColumnInfo ci = rowInfo.elementAt(pos);
            if (    tableName.equals(ci.getTableName())
                    && webbaseName.equals(ci.getDataSrcName())
                    && checkFlags(bindflags, ci)
                    && (   
                            (rowModifiedValues.hasElementAt(pos))
                            ||
                            (row.hasElementAt(pos))
                    )
                ) {
                iHowManyBindValues++;
            }
        }

        // allocate array
        result = new Object[iHowManyBindValues];
        for (int pos = 0; pos < rowInfo.size(); pos++) {
            AmbryColumnInfo ci = rowInfo.elementAt(pos);
            if (    tableName.equals(ci.getTableName())
                    && webbaseName.equals(ci.getDataSrcName())
                    && checkFlags(bindflags, ci)) 
            {
                Object value = null;
                //  First check if we have data in RowModifiedValues
                if (rowModifiedValues.hasElementAt(pos)) {
                    value = rowModifiedValues.getData(pos);
                    // else check for data in Row
                } else if (row.hasElementAt(pos)) {
                    value = row.getData(pos);
                } else {
                    // no value for this column
                    continue;
                }
                // Streams are returned unread for the caller to consume. Unlike bindDataValues, no
                // DB2/390 column skip and no boolean conversion are applied here.
                if (value != null) {
                    int type = ci.getColumnType();
                    // long binary and text values are passed on as streams
                    if (type == Types.LONGVARBINARY && ((byte[]) value).length != 0) {
                        ByteArrayInputStream blobStream = new ByteArrayInputStream((byte[]) value);
                        result[iIndexIntoResult++] = blobStream;
                    } else if (type == Types.LONGVARCHAR && ((String) value).length() != 0) {
                        if (m_isSybaseSQLServerDBjconnect5) {
                            StringReader strReader = new StringReader((String) value);
                            result[iIndexIntoResult++] = strReader;
                        } else if (m_isInformix) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(((String) value).getBytes());
                            result[iIndexIntoResult++] = bais;
                        } else {
                            if (StringMisc.getEncoding((String)value).equals("iso-8859-1")) {
                                StringBufferInputStream blobStream = new StringBufferInputStream((String) value);
                                result[iIndexIntoResult++] = blobStream;
                            } else {
                                UnicodeStringBufferInputStream blobStream = new UnicodeStringBufferInputStream((String) value);
                                result[iIndexIntoResult++] = blobStream;
                            }
                        }
                    } else {
                        // Let JDBC convert java.sql.Timestamps to DBMS types
                        value = AmbryUpdateRequest.convertInputObject(m_dbConn, value, ci, m_convertInputObjects);
                        result[iIndexIntoResult++] = value;
                    }
                } else if( (bindflags & NON_NULL_FLAG) == 0 ) 
                {
                    result[iIndexIntoResult++] = null;
                }
            } // if checkFlags
        } // for pos
        return result;
    }

    /**
     * A convenience method to access client row information
     *
     * @return client row information of the data set
     */

    protected AmbryRowInfo getClientRowInfo()
    {
        return m_dataSet.getClientRowInfo();
    }

    /**
     * General method to return column values of one type in a Map ( can be used to pass to dbPostUpdateBlobClob )
     *
     * @param rowInfo specific row info used for binding data (active webbase & table will be used here)
     * @param row row containing data (inactive webbases and tables are ignored)
     * @param datatype (java sql type) of columns to add to the map (non-matching columns are ignored)
     * @return Map of column names to values, or null if there are none
     */
    
    protected Map getColumnValuesMap( AmbryWebbaseRowInfo rowInfo, AmbryUpdateRow row, int datatype )
    {
        HashMap result = new HashMap();
        String webbaseName = rowInfo.getDataSrcName();
        String tableName = rowInfo.getTableName();

        for( int pos = 0; pos <  rowInfo.size(); pos++) {
            AmbryColumnInfo ci = rowInfo.elementAt(pos);
            if (  tableName.equals( ci.getTableName() )  &&
                  webbaseName.equals( ci.getDataSrcName() ) &&
                  row.hasElementAt(pos)
               )
            {
                int type = ci.getColumnType();
                if (type == datatype) {
                   Object value = row.getData( pos );
                   result.put( ci.getColumnName(), value ) ;
                }
            }
        }
        // An empty map becomes null, so callers get null when the row has no column of the
        // requested type.
        if (result.isEmpty()) {
            result = null;
        }
        return (Map) result;
    }

    /**
     * A convenience method to access database table name (primary table)
     *
     * @return String database table name of the modify row information
     */

    protected String getDBTableName()
    {
        return getModifyRowInfo().getDBTableName();
    }

    protected AmbryDataSet getDataSet()
    {
        return m_dataSet;
    }

    /**
     * A convenience method to access modify row information
     *
     * @return modify row information associated with this modify statement
     */

    protected AmbryWebbaseRowInfo getModifyRowInfo()
    {
        return m_dataSet.getModifyRowInfo();
    }

    /**
     * A convenience method to access table name (primary table)
     *
     * @return String table name of the modify row information
     */
    
    protected String getTable()
    {
        return getModifyRowInfo().getTableName();
    }

    /**
     * Return the desired table listener method - delete, insert, or update
     *
     * @return int return the table listener method for this statement's class
     */

    protected abstract int getTableListenerMethod();

    /**
     * This obtains the version id and version date now, then sets the
     * version id, the version date, and the version user in a row info.
     * @param row Row containing values of keys used for select statement
     * @param modifyRowInfo Contains table information on current modification (primary table)
     * @param autoColumnInfo column information of optional auto column information (null if none)
     * @param cache Table containing prepared statements (or null if none)
     *
     * @exception DBXSQLException generic SQL exception
     * @exception DBXUpdateFailed generic data failure exception
     */
    
    protected final void getVersionAndNow( AmbryUpdateRow row, 
                                           AmbryWebbaseRowInfo modifyRowInfo, AmbryColumnInfo autoColumnInfo,
                                           Hashtable cache) throws DBXSQLException, DBXUpdateFailed
    {
        AgoEditBuffer selectBuf = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int version = 1;
        int autoColumnValue = 1;
        String verTableName = modifyRowInfo.getDBTableName();
        try {
            // The next version id is max( versionid ) + 1, or 1 if none can be read
            selectBuf = new AgoEditBuffer("SELECT max(");
            selectBuf.append( PvDBMeta.getQuotedName(m_dbConn, SQLInfo.getVersionVersionName()) );
            selectBuf.append(") ");
            selectBuf.append(" FROM ");
            selectBuf.append(verTableName);
                
            selectBuf.append(g_where);
            int selectFlags = NON_NULL_FLAG | SELECTABLE_FLAG | PRIMARY_KEY_FLAG;
            // The version lookup filters only on selectable primary key columns. The same flags go
            // to bindDataValues below so that placeholders and bound values line up.
            generateWhereClause(selectBuf, modifyRowInfo, row, selectFlags);
            String selectVerAndNow = selectBuf.toString();

            try {
                stmt = prepareStatementWithCache(selectVerAndNow, cache);

                int bindIdx = 1;
                bindIdx = bindDataValues(stmt, bindIdx, modifyRowInfo, row, selectFlags, null);
		
                try {
                    // A failing version query is passed on to the outer handler and reported.
                    rs = stmt.executeQuery();
                } catch (SQLException e) {
		   throw e;
		}

		if (rs == null)
		    version = 1;
                else if (rs.next()) {
                    // max() returns one row even when no version exists, and getInt reads its NULL
                    // as 0. So the first version is 1, and a row whose highest version is 4 gets
                    // 5.
                    version = rs.getInt(1) + 1;
                } else {
	            version = 1;
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    releaseStatementWithCache(stmt, cache);
                }
            }

            // Read the current maximum of the auto column.
            if (autoColumnInfo != null) { 
                // The auto column query has no WHERE clause, so it reads the maximum over the
                // whole table. The value stored is that maximum itself, not maximum plus one, and
                // an empty table gives 0 through getInt.
                if (selectBuf != null) {
                    selectBuf.reset("SELECT max(");
                } else {
                    selectBuf = new AgoEditBuffer("SELECT max(");
                }

                selectBuf.append(autoColumnInfo.getDBColumnName());
                selectBuf.append(") ");
                selectBuf.append(" FROM ");
                selectBuf.append(getDBTableName());
                selectVerAndNow = selectBuf.toString();
                try {
                    stmt = prepareStatementWithCache(selectVerAndNow, cache);

                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        autoColumnValue = rs.getInt(1);
                    } else {
                        autoColumnValue = 1;
                    }
                } finally {
                    if (rs != null) rs.close(); // Can't cache a rs set.
                    if (stmt != null) releaseStatementWithCache(stmt, cache);
                }
            }
        } catch (SQLException sqlX) {
            if (m_dbConn != null) ((AgUserConnection)m_dbConn).notifyError(sqlX);
            throw new DBXSQLException(m_operation, row.getRowKey(), sqlX);
        }

        // Handle versioning
        Timestamp dateNow = new Timestamp(System.currentTimeMillis());
        // findColumnByName results are used without a null check. modifyRowInfo must contain the
        // version, date and user columns under the names SQLInfo returns.
        String tableName = modifyRowInfo.getTableName();
        AmbryColumnInfo verCi = modifyRowInfo.findColumnByName(tableName, SQLInfo.getVersionVersionName() );
        row.setData(verCi.getColumnID(), Misc.getInteger(version));

        AmbryColumnInfo dateCi = modifyRowInfo.findColumnByName(tableName, SQLInfo.getVersionDateName() );
        row.setData(dateCi.getColumnID(), dateNow);

        AmbryColumnInfo userCi = modifyRowInfo.findColumnByName(tableName, SQLInfo.getVersionUserName() );
        // m_user must be an AgPrincipal for this cast.
        String userName = ((AgPrincipal)m_user).getQualifiedNameString();
        // Quote/escape the username for vdb name spaces.
        userName = StringMisc.escape( userName, "\\" ); //not localized
        row.setData(userCi.getColumnID(), userName);

        // Handle auto column
        if (autoColumnInfo != null) {
            row.setData(autoColumnInfo.getColumnID(), Misc.getInteger(autoColumnValue));
        }
    }

    /**
     * A convenience method to access webbase name
     *
     * @return String data source name of the modify row information
     */

    protected String getWebbaseName()
    {
        return getModifyRowInfo().getDataSrcName();
    }

    /**
     * Whether or not current base table is automatically versioned
     *
     * @return true if table is automatically versioned
     */

    protected boolean isAutomaticVersioned()
    {
        // The three versioning methods read one code: 0 is unversioned, 1 automatic, 2 manual.
        return m_dataSet.getPrimaryTableVersioning() == 1;
    }

    /**
     * Whether or not current base table is versioned manually
     *
     * @return true if table is versioned manually
     */

    protected boolean isManualVersioned()
    {
        return m_dataSet.getPrimaryTableVersioning() == 2;
    }

    /**
     * Whether or not current base table is versioned
     *
     * @return true if table is versioned
     */

    protected boolean isVersioned()
    {
        return m_dataSet.getPrimaryTableVersioning() != 0;
    }

    /**
     * Generates a prepared statement and executes it once (statements may be cached)
     *
     * @param transactionHandle transaction handle
     * @return AgiDataRow optional row which is returned with data replaced from server
     * @exception AgoApiException generic API exception (passed back to client)
     */

    
    public AgiDataRow prepareAndExecuteUpdate(AgiTransactionHandle transactionHandle) throws AgoApiException
    {
        // transactionHandle must be an AmbryTransactionHandle, or this cast throws.
        AmbryTransactionHandle hand = (AmbryTransactionHandle)transactionHandle;
        TableListenerSet tableListenerSet = hand.getTableListenerSet();
        AmbryFTIndexRequest fulltextkeys = hand.getFTIndexRequest();

        try {
            // Agents run before any SQL is generated, so a TransactionAbortedException stops the
            // modification before anything is sent to the database.
            runAgents( tableListenerSet );

            generateSQL();

            AgiDataRow newClientRow = null;
            AmbryUpdateRow resRow = null;

            try {
                // The statement is released in finally whether binding or execution fails. With a
                // cache it stays open for reuse; without one it is closed.
                prepareStatement();

                boolean isIBMDB2_390DB_save = m_isIBMDB2_390DB; // Save original value.
                m_isIBMDB2_390DB = false; // new values are bound without the DB2/390 column skipping

                // bindNewValues runs with m_isIBMDB2_390DB cleared, so bindDataValues keeps every
                // long VARCHAR column among the new values. The flag is restored before
                // bindSelectValues because the WHERE placeholders were generated with the skip in
                // force, and binding must drop the same columns so that bind positions line up.
                bindNewValues();

                m_isIBMDB2_390DB = isIBMDB2_390DB_save;   // Restore here.

                bindSelectValues( fulltextkeys );
    
                resRow = executeUpdate();
            } finally {
                releaseStatement();
            }

            if ( resRow != null && resRow.isModified()) newClientRow = convertModifyToClientRow(resRow);

            return newClientRow;
          }
          // DBX exceptions contains enough information in order to recreate an
          // AMA exception which will contain same information but of correct type
          catch (IOException ioX) {
             throw new AgoTransientSystemException(ioX,
                                          AmbryRsrc.getIC(),
				          AmbryRsrc.WebbaseException,
				          "executeAllUpdates",
                                          ioX.getMessage());
         } catch (DBXSQLException sqlX) {
            AgoSystemDatabaseException ex = new AgoSystemDatabaseException(sqlX.getMessage());
            sqlX.copyTo(ex);
            throw ex;
          } catch (DBXUpdateFailed updateX) {
              translateUpdateFailedException(updateX);
         } catch (TransactionAbortedException agentX) {
               AgoUnrecoverableSystemException ex = new AgoUnrecoverableSystemException(agentX, agentX.getMessage());
               ((AgoException)agentX).copyTo( ex );
                throw ex;
          }
          catch (AmbryException aX) {
               AgoUnrecoverableSystemException ex = new AgoUnrecoverableSystemException(null);
               aX.copyTo( ex );  // copy one AmbryException to AgoException.
               throw ex;
          } //catch

          return null; // Not reached; translateUpdateFailedException always throws.
      }

    /**
     * Protected method to prepare a statement with the prepareStatementWithCache method - if blob and clob columns are involved in update, then code that uses these columns shouldn't call this method (in that case should use prepareStatementWithCache directly)
     * @exception DBXSQLException generic SQL exception
     * @exception DBXUpdateFailed generic data failure exception
     */

    protected void prepareStatement() throws DBXSQLException, DBXUpdateFailed
    {
            m_stmt = prepareStatementWithCache(m_sql, m_cache);
    }

    /**
     * Protected method to prepare a statement. If cache is used (hashtable that is not null), then the
     * prepared statement's search string is used to find statement in cache. If not found there then
     * statement is prepared and added to hashtable.
     * @param sql SQL commands for statement
     * @param cache Table containing prepared statements (or null if none)
     * @return PreparedStatement prepared statement ready for use
     * @exception DBXSQLException generic SQL exception
     * @exception DBXUpdateFailed generic data failure exception
     */

    
    protected final PreparedStatement prepareStatementWithCache(String sql, Hashtable cache) throws DBXSQLException, DBXUpdateFailed
    {
        try {
            PreparedStatement ps = null;
            // Statements are keyed by their exact SQL text, so equal text shares one
            // PreparedStatement and its current parameters. A null cache prepares a fresh
            // statement on every call.
            if (cache != null) {
                ps = (PreparedStatement)cache.get(sql);
            }
            if (ps == null) {
                ps = ((AgUserConnection)m_dbConn).prepareStatement(sql);

                // Integer.MAX_VALUE lifts the driver's limit on the bytes returned for character
                // and binary columns.
                try { ps.setMaxFieldSize(Integer.MAX_VALUE); } catch( SQLException sqlX ) { /*ignore*/ } // Ignore if driver doesn't support it.

                if (cache != null) cache.put(sql, ps);
            }
            return ps;
        } catch (SQLException sqlX) {
            // No row is involved here, so "0" is passed as the row key.
            throw new DBXSQLException(m_operation, "0", sqlX);
        }
    }

    /**
     * Protected method to release a prepare statement
     * @exception DBXSQLException generic SQL exception
     * @exception DBXUpdateFailed generic data failure exception
     */

    protected void releaseStatement() throws DBXSQLException, DBXUpdateFailed
    {
            if (m_stmt != null) {
                releaseStatementWithCache(m_stmt, m_cache);
                m_stmt = null;
            }
    }

    /**
     * Protected method to free resources. See prepareStatementWithCache for more info
     * @param stmt Statement to release
     * @param cache Table containing prepared statements (or null if none)
     * @exception DBXSQLException generic SQL exception
     */

    
    protected final void releaseStatementWithCache(PreparedStatement stmt, Hashtable cache) throws DBXSQLException
    {
        try {
            // Only uncached statements are closed. A cached one must stay open because the cache
            // still hands it out for the next call with the same SQL.
            if (cache == null) {
                stmt.close();
            }
        } catch (SQLException sqlX) {
            throw new DBXSQLException(m_operation, "0", sqlX);
        }
    }

    /**
     * Let each agent which is listening to table have a chance to
     * reject this modification.
     *
     * @param tls TableListenerSet object whose listeners are fired
     * @exception TransactionAbortedException aborts transaction here
     */

    protected void runAgents(TableListenerSet tls) throws TransactionAbortedException
    {
        // A null tls skips agents entirely.
        if (tls == null)
          return;

        // Agents see m_row through a store keyed by the modify row info's column names.
        AgentRowDataStore ds = new AgentRowDataStore(m_row, this.getModifyRowInfo().getColumnNames());
        AgaRowData data = new AgaRowData(ds);

        String tableName = this.getTable();
        AgiDatabase db = tls.getDatabase();
        AgiTable agiTable = db.getTable(tableName);
        TableEventProgress progress = tls.getProgess(tableName);
        // Listeners fire only when tls has progress recorded for this table.
        if (progress != null) {
            ((AgiTableEventProducer) agiTable).fireTableListeners(
                progress,
                getTableListenerMethod(),
                data);
        }
    }

    /**
     * A convenience method to access column map (detail or update table column names on client side)
     *
     * @param modifyCol modify column
     * @return client column (same as modify column if not modified)
     */

    
    protected final int toClientCol(int modifyCol)
    {
        int[] columnMap = m_dataSet.getModifytoClientColumnMap();
        // Indexes outside the map, such as -1 from a failure before any column, are returned
        // unchanged.
        if (modifyCol >= 0
            && modifyCol < columnMap.length)
        {
            return columnMap[modifyCol];
        }


         return modifyCol;
    }

    /**
     * This method translates DBXUpdateFailed exceptions to corresponding AgoException
     * exceptions
     * @param updateX update failure to translate
     *
     * @exception AgoApiException generic API exception
     */
    
    protected void translateUpdateFailedException(DBXUpdateFailed updateX) throws AgoApiException
    {
        switch (updateX.getErrorCode())
        {
             case 16777217:
                 {
                   AgoInvalidDataException exI = new AgoInvalidDataException(updateX.getMessage());
                   updateX.copyTo(exI);
                   throw exI;
                 }

              case 16777218:
                 {
                   AgoMissingDataException exM = new AgoMissingDataException(updateX.getMessage());
                   updateX.copyTo(exM);
                   throw exM;
                 }

              case 16777219:
                  {
                    AgoDataConcurrencyException exC = new AgoDataConcurrencyException(updateX.getMessage());
                    updateX.copyTo(exC);
                    throw exC;
                  }

              case 16777220:
                  {
                    AgoSecurityException exS = new AgoSecurityException(updateX.getMessage());
                    updateX.copyTo(exS);
                    throw exS;
                  }

              case 16777221:
                  {
                    AgoSystemDatabaseException ex = new AgoSystemDatabaseException(updateX.getMessage());
                    updateX.copyTo(ex);
                    throw ex;
                  }

              default:
                  {
                    AgoUnrecoverableSystemException exU = new AgoUnrecoverableSystemException(updateX.getMessage());
                    updateX.copyTo(exU);
                    throw exU;
                  }
            }
    }

    /**
     *
     * Passes the clob and blob values of a row to the connection to be written
     * after the main statement.
     *
     * @param rowValues values for this row including keys (modified or original list of values)
     * @param rowModifiedValues list of values that have been modified by user
     * @exception IOException error occurs on accessing or closing stream
     * @exception DBXSQLException error from server
     * @exception DBXUpdateFailed error from server
     *
     */
    
    protected void updateBlobClobValues(AmbryUpdateRow rowValues, AmbryUpdateRow rowModifiedValues)
        throws IOException, DBXSQLException, DBXUpdateFailed
    {
        AmbryWebbaseRowInfo modifyRowInfo   = getModifyRowInfo();
        MetaData metaTable = null;
        try {
            metaTable = modifyRowInfo.getTableSchema();
        } catch (AmbryInvalidDataSet e) {
            throw new DBXUpdateFailed( m_operation, rowValues.getRowKey(), e.getMessage());
        }

        String tableName = getDBTableName();

        // generate where clause
        AgoEditBuffer whereBuf  = new AgoEditBuffer();
        generateWhereClause(whereBuf, getModifyRowInfo(), rowValues,
                SELECTABLE_FLAG | PRIMARY_KEY_FLAG);
        String whereClause = whereBuf.toString();

        // An empty clause means no selectable primary key column has a value. The call fails
        // rather than sending a statement with no row restriction.
        if (whereClause.length() == 0) {
             if (m_debug)
                 dbp(new StringBuffer("AmbryModifyStatement: ")
                                       .append(m_operation)
                                       .append(" failed: [")
                                       .append(m_row.getRowKey())
                                       .append("]")
                                       .toString());

             throw new DBXUpdateFailed(m_operation, m_row.getRowKey(),
                                        16777216,
                                       -1, AmbryRsrc.getIC(),
                                       AmbryRsrc.ModifyStatementPrimaryKeyNeeded,
                                       tableName,
				       null);
        }

        // Values come from rowModifiedValues before rowValues, using the same flags that built the
        // clause, so both are filtered the same way and in the same column order.
        Object[] whereClauseValues = getBindDataValues(modifyRowInfo, rowValues,
            rowModifiedValues, SELECTABLE_FLAG | PRIMARY_KEY_FLAG);

        // Only modified CLOB and BLOB values are passed. Either map is null when no column of that
        // type was modified.
        Map Clobs = getColumnValuesMap( modifyRowInfo, rowModifiedValues, Types.CLOB );
        Map Blobs = getColumnValuesMap( modifyRowInfo, rowModifiedValues, Types.BLOB );

        // Reserved is always null here.
        Object Reserved = null;
        try {
            m_dbConn.dbPostUpdateBlobClob(tableName, whereClause, whereClauseValues, Clobs, Blobs, Reserved);
        } catch (SQLException sqlX) {
            throw new DBXSQLException(m_operation, rowValues.getRowKey(), sqlX);
        }
    }

    // I. Protected Static Methods
    // ---------------------------
    /**
     * Prints verbose debug output when SQL debugging level is above 1
     */
    
    protected static void vdbp(String str)
    {
        if( AmbryWebbase.getSQLDebug() > 1 )
            System.out.println( str );
    }
} // AmbryModifyStatement
