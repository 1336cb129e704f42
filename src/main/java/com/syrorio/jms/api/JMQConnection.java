package com.syrorio.jms.api;

import javax.jms.Connection;

import com.syrorio.jms.api.admin.JMQDestinationAdmin;

/**
 * A connection of the server's JMS provider, which also administers its destinations.
 */
public interface JMQConnection extends Connection
{
    JMQDestinationAdmin getDestinationAdmin() throws javax.jms.JMSException;
}
