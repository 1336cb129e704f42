/*
 * Maps numeric message identifiers to text through one shared resource manager. The int constants
 * name identifiers from 0 to 316, grouped by name prefix; a caller passes one of them to
 * getString, which fetches the manager from getIC and hands the id to it. getIC builds the manager
 * on first use and keeps it in a static field, so every later lookup in the process reuses that
 * one instance. Callers need no setup call or order, because getString always goes through getIC
 * before touching the manager.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Every member is static, so an instance adds nothing; all lookups share the class-level cache in
 * m_IC no matter where they come from.
 */
public class Resources {
   /**
    * Stays null until the first getIC call and is written only inside getIC, which also holds the
    * only read, so every access happens under the class lock. Nothing sets it back to null, so the
    * first manager built is the one used from then on.
    */
   private static AgoRsrcMgr m_IC;

   /**
    * Each id is a compile-time constant, so the compiler copies its value into calling classes; a
    * changed value reaches a caller only after that caller is recompiled. The number is the only
    * key passed to the manager, so renumbering an id changes which text every caller gets. Values
    * run from 0 upward by one, without gaps or repeats, through 316; the next free value is 317.
    */
   public final static int STR_DONE                     =  0;
   public final static int STR_DOWNLOADING              =  1;
   public final static int WARN_DOES_NOT_EXIST          =  2;
   /**
    * Ids of one command sit next to each other, usually with the usage id directly before the
    * description id, for example BUILD_USAGE 3 and BUILD_DESCRIPTION 4, then the build messages at
    * 5 to 8.
    */
   public final static int BUILD_USAGE                  =  3;
   public final static int BUILD_DESCRIPTION            =  4;
   public final static int STR_BUILD_DONE               =  5;
   public final static int ERR_BUILD_ARGS               =  6;
   public final static int ERR_BUILD_ITEM_NOT_BUILDABLE =  7;
   public final static int ERR_BUILD_INVALID_ITEM_NAME  =  8;
   public final static int ERR_INVALID_ITEM_TYPE        =  9;
   public final static int STR_NOTHING_TO_BUILD         = 10;
   public final static int ERR_INVALID_PATH             = 11;
   /**
    * Each variant, such as STR_ERROR 12 and STR_ERROR_SHORT 13, or the three warning forms 14 to
    * 16, is its own key; nothing in this class picks between variants, the caller passes the one
    * it wants.
    */
   public final static int STR_ERROR                    = 12;
   public final static int STR_ERROR_SHORT              = 13;
   public final static int STR_WARNING                  = 14;
   public final static int STR_WARNING_EX               = 15;
   public final static int STR_WARNING_SHORT            = 16;

   /**
    * Blank lines only group the names; numbering carries on across them, so this group starts at
    * 17, right after STR_WARNING_SHORT 16.
    */
   public final static int REBUILD_JAR_USAGE                = 17;
   public final static int REBUILD_JAR_DESCRIPTION          = 18;
   public final static int ERR_REBUILD_JAR_ARGS             = 19;
   public final static int ERR_REBUILD_JAR_IMPORTED         = 20;
   public final static int ERR_REBUILD_JAR_NONEXISTENT      = 21;
   public final static int STR_JAR_REBUILD_SUCCESS          = 22;

   /**
    * The package creation ids take 23 to 28, the six values after the jar rebuild group ends at
    * 22.
    */
   public final static int CREATE_PACKAGE_USAGE             = 23;
   public final static int CREATE_PACKAGE_DESCRIPTION       = 24;
   public final static int ERR_NO_PACKAGE                   = 25;
   public final static int ERR_MALFORMED_PACKAGE            = 26;
   public final static int ERR_INVALID_PACKAGE_CHARACTERS   = 27;
   public final static int ERR_PACKAGE_CREATE_FAILED        = 28;

   /**
    * Three ids, 29 to 31, separate from the similarly named ERROR_NO_SERVER at 290; the two are
    * different keys and return whatever the manager holds for each.
    */
   public final static int ERR_NO_SERVER                    = 29;
   public final static int ERR_NO_DATABASE                  = 30;
   public final static int ERR_NO_SERVER_OR_DATABASE        = 31;

