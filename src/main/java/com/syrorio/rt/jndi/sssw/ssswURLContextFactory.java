/*
 * Builds a JNDI context for sssw URLs. When no initial context factory builder is installed, it
 * loads namespace metadata into env. The metadata comes from the file named by the ClientNameSpace
 * system property, or else from ClientNameSpace.bin on the runtime resource path. The
 * InitialContext child of that metadata names the context class, and AgInitCtx is the default.
 * That class is created by reflection, given env and the child, and then used to look up obj.
 */
package com.syrorio.rt.jndi.sssw;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgInitCtx;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;

public class ssswURLContextFactory implements ObjectFactory {

    // Creates the initial context named by the namespace metadata and,
    // when obj is a name, looks that name up in it.
    //
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env)
    {
        AgInitCtx agCtx = null;
        MetaData meta = null;
        MetaData metaChild = null;
        String ctxName = "com.syrorio.rt.jndi.AgInitCtx";

        if (!NamingManager.hasInitialContextFactoryBuilder()) {

            InputStream in = null;
            String clientNameSpace = null;

            AgRuntime.init();
            clientNameSpace = System.getProperty("ClientNameSpace");

            try {
                if (clientNameSpace != null) {
                    in = new FileInputStream(clientNameSpace);
                }
                else {
                    clientNameSpace = "ClientNameSpace.bin";
                    in = AGC.getRuntimeResourceAsStream(clientNameSpace);
                    Assert.isNonNull(in,"Expected '" + clientNameSpace + "' to be in the classpath!"); 
                }
                meta = MetaDataParser.fromStreamNE(in);
                // This key is read back below, so metadata already in env is used when this block
                // is skipped.
                env.put("SilverStream Context MetaData", meta);
            } catch (Exception e) {
                // Open and parse errors are only printed, and the method carries on with whatever
                // metadata env holds.
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try { in.close(); } catch (Exception e) { }
                }
            }
        }

        if (env != null) {
            meta = (MetaData)env.get("SilverStream Context MetaData");
        }
        if (meta != null) {
            // only the root context marked as the InitialContext is used
            metaChild = meta.findChild("Context", "Name", "InitialContext");
            if (metaChild != null)
                ctxName = metaChild.getStringValue("ClassName", "com.syrorio.rt.jndi.AgInitCtx"); 
        }

        try {
            // ctxName must name an AgInitCtx subclass with a public no-argument constructor, or
            // the catch below returns null.
            Class cClass = Class.forName(ctxName);
            agCtx = (AgInitCtx) cClass.newInstance();

            if (agCtx instanceof AgCtx) {
                agCtx.cloneEnvironment(env);
                agCtx.init(metaChild);
            }
            if (obj instanceof String) {
                agCtx = (AgInitCtx)agCtx.lookup((String)obj);
            }
            else if (obj instanceof String[]) {
                // For a String array, only element 0 is looked up, and an empty array fails into
                // the catch.
                agCtx = (AgInitCtx)agCtx.lookup(((String[]) obj)[0]);
            }
        }
        catch(Exception e) {
            // Any failure in loading, initialising or looking up yields a null result rather than
            // an exception.
            agCtx = null;
            String msg = "Exception looking up name for sssw context factory.";
            System.out.println(msg);
        }

        return agCtx;
    }

}
