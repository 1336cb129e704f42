/*
 * Holds the string names of MetaData object types and property keys for J2EE resource references,
 * role mappings and deployment settings, plus integer codes for resource authentication and
 * sharing scope.
 */
package com.syrorio.rt.util;

/**
 * MetaData type and property names for J2EE integration objects.
 */
public interface MetaDataJ2EE
{
  /**
   * The type names come in list and entry pairs, such as RoleMappingList and RoleMapping.
   */
  final public static String METATYPE_RESOURCE_REFS = "J2EEResRefs";
  final public static String METATYPE_RESOURCE_REF = "J2EEResRef";
  final public static String METATYPE_RESOURCE_ENV_REFS = "J2EEResEnvRefs";
  final public static String METATYPE_RESOURCE_ENV_REF = "J2EEResEnvRef";
  final public static String METATYPE_ROLE_MAPPING_LIST = "RoleMappingList";
  final public static String METATYPE_ROLE_MAPPING = "RoleMapping";

  ///< Resource-Ref Element Names
  final public static String META_RESOURCE_TYPE = "J2EEResType";
  final public static String META_RESOURCE_AUTH = "J2EEResAuth";
  final public static String META_RESOURCE_SHARING_SCOPE = "J2EEResSharingScope";

  ///< Mail Resource-Ref Element Names
  final public static String META_RESOURCE_MAIL_PROPS = "J2EEResMailProps";

  ///< Role Mapping Element
  final public static String META_PARENT_NAME = "J2EEParentName";

  ///< Extended EJBDeployment Tool PropertyNames
  final public static String META_RUN_AS_IDENTITY = "J2EERunAsIdentity";
  final public static String META_PRINCIPALS = "Principals";

  final public static String META_EXCLUDE_J2EE_XML_JARS = "J2EEExcludeJ2EEXMLJars";
  final public static String META_USERLIB_JARS = "J2EEUserlibJars";

  /**
   * The valid authentication codes are 0 and 1, and -1 lies outside that range.
   */
  public static final int AUTH_TYPE_INVALID = -1;
  public static final int AUTH_TYPE_CONTAINER = 0;
  public static final int AUTH_TYPE_APPLICATION = 1;

  /**
   * Unlike the authentication codes, the sharing scope codes have no value set aside as invalid.
   */
  public static final int SHARING_SCOPE_SHARED = 0;
  public static final int SHARING_SCOPE_UNSHARED = 1;

  /**
   * These are bare jar file names with no directory part.
   */
  final public static String USERLIB_CTS_13_CRIMSON = "crimson-java_xml_pack_fall_2001.jar";
  final public static String USERLIB_CTS_13_XALAN = "xalan-java_xml_pack_fall_2001.jar";
}
