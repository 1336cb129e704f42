package com.syrorio.rt.util;

/**
 * A row cursor whose rows can be sorted by properties, each ascending or (true) descending.
 */
public interface AgiRowCursorSort
{
	void rowCursorSort(String bandname, String[] propNames, boolean[] descending)
		throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;
}
