package com.syrorio.rt.util;

/**
 * Provides Content-Type specific functionality.
 *
 */
public class ContentType {

  /** MIME type for dynamic html. */
  public static final String STR_AG_META = "text/x-silver-meta";
  /** MIME type for html. */
  public static final String STR_TEXT_HTML = "text/html";
  /** MIME type for dynamic html. */
  public static final String STR_DYNAMIC_HTML = "text/x-silver-meta";
  /** MIME type for a package. */
  public static final String STR_AG_PACKAGE = "text/x-silver-package";
  /** MIME type for a business object. */
  public static final String STR_AG_APPOBJ = "text/x-silver-appobj";
  /** MIME type for a bean. */
  public static final String STR_AG_BEAN = "application/x-silverstream-bean-meta";
  /** MIME type for a directory. */
  public static final String STR_AG_DIR = "text/x-silver-dir";
  /** MIME type for deployed EJB object. */
  public static final String STR_AG_DEPLOYED_OBJ = "text/x-silver-deployed-obj";
  /** MIME type for deployed EJB JAR Files */
  public static final String STR_AG_DEPLOYED_JAR = "text/x-silver-jar";

  /**
   * Name of the "subtype" parameter of a content type.
   */
  private static final String SUBTYPE_STRING      = "subtype";

  /** MIME type for unknown content type. */
  public static final String STR_UNKNOWN = "content/unknown";

  /** Subtypes of STR_TEXT_HTML **/
  public static final String SUBTYPE_NORMAL_HTML = "Html" ;
  public static final String SUBTYPE_HTML_FOR_DYNAMIC = "HtmlForDynamic" ;
  public static final String SUBTYPE_FRAMESET = "Frameset" ;

  /** Subtypes of STR_AG_META **/
  public static final String SUBTYPE_INTERFACE = "Interface" ;
  public static final String SUBTYPE_IDL = "IDL" ;

  /** Subtypes of STR_AG_DEPLOYED_JAR **/
  public static final String SUBTYPE_EJB_JAR = "EJBJar" ;
  public static final String SUBTYPE_EJB_DEPLOYMENT_JAR = "EJBDeploymentJar" ;
  public static final String SUBTYPE_EJB_DEPL_PLAN = "EJBDeploymentPlan" ;
  public static final String SUBTYPE_EJB_DEPLOYED_OBJ = "EJBDeployedObject" ;
  public static final String SUBTYPE_EJB_REMOTE_JAR = "EJBRemoteJar" ;
  public static final String SUBTYPE_JSP_JAR = "JSPJar" ;

// Application archive subtypes.
  public static final String SUBTYPE_WAR = "WAR" ;
  public static final String SUBTYPE_EAR = "EAR" ;
  public static final String SUBTYPE_CAR = "CAR" ;
  public static final String SUBTYPE_RAR = "RAR" ;
  public static final String SUBTYPE_EAR_DIRECTORY = "EARDirectory" ;

  /** Get the basic Content-Type without modifications. */
  public static String getBasicType (String contentType) {
    // A null input returns null. Everything from the first ';' on is dropped:
    // "text/html;subtype=Html" becomes "text/html". Whitespace before the ';' is kept.
    String basicType = contentType ;
    if (null != contentType) {
      int semicPos = basicType.indexOf(";");
      if (semicPos != -1) {
        // need to strip basic type from possible subtype.
        basicType = basicType.substring(0, semicPos);
      }
    }
    return basicType ;
  }

  /**
   * Set a subtype on a contenttype.
   */
  public static String setSubtype (String contentType, String subtype) {
    // Appends without checking for an existing subtype: ("text/html", "Frameset") gives
    // "text/html;subtype=Frameset". If either argument is null, contentType is returned unchanged.
    String returnValue = contentType;

    if (contentType != null && subtype != null)
      returnValue = contentType + ";subtype=" + subtype;

    return returnValue;
  }

