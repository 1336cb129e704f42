package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.fulltextsearch.FullTextSearch;
import com.syrorio.srv.fulltextsearch.FullTextSearchException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class used to collect what full text indexes need to be modified during a query.
 * Call addIndexRequest for everytime any data is modified.  When the query is complete,
 * call executeFulltextUpdates, which will modify the indexes
 */
public class AmbryFTIndexRequest {
    private AmbryWebbase m_webbase;
    private MetaData m_DBSchema;
    /**
     * Maps a table name to a Vector of alternating column name and value entries, built up by
     * addIndexRequest.
     */
    private Hashtable m_tableInfo;
    /**
     * Maps a table name to Boolean.TRUE; only the presence of the key is used.
     */
    private Hashtable m_tableForces;

    /**
     * Contructs an instance variable and gets the MetaData for the web base in which the query
     * occurs
     *
     * @param webbase AmbryWebbase - webbase in which the query occurs
     */
    public AmbryFTIndexRequest(AmbryWebbase webbase) {
        m_webbase = webbase;
        m_DBSchema = m_webbase.getDBSchema();
        m_tableInfo = new Hashtable();
        m_tableForces = new Hashtable();
    }

    /**
     * Method to add a full text table for update regardless of whether or not a row of that table
     * was modified.  Only added if the table has full text.
     *
     * @param tableName String - table to update
     */
    public void addForceIndexRequest(String tableName) {
        if (!isFullTexted(tableName))
            return;

        // Only the first request for a table stores an entry; repeat calls leave it unchanged.
        Boolean force = (Boolean) m_tableForces.get(tableName);
        if (force == null)
            m_tableForces.put(tableName, Boolean.TRUE);
    }

    /**
     * Method to add a full text table for update.  Only added if the table has full text.
     *
     * @param tableName String - table to update
     * @param columnName String - column of the table modified
     * @param value Object - value of the column modified
     */
    public void addIndexRequest(String tableName, String columnName, Object value) {
        if (!isFullTexted(tableName))
            return;

        Vector fulltextkeys = (Vector) m_tableInfo.get(tableName);
        if (fulltextkeys == null) {
            fulltextkeys = new Vector();
            m_tableInfo.put(tableName, fulltextkeys);
        }
        // Name and value go in as consecutive elements, so the Vector always has even length. A
        // column changed twice appears twice.
        fulltextkeys.addElement(columnName);
        fulltextkeys.addElement(value);
    }

    /**
     * Method to immediately execute the fulltext updates
     */
    public void executeFulltextUpdates() {
        // The collected requests are not cleared here, so a second call indexes the same tables
        // again.
        String webbaseName = m_webbase.getDBName();
        for (Enumeration tableNames = m_tableInfo.keys(); tableNames.hasMoreElements();) {
            String tableName = (String) tableNames.nextElement();
            Vector fulltextkeys = (Vector) m_tableInfo.get(tableName);
            MetaData fulltextMeta = DBDatabase.getTable(m_DBSchema, tableName);
            FullTextSearch fullText = null;
            try {
                //index only the modified values; fall back to indexing the whole table on failure
                fullText = FullTextSearch.createFromMeta(fulltextMeta, webbaseName);
                FullTextIndexer.tableIndex(fulltextMeta, webbaseName, fullText.updateValues(fulltextkeys));
            } catch (FullTextSearchException e) {
                FullTextIndexer.tableIndex(fulltextMeta, webbaseName);
            }
        }

        //tables forced for update are indexed whether or not rows were added
        for (Enumeration tableForceNames = m_tableForces.keys(); tableForceNames.hasMoreElements();) {
            String tableName = (String) tableForceNames.nextElement();
            MetaData fulltextMeta = DBDatabase.getTable(m_DBSchema, tableName);
            // A table can be in both maps, in which case it is indexed twice in one call: once for
            // its values and once as forced.
            FullTextIndexer.tableIndex(fulltextMeta, webbaseName, true);
        }
    }

    /**
     * False when there is no schema or the table is not in it; otherwise the table's full text
     * index setting decides.
     */
    private boolean isFullTexted(String tableName) {
        if (m_DBSchema != null) {
            MetaData fulltextMeta = DBDatabase.getTable(m_DBSchema, tableName);
            if (fulltextMeta != null)
                return AgFTIndex.ftIdxOn(fulltextMeta, false);
        }
        return false;
    }
}
