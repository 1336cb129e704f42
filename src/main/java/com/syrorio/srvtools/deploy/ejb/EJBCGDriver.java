/*
 * Generates the Java sources for EJB container classes from resolved deployment data. generate()
 * walks the resolver's deploy states and dispatches session and entity beans to handleSession and
 * handleEntity. These build one WalkupTree per generated class, holding properties and child nodes
 * for methods, CMP/CMR fields and SQL, and generateFile runs a TemplateInterpreter over that tree
 * with a template string to write a .java file. Entity beans that are container managed also get a
 * persistence manager class whose SQL comes from user SQL, a handler loaded through the class
 * loader, or EJB-QL translated by a lazily created EjbQLDriver. Generated names end in the static
 * m_uniqueID, which generate() bumps after each state, and callers read getJavaList and
 * getRemoteInterfaceList once generate() has run.
 */
package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataEJB;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.ejb2.api.AgiEJBSqlHandler;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.sql.AgoRowInfo;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.ejb.codegen.EntityHomeTemplate;
import com.syrorio.srvtools.deploy.ejb.codegen.EntityObjectTemplate;
import com.syrorio.srvtools.deploy.ejb.codegen.EntityPM1Template;
import com.syrorio.srvtools.deploy.ejb.codegen.EntityPM2Template;
import com.syrorio.srvtools.deploy.ejb.codegen.SessionHomeTemplate;
import com.syrorio.srvtools.deploy.ejb.codegen.SessionObjectTemplate;
import com.syrorio.srvtools.deploy.ejb.codegen.TemplateInterpreter;
import com.syrorio.srvtools.deploy.ejb.codegen.WalkupTree;
import com.syrorio.srvtools.ejbql.EjbQLDriver;
import com.syrorio.srvtools.ejbql.EjbQLResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringBufferInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EJBCGDriver implements EJBDDConstants, MetaDataEJB
{

	private static final boolean DO_REMOTE = true;
	private static final boolean DO_LOCAL = false;	
	
	private static final String JAVA_FILE_EXTENSION = ".java";
	/**
	 * Root package of all generated classes; getGenPackageName appends the bean's own package to
	 * it.
	 */
	private static final String GEN_PACKAGE_NAME = "com.syrorio.gen.ejb";
	
	private static final String GEN_PACKAGE_DIR = 
			StringMisc.packageNameToFilePath(GEN_PACKAGE_NAME, File.separatorChar);
	
	/**
	 * Created on the first EJB-QL query in generateSQL(QueryMethodInfo, ...) and reused for every
	 * later query of this instance.
	 */
	private EjbQLDriver m_qlDriver;
	
	/**
	 * Loads the SQL handler class and the primary key class, and is handed to the EjbQLDriver.
	 */
	private final ClassLoader m_loader;

	// Appended to generated class names so that classes from different
	// deployments get distinct names.  Incremented once per deployed EJB.
	private static int m_uniqueID = 0;

	// The directory where all javac sources will go.
	private final File m_sourcesDir;

	// Full paths of all generated source files.
	private List m_generatedList;
	
	// Remote home and remote component interfaces that need stubs.
	private List m_stubList;

	// Holds all of the deployment information
	private EJBDeploymentResolver m_resolver;

	// If greater than 0, stack traces are printed on errors
	private final int m_verbose;

	// Used for error reporting.
	private final String m_displayName;

	/**
	 * Rejects a null resolver, a null or nonexistent sourcesDir and a null loader with
	 * IllegalArgumentException; displayName is stored unchecked and only used when reporting
	 * errors.
	 */
	public EJBCGDriver(EJBDeploymentResolver resolver, File sourcesDir, ClassLoader loader, int verbose, String displayName)
	throws AgoDeploymentException
	{
		if (resolver == null)
			throw new IllegalArgumentException(DeployEJBUtil.buildMessage(EJBResources.NULL_ERR, "resolver", null));
			
		// Only existence is tested, so a path naming a plain file passes this check.
		if ((sourcesDir == null) || (!sourcesDir.exists()))

			throw new IllegalArgumentException(DeployEJBUtil.buildMessage(EJBResources.BAD_SOURCE_DIR_ERR));

		if (loader == null)
			throw new IllegalArgumentException(DeployEJBUtil.buildMessage(EJBResources.NULL_ERR, "loader", null));
				
		m_resolver = resolver;
		m_loader = loader;
		m_verbose = verbose;
		m_displayName = displayName;
		m_sourcesDir = sourcesDir;
		m_generatedList = new ArrayList();		
		m_stubList = new ArrayList();		
	}
	
	// Map an array of Strings to the String equivalent of an array of Java String
	// initializers, ie, "{\"foo\", null}".  If you pass in a value that does
	// not translate to a nontrivial array of String, such as a null ptr, a zero
	// length array, or an array of all nulls, we return the "null" primitive keyword
	// so that we don't end up with something like "length = new String[];"
	private String StringsToString(String[] ss)
	{
		if (ss == null || ss.length == 0)
			return "null";
		StringBuffer sb = new StringBuffer("{");
		String appendix = "";
		// The literal is built in full even when every element is null; this flag only decides at
		// the end whether to discard it. Example: {"Foo", null} gives {"Foo", null}, while {null,
		// null} gives null.
		boolean allNull = true;
		for (int i=0; i<ss.length; i++) {
			sb.append(appendix);
			String s = ss[i];
			if (s == null)
				sb.append("null");
			else {
				allNull = false;			
				sb.append("\"");
				// Elements are placed between quotes unchanged, without the escaping that
				// quoteString applies.
				sb.append(s);
				sb.append("\"");
			}			
			appendix = ", ";
		}
		sb.append("}");
		if (allNull) // return primitive keyword "null" required
			return "null";
		else
			return sb.toString();
	}
	

		
	/**
	 * Copies the signature of a bean method into properties of wt. Exception data is added only
	 * when getExceptionString is non-null, and then getCatchExceptionList must return an array,
	 * since its length is read unchecked; each entry becomes an "ex" child.
	 */
	private void addBeanMethodInfo(WalkupTree wt, MethodInfo method)
	{
		wt.addProperty("returntype", method.getReturnType());
		wt.addProperty("methodname", method.getMethodName());
		wt.addProperty("umethodname", method.getUMethodName());
		wt.addProperty("signature", method.getSignatureString());
		wt.addProperty("paramlist", method.getParameterString());
		String exceptionlist = method.getExceptionString();
		if (exceptionlist != null) {
    		wt.addProperty("exceptionlist", exceptionlist);
				
    		String[] ex = method.getCatchExceptionList();
    		for (int i=0; i<ex.length; i++) {
    			WalkupTree wt1 = wt.addChild("ex");
    			wt1.addProperty("ex", ex[i]);
    		}				 							
	    }		
	}

	// Adds a "field" child for every CMP field; used for CMP 1.x beans.
	private void addCMPFieldFor11(WalkupTree wt, EJBDeployState deployState)
	{
		// getMethods must return a collection here; the iterator is taken without a null check.
		Collection collection = deployState.getMethods(EJBDeployState.C_CMP_METHODS);
		WalkupTree wt1 = null;
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			CMPMethodInfo info = (CMPMethodInfo) iter.next();
			wt1 = wt.addChild("field");
			wt1.addProperty("fieldname", info.getFieldName());
			String type = info.getReturnType();
			wt1.addProperty("fieldtype", type);
			// BLOB types are flagged Serializable; the extra ByteArray flag needs both
			// storeTrueByteArray and a type of exactly "byte[]", so other BLOB types stay plain
			// serialized.
			if (DeployEJBUtil.storeAsBLOB(type)) {
				wt1.addProperty("Serializable", "true");
			    if (deployState.storeTrueByteArray()) {
				    if (type.equals("byte[]")) 
					    wt1.addProperty("ByteArray", "true");
			    }
			}
		}		
	}
	
	/**
	 * Adds the method id and transaction attribute, as text, on top of the bean method data; used
	 * for home, component, finder and remove methods.
	 */
	private void addMethodInfo(WalkupTree wt, EJBMethodInfo method)
	{
		addBeanMethodInfo(wt, method);
		wt.addProperty("nameindex", String.valueOf(method.getMethodId()));
		wt.addProperty("transattr", String.valueOf(method.getTransactionAttribute()));
	}
	
	/**
	 * Emits one "cmp" child per CMP accessor with its location id, field names, BLOB flags,
	 * read-only flag and signature; a null collection emits nothing.
	 */
	private void doCMP(WalkupTree wt, EJBDeployState deployState)
	{

		Collection collection = deployState.getMethods(EJBDeployState.C_CMP_METHODS);
		if (collection == null)
			return;
		
		WalkupTree wt1 = null;
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			CMPMethodInfo info = (CMPMethodInfo) iter.next();
			wt1 = wt.addChild("cmp");

			String type = info.getReturnType();
			if (DeployEJBUtil.storeAsBLOB(type)) {
				wt1.addProperty("Serializable", "true");
			    if (deployState.storeTrueByteArray()) {
				    if (type.equals("byte[]"))
					    wt1.addProperty("ByteArray", "true");
			    }
			}

			wt1.addProperty("location", String.valueOf(info.getLocationId()));
			String fieldName = info.getFieldName();
			wt1.addProperty("fieldname", fieldName);
			wt1.addProperty("ufieldname", info.getUFieldName());
			// Read-only is looked up by field name, so each accessor of the same field gets the
			// same flag.
			if (deployState.cmpFieldIsReadOnly(fieldName))
			    wt1.addProperty("readonly", "true");
			addBeanMethodInfo(wt1, info);
		}
	}


	/**
	 * Emits one "cmr" child per relationship accessor; a null collection emits nothing.
	 */
	private void doCMR(WalkupTree wt, EJBDeployState deployState)
	{

		Collection collection = deployState.getMethods(EJBDeployState.C_CMR_METHODS);
		if (collection == null)
			return;

		WalkupTree wt1 = null;
				
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			CMRMethodInfo info = (CMRMethodInfo) iter.next();
			wt1 = wt.addChild("cmr");
			// One-to-many is tested first, so a relationship reporting both gets only
			// setonetomany; when neither holds, no cardinality flag is added.
			if (info.isOneToMany())
				wt1.addProperty("setonetomany", "true");
			else if (info.isManyToMany())
				wt1.addProperty("setmanytomany", "true");
				
			wt1.addProperty("location", String.valueOf(info.getLocationId()));
			wt1.addProperty("ufieldname", info.getUFieldName());
			addBeanMethodInfo(wt1, info);
		}

	}
	
	// Adds a "pk" child for each public field of the primary key class
	// that maps to a CMP field of the table.
	private void doCompoundPrimaryKey(WalkupTree wt, String pkClassName, MetaData tableMeta)
	throws AgoDeploymentException
	{
		WalkupTree wt1 = null;
		try {
			Class pkClass = m_loader.loadClass(pkClassName);
			Field[] fields = pkClass.getFields();
			for (int i=0; i<fields.length; i++) {
				Field field = fields[i];
				// Exact equality with Modifier.PUBLIC keeps only fields whose sole modifier is
				// public, so public static, final or transient fields are skipped.
				if (field.getModifiers() == Modifier.PUBLIC) {
					String fieldName = field.getName();
					// A public field with no table "Field" entry whose CMPFieldName equals its
					// name yields no "pk" child.
					MetaData meta = tableMeta.findChild("Field", "CMPFieldName", fieldName);
					if (meta != null) {
						wt1 = wt.addChild("pk");
						wt1.addProperty("name", fieldName);
						wt1.addProperty("type", field.getType().getName());
						// A missing Index attribute yields fieldid -1.
						int fieldid = meta.getIntValue("Index", -1);
						wt1.addProperty("fieldid", String.valueOf(fieldid));
					}
				}
			}
		} 
		catch (Exception ex) {
		    if (m_verbose > 0)
			    ex.printStackTrace();
			throw new AgoDeploymentException(ex, m_displayName);
		} 
		
	}
	
	/**
	 * Emits one "ejbcreate" child per ejbCreate method; a null list emits nothing. For CMP 1.x
	 * each of these children also carries the auto-increment fields and every CMP field.
	 */
	private void doEJBCreate(WalkupTree wt, EJBDeployState deployState) throws AgoDeploymentException
	{
		ArrayList list = deployState.getMethodList(EJBDeployState.C_EJBCREATE_METHODS);
		if (list == null) 
			return;
			
		WalkupTree wt1 = null;
		EJBCreateMethodInfo info = null;
		int size = list.size();
		for (int i=0; i<size; i++) {
			info = (EJBCreateMethodInfo) list.get(i);
			wt1 = wt.addChild("ejbcreate");
			
			String methodName = info.getMethodName();		
			// Drops the first three characters of the method name, so "ejbCreate" becomes "Create"
			// and "ejbCreateLarge" becomes "CreateLarge"; a name shorter than three characters
			// would throw.
			wt1.addProperty("createname", methodName.substring(3));
			wt1.addProperty("postexceptionlist", info.getPostCreateEx());
			addBeanMethodInfo(wt1, info);
		
		    if (deployState.isCMPVersion1x()) {
		        ArrayList autoIncFields = deployState.getAutoIncField();
			    // A null auto-increment list adds no "autoinc" children, but the CMP field
			    // children are still added.
			    if (autoIncFields != null) {
				    int sz = autoIncFields.size();
					for (int j=0; j<sz; j++) {
						WalkupTree wt2 = wt1.addChild("autoinc"); 
						String fieldname = (String) autoIncFields.get(j);
						wt2.addProperty("fieldname", fieldname);							
						String type = deployState.getCMPReturnType(fieldname);
						wt2.addProperty("fieldtype", type);
					}
				}
			    addCMPFieldFor11(wt1, deployState);
		    }
		}
	}

	
	// Generate data for each ejbFind() method other than findByPrimaryKey.
	private void doEJBFind(WalkupTree wt, EJBDeployState deployState,
	                       AgiEJBSqlHandler sqlHandler, AgiEntityRowInfo rowInfo,
						   String pktype)
	throws AgoDeploymentException

	{
		Collection collection = deployState.getMergedFinerMethods();
		if (collection == null)
			return;

		Iterator iter = collection.iterator();					

		WalkupTree wt1 = null;
		while (iter.hasNext()) {
			QueryMethodInfo info = (QueryMethodInfo) iter.next();

			// findByPrimaryKey is emitted separately as the "ejbfindbypk" node in
			// doEntityBeanClass.
			if (info.isFindByPrimaryKey())
				continue;

			wt1 = wt.addChild("ejbfind");
			String[] params = info.getParameterList();
			// Each parameter name is added as a child node named after the parameter, not as a
			// property.
			for (int i=0; i<params.length; i++)
				wt1.addChild(params[i]);
			
			wt1.addProperty("id", String.valueOf(info.getSQLID()));	

			String returnType = info.getReturnType();
			// Set, Collection and Enumeration keep their interface name as returntype; any other
			// return type is treated as a single result and its returntype becomes pktype.
			if (returnType.equals("java.util.Set")) {
				wt1.addProperty("returnset", "true");
				wt1.addProperty("returntype", returnType);
			} else if (returnType.equals("java.util.Collection")) {
				wt1.addProperty("returncollection", "true");
				wt1.addProperty("returntype", returnType);
			} else if (returnType.equals("java.util.Enumeration")) {
				wt1.addProperty("returnenum", "true");
				wt1.addProperty("returntype", returnType);
			} else {
				wt1.addProperty("returnsingleton", "true");
				wt1.addProperty("returntype", pktype);
			}
			
			// The bean's lazy-load setting is forwarded as the pkOnly argument of SQL generation.
			boolean pkOnly = deployState.lazyBeanLoad();
			// In CMP 1.x every merged finder must be a Query11MethodInfo, or this cast throws
			// ClassCastException.
			if (deployState.isCMPVersion1x())
				generateSQL(wt1, (Query11MethodInfo)info, sqlHandler, rowInfo, pkOnly);
			else
				generateSQL(wt1, info, sqlHandler, pkOnly);
				
			addBeanMethodInfo(wt1, info);
		}
	}
	
	
	/**
	 * User-defined ejbLoad SQL takes precedence; otherwise the handler builds a select on the
	 * primary key locations with false as its last argument. The SQL is stored as a quoted
	 * literal, followed by the lifecycle method data and, for CMP 1.x only, the field children.
	 */
	private void doEJBLoad(WalkupTree wt, EJBDeployState deployState, AgiEJBSqlHandler sqlHandler, 
						  AgiEntityRowInfo rowInfo)
	{
		int[] pks = deployState.getPrimaryKeyLocations();
		String sql = deployState.getUserDefinedSQL(EJBDeployState.C_SQL_EJBLOAD);
		if (sql == null)
			sql = sqlHandler.generateSelectStmt(rowInfo, pks, false);
		wt.addProperty("sql", quoteString(sql));

		MethodInfo info = deployState.getLifeCycleMethod(EJBDeployState.C_LC_EJBLOAD);
		addBeanMethodInfo(wt, info);
		
		// if CMP version 2, we're done
		if (!deployState.isCMPVersion1x())
			return;
			
		addCMPFieldFor11(wt, deployState);
		
	}
	
	// Generate data for each ejbSelect() method.
	private void doEJBSelect(WalkupTree wt, EJBDeployState deployState, 
						     AgiEJBSqlHandler sqlHandler)
	throws AgoDeploymentException
	{

		ArrayList list = deployState.getMethodList(EJBDeployState.C_EJBSELECT_METHODS);
		if (list == null)
			return;
		
		// A null list returns early above, so size is only read from an existing list.
		int size = list.size();
		
		WalkupTree wt1 = null;
		QueryMethodInfo info = null;
		for (int i=0; i<size; i++) {
			info = (QueryMethodInfo)list.get(i);

			wt1 = wt.addChild("ejbselect");

			String[] params = info.getParameterList();
			for (int j=0; j<params.length; j++)
				wt1.addChild(params[j]);
			
			// Flag select methods that return local objects.
			boolean local = info.getLocalObject();
			// Only a true value adds the property; for other selects the flag stays absent.
			if (local)
				wt1.addProperty("selectlocal", "true");
			
			wt1.addProperty("id", String.valueOf(info.getSQLID()));	

			// Never pkOnly for Select
			generateSQL(wt1, info, sqlHandler, false);
			
			addBeanMethodInfo(wt1, info);
		}
	}

		
	/**
	 * Unlike ejbLoad, no statement is generated here, so only user SQL reaches the tree.
	 */
	private void doEJBStore(WalkupTree wt, EJBDeployState deployState)
	{
		String sql = deployState.getUserDefinedSQL(EJBDeployState.C_SQL_EJBSTORE);
		
		// When present, the user SQL is inserted as a quoted string literal. A missing
		// statement becomes the keyword null in the generated source.
		if (sql == null)
			wt.addProperty("sql", "null");
		else
			wt.addProperty("sql", quoteString(sql));

		// CMP 2.x stops after the lifecycle method data; CMP 1.x also adds one "field" child per
		// CMP field.
		MethodInfo info = deployState.getLifeCycleMethod(EJBDeployState.C_LC_EJBSTORE);
		addBeanMethodInfo(wt, info);
		
		// if CMP version 2, we're done
		if (!deployState.isCMPVersion1x())
			return;
			
		addCMPFieldFor11(wt, deployState);
	}
	
	
	// Generates the persistence manager class of a CMP entity bean.
	// deployState supplies the deployment information and sqlHandler
	// generates the SQL statements.
	private void doEntityBeanClass(EJBDeployState deployState) 
	throws AgoDeploymentException
	{
		// Order matters in this method. The SQL handler is loaded before any node needs SQL,
		// pktype is taken from findByPrimaryKey before doEJBFind uses it, and the PM class name is
		// recorded on deployState before the file is written.
		String beanName = getBeanName(deployState.getEJBName());
		String beanClassName = deployState.getBeanClassName();
		String genPackageName = getGenPackageName(beanClassName);
		String beanImport = getBeanImport(beanClassName);
		String pmName = genPMBeanName(genPackageName, beanName);
		String pkClassName = deployState.getPrimaryKeyClassName();

		WalkupTree wt = new WalkupTree();		
		WalkupTree wt1 = null;		
		wt.addProperty("package", genPackageName);
		wt.addProperty("beanimport", beanImport);
		wt.addProperty("beanname", beanName);
		wt.addProperty("beanclassname", beanClassName);		
		wt.addProperty("pmbeanname", pmName);		
		wt.addProperty("realpktype", pkClassName);

		MetaData tableMeta = deployState.getTableMetaData();
		AgiEntityRowInfo rowInfo = new AgoRowInfo(tableMeta);
		String sqlHandlerClassName = deployState.getSQLHandlerClassName();
		if (sqlHandlerClassName == null)
			DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR, "SQL handler classes", null, m_displayName);
		

		// set the pk locations for the SQL statements
		int[] pks = deployState.getPrimaryKeyLocations();
		AgiEJBSqlHandler sqlHandler = null;
		try {
			// The handler is created through its public no-arg constructor via m_loader; any
			// reflection failure is wrapped in AgoDeploymentException.
			Class sqlHandlerClass = m_loader.loadClass(sqlHandlerClassName);			
			sqlHandler = (AgiEJBSqlHandler) sqlHandlerClass.newInstance();
		} catch (Exception ex) {
		    if (m_verbose > 0)
			    ex.printStackTrace();
			throw new AgoDeploymentException(ex, m_displayName);
		} 
		
		doCMP(wt, deployState);
		doCMR(wt, deployState);				

		// generate the sql for findByPrimaryKey
		String sql = sqlHandler.generateSelectStmt(rowInfo, pks, deployState.lazyBeanLoad());
		wt1 = wt.addChild("ejbfindbypk");
		wt1.addProperty("id", String.valueOf(3));
		wt1.addProperty("sql", quoteString(sql));
		
		QueryMethodInfo findByPK = deployState.getFindByPKMethod(pkClassName);
		String[] types = findByPK.getParameterTypeList();
		// findByPrimaryKey must declare exactly one parameter; its type becomes pktype, which
		// single-result finders use as their return type.
		if (types.length != 1)
			DeployEJBUtil.throwDeploymentEx(EJBResources.FIND_BY_PK_ERR, m_displayName);		
		String pktype = types[0];

		wt.addProperty("pktype", pktype);
				

		addMethodInfo(wt1, findByPK);
		
		doEJBFind(wt, deployState, sqlHandler, rowInfo, pktype);

		doEJBSelect(wt, deployState, sqlHandler);
		
