package com.syrorio.srv.jms;

import java.io.Serializable;

/**
 * Names the JMS connection factory, by its JNDI name, whose XA sessions a transaction enlisted,
 * so that a recovering transaction manager can find it again.
 */
public abstract class AgJMSConnectionFactory implements Serializable
{
    private final String m_jndiName;

    protected AgJMSConnectionFactory(String jndiName)
    {
        m_jndiName = jndiName;
    }

    public String getJNDIName()
    {
        return m_jndiName;
    }
}
