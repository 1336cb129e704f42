/*
 * Imports local files into a web base and checks dotted package names and relative URLs.
 * uploadMediaObject is the public entry point: it can check the file first, then
 * doUploadMediaObject chooses between the jar path and the plain media path. It asks the upload
 * callback before overwriting, imports or copies the file, and gathers jar and EJB validation
 * errors into one vector for that callback. It reports progress through the message display.
 * createPackage and validatePackage split a package name on dots the same way, but only
 * validatePackage checks the pieces.
 */
package com.syrorio.des.impl.misc;

import com.syrorio.des.impl.bean.BeanImporter;
import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBBeans;
import com.syrorio.des.impl.ejbintrospect.EJBDeploymentDesc;
import com.syrorio.des.impl.ejbintrospect.EJBImplObject;
import com.syrorio.des.impl.ejbintrospect.EJBJarDesc;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.des.impl.ejbvalidator.EJBValidator;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.rts.rtsutil.PvIdentifierManager;
import com.syrorio.rts.rtsutil.URLLocs;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.resourceloader.JarInfo;
import com.syrorio.shr.util.ErrorDesc;
import com.syrorio.shr.util.PackageHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This helper class is for des helper methods.
 */
public class DesHelper {

  /**
   * Rejects, in this order, a missing path, a directory, and anything else that is not a regular
   * file, each with its own message naming the path.
   */
  private static void checkUploadSource(File source) throws AgoException {
    if (!source.exists())
      throw new AgoException(Resources.getIC().buildMessage(Resources.ERR_IMPORT_SOURCE_NONEXISTENT, source.toString(), null));
    if (source.isDirectory())
      throw new AgoException(Resources.getIC().buildMessage(Resources.ERR_UPLOAD_ITEM_IS_DIRECTORY, source.toString(), null));
    if (!source.isFile())
      throw new AgoException(Resources.getIC().buildMessage(Resources.ERR_UPLOAD_ITEM_NOT_NORMAL_FILE, source.toString(), null));
  }
  
  /**
   * Creates one package per dotted piece, each nested under the one before, starting at baseURL;
   * for example "a.b" creates baseURL/a/ and then baseURL/a/b/. The pieces are not validated here.
   */
  public static void createPackage(String packageName, URL baseURL) throws Exception {
    Vector pathPieces = new Vector();
    int count, pos;

    String destName = packageName;
    String dir = "";
    while (true) {
      pos = destName.indexOf('.');
      if (pos < 0) {
        break;
      }
      dir = destName.substring(0, pos);
      pathPieces.addElement(dir);
      destName = destName.substring(pos + 1);
    }
    // An empty name, or one ending in a dot, leaves an empty remainder, which is not added as a
    // piece.
    if (!("".equals(destName)))
      pathPieces.addElement(destName);
    URL destURL = baseURL;
    count = pathPieces.size();
    for (int i = 0; i < count; i++) {
      // The trailing slash makes each piece a directory, so the next relative resolve lands inside
      // it instead of replacing the last segment.
      destURL = AGC.buildRelativeUrl(destURL, ((String)pathPieces.elementAt(i)) + "/");
      PackageHelper.createPackage(destURL);
    }
  }
  
