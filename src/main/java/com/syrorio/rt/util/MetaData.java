/*
 * Models metadata as a tree. Each MetaData node carries a type keyword, a flat list of name/value
 * properties, and an ordered chain of child nodes inherited from TreeDataStoreNode. Properties sit
 * as alternating name and value entries in one ArrayList and are found by a case-insensitive scan
 * that ignores a leading '/'. Setting a value to null removes its pair. Typed getters convert the
 * stored object or fall back to a default or null, while findChild, getTypedMetaData,
 * sortChildren, mergeMeta and copyInto walk the child chain through getFirstChild and
 * getNextMetaData. The string constants supply the type keywords and property names, and two
 * static helpers wrap Java serialization to and from byte arrays.
 */
package com.syrorio.rt.util;

import com.syrorio.shr.aghttp.AgoIOException;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
* MetaData is a TreeDataStoreNode with some utility
* methods for getting, creating, and managing sub-data.<p>
*
* Each node has a type keyword, a list of name/value properties
* and an ordered list of MetaData child nodes.
*/
public class MetaData extends TreeDataStoreNode implements AgiMetaData
{
	// The empty string type
	public static final String EMPTYSTRING = "";
	// The empty string meta
	public final static String META_EMPTY = EMPTYSTRING;
	// The empty string type
	public final static String METATYPE_NORMAL = EMPTYSTRING;

	/**
	 * Type keyword compared by findChild, equals, getProperties and typeFromMeta. The no-argument
	 * constructor sets METATYPE_NORMAL, and setType never replaces the keyword with null.
	 */
	private String m_objType; // Type keyword

	/**
	* The value list is a property list of the name/value
	* pairs that the document contains.
	*/
	private ArrayList m_obj; ///< property list of meta data

	private Object  m_instantiatedObject = null;

	// These are static magic tokens
	public final static String METADATA_BASECLASS     = "com.syrorio.rt.util.MetaData";

	// Types
	public final static String METATYPE_METADATA = "MetaData";
	/**
	 * Type keywords like these are passed to setType and to the type argument of findChild and
	 * getTypedMetaData. findChild compares them ignoring case, so two keywords that differ only in
	 * case select the same children.
	 */
	public final static String METATYPE_CLASS = "Class";
	public final static String METATYPE_CLASS_LIST = "ClassList";
	public final static String METATYPE_CLIENT_THREAD = "ClientThread";
	public final static String METATYPE_PROP     = "PROP";
	public final static String METATYPE_CODE     = "CODE";
	public final static String METATYPE_BAND     = "BAND";
	public final static String METATYPE_RESOURCE = "RESOURCE";
	public final static String METATYPE_RESOURCEDIR = "RESOURCEDIR";
	public final static String METATYPE_RESOURCEFILE = "RESOURCEFILE";
	public final static String METATYPE_RESOURCEDIR_PACKED_METAFILE = "RESOURCEDIR_PACKED_METAFILE";
		public final static String METATYPE_RESOURCE_PACKED_METAFILE="RESOURCE_PACKED_METAFILE";


	public final static String METATYPE_CONTENT  = "CONTENT";

	// New object types
	public final static String METATYPE_AGENT    = "AGENT";
	public final static String METATYPE_DBEXPORT = "DBEXPORT";

	public final static String METATYPE_EVENTS = "Events";
	public final static String METATYPE_EVENT = "Event";
	public final static String METATYPE_METHODS = "Methods";
	/**
	 * Holds the same string as METATYPE_METHODS, so a type search for either constant finds the
	 * same nodes.
	 */
	public final static String METATYPE_METHOD = METATYPE_METHODS;
	public final static String METATYPE_FIELDS = "Fields";
	public final static String METATYPE_FIELD = "Field";
	public final static String METATYPE_PROPERTIES = "Properties";
	public final static String METATYPE_PARAMETERS = "Parameters";
	public final static String METATYPE_PARAMETER = "Parameter";
	public final static String METATYPE_LOCALS = "Locals";
	public final static String METATYPE_PROPERTY = "Property";
	public static final String METATYPE_CATEGORY = "Category";

	public final static String METATYPE_DATASET   = "DATASET";
	public final static String METATYPE_DSOREFLIST   = "DSORefList";
	public final static String METATYPE_HTMLTEMPLATE   = "HtmlTemplate";
	public final static String METATYPE_TEMPLATEPAGE   = "TemplatePage";
	public final static String METATYPE_URL_REFERENCE = "URL_Reference";
	public final static String METATYPE_EXPRESSIONS = "Expressions";
	public final static String METATYPE_EXPRESSION = "EXPRESSION";
	public final static String METATYPE_DEPENDS	= "DEPENDS";
	public final static String METATYPE_RELS_LAYOUT	= "RELSLAYOUT";
	public final static String METATYPE_HIERARCHY	= "HIERARCHY";
	public final static String METATYPE_ALIAS	= "ALIAS";
	public final static String METATYPE_LIST	= "List";
	public final static String METATYPE_STYLE	= "Style";
	public final static String METATYPE_EXCEPTION	= "Exception";
	public static final String METATYPE_COLUMN_FIXUP = "ColumnFixup";
	public static final String METATYPE_ORDERING = "Ordering";
	public final static String METATYPE_SESSION = "Session";


	public static final String METATYPE_SERVER = "ClusterServer";
	public static final String METATYPE_DISTRIBUTION = "Distribution";
	public static final String METATYPE_LOADBALANCER = "LoadBalancer";
	public static final String METATYPE_DISPATCHER = "Dispatcher";

	public final static String  METATYPE_TRIGGER = "TRIGGER";
	public final static String  METATYPE_THREAD = "Thread";

	public final static String  METATYPE_JAR = "Jar";
	public final static String  METATYPE_WHOLECODE = "WHOLECODE";
	public static final String METATYPE_JSP_JAR = "JspJar";
	public static final String METATYPE_WAR = "War";
	public static final String METATYPE_EAR = "Ear";
    public static final String METATYPE_CAR = "Car";
	public static final String METATYPE_EJB_JAR = "EJBJar";

	public static final String METATYPE_DATABASE = "DATABASE";
	public static final String METATYPE_TABLE = "TABLE";
	public static final String METATYPE_COLUMN = "COLUMN";
	public static final String METATYPE_PRIMARYKEY = "PRIMARYKEY";
	public static final String METATYPE_FOREIGNKEY = "FOREIGNKEY";
	public static final String METATYPE_INDEX = "INDEX";
	public static final String METATYPE_VIEW = "VIEW";
	public static final String METATYPE_RELATIONSHIP = "RELATIONSHIP";
	public static final String METATYPE_DBDATATYPES = "DBDataTypes";
	public static final String METATYPE_DATATYPE = "DataType";
	public static final String METATYPE_COLUMN_SPEC = "ColumnSpec";

	public static final String METATYPE_VENDOR = "VENDOR";
	public static final String METATYPE_DBPLATFORMS = "DBPLATFORMS";
	public static final String METATYPE_DBMS = "DBMS";
	public static final String METATYPE_OPTIONS = "OPTIONS";
	public static final String METATYPE_JDBCDRIVERS = "JDBCDRIVERS";
	public static final String METATYPE_LDSKEYS = "LDSKEYS";
	public static final String METATYPE_DBDRIVERS = "DBDRIVERS";
	public static final String METATYPE_SEQTABLE = "SEQTABLE";
	public static final String METATYPE_SEQTRIGGER = "SEQTRIGGER";
	public static final String METATYPE_DBPRODUCT = "DBPRODUCT";
	public static final String METATYPE_PLATFORM = "PLATFORM";
	public static final String METATYPE_DBVERSION = "DBVERSION";
	public static final String METATYPE_DRIVER = "DRIVER";
	public static final String METATYPE_INFO = "INFORMATION";
	public static final String METATYPE_RESTRICTIONS = "RESTRICTIONS";
	public static final String METATYPE_SUPPORTED = "SUPPORTED";
	public static final String METATYPE_SUPPORTED_JDBCDATATYPES = "JDBCDataTypes";
	public static final String METATYPE_DELETE_CONSTRAINT = "DELETECONSTRAINT";
	public static final String METATYPE_UPDATE_CONSTRAINT = "UPDATECONSTRAINT";
	public static final String METATYPE_FUNCTIONS = "FUNCTIONS";
	public static final String METATYPE_EXCLUDE = "EXCLUDE";
	public static final String METATYPE_DRIVERSET     = "DRIVERSET";

	// Connection Option strings
	public static final String METATYPE_DRV_PROPERTIES = "PROPERTIES";
	public static final String METATYPE_ORACLEOPTIMIZERMODE = "ORACLEOPTIMIZERMODE";
	public static final String METATYPE_OUTERJOIN = "OUTERJOIN";
	public static final String METATYPE_OUTERJOININFO = "OUTERJOININFO";

	public static final String METATYPE_CLUSTER= "Cluster";
	public static final String METATYPE_CACHEMGRGROUP="CacheMgrGroup";
	public static final String METATYPE_LOADMGRGROUP="LoadMgrGroup";
	public static final String METATYPE_DISPATCHERGROUP="DispatcherGroup";
	public static final String METATYPE_CLUSTERENV= "ClusterEnv";
	public static final String METATYPE_CACHEMGR= "CacheMgr";
	public static final String METATYPE_LOADMGR= "LoadMgr";
	public static final String METATYPE_DISPATCHERMGR= "DispatcherMgr";

	public static final String METATYPE_EJBINFO = "EJBInfo";
	public static final String METATYPE_EJBMETHOD = "EJBMethod";
	public static final String METATYPE_ORBPLATFORMS="ORBPLATFORMS";



	public static final String META_DISPLAYNAMES = "DisplayNames";
	public static final String META_NAMES = "Names";
	public static final String META_DISPLAYNAME = "DisplayName";
	public static final String META_ORBINIT = "Initialization";
	public static final String META_ORBQUERY = "QFactory";
	public static final String META_ORBACTIVATION = "OrbActivation";
	public static final String META_ORBPORTABLEREMOBJ = "OrbPortableRemoteObject";
	public final static String META_PROPERTIESFILE = "PropertiesFile";


    public static final String METATYPE_CONNECTION_OPTIONS = "CONNECTION_OPTIONS";
    public static final String METATYPE_DATABASE_TABLES = "DATABASE_TABLES";
    public static final String METATYPE_SYSTEM_TABLES = "SYSTEM_TABLES";
    public static final String METATYPE_OTHER_DRIVER = "OTHER_DRIVER";
    public static final String METATYPE_DBPROPERTY = "DBPROPERTY";


	/**
	* MetaData strings
	*
	*/
	public static final String  META_CLASS_FILES = "ClassFiles";

	/**
	 * Property names from here on are keys for getObjectValue and setValue. Because getIndex
	 * ignores case, setValue never adds a second property whose name differs only in case; it
	 * overwrites the first one instead.
	 */
	public final static String META_CLASS				= "ClassName";

	public final static String META_BASECLASS				= "BaseClass";
	public final static String META_DESIGNERCLASS 			= "DesignerClass";
	public final static String META_CODEGENCLASS			= "CodeGenClass";

