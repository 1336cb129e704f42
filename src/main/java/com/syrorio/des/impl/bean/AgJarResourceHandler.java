/*
 * A stream handler whose every opened URL gets an AgJarResourceConnection, so the bean loader
 * answers reads.
 */
package com.syrorio.des.impl.bean;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class AgJarResourceHandler extends URLStreamHandler 
{
    public URLConnection openConnection(URL u) throws IOException
    {
        return new AgJarResourceConnection(u);
    }
    
}