  private static void doUploadMediaObject(File sourceFile,
                                          String sourceDirectory,
                                          String sourceName,
                                          WebBase webbase,
                                          AgiMessageDisplay disp,
                                          PviDesObjectUploadSupport upload, boolean treatAsJar) throws Exception {

    boolean isJar = false;
    boolean isZip = false;
    boolean isEJB = false;
    boolean overwrite = false;
    boolean ejbError = false;
    String contentType = null;
    Jar ejbJar = null;
    JarInfo jarInfo = null;
    Vector errors = new Vector();
    Vector validationErrors = new Vector();

    URL destURL = null;
    String msg = null;
    
    String destName = StringMisc.removeBadCharacters(sourceName, "$-.+!*\'(),");

    URL webbaseURL = webbase.getURL();
    URL serverURL = AgoURLHelper.getServerURL(webbaseURL);

    // The extension test ignores case, so "lib.JAR" counts as a jar; isZip is only tested for
    // non-jars, so a name matches at most one of the two.
    isJar = sourceName.toUpperCase().endsWith(".JAR");
    isZip = isJar ? false : sourceName.toUpperCase().endsWith(".ZIP");

    // A .jar or .zip extension forces the jar path even when the caller passed false.
    treatAsJar = treatAsJar || isJar || isZip;

    if (treatAsJar) {
      contentType = "application/x-silver-imported-jar";
      destURL = JarHelper.getJarMetaLocation(serverURL, webbase.getName(), destName);
    }
    else {
      int i = sourceName.lastIndexOf('.');
      // The extension keeps its dot, so "logo.gif" passes ".gif"; a name with no dot passes an
      // empty string.
      contentType = AgoURLHelper.getContentTypeFromExtension((i >= 0) ? sourceName.substring(i) : "");
      String dest = URLLocs.OBJECTS_REL_PATH + getCategory(contentType) + "/" + destName;
      destURL = AGC.buildRelativeUrl(webbase.getURL(), dest);
    }

    ElementName el = new ElementName(destURL);
    String adminType = el.getAdmElementType();
    // A URL with no admin type, or a JAR element that did not come from a .jar file, is described
    // as a general element; otherwise the admin type's own description is used.
    String description = ((adminType == null) || (("JAR".equals(adminType)) && (!isJar))) ? Resources.getIC().getString(Resources.GENERAL_ELEMENT) : ElementNameHelper.admTypeToDescription(adminType);

    int msgID;

    // When the destination exists, the callback decides; a false answer returns before any status
    // message, copy or import.
    if (AgoURLHelper.exists(destURL)) {
      overwrite = upload.objectExists(destName, description);
      if (!overwrite) return;
    }
    
    msgID = (isJar) ? 11 : 14;
    msg = Resources.getIC().buildMessage(msgID, sourceFile.toString(), null);
    disp.displayStatus(msg);

    boolean jarProcessingError = false;

    if (treatAsJar) {
      // Jar.fromFile appends problems to errors; only entries that errorDescListHasErrors counts
      // stop the import and the EJB checks.
      ejbJar = Jar.fromFile(sourceFile.toString(), webbaseURL, null, errors);
      MetaData ejbJarMeta = ejbJar.getMetaData();

      jarProcessingError = errorDescListHasErrors(errors);
      if (!jarProcessingError) {
        EJBDeploymentDesc ejbDeploymentDesc = ejbJar.getDeploymentDesc();

        // Only a real .jar with a deployment descriptor is treated as an EJB jar; a zip with one
        // is imported as a plain jar.
        if (ejbDeploymentDesc != null && isJar) {
          contentType = ContentType.setSubtype(contentType,"EJBJar");
          
          ejbJarMeta.setValue("IsEJBJar", true); 
          isEJB = true;
        }
        // Progress goes to disp only for .jar files; zips and forced jars import without it.
        jarInfo = BeanImporter.importJar(sourceFile.getPath(), destURL, ejbJarMeta, 
                                         true, overwrite, isJar,
                                         (isJar) ? disp: null);

        if (isEJB) {
          Enumeration beansEnum = null;
          // next check beans found in jar
          EJBJarDesc ejbJarDesc = ejbDeploymentDesc.getJarDesc();
          // If the jar descriptor is null, beansEnum stays null, so no bean is validated and no
          // error is added.
          if (ejbJarDesc != null) {
            EJBBeans ejbBeans = ejbJarDesc.getEJBBeans();
            if (ejbBeans != null)
              beansEnum = ejbBeans.getEJBBeans();
            else {
              errors.addElement(new ErrorDesc(ErrorDesc.ED_LEVEL_NON_FATAL,
                                              Resources.getIC().getString(Resources.ERR_NO_EJBS),
                                              StringMisc.toStringArray(sourceFile.toString())));
              ejbError = true;
            }
          }
          // Each bean that fails validation adds three entries in a row: its name, its
          // implementation package name or null, and its error enumeration. The callback therefore
          // reads the vector in triples.
          while ((beansEnum != null) && (beansEnum.hasMoreElements())) {
            EJBBean bean = (EJBBean)beansEnum.nextElement();
            Enumeration errEnum = EJBValidator.validate(ejbJar,
                                                        bean, EJBValidator.ERROR_MAX_UNLIMITED,
                                                        EJBValidator.ERROR_MAX_UNLIMITED,
                                                        EJBValidator.ERROR_MAX_UNLIMITED, 
                                                        EJBValidator.ERROR_MAX_UNLIMITED);
            if (errEnum.hasMoreElements()) {
              validationErrors.addElement(bean.getName());
              EJBImplObject impl = bean.getImplObject();
              if (impl != null)
                validationErrors.addElement(impl.getPackageName());
              else
                validationErrors.addElement(null);
              validationErrors.addElement(errEnum);
              // A bean with validation errors only sets ejbError when getNumErrors(12) is nonzero.
              if (EJBValidator.getNumErrors(12) > 0)
                ejbError = true;
            }
          }
        }
      }
      // For a .jar, any entries in errors, including the non-fatal no-EJBs entry, are put in front
      // as one more triple: a heading, an empty string and the error enumeration.
      if ((errors.size() > 0) && isJar) { // errors processing the jar => errors importing the jar
        validationErrors.insertElementAt(Resources.getIC().getString(Resources.STR_JAR_ERRORS), 0);
        validationErrors.insertElementAt("", 1);
        validationErrors.insertElementAt(errors.elements(), 2);
      }
      // The callback is only told about errors when at least one triple was added; a zip's
      // processing errors alone add none.
      if (validationErrors.size() > 0) 
        upload.errorsDetected(validationErrors, destName,  description);
    } else {
      // A non-jar file is copied directly, with the content type taken from its extension.
      AgoURLHelper.copyToURL(sourceFile, destURL, contentType);
    }

    // A jar-processing error takes priority, then the EJB case by whether ejbError was set, then
    // .jar versus any other file.
    if (jarProcessingError)
      msgID = 6;
    else if (isEJB)
      msgID = ejbError ? 5 : 12;
    else
      msgID = (isJar) ? 13 : 15;
    msg = Resources.getIC().buildMessage(msgID, destName, null);
    disp.displayStatus(msg);
  }

