/*
 * Makes DB2 where-clause parameters bind through the inherited all-values helper, starting at the
 * caller's position, and makes generateDeleteStmt return null for every row description.
 */
package com.syrorio.shr.ejb2.sql.IBM;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DB2AllValuesHandler extends DB2EJBSqlHandler
{

    /**
     * Just do the where clause using values
     */
	protected void bindWhereClauseValues(PreparedStatement stmt, int startPosition, AgiEntityRow row) throws SQLException
    {
        bindWhereClauseUsingAllValues(stmt, startPosition, row);
    }

    /**
     * No delete statement is generated
     */
    public String generateDeleteStmt(AgiEntityRowInfo rowInfo)
    {
        return null;
    }

}
