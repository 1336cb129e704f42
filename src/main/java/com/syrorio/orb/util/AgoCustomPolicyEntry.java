package com.syrorio.orb.util;

import com.syrorio.jbroker.api.transport.TCPAddress;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * The address that a client uses for one clustered object (one list of addresses): which of the
 * addresses is current, where the failover started, and whether the current one has answered.
 */
public class AgoCustomPolicyEntry implements Serializable
{
    private final TCPAddress[] m_addrs;
    private int                m_first;
    private int                m_current;
    private boolean            m_working;

    AgoCustomPolicyEntry(TCPAddress[] addrs, int current)
    {
        m_addrs = addrs;
        m_first = current;
        m_current = current;
    }

    boolean matches(TCPAddress[] addrs)
    {
        return Arrays.equals(m_addrs, addrs);
    }

    public TCPAddress getAddress()
    {
        return m_addrs[m_current];
    }

    /**
     * Moves to the next address after a failure. False when every address has been tried since
     * the last one that answered.
     */
    public boolean nextAddress()
    {
        int next = (m_current + 1) % m_addrs.length;
        if (!m_working && next == m_first)
            return false;
        m_current = next;
        m_working = false;
        return true;
    }

    /** Records that the current address answered; true when that is news. */
    public boolean markWorking()
    {
        if (m_working)
            return false;
        m_working = true;
        m_first = m_current;
        return true;
    }

    void dump(PrintStream out)
    {
        out.println("    " + Arrays.asList(m_addrs) + " current=" + m_current + (m_working ? " working" : ""));
    }
}
