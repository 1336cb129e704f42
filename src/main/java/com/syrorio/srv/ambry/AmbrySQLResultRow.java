/*
 * Builds one result row by copying each column of the ResultSet's current position into the row's
 * value array, picking a typed JDBC getter from each column's declared type and storing null
 * whenever the driver reports SQL NULL. When the query generator asks for it, long columns are
 * read before all other columns, using an order from resultSetAccessOrder. The same generator is
 * kept so that convertRowDataTypes can later replace chosen values with generator-converted ones,
 * after the base conversion has run.
 */
package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.rt.util.ByteBuffer;
import com.syrorio.srv.dbutil.ConvertInfo;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * AmbrySQLResultRow
 * An AmbryResultRow built directly from a JDBC ResultSet.
 */
public class AmbrySQLResultRow extends AmbryResultRow {

    /**
     * Used both while reading (the long-columns-first query) and later in convertRowDataTypes, so
     * it must not be null.
     */
    private AgiSqlQGenerator m_qgen;

    /**
     * Constructor.
     */
    public AmbrySQLResultRow(AgUser user, AmbryRowInfo fValues,
                             ResultSet rs, AgiSqlQGenerator qgen)
                                     throws DBXSQLException {

        super(user, fValues.size());
        m_qgen = qgen;

        // The query generator tells whether long columns must be read
        // before all other columns.

        int[] accessOrder = null;
        Object readLongColumnsFirst =
            qgen.queryDatabase(10, null);
        // Only a Boolean true changes the order; null or any other object leaves columns read in
        // their natural order.
        if (readLongColumnsFirst instanceof Boolean && ((Boolean) readLongColumnsFirst).booleanValue() == true) {
            // then we must construct an 'accessOrder' array...
            accessOrder = resultSetAccessOrder(fValues);
        }

        for(int iColLooper=0; iColLooper < m_row.length; iColLooper++) {

            // iCol is the column's real position in both the row and the ResultSet, while
            // iColLooper only sets reading order; JDBC columns are 1-based, hence every iCol+1
            // below.
            int iCol = (accessOrder != null ? accessOrder[iColLooper] : iColLooper);

            AmbryColumnInfo ci = fValues.elementAt(iCol);

            // Read column data as type specified in result meta data as this
            // is the type expected by the database driver.
            try {
                switch (ci.getColumnType()) {
                case Types.LONGVARBINARY:
                    // wasNull is checked as well as a null stream, and the stream is closed in
                    // either case once it has been read into the byte array.
                    InputStream bis = rs.getBinaryStream(iCol+1);
                    if (bis == null || rs.wasNull() == true)
                        m_row[iCol] = null;
                    else {
                        ByteBuffer buf = new ByteBuffer(bis, 16384);
                        m_row[iCol] = buf.toByteArray();
                    }
                    if (bis != null)
                        bis.close();
                    break;
                case Types.TINYINT :
                    // getByte returns 0 for SQL NULL, so wasNull is the only way to tell a stored
                    // 0 from a missing value; the same holds for getShort below.
                    byte bval = rs.getByte(iCol+1);
                    if (rs.wasNull()==true)
                        m_row[iCol] = null;
                    else
                        m_row[iCol] = new Byte(bval);
                    break;
                case Types.LONGVARCHAR :
                    m_row[iCol] = rs.getString(iCol+1);
                    if (rs.wasNull()  == true)
                        m_row[iCol] = null;
                    break;
                case Types.SMALLINT :
                    short sval = rs.getShort(iCol+1);
                    if (rs.wasNull()==true)
                        m_row[iCol] = null;
                    else
                        m_row[iCol] = new Short(sval);
                    break;
                case Types.TIME :
                    Time time = rs.getTime(iCol+1);
                    if (rs.wasNull()  == true)
                        m_row[iCol] = null;
                    else
                        m_row[iCol] = time;
                    break;
                case Types.TIMESTAMP :
                    Timestamp timestamp = rs.getTimestamp(iCol+1);
                    if (rs.wasNull()  == true)
                        m_row[iCol] = null;
                    else
                        m_row[iCol] = timestamp;
                    break;
                case Types.DATE :
                    Date date = rs.getDate(iCol+1);
                    if (rs.wasNull()  == true)
                        m_row[iCol] = null;
                    else
                        m_row[iCol] = date;
                    break;
                default :
                    // Any type without its own case is read with getObject, so the driver picks
                    // the Java type.
                    m_row[iCol] = rs.getObject(iCol+1);
                    if (rs.wasNull()  == true)
                        m_row[iCol] = null;
                    break;
                }
            }

            // A NegativeArraySizeException while reading a column is
            // treated as a null value.
            //
            catch (NegativeArraySizeException e) {
                // Set as null and continue.
                m_row[iCol] = null;
                // The column becomes null and reading goes on with the next column in access
                // order.
                continue;
            }

            catch (IOException ioX) {
                // The IOException's message is carried into a new SQLException, and the 0-based
                // column index is reported.
                throw new DBXSQLException('S', "0", iCol, new SQLException(ioX.getMessage()));
            }

            catch (SQLException sqlX) {
                throw new DBXSQLException('S', "0", iCol, sqlX);
            }
        }
    }