   /**
    * The import group is the longest unbroken run near the top, 32 through 74, and it also holds
    * the upload and media ids.
    */
   public final static int IMPORT_JAR_EXISTS_NO_OVERWRITE   = 32;
   public final static int IMPORT_CLASS_ONLY                = 33;
   public final static int IMPORT_JARS_ONLY                 = 34;
   public final static int IMPORT_UPLOADING                 = 35;
   public final static int IMPORT_UPLOADED                  = 36;
   public final static int SOURCE_IMPORT_UPLOADED           = 37;
   public final static int SOURCE_IMPORT_UPLOADED_ACTIVE    = 38;
   /**
    * The spacing before the equals sign is uneven in this stretch, but the values still step by
    * exactly one, from 39 through 49.
    */
   public final static int IMPORT_SCHEDULE_REQ             = 39;
   public final static int IMPORT_MAILINFO_REQ             = 40;
   public final static int IMPORT_TABLEINFO_REQ           = 41;
   public final static int IMPORT_DSOINFO_REQ             = 42;
   public final static int IMPORT_SERVLETINFO_REQ         = 43;
   public final static int IMPORT_DATA_TYPE_ERR             = 44;
   public final static int IMPORT_NAME_REQ                  = 45;
   public final static int IMPORT_DSO_ONLY                = 46;
   public final static int IMPORT_PRIMTAB_REQ           = 47;
   public final static int IMPORT_COLUMNS_REQ           = 48;
   public final static int IMPORT_CLASS_REQ          = 49;
   public final static int IMPORT_OVERWRITE                 = 50;
   public final static int IMPORT_CLASS_USAGE               = 51;
   public final static int IMPORT_CLASS_DESCRIPTION         = 52;
   public final static int IMPORT_SOURCE_ONLY               = 53;
   public final static int ERROR_IMPORT_READ_TRUNCATED      = 54;
   public final static int ERROR_IMPORT_CANT_PARSE          = 55;
   public final static int ERROR_IMPORT_CANT_KEEP           = 56;
   public final static int IMPORT_SOURCE_DOWNLOADING_META          = 57;
   public final static int IMPORT_SOURCE_USAGE              = 58;
   public final static int IMPORT_SOURCE_DESCRIPTION        = 59;
   public final static int UPLOAD_USAGE                     = 60;
   public final static int UPLOAD_DESCRIPTION               = 61;
   public final static int STR_UPLOADING_FILE              = 62;
   public final static int ERR_COULD_NOT_LOAD_CLASS           = 63;
   public final static int IMPORT_MEDIA_USAGE               = 64;
   public final static int IMPORT_FILE_REQ                  = 65;
   public final static int IMPORT_MEDIA_DESCRIPTION         = 66;
   public final static int STR_IMPORT_MEDIA_OVERWRITING = 67;
   public final static int STR_IMPORT_ERRORS_DETECTED   = 68;
   public final static int STR_IMPORT_MEDIA_OVERWRITE       = 69;
   public final static int ERR_WILDCARDS_NOT_SUPPORTED      = 70;
   public final static int ERR_IMPORT_SOURCE_NONEXISTENT    = 71;
   public final static int STR_ANALYZING_DIRECTORY          = 72;
   public final static int STR_IMPORT_SOURCE_DIR_NO_FILES   = 73;
   public final static int ERR_UPLOAD_ITEM_NOT_NORMAL_FILE  = 74;

