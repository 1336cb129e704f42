package com.syrorio.jms.api.admin;

import java.util.Properties;

import javax.jms.JMSException;

/**
 * Creates and deletes the destinations of the server's JMS provider. The type is 0 for a queue
 * and 1 for a topic.
 */
public interface JMQDestinationAdmin
{
    void createDestination(String name, int type, Properties props) throws JMSException;

    void deleteDestination(String name, int type) throws JMSException;
}
