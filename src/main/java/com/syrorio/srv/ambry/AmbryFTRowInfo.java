package com.syrorio.srv.ambry;

import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.fulltextsearch.FullTextSearch;
import com.syrorio.srv.fulltextsearch.FullTextSearchColumn;
import com.syrorio.srv.sqlgen.SqlUnit;

/**
 * A class derived from AmbryTableRowInfo which holds and manages information on a specific
 * Full Text Query appearing inside a Full Text Table Reference clause.
 */
public class AmbryFTRowInfo extends AmbryTableRowInfo {
    protected FullTextSearch m_fullTextSearch;

    /**
     * Create a new instance of the ambry full text table reference object, linked with the
     * table referenced via it.
     */
    AmbryFTRowInfo(FullTextSearch fullTextSearch, AmbryTableRowInfo otherTable) {
        super("AGFULLTEXT", fullTextSearch.getName());
        m_fullTextSearch = fullTextSearch;
        m_otherTable = otherTable;
        // The link goes both ways: the referenced table now points back here, replacing any link
        // it held before.
        m_otherTable.m_otherTable = this;
    }

    /**
     * This method generates a where clause containing all the join information between the full
     * text table and the table referenced via it.
     *
     * @returns A String object containing the full text join clause
     */
    public String getFTWhereClause() {
        // Each field yields one equality between same-named columns of the two tables, joined by "
        // and ". For example, fields ID and LANG give "a.T.ID=b.S.ID and a.T.LANG=b.S.LANG". With
        // no fields, keyLast is -1 and the result is an empty string.
        int keyLast = m_fields.size() - 1;
        StringBuffer newWhere = new StringBuffer(32);
        for (int keyNo = 0; keyNo < m_fields.size(); keyNo++) {
            // Every entry in m_fields must be an AmbryColumnInfo, or this cast throws.
            AmbryColumnInfo foreignKeyColumn = (AmbryColumnInfo) m_fields.elementAt(keyNo);
            newWhere.append(m_otherTable.m_dataSrcName);
            newWhere.append(".");
            newWhere.append(m_otherTable.m_tableName);
            newWhere.append(".");
            newWhere.append(foreignKeyColumn.getColumnName());
            newWhere.append("=");
            newWhere.append(m_dataSrcName);
            newWhere.append(".");
            newWhere.append(m_tableName);
            newWhere.append(".");
            newWhere.append(foreignKeyColumn.getColumnName());
            if (keyNo < keyLast)
                newWhere.append(" and ");
        }
        return newWhere.toString();
    }

    /**
     * This method retrieves key columns for the full text table reference object.
     *
     * @returns An array of FullTextSearchColumn objects defining the key columns for the table
     */
    public FullTextSearchColumn[] getFullTextKeyColumns() {
        return m_fullTextSearch.getKeyCols();
    }

    /**
     * Make the iterator object to handle the full text search reference in this table reference
     * clause
     *
     * @param prevResult AmbryResult - previous iterator object
     * @param ap AgiSession - active session
     * @param sqlUnit SqlUnit - sql unit associated with this query
     * @param selectRowInfo AmbryRowInfo - row information on the data from the query result
     * @param clientRowInfo AmbryRowInfo - row information on what the client would like to receive
     * @param bufferRows int - if parent rows should be buffered, the number of rows to buffer
     * @returns AmbryResult - the AmbryResult object to use in the current query
     */
    public AmbryResult makeResult(AmbryResult prevResult, AgiSession ap, SqlUnit sqlUnit, AmbryRowInfo selectRowInfo, AmbryRowInfo clientRowInfo, int bufferRows) {
        // A null prevResult makes the result run the full text query itself. Otherwise it filters
        // the rows of prevResult.
        return new AmbryFTResult(m_fullTextSearch, ap, sqlUnit, selectRowInfo, clientRowInfo, prevResult, bufferRows);
    }
}
