/*
 * Shared names for WAR-related MetaData: node type names, property keys, and integer codes with
 * matching display strings for transport guarantees and authentication methods. The interface
 * declares only constants, so code either implements it to use the names unqualified or refers to
 * them as MetaDataWar.NAME. No conversion between a code and its name is defined here; the pairing
 * rests on the constants' names alone.
 */
package com.syrorio.rt.util;

public interface MetaDataWar
{
	//META type names
	public static final String METATYPE_WAR_FILE              = "WarFile";
	/**
	 * Type names are what MetaData.getType() is matched against; MetaDataTypeEnumeration compares
	 * them ignoring case, so any new type name must differ from these by more than letter case or
	 * both would match the same search.
	 */
	public static final String METATYPE_SECURITY_CONSTRAINT   = "WarSecurityConstraint";
	public static final String METATYPE_WEB_RSRC_COLLECTION   = "WarWebRsrcCollection";
	public static final String METATYPE_SERVLET               = "WarServlet";
	public static final String METATYPE_FILTER                = "WarFilter";
	public static final String METATYPE_ERROR_PAGE            = "WarErrorPage";
	
	//Meta keys
	public static final String META_DISPLAY_NAME        = "WarDisplayName";
	/**
	 * Keys are property names looked up by their string value, so renaming a constant changes
	 * nothing at run time while editing a string changes which property is read or written; arrays
	 * of these keys can be passed to emitPropertySubset, which streams only the keys a node
	 * actually holds.
	 */
	public static final String META_LOCATION            = "WarLocation";
	public static final String META_EXTENSION           = "WarExtension";
	public static final String META_CONTENTS_JAR        = "WarContentsJar";
	public static final String META_CONTENTS_QD_JAR     = "WarContentsQDJar";
	public static final String META_CLASSES_JAR         = "WarClassesJar";
	public static final String META_CLASSES_QD_JAR      = "WarClassesQDJar";
	public static final String META_LIB_JARS            = "WarLibJars";
	public static final String META_LIB_ORIG_JARS       = "WarLibOrigJars";
	public static final String META_WEBINF_JAR          = "WarWebInfJar";
	public static final String META_WEBINF_QD_JAR       = "WarWebInfQDJar";
	public static final String META_DISTRIBUTABLE       = "WarDistributable";
	public static final String META_CONTEXT_INIT_PARAMS = "WarContextInitParams";
	public static final String META_SESSION_TIMEOUT     = "WarSessionTimeout";
	public static final String META_MIME_MAPPING        = "WarMimeMapping";
	public static final String META_MIME_TYPE           = "WarMimeType";
	public static final String META_WELCOME_FILE_LIST   = "WarWelcomeFileList";
	public static final String META_SECURITY_ROLE_NAMES = "WarSecurityRoleNames";
	public static final String META_GLOBAL_ROLE_NAMES   = "WarGlobalRoleNames";
	public static final String META_SECURITY_ID_LIST    = "WarSecurityIDList";
	public static final String META_REALM_NAME          = "WarRealmName";
	public static final String META_AUTH_METHOD         = "WarAuthMethod";
	public static final String META_FORM_LOGIN_PAGE     = "WarFormLoginPage";
	public static final String META_FORM_ERROR_PAGE     = "WarFormErrorPage";
	public static final String META_HTTP_METHODS        = "WarHTTPMethods";
	public static final String META_TRANSPORT_GUARANTEE = "WarTransportGurarantee";
	public static final String META_URL_PATTERNS        = "WarURLPatterns";	
	public static final String META_SECURITY_ROLE_REFS  = "WarSecurityRoleRefs";
	public static final String META_SERVLET_INIT_PARAMS = "WarServletInitParams";
	public static final String META_SECURITY_ROLE_NAME  = "WarSecurityRoleName";
	public static final String META_LOAD_ON_STARTUP     = "WarLoadOnStartup";
	public static final String META_SERVLET_CLASS       = "WarServletClass";
	public static final String META_SERVLET_MAPPING     = "WarServletMapping";
	public static final String META_FILTER_CLASS        = "WarFilterClass";
	public static final String META_FILTER_INIT_PARAMS  = "WarFilterInitParams";
	public static final String META_FILTER_URL_MAPPING  = "WarFilterURLMapping";
	public static final String META_FILTER_SERVLET_MAPPING = "WarFilterServletMapping";
	public static final String META_ERROR_CODE          = "WarErrorCode";
	public static final String META_EXCEPTION_TYPE      = "WarExceptionType";
	public static final String META_JSP_STRUCTURE_MAPPING = "WarJspStructureMapping";
	public static final String META_TAGLIB_MAPPING      = "WarTaglibMapping";
	/**
	 * This key and META_DEPLOYED_TIME carry no "War" prefix in their values, unlike the keys
	 * around them.
	 */
	public static final String META_RECOVERABLE_APP     = "RecoverableApp";	
	public static final String META_DEPLOY_TO_FILESYSTEM= "WarDeployToFilesystem";
	public static final String META_LISTENER_LIST       = "WarListenerList";
	public static final String META_DEPLOYED_TIME       = "DeployedTime";
	



	//META values
	public static final int TRANSPORT_GUARANTEE_NONE            = 0;
	/**
	 * Codes run 0 to 2 in this order, and each has a *_NAME string below with the same suffix; for
	 * example TRANSPORT_GUARANTEE_CONFIDENTIAL is 2 and pairs with "CONFIDENTIAL".
	 */
	public static final int TRANSPORT_GUARANTEE_INTEGRAL        = 1;
	public static final int TRANSPORT_GUARANTEE_CONFIDENTIAL    = 2;
	public static final String TRANSPORT_GUARANTEE_NONE_NAME            = "NONE";
	public static final String TRANSPORT_GUARANTEE_INTEGRAL_NAME        = "INTEGRAL";
	public static final String TRANSPORT_GUARANTEE_CONFIDENTIAL_NAME    = "CONFIDENTIAL";

	/**
	 * Codes run 0 to 3; a name cannot be built from the constant identifier, since
	 * AUTH_METHOD_CLIENT_CERT (3) pairs with "CLIENT-CERT", with a hyphen rather than an
	 * underscore.
	 */
	public static final int AUTH_METHOD_BASIC                   = 0;
	public static final int AUTH_METHOD_DIGEST                  = 1;
	public static final int AUTH_METHOD_FORM                    = 2;
	public static final int AUTH_METHOD_CLIENT_CERT             = 3;
	public static final String AUTH_METHOD_BASIC_NAME                   = "BASIC";
	public static final String AUTH_METHOD_DIGEST_NAME                  = "DIGEST";
	public static final String AUTH_METHOD_FORM_NAME                    = "FORM";
	public static final String AUTH_METHOD_CLIENT_CERT_NAME             = "CLIENT-CERT";

}