   /**
    * From 75 to 112 the names change from database setup to delete to download without a blank
    * line, yet the values stay consecutive.
    */
   public final static int STR_DATABASE_ADDED       = 75;
   public final static int STR_SYSTEM_TABLES_SEPARATE       = 76;
   public final static int STR_SYSTEM_TABLES_COMBINED       = 77;
   public final static int ERR_NO_CONN_FILE           = 78;
   public final static int ERR_NO_DB_INFO           = 79;
   public final static int ERR_NO_DB_CONN_INFO           = 80;
   public final static int ERR_NO_SYS_INFO           = 81;
   public final static int ERR_NO_SYS_CONN_INFO           = 82;
   /**
    * Main and system variants come in adjacent pairs here, main first: 83 and 84, 85 and 86, up to
    * 89 and 90. The later pair at 314 and 315 puts the system id first, so parity cannot tell a
    * main id from a system id.
    */
   public final static int ERROR_REQUIRED_PROP_NOT_SPECIFIED_MAIN_DB           = 83;
   public final static int ERROR_REQUIRED_PROP_NOT_SPECIFIED_SYSTEM_DB         = 84;
   public final static int ERROR_INVALID_LDS_KEY_MAIN_DB                      = 85;
   public final static int ERROR_INVALID_LDS_KEY_SYSTEM_DB                    = 86;
   public final static int ERROR_DATASOURCE_UNDERSPECIFIED_MAIN_DB            = 87;
   public final static int ERROR_DATASOURCE_UNDERSPECIFIED_SYSTEM_DB          = 88;
   public final static int ERROR_INVALID_PLATFORM_DRIVER_SET_MAIN_DB          = 89;
   public final static int ERROR_INVALID_PLATFORM_DRIVER_SET_SYSTEM_DB        = 90;
   public final static int ADD_DATABASE_USAGE               = 91;
   public final static int ADD_DATABASE_DESCRIPTION         = 92;
   public final static int WARN_DELETE_DOES_NOT_EXIST                = 93;
   public final static int ERR_DIRECTORY_DELETE_NOT_ALLOWED = 94;
   public final static int MSG_TABLE_DELETE_NOT_ALLOWED     = 95;
   public final static int ERR_DELETE_DOES_NOT_EXIST_LONG   = 96;
   public final static int ERR_DELETE_NO_ITEMS= 97;
   public final static int ERR_DELETE_NO_ITEMS_IN_METAFILE= 98;
   public final static int ERR_DELETE_NOT_SUPPORTED= 99;
   public final static int ERR_DELETE_PACKAGE_NOT_EMPTY= 100;
   public final static int ERR_DELETE_ITEM_NOT_WRITEABLE= 101;
   public final static int ERR_DELETE_CONTENTS_NOT_WRITEABLE= 102;
   public final static int DELETE_USAGE= 103;
   public final static int DELETE_DESCRIPTION= 104;
   public final static int STR_DELETING= 105;
   public final static int DOWNLOAD_USAGE                   = 106;
   public final static int DOWNLOAD_DESCRIPTION             = 107;
   public final static int ERR_DOWNLOAD_NO_META             = 108;
   public final static int STR_DOWNLOAD_STRIPPING               = 109;
   public final static int STR_DOWNLOAD_NOT_STRIPPING               = 110;
   public final static int STR_DOWNLOAD_CLASSES_INCLUDED      = 111;
   public final static int STR_DOWNLOAD_CLASSES_NOT_INCLUDED      = 112;

   /**
    * The usage and description names differ in underscores, CLEAR_DEFAULT_URL_USAGE 113 against
    * CLEARDEFAULTURL_DESCRIPTION 114; callers must use each name exactly as written. The same
    * holds for the set default URL pair at 179 and 180.
    */
   public final static int CLEAR_DEFAULT_URL_USAGE          = 113;
   public final static int CLEARDEFAULTURL_DESCRIPTION      = 114;
   public final static int STR_CLEAR_SERVER_DEFAULT_URL_SUCCESS = 115;
   public final static int STR_CLEAR_DATABASE_DEFAULT_URL_SUCCESS = 116;
   public final static int STR_CLEAR_DATABASE_DEFAULT_NONE      = 117;

   /**
    * These ids, 118 to 126, come before the success, usage and description ids of the same command
    * at 127 to 129.
    */
   public final static int ERR_MODIFY_TABLE_LIST_NO_INPUT_FILE    = 118;
   public final static int ERR_NO_TABLE_LIST     = 119;
   public final static int STR_ALL_TABLES_USED        = 120;
   public final static int STR_INVALID_TABLE_NAMES    = 121;
   public final static int STR_UNRESOLVED_PATTERNS    = 122;
   public final static int STR_TABLE_NAMES_TO_BE_DELETED        = 123;
   public final static int STR_TABLE_NAMES_TO_BE_ADDED = 124;
   public final static int STR_PATTERNS_TO_BE_DELETED = 125;
   public final static int STR_PATTERNS_TO_BE_ADDED   = 126;

   public final static int STR_MODIFY_TABLE_LIST_SUCCESS   = 127;
   public final static int MODIFY_TABLE_LIST_USAGE   = 128;
   public final static int MODIFY_TABLE_LIST_DESCRIPTION   = 129;

