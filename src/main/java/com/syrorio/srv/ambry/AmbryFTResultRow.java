package com.syrorio.srv.ambry;

import com.syrorio.srv.fulltextsearch.FullTextSearchResult;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.sql.SQLException;

/**
 * A row of a full-text query's result: the key columns of a matching row.
 */
class AmbryFTResultRow extends AmbrySQLResultRow
{
	AmbryFTResultRow(AgUser user, AmbryRowInfo rowInfo, FullTextSearchResult result)
		throws DBXSQLException, SQLException
	{
		super(user, rowInfo, result.getResultSet(), new AgSqlQGenerator());
	}
}
