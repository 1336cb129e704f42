// Stand-in for the compatibility-test harness's JMS administration porting interface.
package com.sun.cts.porting;

import java.io.PrintWriter;

public interface CTSJMSAdminInterface
{
    void init(PrintWriter writer);

    void createQueues(String[] queues) throws CTSJMSAdminException;

    void createTopics(String[] topics) throws CTSJMSAdminException;

    void createQueueConnectionFactories(String[] factories, String[] props) throws CTSJMSAdminException;

    void createTopicConnectionFactories(String[] factories, String[] props) throws CTSJMSAdminException;

    void removeQueues(String[] queues) throws CTSJMSAdminException;

    void removeTopics(String[] topics) throws CTSJMSAdminException;

    void removeJmsConnectionFactories(String[] factories) throws CTSJMSAdminException;
}
