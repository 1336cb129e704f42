package com.syrorio.des.impl.desutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rts.rtsutil.Host;
import com.syrorio.rts.rtsutil.URLLocs;
import com.syrorio.rts.rtsutil.WebBase;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * DefaultObjectHelper class manages default objects in WebBases/Hosts.
 * Default objects are cached in a Hashtable keyed by the Host or WebBase URL.
 */
public class DefaultObjectHelper
{

   //Default object is index 0, serving object for that default object is index 1, in the URL's
   // string array that DefaultObjectHelper uses.
   public static final int INDEX_DEFAULT_OBJECT = 0;
   /**
    * Entries are String[0] when the server reported no default, else a String[2] indexed by these
    * constants; the empty array lets a cached "no default" be told apart from a missing key.
    */
   public static final int INDEX_SERVING_OBJECT = 1;
   private static Hashtable m_defaults = new Hashtable();

   /**
    * @param host
    * @return The first item in the array returned is the
    *   default object's relative url, the second is the default object's "serving object".
    *   For host's, that's the same as the default object relative url;
    *   For Webbase's, the serving object is the home.web_itemname under host/webbase/type/home.web_itemname.
    */
   public static String[] getDefault(  Host host )
       throws AgoException, MalformedMetaDataException, IOException,
                   MalformedURLException
   {
      return getDefault(host.getURL(), true);
   }

   /**
    * @param webbase
    * @return The first item in the array returned is the
    *   default object's relative url, the second is the default object's "serving object".
    *   For host's, that's the same as the default object relative url;
    *   For Webbase's, the serving object is the home.web_itemname under host/webbase/type/home.web_itemname.
    */
   public static String[] getDefault(  WebBase webbase )
       throws AgoException, MalformedMetaDataException, IOException,
                   MalformedURLException
   {
      return getDefault(webbase.getURL(), false);
   }

   /**
    * public static for caching default object, the URL for getting, setting or unsetting a default object,
    * basically the Host or WebBase URL
    *
    * @param the given folder (Host or WebBase)
    * @param bHostDefault
    * @return The first item in the array returned is the
    *   default object's relative url, the second is the default object's "serving object".
    *   For host's, that's the same as the default object relative url;
    *   For Webbase's, the serving object is the home.web_itemname under host/webbase/type/home.web_itemname.
    */
   public static String[] getDefault(URL baseUrl, boolean bHostDefault)
       throws AgoException, MalformedMetaDataException, IOException, MalformedURLException
   {
      String strDefaultUrl = null;
      // A cached entry is reused without asking the server again; in this class only getDefault
      // and internalSetDefault write it, so changes made elsewhere are not seen.
      String[] arr = (String[])m_defaults.get(baseUrl);
      if (arr == null)
         {
         URL requestUrl = new URL(baseUrl + "?access-mode=index");
         // Only the first string of the index reply is used; a null there means the base has no
         // default.
         strDefaultUrl = AgoURLHelper.getStringsFromURL(requestUrl, 1)[0];
         if( strDefaultUrl == null )
            arr = new String[0];
         else
            {
            arr = new String[2];
            arr[INDEX_DEFAULT_OBJECT] = strDefaultUrl;
            // A second request, to the server's administration path, which resolves what actually
            // serves the default.
            arr[INDEX_SERVING_OBJECT] =  getServingObjectUrl(baseUrl, strDefaultUrl, bHostDefault);
            }
         m_defaults.put(baseUrl, arr);
         }
      // Callers get null, never an empty array, so a non-null result always has both indexes.
      if( arr.length == 0 )
         arr = null;
      return arr;
   }

   /**
    * Get the http url of given object in the host or webbase
    *
    * @param where the object
    * @param if user passes only the type of the object, then the reltiveurl must be null
    * @param if relUrl is null, then objectName must be the name of the object
    * @param if relUrl is not null, then objectName must be the itemname of the object
    * @param true if relUrl and objectName are within the webbase, false if within the host
    */
   public static String getDefaultStyleUrl(WebBase wb, String relUrl, String objectName, boolean hostDefault )
   {
      // Host-relative paths carry the webbase name: for webbase "sales", relUrl "a/b.htm" gives
      // "/sales/a/b.htm", and without hostDefault it gives "/a/b.htm".
      String url = hostDefault ? "/"+wb.getName() : "";
      if (relUrl == null)
         url += "/" + URLLocs.PAGES_REL_PATH + objectName;
      else if (!relUrl.startsWith("/"))
         url += "/" + relUrl;
      else
         url += relUrl;

      return url;
   }

