package com.syrorio.des.impl.ejbcodegen;

import com.syrorio.des.impl.codegen.AgoClassGenerator;
import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBEntityBean;
import com.syrorio.des.impl.ejbintrospect.EJBImplObject;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.util.CompileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * This is the base class from which all other EJB code generators derive.
 * It provides useful or commonly used routines for the derived class.
 */
abstract public class EJBGeneratorBase extends AgoClassGenerator
{
	String m_packageName;

       /*
		* List of Java primitive types and their corresponding SilverStream Object Types
		*/
	   private static final String [] primitiveTypes = {	"boolean","Boolean",
															"char","Character",
															"byte","Byte",
															"short","Short",
															"int","Integer",
															"long","Long",
															"float","Float",
															"double","Double"};
	   /**
	    * This is the number of pairs in primitiveTypes, not its length. Every lookup reads index
	    * i*2 for the primitive and i*2+1 for the wrapper, so the two must change together.
	    */
	   private static final int primitiveTypeCount = 8;

	   protected static final String PUBLIC = "public ";
	   protected static final String THROWS = " throws ";

	   private EJBClass	m_interfaceDesc;
	   private EJBImplObject	m_beanImplDesc;
	   protected MetaData m_mdEJBDesignInfo; //current object's MetaData from EJBDesignerInfo
	   protected AgoEditBuffer m_eb;
	   protected	HashMap m_transactionList;	// user-declared transaction attributes of methods
	   protected	EJBBean	m_bean;
	   protected   String m_beanName;
	   protected	int m_beanType;
	   private		String [] m_desMethodIndexList;	// names of methods and indexes
	   /**
	    * Upper bound on the length of the generated source file path. Longer paths trigger the
	    * bean name reduction in generateObject.
	    */
	   private static int MAX_PATH_LEN = 249;

	public EJBGeneratorBase(CompileCache cache)
	{
		super(cache);
	}

