package com.syrorio.rt.util;

/**
 * Sorts MetaData by its lowercased Name value.
*/

public class MetaDataSorter implements QSortCompare
{
    private MetaData m_meta;
    private String m_name;
    
    public MetaDataSorter(MetaData meta)
    {
        m_meta = meta;
        // The name is lowercased once here rather than on every compare.
        m_name = meta.getStringValue("Name").toLowerCase();
    }
    
    /**
    * Compare function for AgSort: compares the lowercased names
    * of this and the other MetaDataSorter; anything else
    * compares as -1.
    */
    public int compare(QSortCompare o1in, Object depData)
    {
        if (!(o1in instanceof MetaDataSorter)) return -1;
        
        MetaDataSorter o1 = (MetaDataSorter) o1in;
        
        // Compares only the names cached at construction.
        return AgSort.compare(m_name, o1.m_name, AgSort.SORTSTRING, false, null);
    }
    
    public MetaData getMetaData()
    {
        return m_meta;
    }
}
