package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.fulltextsearch.FullTextSearch;
import com.syrorio.srv.fulltextsearch.FullTextSearchColumn;
import com.syrorio.srv.fulltextsearch.FullTextSearchException;
import com.syrorio.srv.fulltextsearch.FullTextSearchResult;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sqlgen.SqlUnit;

import java.sql.SQLException;

/**
 * Derived from the AmbryResult.  This object is used to get full text search results and match those
 * rows up with rows from a previous query.
 */
public class AmbryFTResult extends AmbryResult {
    private FullTextSearch m_fullText;                //full text object being used
    private FullTextSearchResult m_fullTextResult;    //result set from query (if in first step of query)
    private int[] m_rsColumnTypes;                    //types of columns returned from full text object

    /**
     * Constructor - calls superclass constructor and stores the full text object.
     *
     * @param fullText FullTextSearch - full text object to query
     * @param ap AgiSession - active session
     * @param sqlUnit SqlUnit - sql unit that produces this result
     * @param selectRowInfo RowInfo - row info for result set
     * @param clientRowInfo RowInfo - rowinfo used by original query (sending data back)
     * @param prevResult AmbryResult - previous result object
     * @param bufferRows int - if parent rows should be buffered, the number of rows to buffer
     */
    AmbryFTResult(FullTextSearch fullText, AgiSession ap, SqlUnit sqlUnit, AmbryRowInfo selectRowInfo, AmbryRowInfo clientRowInfo, AmbryResult prevResult, int bufferRows) {
        super(prevResult, ap, sqlUnit, selectRowInfo, clientRowInfo, bufferRows);
        Debug.startFunc("AmbryFTResult::AmbryFTResult");
        m_fullText = fullText;
        m_fullTextResult = null;
        Debug.endFunc("AmbryFTResult::AmbryFTResult");
    }

    /**
     * Override for superclass close method to also free objects used by this iterator
     */
    public synchronized void close() {
        // Runs first so the result set is closed; releaseFTObjects swallows its own errors, so
        // super.close always runs.
        releaseFTObjects();
        super.close();
    }

    /**
     * Override for superclass finalize method to also free objects used by this iterator
     */
    public void finalize() throws Throwable {
        super.finalize();
        releaseFTObjects();
    }

    /**
     * Method to extract key column data from a row in the previous query to use to compute the match.
     *
     * @param partialResultRow AmbryResultRow - row from previous query
     * @returns String[] - contains the key column string data
     */
    private String[] getKeyColumns(AmbryResultRow partialResultRow) {
        // One string per bound column, in bind order, taken from the previous query's row. Values
        // go through AgConvert.toString, so the match compares string forms.
        int[] colBinds = m_sqlUnit.getColBinds();
        String[] resultStrings = new String[colBinds.length];
        for (int i = 0; i < resultStrings.length; i++) {
            Object o = partialResultRow.getData(colBinds[i]);
            resultStrings[i] = AgConvert.toString(o);
        }
        return resultStrings;
    }

    /**
     * Override implementation of superclass method - needed to allow for full text match computation
     * and correlation with previous query
     *
     * @returns AmbryResultRow - the partial result row to send back up the chain
     */
    synchronized AmbryResultRow getNextRow() throws AmbryException {
        Debug.startFunc("AmbryFTResult::getNextRow");
        AmbryResultRow thisPartialResultRow = null;

        //if no rows left, return
        if (m_endOfRows)
            return null;

        try {
            //try to extract the next row until it passes the where clause
            do {
                // With no previous result this is the first step, and rows come from the full text
                // query itself. Otherwise rows from the previous step are kept only if they match.
                if (m_prevResult == null) {
                    thisPartialResultRow = nextRowFromQuery();
                } else {
                    thisPartialResultRow = nextMatchingRow();
                }
            } while (thisPartialResultRow != null && !thisPartialResultRow.checkValidationExpressions(m_sqlUnit.getWhere()));
        } catch (AmbryException e) {
            // Closes the open result set before the exception is rethrown unchanged.
            releaseFTObjects();
            throw e;
        }

        Debug.endFunc("AmbryFTResult::getNextRow");
        return thisPartialResultRow;
    }

    /**
     * Method to get next row from a previous query that matches the full text query
     *
     * @returns AmbryResultRow - the partial result row to send back up the chain
     */
    private AmbryResultRow nextMatchingRow() throws AmbryException {
        AmbryResultRow partialResultRow = null;
        String queryString = m_sqlUnit.getSql();

        // Non-matching rows from the previous query are skipped. The loop only ends on a match,
        // the end of the previous rows, or an exception.
        while (true) {
            //get row from previous query
            partialResultRow = m_prevResult.getNextRow();

            //if we're at the end of the rows from the previous query, we're done
            if (partialResultRow == null) {
                m_endOfRows = true;
                return null;
            }

            try {
                //need columns currently defined in first query to match full text result
                String[] keyColumns = getKeyColumns(partialResultRow);

                //if the query passes, return the partial row
                if (m_fullText.match(queryString, keyColumns)) {
                    return partialResultRow;
                }
            } catch (FullTextSearchException ex) {
                // Match failures report the query string; failures while querying below pass null
                // instead.
                throw new DBXception(ex, AmbryRsrc.getIC(), AmbryRsrc.AmbryFTResultMatchEx, m_fullText.getName(), queryString);
            }
        }
    }

    /**
     * Method to get next row from a full text query
     *
     * @returns AmbryResultRow - the partial result row to send back up the chain
     */
    private AmbryResultRow nextRowFromQuery() throws AmbryException {
        AmbryResultRow fields = null;

        try {
            //run the full text query on the first call
            if (m_fullTextResult == null) {
                String queryString = m_sqlUnit.getSql();
                m_fullTextResult = m_fullText.query(queryString);
                m_curPartialRows[0] = new AmbryResultRow((AgUser) m_ap.getPrincipal(), m_selectRowInfo.size());
            }

            //if there's no more rows, close and return
            if (!m_fullTextResult.next()) {
                m_fullTextResult.close();
                m_fullTextResult = null;
                m_endOfRows = true;
                return null;
            }

            //get the key column datatypes
            FullTextSearchColumn[] keyColType = m_fullTextResult.getKeyCols();
            // The key column types are read again for every row fetched.
            m_rsColumnTypes = new int[keyColType.length];
            for (int i = 0; i < keyColType.length; i++) {
                m_rsColumnTypes[i] = keyColType[i].getType();
            }
            //build the row from the result
            fields = new AmbryFTResultRow((AgUser) m_ap.getPrincipal(), m_resultSetRowInfo, m_fullTextResult);
            fields.convertRowDataTypes(m_resultSetRowInfo);
        } catch (FullTextSearchException ex) {
            throw new DBXception(ex, AmbryRsrc.getIC(), AmbryRsrc.AmbryFTResultFetchEx, m_fullText.getName(), null);
        } catch (SQLException ex) {
            throw new DBXception(ex, AmbryRsrc.getIC(), AmbryRsrc.AmbryFTResultFetchEx, m_fullText.getName(), null);
        }

        //return the row
        return fields.mergeToResultRow(m_curPartialRows, m_sqlUnit.getColIds(), 0, null, 0);
    }

    /**
     * Method to release any full text objects involved in this query
     */
    private void releaseFTObjects() {
        // Errors from close are ignored so callers on close or error paths can continue. The null
        // check makes repeat calls harmless.
        try {
            if (m_fullTextResult != null) {
                m_fullTextResult.close();
                m_fullTextResult = null;
            }
        } catch (Exception e) {
            //ignore if can't close
        }
    }
}
