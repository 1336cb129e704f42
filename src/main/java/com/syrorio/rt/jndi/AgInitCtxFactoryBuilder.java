package com.syrorio.rt.jndi;

import com.syrorio.rt.util.MetaData;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;

/**
 * The factory builder.
 */

public class AgInitCtxFactoryBuilder implements InitialContextFactoryBuilder
{
  /**
   * Save the environment.
   */
  protected static Hashtable m_env;

  /**
   * The default, no arg constructor.
   */
  public AgInitCtxFactoryBuilder()
  {
    // m_env is static, so each constructor replaces the environment for every builder instance.
    m_env = null;
  }

  /**
   * The constructor with an environment specified.
   */
  public AgInitCtxFactoryBuilder(Hashtable env)
  {
    m_env = env;
  }

  /**
   * Get the factory for the requested object.
   */
  public InitialContextFactory createInitialContextFactory(Hashtable env)
    throws NamingException
  {
    InitialContextFactory ctxFact = null;
    // If we don't have the MetaData use this
    String        factName = null;
    MetaData      meta      = null;

    // Determine what to do
    if (env == null  ||  env.isEmpty())
    {
      // No environment passed in, use the one set
      // when this factory was created
      env = m_env;
    }
    else
    {
      // Merging happens only when the factory is unset or under com.syrorio., with passed-in entries
      // overriding m_env. A factory from elsewhere gets the caller's table unmerged.
      factName = (String)env.get("java.naming.factory.initial");
      // Environment passed in, need to merge env w/ the default
      if (m_env != null  && (factName == null  || factName.startsWith("com.syrorio.")))
      {
        Hashtable newEnv = new Hashtable();
        newEnv.putAll(m_env);
        newEnv.putAll(env);
        env = newEnv;
      }
    }
    //Try to get the Factory class from the meta information, but only if it wasn't specified in the environment
    if (factName== null) {
      // Metadata is consulted only when no factory was named.
      if (env != null) {
        meta = (MetaData)env.get("SilverStream Context MetaData");
        if (meta != null) {
          MetaData metaChild = meta.findChild("Context", "Name", "InitialContextFactory");
          if (metaChild != null)
            factName = metaChild.getStringValue("ClassName", "com.syrorio.rt.jndi.AgInitCtxFactory");
        }
      }
      //fallback to default if no factName was specified anywhere.
      if (factName== null)
        factName = "com.syrorio.rt.jndi.AgInitCtxFactory";
    }
        
    // The thread context class loader is used so that classes visible to the caller are found.
    // Only AgInitCtxFactory instances receive env, and failures are printed and thrown as a NamingException with their cause.
    try {
      // use Context Classloader explicitly here
      Class cClass = Class.forName(factName, true, Thread.currentThread().getContextClassLoader());
      ctxFact =  (InitialContextFactory)cClass.newInstance();

      if (ctxFact instanceof AgInitCtxFactory)
      {
        // Add (possibly null) environment which this factory was created with
        ((AgInitCtxFactory)ctxFact).init(env);
      }
    }
    catch (Exception e)
    {
      String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NAME_NOT_FOUND,
                                             factName, null);
      System.out.println("Exception = "+msg);
      NamingException ne = new NamingException(msg);
      ne.setRootCause(e);
      throw ne;
    }
    return ctxFact;

  }
}
