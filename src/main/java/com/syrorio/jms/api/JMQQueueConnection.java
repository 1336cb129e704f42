package com.syrorio.jms.api;

import javax.jms.QueueConnection;

/**
 * A queue connection of the server's JMS provider.
 */
public interface JMQQueueConnection extends QueueConnection, JMQConnection
{
}
