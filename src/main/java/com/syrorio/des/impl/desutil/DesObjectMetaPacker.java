package com.syrorio.des.impl.desutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSystemException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.ByteBuffer;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.DesMisc;
import com.syrorio.rts.rtsutil.DesObjectInfo;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.rts.rtsutil.DesObjectInfoPart;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

/**
 * Helper class to package a SilverStream DES object
 * (or resource) into XML meta-data and unpackage the meta-data back to
 * SilverStream DES object (or resources).
 *
 * A DES object consists of a main part plus optional parts
 * (such as Forms-meta, CGROOT images, ...)
 *
 */
public class DesObjectMetaPacker
{
   /**
    * Specifies that <code>pack</code> should always write the object as
    * meta-data, even if it is stored as plain bytes.
    */
   public static final int ENFORCE_METADATA = 0x0001;

   /**
    * Specifies that <code>pack</code> should use the requested XML or text
    * format even for objects under the media path.
    */
   public static final int ENFORCE_FORMAT = 0x0002;

   /**
    * Specifies that the meta-data output by <code>pack</code> should be
    * stored in XML format.
    */
   public static final int XML_FORMAT = 0x0004;

   /**
    * Specifies that the meta-data output by <code>pack</code> should be
    * stored in text format.
    */
   public static final int TEXT_FORMAT = 0x0008;

   /**
    * Specifies that <code>pack</code> should not include the part that
    * contains the class file for Immediate ACs or Custom Components.
    */
   public static final int SKIP_CLASS_FILE = 0x0010;

   /**
    * Specifies that <code>pack</code> should strip out all design-time
    * information fromthe meta-data output for ACs, Forms, and VIews.
    */
   public static final int STRIP_DESIGN_INFO = 0X0020;

   /**
    * Specifies to change the file extension.
    * If set, then ".meta" gets appended to the file extension.
    */
   public static final int CHANGE_EXTENSION = 0x0040;

   /**
    * Extension appended to the packed file name when CHANGE_EXTENSION is set.
    */
   public static final String METADATA_EXTENSION = ".meta";

   /**
    * Tag to identify <code>Part</code> meta-data
    * (e.g., main object and the corresponding forms-meta & CGROOT images).
    */
   public static final String METATYPE_PART = "Part";

   /**
    * Attribute name where the byte array is stored if it is not stored as XML meta data.
    */
   public static final String META_BYTES = "ByteData";

   /**
    * Attribute name where the relative-path is stored. relative to its webBase.
    */
   public static final String META_RELATIVE_PATH = "RelPath";

   /**
    * Attribute name where the file-name is stored.
    */
   public static final String META_FILENAME = "FileName";

   /**
    * Attribute name where the packing file extension is stored.
    */
   public static final String META_EXTENSION = "Extension";

   /**
    * Attribute name where the Part kind is stored.
    */
   public static final String META_PART_KIND = "PartKind";

   /**
    * Attribute name where the pack version is stored.
    * The current pack version is 'A'.
    */
   public static final String META_PACKER_VERSION = "PackVersion";

   /**
    * Relative URL from the main object.
    */
   protected static final String META_RELATIVE_TO = "RelativeTo";

   /**
    * Encodes the given data into a MetaData object.
    *
    * @param meta MetaData object into which the data is encoded.
    * @param data Object to encode into the given MetaData.
    */
   public static void addData(MetaData meta, Object data)
   {
      // The inverse of getData: a MetaData becomes a child node, and anything else is stored under
      // ByteData.
      if (data instanceof MetaData)
         meta.addChild((MetaData)data);
      else
         meta.setValue(META_BYTES, data);
   }