  /**
   * Takes a content type and finds its subtype.
   */
  public static String getSubtype (String contentType) {
    String returnValue = null;
    if (contentType != null) {
      // A case-sensitive search for the first "subtype" anywhere in the string, not only in the
      // parameters. The name must be followed directly by '=', because the code skips name length
      // + 1 chars: "text/x-silver-jar;subtype=EJBJar;x=1" gives "EJBJar".
      int index = contentType.indexOf(SUBTYPE_STRING);
      if (index != -1) {
        contentType = contentType.substring(index);
        // Look for ; and cut off anything past it.
        int breakCharPos = contentType.indexOf(";");
        if (breakCharPos != -1) {
          // strip the parameters that follow the subtype.
          returnValue = contentType.substring(0,breakCharPos);
          // return everything leading up to the ; sign.
          // delete the length of the subtype string and the following =
          returnValue = returnValue.substring(SUBTYPE_STRING.length() + 1);
        } // got a subtype without an extraStuff
        else {
          // No ';' follows, so everything after "subtype=" is the subtype.
          returnValue = contentType.substring(SUBTYPE_STRING.length() + 1);
        }
      } // if subtype was found
    } // if contentType was found
    return returnValue;
  }

  /** Is the DataCursor pointing to a directory ? */
  public static boolean isDirectory (DataCursor cursor) {
    // No MetaData is passed, so only the cursor is consulted; a null cursor gives false.
    String contentType = ContentType.getContentType(cursor, null);
    if (null != contentType) {
      contentType = ContentType.getBasicType(contentType) ;
      if ( ContentType.STR_AG_PACKAGE.equals(contentType) ||
           ContentType.STR_AG_DIR.equals(contentType) )
        return true; // yes it is a package or directory.
    }
    return false;
  }

  /**
   * @param cursor copy of the cursor pointing to the current object
   * @return true if the current object is a package
   */
  public static boolean isPackage(DataCursor cursor) {
    return isPackage(cursor, null);
  }

  /**
   * @param cursor copy of the cursor pointing to the current object
   * @param metaData MetaData child for the current object, used when cursor is null
   * @return true if the current object is a package
   */
  public static boolean isPackage(DataCursor cursor,
                                  MetaData metaData)
  {
      boolean isPackage = false;
      // The cursor takes precedence; metaData is read only when the cursor is null.
      String contentType = getContentType(cursor, metaData);
      if (null != contentType)
      {
        contentType = ContentType.getBasicType(contentType);
        if ( ContentType.STR_AG_PACKAGE.equals(contentType) )
        {
          isPackage = true; // yes it is a package.
        }
      }
      return isPackage;
  }

  public static boolean isBusinessObject (DataCursor cursor, MetaData data) {
    boolean retVal = false;

    String contentType = ContentType.getContentType(cursor, data);
    if (null != contentType) {
      contentType = ContentType.getBasicType(contentType);
      if (ContentType.STR_AG_APPOBJ.equals(contentType))
        retVal = true; // yes it is a business object.
    }

    return retVal;
  }

  public static boolean isDeployedEJBJar (DataCursor cursor, MetaData data) {
    String contentType = ContentType.getContentType(cursor, data);
    return isDeployedEJBJar (contentType) ;
  }

  /**
   * Only the subtype is compared, not the base type: any content type ending in
   * ";subtype=EJBDeploymentJar" counts.
   */
  public static boolean isDeployedEJBJar (String contentType) {
    boolean isDeployeeEJBJar = false ;

    if ( null != contentType ) {
      String subtype = getSubtype(contentType);
      if ( null != subtype ) {
        // yes it is a deployee EJB jar file.
        isDeployeeEJBJar = ContentType.SUBTYPE_EJB_DEPLOYMENT_JAR.equals(subtype);
      }
    }
    return isDeployeeEJBJar ;
  }

  /**
   * A non-null cursor wins even when its Content-Type property is null; metaData is then not
   * consulted. A non-String property value throws ClassCastException.
   */
  private static String getContentType(DataCursor cursor,
                                       MetaData metaData) {
    String contentType = null;
    if (null != cursor) {
      contentType = (String) cursor.getProperty("Content-Type");
    } else if (null != metaData) {
      contentType = (String) metaData.getProperty("Content-Type");
    }
    return contentType;
  }
}