	/**
	 * Generate a Java class for the entity object
	 * @return An array of two elements - the java source file name, the java class name, or null for failure
	 */
	public String[]
	generateObject(	EJBClass ejbDesc,
					EJBImplObject ejbImplDesc,
					EJBBean ejbBean,
					HashMap transactions,
					MetaData mdEJBDesignInfo,
					String []desMethodIndexList,
					String sDBMapping,
					String pkgname)
	{
		// Any exception, including a path that is too long, is printed and turned into a null
		// result.
		try
		{
			if (ejbDesc == null)
			{
				System.out.println("EJBGeneratorBase: no interface description given");
				return null;
			}
			if (ejbImplDesc == null)
			{
				System.out.println("EJBGeneratorBase: no bean implementation object given");
				return null;
			}

			m_interfaceDesc = ejbDesc;
			m_beanImplDesc = ejbImplDesc;
			m_transactionList = transactions;
			m_bean = ejbBean;
			// ejbBean is dereferenced without a check. A null bean ends up in the catch below and
			// returns null.
			m_beanName = ejbBean.getName();
			m_beanType = ejbBean.getType();
			m_mdEJBDesignInfo = mdEJBDesignInfo;
			m_packageName = pkgname;
			m_desMethodIndexList = desMethodIndexList;

			// A false result is only logged. Generation still continues.
			if (init() == false)
			{
				System.out.println("EJBGeneratorBase: derived class initialization failed");
			}

			String className = generateClassName();
			String fileName = m_cache.getJavaFile(className);

			// first need to make sure that the total length of the path is not too big
			boolean OK = true;
			boolean mustReduce = false;
			int totalLength = fileName.length();

			// Replacing everything before the last dot with "p" plus up to 8 hex digits is counted
			// as saving beanNameLength - newBeanNameLength - 9 characters. For example, a
			// 40-character bean name whose last segment is 10 characters saves 40 - 10 - 9 = 21.
			if (totalLength > MAX_PATH_LEN)
			{
				mustReduce = true;
				int pos = m_beanName.lastIndexOf(".");
				if (pos < 0)
				{
					System.out.println("EJBGenBase can't reduce your fat path");
					OK = false;
				}
				else
				{
					int beanNameLength = m_beanName.length();
					String newBeanName = m_beanName.substring(pos + 1);
					int newBeanNameLength = newBeanName.length();
					System.out.println("EJBGenBase can reduce the bean Name part by "
						+ (beanNameLength - newBeanNameLength - 9));
					if (totalLength
						- (beanNameLength - newBeanNameLength - 9)
						>= MAX_PATH_LEN)
					{
						System.out.println(
							"EJBGenBase can reduce your fat path by "
								+ (beanNameLength - newBeanNameLength - 9)
								+ " but that's not enough - sorry!");
						OK = false;
					}
				}

				if (!OK)
					throw new AgoException(
						"Path too long for generated object: offending name is:\n" + className);

				// pos is non-negative here, because a negative pos sets OK to false and throws
				// above. The dot stays at the start of name.
				String prefix = m_beanName.substring(0, pos);
				String name = m_beanName.substring(pos);
				m_beanName = "p" + Integer.toHexString(prefix.hashCode()) + name;
				className = generateClassName();
				System.out.println("EJBGenBase reduced your fat path to\n" + className);
			}

			// Now recompute the package
			int pkgIdx = className.lastIndexOf('.');
			if (pkgIdx >= 0)
			{
				m_packageName = className.substring(0, pkgIdx);
			}

			fileName = m_cache.getJavaFile(className);

			File srcFile = new File(fileName);
			File srcDir = new File(srcFile.getParent());
			srcDir.mkdirs();

			FileOutputStream out = new FileOutputStream(srcFile);
			try
			{
				m_out = new PrintStream(out);

				// The package and import preamble must be written before putClass emits the class
				// header.
				putPreamble(m_packageName);

				putClass();
			}
			finally
			{
				out.close();
			}

			String[] result = new String[2];
			result[0] = fileName;
			result[1] = className;

			if (out != null)
				out.close();

			if (m_out != null)
				m_out.close();

			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

    /**
	 * @return The generated class name without its package
	 */
	protected String
	generateShortClassName()
	{
		String name = generateClassName();
		int pos = name.lastIndexOf('.');
		if (pos >= 0)
		{
			name = name.substring(pos + 1);
		}
		return name;
	}
	abstract protected String generateClassName();
	/**
	 * Must be overridden by the derived class
	 * @return The classes to derive this class from separated by comma, or null if no derivation
	 */
	abstract protected String
	getBaseClassName();

	protected int getDefaultTransactionType()
	{
		return 2;
	}
	EJBImplObject getImplObject()
	{
		return m_beanImplDesc;
	}
	EJBClass getInterfaceDesc()
	{
		return m_interfaceDesc;
	}
	/**
	 * Reads a flat array of name/index pairs. For example, {"foo","3","bar","7"} gives foo->3 and
	 * bar->7. A null array gives an empty table, a trailing odd element is ignored, a repeated
	 * name keeps its last index, and a non-numeric index throws NumberFormatException.
	 */
	public static Hashtable getMethodIndexList(String[] desMethodIndexList)
	{
		String[] mangle = desMethodIndexList;
		Hashtable hash = new Hashtable();
		int count = mangle == null ? 0 : mangle.length / 2;
		if (mangle != null)
		{
			for (int i = 0; i < count; ++i)
			{
				hash.put(
					mangle[i * 2],
					new Integer(Integer.parseInt(mangle[i * 2 + 1])));
			}
			return hash;
		}
		else
			return hash;
	}

    /**
     * If the incoming string is a primitive type, and the assigned code generator
     * is deployable, return the matching object type name.
     */
    static final String getObjectType(String primitiveTypeName)
    {
		// Maps a primitive name to its wrapper, for example "int" to "Integer". Any other name
		// gives null.
		for (int i = 0; i < primitiveTypeCount; i++)
		{
			if (primitiveTypes[i * 2].equals(primitiveTypeName))
			{
				return primitiveTypes[i * 2 + 1];
			}
		}

		return null;
	}

	/**
	 * paramInfo alternates type and name, so only the odd slots are used. For example,
	 * {"int","a","String","b"} gives "(a,b)".
	 */
	String
	getParamsForCall(EJBMethod mdMethod)
	{
		AgoEditBuffer eb = new AgoEditBuffer("(");
		String[] paramInfo = mdMethod.getParametersInfo();
		for (int i = 1, len = paramInfo.length; i < len; i += 2) {
			if (i > 1)
				eb.append(",");
			eb.append(paramInfo[i]);
		}
		eb.append(')');
		return eb.toString();
	}
	/**
	 * Uses both slots of each pair. For example, {"int","a","String","b"} gives "(int a, String
	 * b)". The array must have an even length.
	 */
	String getParamsForSig(EJBMethod mdMethod)
	{
		AgoEditBuffer eb = new AgoEditBuffer("(");
		String[] paramInfo = mdMethod.getParametersInfo();
		for (int i = 0, len = paramInfo.length; i < len; i += 2) {
			if (i > 0)
				eb.append(", ");
			eb.append(paramInfo[i]);
			eb.append(' ');
			eb.append(paramInfo[i + 1]);
		}
		eb.append(')');
		return eb.toString();
	}

    /**
     * If the incoming string is an object type, and the assigned code generator
     * is deployable, return the matching primitive type name.
     */
    static final String getPrimitiveType(String objectTypeName)
    {
		for (int i = 0; i < primitiveTypeCount; i++)
		{
			if (primitiveTypes[i * 2 + 1].equals(objectTypeName))
			{
				return primitiveTypes[i * 2];
			}
		}

		return null;
	}

    /**
     * @returns true if container managed persistence
     */
    protected boolean hasContainerManagedFields()
    {
		EJBEntityBean eb = (EJBEntityBean) m_bean;
		return eb.getPersistenceType() == 1;
	}
	/**
	 * The put helpers write through m_eb. An override must call this method or create m_eb itself.
	 */
	protected boolean init() // Override to do any initialization
	{
		m_eb = new AgoEditBuffer();
		return true;
	}
//----- Static routines -----

    /**
     * Returns true if the incoming string is a Java primitive type name.
     */
    static final boolean isPrimitiveType(String typeName)
    {
		for (int i = 0; i < primitiveTypeCount; i++)
		{
			if (primitiveTypes[i * 2].equals(typeName))
			{
				return true;
			}
		}

		return false;
	}
    /**
     * Prints out methods in the desired order
     */
    abstract protected void
    putAllMethods() throws ClassNotFoundException, AgoException;
    /**
     * Emits "<ImplName> assignTo = (<ImplName>) castMe;". This overwrites the shared m_eb buffer.
     */
    protected void putCastToBeanLine(String assignTo, String castMe)
	{
		String s = getImplObject().getName();

		m_eb.reset(s);
		m_eb.append(' ');
		m_eb.append(assignTo);
		m_eb.append(" = (");
		m_eb.append(s);
		m_eb.append(") ");
		m_eb.append(castMe);
		m_eb.append(';');
		println(m_eb.toString());
	}
//----- Class generation routines -----

    /**
     * Generate the class description and dump out all methods
     */
    protected void
    putClass() throws ClassNotFoundException, AgoException
	{
		AgoEditBuffer eb = new AgoEditBuffer();

		eb.append("public class ");
		eb.append(generateShortClassName());
		String baseClassName = getBaseClassName();
		if (baseClassName != null)
		{
			eb.append(" extends ");
			eb.append(baseClassName);
		}
		eb.append(" implements ");
		eb.append(m_interfaceDesc.getName());

		println(eb.toString());

		beginBlock();

		putMethodConstants();

		putAllMethods();

		endBlock();
	}

    /**
     * Generate the block of code uninterrpreted and perform indenting
     */
    protected void
    putCodeBlock(String block)
	{
		int idx;

		do
		{
			idx = block.indexOf('\n');
			if (idx == -1)
				println(block);
			else
			{
				println(block.substring(0,idx));
				block = block.substring(idx+1);
			}
		}	while (idx != -1);
	}
	/**
	 * Generate the compare statement
	 */
	protected final void
	putCompareLine(MetaData mdField, String fqField)
	{
		// The field's "Index" must be present, because it is converted with toString. The
		// primitive template gets {wrapper type, column index, field}. The object template gets
		// {column index, field}.
		String[] xparams = new String[3];
		String fprimType = (String) mdField.getObjectValue("JavaClass");
		String fobjType = getObjectType(fprimType);
		Integer colIndex = (Integer) mdField.getObjectValue("Index");

		if (fobjType != null)
		{
			// Base type case
			String compPrim = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_COMPARE_PRIMITIVE);;
			m_eb.reset(compPrim);

			xparams[0] = fobjType;
			xparams[1] = colIndex.toString();
			xparams[2] = fqField;

			m_eb.translateBuffer(xparams);
			println(m_eb.toString());
		}
		else
		{
			// Object type case
			String compObj = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_COMPARE_OBJECT);;
			m_eb.reset(compObj);

			xparams[0] = colIndex.toString();
			xparams[1] = fqField;

			m_eb.translateBuffer(xparams);
			println(m_eb.toString());
		}
	}
    /**
     * Generate the constructor calls into super class and set up the method column descriptor list
     */
    abstract protected void
    putConstructor();
	protected void
	putImports(String pkg)
	{
		//Java imports
		super.putImports(pkg);
		println("//----- Java imports -----");
		println("import javax.ejb.*;");
		println("import java.rmi.*;");
		println("import java.security.*;");
		println("import java.security.*;");

		//SSW imports
		println("//----- SilverStream imports -----");
		println("import com.syrorio.srv.ejb.*;");
		println("import com.syrorio.srv.api.*;");
		println("import com.syrorio.srv.ambry.*;");
		println("import com.syrorio.rt.util.*;");
		println("import com.syrorio.rt.ejb.*;");
	}
    /**
     * Print out constants for method variables
     */
    protected void putMethodConstants()
	{
		// Hashtable enumeration order is unspecified, so the constants may be emitted in any
		// order. Their values come from desMethodIndexList.
		println();
		println("// ------ Method constant declarations ------");
		println();
		Hashtable t = getMethodIndexList(m_desMethodIndexList);
		Object k, v;

		for (Enumeration e = t.keys(); e.hasMoreElements();)
		{
			k = e.nextElement();
			v = t.get(k);
			println("static final public int METHOD_" + k + " = " + v + ";");
		}
		println();
	}