   /**
    * Adds a node representing the given Part object to the given
    * MetaData object.
    *
    * @param parent MetaData node to be the parent of the added node.
    * @param child MetaData node to be added to the parent.
    * @param part meta-data for part.
    * @param flags bitmask of various flags to control the packaging
    */
   public static void addMetaNode(MetaData parent, MetaData child,
                                  DesObjectInfoPart part,
                                  int flags)
      throws Exception
   {
      child.setType(METATYPE_PART);
      child.setValue("Content-Type", part.getContentType());
      child.setValue(META_PART_KIND, part.getKind());

      String path = part.getPath();
      // The trailing slash keeps the package apart from the path: "forms" with package "p" gives
      // "forms/p".
      if (!path.endsWith("/"))
         path += "/";
      if (!StringMisc.isEmpty(part.getPackage()))
         path += part.getPackage();
      child.setValue(META_RELATIVE_PATH, path);

      // Checked before the child is attached, so a failure leaves parent unchanged.
      if (part.getName() == null)
         throw new RuntimeException("Part name is null.");

      child.setValue(META_FILENAME, part.getName());

      boolean stripDesignInfo = ( flags & STRIP_DESIGN_INFO ) != 0;
      // Only DesignMeta parts are stripped, and the stripping works in place on the meta-data that
      // getObject parsed into child.
      if (stripDesignInfo && part.getKind().equals("DesignMeta"))
         DesMisc.stripDesignInfo(child.getFirstChild(), false);

      parent.addChild(child);
   }

   /**
    * Creates the top level node for the meta data represeting a package object.
    *
    * @param type The object's type as defined by ResourceClass.
    * @param subtype The object's subtype as defined by ResourceClass.
    * @param name The name for the new meta data node.
    * @param pkg The package name part for the new meta data node.
    *
    * @return The meta data node.
    */
   public static MetaData createMeta(String type, String subtype,
                                     String name, String pkg)
   {
      MetaData meta = new MetaData();

      // unpack uses the "Type" value to choose between extractNew and extractOld.
      meta.setValue(META_PACKER_VERSION, "A");

      meta.setValue("Type", type);
      meta.setValue("Subtype", subtype);
      meta.setValue("Name", name);
      meta.setValue("PackageName", pkg);

      return meta;
   }

   /**
    * Extracts the content from the given part and stores it into the file
    * determined solely by the part information and a URL to any
    * object within the same Webbase as the part.
    * This method will automatically handle computing the file name
    * and creating any new packages (folders) necessary when
    * a new primary object is extracted.
    *
    * This method should only be called when the primary object
    * being extracted does not exist (in the address space)!
    * This method is only suitable for setting up new primary
    * objects or other objects who have no name collision
    * with other objects in the same package.
    *
    * @param child A part of the packaged object to be extracted.
    * @param relativeTo URL to indicate the servers, host, and webbase
    *            where the file generated from <code>child</code>
    *            should be saved.  Useually set this to any
    *            other part of the object being extracted.
    * @param type The object's type as defined by ResourceClass,
    *        or <code>null</code> if the object type is unknown.
    * @param subtype The object's subtype as defined by ResourceClass.
    */
   private static void extractNew(MetaData child, URL relativeTo, String type, String subtype)
      throws Exception
   {
      String relativePath = child.getStringValue(META_RELATIVE_PATH);
      String name = child.getStringValue(META_FILENAME, null);

      URL webbaseURL = AgoURLHelper.getWebbaseURL(relativeTo);

      // The destination is relativePath + name resolved against the webbase. It is checked before
      // anything is written, because both values come from the packed content.
      URL destURL = new URL(webbaseURL, relativePath + name);
      checkInsideWebbase(webbaseURL, destURL);
      putExtractedPart(child, destURL);
   }

   /**
    * Ensures that destURL lies within the webbase given by webbaseURL.
    */
   private static void checkInsideWebbase(URL webbaseURL, URL destURL)
      throws AgoException
   {
      String basePath = webbaseURL.getPath();
      // The trailing slash stops base "/sales" from accepting "/salesx/a".
      if (!basePath.endsWith("/"))
         basePath += "/";
      String path = destURL.getPath();
      String decoded;
      try
      {
         // Decoded so that escaped dot segments are caught too; if decoding fails, the raw path is
         // checked instead.
         decoded = URLDecoder.decode(path, "UTF-8");
      }
      catch (Exception e)
      {
         decoded = path;
      }
      // Backslashes count as separators for the dot-segment test.
      decoded = decoded.replace('\\', '/');
      // Protocol, host and port must all be equal, and getPort is -1 when no port is given, so an
      // explicit default port differs. The prefix test uses the raw path. Appending "/" lets a
      // trailing "/a/.." match "/../" as well.
      if (!webbaseURL.getProtocol().equalsIgnoreCase(destURL.getProtocol())
          || !String.valueOf(webbaseURL.getHost()).equalsIgnoreCase(String.valueOf(destURL.getHost()))
          || webbaseURL.getPort() != destURL.getPort()
          || !path.startsWith(basePath)
          || (decoded + "/").indexOf("/../") >= 0)
         throw new AgoException("Part location is outside the webbase: '" + destURL + "'.");
   }

