/*
 * String constants used as entry names and fixed values in an EJB deployment plan. They are
 * grouped by area: the jar and its bean list, JNDI, environment and bean references, persistence
 * and relation mapping, message-bean settings, SQL substitution, lifecycle method names, and IIOP
 * security settings. The interface only holds data, and all of it is plain string literals.
 * Extending DPConstants lets any class that implements this interface use both sets of constants
 * by their simple names.
 */
package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.srvtools.deploy.DPConstants;

/**
 * Interface fields are implicitly public static final, so the explicit modifiers below change
 * nothing; an implementing class inherits every constant unqualified.
 */
public interface EJBDPConstants extends DPConstants {
    public static final String DP_NAME			= "name";
    public static final String DP_VALUE			= "value";
    /**
     * Capitalised exactly as written, so a case-sensitive equals against "true" or "TRUE" will not
     * match DP_TRUE.
     */
    public static final String DP_TRUE			= "True";
    public static final String DP_FALSE                 = "False";

    /**
     * DP_EJB_JAR and DP_EJB_JAR_NAME differ only by the "Name" suffix; pick the right one when
     * matching.
     */
    public static final String DP_EJB_JAR               = "ejbJar";
    public static final String DP_EJB_JAR_NAME          = "ejbJarName";
    public static final String DP_LENIENT_SECURITY      = "lenientSecurity";

    /**
     * DP_BEANS_LIST groups the bean kinds that follow: DP_SESSION, DP_ENTITY and DP_MESSAGE, with
     * DP_BEAN and DP_BEAN_NAME naming a single bean.
     */
    public static final String DP_BEANS_LIST            = "beansList";
    public static final String DP_SESSION               = "session";
    public static final String DP_ENTITY                = "entity";
    public static final String DP_BEAN                  = "bean";
    public static final String DP_BEAN_NAME             = "beanName";
    public static final String DP_MESSAGE               = "message";

    /**
     * Remote and local JNDI names are separate keys, so a bean can carry both.
     */
    public static final String DP_BEAN_JNDI_NAME        = "beanJNDIName";
    public static final String DP_BEAN_LOCAL_JNDI_NAME  = "beanLocalJNDIName";
    public static final String DP_ENVIRONMENT_LIST      = "environmentList";
    public static final String DP_ENVIRONMENT_ENTRY     = "environmentEntry";
    public static final String DP_BEAN_REF_LIST         = "beanReferenceList";
    public static final String DP_BEAN_REF              = "beanReference";
    public static final String DP_BEAN_LINK             = "beanLink";

    public static final String DP_DATA_SOURCE           = "dataSource";

    public static final String DP_RESOURCE_URL          = "resourceURL";
    public static final String DP_RESOURCE_JNDI_NAME    = "resourceJNDIName";

    public static final String DP_MAIL_REF_PROPS  =	"mailRefProperties";

    // SS persistence variables
    public static final String DP_NON_SSSW_PERSISTENCE_INFO = "nonSSSWPersistenceInfo";
    /**
     * DP_PERSISTENCE_INFO and DP_NON_SSSW_PERSISTENCE_INFO are distinct keys, so code that checks
     * one does not see the other.
     */
    public static final String DP_PERSISTENCE_INFO     = "persistenceInfo";
    public static final String DP_BEAN_PERS_INFOLIST   = "beanPersistenceInfoList";
    public static final String DP_BEAN_PERS_INFO       = "beanPersistenceInfo";
    public static final String DP_DATA_SOURCE_NAME     = "dataSourceName";
    public static final String DP_SQL_HANDLER          = "sqlHandler";
    public static final String DP_SQL_HANDLER_CLASS_NAME = "sqlHandlerClassName";
    public static final String DP_ISOLATION_LEVEL      = "isolationLevel";
    /**
     * These two values spell the names of the matching java.sql.Connection isolation constants;
     * they are the only isolation values defined here.
     */
    public static final String DP_TRANSACTION_READ_COMMITTED = "TRANSACTION_READ_COMMITTED";
    public static final String DP_TRANSACTION_SERIALIZABLE   = "TRANSACTION_SERIALIZABLE";
    public static final String DP_PRIMARY_KEY          = "primaryKey";
    public static final String DP_PRIMARY_KEY_CLASS    = "primaryKeyClass";
    public static final String DP_FINDER_METHODS_LIST  = "finderMethodsList";
    public static final String DP_FINDER_METHOD        = "finderMethod";
    public static final String DP_METHOD               = "method";
    public static final String DP_METHOD_PARAMS        = "methodParams";
    public static final String DP_SQL                  = "sql";
    public static final String DP_SQL_WHERE_CLAUSE     = "sqlWhereClause";
    public static final String DP_EJB_QL               = "ejbQL";
    /**
     * DD_BEAN_PERS_INFO has the same value as DP_BEAN_PERS_INFO, so equals comparisons treat the
     * two constants as the same key.
     */
    public static final String DD_BEAN_PERS_INFO       = "beanPersistenceInfo";
    public static final String DP_DELAY_INSTANTIATION  = "delayInstantiation";
    /**
     * Relation keys pair a relation name and role with the CMR field and its column names, with an
     * optional link table for the mapping.
     */
    public static final String DP_RELATION_LIST        = "relationsList";
    public static final String DP_RELATION_NAME        = "relationName";
    public static final String DP_RELATION_ROLE        = "relationRole";
    public static final String DP_RELATION             = "relation";
    public static final String DP_CMR_FIELD_NAME       = "cmrFieldName";
    public static final String DP_COLUMN_NAMES         = "columnNames";
    public static final String DP_LINK_TABLE           = "linkTable";
    public static final String DP_LINK_TABLE_COLUMN_NAMES = "linkTableColumnNames";
    public static final String DP_TABLE                = "table";
    public static final String DP_FIELD                = "field";
    public static final String DP_CMP_FIELD_NAME       = "cmpFieldName";
    public static final String DP_COLUMN_NAME          = "columnName";
    public static final String DP_SQL_TYPE             = "sqlType";
    public static final String DP_DELTA_TYPE           = "deltaType";
    /**
     * DP_AUTO_INC has two companion names, a sequence name and a table name.
     */
    public static final String DP_AUTO_INC             = "autoInc";
    public static final String DP_AUTO_INC_SEQUENCE_NAME = "autoIncSequenceName";
    public static final String DP_AUTO_INC_TABLE_NAME  = "autoIncTableName";

