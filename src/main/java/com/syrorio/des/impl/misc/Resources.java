/*
 * Maps named integer ids to strings through one shared AgoRsrcMgr that is built lazily. A caller
 * passes one of the constants to getString, which calls getIC and asks the returned manager for
 * that id. getIC builds the manager on the first call and returns the stored one on every later
 * call, so all lookups in the program go through the same instance. The constants run from 0 to
 * 156 with no gaps and no repeats. Only the number reaches the manager; the constant's name plays
 * no part in the lookup.
 */
package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.AgoRsrcMgr;

public
class
	Resources
	{
	/**
	 * Each id is a public static final int with a constant initializer, so Java copies its value
	 * into every class that uses it at compile time. Changing a number here does not reach those
	 * callers until they are recompiled.
	 */
	public final static int STR_USAGE                              =    0;
	public final static int ERR_IMPORT_SOURCE_NONEXISTENT          =    1;
	public final static int ERR_ENV_VAR_NOT_SET                    =    2;
	public final static int ERR_NO_EJBS                            =    3;
	public final static int STR_JAR_ERRORS                         =    4;
	public final static int STR_EJB_JAR_UPLOAD_ERROR               =    5;
	public final static int STR_JAR_UPLOAD_ERROR                   =    6;
	public final static int STR_OPTIONS                            =    7;
	public final static int STR_HELP_OPTIONS                       =    8;
	public final static int STR_DEPLOYING_EJB                      =    9;
	public final static int STR_VALIDATING_EJB                     =   10;
	public final static int STR_UPLOADING_JAR                      =   11;
	public final static int STR_EJB_JAR_UPLOAD_SUCCESS             =   12;
	public final static int STR_JAR_SUCCESS                        =   13;
	public final static int STR_UPLOADING_MEDIA_OBJECT             =   14;
	public final static int STR_MEDIA_OBJECT_SUCCESS               =   15;
	public final static int STR_MEDIA_OBJECT_EXISTS                =   16;
	public final static int WARNING_CAPTION                        =   17;
	public final static int WARNING_MANIFEST_WAS_COPIED            =   18;
	public final static int ERR_COULD_NOT_LOAD_CLASS               =   19;
	public final static int ERR_IMPORT                             =   20;
	public final static int ERR_MANIFEST_EMPTY                     =   21;
	public final static int ERR_MANIFEST_EMPTY_SECTION             =   22;
	public final static int ERR_MANIFEST_HEADER                    =   23;
	public final static int ERR_MANIFEST_LINE_NOT_ATTR_VAL         =   24;
	public final static int ERR_MANIFEST_LINE_NO_ATTR              =   25;
	public final static int ERR_MANIFEST_LINE_NO_ATTR_VALUE        =   26;
	public final static int ERR_MANIFEST_SECTION_ILLEGAL_ATTR      =   27;
	public final static int ERR_MANIFEST_SECTION_ILLEGAL_ATTR_VAL  =   28;
	public final static int ERR_MANIFEST_SECTION_ATTR_VAL_NOT_ALLOWED      =   29;
	public final static int ERR_MANIFEST_SECTION_ATTR_MULTIPLE_VALS        =   30;
	public final static int ERR_MANIFEST_MULTIPLE_ENTRIES_FOR_SAME_ITEM    =   31;
	public final static int WARN_MANIFEST_EMPTY_ATTR_NAME          =   32;
	public final static int WARN_MANIFEST_EMPTY_ATTR_VAL           =   33;
	public final static int WARN_MANIFEST_ATTR_NAME_TOO_LONG       =   34;

	/**
	 * Numbering carries on from the group above at 35 rather than restarting, because every group
	 * shares the single id space that getString looks up.
	 */
	public final static int ERROR_ELEMENT_NAME_INVALID_URL                 =   35;
	public final static int ERROR_ELEMENT_NAME_NO_SERVER_SPEC              =   36;
	public final static int ERROR_ELEMENT_NAME_NO_TYPE_INFO                =   37;
	public final static int ERROR_ELEMENT_NAME_UNSUPPORTED_TYPE            =   38;
	public final static int ERROR_ELEMENT_NAME_NO_DB_INFO                  =   39;
	public final static int ERROR_ELEMENT_NAME_NO_NAME_INFO                =   40;
	public final static int ERROR_ELEMENT_NAME_NO_PARENT_INFO              =   41;
	public final static int ERROR_ELEMENT_NAME_INSUFFICIENT_INFO           =   42;
	public final static int ERROR_ELEMENT_NAME_FROM_SHORT_NAME_FAILED      =   43;
	public final static int ERROR_ELEMENT_NAME_FROM_DB_REL_NAME_FAILED     =   44;
	public final static int ERROR_ELEMENT_NAME_FROM_SRV_REL_NAME_FAILED    =   45;
	public final static int ERROR_CONSECUTIVE_DOTS                         =   46;
	public final static int ERROR_INVALID_PACKAGE                          =   47;
	
     /**
      * Spacing and indentation change between groups, but the values stay consecutive: this group
      * takes 48 to 51, straight after ERROR_INVALID_PACKAGE at 47.
      */
     public final static int ERR_NO_ITEMS_IN_METAFILE=                       48;
     public final static int ERR_NO_ITEM_TO_ACT_UPON=                        49;
     public final static int ERR_UNKNOWN_COMMAND=                            50;
     public final static int WARN_CHANGE_OVERWRITE=                          51;

     // JSP COMPILE ERRS
     public final static int JSP_COMPILER_USAGE=                                 52;
     public final static int JSP_COMPILER_DESCRIPTION=                           53;
     public final static int JSP_COMPILER_1_0_USAGE=                             54; 
     public final static int JSP_COMPILER_1_0_DESCRIPTION=                       55;

     // VALIDATE EJB ERRS.
     public final static int VALIDATE_EJB_USAGE=                                 56;
     public final static int VALIDATE_EJB_DESCRIPTION=                           57;
     public final static int ERR_EJB_VAL_JAR_FILE_REQ=                           58;
     public final static int ERR_EJB_VAL_MAX_SPEC_INVALID=                       59;
     public final static int STR_EJB_VAL_DEFAULT_MAX=                            60;
     public final static int STR_EJB_VAL_MAX_NO_LIMIT=                           61;
     public final static int STR_SEPARATOR=                                      62;
     public final static int STR_EJB_VAL_VALIDATING_JAR=                         63;
     public final static int STR_EJB_VAL_NUM_CATASTR_ERRORS=                     64;
     public final static int STR_EJB_VAL_NUM_FATAL_ERRORS=                       65;
     public final static int STR_EJB_VAL_NUM_NON_FATAL_ERRORS=                   66;
     public final static int STR_EJB_VAL_NUM_WARNINGS=                           67;
     public final static int ERR_EJB_VAL_NOT_EJB_JAR=                            68;
     public final static int STR_EJB_VAL_VALIDATING_BEAN=                        69;
     public final static int STR_STATUS=                                         70;
     public final static int STR_EJB_VAL_SUCCESS=                                71;
     public final static int ERR_EJB_VAL_ERROR=                                  72;

     // JSP COMPILE ERRS
     public final static int ERR_INVALID_FILE_EXT=                               73;
     public final static int ERR_MISSING_FILENAME=                               74;
     public final static int ERR_ILLEGAL_PACKAGE_NAME=                           75;
     public final static int ERR_ILLEGAL_DIRECTIVE=                              76;
     public final static int ERR_UNMATCHED_ENDING_TAG=                           77;
     public final static int ERR_UNRECOGNIZED_JSP_TAG=                           78;
     public final static int ERR_ILLEGAL_PARAM_TAG=                              79;
     public final static int ERR_ILLEGAL_PARAMS_TAG=                             80;
     public final static int ERR_ILLEGAL_FALLBACK_TAG=                           81;
     public final static int ERR_UNMATCHED_QUOTES=                               82;
     public final static int ERR_UNMATCHED_EXPR_TAG=                             83;
     public final static int ERR_UNMATCHED_USEBEAN_ACTION_TAG=                   84;
     public final static int ERR_UNMATCHED_PLUGIN_ACTION_TAG=                    85;
     public final static int ERR_UNMATCHED_PARAMS_ACTION_TAG=                    86;
     public final static int ERR_UNMATCHED_FALLBACK_ACTION_TAG=                  87;
    public final static int ERR_NO_HTML_ELEMENT=                                 88;
    public final static int ERR_TAGLIB_NOT_SUPPORTED=                            89;
    public final static int WARNING_REQUIRE_WHITESPACE=                          90;
    public final static int WARNING_NO_APP_ROOT=                                 91;
    public final static int ERR_ILLEGAL_REQUEST_TIME_ATTRIBUTE=                  92;
    public final static int ERR_UNTERMINATED_REQUEST_TIME_ATTRIBUTE=             93;
     public final static int JSP_COMPILE_FAILED=                                  94;



    /**
     * Values are assigned by hand, so the compiler does not catch two names given the same number.
     * If a number were repeated, both names would fetch the same text.
     */
    public final static int BUILD_WAR_DESC=                         95;
     public final static int BUILD_WAR_USAGE=                         96;
          public final static int ERR_CREATING_ERROR_LOG=                    97;
     public final static int ERR_DEPLOYING_JAR=                       98;

     public final static int JSP_JAR_CREATED=                         99;
    /**
     * ERR_NO_SERVER_OR_DATABASE has its own id, 102. Nothing in this class builds it from 100 and
     * 101, so each of the three ids is looked up on its own.
     */
    public final static int ERR_NO_SERVER=                           100;
    public final static int ERR_NO_DATABASE =                        101;
    public final static int ERR_NO_SERVER_OR_DATABASE =              102;
    public final static int ERR_FILE_NOT_FOUND =                     103;
    public final static int ERR_PROCESSING_FILE =                    104;
    public final static int WARN_DOES_NOT_EXIST =                    105;

    public final static int STR_DONE=                                106;
    public final static int STR_DOWNLOADING=                         107;

    public final static int ERR_NO_XML_INPUT=                        108;

    public final static int SERVER                            =       109;
    public final static int DATABASE                          =       110;

    /**
     * Plural and singular forms sit in separate ranges, 111 to 122 here and 123 to 132 below, so
     * each form is looked up by its own id.
     */
    public final static int OBJECTS                           =       111;
    public final static int FORMS                             =       112;
    public final static int IMAGES                            =       113;
    public final static int GENERAL                           =       114;
    public final static int JARS                              =       115;
    public final static int MEDIA                             =       116;
    public final static int PACKAGE                           =       117;
    public final static int PAGES                             =       118;
    public final static int SOUNDS                            =       119;
    public final static int TABLES                            =       120;
    public final static int VIEWS                             =       121;
    public final static int DIRECTORY                         =       122;

    public final static int OBJECT                            =       123;
    public final static int FORM                              =       124;
    public final static int GENERAL_ELEMENT                   =       125;
    public final static int IMAGE                             =       126;
    public final static int JAR                               =       127;
    public final static int PAGE                              =       128;
    public final static int SERVLET                           =       129;
    public final static int SOUND                             =       130;
    public final static int TABLE                             =       131;
    public final static int VIEW                              =       132;
    
    public final static int ERR_UPLOAD_ITEM_IS_DIRECTORY              =133;
    public final static int ERR_UPLOAD_ITEM_NOT_NORMAL_FILE           =134;
    public final static int ERR_URL_NOT_RELATIVE                      =135;
    public final static int ERR_RELATIVE_URL_INVALID                  =136;
    public final static int ERR_URL_DOES_NOT_EXIST                    =137;
    public final static int ERROR_GET_DB_PLATFORM_LIST                =138;
    
    /**
     * The _2 entry at 140 is a separate id and not an alias of 139; the two are looked up
     * independently.
     */
    public final static int ERROR_PUBLISH_ITEM_NOT_CHECKED_OUT        =139;
    public final static int ERROR_PUBLISH_ITEM_NOT_CHECKED_OUT_2      =140;

    public final static int STR_ENUMERATING_DB_PLATFORMS              =141;
    public final static int STR_PLATFORM                              =142;
    public final static int STR_ENUMERATING_DRIVER_SETS               =143;
    public final static int STR_SET                                   =144;
    public final static int STR_GETTING_DESCRIPTOR                    =145;
    public final static int STR_DESCRIPTOR                            =146;
    public final static int STR_NO_DESCRIPTOR                         =147;
    
    public final static int ERR_INVALID_COMMAND                 =       148;
    public final static int ERR_UNABLE_TO_OVERWRITE_JAR         =       149;
    public final static int ERR_WRONG_NUMBER_OF_ARGS            =       150;
    public final static int ERR_JAR_NOT_FOUND                   =       151;

    // Ear const...
    public final static int VALIDATE_EAR_USAGE                 =        152;
    public final static int VALIDATE_EAR_DESCRIPTION           =        153;
    public final static int ERR_VAL_EAR_FILE_REQ               =        154;
    public final static int ERR_VAL_EAR_FILE_NOT_FOUND         =        155;
    /**
     * At 156 this is the highest id, so a newly appended constant would take 157. Inserting a
     * value mid-sequence would mean renumbering every later constant.
     */
    public final static int ERR_VAL_EAR_EXTENSION_REQ          =        156;

    /**
     * Holds the one manager that every lookup shares. It starts as null, is set only inside getIC,
     * and nothing here clears it, so once built it lasts as long as the class does.
     */
    private static AgoRsrcMgr m_IC;

   /**
    * Get the associated Internationalized Resource Container.
    *
    * <p><b>Usage:</b>
    *
    * <pre><blockquote><code>String rsrc = Resources.getIC().getString(Resources.WARNING_CAPTION);</code></blockquote></pre>
    */
    public static synchronized
    AgoRsrcMgr
    getIC()
        {
        // The null check and the assignment run under the class lock that a synchronized static
        // method holds. Two threads calling at the same time therefore cannot each build a
        // manager: the first caller creates it and later callers get the stored one.
        if(m_IC == null)
            m_IC = new AgoRsrcMgr("com/syrorio/des/impl/misc/", "Resources%1.123");
        return m_IC;
        }

    /**
    * Shortcut for getting a string from the IC.
    *
    * <p><b>Usage:</b>
    *
    * <pre><blockquote><code>Resources.getString(Resources.STR_USAGE);</code></blockquote></pre>
    */
    public static
    String
    getString(int id)
        {
        // This method is not synchronized itself, but it reaches the manager only through getIC.
        // The first getString call therefore also triggers the lazy creation. The id is passed on
        // unchanged, so any int, including one outside 0 to 156, reaches the manager as is.
        return Resources.getIC().getString(id);
        }

	}
