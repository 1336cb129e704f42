package com.syrorio.db.api;

/**
 * Query generator of a platform. queryDatabase answers what the platform needs for a code:
 * 1 convert input objects, 2 convert output objects, 3 convert a value to store, 4 convert a
 * value read, 6 cache inserts, 9 nil is null, 10 read long columns first. Codes 3 and 4 take a
 * ConvertInfo, the others null.
 */
public interface AgiSqlQGenerator
{
	Object queryDatabase(int what, Object arg);

	/** The identifier as the platform needs it in SQL, quoted where it is not a plain name. */
	String quoteIdentifier(String name);
}