   /**
    * Extracts the content from the given part and stores it at the URL
    * computed from the part's relative URL and the given URL.
    * This method is used for parts packed without type information.
    *
    * @param child A part of the packaged object to be extracted.
    * @param relativeTo URL to indicate the servers, host, and webbase
    *            where the file generated from <tt>child</tt>
    *            should be saved.  Useually set this to any
    *            other part of the object being extracted.
    */
   private static void extractOld(MetaData child, URL relativeTo) throws Exception
   {
      String relString = child.getStringValue(META_RELATIVE_TO);
      String urlString = child.getStringValue("URL");

      // create complete URL to target part
      String s = relativeTo.toString();
      int i = s.length() - relString.length();
      URL destURL = new URL(relativeTo.toString().substring(0, i) + urlString);
      checkInsideWebbase(AgoURLHelper.getWebbaseURL(relativeTo), destURL);
      putExtractedPart(child, destURL);
   }

   /**
    * Returns the object represented in the given MetaData.
    *
    * @param meta MetaData from which to retrieve the object.
    *
    * @return Object data contained in the input MetaData.
    */
   public static Object getData(MetaData meta)
   {
      // Bytes win over a child; null when the node has neither.
      byte[] b = (byte[])meta.getObjectValue(META_BYTES);
      if (b != null)
         return b;

      return meta.getFirstChild();
   }

   /**
    * Takes a complete file name (with path and extension) and
    * returns the content-type that is expected for that file.
    *
    * @param file Complete file name.
    *
    * @return Content-type that is expected for the input file name.
    *         Returns <tt>null</tt> if the file name contains
    *         an unknown extension.
    */
   private static String getExpectedContentType(String file)
      throws AgoException
   {
      int i = file.lastIndexOf('.');
      // i > 0, so a name that only starts with a dot has no extension. JAR files throw rather than
      // returning null.
      if ( i > 0 )
      {
         String extension = file.substring(i);
         if ( extension.equalsIgnoreCase(".jar") )
         {
             throw new AgoException("This command does not work on JAR files: '" + file + "'." );
         }
         // Lookup keys include the dot and are lower case, for example ".gif".
         return (String)AgoURLHelper.commonMimeTypes.get(extension.toLowerCase());
      }
      return null;
   }

   /**
    * Takes a complete URL and returns the expected content-type based
    * on the extension for any file that matches parts of the complete
    * URL.  This routine will simply ignore anything in the URL
    * that may suggest a content-type that doesn't match the
    * extension of the URL.
    *
    * @param url URL from which to retrieve an expected content-type.
    *
    * @return Content-type expected from the given URL.
    *         Returns <tt>null</tt> if no extension for <tt>url</tt>
    *         appears in the list of known extensions and corresponding
    *         content-types.
    */
   private static String getExpectedContentType(URL url)
   {
      String extension = AgoURLHelper.getExtension(url);
      if ( extension != null )
         return (String)AgoURLHelper.commonMimeTypes.get(extension.toLowerCase());
      return null;
   }