	public static final String  META_PACKAGE = "PackageName";
	public final static String META_INTERNAL_CLASS_NAMES	= "InternalClassNames";
	public final static String META_INTERFACES				= "Interfaces";
	public final static String META_PERSISTENT				= "Persistent";
	public final static String META_IS_PRIMITIVE			= "IsPrimitive";
	public final static String META_IS_INTERFACE			= "IsInterface";
	public final static String META_IS_IDL					= "IsIDL";
	public final static String META_JAVA_DATA_TYPE			= "JavaDataType";
	public final static String META_JAVA_CLASS				= "JavaClass";
	public final static String META_SEMANTIC_DATA_TYPE		= "SemanticDataType";
	public final static String META_PROPERTYEDITORCLASS		= "PropertyEditorClass";

	public final static String META_EDITOR					= "Editor";
	public final static String META_LAYOUT					= "Layout";

	public final static String META_CATEGORY				= "Category";
	public final static String META_READ_ONLY				= "ReadOnly";
	public final static String META_EDITABLE				= "Editable";
	public final static String META_DEFAULT					= "Default";
	public final static String META_HOST_DEFAULT			= "HostDefault";
	public final static String META_TRIGGERS_USED			= "TriggersUsed";
	public final static String META_SCHEDULED_TYPE			= "ScheduledType";
	public final static String META_INTERFACES_USED			= "InterfacesUsed";
	public final static String META_TYPE				 	= "Type";
	public final static String META_SUBTYPE					= "Subtype";
	public final static String META_STYLE_TYPE				= "StyleType";
	public final static String META_BOUNDS					= "Bounds";
	public final static String META_BOUNDS_X				= "BoundsX";
	public final static String META_BOUNDS_Y				= "BoundsY";
	public final static String META_BOUNDS_WIDTH			= "BoundsWidth";
	public final static String META_BOUNDS_HEIGHT			= "BoundsHeight";
	public final static String META_TITLE					= "Title";
	public final static String META_TITLE_EXPRESSION		= "TitleExpression";
	public final static String META_COLOR					= "Color";
	public final static String META_FONT_IDENTIFIER			= "FontIdentifer";
	public final static String META_FONT_NAME				= "FontName";
	public final static String META_FONT_SIZE				= "FontSize";
	public final static String META_FONT_STYLE				= "FontStyle";
	public final static String META_ALIGNMENT				= "Alignment";
	public final static String META_IDENTIFIER				= "Identifier";
	public final static String META_NAME					= "Name";
	public final static String META_BORDER					= "Border";
	public final static String META_BACKGROUND_COLOR		= "BackgroundColor";
	public final static String META_BACKGROUND_IMAGE		= "BackgroundImage";
	public final static String META_BACKGROUND_IMAGE_MODE	= "BackgroundImageMode";
	public final static String META_SELECTION_COLOR			= "SelectionColor";
	public final static String META_CARET_COLOR			= "CaretColor";
	public final static String META_TEXT_COLOR				= "TextColor";
	public final static String META_INDENT					= "Indent";
	public final static String META_TRANSPARENT				= "Transparent";
	public final static String META_TOGGLE					= "Toggle";
	public final static String META_ACTIONS		 			= "Actions";
	public final static String META_MIN_VALUE				= "MinValue";
	public final static String META_MAX_VALUE				= "MaxValue";
	public final static String META_MIN_LENGTH				= "MinLength";
	public final static String META_MAX_LENGTH				= "MaxLength";
	public final static String META_BOUND_PROPERTY			= "BoundProperty";
	public final static String META_EXPRESSION				= "Expression";
	public final static String META_EXPRESSION_DATA			= "ExpressionData";
	public final static String META_EXPRESSION_DEPENDS		= "ExpressionDependencies";
	public final static String META_EXPRESSION_ID			= "ExpressionID";
	public final static String META_CONTROL					= "Control";
	public final static String META_PATTERN					= "Pattern";
	public final static String META_STYLE		 			= "Style";
	public final static String META_CODE					= "Code";
	public final static String META_WHERE_CLAUSE			= "WhereClause";
	public final static String META_ORDER_BY				= "OrderBy";
	public final static String META_URL					= "URL";
	public final static String META_DEPLOYMENT_PATH     	        = "DeploymentPath";
	public final static String META_DEPLOYMENT_VERSION  	        = "DeploymentVersion";
	public final static String META_REF						= "Ref";
	public final static String META_ARGUMENT	 			= "Argument";
	public final static String META_ARGUMENT2 				= "Argument2";
	public final static String META_ARGUMENT3 				= "Argument3";
	public final static String META_ARGUMENT4 				= "Argument4";
	public final static String META_SOUND					= "Sound";
	public final static String META_IMAGE					= "Image";
	public final static String META_IMAGE_MODE				= "ImageMode";
	public final static String META_PRESSED_IMAGE			= "PressedImage";
	public final static String META_CARET_IMAGE				= "CaretImage";
	public final static String META_TAB_ORDER				= "TabOrder";
	public final static String META_WEBBASE					= "Webbase";
    public final static String META_HOST                    = "Host";
    public static final String  META_OLD_HOST = "OldHost";
    public final static String META_REFERENCED_CLASS    = "RefClass";
	public final static String META_TOOLTIPTEXT				= "ToolTipText";
	public final static String META_HELPINFO				= "HelpInfo";
	public final static String META_NO_INITIAL_QUERY			= "NoInitialQuery";
	public final static String META_SECURITY_OBJECT			= "SecurityObjectType";
	public final static String META_FULLY_QUALIFIED_NAME	= "FullyQualifiedName";
	public final static String META_PERMISSIONS_TYPE		= "PermissionsType";
	public final static String META_PERMISSIONS				= "Permissions";
	public final static String META_DESCRIPTION				= "Description";
	public final static String META_PASSWORD				= "Password";
	public final static String META_FULLNAME				= "FullName";
	public final static String META_SHORTNAME				= "ShortName";
	public final static String META_CERTIFICATE_TYPE	      = "CertificateType";
	public final static String META_VALUE				      = "Value";
	public final static String META_LABEL				      = "Label";
	public final static String META_DEF_VALUE			      = "DefValue";
	public final static String META_STATE				      = "State";
	public final static String META_FIELD				      = "Field";
	public final static String META_FIELDREF			      = "FieldRef";
	/**
	 * Same string as META_TABLE_REF further down, so both constants address one property on a
	 * node.
	 */
	public final static String META_TABLEREF			      = "TableRef";
	public final static String META_TABLEREFS			      = "TableRefs";
	public final static String META_VARNAME 			      = "VarName";
	public final static String META_EVENT				      = "Event";
	public final static String META_MSG				            = "Msg";
	public final static String META_MANGLEDNAME		      = "MangledName";
	public final static String META_STORAGE				= "Storage";
	public final static String META_ID		 		= "Id";
	public final static String META_METHOD		 		= "Method";
	public final static String META_DECLARATIONS 		= "Declarations";
	public final static String META_IMPORTS 		      = "Imports";
	public final static String META_USERCODE 			= "UserCode";
	public final static String META_INTERMEDIATE_RESULT 	= "IntermediateResult";
	public final static String META_FETCH_AHEAD_ROWS 		= "FetchAheadRows";
	public final static String META_MAX_CLIENT_ROWS 		= "MaxClientRows";
	public final static String META_ROW_FETCH_TIMEOUT 	= "RowFetchTimeout";
	public final static String META_INDEX =      "Index";
	public final static String META_ACTIVE =     "Active";
	public final static String META_SCHEDULE =   "Schedule";
	public final static String META_POPUSER =    "PopUser";
	public final static String META_STARTDATE =  "StartDate";
	public final static String META_STOPDATE =   "StopDate";
	public final static String META_LINK_CLAUSE =  "LinkClause";
	public final static String META_LINK_DEPENDENCIES = "LinkDependencies";
	public final static String META_SID =  		"SID";
	public final static String META_ALIAS =  	"Alias";

	/**
	 * The key is Width with no prefix, so it is a different property from META_WIDTH, whose key
	 * starts with an underscore.
	 */
	public final static String META_BANDWIDTH =	"Width";
	public final static String META_BANDHEIGHT =	"Height";
	public final static String META_MARGIN = 	      "Margin";
	public final static String META_SIZE = 	            "Size";
	public final static String META_VISIBILITY =  "Visibility";
	public final static String META_METHOD_MODIFIERS = "MethodModifiers";
	public final static String META_GENERATED_METHODS = "GeneratedMethods";
	public final static String META_HIDDEN =  "Hidden";
	public final static String META_EXPANDED =  "Expanded";
	public final static String META_MULTISELECT =  "Multiselect";
	public final static String META_MULTISELECT_ROWS =  "MultiSelectRows";
	public final static String META_SHOW = "Show";
	public final static String META_IN_AGGREGATE = "InAggregate";

	// Column properties
	public final static String META_TABLE_REF = "TableRef";
	public final static String META_GRID = "Grid";

	public final static String META_ACCESS_RIGHTS = "AccessRights";
	public final static String META_RETURN_TARGET = "ReturnTarget";
	public final static String META_RETURN_ID = "ReturnID";
	public final static String META_SQLTYPE = "SQLType";
	public final static String META_NONE = "None";
	public final static String META_FILEDIR = "FileDir";
	public final static String META_FILENAME = "FileName";
	public final static String META_FILEPATH = "FilePath";

	public final static String META_FILEPATH_ALT = "FilePathAlt";

	public final static String META_EMBEDDED = "Embedded";
	public final static String META_PUTABLE = "Putable";
	public final static String META_DRIVERSET = "DriverSet";
	public final static String META_PLATFORM = "Platform";
	public final static String META_HINT = "Hint";
	public final static String META_OVERRIDE = "Override";

	public final static String META_DBDRIVER = "DBDriver";
	public final static String META_DBDRIVERLIST = "DBDriverList";
	public final static String META_DBLDSLIST = "DBLDSList";
	public final static String META_OTHER_BEANS = "OtherBeans";

	public final static String META_JARFILE = "JarFileName";
	public final static String META_IS_EJB_JAR	= "IsEJBJar";
	public final static String META_JARFILES = "JarFiles";
	public final static String META_AGCBEAN_CLASSES = "AgcBeanClasses";

	// Catalog properties
	public final static String META_CATALOG = "Catalog";

	public final static String META_SUPPORTFORCELOGON = "SupportForceLogOn";
	public final static String META_FORCELOGON = "ForceLogOn";
	public final static String META_SUPPORT_APPLY_TO_DESCENDENTS = "SupportApplyToDescendents";
	public final static String META_APPLY_TO_DESCENDENTS = "ApplyToDescendents";

	public final static String META_VERSION_MAJOR = "VersionMajor";
	public final static String META_VERSION_MINOR = "VersionMinor";

	public final static String META_QUOTE_IDENTIFIERS = "QuoteIdentifiers";
	public final static String META_PRESERVE_IDENTIFIERS_CASE = "PreserveIdentifiersCase";
	public final static String META_OWNER = "Owner";
	public final static String META_TABLENAME = "TableName";
	public final static String META_COLUMNNAME = "ColumnName";

