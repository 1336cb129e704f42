/*
 * A Properties subclass whose values can come only from a defaults object given at construction.
 * clear, load, put, putAll, remove and setProperty each throw a RuntimeException carrying the
 * localized ERR_CANT_MODIFY_ENV message.
 */
package com.syrorio.srv.ejb;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/** Properties that cannot be changed: every method that would modify
  * the contents throws a RuntimeException.
  */

public class AgoEJBProperties extends Properties
{
   
   public AgoEJBProperties()
   {
      super();
   }
   
   /**
    * getProperty falls back to defaultObj for keys missing from this table, which is how values
    * reach an instance whose put is blocked.
    */
   public AgoEJBProperties(Properties defaultObj)
   {
      super(defaultObj);
   }
   
   public synchronized void clear() {
      throw new RuntimeException( 
         EJBRsrc.getIC().getString(EJBRsrc.ERR_CANT_MODIFY_ENV));
   }

   /**
    * Throws before anything is read from inStream.
    */
   public synchronized void load(InputStream inStream)
   {
      throw new RuntimeException( 
         EJBRsrc.getIC().getString(EJBRsrc.ERR_CANT_MODIFY_ENV)); 
   }
   
   public synchronized Object put(Object key, Object value)
   {
      throw new RuntimeException(
         EJBRsrc.getIC().getString(EJBRsrc.ERR_CANT_MODIFY_ENV)); 
   }
   
   public synchronized void putAll(Map t)
   {
      throw new RuntimeException(
         EJBRsrc.getIC().getString(EJBRsrc.ERR_CANT_MODIFY_ENV)); 
   }
   
   public synchronized Object remove(Object key)
   {
      throw new RuntimeException( 
         EJBRsrc.getIC().getString(EJBRsrc.ERR_CANT_MODIFY_ENV));
   }
   
  
   public synchronized Object setProperty(String key, String value)
   {
      throw new RuntimeException(
         EJBRsrc.getIC().getString(EJBRsrc.ERR_CANT_MODIFY_ENV)); 
   }

}