    public static final String DP_MESSAGE_BEAN          = "messageBean";
    public static final String DP_DESTINATION_NAME      = "destinationName";
    public static final String DP_CONNECTION_FACTORY_NAME = "connectionFactoryName";
    public static final String DP_USERNAME              = "userName";
    public static final String DP_PASSWORD              = "password";
    public static final String DP_TIMEOUT               = "timeout";
    /**
     * Message-bean session and pool sizing keys; their values are read as strings here and any
     * numeric parsing happens elsewhere.
     */
    public static final String DP_SS_MAX_MSGS           = "serverSessionMaxMsgs";
    public static final String DP_INITIAL_POOL_SIZE     = "initialPoolSize";
    public static final String DP_MAX_POOL_SIZE         = "maxPoolSize";
    public static final String DP_POOLING_POLICY        = "poolingPolicy";
    /**
     * The only two values defined for DP_POOLING_POLICY.
     */
    public static final String DP_POOLING_POLICY_CREATE = "CREATE";
    public static final String DP_POOLING_POLICY_FAIL   = "FAIL";
    public static final String DP_CLIENT_ID             = "clientID";
    public static final String DP_SUBSCRIPTION_NAME     = "subscriptionName";
    public static final String DP_SELECTOR_ADDON        = "selectorAddon";

    public static final String DP_STORE_TRUE_BYTE_ARRAY = "storeTrueByteArray";

    /**
     * A substitution list holds substitution entries, and each entry carries an SQL statement.
     */
    public static final String DP_SQL_SUBSTITUTION_LIST = "sqlSubstitutionList";
    public static final String DP_SQL_SUBSTITUTION      = "sqlSubstitution";
    public static final String DP_SQL_STATEMENT         = "sqlStatement";

    /**
     * The lifecycle keys use the exact EJB callback method names, so they can be matched directly
     * against method names.
     */
    public static final String DP_EJB_CREATE            = "ejbCreate";
    public static final String DP_EJB_REMOVE            = "ejbRemove";
    public static final String DP_EJB_LOAD              = "ejbLoad";
    public static final String DP_EJB_STORE             = "ejbStore";

    // IIOP info

    public static final String DP_IOR_SECURITY_CONFIG	= "iorSecurityConfig";
    /**
     * Transport settings, which use DP_INTEGRITY, DP_CONFIDENTIALITY and the two trust keys, are
     * separate from the AS and SAS context settings below.
     */
    public static final String DP_TRANSPORT_CONFIG      = "transportConfig";

    public static final String DP_INTEGRITY             = "integrity";
    public static final String DP_CONFIDENTIALITY       = "confidentiality";
    public static final String DP_ESTABLISH_TRUST_IN_CLIENT	= "establishTrustInClient";
    public static final String DP_ESTABLISH_TRUST_IN_SERVER	= "establishTrustInServer";
    public static final String DP_AS_CONTEXT			= "asContext";
    public static final String DP_AUTH_METHOD			= "authMethod";
    public static final String DP_REALM					= "realm";
    public static final String DP_AS_CONTEXT_REQUIRED	= "asContextRequired";
    public static final String DP_SAS_CONTEXT			= "sasContext";
    public static final String DP_CALLER_PROPAGATION	= "callerPropagation";
    /**
     * The cipher-suite keys are split by purpose, one for confidentiality and one for integrity.
     */
    public static final String DP_CONF_CIPHER_SUITES = "confidentialityCipherSuites";
    public static final String DP_INTE_CIPHER_SUITES = "integrityCipherSuites";


    /**
     * The fixed values shared by the IIOP security settings above; DP_USERNAME_PASSWORD is the
     * auth-method value.
     */
    public static final String DP_NONE                  = "NONE";
    public static final String DP_SUPPORTED             = "SUPPORTED";
    public static final String DP_REQUIRED              = "REQUIRED";
    public static final String DP_USERNAME_PASSWORD     = "USERNAME_PASSWORD";

}
