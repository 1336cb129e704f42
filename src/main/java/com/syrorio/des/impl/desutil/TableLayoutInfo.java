package com.syrorio.des.impl.desutil;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.rtsutil.WebBase;

/**
 * TableLayoutInfo maintains a layout MDB for a table within a webbase.
 *
 */
public final class TableLayoutInfo {

    private WebBase m_webbase;
    private MetaData m_meta;
    private boolean m_valid;

    /**
     * Package-private; every new instance starts out valid.
     */
    TableLayoutInfo(WebBase webbase, MetaData meta) {
        m_webbase = webbase;
        m_meta = meta;
        m_valid = true;
    }
    
    
}
