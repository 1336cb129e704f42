package com.syrorio.shr.ejb2.sql.Oracle;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Matches rows by primary key only and appends FOR UPDATE to its generated SELECT statements.
 */
public class OraclePKOnlyHandler
  extends OracleEJBSqlHandler
{

  ////////////////////////////////////////////////////////////
  // STATIC CONSTANTS
  ////////////////////////////////////////////////////////////
  protected static final String S_FORUPDATE       = " FOR UPDATE";

  /**
  * Bind all row values to the SQL. Extended for the Oracle DBMS.
  *
  * @param stmt      Statement in which to bind the row values.
  * @param row       Row used to bind the values to the statement.
  *
  * @return number of columns updated.
  */
  protected int bindUpdateValues(PreparedStatement stmt, AgiEntityRow row) throws SQLException
  {
    // Key-based binding keeps the parameters in line with the statement from
    // generateUpdateStmtWithPK.
    return bindUpdateValuesWithPK(stmt, row);
  }

  /**
  * Bind data values to the WHERE clause. Extended for Oracle DBMS.
  *
  * @param stmt      PreparedStatement to which values are bound.
  * @param startPos  Starting position of the parameter in the statement.
  * @param row       The row from which values are supplied.
  */
  protected void bindWhereClauseValues(PreparedStatement stmt, int startPos, AgiEntityRow row) throws SQLException
  {
    bindWhereClauseUsingPKs(stmt, startPos, row);
  }

  /**
  * Extended for the Oracle DBMS.
  */
  public String generateSelectLinkStmt(AgiEntityRowInfo selectRowInfo, int[] selectPosFromJoinTable,
                                            AgiEntityRowInfo linkRowInfo, int[] joinPosFromLinkTable, int[] joinPosFromSelectTable) {

    StringBuffer sbSelectStmt = new StringBuffer(String.valueOf(super.generateSelectLinkStmt(selectRowInfo, selectPosFromJoinTable, linkRowInfo, joinPosFromLinkTable, joinPosFromSelectTable)));

    // Appended last so the selected rows stay locked until the transaction ends.
    sbSelectStmt.append(S_FORUPDATE);

    return sbSelectStmt.toString();
  }

  /**
  * Extended for the Oracle DBMS.
  */
  public String generateSelectStmt(AgiEntityRowInfo rowInfo, String whereClause, boolean pkOnly)
  {
    StringBuffer sbSelectStmt = new StringBuffer( String.valueOf(super.generateSelectStmt(rowInfo, whereClause, pkOnly)) );

    // Every generated SELECT gets the lock, whatever whereClause and pkOnly are.
    sbSelectStmt.append(S_FORUPDATE);

    return sbSelectStmt.toString();
  }

  /**
  * Access method to generate an SQL UPDATE statement.
  *
  * @param row     The type of row information to base the
  *                generated SQL statement on.
  */
  protected String generateUpdateStmt(AgiEntityRow row)
  {
    return generateUpdateStmtWithPK(row);
  }

  /**
   * Only primary key columns appear here; bindWhereClauseValues binds the key values in the same
   * order.
   */
  protected String generateWhereClause(AgiEntityRow row)
  {
    return generateWhereClauseWithPK(row.getRowInfo());
  }


}
