package com.syrorio.srv.ambry;

import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.sqlgen.SqlUnit;

import java.util.Hashtable;

/**
 * This class handles the filtering out of repeated rows in a query result.
 *
 */
public class AmbryDistinctResult extends AmbryResult {

	// number of rows expected
	private static final int g_rowCountGuess = 100;

	AmbryDistinctResult(
		AmbryResult prevResult,
		AgiSession ap,
		SqlUnit sqlUnit,
		AmbryRowInfo selectRowInfo,
		AmbryRowInfo clientRowInfo,
		int prefetchRowCount) {
		super(prevResult, ap, sqlUnit, selectRowInfo, clientRowInfo, prefetchRowCount);
	}

	// all the client rows returned so far.
	private Hashtable m_allRows = new Hashtable(g_rowCountGuess);
	
	AmbryResultRow getNextRow() throws AmbryException {
		// With no previous result there is nothing to read, so the end is marked at once.
		if(m_prevResult == null) {
			m_endOfRows = true;
			return null;
		}
		
		AmbryResultRow retRow = null;
		while(!m_endOfRows) {
			retRow = super.getNextRow();
			// A null row before the end is skipped, and the loop checks m_endOfRows again.
			if(retRow == null)
				continue;

			// Duplicates are judged on the client-row form through its equals and hashCode. Rows
			// that differ only in select-only columns therefore count as repeats.
			AmbryResultRow clientRow = convertSelectToClientRow(retRow);
			
			// add the row to the temp result. If it has been added before then get next row
			// else retRow contains a unique row
			if(m_allRows.put(clientRow, Boolean.TRUE) == null)
				break;
		}
		// The seen-rows table is released once the end is reached, to free its memory.
		if(m_endOfRows)
			m_allRows = null;
		
		// return result
		return retRow;
	}
}