   /*
    * gets the URL to the serving object of the default
    *
    * @param baseUrl
    * @param relUrl
    * @param bHost - hosts serve themselves, so it will return the same relUrl
    * @return The URL to the serving object of the default
    */
   private static String getServingObjectUrl(URL baseUrl, String relUrl, boolean bHost)
      throws MalformedMetaDataException, AgoException, IOException, MalformedURLException
   {
      String servingObjectUrl = null;
      String admin =  AGC.getAdministrationPath();
      URL hostUrl = AgoURLHelper.getServerURL(baseUrl);
      // The request goes to the server root, not to baseUrl.
      URL requestUrl = AgoURLHelper.buildUrlWithRelative(hostUrl, admin + "?action=getServingObject");
      String arr[] = new String[1];
      // The path sent is always absolute: "contact.feml" becomes "/contact.feml".
      if (!relUrl.startsWith("/"))
         relUrl = "/" + relUrl;
      if( bHost )
         arr[0] = relUrl;
      else
         {
         String[] parts = AgoURLHelper.splitWebbaseURL(baseUrl);
         // Webbase defaults are made host-relative: under webbase "sales", "/contact.feml" becomes
         // "/sales/contact.feml".
         arr[0] = "/" + parts[1] + relUrl;
         }
      MetaData meta = new MetaData();
      meta.setValue("URL", arr);
      AgoUpload upload = new AgoUpload(requestUrl, null, true, "text/x-silver-metadata", -1, null);
      // The request body is a meta-data document with one "URL" value; it is closed before
      // completeWithMeta so the body is complete.
      OutputStream out = upload.getOutputStream();
      try
         {
         MetaDataStreamer.toStream(meta, out, null, 0);
         }
      finally
         {
         out.close();
         }
      upload.completeWithMeta();
      meta = upload.getResultMeta();
      arr = meta.getStringArrayValue("URL");
      // Null when the reply has no URL; match then compares against null and never succeeds.
      if (arr != null && arr.length > 0)
         servingObjectUrl = arr[0];
      return servingObjectUrl;
   }

   /*
    * Checks to see if the given object is the default and
    * little factoring by servesDefault(DataCursor,...) and servesDefault(Host ,...) method
    *
    * @param hostUrl
    * @param wbUrl
    * @param objectName
    * @param bCheckHost
    * @param bCheckWebbase
    * @param desType
    * @return true if the object is the default or the object resolves to the default, false otherwise
    * @throws AgoException
    * @throws MalformedMetaDataException
    * @throws IOException
    * @throws MalformedURLException
    */
   private static boolean internalServesDefault(URL hostUrl, URL wbUrl, String objectName, boolean bCheckHost,
         boolean bCheckWebbase, int desType)
      throws AgoException, MalformedMetaDataException, IOException, MalformedURLException
   {
      boolean bRet = false;
      String arr[] = null;
      String defaultUrl = null;
      // The host default is checked first, and the webbase only if the host did not match; both
      // use wbUrl, because the object lives in the webbase. If neither flag is set, the result is
      // false.
      if( bCheckHost )
         {
         arr = getDefault(hostUrl, true);
         bRet = ( arr == null ) ? false : match(wbUrl, objectName, arr[INDEX_SERVING_OBJECT], desType);
         }
      if( bCheckWebbase && !bRet )
         {
         arr = getDefault(wbUrl, false);
         bRet = ( arr == null ) ? false : match(wbUrl, objectName, arr[INDEX_SERVING_OBJECT], desType);
         }

      return bRet;
   }

