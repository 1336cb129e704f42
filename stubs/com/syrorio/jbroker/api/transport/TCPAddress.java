/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.transport;

import java.io.Serializable;

/** A host and port. */
public class TCPAddress implements Serializable
{
    private final String m_host;
    private final int    m_port;

    public TCPAddress(String host, int port)
    {
        m_host = host;
        m_port = port;
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public boolean equals(Object o)
    {
        return o instanceof TCPAddress && ((TCPAddress) o).m_host.equals(m_host)
            && ((TCPAddress) o).m_port == m_port;
    }

    public int hashCode()
    {
        return m_host.hashCode() * 31 + m_port;
    }

    public String toString()
    {
        return m_host + ":" + m_port;
    }
}
