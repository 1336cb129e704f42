package com.syrorio.des.impl.deploy;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * This class contains the actual strings that you will see when you call
 * JSPJarResources.getString([int]) where [int] is a constant referencing the
 * message of interest.  The actual string used is returned from the static
 * getString(int) method.
 */
public class JSPJarResources
{
   // Resource comstants
   public static final int ERR_JSP_DEPLOY_INPUT_DATA_NO_URLS      =  0;
   /**
    * Each constant is an id passed to getString; the values run from 0 to 17 with no gaps.
    */
   public static final int BUILD_JSP_JAR_USAGE                    =  1;
   public static final int BUILD_JSP_JAR_DESCRIPTION              =  2;
   public static final int ERR_NO_ROOTDIR                         =  3;
   public static final int ERR_DEPLOYING_JAR                      =  4;
   public static final int JSP_JAR_CREATED                        =  5;
   public static final int ERR_NO_JSP_FILENAME                    =  6;
   public static final int DEPLOY_JSP_DESCRIPTION                 =  7;
   public static final int DEPLOY_JSP_USAGE                       =  8;
   public static final int ERR_JSP_JAR_FILE_REQ                   =  9;
   public static final int STR_UPLOADING_JSP_JAR                  = 10;
   public static final int ERR_JSP_JAR_ALREADY_EXISTS             = 11;
   public static final int STR_JSP_JAR_ALREADY_EXISTS_OVERWRITING = 12;
   public static final int BUILD_WAR_DESC                         = 13;
   public static final int BUILD_WAR_USAGE                        = 14;
   public static final int ERR_CREATING_ERROR_LOG                 = 15;
   public static final int ERR_NO_URLS_OR_PLAN                    = 16;
   public static final int ERR_INVALID_PROJ_DIR                   = 17;

   /**
    * Created on the first getIC call and reused by every later call.
    */
   private static AgoRsrcMgr m_IC = null;

   public static synchronized AgoRsrcMgr getIC()
   {
      if ( m_IC == null )
      {
         // Strings are looked up under this package path and bundle name.
         m_IC = new AgoRsrcMgr( "com/syrorio/des/impl/deploy/", "JSPJarResources%1.123" );
      }
      return m_IC;
   }

   /**
    * Returns the text for one of the id constants above, via the shared manager from getIC.
    */
   public static String getString( int id )
   {
      return getIC().getString( id );
   }

}
