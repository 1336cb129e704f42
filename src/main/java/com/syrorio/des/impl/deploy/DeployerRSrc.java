/*
 * Integer ids for deployer messages, numbered consecutively from 0 to 87: usage and description
 * text, progress strings, errors and warnings. A single AgoRsrcMgr is created lazily on the first
 * getIC call and shared by all callers, and getString passes an id to it to obtain the text. The
 * numbers themselves are what callers pass, so each must stay distinct and new ids continue the
 * sequence.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.rt.util.AgoRsrcMgr;

public class DeployerRSrc
{
	/**
	 * Usage and description texts for the WAR and EAR deployers, and the remote and home type
	 * labels.
	 */
	public static final int STR_WAR_DEPLOY_USAGE = 0;
	public static final int STR_EAR_USAGE = 1;
	public static final int WAR_DEPLOYER_DESCRIPTION = 2;
	public static final int EAR_DEPLOYER_DESCRIPTION = 3;
	public static final int STR_REMOTE_TYPE = 4;
	public static final int STR_HOME_TYPE = 5;

	/**
	 * General deployment errors and status strings, from 6 to 14.
	 */
	public static final int STR_CANT_DELETE_MULTI = 6;
	public static final int ERR_WAR_DEPLOY_ARGS = 7;
	public static final int EAR_ERR_ARGS = 8;
	public static final int ERR_DB_NOT_FOUND = 9;
	public static final int ERR_TEMP_DIR_EXISTS = 10;
	public static final int ERR_WAR_EXISTS = 11;
	public static final int ERR_EAR_EXISTS = 12;
	public static final int STR_DEPLOYED = 13;
	public static final int STR_REMOTE = 14;

	/**
	 * Missing WAR, EAR or deployment descriptor files.
	 */
	public static final int ERR_WAR_FILE_NOT_FOUND = 15;
	public static final int ERR_EAR_FILE_NOT_FOUND = 16;
	public static final int ERR_DEPLOYMENT_DESCRIPTOR_NOT_FOUND = 17;

	/**
	 * Problems with the options file.
	 */
	public static final int ERR_OPTIONS_FILE_NOT_FOUND = 18;
	public static final int ERR_OPTIONS_FILE_FORMAT = 19;

	/**
	 * Stands alone at 20, between the options-file ids and the JAR-node errors.
	 */
	public static final int ERR_NO_ = 20;

	/**
	 * Errors for required entries that are missing from the JAR.
	 */
	public static final int ERR_NO_WARJAR_NODE_IN_JAR = 21;
	public static final int ERR_NO_EARJAR_NODE_IN_JAR = 22;
	public static final int ERR_NO_WAR_FILE_NAME_IN_JAR = 23;
	public static final int ERR_NO_EAR_FILE_NAME_IN_JAR = 24;
	public static final int ERR_NO_EJBRUNTIMEINFO_IN_JAR = 25;
	public static final int ERR_NO_ROLES_IN_JAR = 26;
	public static final int ERR_REMOTE_JAR_SAVE_JAR_NOT_ACTIVE = 27;

	/**
	 * Warnings from 28 to 42, covering modules, roles, fields, finder methods and resource
	 * references.
	 */
	public static final int WARN_IGNORING_MODULE_WITH_INVALID_TYPE = 28;
	public static final int WARN_NO_MODULES_TO_DEPLOY = 29;
	public static final int WARN_ROLE_MAPPING_WITH_NO_NAME = 30;
	public static final int WARN_ROLE_NOT_FOUND_IN_JAR = 31;
	public static final int WARN_FIELD_COMP_NOT_FOUND = 32;
	public static final int WARN_FIELD_NOT_FOUND = 33;
	public static final int WARN_NO_FIELD_NAME_IN_OPTIONS = 34;
	public static final int WARN_NO_FIELDS_FOR_BEAN = 35;
	public static final int WARN_INCOMPLETE_FINDER_METHOD_IN_OPTIONS = 36;
	public static final int WARN_NO_FINDER_METHODS_IN_JAR = 37;
	public static final int WARN_NO_FINDER_METHOD = 38;
	public static final int WARN_FINDER_METHOD_WITH_NO_NAME = 39;
	public static final int WARN_NO_RESOURCE_REFS_IN_JAR = 40;
	public static final int WARN_RESOURCE_REF_NOT_FOUND_IN_JAR = 41;
	public static final int WARN_RESOURCE_REF_WITH_NO_NAME = 42;

	/**
	 * Designer title, save outcomes and finder or primary-key errors, from 43 to 58.
	 */
	public static final int STR_JARDESIGNER_TITLE = 43;
	public static final int STR_OVERWRITE_STUBS_JAR = 44;
	public static final int COMPILING_AND_MAKING_STUBS = 45;
	public static final int ERROR_WHILE_SAVING = 46;
	public static final int SAVE_SUCCESSFUL = 47;
	public static final int SAVE_AND_ACTIVATE_SUCCESSFUL = 48;
	public static final int STR_JAR_ERRORS_GENERATED = 49;
	public static final int STR_SAVE_FAILED = 50;
	public static final int ERROR_PARSING_FINDER = 51;
	public static final int ERROR_PK_CLASS_NOT_SPECIFIED = 52;
	public static final int ERROR_PK_FIELD_DOES_NOT_EXIST = 53;
	public static final int ERROR_PK_FIELD_NOT_IN_BEAN = 54;
	public static final int ERROR_PK_FIELD_UNMAPPED = 55;
	public static final int ERROR_FOREIGN_BEAN_UNMAPPED = 56;
	public static final int ERROR_FOREIGN_BEAN_NOT_FOUND = 57;
	public static final int ERROR_BEAN_NOT_FOUND = 58;

	/**
	 * Errors for an invalid interface and a value that is not found.
	 */
	public static final int ERROR_INVALID_INTERFACE = 59;
	public static final int ERROR_VALUE_NOT_FOUND = 60;

	/**
	 * Progress messages from 61 to 76 for extracting, compiling, uploading and removing files.
	 */
	public static final int STR_EXTRACTING_WAR = 61;
	public static final int STR_EXTRACTING_EAR = 62;
	public static final int STR_COMPILING_JSPS = 63;
	public static final int STR_COMPILING_JAVA_FILES = 64;
	public static final int STR_UPLOADING_SERVER_FILES = 65;
	public static final int STR_REMOVING_SERVER_FILES = 66;
	public static final int STR_UPLOADING_WEB_INF_LIB_JARS = 67;
	public static final int STR_REMOVING_WEB_INF_LIB_JARS = 68;
	public static final int STR_UPLOADING_DEPLOYED_OBJ = 69;
	public static final int STR_UPLOADING_CLIENT_JAR = 70;
	public static final int STR_READING_DESCRIPTOR = 71;
	public static final int STR_COMPILE_SETUP = 72;
	public static final int STR_COMPILING_JSP_FILE = 73;
	public static final int STR_FILE_ARG = 74;
	public static final int STR_TASK_COMPLETE = 75;
	public static final int STR_DEPLOYMENT_COMPLETED = 76;

	/**
	 * Ids for the quick WAR deployer, including the checks on changed plans and modified files.
	 */
	public static final int STR_WAR_QDEPLOY_USAGE = 77;
	public static final int WAR_QDEPLOYER_DESCRIPTION = 78;
	public static final int ERR_WAR_QDEPLOY_ARGS = 79;
	public static final int ERR_WAR_NOT_DEPLOYED = 80;
	public static final int ERR_FILE_DIR_NOT_FOUND = 81;
	public static final int ERR_QDEPLOY_PLAN_MODIFIED = 82;
	public static final int ERR_QDEPLOY_JSD_MODIFIED = 83;
	public static final int STR_QDEPLOY_SEARCHING_MODIFIED_FILES = 84;
	public static final int STR_QDEPLOY_NOTHING_CHANGED = 85;

	/**
	 * Last ids in the sequence; the next new id would be 88.
	 */
	public static final int ERROR_USE_I_SWITCH = 86;
	public static final int ERR_EJB_NOT_IN_PACAKGE = 87;



	/**
	 * Created on first use and shared by every caller afterwards.
	 */
	private static AgoRsrcMgr m_IC;

	/**
	 * Synchronized, so threads racing on the first call still get one manager.
	 */
	public static synchronized AgoRsrcMgr getIC()
	{
		if (m_IC == null)
			m_IC = new AgoRsrcMgr("com/syrorio/des/impl/deploy/", "DeployerRSrc%1.123");
		return m_IC;
	}

	/**
	 * Delegates to getIC, so the first getString call also creates the manager.
	 */
	public static String getString(int id)
	{
		return getIC().getString(id);
	}
}