   /*
    * Do the actual setting or unsetting of a default object for a Host or Webbase
    *
    * @param boolean, true if want to set, false if want to unset. if unsetting, it always removes the
    * default object, and does not look at the value of defaultRelPath
    * @param bHostDefault
    * @param baseUrl, the URL to either the Host or WebBase
    * @param defaultRelPath, the relative path to the Host or WebBase object, may be null if bSet is false
    * @throws AgoException
    * @throws MalformedMetaDataException
    * @throws IOException
    * @throws MalformedURLException
    */
   private static void internalSetDefault(boolean bSet, boolean bHostDefault, URL baseUrl, String defaultRelPath)
      throws AgoException, MalformedMetaDataException, IOException, MalformedURLException
   {
      // A null or empty path, even with bSet, ends up cached as "no default".
      if (defaultRelPath == null)
         defaultRelPath = "";
      String request;
      if( bSet )
         {
         // A leading slash is added only to a non-empty path, so "" stays "".
         if (!"".equals(defaultRelPath) && !defaultRelPath.startsWith("/"))
            defaultRelPath = "/" + defaultRelPath;
         // Escaped because the path travels in the query string.
         request = AgoHTTPHelper.escape(defaultRelPath);
         }
      else
         {
         defaultRelPath = "";
         request = "";
         }
      // Unsetting sends an empty index parameter, for example "...?index=".
      URL requestUrl = new URL(baseUrl + "?index=" + request);

      // The request carries no body; everything is in the URL.
      AgoUpload upload = new AgoUpload(requestUrl, null, true, null);
      OutputStream outStream = upload.getOutputStream();
      outStream.close();
      outStream = null;
      upload.complete();

      String[] arr = null;
      // The cache is updated only after the upload completed; an exception above leaves the old
      // entry in place.
      if( "".equals(defaultRelPath) )
         arr = new String[0];
      else
         {
         arr = new String[2];
         arr[INDEX_DEFAULT_OBJECT] = defaultRelPath;
         arr[INDEX_SERVING_OBJECT] =  getServingObjectUrl(baseUrl, defaultRelPath, bHostDefault);
         }
      m_defaults.put( baseUrl, arr );
   }

   /*
    * @param baseUrl, the URL to the Host or WebBase object
    * @param defaultRelPath, the String representation of the path to the Host or WebBase object
    * @param bHostDefault, is true if the object is a host, false otherwise.
    * @return A boolean true if the defaultRelPath is set as the default of its Host or WebBase object,
    * false otherwise.
    */
   public static boolean isCurrentDefault(URL baseUrl, String defaultRelPath, boolean bHostDefault)
      throws java.io.IOException, java.net.MalformedURLException,
              com.syrorio.rt.util.MalformedMetaDataException,
              com.syrorio.rt.util.AgoException
   {
      boolean ret = false;
      String[] currentDefault = getDefault(baseUrl, bHostDefault);
      if (currentDefault != null)
         ret = currentDefault[0].equals(defaultRelPath);
      return ret;
   }

   ///////////////private methods
   private static boolean match(URL wbUrl, String objectName, String defaultServingObjectPath, int desType)
   {
      boolean bRet = false;
      String[] parts = com.syrorio.rt.util.AgoURLHelper.splitWebbaseURL(wbUrl);
      String path = null;
      // With desType 4 the name is expanded to a webbase path: webbase "sales", name "home" gives
      // "/sales/" + PAGES_REL_PATH + "home". With 3 the name is compared as given. Any other value
      // never matches.
      if( desType == 4 )
         path = "/" + parts[1] + "/" + URLLocs.PAGES_REL_PATH + objectName;
      else if( desType == 3 )
         path = objectName;
      if( path != null )
         bRet = path.equals(defaultServingObjectPath);
      return bRet;
   }

   //////////////////////////////////////////////public methods////////////////////////////////////
   /*
    * @param cursor is the FORMS ( without RID url query) or VIEWS cursor that we test
    * to see whether it's the default or not.
    * @param bCheckHost, set to true if this method needs to check whether the given object
    * is the host's 'default' or not
    * @param bCheckWebbase, set to true if this method needs to check whether the given object
    * is the webbase's 'default' or not
    * @param desType, .feml or .des, we treat .des's(MVs) especially, as the comparison of
    * server/mediapath/....../.../mvname will never match server/webbasename/views/mvname
    */
   public static boolean servesDefault(DataCursor cursor, boolean bCheckHost, boolean bCheckWebbase, int desType)
         throws AgoException, com.syrorio.rt.util.MalformedMetaDataException, java.io.IOException,
                java.net.MalformedURLException
   {
      boolean bRet = false;
      // A null cursor, or one without Name or URL, yields false without any server request.
      String objectName = cursor!=null ? (String)cursor.getProperty("Name") : null;
      URL objectUrl = cursor!=null ? (URL)cursor.getProperty("URL") : null;
      if( objectName != null && objectUrl != null )
         {
         URL hostUrl = AgoURLHelper.getServerURL(objectUrl);
         // Host and webbase are both derived from the object's own URL.
         URL wbUrl = AgoURLHelper.getWebbaseURL( objectUrl );
         bRet = internalServesDefault(hostUrl, wbUrl, objectName, bCheckHost, bCheckWebbase, desType);
         }
         return bRet;
   }

