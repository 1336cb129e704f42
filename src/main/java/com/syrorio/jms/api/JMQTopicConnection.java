package com.syrorio.jms.api;

import javax.jms.TopicConnection;

/**
 * A topic connection of the server's JMS provider.
 */
public interface JMQTopicConnection extends TopicConnection, JMQConnection
{
}