   /**
    * Five ids, 130 to 134, with the usage id directly before the description id as in the other
    * command groups.
    */
   public final static int PREFS_USAGE   = 130;
   public final static int PREFS_DESCRIPTION   = 131;
   public final static int SETTING_RMI   = 132;
   public final static int ERR_TRUE_FALSE   = 133;
   public final static int ERR_NO_PREFERENCES   = 134;

   /**
    * The publish ids fill 135 to 140; the missing-metafile id here, 137, is a different key from
    * ERR_NO_ITEMS_IN_METAFILE at 173 and ERR_DELETE_NO_ITEMS_IN_METAFILE at 98.
    */
   public final static int PUBLISH_USAGE   = 135;
   public final static int PUBLISH_DESCRIPTION   = 136;
   public final static int ERR_MISSING_METAFILE   = 137;
   public final static int ERR_MISSING_PUBLISH_INFO   = 138;
   public final static int ERR_NO_TOFROM_SERVER_DATABASE   = 139;
   public final static int PUBLISH_SUCCESSFUL   = 140;

   /**
    * Eleven single-word ids, 141 through 151, listed in alphabetical order of their names.
    */
   public final static int STR_OBJECTS = 141;
   public final static int STR_FORMS = 142;
   public final static int STR_IMAGES = 143;
   public final static int STR_GENERAL = 144;
   public final static int STR_JARS = 145;
   public final static int STR_MEDIA = 146;
   public final static int STR_PACKAGE = 147;
   public final static int STR_PAGES = 148;
   public final static int STR_SOUNDS = 149;
   public final static int STR_TABLES = 150;
   public final static int STR_VIEWS = 151;