  /**
   * Returns true at the first entry whose level is 4 or 8. A null or empty list, or one holding
   * only other levels, gives false. Each element is cast to ErrorDesc.
   */
  public static boolean errorDescListHasErrors(List errorDescList) {
    if (Misc.isEmpty(errorDescList)) return false;

    for (Iterator iter = errorDescList.iterator(); iter.hasNext(); ) {
      ErrorDesc desc = (ErrorDesc) iter.next();
      int level = desc.getLevel();
      if (4 == level || 8 == level) {
        return true;
      }
    }
    return false;
  }

  /**
   * Maps the media type for a content type to a folder name by exact match; any other type goes to
   * General.
   */
  private static String getCategory(String contentType) {
    String type = DesObjectInfoHelper.getMediaType(contentType);
    if (type.equals("Image"))
      return "Images";
    if (type.equals("Sound"))
      return "Sounds";
    if (type.equals("JAR"))
      return "Jars";
    return "General";
  }

  public static void uploadMediaObject(String sourceDirectory,
                                       String sourceName,
                                       WebBase webbase,
                                       AgiMessageDisplay disp,
                                       PviDesObjectUploadSupport upload, boolean treatAsJar, boolean checkSource) throws Exception {
    // With checkSource false, the file checks are skipped and any problem surfaces during the copy
    // or import.
    File sourceFile = new File(sourceDirectory, sourceName);
    if (checkSource)
      checkUploadSource(sourceFile);
    doUploadMediaObject(sourceFile, sourceDirectory, sourceName, webbase, disp, upload, treatAsJar);
  }

  /**
   * Uses the same dot split as createPackage but checks each piece. A remainder starting with a
   * dot, from a leading or doubled dot, throws the consecutive-dots error. A piece that fails the
   * identifier check throws the invalid-package error naming that piece. For "com.x" the pieces
   * are "com" and then "x".
   */
  public static void validatePackage(String packageName, URL baseURL) throws Exception {
    Vector pathPieces = new Vector();
    int pos;

    String destName = packageName;
    String dir = "";
    while (true) {
      pos = destName.indexOf('.');
      if (pos < 0) {
        break;
      }
      if (pos == 0) {
        throw new AgoException(Resources.getString(Resources.ERROR_CONSECUTIVE_DOTS));
      }
      else {
        dir = destName.substring(0, pos);
        // A result of zero means valid; any other value rejects the piece.
        if (PvIdentifierManager.isValidJavaIdentifier(dir) != 0) {
          throw new AgoException(Resources.getIC().buildMessage(Resources.ERROR_INVALID_PACKAGE, packageName, dir));
        }
      }
      destName = destName.substring(pos + 1);
    } // end while(true)
    // A trailing dot or an empty name leaves an empty remainder, which is accepted without a
    // check.
    if (!("".equals(destName))                    &&
        PvIdentifierManager.isValidJavaIdentifier(destName) != 0) {
        throw new AgoException(Resources.getIC().buildMessage(Resources.ERROR_INVALID_PACKAGE, packageName, destName));
      }
  }
  
  public static void validateRelativeUrl(URL baseUrl, String relativeUrl, boolean checkIfExists) throws Exception {
    URL url = null;
    boolean isRelative = false;
    // Here a parse failure is the expected case, because MalformedURLException is what marks the
    // string as relative.
    try {
      url = new URL(relativeUrl);
    } catch (MalformedURLException mue) {
      isRelative = true;
    }
    if (!isRelative)
      throw new AgoException(Resources.getIC().buildMessage(Resources.ERR_URL_NOT_RELATIVE, relativeUrl, null));
    try {
      url = AgoURLHelper.buildUrlWithRelative(baseUrl, relativeUrl);
    } catch (MalformedURLException mue) {
      throw new AgoException(Resources.getIC().buildMessage(Resources.ERR_RELATIVE_URL_INVALID, relativeUrl, null));
    }
    if (checkIfExists && (!AgoURLHelper.exists(url)))
      throw new AgoException(Resources.getIC().buildMessage(Resources.ERR_URL_DOES_NOT_EXIST, relativeUrl, null));
  }

} // end class DesHelper
