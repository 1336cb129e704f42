/*
 * Holds one snapshot of server statistics read from a metadata node. The constructor copies each
 * named property into a field once, and every getter only returns that field, so values never
 * change after construction. Numeric properties are read as Double and cut to int or long, with 0
 * when a property is absent; the two URL properties stay null when absent.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmStatistics;

import java.net.URL;

public class PvAdmStatistics implements AgiAdmStatistics
{
    private int m_serverLoad;
    private int m_freeThreadCount;
    private int m_idleThreadCount;
    private int m_totalThreadCount;
    private long m_hitCount;
    private long m_meanRequestTime;
    private long m_maxRequestTime;
    private URL m_maxRequestURL;
    private long m_minRequestTime;
    private URL m_minRequestURL;
    private long m_emittedBytes;
    private long m_startTime;
    private long m_freeMemory;
    private long m_totalMemory;
    private int m_GcCount;

    /**
     * initialize an instance
     * @param statsMeta the metadata node holding the statistics values.
     * @throws Exception if an error occurs while reading the values.
     */
    public PvAdmStatistics (MetaData statsMeta) throws Exception {
        // Each numeric property is cast to Double, so a property stored as another type raises
        // ClassCastException, which leaves the constructor through its throws Exception clause.
        Double val = null;

        val = (Double)statsMeta.getProperty("ServerLoad");
        // intValue truncates toward zero, so a ServerLoad of 3.9 is stored as 3; a missing
        // property also gives 0, so a real 0 and an absent value look the same.
        m_serverLoad = val == null ? 0 : val.intValue();
        val = (Double)statsMeta.getProperty("FreeThreadCount");
        m_freeThreadCount = val == null ? 0 : val.intValue();
        val = (Double)statsMeta.getProperty("IdleThreadCount");
        m_idleThreadCount = val == null ? 0 : val.intValue();
        val = (Double)statsMeta.getProperty("TotalThreadCount");
        m_totalThreadCount = val == null ? 0 : val.intValue();
        val = (Double)statsMeta.getProperty("HitCount");
        // Counters, times, byte counts and memory sizes use longValue, so values above the int
        // range are kept.
        m_hitCount = val == null ? 0 : val.longValue();
        val = (Double)statsMeta.getProperty("MeanRequestTime");
        m_meanRequestTime = val == null ? 0 : val.longValue();
        val = (Double)statsMeta.getProperty("MaxRequestTime");
        m_maxRequestTime = val == null ? 0 : val.longValue();
        String maxreqURL = (String)statsMeta.getProperty("MaxRequestURL");
        // The URL is built only when the string is present; otherwise getMaxRequestURL returns
        // null.
        m_maxRequestURL = maxreqURL == null ? null : AgoURLHelper.createAgHttpURL(maxreqURL);
        val = (Double)statsMeta.getProperty("MinRequestTime");
        m_minRequestTime = val == null ? 0 : val.longValue();
        String minreqURL = (String)statsMeta.getProperty("MinRequestURL");
        // Same rule as the maximum-request URL: an absent MinRequestURL leaves the field null.
        m_minRequestURL = minreqURL == null ? null : AgoURLHelper.createAgHttpURL(minreqURL);
        val = (Double)statsMeta.getProperty("EmittedBytes");
        m_emittedBytes = val == null ? 0 : val.longValue();
        val = (Double)statsMeta.getProperty("StartTime");
        // StartTime is stored as the raw long taken from the Double, with no conversion to a Date.
        m_startTime = val == null ? 0 : val.longValue();
        val = (Double)statsMeta.getProperty("FreeMemory");
        m_freeMemory = val == null ? 0 : val.longValue();
        val = (Double)statsMeta.getProperty("TotalMemory");
        m_totalMemory = val == null ? 0 : val.longValue();
        val = (Double)statsMeta.getProperty("GCCount");
        m_GcCount = val == null ? 0 : val.intValue();
    }

    /**
     * Getters return the values captured at construction and do not query the server again.
     */
    public long getEmittedBytes() {
        return m_emittedBytes;
    }
    public long getFreeMemory() {
        return m_freeMemory;
    }
    public int getFreeThreadCount() {
        return m_freeThreadCount;
    }
    public int getGcCount() {
        return m_GcCount;
    }
    public long getHitCount() {
        return m_hitCount;
    }
    public int getIdleThreadCount() {
        return m_idleThreadCount;
    }
    public long getMaxRequestTime() {
        return m_maxRequestTime;
    }
    public URL getMaxRequestURL() {
        return m_maxRequestURL;
    }
    public long getMeanRequestTime() {
        return m_meanRequestTime;
    }
    public long getMinRequestTime() {
        return m_minRequestTime;
    }
    public URL getMinRequestURL() {
        return m_minRequestURL;
    }
    public int getServerLoad() {
        return m_serverLoad;
    }
    public long getStartTime() {
        return m_startTime;
    }
    public long getTotalMemory() {
        return m_totalMemory;
    }
    public int getTotalThreadCount() {
        return m_totalThreadCount;
    }
}
