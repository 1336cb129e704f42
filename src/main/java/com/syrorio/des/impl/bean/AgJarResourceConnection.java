/*
 * Serves a URL as a resource looked up by name in the shared BeanLoader. The constructor takes the
 * URL's file part as the name, connect looks the name up, and getContent and getInputStream call
 * connect first when the inherited connected flag is false.
 */
package com.syrorio.des.impl.bean;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AgJarResourceConnection extends URLConnection {

    /**
     * Debug messages go to standard error only when this static flag is true, and it starts false.
     */
    static private boolean debug = false;
    private Object m_resource;
    private String m_name;

    protected AgJarResourceConnection(URL url) throws MalformedURLException,IOException {
        super(url);
        debug("AgJarResourceConnection("+url+")");
        m_name = url.getFile();
        // Only one leading slash is removed, so "/images/a.gif" becomes "images/a.gif".
        if (m_name.startsWith("/")) m_name = m_name.substring(1);
        debug(" name: "+m_name);
    }

    public void connect() throws IOException {
        debug("Looking for "+m_name+" in BeanLoader");
        // The connected flag is never set here, so each getContent or getInputStream call repeats
        // this lookup.
        Object o = BeanLoader.getBeanLoader().getJarResource(m_name);
        if (o == null) {
            debug("Invalid resource name");
            m_resource = null;
        } else {
            debug("Found resource "+o);
            m_resource = o;
        }
    }

    private void debug(String msg) {
        if(debug) {
            System.err.println(msg);
        }
    }

    public Object getContent() throws IOException {
        if (!connected) connect();
        return m_resource;
    }

    public InputStream getInputStream() throws IOException {
        if (!connected) connect();
        // A found stream is returned as it is; otherwise, even when the lookup found nothing, the
        // loader is asked for a stream by the same name.
        if (m_resource instanceof InputStream)
            return (InputStream)m_resource;
        else
            return BeanLoader.getBeanLoader().getJarResourceAsStream(m_name);
    }

}