   /**
    * Retrives the content given by the url and stores it in the MetaData.
    *
    * @return String the content-type contained in the header of the message.
    */
   protected static String getObject(MetaData m, URL url)
      throws Exception
   {
      String[] parts = AgoURLHelper.splitWebbaseURL(url);
      String path = parts[2];
      url.toString();
      // Objects under these paths are parsed as meta-data into m; everything else is read raw and
      // stored under ByteData. The prefix match ignores case.
      boolean isMetaData = StringMisc.startsWithIgnoreCase(path, AGC.getFormsPath()) ||
         StringMisc.startsWithIgnoreCase(path, AGC.getViewsPath()) ||
         StringMisc.startsWithIgnoreCase(path, AGC.getInvokedAgentsPath()) ||
         StringMisc.startsWithIgnoreCase(path, AGC.getDynamicPagesPath()) ||
         StringMisc.startsWithIgnoreCase(path, AGC.getJarObjectsPath());

      String contentType;
      if (isMetaData)
      {
         Object[] result = MetaDataParser.fromURLWithInfo(url, m, null);
         contentType = (String)result[2];
      }
      else
      {
         Object[] result = AgoURLHelper.read(url);
         ByteBuffer buf = (ByteBuffer)result[0];
         contentType = (String)result[1];
         m.setValue(META_BYTES, buf.toByteArray());
      }
      return contentType;
   }

   /**
    * Determines whether the object may be stored as text; objects under
    * the media path are not.
    *
    * @return <tt>true</tt> if data should be stored as text,
    *         <tt>false</tt> if data can only be stored as binary (i.e. not Meta Data).
    */
   private static boolean useTextMode(URL url)
   {
      String[] parts = com.syrorio.rt.util.AgoURLHelper.splitWebbaseURL(url);
      String path = parts[2];
      // Objects under the media path are written binary unless ENFORCE_FORMAT is set.
      return !StringMisc.startsWithIgnoreCase(path, AGC.getMediaPath());
   }

   ////////////////////////////////////////////////////////////////////////////
   //// Methods for package DesObject into MetaData, XML, or other storage ////
   ////////////////////////////////////////////////////////////////////////////

   /**
    * Packs the object referenced by the given URL, together with all of
    * its parts, into MetaData.
    *
    * @param url URL for this type of resource.
    * @param flags bitmask of various flags to control the packaging
    *
    * @return MetaData packaged from the resource referenced by the given URL.
    */
   public static MetaData pack(URL url, int flags)
      throws Exception
   {
      MetaData firstChild = new MetaData();
      // The main part is read first because its content type is needed to build DesObjectInfo.
      String firstContentType = getObject(firstChild, url);
      return pack(url, firstChild, firstContentType, flags);
   }

   /**
    * Packs the object whose main part has already been read into
    * firstChild with the given content type.  Returns a complete MetaData object.
    */
   protected static MetaData pack(URL url, MetaData firstChild, String firstContentType, int flags)
      throws Exception
   {
      DesObjectInfo info = new DesObjectInfo(url, firstContentType, true);
      info.setDesignMeta(firstChild.getFirstChild());
      int partsCount = info.getPartsCount();
      AgoURLHelper.getWebbaseURL(url);

      boolean skipClassFile = ( flags & SKIP_CLASS_FILE ) != 0;

      MetaData m = createMeta(info.getType(), info.getSubtype(),
                              info.getName(), info.getPackage());
      MetaData child;

      // Add first part.
      addMetaNode(m, firstChild, info.getPart(0), flags);

      for (int i = 1; i < partsCount; i++)
      {
         DesObjectInfoPart part = info.getPart(i);

         if (skipClassFile && part.getKind().equals("ClassFile"))
            continue;

         URL partURL = part.getURL();
         // Extract the content from the given URL.
         try
         {
            child = new MetaData();
            Object o = getObject(child, partURL);
            // getObject returns the content type; a part with no content type is silently left
            // out.
            if (o != null)
            {
               addMetaNode(m, child, part, flags);
            }
         }
         catch ( AgoSystemException ex )
         {
             // A part that does not exist (404) is skipped; any other status aborts the pack.
             if ( ex.getStatus() != 404 )
                throw ex;
         }
      }

     return m;

  }

