package com.syrorio.shr.ejb2.sql.Sybase;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Extended from the <code>com.syrorio.shr.ejb2.sql.AgiEJBSqlHandler</code> for the
 * Sybase DBMS where all non-SQL92 BLOB columns are used in the SQL
 * <code>WHERE</code> <br>
 * clause except any columns that can not be compared.
 */

public class SQLAnywhereAllValuesHandler
  extends AdaptiveServerEJBSqlHandler
{

  /**
   * Extended for the Sybase DBMS.
   */
  protected void bindWhereClauseValues(PreparedStatement stmt, int startPos, AgiEntityRow row) throws SQLException
  {
    // Binds all comparable column values rather than only the keys, starting at parameter
    // startPos.
    bindWhereClauseUsingAllValues(stmt, startPos, row);
  }

  /**
   * Override as SQL delete is not permitted for bean matching option.
   *
   * @param rowInfo The row information for the row to be deleted.
   */
  public String generateDeleteStmt(AgiEntityRowInfo rowInfo)
  {
    // Returns null, so no DELETE statement is generated for this handler.
    return null;
  }

}
