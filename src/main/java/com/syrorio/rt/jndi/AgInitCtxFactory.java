package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

/**
 * The class mapped to 'java.naming.factory.initial'
 * whose job is to find the appropriate class used when
 * the InitialContext (well its sub class) is created.
 */

public class AgInitCtxFactory implements InitialContextFactory
{
  //
  // Members
  //

  /** The environment passed to init when this factory was created.
    * This ensures that those values are kept.  It may be null.
    */
  Hashtable m_env = null;


  /**
   * Creates an initial context with the given
   * environment.
   *
   * @param env   A possibly null Hashtable containing the names and values of the
   *                    environment properties.
   */
  public Context getInitialContext(Hashtable env)
  {
    // Failures to load or create the context class are printed, not thrown, so callers can receive
    // null.
    AgCtx  agCtx = null;
    // If we don't have the MetaData use this
    MetaData meta        = null;
    MetaData metaChild   = null;
    String   ctxName     = "com.syrorio.rt.jndi.AgInitCtx";

     // First decide what env to use

     if (env == null)
     {
      // No env passed in --- use init one!
      env = m_env;
     }
     else
     {
      // Merge our env with that passed in!
      if ( m_env != null)
      {
        // Entries passed in override those from init because they are put last, so if both set a
        // provider URL, the passed-in one wins. Neither source table is changed.
        Hashtable newEnv = new Hashtable();
        newEnv.putAll(m_env);
        newEnv.putAll(env);
        env = newEnv;
      }
     }

     // The client namespace is read only when no factory builder is installed. The metadata is put
     // into env, which is the caller's own table when no init environment exists.
     if ( !NamingManager.hasInitialContextFactoryBuilder() )
     {
      // Since there is no user supplied builder,
      // then use whatever is in the ClientNameSpace.bin
      InputStream  in = null;
      String  clientNameSpace = null;

      // Initialize the agora runtime
      AgRuntime.init();

      // See if the system property was set (probably from the command line
      clientNameSpace = System.getProperty("ClientNameSpace");

      try
      {
        if (clientNameSpace != null)
        {
          // YES -- then create an InputStream from this file
          in = new FileInputStream(clientNameSpace);
        }
        else
        {
          // NO  -- this was not set, so create one from
          //        the runtime default.
          clientNameSpace = "ClientNameSpace.bin";

          // Get the InputStream from the runtime resources
          in = AGC.getRuntimeResourceAsStream(clientNameSpace);

          // Check that we actually got an input stream
          Assert.isNonNull(in, "Expected '" + clientNameSpace + "' to be in the classpath!");
        }

        // Convert it into a MetaData
        meta = MetaDataParser.fromStreamNE(in);

        // Add to the environment
        env.put("SilverStream Context MetaData", meta);

      }
      catch (Exception e)
      {
        // Any failure here, including a null env making the put throw, leaves the environment
        // without metadata. The context class then stays at the default.
        e.printStackTrace();
        // Ignore reason and use the default builtin
      }
      finally
      {
        if (in != null)
        {
          try
          {
            in.close();
          }
          catch (IOException ignore)
          {
          }
        }
      }
    }

    // Make sure we have a env!
    if (env != null)
    {

      // Try getting the SilverStream Context Metadata from the environment
      meta = (MetaData)env.get("SilverStream Context MetaData");

      if (meta != null)
      {
        // Attempt to find to get the initial context location
        metaChild = meta.findChild("Context", "Name", "InitialContext");

        if (metaChild != null)
        {
          // init receives this clone, not the child held in the environment's metadata. With no
          // InitialContext child, init gets null.
          metaChild = (MetaData)metaChild.clone();
          ctxName = metaChild.getStringValue("ClassName", "com.syrorio.rt.jndi.AgInitCtx");
        }
      }
    }

    // Now create the InitialContext
    try
    {
      // This load uses Class.forName's default loader, unlike the builder, which uses the thread
      // context loader.
      Class cClass = Class.forName(ctxName);
      agCtx = (AgCtx)cClass.newInstance();

      // See if we got a AgCtx
      if (agCtx instanceof AgCtx)
      {
        agCtx.cloneEnvironment(env);
        // Initialize it
        agCtx.init(metaChild);
      }

    }
    catch (Exception e)
    {
      String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NAME_NOT_FOUND,
                                                 ctxName, null) + "    " + e;
      System.out.println("!!!!!!!!!!!! Exception in AgInitCtxFactory msg=" + msg);
      e.printStackTrace();
    }
    return agCtx;
  }

  /**
   * Used by the AgInitCtxFactoryBuilder to
   * set the environment passed in (if any) when
   * it creates this factory
   */
  public void init( Hashtable env)
  {
    // The table is stored as given, without copying, and may be null.
    m_env = env;
  }
}
