/*
 * Maps a database type name and a JDBC isolation level to the class name of a SQL handler, using
 * one table row per database type.
 */
package com.syrorio.srvtools.deploy.ejb;

import java.sql.Connection;

class SQLHandlerParser {
	private static final int PV_NAME = 0;
	private static final int PV_PK_ONLY = 1;
	private static final int PV_ALL_VALUES = 2;

	// specific-type, PK-handler, all-values-handler
	private static final String[][] S_MAPPINGS = {
		{ "ORACLE",
			"com.syrorio.shr.ejb2.sql.Oracle.OraclePKOnlyHandler",
			"com.syrorio.shr.ejb2.sql.Oracle.OracleAllValuesHandler" },
		{ "CLOUDSCAPE",
			"com.syrorio.shr.ejb2.sql.Informix.CloudscapePKOnlyHandler",
			"com.syrorio.shr.ejb2.sql.Informix.CloudscapeAllValuesHandler" },
		{ "AdaptiveServerAnywhere",
			"com.syrorio.shr.ejb2.sql.Sybase.SQLAnywherePKOnlyHandler",
			"com.syrorio.shr.ejb2.sql.Sybase.SQLAnywhereAllValuesHandler" },
		{ "AdaptiveServerEnterprise",
			"com.syrorio.shr.ejb2.sql.Sybase.AdaptiveServerPKOnlyHandler",
			"com.syrorio.shr.ejb2.sql.Sybase.AdaptiveServerAllValuesHandler" },
		{ "MicrosoftSQLServer",
			"com.syrorio.shr.ejb2.sql.Microsoft.SQLServerPKOnlyHandler",
			"com.syrorio.shr.ejb2.sql.Microsoft.SQLServerAllValuesHandler" },
		{ "INFORMIX",
			"com.syrorio.shr.ejb2.sql.Informix.OnLinePKOnlyHandler",
			"com.syrorio.shr.ejb2.sql.Informix.OnLineAllValuesHandler" },
		{ "DB2",
			"com.syrorio.shr.ejb2.sql.IBM.DB2PKOnlyHandler",
			"com.syrorio.shr.ejb2.sql.IBM.DB2AllValuesHandler" }
	};

	/**
	 * Matches name against each row's first entry ignoring case, the first match winning;
	 * TRANSACTION_SERIALIZABLE returns that row's second entry, any other level such as
	 * TRANSACTION_READ_COMMITTED its third.
	 */
	static final String translateSQLHandler(
		int isolationLevel, String name
	) {
		if (name == null)
			return null;

		final int size = S_MAPPINGS.length;

		for (int i = 0; i < size; i++) {
			if (name.equalsIgnoreCase(S_MAPPINGS[i][PV_NAME])) {
				if (isolationLevel == Connection.TRANSACTION_SERIALIZABLE)
				{
					return S_MAPPINGS[i][PV_PK_ONLY];
				}else{
					return S_MAPPINGS[i][PV_ALL_VALUES];
				}
			}
		}

		// An unmatched name, e.g. "MyHandler", is returned unchanged.
		return name;
	}
}