	public final static String META_RUNONLY = "RunOnly";
	public final static String META_TESTONLY = "TestOnly";
	public final static String META_CASESENSITIVE = "CaseSensitive";

	public final static String META_BASE_TABLE = "BaseTable";
	public final static String META_SUBFORM_NAME = "SubformName";
	public final static String META_SUBVIEW_NAME = "SubviewName";
	public final static String META_CHECKOUT_USER = "CheckoutUser";
	public final static String META_CLIENT_STRING = "ClientString";
	public final static String META_ROWSETDESC  = "RowSetDescriptor";
	public final static String META_BANDDESC= "BandDescriptor";
	public final static String META_DESIGNER_FIELD = "DesignerField";

	public final static String META_DATA_SOURCE = "DataSource";


	public final static String META_SERVERONLY = "ServerOnly";
	public final static String META_BREAKPOINTS = "Breakpoints";
	public final static String META_OBJECT = "Object";
	public final static String META_CONTENTTYPE    		= "Content-Type";    // Mirrors HTTP
	public final static String META_CONTENTLENGTH  		= "Content-Length";  // Mirrors HTTP
	public final static String META_LASTMODIFIED   		= "Last-Modified";   // Mirrors HTTP
	public final static String META_USES_JARS = "UsesJars";
	public final static String META_ADDITIONAL_JARS = "AdditionalJars";
	public final static String META_DEPL_PLAN_USES_JARS = "DeplPlanUsesJars";
	public final static String META_CONVERTED_USES_JARS = "ConvertedUsesJars";

	public static final String META_UUID = "UUID";

	public static final String META_BUSY_TIME = "BusyTime";

	public static final String  META_DISTINCT = "Distinct";


	public static final String META_NEW_NAME = "NewName";

	public static final String META_IS_LOGGED_ON = "IsLoggedOn";
	public static final String META_IS_PREFERRED_EVENT = "IsPreferredEvent";
	public static final String META_IS_ALIVE = "IsAlive";
    public final static String META_PROTOCOLS = "Protocols";
	public final static String META_IS_TEMPLATE           = "IsTemplate";

	public final static String META_CP_WEBBASE = "SilverStreamDatabase";

	public static final String META_CP_FLOATING = "FloatingConnectionPool";

	public static final String META_CP_CONNECTOR = "ConnectorConnectionPool";

	public static final String META_DSA_CS = "DSA Cipher Suite";
	public static final String META_RSA_CS = "RSA Cipher Suite";
	public static final String META_ENABLED = "Enabled";

	public static final String META_DONTENABLEHISTORYFIXUP = "DontEnableHistoryFixup";


	/**
	 * Each capability is a single bit, so capabilities combine with | and are tested with &. For
	 * example, READ | WRITE gives 0x0003.
	 */
	public static final int META_CAPABILITY_READ    = 0x0001;
	public static final int META_CAPABILITY_WRITE   = 0x0002;
	public static final int META_CAPABILITY_PROTECT = 0x0004;
	public static final int META_CAPABILITY_SELECT	= 0x0008;
	public static final int META_CAPABILITY_EXECUTE	= 0x0010;

	/**
	 * The access constants reuse the capability bits one for one, so an access mask and a
	 * capability mask can be compared or combined directly.
	 */
	public static final int META_ACCESS_READ    = META_CAPABILITY_READ;
	public static final int META_ACCESS_WRITE   = META_CAPABILITY_WRITE;
	public static final int META_ACCESS_PROTECT = META_CAPABILITY_PROTECT;
	public static final int META_ACCESS_SELECT	= META_CAPABILITY_SELECT;
	public static final int META_ACCESS_EXECUTE	= META_CAPABILITY_EXECUTE;

	/**
	 * Worked values: META_ACCESS_READ_WRITE is 1 | 2 = 3, and META_ACCESS_RWP is 1 | 2 | 4 = 7.
	 */
	public static final int META_ACCESS_READ_WRITE = (META_CAPABILITY_READ | META_CAPABILITY_WRITE),
										  META_ACCESS_RWP = (META_CAPABILITY_READ | META_CAPABILITY_WRITE | META_CAPABILITY_PROTECT);

	/**
	 * No bit is set, so any & test of this mask against a capability bit gives zero.
	 */
	public static final int META_ACCESS_NO_ACCESS	= 0;

	/**
	 * All five bits together: 0x01 | 0x02 | 0x04 | 0x08 | 0x10 = 0x1F, which is 31 in decimal.
	 */
	public static final int META_ACCESS_ALL_ACCESS = (META_CAPABILITY_READ | META_CAPABILITY_WRITE | META_CAPABILITY_PROTECT | META_CAPABILITY_SELECT | META_CAPABILITY_EXECUTE);

	/**
	 * Each index is the shift of the matching bit. For example, META_ACCESS_SELECT_INDX is 3, and
	 * 1 << 3 = 0x0008 = META_CAPABILITY_SELECT. META_ACCESS_NUM_PERMS equals the number of
	 * capability bits, five.
	 */
	public static final int META_ACCESS_READ_INDX 		= 0;
	public static final int META_ACCESS_WRITE_INDX 		= 1;
	public static final int META_ACCESS_PROTECT_INDX 	= 2;
	public static final int META_ACCESS_SELECT_INDX		= 3;
	public static final int META_ACCESS_EXECUTE_INDX	= 4;
	public static final int META_ACCESS_NUM_PERMS		= 5;

	// connection strings
	public final static String META_MAJOR_VERSION = "MajorVersion";
	public final static String META_MINOR_VERSION = "MinorVersion";
	public final static String META_DDL_FACTORY = "DDLFactory";
	public final static String META_DML_FACTORY = "DMLFactory";
	/**
	 * Same string as META_ORBQUERY, so both constants refer to one property key.
	 */
	public final static String META_Q_FACTORY = "QFactory";
	public final static String META_JDBC_CONN_MGR = "JdbcConnMgr";
	public final static String META_JDBC20_DS_FACTORY = "Jdbc20DataSourceFactory";
	public final static String META_DEF_JDBCDRIVER = "DefaultJdbcDriver";
	public final static String META_DEF_DBDRIVER = "DefaultDBDriver";
	public final static String META_JDBCDRIVER_VERSION = "JdbcDriverVersion";
	public final static String META_DATABASENAME = "DatabaseName";
	public final static String META_USER = "User";
	public final static String META_PASSWD = "Passwd";
	public static final String META_JDBCDRIVER = "JdbcDriver";
	public static final String META_JDBCURL = "JdbcURL";
	public static final String META_JDBCURLATTR = "JdbcURLAttr";
	public static final String META_DRIVER_PROPS = "DriverProps";
	public static final String META_JDBC20_CPDS = "ConnectionPoolDataSource";
	public static final String META_JDBC20_XADS = "XADataSource";
	public static final String META_JDBC20_DS_CONFIG_PROPS
		= "PoolDataSourceConfigProps";
	public static final String META_LDSKEY = "LDSKey";

	public final static String META_CONN_POOL_NAME = "ConnectionPoolName";
        public final static String META_MIN_CONNS = "MinConns";
        public final static String META_MAX_CONNS = "MaxConns";
	public final static String META_IDLE_CONN_TIMEOUT="IdleConnTimeout";
	public final static String META_CONN_WAIT_TIMEOUT="ConnWaitTimeout";
	public static final String META_IS_XA = "IsXA";
    public final static String META_LOGGING_LEVEL = "LoggingLevel";
    public static final String META_XA_POOLING = "XAPooling";

	public final static String META_TBLINFOMAP = "TblInfoMapping";
	public final static String META_FKEYINFOMAP = "FkeyInfoMapping";
	public final static String META_ITEM_DELETABLE = "IsDeletable";

	public static final String META_PROPERTY = "Property";

	// EJB Beans related properties
	public final static String META_EJB_ENABLED				= "IsEnabled";
	public final static String META_EJB_HOMES               = "EjbHomes";
	public final static String META_EJB_JNDI_NAMES          = "EjbJndiNames";
	public final static String META_SUPPORTS_USER_TRANSACTION           = "SupportsUserTransaction";
	public final static String META_CSIV2_REALM_MAP = "Csiv2RealmMap";

	public final static String META_CAR_CLIENT_JAR_NAME         = "ClientJarName";

	public static final String META_DATADIR = "DataDir";
	public static final String META_HTMLTEMPLATE = "HtmlTemplate";
	public static final String META_DATASET = "DataSet";

	public final static String META_VIA = "Via";
	public final static String META_USER_AGENT = "UserAgent";
	public static final String META_CLIENT_LIST = "ClientList";
	public final static String META_SOCKET = "Socket";
	public final static String META_SESSION = "Session";
	public final static String META_STATUS = "Status";

	// Database Metadata properties
	public final static String META_DBPRODUCT = "_DBProduct";
	/**
	 * These database keys start with an underscore, which keeps them apart from unprefixed keys
	 * even under the case-insensitive lookup. For example, META_FOREIGNKEY and META_FKEY name two
	 * separate properties.
	 */
	public final static String META_DBVERSION = "_DBVersion";
	public final static String META_TABLE = "_Table";
	public final static String META_DBNAME = "_DbName";
	public final static String META_COLTYPE = "_ColType";
	public final static String META_WIDTH = "_Width";
	public final static String META_SCALE = "_Scale";
	public final static String META_UNIQUE = "_Unique";
	public final static String META_INDEXED = "_Indexed";
	public final static String META_NOTNULL = "_NotNull";
	public final static String META_AUTOINC = "_AutoInc";
	public final static String META_AUTONAME = "_AutoName";
	public final static String META_KEY = "_Key";
	public final static String META_COLSEQ = "_ColSeq";
	public final static String META_DESC = "_Desc";
	public final static String META_CREATOR = "_Creator";
	public final static String META_VISIBLEINDESIGNER = "_VisibleInDesigner";
	public final static String META_USEREDITABLE = "_UserEditable";
	public final static String META_REFTABLE = "_RefTable";
	public final static String META_COLUMNS = "_Columns";
	public final static String META_REFCOLS = "_RefCols";
	public final static String META_TABLESPACE = "_TableSpace";
	public final static String META_TABLE1 = "_Table1";
	public final static String META_TABLE2 = "_Table2";
	public final static String META_TABLE1COLS = "_Table1Cols";
	public final static String META_TABLE2COLS = "_Table2Cols";
	public final static String META_OPERATORS = "_Operators";
	public final static String META_UPDATERULE = "_UpdateRule";
	public final static String META_DELETERULE = "_DeleteRule";
	public final static String META_SCHEMAVERMAJOR = "_SchemaVerMajor";
	public final static String META_SCHEMAVERMINOR = "_SchemaVerMinor";
	public final static String META_COMMENTS = "_Comments";

    public final static String META_TRIGGER_SQL = "_TriggerSql";

	/**
	 * getIndex and setValue treat a leading '!' or '^' as an ordinary character of the name. Only
	 * a leading '/' is stripped during lookup.
	 */
	public static final String META_TXTSRCHCOLS = "!TxtSrchCols";
	public static final String META_TXTSRCHSOURCE = "!TxtSrchSource";

