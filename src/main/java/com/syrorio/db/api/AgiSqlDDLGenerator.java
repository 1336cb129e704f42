package com.syrorio.db.api;

import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

/**
 * DDL generator of a platform: writes the statements that create, alter and drop the tables and
 * indexes that schema metadata describes.
 */
public interface AgiSqlDDLGenerator
{
	String[] generateCreateTable(MetaData table);

	String generateCreateIndex(MetaData index);

	String generateDropTable(String tableName);

	/**
	 * Statements for a change set: TABLE children whose COLUMN children carry _Action (add,
	 * drop, modify). Problems go to xMsgs; null when nothing is to be done.
	 */
	String[] generateAlterStmts(MetaData changeSet, Vector xMsgs, Connection conn)
		throws SQLException, MalformedMetaDataException;
}