   /**
    * Packs the object specified by the url into the given file.
    * @param fromURL the url of the object to be packed.
    * @param toFile is the file to which the meta-data is written.
    * @param flags bitmask of various flags to control the packaging
    */
   public static void pack(URL fromURL, File toFile, int flags)
      throws Exception
   {
      MetaData m;
      int streamerFlags = 0;
      MetaData firstChild = new MetaData();
      String firstContentType = getObject(firstChild, fromURL);

      boolean mustBeMetaData = ( flags & ENFORCE_METADATA ) != 0;
      // Fast path: a plain-bytes object with no associated parts, whose served content type equals
      // the one expected from its extension, is written as raw bytes. In that case the format
      // flags and CHANGE_EXTENSION have no effect.
      if (!mustBeMetaData && firstChild.getObjectValue(META_BYTES) != null)
      {
         URL associatedURLs[] = DesObjectInfoHelper.getAssociatedURLs(fromURL, firstContentType);
         if (associatedURLs == null || associatedURLs.length == 0)
         {
            String expectedContentType = getExpectedContentType(fromURL);
            if (firstContentType != null && firstContentType.equals(expectedContentType))
            {
               byte[] bytes = (byte[])firstChild.getObjectValue(META_BYTES);
               writeBytes(toFile, bytes);
               return;
            }
         }
      }
      m = pack(fromURL, firstChild, firstContentType, flags);

      boolean enforceFormat = ( flags & ENFORCE_FORMAT ) != 0;
      boolean xmlFormat = ( flags & XML_FORMAT ) != 0;
      boolean textFormat = ( flags & TEXT_FORMAT ) != 0;

      // by default everything is written binary
      if ( xmlFormat )
      {
         // XML_FORMAT takes precedence when both format flags are set.
         if (enforceFormat || useTextMode(fromURL))
            streamerFlags |= 0x40000;
      }
      else
      {
         if ( textFormat )
         {
            if (enforceFormat || useTextMode(fromURL))
               streamerFlags |= 0x30000;
         }
      }

      String filename = toFile.toString();
      boolean changeExtension = ( flags & CHANGE_EXTENSION ) != 0;
      if ( changeExtension )
      {
         // The suffix is appended to the whole name: "a.feml" becomes "a.feml.meta".
         filename += METADATA_EXTENSION;
      }
      // write the meta data to the disk file
      MetaDataStreamer.toFile(m, filename, null, streamerFlags);
   }

   /**
    * Stores the given part at destURL, creating the missing package
    * directories and retrying once if the first attempt fails with 404.
    */
   private static void putExtractedPart(MetaData child, URL destURL)
      throws Exception
   {
      try
      {
         tryPutExtractedPart(child, destURL);
         return;
      }
      catch (Exception e)
      {
         int status = AgoSystemException.getStatus(e);
         // Only a 404 leads to creating directories; any other failure is rethrown.
         if (status != 404)
            throw e;
      }

      // do the optimistic thing and create the directory,
      // then try again for the one time
      String[] parts = AgoURLHelper.splitWebbaseURL(destURL);
      StringTokenizer tok = new StringTokenizer(parts[2],"/");
      // The first directory spans the first two path segments. For parts[2] "a/b/c/f.gif" in
      // webbase "sales", the loop creates "/sales/a/b/" and then "/sales/a/b/c/", and the file
      // name token is consumed without being created. With fewer than three segments, nextToken
      // throws NoSuchElementException.
      URL dir = new URL(destURL, "/" + parts[1] + "/" + tok.nextToken() + "/" + tok.nextToken() + "/");

      do
      {
         MetaData meta = new MetaData();
         MetaDataStreamer.toURL(meta, dir, null, 0,
                             "com.syrorio.srv.ambry.ResourceClass.Directory",
                             "text/x-silver-package", null, false);
         dir = new URL(dir, tok.nextToken() + "/");
      } while ( tok.hasMoreTokens() );

      // There is only one retry; a second failure propagates.
      tryPutExtractedPart(child, destURL);
   }

   /**
    * Uploads the part's bytes, or its meta-data child, to destURL.
    */
   private static void tryPutExtractedPart(MetaData child, URL destURL)
      throws Exception
   {
      String contentType = child.getStringValue("Content-Type");
      byte[] bytes = (byte[])child.getObjectValue(META_BYTES);
      // Raw parts are uploaded with their stored content type, and meta-data parts are streamed
      // from their first child.
      if (bytes != null)
      {
         AgoUpload.put(destURL, new ByteBufferInputStream(bytes), contentType);
      }
      else
      {
         MetaData data = child.getFirstChild();
         MetaDataStreamer.toURL(data, destURL, null, 0, null, contentType, null, false);
      }
   }

