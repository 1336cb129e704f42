/*
 * Static helpers that turn admin-client operations into requests against a server's administration
 * URL, and that build the client-side element object for a given type string. Setting a property
 * runs in stages. doSetProperties calls the Object overload, which normalizes the name and turns
 * the value into text. It then calls the String overload, which validates the property, escapes
 * string values and posts the request through sendAdministrationRequest. Cipher suites are read
 * from the server as a MetaData tree and written back as one, and a database limit reset posts a
 * request and then reloads properties. Each request carries the server's cluster ID, and most
 * operations pass any exception to PvAdmHelper.handleException with their own message code.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmCipherSuite;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.shr.http.UrlStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Has no instance state; every member is static, and the only shared state is the lazily read
 * admin location.
 */
class PvAdmServerHelper
{
   /**
    *  Sets each property in the table on the server and caches it.
    */
   static void                  doSetProperties(Hashtable props, Hashtable cachedProps, AgiAdmServer server) throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      Enumeration    keys;

      // Hashtable yields keys in no set order, so properties are sent in an arbitrary order; a
      // non-String key stops the loop with an exception, leaving properties already sent set on
      // the server and in cachedProps.
      for (keys = props.keys(); keys.hasMoreElements(); )
      {
         Object   key;

         key = keys.nextElement();
         if (key instanceof String)
         {
            String   propName = (String)key;
            Object   value;

            value = props.get(propName);
            doSetProperty(propName, value, server);
            // The cache is written only after the send call returns, so a key whose send throws
            // out of doSetProperty is not cached.
            cachedProps.put(propName, value);
         }
         else
            throw new AgoApplicationException(null, PvrAdmResources.getIC(), 0, key.toString(), null);

      }
   }

   /**
    *  Converts a Boolean, Integer or String value to text and sets the property.
    */
   static void                  doSetProperty(String propName, Object value, AgiAdmServer server) throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      // The name is normalized once here; the String overload receives the normalized name and
      // does not normalize it again.
      propName = PvAdmServerProps.normalizePropertyName(propName);
      if (value instanceof Boolean)
      {
         boolean v;

         v = ((Boolean)value).booleanValue();
         // The argument's static type is String, so this call resolves to the String overload, not
         // back to this method; Boolean true is sent as the text true.
         doSetProperty(propName, (v ? "true" : "false"), server);
      }
      else if (value instanceof Integer)
         doSetProperty(propName, (((Integer)value).toString()), server);
      else if (value instanceof String)
         doSetProperty(propName, ((String)value), server);
      else
         throw new AgoApplicationException(null, PvrAdmResources.getIC(), 0, value.toString(), null);
   }

   /**
    *  Sends a request to the server to set a property.
    */
   static void                  doSetProperty(String property, String value, AgiAdmServer server) throws AgoUnrecoverableSystemException,AgoSecurityException
   {
      try
      {
         Integer     propType;

         // A null result marks an unknown property; the exception it raises is caught below like
         // any other failure.
         propType = PvAdmServerProps.isValidProperty(property,false);
         if (propType == null)
            throw new AgoApplicationException(null, PvrAdmResources.getIC(), 0, property, null);

         // Only properties whose type is string have their value escaped for the URL; values of
         // other types are sent as given.
         if (PvAdmServerProps.PROPVAL_TYPE_STRING.equals(propType))
            value = AgoHTTPHelper.escape(value);

         // The cluster ID is sent as decimal text, for example 3 becomes clusterId=3.
         String      clusterID = new Integer(server.getClusterID()).toString();
        
         String      requestString = UrlStrings.buildActionRequest("SilverStream/Administration", "setProperty", "property", property, "value", value, "clusterId", clusterID);
         sendAdministrationRequest(requestString, server);
      }
      catch (Exception ex)
      {
          // Every failure, including an invalid property or an upload error, goes to the shared
          // handler with message code 92.
          PvAdmHelper.handleException(ex, PvrAdmResources.getIC(), 92, true);
      }
   }

   /**
    * Cached administration location; it is null until getAdminLocation first reads it.
    */
   static private String        m_adminLocation;

   static private String        getAdminLocation()
   {
      // Read on first use and reused afterward; if the lookup yields null, it is tried again on
      // the next call.
      if (m_adminLocation == null)
      {
         m_adminLocation = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Admin", "SilverStream/Administration");
      }

      return m_adminLocation;
   }

   /**
    *  Fetches the server's cipher suites of the given type.
    */
   static Enumeration           getCipherSuites(int flags, AgiAdmServer server) throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      Vector      v;

      v = new Vector();
      try
      {
         String      requestString;
         URL         url;
         MetaData    meta;
         MetaData    child;

         String      clusterID = String.valueOf(server.getClusterID());
         requestString = UrlStrings.buildActionRequest("SilverStream/Administration", "getCipherSuites", "type", String.valueOf(flags), "clusterId", clusterID);
            
         // The relative request is resolved against the server's base URL, and the response is
         // read as a MetaData tree whose children are the suites.
         url = AGC.buildRelativeUrl(server.getURL(), requestString);
         meta = PvAdmElement.getFromURL(url);
         // Each child must carry Name, Type and Description as String and Enabled as Boolean; any
         // other type there throws ClassCastException, which reaches the handler below.
         for (child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
         {
            String   name;
            String   type;
            String   descr;
            Boolean  enabled;

            name = (String)child.getProperty("Name");
            type = (String)child.getProperty("Type");
            descr = (String)child.getProperty("Description");
            enabled = (Boolean)child.getProperty("Enabled");
            v.addElement(new PvAdmCipherSuite(name, type, descr, enabled, server));
         }
      }
      catch (Exception ex)
      {
          // If the handler returns instead of throwing, the method still returns the suites
          // collected before the failure, possibly none.
          PvAdmHelper.handleException(ex, PvrAdmResources.getIC(), 206);
      }

      return v.elements();
   }

   /**
    *  Gets the specified element.
    *  <pre>
    *  Parameters:
    *     name                 The element name.
    *     type                 The element type.
    *     info                 Type-specific information (e.g. Port, Database, ParentURL).
    *     server               The server to which this element belongs (if any).
    * </pre>
    */
   static AgiAdmElementBase     getElement(String name, String type, Hashtable info, AgiAdmServer server) throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      AgiAdmElementBase element;
      String            database;

      // Database comes from info when info is given; it is null when info or its Database entry is
      // absent, and several element types below pass it on.
      database = ((info != null) ? (String)info.get("Database") : null);
      element = null;
      // Type must be non-empty, and name must be too except for ClusterEnv and DLS, which are
      // built from the server alone; for example (null, ClusterEnv) passes, while (null, Table)
      // goes to the exception at the end.
      if (!StringMisc.isEmpty(type) && (!StringMisc.isEmpty(name) || "ClusterEnv".equals(type) || "DLS".equals(type)))
      {   
         try
         {
            // Type names are matched exactly and case-sensitively, so server or table fall through
            // to the unknown-type exception.
            if (type.equals("Server"))
            {
               int      port;

               if (info == null)
                  throw new AgoApplicationException(null, PvrAdmResources.getIC(), 1);

               // Port must be an Integer in info; a missing entry makes this unboxing throw
               // NullPointerException, which lands in the handler below. The protocol is always
               // http.
               port = ((Integer)info.get("Port")).intValue(); 
               element = new PvAdmServer("http", name, port);
            }
            else if (type.equals("Database"))
               element = new PvAdmDatabase(name, server);
            else if (
                  type.equals("Security") ||
                  type.equals("Tables") ||
                  type.equals("Forms") ||
                  type.equals("Views") ||
                  type.equals("EJB JARs & Media") ||
                  type.equals("Pages") ||
                  type.equals("Objects") ||
                  type.equals("General") ||
                  type.equals("Images") ||
                  type.equals("Sounds") ||
                  type.equals("NTSecurity") ||
                  type.equals("SilverSecurity") ||
                  type.equals("LDAPSecurity") ||
                  type.equals("NISPLUSSecurity") ||
                  type.equals("SilverUsers") ||
                  type.equals("SilverGroups") ||
                  type.equals("CertificateSecurity") ||
                  type.equals("Jars"))  
               element = new PvAdmDirectory(type, type, database, null, server);
            else if (
                  type.equals("Domain") ||
                  type.equals("LDAPServer") ||
                  type.equals("NISPLUSServer"))
            {
              // Unlike the fixed containers above, which use the type as their name and pass null
              // info, these keep the caller's name and info.
              element = new PvAdmDirectory(name, type, database, info, server);
            }
            else if (
                  type.equals("NTGroups") ||
                  type.equals("NTUsers") ||
                  type.equals("LDAPGroups") ||
                  type.equals("LDAPUsers") ||
                  type.equals("NISPLUSGroups") ||
                  type.equals("NISPLUSUsers"))
            {
                  // These user and group lists use the type as their name, like the containers,
                  // but keep info.
                  element = new PvAdmDirectory(type, type, database, info, server);
            }
            else if (type.equals("Table"))
               element = new PvAdmTable(name, database, server);
            else if (
                  type.equals("Form") ||
                  type.equals("View") ||
                  type.equals("Image") ||
                  type.equals("JAR") ||
                  type.equals("Deployment plan") ||
                  type.equals("Sound") ||
                  type.equals("Page") ||
                  type.equals("General element"))
               element = new PvAdmDesignElement(name, type, database, server);
            else if (type.equals("Deployed Object"))
               element = new PvAdmDeployedObject(name, type, database, server);
            else if (
                  type.equals("Application Object") ||
                  type.equals("Servlet"))
            {
               URL      parentURL;

               parentURL = null;
               if (info == null)
                  throw new AgoApplicationException(null, PvrAdmResources.getIC(), 1);

               // The entry is fetched and null-checked in one step; a missing ParentURL throws
               // code 20 with resource text 29.
               if ((parentURL = (URL)info.get("ParentURL")) == null)
                  throw new AgoApplicationException(null, PvrAdmResources.getIC(), 20, PvrAdmResources.getIC().getString(29), null);

               element = new PvAdmDesignElement(name, type, database, server, parentURL);
            }
            else if (
                  type.equals("Package") ||
                  type.equals("Directory"))
            {
               URL      parentURL;

               parentURL = null;
               if (info == null)
                  throw new AgoApplicationException(null, PvrAdmResources.getIC(), 1);
               if ((parentURL = (URL)info.get("ParentURL")) == null)
                  throw new AgoApplicationException(null, PvrAdmResources.getIC(), 20, PvrAdmResources.getIC().getString(29), null);

               // ParentURL is only checked here; the directory receives the whole info table
               // rather than the URL.
               element = new PvAdmDirectory(name, type, database, info, server);
            }
            else if (
                  type.equals("SilverGroup") ||
                  type.equals("NTGroup") ||
                  type.equals("LDAPGroup") ||
                  type.equals("NISPLUSGroup") ||
                  type.equals("World"))
               element = new PvAdmGroup(name, type, info, server);
            else if (
                  type.equals("SilverUser") ||
                  type.equals("NTUser") ||
                  type.equals("LDAPUser") ||
                  type.equals("NISPLUSUser") || 
                  type.equals("CertificateUser"))
               element = new PvAdmUser(name, type, info, server);
            else if (type.equals("UserReference"))
            {
               String   group;

               if (info == null)
                  throw new AgoApplicationException(null,PvrAdmResources.getIC(),1);

               // A missing Group entry is passed on as null.
               group = (String)info.get("Group");
               element = new PvAdmUserReference(name, type, group, server);
            }
            else if (type.equals("ClusterEnv"))
            {
               element = new PvAdmClusterEnv(server);
            }
            else if (type.equals("DLS"))
            {
               element = new PvAdmDirectoryListSecurity(server);
            }
            else if (type.equals("ResourceAdapter"))
               element = new PvAdmResourceAdapter(name, server);
            else if (type.equals("FloatingConnectionPool"))
               element = new PvAdmJDBCConnectionPool(name, "FloatingConnectionPool", server);
            else if (type.equals("ConnectorConnectionPool"))
               element = new PvAdmConnectorConnectionPool(name, "ConnectorConnectionPool", server);
            else
               throw new AgoApplicationException(null, PvrAdmResources.getIC(), 0, type, null);
         }
         catch (Exception ex)
         {
            // Unknown types and missing info are thrown inside the try, so they reach this handler
            // with code 74; only the precondition failure below is thrown directly to the caller.
            PvAdmHelper.handleException(ex, PvrAdmResources.getIC(), 74);
         }
      }
      else
         throw new AgoApplicationException(null, PvrAdmResources.getIC(), 1);

      return element;
   }

   /**
    *  Asks the server to reset the selected database connection limits,
    *  then reloads the properties of the database or the server.
    */
   static void                  resetMinMaxDatabaseConnections(boolean min, boolean max, boolean sysmin, boolean sysmax, AgiAdmDatabase database, AgiAdmServer server) throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      try
      {
         // With no flag set, nothing is sent and nothing is reloaded.
         if (min || max || sysmin || sysmax)
         {
            String      requestString;

            // Example: min only, database db, cluster 3 gives
            // SilverStream/Administration?action=resetDbParams&min=true&max=false&sysmin=false&sysmax=false&dbName=db&clusterId=3.
            requestString = new StringBuffer().append("SilverStream/Administration").append("?action=resetDbParams")
                  .append("&min=").append(new Boolean(min).toString())
                  .append("&max=").append(new Boolean(max).toString())
                  .append("&sysmin=").append(new Boolean(sysmin).toString())
                  .append("&sysmax=").append(new Boolean(sysmax).toString()).toString();

            // dbName is added only when a database is given, and its name is URL-escaped.
            if (database != null)
                requestString += "&dbName="+AgoHTTPHelper.escape(database.getName());
            requestString += "&clusterId="+new Integer(server.getClusterID()).toString();
            sendAdministrationRequest(requestString, server);
            // After the reset, the affected object's properties are fetched again. A failed
            // database reload is ignored so it is not reported as a failed reset, while a failed
            // server reload reaches the handler.
            if (database == null)
                server.getProperties();

            else
                try { database.getProperties(); } catch (Exception e) {}
         }
      }
      catch (Exception ex)
      {
          PvAdmHelper.handleException(ex, PvrAdmResources.getIC(), 319, true);
      }
   }

   /**
    *  Posts an administration request to the server with a dummy body.
    */
   static void                  sendAdministrationRequest(String requestString, AgiAdmServer server) throws IOException, AgoHTTPStatusException
   {
      URL            url;
      InputStream    dummy;

      url = AGC.buildRelativeUrl(server.getURL(), requestString);
      // Parameters travel in the query string; the one-space text/plain body only gives the post
      // something to upload.
      dummy = new StringBufferInputStream(" ");
      PvAdmElement.postUpload(url, dummy, "text/plain", 1);
   }

   /**
    *  Posts the enabled state of the given cipher suites to the server.
    */
   static void                  setCipherSuites(Enumeration suites, AgiAdmServer server) throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      // A null or empty enumeration sends nothing; otherwise the loop consumes the caller's
      // enumeration.
      if (suites != null && suites.hasMoreElements())
      {
         try
         {
            AgiAdmCipherSuite suite;
            String      requestString;
            URL         url;
            MetaData    meta;
            MetaData    child;

            meta = new MetaData();
            while (suites.hasMoreElements())
            {
               suite = (AgiAdmCipherSuite)suites.nextElement();
               // Each suite becomes one child with Name, Type and Enabled; the description is not
               // sent.
               child = meta.addChild();
               child.setProperty("Name", suite.getName());
               child.setProperty("Type", suite.getType());
               child.setProperty("Enabled", new Boolean(suite.isEnabled()));
            }

            String clusterID = String.valueOf(server.getClusterID());
            requestString = UrlStrings.buildActionRequest("SilverStream/Administration", "setCipherSuites", "clusterId", clusterID);
            url = AGC.buildRelativeUrl(server.getURL(), requestString);
            // The whole tree goes in one post to the setCipherSuites action, with only clusterId
            // in the query.
            PvAdmElement.postToURL(meta, url, null, 0, null, true);
         }
         catch (Exception ex)
         {
            // Failures, including an element that fails the cast to AgiAdmCipherSuite, reach the
            // handler with code 207.
            PvAdmHelper.handleException(ex, PvrAdmResources.getIC(), 207, true);
         }
      }
   }

}
