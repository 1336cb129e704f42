package com.syrorio.jms.api;

import javax.jms.ConnectionFactory;

/**
 * A connection factory of the server's JMS provider; its connections carry this client ID.
 */
public interface JMQConnectionFactory extends ConnectionFactory
{
    String getClientId();
}
