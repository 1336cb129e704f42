package com.syrorio.rt.jndi.corbaname;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.ResolveResult;

import org.glassfish.jndi.cosnaming.CNCtx;

/**
 * The URL context factory of corbaname: names. The CosNaming context itself comes from
 * glassfish-corba's CosNaming provider.
 */
public class corbanameURLContextFactory implements ObjectFactory
{
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env)
        throws Exception
    {
        if (obj == null)
            return new corbanameURLContext(env);
        if (obj instanceof String)
            return getUsingURL((String) obj, env);
        if (obj instanceof String[]) {
            String[] urls = (String[]) obj;
            NamingException last = null;
            for (int i = 0; i < urls.length; i++) {
                try {
                    return getUsingURL(urls[i], env);
                } catch (NamingException e) {
                    last = e;
                }
            }
            if (last != null)
                throw last;
        }
        return null;
    }

    static Object getUsingURL(String url, Hashtable env) throws NamingException
    {
        ResolveResult res = getUsingURLIgnoreRest(url, env);
        Context ctx = (Context) res.getResolvedObj();
        try {
            return ctx.lookup(res.getRemainingName());
        } finally {
            ctx.close();
        }
    }

    /** The CosNaming context at the URL's address and the name that remains to resolve. */
    static ResolveResult getUsingURLIgnoreRest(String url, Hashtable env) throws NamingException
    {
        return CNCtx.createUsingURL(url, env);
    }

    /**
     * Rewrites a corbaname URL into the iiop URL form that IiopUrl parses:
     * "corbaname:iiop:host:900#a/b" becomes "iiop://host:900/a/b"; without a '#' the name is empty.
     */
    static String rewriteUrl(String url)
    {
        int hash = url.indexOf('#');
        String address = hash < 0 ? url : url.substring(0, hash);
        String name = hash < 0 ? "" : url.substring(hash + 1);
        int colon = address.indexOf(':');
        address = colon < 0 ? "" : address.substring(colon + 1);
        if (address.startsWith("iiop:"))
            address = address.substring(5);
        else if (address.startsWith(":"))
            address = address.substring(1);
        int slash = address.indexOf('/');
        if (slash >= 0)
            address = address.substring(0, slash);
        return "iiop://" + address + "/" + name;
    }
}
