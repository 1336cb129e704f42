package com.syrorio.srv.jms;

/**
 * A topic connection factory, by JNDI name.
 */
public class AgJMSTopicConnectionFactory extends AgJMSConnectionFactory
{
    public AgJMSTopicConnectionFactory(String jndiName)
    {
        super(jndiName);
    }
}