	public static final String META_VERSIONED = "^Versioned";
	public static final String META_VERSIONNAME = "^VersionedName";
	public static final String META_VERSIONBASENAME = "^VersionBaseName";
	public final static String META_JOIN_TYPE        = "JoinType";
	public final static String META_HARD_REL                = "HardRelationship";
	public final static String META_RELATIONSHIP = "Relationship";
	public final static String META_PARENT = "Parent";

	// Property names for Footer
	public final static String META_SHOW_FOOTER = "ShowFooter";
	public final static String META_FOOTER_NAME = "FooterName";
	public final static String META_FOOTER_ALWAYS = "FooterAlways";

	// Property names for Header
	public final static String META_SHOW_HEADER = "ShowHeader";
	public final static String META_HEADER_NAME = "HeaderName";
	public final static String META_HEADER_ALWAYS = "HeaderAlways";

	// misc properties
	public final static String META_COLUMN_NUM = "ColumnNumber";
	public final static String META_VISIBLE = "Visible";
	public final static String META_IDLE = "Idle";


	// General metadata attributes:
	public final static String META_EXTRANAMECHARS              = "ExtraNameChars";
	public final static String META_FATALVENDORERRORCODES       = "FatalVendorErrorCodes";
	public final static String META_PINGDATABASESYNTAX          = "PingDatabaseSyntax";

	// Data type attributes:
	public final static String META_MAXCOLUMNLENGTH             = "MaxColumnLength";
	public final static String META_MAXTABLELENGTH              = "MaxTableLength";
	public final static String META_DEFVARCHARLENGTH            = "DefVarCharLength";
	public final static String META_MAXVARCHARLENGTH            = "MaxVarCharLength";
	public final static String META_DEFCHARLENGTH               = "DefCharLength";
	public final static String META_MAXCHARLENGTH               = "MaxCharLength";

	// Database management attributes:
	public final static String META_SINGLEDATABASE              = "SingleDatabase";
	public final static String META_ALTERWITHADDCOLUMN          = "AlterWithAddColumn";
	public final static String META_ALTERWITHAUTOINCR           = "AlterWithAutoIncr";
	public final static String META_PKEY                        = "PrimaryKey";
	public final static String META_FKEY                        = "ForeignKey";
	public final static String META_AUTOUNCREMENT               = "AutoIncrement";
	public final static String META_AUTOINCRSEQNAME             = "AutoIncrSeqName";
	public final static String META_TABLESPACENAME              = "TableSpaceName";

	// Optimizer attributes:
	public final static String META_EXPRESSIONSINORDERBY        = "ExpressionsInOrderBy";
	public final static String META_ESCAPEINLIKE                = "EscapeInLike";
	public final static String META_EXPRESSIONSINLIKE           = "ExpressionsInLike";
	public final static String META_SHAREDCONNECTION        = "SharedConnections";
	public final static String META_EXPRESSIONSWITHLVC		 = "ExpressionsWithLVC";
	public final static String META_FUNCTIONDEFAULTVALUE          = "x";
	public final static String META_UPPERCASE                   = "UpperCase";
	public final static String META_LOWERCASE                   = "LowerCase";

	public final static String META_OUTERJOIN                   = "OuterJoin";
	public final static String META_CASCADE             = "Cascade";
	public final static String META_SETNULL             = "SetNull";
	public final static String META_RESTRICT            = "Restrict";
	public final static String META_VALUES              = "Values";
	public final static String META_NOACTION            = "NoAction";
	public final static String META_SETDEFAULT          = "SetDefault";
	public final static String META_INITIALLYDEFERRED   = "InitiallyDeferred";
	public final static String META_INITIALLYIMMEDIATE  = "InitiallyImmediate";

	public final static String META_NOTDEFERRABLE			= "NotDeferrable";
	public final static String META_HOMEGROWNAUTOINCR       = "HomeGrownAutoIncr";
	public final static String META_DATE                    = "MAKEDATE";
	public final static String META_TIME                    = "MAKETIME";
	public final static String META_TIMESTAMP                   = "MAKETIMESTAMP";
	public final static String META_DATEFORMAT          = "DATEMASK";
	public final static String META_TIMEFORMAT          = "TIMEMASK";
	public final static String META_TIMESTAMPFORMAT             = "TIMESTAMPMASK";
	public final static String META_DATESEPARATOR       = "DATESEPARATOR";
	public final static String META_FOREIGNKEY                  = "_ForeignKey";


	public final static String META_SDBNAME = "sDBName";
	public final static String META_SUSER = "sUser";
	public final static String META_SPASSWD = "sPasswd";
	public final static String META_SJDBCDRIVER = "sJdbcDriver";
	public final static String META_SJDBCURL = "sJdbcURL";
	public final static String META_SJDBCURLATTR = "sJdbcURLAttr";
	public final static String META_SLDSKEY = "sLdsKey";
	public final static String META_SDBDRIVER = "sDBDriver";
	public final static String META_SHADOWED = "Shadowed";
	public final static String META_SMIN_CONNS = "sMinConns";
	/**
	 * getIndex ignores case, so the mixed capitals in this key have no effect on which property it
	 * finds.
	 */
	public final static String META_SMAX_CONNS = "sMAxConns";
	public final static String META_SVALUE = "sValue";


	// joins
	public final static String META_LEFTTABLE = "LeftTable";
	public final static String META_LEFTALIAS = "LeftAlias";
	public final static String META_LEFTCOLUMN = "LeftColumn";
	public final static String META_RIGHTTABLE = "RightTable";
	public final static String META_RIGHTALIAS = "RightAlias";
	public final static String META_RIGHTCOLUMN = "RightColumn";
	public final static String META_FROMOUTERSYNTAX = "FromOuterSyntax";
	public final static String META_WHEREOUTERSYNTAX = "WhereOuterSyntax";
	public final static String META_OUTERTABLES = "OuterTables";

	/**
	 * Change codes 1 through 4. The g_ fields below hold some of these codes as Integer objects
	 * for places that need an object rather than an int.
	 */
	public final static int New = 1;
	public final static int Delete = 2;
	public final static int Modified = 3;
	public final static int Replace = 4;

	/**
	 * Join kinds numbered 1 and 2. They are plain ints, not bit flags.
	 */
	public final static int INNER_JOIN = 1;
	public final static int OUTER_JOIN = 2;

	/**
	 * Referential action codes numbered 0 to 7. Their names match the string constants
	 * META_CASCADE through META_NOTDEFERRABLE declared earlier.
	 */
	public final static int Cascade = 0;
	public final static int Restrict = 1;
	public final static int SetNull = 2;
	public final static int NoAction = 3;
	public final static int SetDefault = 4;
	public final static int InitiallyDeferred = 5;
	public final static int InitiallyImmediate = 6;
	public final static int NotDeferrable = 7;

	/**
	 * Boxed through Misc.getInteger. Only New, Delete, Modified and Replace, plus Cascade,
	 * Restrict and SetNull, have a boxed field here.
	 */
	public final static Integer g_New = Misc.getInteger(New);
	public final static Integer g_Delete = Misc.getInteger(Delete);
	public final static Integer g_Modified = Misc.getInteger(Modified);
	public final static Integer g_Replace = Misc.getInteger(Replace);

	public final static Integer g_Cascade = Misc.getInteger(Cascade);
	public final static Integer g_Restrict = Misc.getInteger(Restrict);
	public final static Integer g_SetNull = Misc.getInteger(SetNull);
	public final static String META_DISTR_WEIGHTED = "DistrWeighted";
	public final static String META_DISTR_ROTATION = "DistrRotation";
	public final static String META_SERVER_WEIGHT = "ServerWeight";
	public final static String META_SERVER_ROTATION = "ServerRotation";
	public final static String META_REGISTRY 	= "Registry";
	public final static String META_PORT 		= "Port";
	public final static String META_OLD_PORT   = "OldPort";
	public final static String META_HTTP_PORT 		= "HTTPPort";
	public final static String META_HTTPS_PORT 		= "HTTPSPort";
	public final static String META_HTTPSD_PORT 		= "HTTPSDPort";
	public final static String META_HTTP_PORT_RT 		= "HTTPPortRuntime";
	public final static String META_HTTP_PORT_DES 		= "HTTPPortDesign";
	public final static String META_HTTP_PORT_ADMIN 		= "HTTPPortAdministration";
	public final static String META_HTTPS_PORT_RSA_RT 		= "HTTPSPortRuntime";
	public final static String META_HTTPS_PORT_RSA_DES 		= "HTTPSPortDesign";
	public final static String META_HTTPS_PORT_RSA_ADMIN = "HTTPSPortAdministration";
	public final static String META_HTTPS_PORT_DSA_RT 		= "HTTPSDPortRuntime";
	public final static String META_HTTPS_PORT_DSA_DES 		= "HTTPSDPortDesign";
	public final static String META_HTTPS_PORT_DSA_ADMIN 	= "HTTPSDPortAdministration";
	public final static String META_LISTEN_RMI_IIOP			= "ListenRMIIIOP";
	public final static String META_DATE_CREATED = "DateCreated";
	public final static String META_LAST_MODIFIED = "LastModified";
	public static final String  META_ACTIVECLUSTER = "ActiveCluster";

	public final static String	META_CACHEMGRGROUP = "CacheMgrGroup";
	public final static String	META_LOADMGRGROUP = "LoadMgrGroup";
	public final static String	META_DISPATCHERGROUP = "DispatcherGroup";

	public final static String	META_CLUSTER_ID = "ClusterID";
	public final static String	META_CACHEMGRGROUP_ID = "CacheMgrGroupID";
	public final static String	META_LOADMGRGROUP_ID = "LoadMgrGroupID";
	public final static String	META_DISPATCHERGROUP_ID = "DispatcherGroupID";




	/* META Values stored with the Capability Types*/
	public final static int META_CONVERSIONONINPUT = 1;
	/**
	 * Sequential codes, not bit flags. The values lie between 1 and 11 and cannot be combined with
	 * | the way the capability bits can.
	 */
	public final static int META_CONVERSIONONOUTPUT =2;
	public final static int META_CONVERTINPUT =3;
	public final static int META_CONVERTOUTPUT =4;
	public final static int META_NEEDWHERECLAUSEFORAUTOINCR =5;
	public final static int META_CACHEINSERTWITHAUTOINCR=6;
	public final static int META_TRANSLATEOTHERDATATYPE=8;
	public final static int META_NILISNULL=9;
	public final static int META_READLONGCOLUMNSFIRST=10;
	public final static int META_SUPPORTSYNONYMS=11;
	public static final String META_TRIGGER_SCHEDULED = "AgiScheduledListener";
	public static final String META_TRIGGER_MAIL  = "AgiMailListener";
	public static final String META_TRIGGER_TABLE = "AgiTableListener";
	public static final String META_TRIGGER_SERVER = "AgiServerListener";
	public static final String META_TRIGGER_INVOKED = "AgiInvokedListener";
	public static final String META_TRIGGER_USERCONTENT = "AgiUserContentListener";
	public static final String META_TRIGGER_DATASOURCE = "AgiDataSourceListener";
	public static final String META_TRIGGER_HTTP = "AgiHttpListener";
	public static final String META_TRIGGER_CLUSTER = "AgiClusterListener";