// -1 means no generated UUID key field; any other value is added as uuidpkfield.
int unknownPKID = deployState.setGenerateUUIDPKFieldID();
if (unknownPKID != -1)
wt.addProperty("uuidpkfield", String.valueOf(unknownPKID));

		// User-defined create SQL replaces the handler's generated insert statement.
		sql = deployState.getUserDefinedSQL(EJBDeployState.C_SQL_EJBCREATE);
		if (sql == null)
			sql = sqlHandler.generateInsertStmt(rowInfo);
		wt.addProperty("insertsql", quoteString(sql));
				
		doEJBCreate(wt, deployState);
			
		MethodInfo info = null;
		wt1 = wt.addChild("ejbload");
		doEJBLoad(wt1, deployState, sqlHandler, rowInfo);
		
		wt1 = wt.addChild("ejbstore");
		doEJBStore(wt1, deployState);

		wt1 = wt.addChild("ejbremove");
		sql = deployState.getUserDefinedSQL(EJBDeployState.C_SQL_EJBREMOVE);
		if (sql == null)
			sql = sqlHandler.generateDeleteStmt(rowInfo);
		// The delete statement may be null even after the handler is asked, and then null is
		// written as a keyword instead of a quoted string.
		if (sql == null)
			wt1.addProperty("sql", "null");
		else
			wt1.addProperty("sql", quoteString(sql));	
		info = deployState.getLifeCycleMethod(EJBDeployState.C_LC_EJBREMOVE);
		addBeanMethodInfo(wt1, info);		


		wt1 = wt.addChild("setentitycontext");
		info = deployState.getLifeCycleMethod(EJBDeployState.C_LC_SETCONTEXT);
		addBeanMethodInfo(wt1, info);

		wt1 = wt.addChild("unsetentitycontext");
		info = deployState.getLifeCycleMethod(EJBDeployState.C_LC_UNSETCONTEXT);
		addBeanMethodInfo(wt1, info);
		
		wt1 = wt.addChild("handlepk");
		// When the key type is not stored as a BLOB, primitive and fieldid go on the root node,
		// with fieldid the first primary key location. Otherwise the per-field "pk" children go
		// under handlepk.
		if (!DeployEJBUtil.storeAsBLOB(pkClassName)) {
		// is the primary key a <<primitive>> or a class
			wt.addProperty("primitive", "true");
			wt.addProperty("fieldid", String.valueOf(pks[0]));
		} else 
			doCompoundPrimaryKey(wt1, pkClassName, tableMeta);		

		// doEntityHome calls genPMBeanName on its own to name this class. Both names match only
		// because m_uniqueID changes in generate() between deploy states, never while one state is
		// processed.
		deployState.setBeanClassFromPM(new StringBuffer(genPackageName).append(".").append(pmName).toString());
		// The CMP version selects between the PM templates; both receive the same tree.
		if (deployState.isCMPVersion1x())
			generateFile(genPackageName, pmName, wt, com.syrorio.srvtools.deploy.ejb.codegen.EntityPM1Template.getString(0));
		else
			generateFile(genPackageName, pmName, wt, com.syrorio.srvtools.deploy.ejb.codegen.EntityPM2Template.getString(0));
	}
		
	/**
	 * Records the generated component class name on deployState, then fills the tree with the
	 * remote or local business methods and the component remove method.
	 */
	public void doEntityComponent(EJBDeployState deployState, String componentInterface, boolean isRemote)
	throws AgoDeploymentException
	{
		String beanName = getBeanName(deployState.getEJBName());
		String beanClassName = deployState.getBeanClassName();		
		String genPackageName = getGenPackageName(beanClassName);		
		String beanImport = getBeanImport(beanClassName);		
		String componentName = genComponentObjectName(genPackageName, beanName, isRemote);

		if (isRemote)
			deployState.setRemoteComponentGeneratedClass(new StringBuffer(genPackageName).append(".").append(componentName).toString());
		else
			deployState.setLocalComponentGeneratedClass(new StringBuffer(genPackageName).append(".").append(componentName).toString());
		
		WalkupTree wt = new WalkupTree();		
		wt.addProperty("package", genPackageName);
		wt.addProperty("beanname", beanName);
		wt.addProperty("beanclassname", beanClassName);		
		wt.addProperty("componentname", componentName);
		wt.addProperty("beaninterface", componentInterface);
		wt.addProperty("beanimport", beanImport);

		// bean-managed and CMP 1.x beans check the transaction context
		if (!deployState.isContainerManaged() || deployState.isCMPVersion1x()) 
			wt.addProperty("checktxctxt", "true");
		
		if (isRemote)
			wt.addProperty("remotebean", "true");

		ArrayList list = null;		
		if (isRemote)
			list = deployState.getMethodList(EJBDeployState.C_REMOTE_BUSINESS_METHODS);
		else	
		    list = deployState.getMethodList(EJBDeployState.C_LOCAL_BUSINESS_METHODS);
		processOneType(list, wt, "businessMethod");
		
		EJBMethodInfo info = null;
		if (isRemote)
			info = deployState.getRemoveMethod(EJBDeployState.C_REMOTE_COMPONENT_REMOVE);
		else
			info = deployState.getRemoveMethod(EJBDeployState.C_LOCAL_COMPONENT_REMOVE);
		
		WalkupTree wt1 = wt.addChild("remove");
		addMethodInfo(wt1, info);
		
		generateFile(genPackageName, componentName, wt, com.syrorio.srvtools.deploy.ejb.codegen.EntityObjectTemplate.getString(0));				
	}
		
	/**
	 * For container-managed beans the home's beanclassname is the generated PM class, named
	 * through genPMBeanName, so it is known before doEntityBeanClass writes that class.
	 */
	private void doEntityHome(EJBDeployState deployState, String homeInterface, 
							  String componentInterface, boolean isRemote)
	throws AgoDeploymentException
	{
		String beanName = getBeanName(deployState.getEJBName());
		String beanClassName = deployState.getBeanClassName();		
		String genPackageName = getGenPackageName(beanClassName);		
		String beanImport = getBeanImport(beanClassName);		
		String homeName = getHomeObjectName(genPackageName, beanName, isRemote);
		String pmName = genPMBeanName(genPackageName, beanName);

		if (isRemote)
			deployState.setRemoteHomeGeneratedClass(new StringBuffer(genPackageName).append(".").append(homeName).toString());
		else
			deployState.setLocalHomeGeneratedClass(new StringBuffer(genPackageName).append(".").append(homeName).toString());

		WalkupTree wt = new WalkupTree();		
		wt.addProperty("package", genPackageName);
		wt.addProperty("beanname", beanName);
		wt.addProperty("beanimport", beanImport);
		if (deployState.isContainerManaged())
			wt.addProperty("beanclassname", new StringBuffer(genPackageName).append(".").append(pmName).toString());
		else
			wt.addProperty("beanclassname", beanClassName);		
		
		if (isRemote)
			wt.addProperty("remotebean", "true");

		wt.addProperty("homeinterface", homeInterface);
		wt.addProperty("beaninterface", componentInterface);
		wt.addProperty("homename", homeName);
		wt.addProperty("pktype", deployState.getPrimaryKeyClassName());
		
		ArrayList list = null;		
		if (isRemote)
			list = deployState.getMethodList(EJBDeployState.C_REMOTE_CREATE_METHODS);
		else	
		    list = deployState.getMethodList(EJBDeployState.C_LOCAL_CREATE_METHODS);
		processCreate(list, wt, deployState);

		list = null;		
		if (isRemote)
			list = deployState.getMethodList(EJBDeployState.C_REMOTE_FINDER_METHODS);
		else	
		    list = deployState.getMethodList(EJBDeployState.C_LOCAL_FINDER_METHODS);
		// Finders and home methods are emitted as plain method nodes here; their SQL belongs to
		// the PM class.
		processOneType(list, wt, "finder");

		list = null;		
		if (isRemote)
			list = deployState.getMethodList(EJBDeployState.C_REMOTE_HOME_METHODS);
		else	
		    list = deployState.getMethodList(EJBDeployState.C_LOCAL_HOME_METHODS);
		processOneType(list, wt, "homemethod");
		
		WalkupTree wt1 = null;
		EJBMethodInfo info = null;
		// A remote home gets removeByHandle and the remote remove-by-key method; a local home gets
		// only the local remove-by-key method.
		if (isRemote) {
			info = deployState.getRemoveMethod(EJBDeployState.C_HOME_REMOVE_HANDLE);
			wt1 = wt.addChild("removeByHandle");
			addMethodInfo(wt1, info);
			info = deployState.getRemoveMethod(EJBDeployState.C_REMOTE_REMOVE_PK);
		} else
			info = deployState.getRemoveMethod(EJBDeployState.C_LOCAL_REMOVE_PK);
		
		wt1 = wt.addChild("removeByPKey");
		addMethodInfo(wt1, info);

		generateFile(genPackageName, homeName, wt, com.syrorio.srvtools.deploy.ejb.codegen.EntityHomeTemplate.getString(0));				
	}
	
	/**
	 * Same tree as doEntityComponent, but with a stateful flag and without the transaction-context
	 * check.
	 */
	public void doSessionComponent(EJBDeployState deployState, String componentInterface, boolean isRemote)
	throws AgoDeploymentException
	{
		String beanName = getBeanName(deployState.getEJBName());
		boolean stateful = deployState.isStateful();
		String beanClassName = deployState.getBeanClassName();		
		String genPackageName = getGenPackageName(beanClassName);		
		String beanImport = getBeanImport(beanClassName);		
		String componentName = genComponentObjectName(genPackageName, beanName, isRemote);


		if (isRemote)
			deployState.setRemoteComponentGeneratedClass(new StringBuffer(genPackageName).append(".").append(componentName).toString());
		else
			deployState.setLocalComponentGeneratedClass(new StringBuffer(genPackageName).append(".").append(componentName).toString());
		
		WalkupTree wt = new WalkupTree();		
		wt.addProperty("package", genPackageName);
		wt.addProperty("beanname", beanName);
		wt.addProperty("beanclassname", beanClassName);		
		wt.addProperty("componentname", componentName);
		wt.addProperty("beaninterface", componentInterface);
		wt.addProperty("beanimport", beanImport);
		if (stateful)
			wt.addProperty("stateful", "true");
		
		if (isRemote)
			wt.addProperty("remotebean", "true");

		ArrayList list = null;		
		if (isRemote)
			list = deployState.getMethodList(EJBDeployState.C_REMOTE_BUSINESS_METHODS);
		else	
		    list = deployState.getMethodList(EJBDeployState.C_LOCAL_BUSINESS_METHODS);
		processOneType(list, wt, "businessMethod");
		
		EJBMethodInfo info = null;
		if (isRemote)
			info = deployState.getRemoveMethod(EJBDeployState.C_REMOTE_COMPONENT_REMOVE);
		else
			info = deployState.getRemoveMethod(EJBDeployState.C_LOCAL_COMPONENT_REMOVE);
		
		WalkupTree wt1 = wt.addChild("remove");
		addMethodInfo(wt1, info);
		
		generateFile(genPackageName, componentName, wt, com.syrorio.srvtools.deploy.ejb.codegen.SessionObjectTemplate.getString(0));				
	}
	
	/**
	 * Session homes carry create methods and remove methods only, with no finders or home methods;
	 * removeByHandle is added only for the remote view.
	 */
	public void doSessionHome(EJBDeployState deployState, String homeInterface, 
							  String componentInterface, boolean isRemote)
	throws AgoDeploymentException
	{
		String beanName = getBeanName(deployState.getEJBName());
		boolean stateful = deployState.isStateful();
		String beanClassName = deployState.getBeanClassName();		
		String genPackageName = getGenPackageName(beanClassName);		
		String beanImport = getBeanImport(beanClassName);		
		String homeName = getHomeObjectName(genPackageName, beanName, isRemote);
		

		if (isRemote)
			deployState.setRemoteHomeGeneratedClass(new StringBuffer(genPackageName).append(".").append(homeName).toString());
		else
			deployState.setLocalHomeGeneratedClass(new StringBuffer(genPackageName).append(".").append(homeName).toString());
		WalkupTree wt = new WalkupTree();		
		wt.addProperty("package", genPackageName);
		wt.addProperty("beanname", beanName);
		wt.addProperty("beanclassname", beanClassName);		
		wt.addProperty("beanimport", beanImport);
		if (stateful)
			wt.addProperty("stateful", "true");
		
		if (isRemote)
			wt.addProperty("remotebean", "true");
		
		wt.addProperty("homeinterface", homeInterface);
		wt.addProperty("beaninterface", componentInterface);
		wt.addProperty("homename", homeName);
		
		ArrayList list = null;		
		if (isRemote)
			list = deployState.getMethodList(EJBDeployState.C_REMOTE_CREATE_METHODS);
		else	
		    list = deployState.getMethodList(EJBDeployState.C_LOCAL_CREATE_METHODS);
		processCreate(list, wt, deployState);
		
		WalkupTree wt1 = null;
		EJBMethodInfo info = null;
		if (isRemote) {
			info = deployState.getRemoveMethod(EJBDeployState.C_HOME_REMOVE_HANDLE);
			wt1 = wt.addChild("removeByHandle");
			addMethodInfo(wt1, info);
		}
		
		if (isRemote)
			info = deployState.getRemoveMethod(EJBDeployState.C_REMOTE_REMOVE_PK);
		else
			info = deployState.getRemoveMethod(EJBDeployState.C_LOCAL_REMOVE_PK);
		
		wt1 = wt.addChild("removeByPKey");
		addMethodInfo(wt1, info);
		
		
		generateFile(genPackageName, homeName, wt, com.syrorio.srvtools.deploy.ejb.codegen.SessionHomeTemplate.getString(0));				


	}


	/**
	 * Adds the sources dir, a separator, the package path, another separator (the +1), the file
	 * name and ".java". Example: a 200-character directory string and a 50-character name give
	 * 200+50+5+1 = 256, which exceeds 255, so the method returns true.
	 */
	private boolean fileNameExceeds255(String packageName, String filename)
	{
		String directory = StringMisc.packageNameToFilePath(packageName, File.separatorChar);

		StringBuffer sb = new StringBuffer(m_sourcesDir.toString());
		sb.append(File.separatorChar);
		sb.append(directory);

		if (((sb.toString().length() + filename.length() + JAVA_FILE_EXTENSION.length()) + 1) > 255)
			return true;
		else
			return false;
	}

	
	/**
	 * Example: "Account" remote with m_uniqueID 4 gives "AccountRemoteComponentImpl4". If the path
	 * would be too long, "EJB" plus the absolute hash code of the name replaces the bean name; the
	 * length test runs before m_uniqueID is appended.
	 */
	private String genComponentObjectName(String packageName, String ejbName, boolean isRemote)
	{
		StringBuffer sb = new StringBuffer(ejbName);
		if (isRemote)
			sb.append("Remote");
		else	
			sb.append("Local");
		sb.append("ComponentImpl");

		if (fileNameExceeds255(packageName, sb.toString())) {

			sb = new StringBuffer("EJB");
			sb.append(Math.abs(ejbName.hashCode()));			
			if (isRemote)
				sb.append("Remote");
			else	
				sb.append("Local");
			sb.append("ComponentImpl");

		}

		sb.append(String.valueOf(m_uniqueID));
		return sb.toString();
	}			


	/**
	 * Example: "Account" with m_uniqueID 4 gives "AccountPMImpl4". Here the length test includes
	 * m_uniqueID, and the hash-based fallback keeps the "PMImpl" suffix.
	 */
	private String genPMBeanName(String packageName, String beanName)
	{
		String name = new StringBuffer(beanName).append("PMImpl").append(m_uniqueID).toString();
		
		if (!fileNameExceeds255(packageName, name))
			return name;
		
		StringBuffer sb = new StringBuffer("EJB");
		sb.append(Math.abs(beanName.hashCode()));
		sb.append("PMImpl");
		sb.append(String.valueOf(m_uniqueID));
		return sb.toString();
	}			
	
	/**
	 * Type 0 goes to handleSession and 1 to handleEntity; 2 produces nothing; any other value
	 * throws through throwDeploymentEx.
	 */
	public void generate() throws AgoDeploymentException
	{
		Collection deployStates = m_resolver.getDeployStates();
		
		
		Iterator iter = deployStates.iterator();									
		EJBDeployState state = null;
		int beanType = 0;
		while (iter.hasNext()) {
			state = (EJBDeployState) iter.next();
			beanType = state.getBeanType();				
			switch(beanType) {
				case 0:
					handleSession(state);
					break;
				case 1:
					handleEntity(state);
					break;
				case 2:
					break;
				default:
					DeployEJBUtil.throwDeploymentEx(EJBResources.BAD_TYPE_ERR, "bean type", null, m_displayName);
					break;
			}
			// The counter advances for every state, including type 2, so names from different
			// states always differ within a run.
			m_uniqueID++;				
		}
	}

	private void generateFile(String packageName, String filename, WalkupTree wt, String template)
	throws AgoDeploymentException
	{

		// Creates the package directory when missing, then lets TemplateInterpreter expand the
		// template against wt straight into the output stream.
		try {
			String directory = StringMisc.packageNameToFilePath(packageName, File.separatorChar);
			StringBuffer sb = new StringBuffer(m_sourcesDir.toString());
			sb.append(File.separatorChar);
			sb.append(directory);
			File sourceDir = new File(sb.toString());
			if (!sourceDir.exists())
				sourceDir.mkdirs();

			sb.append(File.separatorChar);
			sb.append(filename);
			sb.append(JAVA_FILE_EXTENSION);
			String fullname = sb.toString();
			// The path is recorded before the file is opened or written, so it stays in
			// m_generatedList even when the write below fails.
			m_generatedList.add(fullname);

			// give the user a warning
			if (fullname.length() > 255) {
				System.out.println("WARNING: The path length of your generated class source file has");
				System.out.println("exceeded 255 characters.  This will cause deployment failure due to file");
				System.out.println("system limitations on some operating systems.  If you experience");
				System.out.println("FileNotFoundExceptions or other issues related to generated classes, try");
				System.out.println("reducing your EJB class's path length or relocating your compilecache");
				System.out.println("directory via the user.prefs COMPILER/TempDir entry to a location with a");
				System.out.println("shorter path.");
			}				
						
			FileOutputStream fos = new FileOutputStream(new File(fullname));
			TemplateInterpreter ti = new TemplateInterpreter(fos, wt);
			StringBufferInputStream sbis = new StringBufferInputStream(template);
			ti.doIt(sbis);
		} catch (Exception ex) {
		    if (m_verbose > 0)
			    ex.printStackTrace();
			throw new AgoDeploymentException(ex, m_displayName);
		}
		
	}
	
	// same as below, except takes Query11MethodInfo
	private void generateSQL(WalkupTree wt, Query11MethodInfo info, 
			AgiEJBSqlHandler sqlHandler, AgiEntityRowInfo rowInfo, boolean pkOnly)
	throws AgoDeploymentException
	{

		// this is an EJB 2.0 query method		
		if (info.usesEJBQL())	{// EJB-QL 
			generateSQL(wt, info, sqlHandler, pkOnly);
			return;
		}			

		// else EJB 1.1 query method
		try {
			// User SQL wins; otherwise the handler builds a select from rowInfo and the where
			// clause given in the deployment data.
			String sql = info.getUserDefinedSQL();
			if (sql == null) {
				String whereClause = info.getWhereClause();
				sql = sqlHandler.generateSelectStmt(rowInfo, whereClause, pkOnly);
			}
			wt.addProperty("sql", quoteString(sql));
			wt.addProperty("paramsize", String.valueOf(info.getParameterSize()));

			wt.addProperty("ejbNameList", "null");
			String[] paramTypes = info.getParameterTypeList();
			wt.addProperty("paramTypeList", StringsToString(paramTypes));
				
			// EJB 1.1 queries never use selectcmp
			wt.addProperty("selectcmp", "false");			

			// A null order list writes null; otherwise the positions are passed to toSQLTypes,
			// which maps each generated entry to a 1-based parameter.
			int[] paramNums = info.getParamOrders();
			if (paramNums == null)
				wt.addProperty("paramPositionList", "null");
			else 
				wt.addProperty("paramPositionList", numbersToString(paramNums));
				
			String sqlTypes = toSQLTypes(paramTypes, null, paramNums);
			if (sqlTypes == null)
				sqlTypes = "null";
			wt.addProperty("paramSQLTypeList", sqlTypes);
				
			String[] params = info.getParameterList();
			WalkupTree wt1 = null;
			for (int i=0; i<params.length; i++) {
				wt1 = wt.addChild("param");
				wt1.addProperty("paramname", params[i]);				
			}
									
				
		} catch (Exception ex) {
		    if (m_verbose > 0)
			    ex.printStackTrace();
			throw new AgoDeploymentException(ex, m_displayName);
		} 
	}
	
	/**
	 * The EJB-QL is translated even when user SQL exists, because the parameter EJB names,
	 * parameter positions and result EJB name still come from the EjbQLResult. Only the SQL text
	 * is replaced by the user's.
	 */
	private void generateSQL(WalkupTree wt, QueryMethodInfo info, AgiEJBSqlHandler sqlHandler, boolean lazyLoad)
	throws AgoDeploymentException
	{
			
		try {
			String ql = info.getEJBQL();
			String returnType = info.getReturnType();

			// load up the driver when we first need it
			if (m_qlDriver == null) 			
				m_qlDriver = new EjbQLDriver(m_resolver.getMetaData(), m_loader);
				
			// Anything other than Set or Collection, Enumeration included, is flagged as a single
			// result here.
			if (returnType.equals("java.util.Set"))
				wt.addProperty("returnset", "true");
			else if (returnType.equals("java.util.Collection"))
				wt.addProperty("returncollection", "true");
			else
				wt.addProperty("returnsingleton", "true");				
			wt.addProperty("returntype", returnType);
			
			wt.addProperty("paramsize", String.valueOf(info.getParameterSize()));

			String[] paramTypes = info.getParameterTypeList();
			EjbQLResult result = m_qlDriver.getResult(ql, returnType, sqlHandler, paramTypes, lazyLoad);

			String sql = info.getUserDefinedSQL();
			if (sql == null) {
				sql = result.getSQL();
			}

			String[] paramEJB = result.getParamEJBName();
			int[] paramNums = result.getParamNums();
			String ejbName = result.resultEJBName();

			sql = quoteString(sql);
			wt.addProperty("sql", sql);
			if (paramEJB == null) {
				wt.addProperty("ejbNameList", "null");
			} else {
				wt.addProperty("ejbNameList", StringsToString(paramEJB));
			}

			// A null result EJB name sets selectcmp; otherwise the name is added as a quoted
			// literal.
			if (ejbName == null)
				wt.addProperty("selectcmp", "true");
			else
				wt.addProperty("ejbname", quoteString(ejbName));

			
			if (paramNums == null)
				wt.addProperty("paramPositionList", "null");
			else 
				wt.addProperty("paramPositionList", numbersToString(paramNums));
				
			String sqlTypes = toSQLTypes(paramTypes, paramEJB, paramNums);
			if (sqlTypes == null)
				sqlTypes = "null";
			wt.addProperty("paramSQLTypeList", sqlTypes);
						
			String[] params = info.getParameterList();
			WalkupTree wt1 = null;
			for (int i=0; i<params.length; i++) {
				wt1 = wt.addChild("param");
				wt1.addProperty("paramname", params[i]);				
			}
									
				
		} catch (Exception ex) {
		    if (m_verbose > 0)
			    ex.printStackTrace();
			throw new AgoDeploymentException(ex, m_displayName);
		} 
	}
	
	/**
	 * Example: "com.x.Foo" gives "com.x.*". A name with no dot, or whose only dot is first, gives
	 * null.
	 */
	private String getBeanImport(String name)
	{
		int loc = name.lastIndexOf(".");
		
		if (loc <= 0)
			return null; // the bean has no package
			
		StringBuffer sb = new StringBuffer(name.substring(0, loc));
		sb.append(".*");
		return sb.toString();
	} 
	
	/**
	 * Example: "com.x.Foo" gives "Foo"; a name without a dot after the first character is returned
	 * unchanged.
	 */
	private String getBeanName(String ejbName)
	{
		int loc = ejbName.lastIndexOf(".");
		
		if (loc <= 0)
			return ejbName;
		
		return ejbName.substring(loc+1);
	}


	private String getClassName(String fullName)
	{
		if (fullName == null)
			return null;
		String result =  StringMisc.lastPart(fullName, '.');
		if (result.length() != 0)
			return result;
		return fullName;
	}

	private String getGenPackageName(String name)
	{
		StringBuffer sb = new StringBuffer(GEN_PACKAGE_NAME);
		
		int loc = name.lastIndexOf(".");
		
		// Generated classes mirror the bean's package under GEN_PACKAGE_NAME. For example,
		// "com.x.Foo" gives "com.syrorio.gen.ejb.com.x"; a bean without a package gives
		// "com.syrorio.gen.ejb".
		if (loc > 0) {
			sb.append('.');
			sb.append(name.substring(0, loc));
		}
		return sb.toString();
	}
	
	/**
	 * Same naming scheme as genComponentObjectName with "HomeImpl"; example: "Account" local with
	 * m_uniqueID 4 gives "AccountLocalHomeImpl4".
	 */
	private String getHomeObjectName(String packageName, String ejbName, boolean isRemote)
	{
		StringBuffer sb = new StringBuffer(ejbName);
		
		if (isRemote)
			sb.append("Remote");
		else	
			sb.append("Local");
			
		sb.append("HomeImpl");

		if (fileNameExceeds255(packageName, sb.toString())) {

			sb = new StringBuffer("EJB");
			sb.append(Math.abs(ejbName.hashCode()));			
			if (isRemote)
				sb.append("Remote");
			else	
				sb.append("Local");
			sb.append("HomeImpl");
			
		}
		
		sb.append(String.valueOf(m_uniqueID));
		return sb.toString();
	}			

	/**
	 * Returns the live list, holding the full path of every file generateFile attempted.
	 */
	public List getJavaList()
	{
		return m_generatedList;
	}
	
	/**
	 * Returns the live list holding the home and component interface names of every remote view,
	 * in pairs.
	 */
	public List getRemoteInterfaceList()
	{
		return m_stubList;
	}

	/**
	 * The remote view is generated first, then the local view. Each view needs its home interface,
	 * and only remote views add interfaces to m_stubList. Container-managed beans then get the PM
	 * class.
	 */
	public void handleEntity(EJBDeployState deployState)
	throws AgoDeploymentException
	{
		// get the home interfaces
		String fullHomeName = deployState.getRemoteHomeInterface();
		String fullInterfaceName = "";
		if (fullHomeName != null) {
			fullInterfaceName = deployState.getRemoteInterface();
			// generate the files
			doEntityHome(deployState, fullHomeName, fullInterfaceName,	DO_REMOTE);
			doEntityComponent(deployState, fullInterfaceName, DO_REMOTE);
			m_stubList.add(fullHomeName);
			m_stubList.add(fullInterfaceName);
		} 

		fullHomeName = deployState.getLocalHomeInterface();
		if (fullHomeName != null) {
			fullInterfaceName = deployState.getLocalInterface();
			// generate the files
			doEntityHome(deployState, fullHomeName, fullInterfaceName,	DO_LOCAL);
			doEntityComponent(deployState, fullInterfaceName, DO_LOCAL);
		}

		// only CMP components get a generated bean class
		if(deployState.isContainerManaged())
			doEntityBeanClass(deployState);
	}
	
	/**
	 * Same flow as handleEntity, without a persistence manager class.
	 */
	public void handleSession(EJBDeployState deployState)
	throws AgoDeploymentException
	{
		// get the home interfaces
		String fullHomeName = deployState.getRemoteHomeInterface();
		String fullInterfaceName = "";
		if (fullHomeName != null) {
			fullInterfaceName = deployState.getRemoteInterface();
			// generate the files
			doSessionHome(deployState, fullHomeName, fullInterfaceName,	DO_REMOTE);
			doSessionComponent(deployState, fullInterfaceName, DO_REMOTE);
			m_stubList.add(fullHomeName);
			m_stubList.add(fullInterfaceName);
		} 

		fullHomeName = deployState.getLocalHomeInterface();
		if (fullHomeName != null) {
			fullInterfaceName = deployState.getLocalInterface();
			// generate the files
			doSessionHome(deployState, fullHomeName, fullInterfaceName,	DO_LOCAL);
			doSessionComponent(deployState, fullInterfaceName, DO_LOCAL);
		}
	
	}

	/**
	 * Example: {1, 2} gives "{1, 2}"; a null or empty array gives null.
	 */
	private String numbersToString(int[] num)
	{
		if (num == null || num.length == 0)
			return "null";
		StringBuffer sb = new StringBuffer("{");
		String appendix = "";
		for (int i=0; i<num.length; i++) {
			sb.append(appendix);
			sb.append(num[i]);
			appendix = ", ";
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Mirrors addMethodInfo, but the "ex" children come from the matching ejbCreate method on the
	 * bean rather than the home method's catch list. exceptionlist is set even when null, and
	 * getEJBCreateMethodInfo must return non-null for every home create method.
	 */
	private void processCreate(ArrayList list, WalkupTree wt, EJBDeployState state)
	throws AgoDeploymentException
	{
		if (list == null)
			return;
			
		int size = list.size();
		EJBMethodInfo method = null;
		EJBCreateMethodInfo info = null;
		WalkupTree wt1 = null;
		for (int i=0; i<size; i++) {
			method = (EJBMethodInfo) list.get(i);
			wt1 = wt.addChild("create");
			wt1.addProperty("returntype", method.getReturnType());
			wt1.addProperty("methodname", method.getMethodName());
			wt1.addProperty("umethodname", method.getUMethodName());
			wt1.addProperty("signature", method.getSignatureString());
			wt1.addProperty("paramlist", method.getParameterString());
			String exceptionlist = method.getExceptionString();
			wt1.addProperty("exceptionlist", exceptionlist);

			// special case for ejbCreate exceptions
			info = state.getEJBCreateMethodInfo(method);
			String[] ex = info.getExceptionList();
			if (ex != null && ex.length > 0) {
				for (int j=0; j<ex.length; j++) {
					WalkupTree wt2 = wt1.addChild("ex");
					wt2.addProperty("ex", ex[j]);
				}
			}
			
			wt1.addProperty("nameindex", String.valueOf(method.getMethodId()));
			wt1.addProperty("transattr", String.valueOf(method.getTransactionAttribute()));
		}
	}
	
	/**
	 * Emits one child named tag per method; a null list emits nothing.
	 */
	private void processOneType(ArrayList list, WalkupTree wt, String tag)
	{
		if (list == null)
			return;
		EJBMethodInfo info = null;
		int size = list.size();
		
		WalkupTree wt1 = null;
		for (int i=0; i<size; i++) {
			info = (EJBMethodInfo) list.get(i);
			wt1 = wt.addChild(tag);
			addMethodInfo(wt1, info);
		}	
	}

	// Turns s into a Java string literal: backslashes are doubled first,
	// then quotes are escaped, and the result is wrapped in quotes.
	private String quoteString(String s)
	{
		// Backslashes are doubled before quotes are escaped; reversing the order would double the
		// backslash added in front of each quote. Example: C:\a"b becomes "C:\\a\"b".
		s = StringMisc.replaceString(s, "\\", "\\\\");
		s = StringMisc.replaceString(s, "\"", "\\\"");
		StringBuffer sb = new StringBuffer("\"");
		sb.append(s);
		sb.append("\"");
		return sb.toString();
	}	

	// Return a string describing the Java types in paramTypes as
	// SQL types.
	// If paramEJB is not null, parameters with a non-null entry there
	// are EJB objects and are mapped to Types.OTHER.
	// If paramNums is not null, it holds 1-based positions into
	// paramTypes, one per generated entry.
	private String toSQLTypes(String[] paramTypes, String[] paramEJB, int[] paramNums)
	{
		if (paramTypes == null || paramTypes.length == 0)
			return null;
		StringBuffer sb = new StringBuffer("{");
		String appendix = "";		
		int size = paramTypes.length;
		if (paramNums != null)
			size = paramNums.length;
		// Entry i uses paramTypes at paramNums[i]-1, but paramEJB is indexed by i itself. Example:
		// types {int, String} with paramNums {2, 1, 2} produce three entries for String, int and
		// String.
		for (int i=0; i<size; i++) {

			sb.append(appendix);
			appendix = ", ";
				
			int which = i;
			if (paramNums != null)
				which = paramNums[i] - 1;
			if (paramEJB != null && paramEJB[i] != null)
				sb.append(Types.OTHER);
			else
				sb.append(DeployEJBUtil.javaTypeToSQLType(paramTypes[which]));
		}
		sb.append("}");
		return sb.toString();
	}

		
}