   /**
    * From 152 through 236 the values run as one unbroken block of 85 ids that spans export, source
    * control, database removal, default URL, user and group, and security names.
    */
   public final static int ERR_FILE_NOT_FOUND = 152;
   public final static int EXPORT_DOWNLOADING = 153;
   public final static int EXPORT_DOWNLOADED = 154;
   public final static int EXPORT_CREATING_OPTIONS_FILE = 155;
   public final static int EXPORT_CREATED_OPTIONS_FILE = 156;
   public final static int EXPORT_FILE_REQ = 157;
   public final static int EXPORT_CLASS_REQ = 158;
   public final static int EXPORT_OVERWRITE = 159;
   public final static int ERROR_FOUND_NO_CODE = 160;
   public final static int ERROR_WRONG_CODE_FORMAT = 161;
   public final static int ERROR_WRITING_FILE = 162;
   public final static int EXPORT_SOURCE_USAGE              = 163;
   public final static int EXPORT_SOURCE_DESCRIPTION        = 164;
   public final static int SOURCE_CONTROL_USAGE             = 165;
   public final static int SOURCE_CONTROL_DESCRIPTION       = 166;
   public final static int SOURCE_CONTROL_TABLES_NOT_SUPPORTED       = 167;
   public final static int SOURCE_CONTROL_DIRECTORIES_NOT_SUPPORTED       = 168;
   /**
    * The two WARN_ ids, 169 and 170, sit inside the source control run; their prefix does not move
    * them into a separate numbering range.
    */
   public final static int WARN_ITEM_CHECKED_OUT            = 169;
   public final static int WARN_ITEM_NOT_UNDER_SOURCE_CONTROL   = 170;
   public final static int ERR_NO_SOURCE_CONTROL_COMMAND            = 171;
   public final static int ERR_UNRECOGNIZED_COMMAND            = 172;
   public final static int ERR_NO_ITEMS_IN_METAFILE        = 173;
   public final static int ERR_NO_ITEM_TO_ACT_UPON           = 174;
   public final static int ERR_INTERFACE_NOT_INITIALIZED           = 175;
   public final static int WARN_CHANGE_OVERWRITE           = 176;
   public final static int REMOVE_DATABASE_USAGE           = 177;
   public final static int REMOVE_DATABASE_DESCRIPTION     = 178;
   public final static int SET_DEFAULT_URL_USAGE          =  179;
   public final static int SETDEFAULTURL_DESCRIPTION        = 180;
   public final static int STR_SET_SERVER_DEFAULT_URL_SUCCESS = 181;
   public final static int STR_SET_DATABASE_DEFAULT_URL_SUCCESS = 182;
   public final static int ERR_NO_RELATIVE_URL               =  183;
   public final static int ERR_URL_DOES_NOT_EXIST               =  184;
   public final static int SET_USER_GROUP_INFO_USAGE          =  185;
   public final static int SET_USER_GROUP_INFO_DESCRIPTION          =  186;
   public final static int ERR_USERS_NO_ACTION          =  187;
   public final static int ERR_USERS_NO_USER_NAME         =  188;
   public final static int ERR_USERS_NO_GROUP_NAME         =  189;
   public final static int ERR_USERS_LOCKSMITH_ILLEGAL_VALUE =  190;
   public final static int ERR_USERS_INVALID_ACTION =  191;
   public final static int ERR_USERS_NO_SET_USER_GROUP_INFO_NODE =  192;
   public final static int ERR_USERS_NO_ACTION_NODES =  193;
   public final static int STR_USERS_CREATING_CERT_USER =  194;
   public final static int STR_USERS_DONE =  195;
   public final static int STR_USERS_CREATING_SILVER_USER = 196;
   public final static int STR_USERS_ADDING_USER_TO_GROUP = 197;
   public final static int STR_CREATING_SILVER_GROUP = 198;
   public final static int STR_DELETING_SILVER_GROUP = 199;
   public final static int STR_DELETING_USER = 200;
   public final static int STR_DELETING_USER_FROM_GROUP = 201;
   public final static int STR_PRIVILEGE_NOT_SPECIFIED = 202;
   public final static int STR_PRIVILEGE_GRANTED = 203;
   public final static int STR_PRIVILEGE_REVOKED = 204;
   public final static int STR_USER_NAME = 205;
   public final static int STR_USER_PASSWORD = 206;
   public final static int STR_USER_FULL_NAME = 207;
   public final static int STR_DESCRIPTION = 208;
   public final static int STR_GROUP_NAME = 209;
   public final static int STR_SETTING_USER_PROPS = 210;
   public final static int STR_UPDATING_CLIENT_CERT = 211;
   public final static int STR_LOCKSMITH_PRIVILEGE_VALUE = 212;
   public final static int STR_SETTING_GROUP_PROPS = 213;
   public final static int ERR_SET_SECURITY_NO_INPUT_FILE =  214;
   public final static int ERR_SET_SECURITY_NO_PERMS_NODE =  215;
   public final static int SET_SECURITY_USAGE =  216;
   public final static int SET_SECURITY_DESCRIPTION =  217;
   /**
    * Within the security group each _IGNORING id is one less than its plain partner: 218 and 219,
    * 220 and 221, 222 and 223, and later 231 and 232, 234 and 235.
    * ERR_LDAP_PROVIDER_NODE_TYPE_IGNORING at 252 has no plain partner.
    */
   public final static int ERR_SET_SECURITY_PERMS_NODE_TYPE_IGNORING =  218;
   public final static int ERR_SET_SECURITY_PERMS_NODE_TYPE =  219;
   public final static int ERR_SET_SECURITY_PERMS_TYPE_IGNORING =  220;
   public final static int ERR_SET_SECURITY_PERMS_TYPE =  221;
   public final static int ERR_SET_SECURITY_NO_PERMS_IGNORING =  222;
   public final static int ERR_SET_SECURITY_NO_PERMS =  223;
   public final static int ERR_SET_SECURITY_PERMS_FORMAT =  224;
   public final static int ERR_SET_SECURITY_PERMS_FORMAT2 =  225;
   public final static int ERR_SET_SECURITY_EMPTY_EXPRESSION =  226;
   public final static int STR_SETTING_SERVER_ADM_SECURITY =  227;
   public final static int STR_SETTING_DLS =  228;
   public final static int STR_SETTING_CLUSTER_SECURITY =  229;
   public final static int STR_SETTING_USER_GROUP_INFO_SECURITY =  230;
   public final static int STR_NO_DB_NAME_IGNORING =  231;
   public final static int STR_NO_DB_NAME =  232;
   public final static int STR_SETTING_DB_PERMS =  233;
   public final static int STR_NO_ITEMS_IGNORING =  234;
   public final static int STR_NO_ITEMS =  235;
   public final static int STR_SETTING_ITEM_PERMS =  236;

   /**
    * A new block starts at 237 with a usage and description pair, followed by two tool errors at
    * 239 and 240.
    */
   public final static int SERVER_TOOLS_USAGE                    = 237;
   public final static int SERVER_TOOLS_DESCRIPTION              = 238;

   public final static int ERR_NO_TOOL                           = 239;
   public final static int ERR_UNKNOWN_TOOL                      = 240;

