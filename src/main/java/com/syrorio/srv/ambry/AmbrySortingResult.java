/*
 * Turns a result into a sorted one by reading every remaining row from the superclass on the first
 * getNextRow call, preparing each row for comparison and sorting the whole set once. Later calls
 * hand out rows in sorted order by index.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgSort;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.sqlgen.SqlUnit;

import java.util.Vector;

/**
 * AmbrySortingResult
 */
public class AmbrySortingResult extends AmbryResult {

    private final static int g_rowCountGuess = 100;

    /**
     * Starting capacity only; the Vector grows past 100 rows as needed.
     */
    private Vector m_allRows    = new Vector(g_rowCountGuess);
    private int m_nextRow       = 0;

    /**
     * Constructor.
     */
    AmbrySortingResult(AmbryResult prevResult, AgiSession ap, SqlUnit sqlUnit,
                       AmbryRowInfo selectRowInfo, AmbryRowInfo clientRowInfo, int bufferRows) {

        super(prevResult, ap, sqlUnit, selectRowInfo, clientRowInfo, bufferRows);
    }

    /**
     * Reads all remaining rows and sorts them.
     */
    private void getAndSortRows() throws AmbryException {

        AmbrySortData sortData = new AmbrySortData(m_ap.getLocale(), m_sqlUnit.getOrder());
        // The superclass sets m_endOfRows once its rows run out; null rows are skipped rather than
        // stored.
        while (m_endOfRows != true) {

            AmbryResultRow row = super.getNextRow();
            if (row != null) {
                row.comparePrep(sortData);
                m_allRows.addElement(row);
            }
        }
        AgSort.sort(m_allRows, false, sortData);
    }

    /**
     * Returns the next row, or null if no more.
     */
    AmbryResultRow getNextRow() throws AmbryException {

        // Without a previous result there is nothing to sort.
        if (m_prevResult == null) {
            m_endOfRows = true;
            return null;
        }

        // Only the first call does the reading and sorting; after that m_endOfRows is already true
        // and the buffered list is served.
        while (m_endOfRows != true)
            getAndSortRows();

        AmbryResultRow result = null;
        if (m_nextRow < m_allRows.size()) {
            result = (AmbryResultRow) m_allRows.elementAt(m_nextRow++);
        }
        else {
            // Already true after sorting; set again so the end state is explicit once the list is
            // used up.
            m_endOfRows = true;
        }
        return result;
    }
}
