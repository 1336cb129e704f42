package com.syrorio.rt.util;

/**
 * Evaluates the expression with the given id for the row under the cursor (generated pages
 * implement it).
 */
public interface AgiGetValue
{
	Object ag_getValue(DataCursor cursor, int valueID, Object param1, Object param2);
}
