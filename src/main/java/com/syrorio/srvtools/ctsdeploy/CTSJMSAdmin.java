/*
 * Drives a JMS server for the CTSJMSAdminInterface porting interface: it recreates queue and topic
 * destinations, and it builds and checks iiop URLs for connection factories and destinations used
 * during deployment. init stores the writer and reads credentials from the property manager. The
 * create*ConnectionFactories methods look up a factory over JNDI and keep it in a field, and
 * createQueues, createTopics and removeTopics throw unless the matching factory is already set.
 * Every URL takes its host and port from getJMSServerName and getJMSServerPort, which fall back to
 * localhost and 3506. The static URL helpers use no instance state, so they work without init.
 */
package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQConnectionFactory;
import com.syrorio.jms.api.JMQQueueConnection;
import com.syrorio.jms.api.JMQTopicConnection;
import com.syrorio.jms.api.admin.JMQDestinationAdmin;
import com.syrorio.rt.util.Misc;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.sun.cts.porting.CTSJMSAdminException;
import com.sun.cts.porting.CTSJMSAdminInterface;
import com.sun.cts.util.CTSPropertyManager;
import com.sun.cts.util.PropertyNotSetException;

import java.io.PrintWriter;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class CTSJMSAdmin implements CTSJMSAdminInterface
{
    /**
     * Property keys that init reads from the property manager to get the connection user and
     * password.
     */
    public static final String USER = "user";
    public static final String PASSWORD = "password";

    /**
     * Set only by init, and written to by both create*ConnectionFactories methods, so init has to
     * run before either of them.
     */
    private PrintWriter m_writer;
    /**
     * Filled by createQueueConnectionFactories; createQueues throws CTSJMSAdminException while
     * this is still null.
     */
    private QueueConnectionFactory m_queueConFactory;
    /**
     * Filled by createTopicConnectionFactories; both createTopics and removeTopics refuse to run
     * while this is null.
     */
    private TopicConnectionFactory m_topicConFactory;
    /**
     * Credentials read in init and passed to every connection created here; they stay null if init
     * was skipped or its property lookup threw.
     */
    private String m_user;
    private String m_password;
    
    /**
     * Names that getJMSConnectionFactoryURL maps to their own path on the server after removing
     * the leading four characters "jms/"; any other name falls back to the xaConnectionFactory
     * path.
     */
    private static String[] m_cfNames =
    {
        "jms/DURABLE_SUB_CONNECTION_FACTORY",
        "jms/MDBACCESSTEST_FACTORY",
        "jms/DURABLE_BMT_CONNECTION_FACTORY",
        "jms/DURABLE_CMT_CONNECTION_FACTORY",
        "jms/DURABLE_BMT_XCONNECTION_FACTORY",
        "jms/DURABLE_CMT_XCONNECTION_FACTORY",
        "jms/DURABLE_CMT_TXNS_XCONNECTION_FACTORY",
    };

	/**
	 * Stores the server's queue connection factory for later createQueues calls; the requested
	 * names are only logged, and no factory is created.
	 */
	public void createQueueConnectionFactories( String[] queueConnectionFactories, String[] props)
	    throws CTSJMSAdminException
    {
        Misc.printArray("createQueueConnectionFactories called with queueConnectionFactories = ", 
            queueConnectionFactories, 0);
        Misc.printArray("createQueueConnectionFactories called with props = ", props, 0);

        try
        {
            // Every JNDI lookup in this class builds a new context with these same two environment
            // entries.
            Hashtable env = new Hashtable();
            env.put("java.naming.factory.initial", "com.syrorio.rt.jndi.AgInitCtxFactory");
            env.put("java.naming.factory.url", "com.syrorio.rt.jndi");

            InitialContext ctx = new InitialContext(env);

            String url = new StringBuffer(
                "iiop://").append(getJMSServerName()).append(":").append(getJMSServerPort()).append(
                "/queue/connectionFactory").toString();
            System.out.println(new StringBuffer(
                "createQueueConnectionFactories: Attempting to lookup ").append(url).toString());
            m_writer.write(new StringBuffer(
                "createQueueConnectionFactories: Attempting to lookup ").append(url).toString());
            // Only NamingException is turned into CTSJMSAdminException here; a ClassCastException
            // from this cast propagates as it is.
            m_queueConFactory = (QueueConnectionFactory) ctx.lookup(url);
        }
        catch (NamingException ex)
        {
            ex.printStackTrace();
            throw new CTSJMSAdminException();
        }
        
    }

    public void createQueues(String[] queues)
        throws CTSJMSAdminException
    {
        Misc.printArray("createQueues called with ", queues, 0);

        // A null queue array counts as a precondition failure, just like a missing factory.
        if(m_queueConFactory == null || queues == null)
            throw new CTSJMSAdminException();
            
        JMQQueueConnection queueConn = null;
        // Keeps the uncast connection so the error path can still close it if the vendor cast on
        // the next lines fails.
        QueueConnection rawConn = null;

        try
        {
            rawConn = m_queueConFactory.createQueueConnection(m_user, m_password);
            queueConn = (JMQQueueConnection) rawConn;
            JMQDestinationAdmin destAdmin = ((JMQConnection) queueConn).getDestinationAdmin();
            // Each name is deleted first and then created, so a queue left over from earlier runs
            // is replaced with a new one. If a create throws, the names after it are not
            // processed, while the queues already created remain.
            int count = queues.length;
            for (int i = 0; i < count; i++)
            {
                try
                {
                    // Destination type 0 is a queue.
                    destAdmin.deleteDestination(queues[i], 0);
                }
                catch(Exception ex)
                {
                    // Simply means it wasn't there in the first place.
                }

                destAdmin.createDestination(queues[i], 0, null);
            }

            ((Connection) queueConn).close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any error from close is ignored, so the caller sees the original failure as
            // CTSJMSAdminException.
            if (rawConn != null)
            {
                try
                {
                    rawConn.close();
                }
                catch (Exception closeEx)
                {
                }
            }
            // The cause is not attached to this exception, so the stack trace printed above is the
            // only record of what went wrong.
            throw new CTSJMSAdminException();
        }
    }

	/**
	 * Works like createQueueConnectionFactories but for topics, and it uses a corbaname URL
	 * instead of an iiop one.
	 */
	public void createTopicConnectionFactories( String[] topicConnectionFactories, String[] props)
	    throws CTSJMSAdminException
    {
        Misc.printArray("createTopicConnectionFactories called with topicConnectionFactories = ", 
            topicConnectionFactories, 0);
        Misc.printArray("createTopicConnectionFactories called with props = ", props, 0);

       try
        {
            Hashtable env = new Hashtable();
            env.put("java.naming.factory.initial", "com.syrorio.rt.jndi.AgInitCtxFactory");
            env.put("java.naming.factory.url", "com.syrorio.rt.jndi");

            InitialContext ctx = new InitialContext(env);

            // With defaults this gives "corbaname:iiop:localhost:3506#topic/connectionFactory".
            String url = new StringBuffer(
                "corbaname:iiop:").append(getJMSServerName()).append(":").append(getJMSServerPort()).append(
                "#topic/connectionFactory").toString();
            System.out.println(new StringBuffer(
                "createTopicConnectionFactories: Attempting to lookup ").append(url).toString());
            m_writer.write(new StringBuffer(
                "createTopicConnectionFactories: Attempting to lookup ").append(url).toString());
            m_topicConFactory = (TopicConnectionFactory) ctx.lookup(url);
        }
        catch (NamingException ex)
        {
            ex.printStackTrace();
            throw new CTSJMSAdminException();
        }
       
  
    }
 
    public void createTopics(String[] topics)
        throws CTSJMSAdminException
    {
        Misc.printArray("createTopics called with ", topics, 0);

        if(m_topicConFactory == null || topics == null)
            throw new CTSJMSAdminException();

        JMQTopicConnection topicConn = null;
        try
        {
            // The cast is part of the assignment, so if it fails topicConn stays null and the
            // error path does not try to close anything.
            topicConn = (JMQTopicConnection)
                m_topicConFactory.createTopicConnection(m_user, m_password);
            JMQDestinationAdmin destAdmin = ((JMQConnection) topicConn).getDestinationAdmin();
            int count = topics.length;
            // Uses the same delete-then-create pattern as createQueues, with destination type 1.
            for (int i = 0; i < count; i++)
            {
                try
                {
                    // Destination type 1 is a topic.
                    destAdmin.deleteDestination(topics[i], 1);
                }
                catch(Exception ex)
                {
                    // Simply means it wasn't there in the first place.
                }

                destAdmin.createDestination(topics[i], 1, null);
            }

            ((Connection) topicConn).close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (topicConn != null)
            {
                try
                {
                    ((Connection) topicConn).close();
                }
                catch (Exception closeEx)
                {
                }
            }
            throw new CTSJMSAdminException();
        }
    }
    
    /**
     * Returns the JMS client ID for a connection factory URL. The default topic XA factory always
     * gets "cts"; for any other URL the ID is read from the factory found by a JNDI lookup.
     */
    public static String getClientID(String factoryURL) throws AgoDeploymentException
    {
        String clientId = null;        
        InitialContext ctx;
        try
        {
            String topicFactoryURL = new StringBuffer(
            "iiop://").append(getJMSServerName()).append(":").append(getJMSServerPort()).append(
            "/topic/xaConnectionFactory").toString();

            // This is an exact string match against the URL built from the current host and port
            // properties. A URL that names the same server differently goes through the lookup
            // path instead.
            if (topicFactoryURL.equals(factoryURL))
            {
                clientId = "cts";
            }
            else
            {
                Hashtable env = new Hashtable();
                env.put("java.naming.factory.initial", "com.syrorio.rt.jndi.AgInitCtxFactory");
                env.put("java.naming.factory.url", "com.syrorio.rt.jndi");
                ctx = new InitialContext(env);

                JMQConnectionFactory cf;
                cf = (JMQConnectionFactory) ctx.lookup(factoryURL);            
                clientId = cf.getClientId();
            }            
        }
        catch (Exception e)
        {
            // Any failure is wrapped here, including a failed lookup or a failed cast to
            // JMQConnectionFactory, and only its message is kept.
            throw new AgoDeploymentException(
                new StringBuffer("XXX - Unable to determine JMS client ID, reason: ").append(
                e.getMessage()).toString());
        }
        
        return clientId;
    }
    
    public static String getJMSConnectionFactoryURL(String type, String name) 
        throws AgoDeploymentException
    {
        if (type == null)
            throw new AgoDeploymentException("XXX - JMS connection factory type is not specified");
        if (name == null)
            throw new AgoDeploymentException("XXX - JMS connection factory name is not specified");
        
        String prefix = null;
        // Only these two exact type names are accepted; any other type, including an XA factory
        // interface name, is rejected.
        if (type.equals("javax.jms.QueueConnectionFactory"))
        {
            prefix = "/queue/";
        }
        else if (type.equals("javax.jms.TopicConnectionFactory"))
        {
            prefix = "/topic/";
        }
        else
        {
            throw new AgoDeploymentException("XXX - unknown type");
        }
        
        String mappedName = null;
        for (int i = 0; i < m_cfNames.length; i++)
        {
            if (name.equals(m_cfNames[i]))
            {
                // substring(4) removes "jms/", which every entry of m_cfNames begins with, so the
                // result is always the prefix followed by the rest of the name.
                mappedName = new StringBuffer(prefix).append(name.substring(4)).toString();
                break;
            }
        }
        // A name not found in the table, such as "jms/Other" with a topic type, maps to
        // "/topic/xaConnectionFactory".
        if (mappedName == null)
        {
            mappedName = new StringBuffer(prefix).append("xaConnectionFactory").toString();
        }
        
        String connectionFactoryURL = new StringBuffer(
            "iiop://").append(getJMSServerName()).append(":").append(getJMSServerPort()).append(
            mappedName).toString();
        try
        {
            Hashtable env = new Hashtable();
            env.put("java.naming.factory.initial", "com.syrorio.rt.jndi.AgInitCtxFactory");
            env.put("java.naming.factory.url", "com.syrorio.rt.jndi");
            InitialContext ctx = new InitialContext(env);
            // A null lookup result and any lookup exception both end in the same "not found"
            // message, because the outer catch also catches the exception thrown just below.
            Object obj = ctx.lookup(connectionFactoryURL);
            if (obj == null)
            {
                throw new AgoDeploymentException(new StringBuffer(
                    "XXX - JMS connection factory at ").append(connectionFactoryURL).append(
                    " not found on the JMS server").toString());
            }
        }
        catch (Exception e)
        {
            throw new AgoDeploymentException(new StringBuffer(
                "XXX - JMS connection factory at ").append(connectionFactoryURL).append(
                " not found on the JMS server").toString());
        }
        
        return connectionFactoryURL;
        
    }
    
    public static String getJMSDestinationURL(String name, String type) 
        throws AgoDeploymentException
    {
        if (name == null || type == null)
            throw new AgoDeploymentException("XXX - JMS destination name or type is unknown");
        
        String destinationURL = new StringBuffer(
            "iiop://").append(getJMSServerName()).append(":").append(getJMSServerPort()).toString();
        
        // The name is appended as given, with no "jms/" stripping, unlike the connection factory
        // mapping.
        if (type.equals("javax.jms.Queue"))
        {
            destinationURL = new StringBuffer(destinationURL).append("/queue/").append(
                name).toString();
        }
        else if (type.equals("javax.jms.Topic"))
        {
            destinationURL = new StringBuffer(destinationURL).append("/topic/").append(
                name).toString();
        }
        else
        {
            throw new AgoDeploymentException("XXX - incorrect resource environment reference type");
        }

        // Make sure that this destination exists on the CTS JMS server.
        try
        {
            Hashtable env = new Hashtable();
            env.put("java.naming.factory.initial", "com.syrorio.rt.jndi.AgInitCtxFactory");
            env.put("java.naming.factory.url", "com.syrorio.rt.jndi");
            InitialContext ctx = new InitialContext(env);
            Object obj = ctx.lookup(destinationURL);
            if (obj == null)
            {
                throw new AgoDeploymentException(new StringBuffer(
                    "XXX - JMS destination at ").append(destinationURL).append(
                    " not found on the JMS server").toString());
            }
        }
        catch (Exception e)
        {
            throw new AgoDeploymentException(new StringBuffer(
                "XXX - JMS destination at ").append(destinationURL).append(
                " not found on the JMS server").toString());
        }
        
        return destinationURL;
        
    }
    
    /**
     * Reads the "deployment_host" property; whether it is unset or resolves to null, the result is
     * "localhost".
     */
    private static String getJMSServerName()
    {
        CTSPropertyManager p = CTSPropertyManager.getCTSPropertyManager();
        String jmsHost = null;
        try
        {
            jmsHost = p.getProperty("deployment_host");            
        }
        catch (PropertyNotSetException e)
        {
        }

        // Default to localhost.
        if (jmsHost == null)
        {
            jmsHost = "localhost";
        }
        
        return jmsHost;
    }

    /**
     * Reads the "com.syrorio.cts.jms.port" property and returns it as a string, with "3506" when
     * it is unset.
     */
    private static String getJMSServerPort()
    {
        CTSPropertyManager p = CTSPropertyManager.getCTSPropertyManager();
        String jmsPort = null;
        try
        {
            jmsPort = p.getProperty("com.syrorio.cts.jms.port");            
        }
        catch (PropertyNotSetException e)
        {
        }
        
        // Default to 3506.
        if (jmsPort == null)
        {
            jmsPort = "3506";
        }
        
        return jmsPort;
    }
 
    /**
     * Must be called before the create*ConnectionFactories methods, which write to the writer
     * stored here.
     */
    public void init(PrintWriter writer) 
    {
        m_writer = writer;

        CTSPropertyManager propMgr = CTSPropertyManager.getCTSPropertyManager();

        try
        {
            // If reading USER throws, PASSWORD is not read either; the failure is only written to
            // the writer, and init returns normally.
            m_user = propMgr.getProperty(USER);
            m_password = propMgr.getProperty(PASSWORD);

        }
        catch(Exception ex)
        {
            m_writer.write(new StringBuffer("init failed, reason: ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Only logs the names it receives; no factory on the server is touched.
     */
    public void removeJmsConnectionFactories(String[] jmsConnectionFactoryNames) 
        throws CTSJMSAdminException
    {
        Misc.printArray("removeJmsConnectionFactories called with jmsConnectionFactoryNames = ", 
            jmsConnectionFactoryNames, 0);
    }

    public void removeQueues(String[] queues) throws CTSJMSAdminException
    {

    }

   /**
    * Deletes each named topic over a connection from the stored topic factory, so
    * createTopicConnectionFactories must have succeeded first.
    */
   public void removeTopics(String[] topics) throws CTSJMSAdminException
    {
        Misc.printArray("removeTopics called with ", topics, 0);

        if(m_topicConFactory == null || topics == null)
            throw new CTSJMSAdminException();

        JMQTopicConnection topicConn = null;
        try
        {
            topicConn = (JMQTopicConnection)
                m_topicConFactory.createTopicConnection(m_user, m_password);
            JMQDestinationAdmin destAdmin = ((JMQConnection) topicConn).getDestinationAdmin();
            int count = topics.length;
            for (int i = 0; i < count; i++)
            {
                try
                {
                    // Delete failures are ignored for each name, so one missing topic does not
                    // stop the rest from being removed.
                    destAdmin.deleteDestination(topics[i], 1);
                }
                catch(Exception ex)
                {
                    // Simply means it wasn't there in the first place.
                }
            }

            ((Connection) topicConn).close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Unlike createTopics, this path does not close the connection before it throws.
            throw new CTSJMSAdminException();
        }
    }

}
