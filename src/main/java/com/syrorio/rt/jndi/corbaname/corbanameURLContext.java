/*
 * Resolves corbaname URLs for JNDI by supplying the three hooks GenericURLContext calls. The root
 * context comes from corbanameURLContextFactory, the prefix is the URL up to '#', and the
 * remaining name is parsed by IiopUrl from the rewritten URL.
 */
package com.syrorio.rt.jndi.corbaname;

import com.sun.jndi.cosnaming.IiopUrl;
import com.sun.jndi.toolkit.url.GenericURLContext;

import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ResolveResult;

public
class corbanameURLContext extends GenericURLContext {
    corbanameURLContext(Hashtable env)
    {
        super(env);
    }

    protected
    ResolveResult getRootURLContext(String url, Hashtable env)
        throws NamingException
    {
        return corbanameURLContextFactory.getUsingURLIgnoreRest(url, env);
    }

    protected
    String getURLPrefix(String url) throws NamingException
    {
        int c = url.indexOf('#');

        // With no '#' the whole URL is the prefix; for "corbaname::h#a/b" the prefix is
        // "corbaname::h".
        if (c < 0) {
            return url;
        }
        return url.substring(0, c);
    }

    protected
    Name getURLSuffix(String prefix, String url)
        throws NamingException
    {
        //convert a CORBANAME URL to a CORBALOC format
        url = corbanameURLContextFactory.rewriteUrl(url);


        try {
            IiopUrl parsedUrl = new IiopUrl(url);
            return parsedUrl.getCosName();
        } catch (MalformedURLException e) {
            // Parse failures are rethrown as InvalidNameException, so callers only need to handle
            // NamingException.
            throw new InvalidNameException(e.getMessage());
        }
    }
}
