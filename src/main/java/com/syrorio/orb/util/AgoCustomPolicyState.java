/*
 * Keeps a client's failover state: a nonce fixed at construction and a list of
 * AgoCustomPolicyEntry objects, one per address list, which lookupEntry searches and addEntry
 * extends; the whole object is Serializable so AgoCustomPolicyStateHolder can carry it in a
 * request.
 */
package com.syrorio.orb.util;

import com.syrorio.jbroker.api.transport.TCPAddress;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A client's failover state, which travels with its requests: a random nonce that spreads
 * clients over the addresses, and one entry per list of addresses.
 */
public class AgoCustomPolicyState implements Serializable
{
    private final int       m_nonce;
    private final ArrayList m_entries = new ArrayList();

    public AgoCustomPolicyState(int nonce)
    {
        m_nonce = nonce;
    }

    public int getNonce()
    {
        return m_nonce;
    }

    public AgoCustomPolicyEntry lookupEntry(TCPAddress[] addrs)
    {
        // A linear scan that compares arrays element by element (Arrays.equals), so an equal list
        // held in a different array still finds its entry; null when no entry matches.
        for (int i = 0; i < m_entries.size(); i++) {
            AgoCustomPolicyEntry entry = (AgoCustomPolicyEntry) m_entries.get(i);
            if (entry.matches(addrs))
                return entry;
        }
        return null;
    }

    public AgoCustomPolicyEntry addEntry(TCPAddress[] addrs, int current)
    {
        AgoCustomPolicyEntry entry = new AgoCustomPolicyEntry(addrs, current);
        m_entries.add(entry);
        return entry;
    }

    public void dump(PrintStream out)
    {
        out.println("AgoCustomPolicyState nonce=" + m_nonce);
        for (int i = 0; i < m_entries.size(); i++)
            ((AgoCustomPolicyEntry) m_entries.get(i)).dump(out);
    }
}
