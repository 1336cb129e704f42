package com.syrorio.shr.ejb2.sql.Oracle;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
* Extended from the {@link com.syrorio.shr.ejb2.sql.AgoEJBSqlHandler} for the
* Oracle DBMS where all non-SQL92 BLOB columns are used in the SQL <br>
* WHERE <br>
* clause except any columns that can not be compared.
*/

public class OracleAllValuesHandler
  extends OracleEJBSqlHandler
{

  /**
  * Extended for the Oracle DBMS.
  */
  protected void bindWhereClauseValues(PreparedStatement stmt, int startPos, AgiEntityRow row) throws SQLException
  {
    // Binds every comparable column value rather than only the keys, starting at startPos, in the
    // same order as the WHERE clause this handler generates.
    bindWhereClauseUsingAllValues(stmt, startPos, row);
  }
  /**
  * Override as SQL delete is not permitted for bean matching option.
  *
  * @param rowInfo      The row information for the row to be deleted.
  */
  public String generateDeleteStmt(AgiEntityRowInfo rowInfo) {
    // Returns null, so no DELETE statement is generated for rows handled by this class.
    return null;
  }

}
