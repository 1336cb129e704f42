package com.syrorio.srv.ejb2.pm;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.api.AgiEntityRowFactory;

/**
 * Class of objects containing link table meta-data for EJB persistence
 * delegates.
 */
class PvLinkTableInfo {
    final String                     m_tableName;                 // full qualified name of the link table
    final String                     m_insertSQL;                 // SQL statement for inserting row into link table
    final String                     m_deleteSQL;                 // SQL statement for deleting row from link table
    final int[]                      m_foreignColumnIndexes;      // foreign columns
    /**
     * Not final and not set by the constructor, so it stays null until assigned after
     * construction.
     */
    AgiEntityRowFactory              m_rowFactory;                // to create rows

    /**
     * Construct a new PvLinkTableInfo entry.
     */
    PvLinkTableInfo(MetaData meta) {
        // The table name and both SQL strings are null when the meta-data lacks the key, so
        // callers must check before use.
        m_tableName            = meta.getStringValue("EJBLinkTable", null);
        m_foreignColumnIndexes = meta.getIntArrayValue("EJBRelationColumnNo");
        m_insertSQL = meta.getStringValue("EJBInsertSQL", null);
        m_deleteSQL = meta.getStringValue("EJBDeleteSQL", null);
    }
}
