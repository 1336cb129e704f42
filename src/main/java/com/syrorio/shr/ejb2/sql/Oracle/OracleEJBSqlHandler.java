package com.syrorio.shr.ejb2.sql.Oracle;

import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.sql.AgoRowInfo;
import com.syrorio.shr.ejb2.sql.EJB2SQLRsrc;
import com.syrorio.shr.ejb2.sql.SqlHandlerBase;
import com.syrorio.shr.ejb2.sql.Util;

import java.sql.Connection;
import java.sql.Types;

import javax.sql.DataSource;

/**
 SQL handler for the Oracle DBMS.
 <p/>
 Generates the various SQL statements where {@link com.syrorio.shr.ejb2.api.AgiEntityRowInfo}
 is required.
 */

public class OracleEJBSqlHandler
  extends SqlHandlerBase
{
 /**
  * Goes after the quoted sequence name in the INSERT VALUES list, so the database supplies the key
  * through the sequence's NextVal.
  */
 protected static final String S_NEXTVAL = ".NextVal";

 /**
 * Construct an Oracle SQL handler.
 */
 public OracleEJBSqlHandler() {
   super();
 }

/**
*  Translate the abs function.
*
*    @name arg
*           The abs argument.
*/
 public String generateAbsFunction(String arg) {
   return new StringBuffer( "ABS(" ).append( arg ).append( ")" ).toString();
 }

/**
*  Translate the SQL for  a boolean literal.
*
*    @name  value
*            The boolean value.
*
*    @return The RDBMS specific SQL boolean literal.
*/
  public String generateBooleanLiteral(boolean value)
  {
    // Booleans are written as the numeric literals 1 and 0.
    if ( value )
      return "1";
    else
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
  // The parentheses keep the concatenation one operand inside a larger expression; arguments a and
  // b give (a || b).
  return new StringBuffer( "(" ).append( arg1 ).append( " || " ).append( arg2 ).append( ")" ).toString();
}
/**
*  Access method to generate an SQL statement to insert a row of the type
*  defined by the {@link javax.ejb.EJBLocalHome#create} method.
*
*    @param rowInfo      contains information used to build the SQL statement.
*/
public String generateInsertStmt(AgiEntityRowInfo rowInfo)
{
  // The cast throws ClassCastException unless rowInfo is an AgoRowInfo.
  AgoRowInfo info = (AgoRowInfo)rowInfo;

  StringBuffer sql = new StringBuffer("INSERT INTO ");
  StringBuffer val = new StringBuffer(" VALUES (");


  sql.append(quoteName(info.getTableName()));
  sql.append("(");

  // The separator is empty before the first column and ", " after it, so commas fall only between
  // columns in both lists.
  String appendix = "";
  int size = info.getColumnCount();

  for (int i = 0; i < size; i++)
  {
    // Alternate columns are skipped here; each one is written right after the column that names it
    // through alternateColumn.
    if(!info.columnIsAlternate(i))
    {
      sql.append(appendix);
      val.append(appendix);
      appendix = ", ";

      sql.append(quoteName(info.getColumnName(i)));

      // An auto increment column takes its value from its sequence inside the SQL, so it has no
      // "?" and the caller binds no value for it.
      if(info.columnIsAutoIncrement(i))
      {
        String seqName = info.getSequenceName(i);

        // A null, empty or blank sequence name is rejected before the statement is returned.
        if(seqName == null || seqName.trim().length() == 0)
        {
          // missing sequence name for an auto increment column
          Util.throwRuntimeException(EJB2SQLRsrc.ERR_INVALID_SEQUENCE_NAME);
        }

        val.append(quoteName(seqName));
        val.append(S_NEXTVAL);
      }
      else
      {
        val.append("?");
      }

      // A non-negative altCol means column i has an alternate column, which is inserted with the
      // literal 0.
      int altCol = info.alternateColumn(i);
      if (altCol >= 0)
      {
        sql.append(appendix);
        val.append(appendix);
        appendix = ", ";

        sql.append(quoteName(info.getColumnName(altCol)));
        val.append(0);
      }
    }
  }
  sql.append(")");
  val.append(")");

  // For column A and auto increment column B with sequence S, the result is INSERT INTO T(A, B)
  // VALUES (?, S.NextVal), with names as quoteName renders them.
  sql.append(val.toString());

  return sql.toString();
}

/**
*  Translate the length function.
*
*    @name  arg
*            The length argument.
*
*/
 public String generateLengthFunction(String arg) {
   return new StringBuffer( "LENGTH(" ).append( arg ).append( ")" ).toString();
 }

/**
*  Translate the locate function.
*
*    @name arg1
*           The argument to search for.
*
*    @name arg2
*           The argument to search in.
*
*    @name arg3
*           The argument, from which the search will start.
*/
 public String generateLocateFunction(String arg1, String arg2, String arg3) {
   // INSTR takes the string searched in first, so arg2 comes before arg1; arg3 is the start
   // position and is left out when null.
   if (arg3 != null){
     return new StringBuffer( "INSTR(" ).append( arg2 ).append( ", " ).
                                         append( arg1 ).append( ", " ).
                                         append( arg3 ).append( ")" ).toString();
   }
   return new StringBuffer( "INSTR(" ).append( arg2 ).append( ", " ).
                                       append( arg1 ).append( ")" ).toString();
 }

/**
*  Translate the sqrt function.
*
*    @name  arg
*            The sqrt argument.
*
*    @see com.syrorio.shr.ejb2.sql.AgoEJBSqlHandler#generateSqrtFunction
*/
 public String generateSqrtFunction(String arg) {
   return new StringBuffer( "SQRT(" ).append( arg ).append( ")" ).toString();
 }

/**
*  Translate the substring function.
*
*    @name arg1 The String to get the substring from.
*    @name arg2 The starting position of the substring.
*    @name arg3 The ending position of the substring.
*/
 public String generateSubstringFunction(String arg1, String arg2, String arg3) {
   // arg3 becomes SUBSTR's third argument unchanged; when it is null, the two-argument form is
   // used.
   if (arg3 != null) {
     return new StringBuffer( "SUBSTR(" ).append( arg1 ).append( ", " ).
                                          append( arg2 ).append( ", " ).
                                          append( arg3 ).append( ")" ).toString();
   }
   return new StringBuffer( "SUBSTR(" ).append( arg1 ).append( ", " ).
                                        append( arg2 ).append( ")" ).toString();
 }


  /**
  * Initialize the handler. The requested isolation level is ignored and
  * read committed is always used.
  *
  * @param datasource  Data source.
  * @param isolationLevel     Requested isolation level (ignored).
  */

  public void initialize(DataSource datasource, int isolationLevel)
  {
      // Whatever level is requested, the base class always receives read committed.
      super.initialize(datasource, Connection.TRANSACTION_READ_COMMITTED);
  }


  /**
   * Is this column useable in a SQL "=" comparison.
   * <p/>
   * A column of type OTHER whose type name is BLOB is not comparable for
   * Oracle.
   *
   * @param rowInfo    The {@link AgiEntityRowInfo} for the column to check
   * @param pos        position (0 based) of the column in the row.
   */
  protected boolean isComparable(AgiEntityRowInfo rowInfo, int pos)
  {
    AgoRowInfo aro = (AgoRowInfo) rowInfo;
    // Only a Types.OTHER column whose type name is exactly "BLOB" is excluded; every other column
    // is left to the base check.
    if (rowInfo.getColumnSQLType(pos) == Types.OTHER && aro.getColumnTypeName(pos).equals("BLOB"))
      return false;
    else
      return super.isComparable(rowInfo, pos);
  }

  /**
   * SQL to select auto increment key information. Must be implemented
   * for each RDBMS supporting the auto increment attribute to columns.
   * @param rowInfo
   * @param autoIncColumn
   */
  protected String selectAutoIncrementStmt(AgiEntityRowInfo rowInfo, int autoIncColumn) {
    // CurrVal gives the value the last NextVal produced in this session, so this must run on the
    // inserting connection after the insert; sequence S gives SELECT S.CurrVal FROM DUAL.
    AgoEditBuffer autoIncr = new AgoEditBuffer("SELECT ");
    String sequenceName = ((AgoRowInfo)rowInfo).getSequenceName(autoIncColumn);
    autoIncr.append(quoteName(sequenceName));
    autoIncr.append(".CurrVal FROM DUAL");
    return autoIncr.toString();
  }

}
