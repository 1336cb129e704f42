package com.syrorio.db.api;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaData;

/**
 * One database platform of the platform list: its DBMS entry and the generators that write SQL
 * for it.
 */
public interface AgiDBPlatform
{
	/** The DBMS entry of the platform list, with its SUPPORTED child. */
	MetaData getMeta();

	String getDBMSName();

	String getDriverName();

	/** Filter that drops the platform's own system objects from a schema copy. */
	AgiMetaStreamFilter getExclusionFilter();

	AgiSqlQGenerator getQGenerator();

	AgiSqlDDLGenerator getDDLGenerator()
		throws DBNotSupportedException, InstantiationException, IllegalAccessException;
}