	public static final String META_TRIGGER_SERVLET = "Servlet";

	public static final String META_TABLE_NAME_LIST="TableNameList";
	public static final String META_SYS_TABLE_NAME_LIST="AgSysTableNameList";
	public static final String META_TABLE_NAME_PATTERN="TableNamePattern";
	public static final String INVALID_TABLE_NAMES="InvalidTableNames";
	public static final String PATTERNS_NOT_RESOLVED="PatternsNotResolved";
	public static final String TABLE_LIST_NAME_DELETIONS="TableListNameDeletions";
	public static final String TABLE_LIST_NAMEPATTERN_DELETIONS="TableListNamePatternDeletions";
	public static final String TABLE_LIST_NAME_ADDITIONS="TableListNameAdditions";
	public static final String TABLE_LIST_NAMEPATTERN_ADDITIONS="TableListNamePatternAdditions";

	// Statistics types
	public final static String METATYPE_STATSET	= "StatSet";
	public final static String METATYPE_STATINFO	= "StatInfo";
	public final static String METATYPE_STATREQUEST	= "StatRequest";
	public final static String META_STATNAME			= "StatName";
	public final static String META_OWNERPATH		= "OwnerPath";
	public final static String META_STATNAMES		= "StatNames";
	public final static String META_PATH			= "Path";
	public final static String META_STAT_VERSION	= "StatVersion";

	/* property/tree names */
	public final static String META_TABLES				= "Tables";
	public final static String META_FORMS				= "Forms";
	public final static String META_VIEWS				= "Views";
	public final static String META_PAGES				= "Pages";
	public final static String META_MEDIA				= "Media";
	public final static String META_GENERAL				= "General";
	public final static String META_IMAGES				= "Images";
	public final static String META_JARS				= "Jars";
	public final static String META_JAVABEANS			= "JavaBeans";
	public final static String META_SOUNDS				= "Sounds";
	public final static String META_OBJECTS				= "Objects";

	// names for XML dtd
	public final static String META_DOM_TYPE	= "AgDomType";
	public final static String META_XML_NAME	= "AgXMLName";
	public final static String META_XML_VALUE	= "AgXMLValue";

	// JNDI naming for EJBs
	public final static String META_JNDI_NAME	= "jndi-name";


	public final static String META_MAIN_CLASS = "MainClass";


	// Parcel form types (MetaData.METATYPE_PART)
	public static final String METATYPE_PART = "Part";
 		// Fields used by (MetaData.METATYPE_PART)
 		public static final String META_BYTES = "ByteData";
		public static final String META_RELATIVE_PATH = "RelPath";
	 	public static final String META_EXTENSION = "Extension";
		public static final String META_PART_KIND = "PartKind";


	private final static String indent = "                    ";


	//
	//   Metadata creation methods
	//

	/**
	 * Creates an instance of the supplied baseclass whose header is configured to be a basic
	 * MetaData node--if the baseClass argument is null a MetaData node will be instantiated.
	 * @param baseClass String The class name of the type of object to instantiate--assumes a zero length constructor
	 */
	public static final MetaData createMetaData(String baseClass) {

		// A null name gives a plain MetaData. Otherwise AGC.createObjectInstance builds the named
		// class, and the result is cast. A non-null object that is not a MetaData throws
		// ClassCastException at the cast.
		return (baseClass == null ? new MetaData() : (MetaData)AGC.createObjectInstance(baseClass, null));
	}

	/**
	 * Starts with METATYPE_NORMAL, no properties and no children. Every constructor must create
	 * m_obj, because all property methods dereference it.
	 */
	public MetaData()
	{
		super();

		m_objType = METATYPE_NORMAL;
		m_obj = new ArrayList();
	}

	/**
	 * Takes the type exactly as given, without the null check that setType applies.
	 */
	public MetaData(String type)
	{
		super();

		m_objType = type;
		m_obj = new ArrayList();
	}

	/**
	* A callback for various types to fix up incompatable
	* changes that may have occured since spool file creation. <p>
	*
	*
	* This callback can <i>only</i> fix up properties it contains.
	* If it needs to clear dependent information or create
	* structures it must use <tt>postparse</tt>.
	*/

	public void preparse(Object arg)
	{
	}
	/**
	* A callback for various types to fix up circular references
	* that can't be handled by the parser.
	*
	* @param arg parse specific argument
	*/


	public void postparse(Object arg)
	{
	}

	/**
	 * Returns null both at the root and when the parent is some other kind of TreeNode.
	 */
	public final MetaData getParentMetaData()
	{
		TreeNode par = getParent();
		return (par instanceof MetaData ? (MetaData)par : null);
	}

	/**
	 * Returns getParentMetaData typed as the AgiMetaData interface that this class implements.
	 */
	public final AgiMetaData getParentAgiMeta() { return getParentMetaData(); }

	/**
	 * Steps along the sibling chain from the head i times, so the cost grows with i. With children
	 * A, B, C, getChild(1) moves once, from A to B. An index past the last child yields null, and
	 * a negative index returns the first child.
	 */
	public final MetaData getChild(int i)
	{
		MetaData node = (MetaData)getHead();

		for(int x = 0; node != null && x < i; x ++)
			node = (MetaData)node.getNext();

		return node;
	}

	public final AgiMetaData getAgiMetaChild(int i) { return getChild(i); }


	/**
	 * Appends a new, empty, plain MetaData at the end of the child list and returns it so the
	 * caller can fill it in.
	 */
	public MetaData addChild()
	{
		return addChild(new MetaData());
	}

	/**
	 * Links child at the tail with appendTail and returns the same object, so a call can be nested
	 * in further setup.
	 */
	public MetaData addChild(MetaData child)
	{
		appendTail(child);
		return child;
	}

	/**
	 * The insertion is done by previous itself, so the child lands next to previous wherever it is
	 * linked. This node is not consulted or checked.
	 */
	public void insertChildAfter(MetaData child, MetaData previous)
	{
		previous.insertAfter(child);
	}

	/**
	 * Mirrors insertChildAfter: next performs the insertion, so the child goes just ahead of next
	 * in next's own list.
	 */
	public void insertChildBefore(MetaData child, MetaData next)
	{
		next.insertBefore(child);
	}

	public final String getType()
	{
		return m_objType;
	}

	/**
	 * A null argument is ignored and the old type is kept. This keeps getType non-null for nodes
	 * built by the no-argument constructor.
	 */
	public final void setType(String typ)
	{
		if(typ != null)
			m_objType = typ;
	}

	/**
	 * Detaches this node through the inherited remove and returns the result cast to AgiMetaData.
	 */
	public final AgiMetaData removeMeta() { return (AgiMetaData)remove(); }

	/**
	* Return an enumeration of this list.
	* This enumerates each element in this list.
	*
	* @return java.util.Enumeration the list of elements
	*/
	public Enumeration depthFirstElements()
	{
		return new MetaDataEnumeration(this);
	}

	/**
	* Get a property from a metadata node given a name
	*
	* @param s the property name
	* @return the property object, or null if it's not found
	*/
	public Object getProperty(String s)
	{
		// Uses the same case-insensitive, '/'-tolerant lookup as getObjectValue. A name that was
		// never set and one that was removed both give null, since null values are never stored.
		return getObjectValue(s);
	}

	/**
	* Set a property in a metadata node given a name and an object.
	*
	* @param s the property name
	* @param rvProperty the object to add
	* @return boolean always true unless set in a derived type
	*/
	public boolean setProperty(String s, Object rvProperty)
	{
		// Passing null removes the property rather than storing null, because the name-based
		// setValue deletes on null.
		setValue(s, rvProperty);
		return true;
	}

	/**
	* Remove a property from a metadata node.
	*
	* @param sName the property name
	* @return previous Object of the property removed or null if not present
	*/
	public Object deleteProperty(String sName)
	{
		// The value is read before deleteIndex removes the pair, so the caller receives the value
		// that was just removed.
		int nIndex = getIndex(sName);

		if (-1 == nIndex)
			return null;

		Object rvObject = getValue(nIndex);
		deleteIndex(nIndex);
		return rvObject;
	}

	/**
	* Rename a property
	* @param sOldName The old name string
	* @param sName The string to rename it too
	* @return true if the rename was successful; or false if the old name string didn't exist
	*/
	public boolean renameProperty(String sOldName, String sName)
	{
		// Only the name slot of pair i changes, so the value and the pair's position are kept. The
		// new name is stored exactly as given, with no '/' stripping.
		int i = getIndex(sOldName);

		if (-1 == i) return false;
		setName(i, sName);
		return true;
	}

	/**
	* Extract the 'Property' Metanodes from this MetaData node.
	* @return the properties or null if none.
	*/
	public Properties getProperties()
	{
	   // Created lazily, so the method returns null, not an empty Properties, when no child
	   // qualifies.
	   Properties props = null;

	   // Only direct children are scanned. Property nodes deeper in the tree are not collected.
	   for (MetaData mdTemp = getFirstChild(); null != mdTemp; mdTemp = mdTemp.getNextMetaData())
	   {
          // Exact, case-sensitive match on the type keyword, unlike findChild, which ignores case.
          if(METATYPE_PROPERTY.equals(mdTemp.getType()))
        {
              // The casts expect both values to be Strings. A stored Number here throws
              // ClassCastException instead of being converted as getStringValue would.
              String sName = (String)mdTemp.getProperty(META_NAME);
              String sValue = (String)mdTemp.getProperty(META_VALUE);

              // Children missing either Name or Value are skipped. A later child with the same
              // Name replaces an earlier one in the Properties table.
              if (null != sName && null != sValue)
              {
            if (null == props)
                props = new Properties();
                props.put(sName, sValue);
        		}
          }
	    }
	    return props;
    }

	/// Metadata queries

	public Object getObjectValue(String sName)
	{
		int index = getIndex(sName);

		// -1 from getIndex means the name is absent and maps to null. Otherwise the value slot of
		// that pair is returned.
		return index == -1 ? null : getValue(index);
	}

	public final String getStringValue(String sName)
	{
		// Defaults to EMPTYSTRING, so this overload returns a non-null String even for absent
		// keys.
		return getStringValue(sName, EMPTYSTRING);
	}

	public String getStringValue(String sName, String defaultVal)
	{
		Object obj = getObjectValue(sName);

		try
		{
			// A null obj casts without error and takes defaultVal. A non-String throws
			// ClassCastException, and control moves to the Number attempt below.
			String in = (String)obj;

			return (in != null ? in : defaultVal);
		}
		catch(Exception e)
		{
			// Try converting if not string
			try
			{
				// Numbers are rendered with toString, so Integer 42 becomes "42". Any other type,
				// such as a Boolean or an array, fails this cast too and yields defaultVal.
				Number num = (Number)obj;

				return (num != null ? num.toString() : defaultVal);
			}
			catch(Exception e2)
			{
				return defaultVal;
			}
		}
	}
	public String[] getStringArrayValue(String sName)
	{
		Object obj = getObjectValue(sName);
		String[] nameArray = null;

		try
		{
			// A String[] is returned as the stored array itself, so changes made by the caller
			// alter this node's value. A single String is wrapped, turning "A" into {"A"}. Any
			// other type, or a missing key, yields null.
			if (obj instanceof String[])
				nameArray = (String[])obj;
			else if(obj instanceof String)
			{
				nameArray = new String[1];
				nameArray[0] = (String)obj;
			}
			else
				nameArray = null;
		}
		catch(Exception e)
		{
		}
		return nameArray;
	}

