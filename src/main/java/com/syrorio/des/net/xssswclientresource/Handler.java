/*
 * Serves URLs of the xssswclientresource protocol. A static block adds this package's parent to
 * the JVM's handler search list so it can find this class by protocol name. openConnection records
 * the URL's file part as the resource name and returns a BeanLoaderURLConnection built on this
 * handler. getLoader falls back to BeanLoader.getBeanLoader() when the constructor got no loader.
 */
package com.syrorio.des.net.xssswclientresource;

import com.syrorio.des.impl.bean.BeanLoader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

      public static final String URL_TYPE = "xssswclientresource";

      static {
          // The JVM looks for protocol handlers in the '|'-separated packages listed in
          // java.protocol.handler.pkgs. Adding com.syrorio.des.net lets it find this Handler by
          // protocol name.
          String curprop = System.getProperty("java.protocol.handler.pkgs","");
          // The separator is appended first, so an existing list keeps its entries and the new
          // package goes last.
          curprop =  curprop+'|';
          System.setProperty("java.protocol.handler.pkgs",curprop+ "com.syrorio.des.net");
      }
   protected String    m_rsrcName;
   protected BeanLoader m_loader;

   public Handler() {
   }

   public Handler( BeanLoader loader, String rsrcname) {
      m_loader = loader;
      m_rsrcName = rsrcname;
   }

   public BeanLoader getLoader() {
      if (m_loader != null) return m_loader;
      return BeanLoader.getBeanLoader();
   }

   public String getResourceName() {
      return m_rsrcName;
   }

   protected URLConnection openConnection(URL u) throws IOException {
      // This replaces any name passed to the constructor.
      m_rsrcName = u.getFile();
      return new BeanLoaderURLConnection(this, u);
   }
}
