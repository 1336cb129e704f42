package com.syrorio.shr.ejb2.sql.Sybase;

import com.syrorio.shr.ejb2.api.AgiEntityRow;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Extended from the <code>com.syrorio.shr.ejb2.sql.AgoEJBSqlHandler</code> for the
 * Sybase DBMS where only the primary key are used in the SQL <br>
 * <code>WHERE</code> clause.
 */

public class SQLAnywherePKOnlyHandler
  extends AdaptiveServerEJBSqlHandler
{

  /**
   * Bind all row values to the SQL. Extended for the the SQL Anywhere DBMS.
   * <p/>
   *
   * @param stmt Statement in which to bind the row values.
   * @param row  Row used to bind the values to the statement.
   * @return number of columns updated.
   */
  protected int bindUpdateValues(PreparedStatement stmt, AgiEntityRow row) throws SQLException
  {
    // Key-based binding keeps the parameters in line with the statement from
    // generateUpdateStmtWithPK.
    return bindUpdateValuesWithPK(stmt, row);
  }

  /**
   * Extended for the Sybase DBMS.
   */
  protected void bindWhereClauseValues(PreparedStatement stmt, int startPos, AgiEntityRow row) throws SQLException
  {
    bindWhereClauseUsingPKs(stmt, startPos, row);
  }

  /**
   * Access method to generate an SQL UPDATE statement.
   *
   * @param row The type of row information to base the
   *            generated SQL statement on.
   */
  protected String generateUpdateStmt(AgiEntityRow row)
  {
    return generateUpdateStmtWithPK(row);
  }

  /**
   * Only primary key columns appear in the WHERE clause. Unlike the Oracle PK-only handler, no FOR
   * UPDATE is added to selects.
   */
  protected String generateWhereClause(AgiEntityRow row)
  {
    return generateWhereClauseWithPK(row.getRowInfo());
  }

}