   /**
    * The nine USAGE_ ids, 241 to 249, and the nine HINT_ ids, 263 to 271, are listed in different
    * orders, so no fixed offset links them. USAGE_ADD_CONNECTION_POOL 241 matches
    * HINT_ADD_CONNECTION_POOL 263, a gap of 22, but USAGE_QUERY_CONNECTION_POOL 245 matches
    * HINT_QUERY_CONNECTION_POOL 265, a gap of 20.
    */
   public final static int USAGE_ADD_CONNECTION_POOL             = 241;
   public final static int USAGE_LIST_CONNECTION_POOLS           = 242;
   public final static int USAGE_REMOVE_CONNECTION_POOL          = 243;
   public final static int USAGE_MODIFY_CONNECTION_POOL          = 244;
   public final static int USAGE_QUERY_CONNECTION_POOL           = 245;
   public final static int USAGE_GET_LOG                         = 246;
   public final static int USAGE_CLEAR_LOG                         = 247;
   public final static int USAGE_GET_CONSOLE                     = 248;
   public final static int USAGE_GET_DEFAULT_URL                 = 249;

   /**
    * The LDAP provider ids take 250 to 260, and its usage and description pair follows at 261 and
    * 262.
    */
   public final static int ERR_LDAP_PROVIDER_NO_INPUT_FILE                 = 250;
   public final static int ERR_LDAP_PROVIDER_NO_LDAP_NODE                 = 251;
   public final static int ERR_LDAP_PROVIDER_NODE_TYPE_IGNORING                 = 252;
   public final static int ERR_LDAP_PROVIDER_MISSING_ATTRIBUTE                 = 253;
   public final static int ERR_LDAP_PROVIDER_MULTIPLE_DIRECTIVES                 = 254;
   public final static int ERR_LDAP_PROVIDER_NO_DIRECTIVE                 = 255;
   public final static int ERR_LDAP_PROVIDER_NO_PROVIDER                 = 256;
   public final static int ERR_LDAP_PROVIDER_PROVIDER_NOT_ON_SERVER                 = 257;
   public final static int LIST_LDAP_PROVIDERS                 = 258;
   public final static int ADDING_LDAP_PROVIDERS                 = 259;
   public final static int NO_LDAP_PROVIDERS                 = 260;

   public final static int LDAP_PROVIDER_USAGE  = 261;
   public final static int LDAP_PROVIDER_DESCRIPTION  = 262;

   public final static int HINT_ADD_CONNECTION_POOL                     = 263;
   public final static int HINT_LIST_CONNECTION_POOLS                   = 264;
   public final static int HINT_QUERY_CONNECTION_POOL                   = 265;
   public final static int HINT_REMOVE_CONNECTION_POOL                  = 266;
   public final static int HINT_MODIFY_CONNECTION_POOL                  = 267;
   public final static int HINT_GET_LOG                  = 268;
   public final static int HINT_CLEAR_LOG                  = 269;
   public final static int HINT_GET_DEFAULT_URL                  = 270;
   public final static int HINT_GET_CONSOLE                  = 271;

   /**
    * A single id, 272, between the hint run, which ends at 271, and the INFO_ run, which starts at
    * 273.
    */
   public final static int WARNING_NO_PROPERTIES_SPECIFIED                  = 272;

   /**
    * Seventeen INFO_ ids, 273 through 289; the default URL pairs put the database variant first,
    * for example 278 before 279.
    */
   public final static int INFO_CONNECTION_POOL_ADDED_OK                  = 273;
   public final static int INFO_CONNECTION_POOL_REMOVED_OK                  = 274;
   public final static int INFO_CONNECTION_POOL_MODIFIED_OK                  = 275;
   public final static int INFO_DATABASE_ADDED_OK                  = 276;
   public final static int INFO_NO_CONNECTION_POOLS                  = 277;
   public final static int INFO_CLEAR_DEFAULT_URL_OK_DATABASE                  = 278;
   public final static int INFO_CLEAR_DEFAULT_URL_OK                  = 279;
   public final static int INFO_SET_DEFAULT_URL_OK_DATABASE                  = 280;
   public final static int INFO_SET_DEFAULT_URL_OK                  = 281;
   public final static int INFO_OPERATION_OK                  = 282;
   public final static int INFO_NO_LOG_RECORDS_FOUND                  = 283;
   public final static int INFO_LOG_CLEARED_OK                  = 284;
   public final static int INFO_LOG_PRINTED_OK                  = 285;
   public final static int INFO_NO_DEFAULT_URL_SERVER                  = 286;
   public final static int INFO_NO_DEFAULT_URL_DATABASE                  = 287;
   public final static int INFO_LIST_POOL_JDBC                  = 288;
   public final static int INFO_LIST_POOL_CONNECTOR                  = 289;

