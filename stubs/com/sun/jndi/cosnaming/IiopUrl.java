/*
 * Stand-in for the IIOP URL parser of the JDK's old CosNaming provider (removed with CORBA in
 * Java 11). Hands on to the parser that glassfish-corba serves.
 */
package com.sun.jndi.cosnaming;

import java.net.MalformedURLException;

import javax.naming.Name;
import javax.naming.NamingException;

public final class IiopUrl
{
    private final org.glassfish.jndi.cosnaming.IiopUrl m_url;

    public IiopUrl(String url) throws MalformedURLException
    {
        m_url = new org.glassfish.jndi.cosnaming.IiopUrl(url);
    }

    public Name getCosName() throws NamingException
    {
        return m_url.getCosName();
    }

    public String getStringName()
    {
        return m_url.getStringName();
    }
}