   ///////////////////////////////////////////////////////////////////
   //// Methods for unpackaging DesObject from MetaData or XML etc ////
   ///////////////////////////////////////////////////////////////////

   /**
    * Unpacks the meta-data stored in the given <tt>file</tt> and
    * creates the resource and all of its corresponding parts at the
    * <tt>url</tt> for this new primary object.
    * @param fromFile the file containing the meta-data to be unpacked.
    * @param toURL the URL within the webbase where the new objects will be stored.
    */
   public static void unpack(File fromFile, URL toURL)
      throws Exception
   {
      MetaData m = null;
      try
      {
         m = MetaDataParser.fromFile(fromFile.getPath(), null, null, true);
      }
      catch ( AgoException e )
      {
         // A parse error is tolerated only for .html, .xml and .htm names (case-sensitive), which
         // are then copied as plain files. Any AgoException without a SAX parent also falls
         // through to the plain copy.
         if ( e.getExceptionParent() instanceof SAXException )
         {
            if (!fromFile.getName().endsWith(".html") &&
                !fromFile.getName().endsWith(".xml") &&
                !fromFile.getName().endsWith(".htm"))
               throw e;
         }
      }

      if (m != null)
      {
         unpack(toURL, m);
      }
      else
      {
         String contentType = getExpectedContentType(fromFile.toString());
         if (contentType == null)
            throw new AgoException("Unknown file type: '" + fromFile + "'.");
         String type = DesObjectInfoHelper.getMediaType(contentType);
         URL webbaseURL = AgoURLHelper.getWebbaseURL(toURL);
         String name = fromFile.getName();
         // Only the webbase of toURL is used; the location comes from the media type and the
         // file's own name.
         toURL = DesObjectInfoHelper.getURLFromType(type, webbaseURL, name, null);
         AgoURLHelper.copyToURL(fromFile, toURL, contentType);
      }
   }

   /**
    * Extracts all the parts for the object representing in the given
    * MetaData and stores each part at a location derived from the
    * given URL.
    *
    * @param url URL to indicate the servers, host, and webbase
    *            where the files generated from <code>m</code>
    *            should be saved.
    * @param m MetaData that contains the main object for an existing resource.
    */
   public static void unpack(URL url, MetaData m)
      throws Exception
   {
      // get type info if possible
      String type = m.getStringValue("Type", null);
      // Without a "Type" value, every part goes through extractOld.
      String subtype = m.getStringValue("Subtype", null);

      // First do all the ClassFiles
      unpack(url, m, type, subtype, true);

      // Then do all the other parts.
      unpack(url, m, type, subtype, false);
   }

   /*
    * Extracts either only the class file parts or only the other parts.
    */
   private static void unpack(URL url, MetaData m, String type, String subtype, boolean classParts)
      throws Exception
   {
      MetaData child;
      for (child = m.getFirstChild(); child != null; child = child.getNextMetaData())
      {
         boolean isClassPart = "ClassFile".equals(child.getStringValue(META_PART_KIND));
         // A child is kept only when isClassPart equals classParts.
         if (! (classParts && isClassPart) && ! (! classParts && ! isClassPart) )
            continue;

         if (type != null)
            extractNew(child, url, type, subtype);
         else
            extractOld(child, url);
      }
   }

   /**
    * Writes the given bytes to the given file. If the file already exsits, its
    * content will be deleted and replaced with the bytes.
    * @param toFile the file to write to
    * @param bytes the bytes to write to the file
    */
   private static void writeBytes(File toFile, byte[] bytes) throws Exception
   {
      OutputStream out = null;
      try
      {
         // An existing file is truncated. The stream is closed even if the write fails, and no
         // parent directories are created.
         out = new BufferedOutputStream(new FileOutputStream(toFile));
         out.write(bytes);
      }
      finally
      {
         if (out != null)
            out.close();
      }
   }
}