   /*
    * @param objectName is the object that we test to see whether it's the default or not.
    * @param bCheckHost, set to true if this method needs to check whether the given object
    * is the host's 'default' or not
    * @param bCheckWebbase, set to true if this method needs to check whether the given object
    * is the webbase's 'default' or not
    * @param desType, .feml or .des, we treat .des's(MVs) especially, as the comparison of
    * server/mediapath/....../.../mvname will never match server/webbasename/views/mvname
    */
   public static boolean servesDefault(Host host, WebBase wb, String objectName,
                                           boolean bCheckHost, boolean bCheckWebbase, int desType)
         throws AgoException, com.syrorio.rt.util.MalformedMetaDataException,
                java.io.IOException, java.net.MalformedURLException
   {
      return internalServesDefault( host.getURL(), wb.getURL(), objectName, bCheckHost, bCheckWebbase, desType );
   }

   /**
    * @param host
    * @param FORMS URL
    * @throws AgoException
    * @throws MalformedMetaDataException
    * @throws IOException
    * @throws MalformedURLException
    */
   public static void setDefault(Host host, URL defaultUrl)
         throws AgoException, MalformedMetaDataException,
                      IOException, MalformedURLException
   {
      setDefault( true, true, host.getURL(), defaultUrl );
   }

   /**
    * @param webbase
    * @param FORMS URL
    * @throws AgoException
    * @throws MalformedMetaDataException
    * @throws IOException
    * @throws MalformedURLException
    */
   public static void setDefault( WebBase webbase, URL defaultUrl )
         throws AgoException, MalformedMetaDataException, IOException,
                MalformedURLException
   {
      setDefault( true, false, webbase.getURL(), defaultUrl );
   }

   /**
    * Sets the default object of the given Host or WebBase.
    * @param bHostDefault, true if the object is the Host default, false if the object is the Webbase default
    * @param baseUrl, the URL to either the Host or WebBase
    * @param defaultRelPath it can be a string like /filename or mediapath/filename or contact....
    * @throws AgoException
    * @throws MalformedMetaDataException
    * @throws IOException
    * @throws MalformedURLException
    */
   public static void setDefault( boolean bHostDefault,
                                  URL baseUrl,
                                  String defaultRelPath )
                  throws AgoException, MalformedMetaDataException,
                         IOException, MalformedURLException
   {
      internalSetDefault(true, bHostDefault, baseUrl, defaultRelPath);
   }

   /**
    * better for DES to call this instead of calling setDefault( bHostDefault, ... )
    * We don't have to worry whether its a webbase or host
    * @param boolean, true if want to set or overwrite the existing default object
    *                 false if want to unset or destroy the existing default object
    * @param bHostDefault
    * @param baseUrl the URL to either the Host or WebBase
    * @param defaultUrl the URL to the default object. For a Host default the relative path keeps the
    * webbase name ("/webbase/relative"), for a WebBase default only the webbase-relative part is used
    */
   public static void setDefault(boolean bSet, boolean bHostDefault, URL baseUrl, URL defaultUrl )
               throws AgoException, MalformedMetaDataException, IOException,
                      MalformedURLException
   {
      //example contact.feml or designer/default.htm
      String[] parts = com.syrorio.rt.util.AgoURLHelper.splitWebbaseURL( defaultUrl );
      // The host form keeps the webbase name: webbase "sales", relative "contact.feml" gives
      // "/sales/contact.feml" for a host and "/contact.feml" for a webbase. When bSet is false the
      // path is ignored.
      String defaultRelPath = null;//do auto-add or auto-strip here
      if( bHostDefault )
         defaultRelPath = "/" + parts[1] + "/" + parts[2];
      else
         defaultRelPath = "/" + parts[2];
      internalSetDefault(bSet, bHostDefault, baseUrl, defaultRelPath);
   }

   /*
    * unsets the default object of the Host. Always, it removes regardless of the value
    * @param host
    * @throws AgoException
    * @throws MalformedMetaDataException
    * @throws IOException
    * @throws MalformedURLException
    */
   public static void unsetDefault( Host host)
            throws AgoException, MalformedMetaDataException, IOException, MalformedURLException
   {
      // A null path unsets the default and caches "no default", so the next getDefault returns
      // null without a request.
      internalSetDefault(false, true, host.getURL(), null);
   }

   /*
    * unsets the default object of the WebBase. Always, it removes regardless of the value
    * @param webbase
    * @throws AgoException
    * @throws MalformedMetaDataException
    * @throws IOException
    * @throws MalformedURLException
    */
   public static void unsetDefault( WebBase webbase)
            throws AgoException, MalformedMetaDataException, IOException, MalformedURLException
   {
      internalSetDefault(false, false, webbase.getURL(), null);
   }
}
