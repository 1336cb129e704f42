package com.syrorio.rt.util;

/**
 * This class is used to remove META_DATA elements from a DataStore.  It checks each MetaData node
 * obtained from the underiying MetaDataStore for acceptability by the streaming filter.
 * No property filtering is done.
 */
public class MetaDataStoreFilter extends DataStoreFilter
{
    //- internal fields
    
    private AgiMetaStreamFilter m_filter;
    private boolean             m_filternodes = false;   
    
    public MetaDataStoreFilter(MetaDataStore source, AgiMetaStreamFilter filter)
    {
        super(source);
        
        m_filter = filter;
        if (null != m_filter)
        {
        	int flags = m_filter.getHints();
        	// Bit 1 of the filter hints turns node filtering on; with a null filter or the bit
        	// clear, every row is kept.
        	m_filternodes = (0 != (flags & 1));
        }
    }

    
    /////////////////////////////////////////////////////////////////////
    //                  Override Methods                                    
    /////////////////////////////////////////////////////////////////////    
    
    protected boolean filter(DataCursor cursor)
    {    
    	if (!m_filternodes)
			return true;
			
		// Each row holds a sub-cursor whose _AgMetaData property is the node; a row without one is
		// always kept.
		DataCursor subcursor = (DataCursor) cursor.getObject();
		MetaData    meta      = (MetaData) subcursor.getProperty("_AgMetaData");
		if (meta==null)
			return true;
		return m_filter.okToEmitNode(meta);
    }
}