	protected void putMethodSectionComment(String methodType)
	{
		println();
		println("// ------ " + methodType + " methods ------");
		println();
	}

    /**
     * Generate the method signature for the given method definition without newline
     */
	protected void
	putMethodSignature(EJBMethod mdMethod, String newMethodName)
	{
		if (mdMethod.getReturnType() == null)
		System.out.println(
			"EJBGeneratorBase.putMethodSignature() - Internal error - method has no return type defined "
				+ mdMethod);
	
		String[] paramInfo = mdMethod.getParametersInfo();
	   // Null parameter info is treated as a method with no parameters.
	   int paramInfoLength = paramInfo == null ? 0 : paramInfo.length;
		AgoEditBuffer eb = new AgoEditBuffer();
	
		eb.append("public ");
		eb.append(mdMethod.getReturnType().getName());
		eb.append(' ');
		// When newMethodName is null, the method's own name is used.
		eb.append(newMethodName == null ? mdMethod.getName() : newMethodName);
	
		eb.append('(');
	   for (int i = 0; i < paramInfoLength; i += 2)
	   {
		  if (i > 0)
		  {
			  eb.append(", ");
		  }
		  eb.append(paramInfo[i]);
		  eb.append(' ');
		  eb.append(paramInfo[i + 1]);
	   }
	   eb.append(')');
	
		String s = mdMethod.getExceptionsString();
		if (s != null && s.length() > 0)
		{
			eb.append(" throws ");
			eb.append(s);
		}
		println(eb.toString());
	}
    protected final void
    putRemoteInterfaceMethodCatchAll()
	{
		putCodeBlock(EJBCGResources.getString(EJBCGResources.REMOTE_METHOD_CATCHALL));
	}
	// putRemoteInterfaceMethodCatchOne() - This is a front-end for the real putCatchOne
	protected final void
	putRemoteInterfaceMethodCatchOne(EJBClass excClass, int counter)
	{
		// Subclasses of RemoteException and RuntimeException get no dedicated catch and fall
		// through to the catch-all. The Class objects are looked up once and cached in the static
		// fields.
		if (excClass.instanceOf(remoteExceptionClass != null ? remoteExceptionClass : (remoteExceptionClass = classForName("java.rmi.RemoteException"))))
			return;
		if (excClass.instanceOf(runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = classForName("java.lang.RuntimeException"))))
			return;
		putRemoteInterfaceMethodCatchOne(excClass.getName(), counter);
	}
	// putRemoteInterfaceMethodCatchOne() - This is a routine that actually generates one exception catch
	protected final void
	putRemoteInterfaceMethodCatchOne(String excName, int counter)
	{
		// The same {exception name, counter} pair fills both the catch template and the throw
		// template.
		m_eb.reset(EJBCGResources.getString(EJBCGResources.REMOTE_METHOD_CATCH_ONE));
	
		String[] subst = new String[2];
		subst[0] = excName;
		subst[1] = String.valueOf(counter);
		m_eb.translateBuffer(subst);
		println(m_eb.toString());
		beginBlock();
	
		m_eb.reset(EJBCGResources.getString(EJBCGResources.REMOTE_METHOD_THROW_ONE));
		m_eb.translateBuffer(subst);
		putCodeBlock(m_eb.toString());
		endBlock();
	}
	protected final void
	putRemoteInterfaceMethodCleanup(EJBMethod mdMethod)
	{
		// This closes the block opened after "try" in putRemoteInterfaceMethodSetup, so the setup
		// must be emitted first.
		endBlock(); // finish try
		try
		{
			// Get the exceptions corresponding to the given method
			EJBClass[] exceptionClasses = PvMethodExceptionsHelper.getCorrespondingMethodExceptions(m_beanImplDesc, mdMethod);
			if (exceptionClasses != null)
			{
				int c = exceptionClasses.length;
				for (int i = 0; i < c; i++)
				{
					// The counter is the exception's position in the list, which gives each catch
					// a distinct number.
					putRemoteInterfaceMethodCatchOne(exceptionClasses[i], i);
				}
			}
	
		}
		catch (ClassNotFoundException e)
		{
			System.out.println("EJBGeneratorBase.putRemoteInterfaceMethodCatchOne(): internal error, ClassNotFoundException");
			putRemoteInterfaceMethodCatchAll();
			putRemoteInterfaceMethodFinally();
			return;
		}
	
		putRemoteInterfaceMethodCatchAll();
		putRemoteInterfaceMethodFinally();
	}
	protected final void
	putRemoteInterfaceMethodFinally()
	{
		println("finally");
		beginBlock();
	
		String template = EJBCGResources.getString(EJBCGResources.REMOTE_METHOD_CLEANUP);
		putCodeBlock(template);
	
		endBlock();
	}
	protected void putRemoteInterfaceMethodSetup(EJBMethod mdMethod)
	{
		putRemoteInterfaceMethodSetup(mdMethod,false);
	}
	/**
	 * Variable declarations are emitted before the try, outside its block.
	 */
	protected void putRemoteInterfaceMethodSetup(EJBMethod mdMethod, boolean ignoreUserTxnAttr)
	{
		putCodeBlock(EJBCGResources.getString(EJBCGResources.REMOTE_METHOD_VAR_DECL));
	
		// generate the 'try' statement
		println("try");
		beginBlock();
	
		// insert the commence calls
		String template = EJBCGResources.getString(EJBCGResources.REMOTE_METHOD_SETUP);
		String[] subst = new String[2];
		subst[0] = "METHOD_" + mdMethod.getMangledName();
	
		// figure out the transaction attribute
		if (m_transactionList != null)
		{
			Integer transattr = (Integer) m_transactionList.get(mdMethod.getMangledName());
		   if ((transattr != null) && (ignoreUserTxnAttr == false))	// ignore user-declared txn attributes?
		   {
			  subst[1] = String.valueOf(transattr);
		   }
		   else
		   {
			  subst[1] = String.valueOf(2);
		   }
		}
		else
		{
			subst[1] = String.valueOf(getDefaultTransactionType());
		}
	
		AgoEditBuffer b = new AgoEditBuffer(template);
		b.translateBuffer(subst);
		putCodeBlock(b.toString());
	}
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no
	 * throws clause.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	static Class remoteExceptionClass;
	static Class runtimeExceptionClass;
}