	public int getIntValue(String sName, int iDefault)
	{
		try
		{
			// Narrows through intValue: a Double 3.9 gives 3, and a Long beyond the int range
			// wraps around. A non-numeric value raises ClassCastException, which the catch turns
			// into iDefault.
			Number num = (Number)getObjectValue(sName);
			return (num != null ? num.intValue() : iDefault);
		}
		catch(Exception ex)
		{
			return iDefault;
		}
	}

	public long getLongValue(String sName, long lDefault)
	{
		try
		{
			// Same pattern as getIntValue but read through longValue, so Long values keep their
			// full range.
			Number num = (Number)getObjectValue(sName);
			return (num != null ? num.longValue() : lDefault);
		}
		catch(Exception ex)
		{
			return lDefault;
		}
	}

	public double getDoubleValue(String sName, int dDefault)
	{
		try
		{
			// A missing or non-numeric value returns the int default, widened to double.
			Number num = (Number)getObjectValue(sName);
			return (num != null ? num.doubleValue() : dDefault);
		}
		catch(Exception ex)
		{
			return dDefault;
		}
	}

	public boolean getBooleanValue(String sName, boolean defaultVal)
	{
		Object obj = getObjectValue(sName);
		// Allow for 1 or 0 coding
		if(obj instanceof Boolean)
		{
			// Avoid cast exception
			return ((Boolean)obj).booleanValue();
		}
		try
		{
			Number num = (Number)obj;

			// Any non-zero int counts as true, so Integer 2 gives true. A Double 0.5 truncates to
			// 0 and gives false. Strings such as "true" are not parsed; they fail the cast and
			// yield defaultVal.
			return (num != null ? num.intValue() != 0 : defaultVal);
		}
		catch(Exception ex)
		{
			return defaultVal;
		}
	}

