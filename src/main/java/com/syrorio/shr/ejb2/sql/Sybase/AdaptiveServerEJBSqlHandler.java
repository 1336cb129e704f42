package com.syrorio.shr.ejb2.sql.Sybase;

import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.UnicodeStringBufferInputStream;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.sql.AgoEJBSqlHandler;
import com.syrorio.shr.ejb2.sql.SqlHandlerBase;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 SQL handler for the Sybase DBMS.
 <p/>
 Generates the various SQL statements where {@link com.syrorio.shr.ejb2.api.AgiEntityRowInfo}
 is required.
 */

public class AdaptiveServerEJBSqlHandler
  extends SqlHandlerBase
{
  protected static final String SELECT_AT_AT_IDENTITY  = "SELECT @@identity";

  /**
   * Bind the value for a parameter and ignore, if necessary, a null
   * value. Extended for the Sybase DBMS.
   * <p/>
   * DECIMAL and NUMERIC values are bound as BigDecimal built from the value's
   * string form; LONGVARCHAR values are bound as ASCII or Unicode streams.
   * <p/>
   * @param stmt     $PreparedStatement in which the argument value is to
   *                 be bound.
   * @param pos      $Position in the row of the prepared statement at which
   *                 the argument value is to be bound.
   * @param value    $Argument value or null.
   * @param sqlType  $SQL datatype of the argument.
   */
  protected void bindValue(PreparedStatement stmt, int pos, Object value, int sqlType) throws SQLException
  {
    if (AgoEJBSqlHandler.m_debugSQL)
      dp(C_BIND_VARIABLE, pos, value);
    // A null value is bound as SQL NULL of sqlType and skips all type conversion below.
    if (value == null)
    {
      stmt.setNull(pos, sqlType);
      return;
    }
      
    switch (sqlType) {
	case Types.DECIMAL :
	case Types.NUMERIC :
	    // The value is built from its string form, so any type that prints as a number works;
	    // Integer 12 binds as 12. A non-numeric string throws NumberFormatException.
	    stmt.setBigDecimal(pos, new BigDecimal(value.toString()));
	    break;
	case Types.LONGVARCHAR :
	    if (AgoEJBSqlHandler.m_debugSQL)
		dp(C_BIND_VARIABLE, pos, value);
	    java.io.InputStream blobStream;
	    try {
	    // The value must be a String here. Text detected as iso-8859-1 is sent as an ASCII stream,
	    // and all other text as a Unicode stream.
	    if (StringMisc.getEncoding((String)value).equals("iso-8859-1")) {
		blobStream = new ByteArrayInputStream(((String)value).getBytes("ISO-8859-1"));
		// For a ByteArrayInputStream, available() is the full byte count, so it serves as the
		// stream length.
		stmt.setAsciiStream(pos, blobStream, blobStream.available());
	    } else {
		blobStream = new UnicodeStringBufferInputStream((String)value);
		stmt.setUnicodeStream(pos,blobStream, blobStream.available());
	    }
	    } catch (java.io.IOException e) {
		// Only the IOException's text is kept in the SQLException.
		throw new SQLException(e.toString());
	    }
	    break;
	default :
	    // This uses the no-debug variant because the value was already printed above.
	    super.bindValueNoDebug(stmt, pos, value, sqlType);
    }
  }

  /**
  *  Convert a boolean to the RDBMS specific SQL boolean literal.
  *
  *    @param value       The boolean value.
  *
  *    @return The RDBMS specific SQL boolean literal.
  */
  public String generateBooleanLiteral(boolean value) {
    if(value) {
      return "1";
    }
    return "0";
  }

   /**
  *   Access method to generate SQL for the concat function.
  *
  *   @param arg1  The left string argument.
  *   @param arg2  The right string argument.
  *
  *   @return The concatenated SQL.
  */
  public String generateConcatFunction(String arg1, String arg2)
  {
    // Strings are joined with "+"; arguments a and b give "( a+ b) ".
    return new StringBuffer( "( " ).append( arg1 ).append( "+ " ).append( arg2 ).append( ") " ).toString();
  }

  /**
   * SQL to select auto increment key information. Must be implemented
   * for each RDBMS supporting the auto increment attribute to columns.
   *
   * @param rowInfo
   * @param autoIncColumn
   */
  protected String selectAutoIncrementStmt(AgiEntityRowInfo rowInfo, int autoIncColumn)
  {
    return SELECT_AT_AT_IDENTITY;
  }
}
