package com.syrorio.srv.jms;

/**
 * A queue connection factory, by JNDI name.
 */
public class AgJMSQueueConnectionFactory extends AgJMSConnectionFactory
{
    public AgJMSQueueConnectionFactory(String jndiName)
    {
        super(jndiName);
    }
}