	public int[] getIntArrayValue(String sName)
	{
		try
		{
			// A missing key gives null through the cast. A value of another type throws
			// ClassCastException, which is caught and returns null. The stored array itself is
			// returned, not a copy.
			return (int[])getObjectValue(sName);
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	public Color getColorValue(String sName, Color defaultVal)
	{
		Object obj = getObjectValue(sName);

		if(obj != null)
		{
			if(obj instanceof Color)
			{
				return (Color)obj;
			}
			// An int[] is read as red, green and blue, so {255, 0, 0} gives pure red. Arrays of
			// any other length fall through to defaultVal. java.awt.Color throws
			// IllegalArgumentException for components outside 0 to 255, and that is not caught
			// here.
			if(obj instanceof int[])
			{
				int[] val = (int[])obj;

				if(val.length == 3)
				{
					return new Color(val[0], val[1], val[2]);
				}
			}
		}
		return defaultVal;
	}

	///
	/// Name/value manipulations
	///
	public Object setValue(String propName, Object obj)
	{
		Object oldVal = null;
		int nValues = getValueCount();
		String sFixedName = propName;

		// propName must be non-null and hold at least one character, since its first char is read.
		// One leading '/' is dropped, so "/Name" and "Name" address the same pair.
		if ('/' == propName.charAt(0))
		{
			sFixedName = propName.substring(1); //  Name must not begin with /
		}

		// Very inefficient algorithm but scale is assumed to be very small

		for(int ct = 0; ct < nValues; ct ++)
		{
			// Matching ignores case: with an existing "Name", setting "NAME" replaces the value
			// but keeps the original spelling of the key. setValue(ct, obj) deletes the pair when
			// obj is null. The previous value is returned in both cases.
			if(sFixedName.equalsIgnoreCase(getName(ct)))
			{
				oldVal = getValue(ct);
				setValue(ct, obj);

				return oldVal;
			}
		}

		// If not found and the value is non-null, it's new

		if(obj != null)
		{
			// New pairs go at the end, name first and then value, which keeps the even/odd layout
			// that getName and getValue rely on. A null value for an unknown name adds nothing,
			// and null is returned.
			m_obj.add(sFixedName);
			m_obj.add(obj);

		}
		return oldVal;
	}

	public void setValue(String sName, boolean value)
	{
		// Boxes the primitive through the Misc helper and stores it with the Object overload, so
		// an existing name, matched ignoring case, is overwritten.
		setValue(sName, Misc.getBoolean(value));
	}

	public void setValue(String sName, int value)
	{
		// Same route as the boolean overload. getIntValue, getLongValue and getBooleanValue can
		// all read the result back through Number.
		setValue(sName, Misc.getInteger(value));
	}

	public void setValue(String sName, long value)
	{
		// new Long creates a fresh box on each call. The value is then stored like any other
		// object.
		setValue(sName, new Long(value));
	}

	public void setValue(String propName, double value)
	{
		// Boxes through Misc.getDouble. Reading the value back through getIntValue truncates its
		// fraction.
		setValue(propName, Misc.getDouble(value));
	}

	public final int getValueCount()
	{
		// m_obj holds names and values in alternating slots, so the pair count is the size halved
		// by a right shift. For example, ["Name", "A", "Width", 5] has 4 entries and 2 properties.
		return m_obj.size() >> 1;
	}

	public final int getIndex(String sName)
	{
		String sFixedName = sName;
		// Applies the same '/' stripping as setValue so that stored and queried names agree. sName
		// must be non-null and have at least one character.
		if ('/' == sName.charAt(0)) {
			sFixedName = sName.substring(1);
		}

		int nValues = getValueCount();

		// Very inefficient algorithm but scale is assumed to be very
		// small

		for(int i = 0; i < nValues; i ++) {
			// The first case-insensitive match wins. When no name matches, the method returns -1,
			// which getObjectValue, deleteProperty and renameProperty test for.
			if(sFixedName.equalsIgnoreCase(getName(i)))
				return i;
		}

		return -1;
	}

	/**
	 * Pair i keeps its name at slot 2i and its value at 2i + 1. With the list above, getName(1)
	 * reads slot 2, "Width". An index at or past getValueCount makes the ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public final String getName(int index) { return (String)m_obj.get(index * 2); }

	public final void setName(int index, String name) { m_obj.set(index * 2, name); }

	public final Object getValue(int index) { return m_obj.get(index * 2 + 1); }

	public final void setValue(int index, Object val)
	{
		// A null value removes the whole pair instead of storing null. This keeps stored values
		// non-null and lets getObjectValue use null to mean absent.
		if(val != null)
			m_obj.set(index * 2 + 1, val);
		else
			deleteIndex(index);
	}

	public final boolean deleteIndex(int index)
	{
		int x;

		try
		{
			// The index is doubled to its name slot, and remove is then called twice at that same
			// position, because the first removal shifts the value into it. Deleting pair 1 of
			// ["Name", "A", "Width", 5] removes "Width" and then 5. An out-of-range index throws
			// on the first remove and returns false.
			for(index <<= 1, x = 2; x > 0; x --)
				m_obj.remove(index);

			return true;
		}
		catch(IndexOutOfBoundsException ex)
		{
			return false;
		}
	}

	///
	/// FDL Conversion Methods
	///

	/**
	* Dump the contents of this metadata in FDL format
	*
	* @param out MetaDataStreamer the fdl output context
	* @exception java.io.IOException If there is an error in writing FDL
	*/
	public boolean toFDL(MetaDataStreamer out) throws IOException
	{
		// Hands this node to the streamer's putPropertyList and returns true afterwards. An
		// IOException from the streamer propagates to the caller.
		out.putPropertyList(this);

		return true;
	}

	///
	/// Copying methods
	///

	public Object clone()
	{
		// Always produces a plain MetaData, even when this node is a subclass. copyInto fills it
		// with copies of the children and of any array-valued properties.
		MetaData clone = new MetaData();

		copyInto(clone);
		return clone;
	}

	public MetaData clone(AgiMetaStreamFilter f)
	{
		InputStream in = null;
		MetaData clone = null;
		try
		{
			in = MetaDataStreamer.toInputStream(this, f, 1);
			// The copy is made by streaming this node out with filter f and parsing the bytes
			// back. If either step throws IOException, clone stays null and null is returned.
			clone = MetaDataParser.fromStreamNE(in);
		}
		catch(IOException ex) { }
		finally
		{
			// Closes the stream in finally whether parsing succeeded or not. An error while
			// closing is ignored.
			try { if(in != null) in.close(); } catch(IOException ex2) { }
		}
		return clone;
	}

	/**
	* Creates a copy exactly like this node below the passed node.
	* This includes all child nodes and propertis but not the parent and
	* siblings.
	*/
	public void copyInto(MetaData node)
	{
		// node is emptied first, so its old properties and children are discarded rather than
		// merged. Its own parent and siblings stay as they are.
		node.clear();
		copyNode(node);

		for(MetaData ch = getFirstChild(); ch != null; ch = ch.getNextMetaData())
		{
			// Each child copy is a new plain MetaData, so subclass types of children are not kept.
			// The recursive copyInto copies whole subtrees.
			MetaData subNode = new MetaData();
			node.addChild(subNode);

			ch.copyInto(subNode);
		}
	}

	private void copyNode(MetaData node)
	{
		// setType ignores null, so a source whose type is null leaves the target's existing type
		// in place.
		node.setType(getType());

		int nValues = getValueCount();

		for (int ct = 0; ct < nValues; ct ++)
		{
			// int, String and byte arrays get fresh arrays, so later edits to one node's array do
			// not show in the other. String elements stay shared, and any other value, such as a
			// Color, is shared by reference.
			Object ref = getValue(ct); // Make sure to copy arrays as well
			Object obj;

			if(ref instanceof int[])
			{
				int[] ar = (int[])ref;
				int[] nar = new int[ar.length];

				System.arraycopy(ar, 0, nar, 0, ar.length);
				obj = nar;
			}
			else if(ref instanceof String[])
			{
				String[] ar = (String[])ref;
				String[] nar = new String[ar.length];

				System.arraycopy(ar, 0, nar, 0, ar.length);
				obj = nar;
			}
			else if(ref instanceof byte[])
			{
				byte[] ar = (byte[])ref;
				byte[] nar = new byte[ar.length];

				System.arraycopy(ar, 0, nar, 0, ar.length);
				obj = nar;
			}
			else
			{
				obj = ref;
			}
			// copyInto cleared node beforehand, so each name is new here, and the pairs land at
			// the end in the same order as in the source.
			node.setValue(getName(ct), obj);
		}
	}

	public void clear()
	{
		int nValues = getValueCount();

		// Always deletes pair 0, because each deletion shifts the remaining pairs down. nValues is
		// read once before the loop, so the loop runs exactly once per stored pair.
		for(int x = 0; x < nValues; x ++) deleteIndex(0);

		TreeNode node;

		// Children are detached one at a time from the head until none remain. The type keyword is
		// left unchanged.
		while((node = getFirstChild()) != null)
		{
			node.remove();
		}
	}

    /**
     * Clear a MetaData node of all its children.
     */
    public void clearChildren() {
        TreeNode node;

        // Same child loop as clear, but the properties and the type are kept.
        while((node = getFirstChild()) != null)
        {
            node.remove();
        }
    }

	/**
	* Routine <tt>getFirstChild()</tt> returns the first
	* child of this node.
	* @return a MetaData first child.
	*/
	public final MetaData getFirstChild() { return (MetaData)getHead(); }

	public final AgiMetaData getFirstAgiMetaChild() { return getFirstChild(); }

	/**
	* Routine <tt>getNextMetaData()</tt> returns the next node.
	* @return a MetaData next node.
	*/
	public final MetaData getNextMetaData() { return (MetaData)getNext(); }

	public final AgiMetaData getNextAgiMetaData() { return getNextMetaData(); }

	/**
	* Routine <tt>getPrevMetaData()</tt> returns the previous node.
	* @return a MetaData previous node.
	*/
	public final MetaData getPrevMetaData() { return (MetaData)getPrev(); }

	/**
	* Routine <tt>getPrevAgiMetaData()</tt> returns the previous node.
	* @return an AgiMetaData previous node.
	*/
	public final AgiMetaData getPrevAgiMetaData() { return getPrevMetaData(); }

	/**
	* Routine <tt>addChildIfNotPresent()</tt> will add the specified node as a child if it is not
	* already present.
	*/
	public void addChildIfNotPresent(MetaData child)
	{
		// Passing null for add means: do nothing if child is already a direct child, otherwise
		// append it.
		addChildIfNotPresent(child, null);
	}

	public void addChildIfNotPresent(MetaData child, MetaData add)
	{
		// Uses identity (==), not equals, so a distinct node that is equal in content is still
		// added. When add is given and child is found, child is first detached and then reinserted
		// ahead of add, which moves it.
		for(MetaData ch = getFirstChild(); ch != null; ch = ch.getNextMetaData())
		{
			if(ch == child)
			{
				if(add == null)
				{
					return; // Match
				}
				child.remove();
				break; // Found it, add it back in
			}
		}
		// With add null, child goes to the end of this list. Otherwise it is placed just ahead of
		// add, wherever add is linked, whether child was found or not.
		if(add == null)
			appendTail(child);
		else
			add.insertBefore(child); // Add and push forward
	}

	/**
	* Routine <tt>equals()</tt> returns whether the children and
	* child properties are equal.
	* @return a boolean.
	*/
	public boolean equals(Object obj)
	{
		// Runtime classes must match exactly, so a MetaData never equals an instance of a
		// subclass, and vice versa.
		if(obj == null) return false;

		Class c1 = getClass();
		Class c2 = obj.getClass();

		if(!c1.equals(c2)) return false;

		MetaData test = (MetaData)obj;
		// The type comparison here is case-sensitive, unlike findChild.
		if(!getType().equals(test.getType())) return false;

		int pos;
		int nValues = getValueCount();

		if(nValues != test.getValueCount()) return false;

		for(pos = 0; pos < nValues; pos ++)
		{
			String name = getName(pos);
			// Each name is looked up in test ignoring case, so property order and key case do not
			// matter, and values are compared with Misc.equals. Equal counts plus every name being
			// found make the two property sets correspond.
			int idx = test.getIndex(name);

			if(idx == -1) return false;
			if(!Misc.equals(getValue(pos), test.getValue(idx))) return false;
		}

		MetaData ch = getFirstChild();
		MetaData ch2 = test.getFirstChild();

		// Children are compared pairwise, in order and recursively. The final ch2 == null test
		// requires both child lists to end together.
		while(ch != null)
		{
			if(ch2 == null) return false;
			if(!ch.equals(ch2)) return false;

			ch = (MetaData)ch.getNext();
			ch2 = (MetaData)ch2.getNext();
		}
		return ch2 == null;
	}
	/**
	* Routine <tt>getTypedMetaData</tt> finds the nodes of interest.
	* If anything is not found it will be created if <tt>create</tt>
	* is specified, otherwise <tt>null</tt> is returned.
	* Convenience routine to get/store types.
	*
	*
	* @param type the type of container we're searching for
	* @param create whether to create it if we don't find it
	*/
	public MetaData getTypedMetaData(String type, boolean create)
	{
		MetaData child;
		// Only direct children are searched, and the type match ignores case. On a miss with
		// create true, a new node with the requested type is appended last; with create false,
		// null is returned. For example, a first getTypedMetaData(METATYPE_FIELDS, true) adds a
		// Fields child, and a second call finds that same node.
		if((child = findChild(type, null, null)) == null && create)
		{
			child = addChild();
			child.setType(type);
		}
		return child;
	}

	public AgiMetaData getTypedAgiMetaData(String type, boolean create) { return getTypedMetaData(type, create); }

	/**
	* Finds a child that matches defined types and attributes.
	*
	* @param type to match or null to not match
	* @param subAttrName the sub attribute to match or null to ignore
	* @param subAttrVal the value to match or null to ignore
	*/


	public MetaData findChild(String type, String subAttrName, Object subAttrVal)
	{
		// Compares a String subAttrVal case-sensitively. The IgnoreCase variants change only that
		// string comparison, because the type is matched ignoring case in every variant.
		return findChild(type, subAttrName, subAttrVal, false); // Not recursive
	}

	public MetaData findChild(String type, String subAttrName, Object subAttrVal, boolean rec)
	{
		return findChild(type, subAttrName, subAttrVal, rec, false);
	}

	public MetaData findChildIgnoreCase(String type, String subAttrName, Object subAttrVal)
	{
		return findChild(type, subAttrName, subAttrVal, false, true); // Not recursive
	}

	public MetaData findChildIgnoreCase(String type, String subAttrName, Object subAttrVal, boolean rec)
	{
		return findChild(type, subAttrName, subAttrVal, rec, true);
	}

	public MetaData findChild(String type, String subAttrName, Object subAttrVal, boolean rec, boolean ignoreCase)
	{
		for(MetaData child = getFirstChild(); child != null; child = child.getNextMetaData())
		{
			boolean match = true;

			if(type != null)
			{
				// The type is always matched ignoring case, whatever ignoreCase says. A null type
				// argument accepts any child.
				String tp = child.getType();
				if((tp == null) || (tp.equalsIgnoreCase(type) == false))
					match = false;
			}

			String subVal = null;
			if(subAttrName != null)
			{
				// The attribute is read through getStringValue, so a Number attribute takes part
				// in string comparisons by its string form. When a name is given, a child lacking
				// that attribute never matches.
				subVal = child.getStringValue(subAttrName, null);
				if(subVal == null)
					match = false;
			}
			if(match)
			{
				// The value doesn't match or need to match
				if(subAttrName == null || subAttrVal == null)
					return child;
				// If the value is a string compare the string values
				if(subAttrVal instanceof String)
				{
					// A String target is compared with equals or equalsIgnoreCase, depending on
					// ignoreCase. For example, a search for Name "orders" finds a child whose Name
					// is "Orders" only in the ignore-case variants.
					if(subVal != null)
					{
						if(ignoreCase)
						{
							if(subVal.equalsIgnoreCase((String)subAttrVal))
								return child;
						}
						else
						{
							if(subVal.equals((String)subAttrVal))
								return child;
						}
					}
				}
				// Else compare the objects
				else
				{
					// A non-String target is compared with equals against the raw stored object,
					// so Integer 5 matches a stored Integer 5 but not a stored Long 5.
					Object the_val = child.getObjectValue(subAttrName);
					if(the_val != null && the_val.equals(subAttrVal))
					{
						return child;
					}
				}
			}
			// If the match wasn't found, but recursive the walk into sub nodes
			if(rec)
			{
				// The descent happens right after each child is tested, so the search is
				// depth-first: a match inside an earlier child's subtree wins over a later
				// sibling.
				MetaData found = child.findChild(type, subAttrName, subAttrVal, true, ignoreCase);
				if(found != null)
					return found;
			}
		}
		// Nothing in the searched range matched.
		return null;
	}

	/**
	* Routine <tt>sortChildren()</tt> sorts the contained nodes into the
	* specified order by the property value.  Numbers and strings are supported
	* initially.
	*
	* @param key the key to use to sort
	*/

	public void sortChildren(String key)
	{
		sortChildren(this, key);
	}


	public static void sortChildren(TreeNode node, String key)
	{
		// The cast to Object selects the general overload, where a String key enables moving nodes
		// that lack the key to the end.
		sortChildren(node, (Object)key);
	}

	/**
	* Routine <tt>sortChildren()</tt> sorts the contained nodes into the
	* specified order by the property value.  Numbers and strings are supported
	* initially.  Nodes lacking a string key are placed after the sorted ones.
	*
	* @param key the key to use to sort
	*/
	public static void sortChildren(TreeNode node, Object key)
	{
		Vector compAr = new Vector();
		Vector dumpAr = new Vector();

		int compCount = 0;
		int dumpCount = 0;

		// Only a String key can be tested for presence on a node. With a String[] key, every child
		// takes part in the sort.
		boolean dumpable = key instanceof String;

		// Extract nodes that have the key to sort
		TreeNode ch;

		// Children are detached from the head one at a time until node is empty, and node is then
		// rebuilt from the two lists.
		while((ch = node.getHead()) != null)
		{
			ch.remove();

			// Nodes whose key property is null go to dumpAr in their original order, and they
			// never reach the sorter.
			if(dumpable && null == (String)((TreeDataStoreNode)ch).getProperty((String)key)) // Must have named key
			{
				dumpAr.add(ch);
				ch = null;
				dumpCount ++;
			}
			// Ensure it isn't dumped again
			if(ch != null)
			{
				compAr.add(ch);
				compCount ++;
			}
		}

		if(compCount != 0)
		{
			// AgSort.sort receives the key unchanged. The compare method below accepts both a
			// single property name and a String[] rule list as its argument.
			AgSort.sort(compAr, false, key);

			for(int ct = 0; ct < compCount; ct ++)
			{
				// Sorted nodes are reattached first and the set-aside ones after them, so nodes
				// without the key keep their original relative order at the end.
				node.appendTail((TreeNode)compAr.get(ct));
			}
		}

		if(dumpCount != 0)
		{
			for(int ct = 0; ct < dumpCount; ct ++)
			{
				node.appendTail((TreeNode)dumpAr.get(ct));
			}
		}
	}

	public static void sortChildren(TreeNode node, String key, boolean rec)
	{
		// The node is sorted before its children are visited, so the recursion follows the new
		// order. With rec false, only the top level is sorted.
		sortChildren(node, (Object)key);

		for(TreeNode chn = node.getHead(); chn != null; chn = chn.getNext())
		{
			if(rec)
				sortChildren(chn, key, rec);
		}
	}

	/**
	* Compare two compare objects.
	* @return &lt;0 if arg1 &lt; arg2, &gt;0 if arg1 &gt; arg2, and 0 if arg1 == arg2.
	*/

	public int compare(QSortCompare obj, Object arg)
	{
		// An argument that is not a TreeNode always ranks this node first, by returning -1.
		if (obj instanceof TreeNode == false)
			return -1;


		if (arg instanceof String)
		{
			String key	= (String)arg;
			TreeNode node	= (TreeNode)obj;
			// This node's value comes from getStringValue, so a missing key compares as
			// EMPTYSTRING. The other node's value is taken raw from getProperty and cast to
			// String.
			return AgSort.compare(getStringValue(key),
				(String)((TreeDataStoreNode)node).getProperty(key), AgSort.SORTSTRING, false, null);
		}
		else if (arg instanceof String[])
		{
			String[] keys	= (String[])arg;
			TreeNode node	= (TreeNode)obj;
			int res = 0;

			// keys[0] picks the primary rule: META_TYPE orders by the type table in keys, and
			// META_CONTENTTYPE orders by content-type rank. Any other marker returns -1 without
			// comparing.
			if(keys[0].equals(META_TYPE))
			{
				res = compareTypes(this, (MetaData)node, keys);
			}
			else if(keys[0].equals(META_CONTENTTYPE))
			{
				res = compareContentTypes(this, (MetaData)node);
			}
			else
			{
				return -1;
			}
			if(res != 0)
				return res;
			// On a tie, keys[1] is compared as a string, in the same way as the single-key form.
			return AgSort.compare(getStringValue(keys[1]),
				(String)((TreeDataStoreNode)node).getProperty(keys[1]), AgSort.SORTSTRING, false, null);
		}
		return -1;
	}

	/**
	* Compare two content types for order. Packages sort first, then
	* other known content types, then nodes without a content type.
	*/
	private int compareContentTypes(MetaData mdFirst, MetaData mdSecond)
	{
		int res1 = contentTypeFromMeta(mdFirst);
		int res2 = contentTypeFromMeta(mdSecond);
		// Maps each node to a rank and compares the ranks. For example, a package (rank 0) against
		// a node whose content type is not recognised (rank 4) gives -1.
		return (res1 < res2 ? -1 : res1 == res2 ? 0 : 1);
	}
	/**
	* Use a configurable order for type comparison. This order
	* is determined by the key/value list pairs with the last value
	* being the default order.
	*/
	private int compareTypes(MetaData mdFirst, MetaData mdSecond, String[] keys)
	{
		char res1 = typeFromMeta(mdFirst, keys);
		char res2 = typeFromMeta(mdSecond, keys);

		// The order chars come from typeFromMeta and compare by char code, so 'a' sorts before
		// 'b', and any uppercase letter sorts before any lowercase one.
		return (res1 < res2 ? -1 : res1 == res2 ? 0 : 1);
	}

	/**
	* Use a configurable order for type comparison. This order
	* is determined by the key/value list pairs with the last value
	* being the default order.
	*/
	private char typeFromMeta(MetaData node, String[] keys)
	{
		int begin = 2; // Position at first type. First pair is the type marker and the secondary key
		// keys layout: marker, secondary key, then type/order pairs, then the default order last.
		// With {"Type", "Name", "TABLE", "a", "VIEW", "b", "z"}, end is 5 and the default is 'z'.
		// A TABLE node yields 'a', a VIEW node 'b', and any other type 'z'.
		int end = keys.length - 2; // Remove default type
		char dfltVal = keys[end + 1].charAt(0);

		String mtType = node.getType();

		for(int ct = begin; ct < end; ct += 2)
		{
			// Type names are matched exactly and case-sensitively, and only the first character of
			// each order string is used.
			if(keys[ct].equals(mtType))
			{
				return (keys[ct + 1].charAt(0));
			}
		}
		return dfltVal;
	}

	/**
	* Use a simplied enumeration of content types
	*/
	private int contentTypeFromMeta(MetaData node)
	{
		String type = node.getStringValue(META_CONTENTTYPE);

		String ctypeUpper;

		// A missing Content-Type reads as EMPTYSTRING and is passed to ContentType.getBasicType. A
		// null result there ranks 4.
		if((ctypeUpper = ContentType.getBasicType(type)) == null)
			return 4; // Other

		// Only an exact, case-sensitive match on the package content type ranks 0. Every other
		// type that getBasicType recognises ranks 1.
		if(ctypeUpper.equals("text/x-silver-package"))
			return 0;

		return 1;
	}

	///
	/// Utility routines
	///

	/**
	* Merge the values of one node into another.
	* The top level properties are merged only.
	*/
	public static void mergeProperties(MetaData src, MetaData dst)
	{
		int sz = src.getValueCount();

		// Values from src overwrite same-named dst values, matched ignoring case, and dst keeps
		// its own key spelling. Names found only in src are appended. The values are shared by
		// reference, not copied. dst properties absent from src are left alone.
		for(int ct = 0; ct < sz; ct ++)
		{
			String propName = src.getName(ct);

			int dstIdx = dst.getIndex(propName);

			if(dstIdx == -1)
			{
				dst.setValue(propName, src.getValue(ct));
			}
			else
				dst.setValue(dstIdx, src.getValue(ct));
		}
	}

	/**
	* Merge the nodes of one into another.
	* The nodes contain a matching 'Name' key.
	* The names are searched for at the top level.
	*/
	public static MetaData mergeMeta(MetaData src, MetaData dst)
	{
		// Matches children by their Name property. The three-argument form does the work.
		return mergeMeta(src, dst, META_NAME); // Use default key
	}

	/**
	* Merge the nodes of one into another.
	* If the key is specified, then the nodes must contain a matching
	* key.  If the key is null then the nodes are linearly merged.
	* If they have the same type then they match otherwise they don't.
	*/
	public static MetaData mergeMeta(MetaData src, MetaData dst, String key)
	{
		MetaData child;

		for(child = src.getFirstChild(); child != null; child = child.getNextMetaData())
		{
			// When a key is given, a src child without that key cannot be matched, so it is cloned
			// onto dst.
			String keyVal = key != null ? child.getStringValue(key, null) : null;

			if(key != null && keyVal == null) // No key, no match
			{
				dst.appendTail((MetaData)child.clone());
				continue;
			}

			// A match needs the same type, ignoring case, and an equal key value, compared
			// case-sensitively. With key null, the first dst child of the same type matches, so
			// several src children of one type all merge into that one dst child.
			MetaData match = dst.findChild(child.getType(), key, keyVal);

			if(match == null)
			{
				// Unmatched children are deep-copied with clone, so dst never shares nodes with
				// src, and matched ones are merged recursively with the same key. For example, src
				// TABLE Orders merges into dst TABLE Orders, while src TABLE Items, with no
				// counterpart, is appended as a copy.
				dst.appendTail((MetaData)child.clone());
			}
			else
				mergeMeta(child, match, key);
		}
		// Top-level properties are merged after the children, and dst is returned so the call can
		// be nested.
		MetaData.mergeProperties(src, dst);
		return dst;
	}

	/**
	* Extract the normalized name
	*
	* @return String Name
	*/
	public final String getNameProperty()
	{
		// Returns null when no Name is set. A numeric Name comes back in its string form through
		// getStringValue.
		return getStringValue(META_NAME, null);
	}

	/**
	* Extract the unnormalized name
	*
	* @return String Name
	*/
	public final String getUnnormalizedNameProperty()
	{
		// Prefers the META_DBNAME property and falls back to Name. Returns null when neither
		// exists.
		String myName = getStringValue(META_DBNAME, null);

		if (null == myName)
			myName = getStringValue(META_NAME, null);

		return myName;
	}

	public void copyValue(String srcName, MetaData dst)
	{
		copyValue(srcName, dst, srcName);
	}

	public void copyValue(String srcName, MetaData dst, String dstName)
	{
		// The value object is shared, not copied. If this node lacks srcName, null is passed on
		// and setValue deletes dstName from dst, so copying a missing value clears the
		// destination.
		dst.setValue(dstName, getObjectValue(srcName));
	}

	public void moveValue(String srcName, MetaData dst)
	{
		moveValue(srcName, dst, srcName);
	}

	public void moveValue(String srcName, MetaData dst, String dstName)
	{
		// Copies first and then removes the property from this node, so afterwards the value
		// object is held by dst.
		copyValue(srcName, dst, dstName);
		deleteProperty(srcName);
	}

	/**
	* Temporary routine to dump contents of meta data to standard
	* output.
	*/
	public void DEBUGDump()
	{
		// Sends the dump to standard output.
		DEBUGDump(System.out);
	}

	/**
	* Temporary routine to dump contents of meta data to a stream.
	*/
	public void DEBUGDump(PrintStream ps)
	{
		try
		{
			// Writes this node through MetaDataStreamer to ps. Any IOException is discarded, so a
			// failed dump shows no error.
			MetaDataStreamer.toStream(this, ps, null, 65537);
		}
		catch(IOException ex)
		{
		}
	}


	//
	// Description:
	//   Uses java serialization to serialize an object to an array of bytes
	//
	// Params:
	//   object      - [I] Serializable object
	//
	// Returns:
	//   byte array containing serialized object
	//
	//-------------------------------------------------------------------------

	public static byte[] serializeObject(java.io.Serializable object)
		throws AgoIOException
	{
		byte                     result[] = null;
		java.io.ObjectOutputStream oos    = null;
		ByteArrayOutputStream      bs     = new ByteArrayOutputStream();

		try
		{
			oos   = new java.io.ObjectOutputStream(bs);
			// writeObject walks the object's whole serializable graph. A member that is not
			// Serializable raises NotSerializableException, which is an IOException and is handled
			// below.
			oos.writeObject(object);
			result = bs.toByteArray();
		}
		catch (java.io.IOException e)
		{
			// The IOException is wrapped as an AgoIOException that carries the cause,
			// UtilStrings.getIC() and the original message, so callers see one exception type.
			throw new AgoIOException(e,
				UtilStrings.getIC(),
				69,
				e.getMessage(),
				null);
		}
		return result;
	} // serializeObject(Serializeable)


	//
	// Description:
	//   Uses java serialization to deserialize an object from an array of bytes
	//
	// Params:
	//   message - [I] Serialized object
	//
	// Returns:
	//   Object containing deserialized object
	//
	//-------------------------------------------------------------------------

	public static Object deserializeObject(byte message[])
		throws java.io.IOException
	{
		Object               result = null;
		java.io.ObjectInputStream ois    = null;
		// A null message fails in the ByteArrayInputStream constructor, before the try, so that
		// exception is not wrapped.
		ByteArrayInputStream bs     = new ByteArrayInputStream(message);

		try
		{
			// Every failure inside the try, including a malformed stream and a class that cannot
			// be found, is caught and rethrown as AgoIOException with the cause attached. Only the
			// first object in the array is read.
			ois    = new java.io.ObjectInputStream(bs);
			result = ois.readObject();
		}
		catch (Exception e)
		{
			throw new AgoIOException(e,
				UtilStrings.getIC(),
				70,
				e.getMessage(),
				null);
		}
		return result;
	}// deserializeObject(byte[])

} // class MetaData
