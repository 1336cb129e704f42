/*
 * Makes OnLine updates use the inherited primary-key variants. The four overrides forward to the
 * ...WithPK helpers for update binding, update text and where-clause text, and to
 * bindWhereClauseUsingPKs for where-clause binding.
 */
package com.syrorio.shr.ejb2.sql.Informix;

import com.syrorio.shr.ejb2.api.AgiEntityRow;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class OnLinePKOnlyHandler extends OnLineEJBSqlHandler
{


    protected int bindUpdateValues(PreparedStatement stmt, AgiEntityRow row) throws SQLException {
        return bindUpdateValuesWithPK(stmt, row);
    }

    /**
     * Bind the where clause values using the primary keys
     */
    protected void bindWhereClauseValues(PreparedStatement stmt, int startPosition, AgiEntityRow row) throws SQLException {
        bindWhereClauseUsingPKs(stmt, startPosition, row);
    }

    protected String generateUpdateStmt(AgiEntityRow row) {
        return generateUpdateStmtWithPK(row);
    }

    protected String generateWhereClause(AgiEntityRow row) {
        // The where clause is built from the row's description alone, not from its current values.
        return generateWhereClauseWithPK(row.getRowInfo());
    }


}
