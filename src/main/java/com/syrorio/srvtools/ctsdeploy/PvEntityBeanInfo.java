package com.syrorio.srvtools.ctsdeploy;

import java.util.ArrayList;

/**
 * A class for storing information about an Entity Bean.  This
 * doesn't really store much information but is useful for
 * passing information around. 
 */
class PvEntityBeanInfo{
    /**
     * Collects the CMP fields and CMR-derived key names of one entity bean. Duplicates are kept.
     */
    private String m_beanName;
    private String m_pk;
    
    private ArrayList m_cmps;   // Container-managed Persistence (CMP fields)
    private ArrayList m_cmrs;   // CMRs

    public PvEntityBeanInfo(String name, String pkClass){
        m_cmps       = new ArrayList();
        m_cmrs       = new ArrayList();
        m_beanName   = name;
        m_pk         = pkClass;
    }

    /**
     * Add a Container-managed Persistence field.
     */
    public void addCMP(String field){
        m_cmps.add(field);
    }
    
    public void addCMR(String field){
        m_cmrs.add(field);
    }

    /**
     * CMPs come first, then CMRs. With two CMPs and one CMR the result has length 3, and the CMR
     * sits at index 2.
     */
    public String[]  getAllFieldNames(){
        int size = m_cmps.size() + m_cmrs.size();
        String[] results = new String[size];
        
        // get CMPs first, then CMRs
        int i = 0;
        // PvTableMap sorts this array before building a lookup key, so this order does not affect
        // table matching.
        int size1 = m_cmps.size();
        for (int j=0; j<size1; j++){
            results[i++] = (String)m_cmps.get(j);
        }

        int size2 = m_cmrs.size();
        for (int j=0; j<size2; j++){
            results[i++] = (String)m_cmrs.get(j);
        }
        
        return results;
    }

    public String[] getCMPs(){
        // toArray fills and returns this exact-size array, so callers get a copy they can change
        // without touching the list.
        String[] cmps = new String[m_cmps.size()];
        return (String [])m_cmps.toArray(cmps);
    }

    public String[] getCMRs(){
        String[] cmrs = new String[m_cmrs.size()];
        return (String [])m_cmrs.toArray(cmrs);
    }
    
    public String getName(){
        return m_beanName;
    }   
    public String getPK(){
        return m_pk;
    }
    
    public boolean hasCMR(){
        return (m_cmrs.size() != 0);   
    }

}