    /**
     * Constructor.
     */
    public AmbrySQLResultRow(AgUser user, AmbryRowInfo fValues,
                             ResultSet rs, AgConnection dbConn)
                                     throws DBXSQLException {

        // Looks up the query generator for the connection and delegates to the constructor below.
        this(user, fValues, rs, dbConn, PvDatabase.getQueryGenerator(dbConn));
    }

    /**
     * Constructor.
     */
    public AmbrySQLResultRow(AgUser user, AmbryRowInfo fValues,
                             ResultSet rs, AgConnection dbConn, AgiSqlQGenerator qgen)
                                     throws DBXSQLException {
        // Delegates to the first constructor with the given generator.
        this(user, fValues, rs, qgen);
    }

    /**
     * Some result types specify the need to convert data types in the retrieved
     * objects into other data types, before continuing process.
     * This method provides that function.
     */
    public void convertRowDataTypes(AmbryRowInfo fValues) throws DBXQueryFailed {

        // The base conversion runs first, so the generator-specific conversion below sees its
        // results.
        super.convertRowDataTypes(fValues);

        // The generator's answer must be a Boolean; when it is false, values are left exactly as
        // the base conversion left them.
        Boolean convertTypes = (Boolean) m_qgen.queryDatabase(2, null);
        if (convertTypes.booleanValue()) {
            int i = 0;
            int columnType = -1;
            try {
                for(i=0; i < fValues.size(); i++) {

                    // Null values are skipped, so the converter never receives a null object.
                    if (m_row[i] == null)
                        continue;

                    AmbryColumnInfo ci = fValues.elementAt(i);
                    // Only these numeric, date and time types are converted; any other type, such
                    // as BIGINT, DOUBLE or TIMESTAMP, keeps its read value.
                    if ((columnType = ci.getColumnType()) == Types.BIT  ||
                        columnType == Types.TINYINT ||
                        columnType == Types.NUMERIC ||
                        columnType == Types.DECIMAL ||
                        columnType == Types.INTEGER ||
                        columnType == Types.SMALLINT ||
                        columnType == Types.FLOAT   ||
                        columnType == Types.REAL    ||
                        columnType == Types.DATE    ||
                        columnType == Types.TIME) {

                        // If these types are returned from the database, convert
                        // the objects to internal types.

                        ConvertInfo cin = new ConvertInfo(columnType, m_row[i], 0);
                        // The value is replaced by whatever object the generator returns for the
                        // ConvertInfo.
                        m_row[i] = m_qgen.queryDatabase(4, cin);
                    }
                }
            }
            catch (ClassCastException ex) {
                // i and columnType still hold the failing column here, because columnType is
                // assigned before that column's conversion.
                throw new DBXQueryFailed(ex, 'C', "0", i, 16777216,
                 "Object of type '"+columnType+" has unexpected type in database");
            }
            catch (NumberFormatException ex) {
                throw new DBXQueryFailed(ex, 'S', "0", i, 16777216,
                 "Object of type '"+columnType+" has bad value in database");
            }
            catch (Exception ex) {
                // Catches any other failure; it must stay after the two narrower catches, which
                // Java requires.
                throw new DBXQueryFailed(ex, 'S', "0", i, 16777216,
                 "Error converting object of type '"+columnType+" from database to internal format");
            }
        }
    }

    /**
     * Returns an access order array for the ResultSet fields.
     * Long columns come first, all other columns follow.
     */
    private int[] resultSetAccessOrder(AmbryRowInfo fValues) {

        // Long columns fill the array from the front and all others from the back, so each column
        // index is stored exactly once. Example with types INTEGER, LONGVARCHAR, DATE,
        // LONGVARBINARY: the head gets 1 then 3, the tail gets 0 at slot 3 and 2 at slot 2, giving
        // 1, 3, 2, 0.
        int [] result = new int[m_row.length];
        int resultHead = 0;
        int resultTail = m_row.length - 1;

        for(int iCol=0; iCol < m_row.length; iCol++) {

            AmbryColumnInfo ci = fValues.elementAt(iCol);
            switch (ci.getColumnType()) {

            case Types.LONGVARBINARY:
            case Types.LONGVARCHAR:
                result[resultHead++] = iCol;
                break;

            case Types.BINARY:
            case Types.BIGINT :
            case Types.BIT    :
            case Types.CHAR   :
            case Types.DECIMAL:
            case Types.DOUBLE :
            case Types.FLOAT  :
            case Types.INTEGER:
            case Types.NUMERIC:
            case Types.REAL   :
            case Types.SMALLINT:
            case Types.TIME   :
            case Types.TIMESTAMP:
            case Types.DATE   :
            default:
                // The explicit labels all fall through to default, so every non-long type,
                // including unlisted ones, is placed at the tail; these columns end up in reverse
                // order.
                result[resultTail--] = iCol;
                break;
            }
        }

        return result;
    }
}
