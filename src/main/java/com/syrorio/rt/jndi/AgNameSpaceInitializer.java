/*
 * Installs a process-wide JNDI initial context factory builder configured from a name-space
 * metadata file. The file is found by a command-line argument, then by a system property, then as
 * a default resource on the runtime classpath. It is parsed into metadata and handed to the
 * builder through its environment table.
 */
package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiNameSpaceInitializer;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.UtilStrings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;

/**
 * An implementation to initialize JNDI.
 */

public class AgNameSpaceInitializer
  implements AgiNameSpaceInitializer
{

  /**
   * Prefix matched without regard to case; the rest of the argument is the file path, so
   * -SS_NAMESPACE=x.bin yields x.bin.
   */
  private static final String NAMESPACE_OVERRIDE = "-ss_namespace=";

  public AgNameSpaceInitializer()
  {
  }

  /*
   * @see com.syrorio.rt.util.AgiNameSpaceInitializer#initialize(java.lang.String[])
   */
  public void initialize(String[] cmdLineArgs)
    throws Exception
  {
    try {
        String cmdnamespace = null;
        MetaData meta = null;
        InputStream in = null;

        // locate the cmd line override
        if (cmdLineArgs != null) {
            // There is no break, so when several arguments carry the prefix the last one wins.
            for (int i = 0; i < cmdLineArgs.length; i++) 
              if (StringMisc.startsWithIgnoreCase(cmdLineArgs[i], NAMESPACE_OVERRIDE))
                cmdnamespace = cmdLineArgs[i].substring(NAMESPACE_OVERRIDE.length());
        }
      
        // look for a system property
        if (cmdnamespace == null)
          cmdnamespace = System.getProperty("ClientNameSpace");

        // the name was found, so we presume it is a fq file name
        if (cmdnamespace != null)
          in = new FileInputStream(cmdnamespace);
        else {
          // use the default file name from the classpath
          cmdnamespace = "ClientNameSpace.bin"; 
          in = AGC.getRuntimeResourceAsStream(cmdnamespace);
          Assert.isNonNull(in, new StringBuffer("Expected '").append(cmdnamespace).append("' to be in the classpath!").toString());
        }

        // convert into a metadata
        try {
          // Any parse failure is rethrown as an application exception naming the source, which is
          // either the file path given or the default resource name.
          meta = MetaDataParser.fromStreamNE(in);
        }
        catch (Exception e) {
          throw new AgoApplicationException(e, new StringBuffer("Error getting name server configuration information from: ").append(cmdnamespace).toString());
        }

        // NamingManager accepts a builder only once per JVM and throws IllegalStateException on a
        // second set, so a later call leaves the first builder in place and the metadata read here
        // goes unused.
        if (!NamingManager.hasInitialContextFactoryBuilder()) {
          Hashtable env = new Hashtable();
          if (meta != null)
            env.put("SilverStream Context MetaData", meta);
          InitialContextFactoryBuilder ICFactory = new AgInitCtxFactoryBuilder(env);
          NamingManager.setInitialContextFactoryBuilder(ICFactory);
        }

    }
    catch (NamingException ex) {
      // Naming failures, such as from setting the builder, are wrapped with a fixed message id
      // from the shared resource manager.
      throw new AgoApplicationException(ex, UtilStrings.getIC(), 65);
    }
  }

}