   /**
    * The ERROR_ run goes from 290 to the end. ERROR_DATABASE_ALREADY_EXISTS 304 and
    * ERROR_DB_ALREADY_EXISTS 309 are separate keys despite the similar names, as are
    * ERROR_NO_SERVER here and ERR_NO_SERVER at 29.
    */
   public final static int ERROR_NO_SERVER                  = 290;
   public final static int ERROR_NO_POOL_NAME                  = 291;
   public final static int ERROR_UNKNOWN_POOL_NAME                  = 292;
   public final static int ERROR_MALFORMED_PROPERTY_LIST                  = 293;
   public final static int ERROR_NULL_SERVER_ADMIN_OBJECT                  = 294;
   public final static int ERROR_MULTIPLE_CP_TYPES                  = 295;
   public final static int ERROR_NO_CP_TYPE                  = 296;
   public final static int ERROR_DRIVER_CLASS_NAME_AND_LDS_KEY                  = 297;
   public final static int ERROR_URL_MUST_BE_SPECIFIED                  = 298;
   public final static int ERROR_LDS_KEY_BUT_JDBC_URL_AND_CONFIG_PROPS                  = 299;
   public final static int ERROR_LDS_KEY_BUT_NOT_JDBC_URL_NOR_CONFIG_PROPS                  = 300;
   public final static int ERROR_NO_JDBC_DRIVER_OR_LDS_KEY                  = 301;
   public final static int ERROR_CP_NOT_FOUND                  = 302;
   public final static int ERROR_CP_ALREADY_EXISTS                  = 303;
   public final static int ERROR_DATABASE_ALREADY_EXISTS                  = 304;
   public final static int ERROR_NO_RA_NAME                  = 305;
   public final static int ERROR_RA_NAME_UNKOWN                  = 306;
   public final static int ERROR_NO_USER                  = 307;
   public final static int ERROR_NO_PASSWORD                  = 308;
   public final static int ERROR_DB_ALREADY_EXISTS                  = 309;
   public final static int ERROR_DIR_ALREADY_EXISTS                  = 310;
   public final static int ERROR_NO_DEFAULT_URL                  = 311;
   public final static int ERROR_LOG_TYPE_UNDEFINED                  = 312;
   public final static int ERROR_INVALID_LOG_TABLE                  = 313;
   public final static int ERROR_LDS_KEY_NOT_FOUND_SYSTEM_DB                  = 314;
   public final static int ERROR_LDS_KEY_NOT_FOUND_MAIN_DB                  = 315;
   /**
    * The highest id in use; any id added after it should take 317 so that the values stay without
    * gaps.
    */
   public final static int LDAP_PROVIDER_CLUSTER_DETECTED                  = 316;

   /**
    * The static synchronized modifier locks on the class object, so the null test and the
    * assignment in it run as one step. Without that lock, two threads arriving on first use could
    * both see null, build two managers, and have one overwrite the other.
    */
   public static synchronized AgoRsrcMgr getIC() {
       // The first argument is this class's package written as a slash-separated path ending in a
       // slash; the second string is passed on unchanged.
       if (m_IC == null)
          m_IC = new AgoRsrcMgr("com/syrorio/des/impl/cmd/","Resources%1.123");

       // Returns the same instance on every call once it is built. If the constructor throws, the
       // assignment never happens, so m_IC stays null, the exception reaches the caller, and the
       // next call tries to build the manager again.
       return m_IC;
   }

   /**
    * Accepts any int; nothing here checks it against the 0 to 316 range, so an id outside that
    * range is passed to the manager unchanged and the result is whatever the manager returns.
    */
   public static String getString(int id)
   {
       // Goes through getIC on each call instead of reading m_IC directly, so the first lookup
       // triggers creation and every lookup takes the class lock once before delegating. The
       // manager's string is returned as it is.
       return getIC().getString(id);
   }
}
