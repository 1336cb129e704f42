package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MethodMDHelper;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.PviPatternMatchObject;
import com.syrorio.rt.util.StringMisc;

import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * In-memory description of a method or constructor, built by reflection. Parameter and return
 * types are held as EJBClass entries from the shared cache, and exceptions are held as class-name
 * strings.
 */
public class EJBMethod extends EJBBase implements Cloneable, PviPatternMatchObject {
    private String m_declaringClassName;
    private int m_modifiers;
    private EJBClass m_returnType;
    private String m_name;
    private Vector m_params = new Vector();
    private Vector m_exceptions = new Vector();
    private String m_codeStr;

    /**
     * Bit flags that compare() ORs together, so one result can carry several differences, e.g.
     * 0x30 = DIFFERENT_EXCEPTIONS | DIFFERENT_EXCEPTION_SUBSET.
     */
    public static final int DIFFERENT_MODIFIERS = 1;
    public static final int DIFFERENT_RETURN_TYPE = 2;
    public static final int DIFFERENT_NAME = 4;
    public static final int DIFFERENT_PARAMETERS = 8;
    public static final int DIFFERENT_EXCEPTIONS = 0x10;
    public static final int DIFFERENT_EXCEPTION_SUBSET = 0x20;

    private EJBMethod(EJBClassCache cache, String declaringClassName, int modifiers,
                   Class returnType, String methodName, Class[] params,
		   String exceptions, String codeStr) {
        // No DOM element backs a method, so the element is null.
        super(cache, null);
	Assert.isNonNull(cache, "Null EJBClassCache constructing EJBMethod object.");

	// initialize data members
        setMethodData(declaringClassName, modifiers, returnType, methodName, params,
	    exceptions, codeStr);
    }

    /**
     * The return type is passed as null, which is what marks this object as a constructor for
     * isConstructor and getSignature.
     */
    public EJBMethod(EJBClassCache cache, Constructor constructor) {
        this(cache, constructor.getDeclaringClass().getName(), constructor.getModifiers(), null,
            constructor.getName(), constructor.getParameterTypes(),
            getMethodExceptions(constructor.getExceptionTypes()), null);
    }

    public EJBMethod(EJBClassCache cache, Method method) {
        this(cache, method.getDeclaringClass().getName(), method.getModifiers(), method.getReturnType(),
             method.getName(), method.getParameterTypes(),
            getMethodExceptions(method.getExceptionTypes()), null);
    }

    /**
     * Add the exception to this method.
     * @param exception The exception to add.
     */
    public void addException(String exception) {
	m_exceptions.addElement(exception);
    }

    static void appendType(StringBuffer buf, String typeName) {
        buf.append('_');
        buf.append(EJBClass.getMangledName(typeName));
    }

    /**
     * Compare this method to the specified method.
     * @return A bit field of the EJBMethod.DIFFERENT_xxx values:<br>
     * 	<code>EJBMethod.DIFFERENT_MODIFIERS</code><br>
     * 	<code>EJBMethod.DIFFERENT_RETURN_TYPE</code><br>
     * 	<code>EJBMethod.DIFFERENT_NAME</code><br>
     * 	<code>EJBMethod.DIFFERENT_PARAMETERS</code><br>
     * 	<code>EJBMethod.DIFFERENT_EXCEPTIONS</code><br>
     * 	<code>EJBMethod.DIFFERENT_EXCEPTION_SUBSET</code><br>
     */
    public int compare(EJBMethod method) {
        int result = 0;
        if (method.getModifiers() != this.getModifiers()) {
            result |= DIFFERENT_MODIFIERS;
        }
        if (!Misc.equals(method.getReturnTypeName(), this.getReturnTypeName())) {
            result |= DIFFERENT_RETURN_TYPE;
        }
        if (!method.getName().equals(this.getName())) {
            result |= DIFFERENT_NAME;
        }
        // compareParameters returns only 0 or 4; bit 4 means the parameter lists differ.
        if ((compareParameters(this, method) & 4) != 0) {
            result |= DIFFERENT_PARAMETERS;
        }
        // Argument order matters: the other method is passed first. A result of 5 means its
        // exceptions are a strict subset of this method's, so both exception flags are set. A
        // result of 6 means the reverse, so only DIFFERENT_EXCEPTIONS is set.
        int exceptionCompare = compareExceptions(method, this);
        if ((exceptionCompare & 1) != 0) {
            result |= DIFFERENT_EXCEPTIONS | DIFFERENT_EXCEPTION_SUBSET;
        } else if ((exceptionCompare & 4) != 0) {
            result |= DIFFERENT_EXCEPTIONS;
        }
        return result;
    }

    /**
     * Returns 0 when each list's entries are all in the other, 4 when they differ, 5 (4|1) when
     * only method1's are all in method2's, and 6 (4|2) when only method2's are all in method1's.
     * For example, {IOException} against {IOException, RemoteException} gives 5.
     */
    private static int compareExceptions(EJBMethod method1, EJBMethod method2) {
        String[] method1Excepts, method2Excepts;
        method1Excepts = method1.getExceptions();
        method2Excepts = method2.getExceptions();
        // If exactly one list is empty, the result is a plain 4. The subset bits are only computed
        // when both methods throw something.
        if (method1Excepts.length == 0 || method2Excepts.length == 0) {
            if (method1Excepts.length != 0 || method2Excepts.length != 0) {
                // One method throws exceptions, the other does not. Different
		// exception sets.
                return 4;
            }
            return 0;
        }
        boolean eachOfFirstInLast = Misc.isEachInList(method1Excepts, method2Excepts);
        boolean eachOfLastInFirst = Misc.isEachInList(method2Excepts, method1Excepts);
        if (eachOfFirstInLast && eachOfLastInFirst) {
            return 0;
        }
        if (eachOfFirstInLast) {
            return 5;
        }
        if (eachOfLastInFirst) {
            return 6;
        }
        return 4;
    }

    /**
     * Compares the parameters of the two specified methods.
     * @returns 0 if parameters match, otherwise 4.
     */
    private static int compareParameters(EJBMethod method1, EJBMethod method2) {
        EJBClass[] method1Params, method2Params;
        int count1, count2;
        method1Params = method1.getParameters();
        method2Params = method2.getParameters();
        count1 = (method1Params == null) ? 0 : method1Params.length;
        count2 = (method2Params == null) ? 0 : method2Params.length;
        if (count1 != count2) {
            return 4;
        }
        if (count1 == 0 && count2 == 0) {
            return 0;
        }
        for  (int ndx = 0; ndx < count1; ++ndx) {
            if (!method1Params[ndx].getName().equals(method2Params[ndx].getName())) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Check if this object is equal to the specified object.
     * @returns true if the object is an EJBMethod object with the same name and parameter types.
     */
    public boolean equals(Object methodObj) {
        if (!(methodObj instanceof EJBMethod)) {
            return false;
        }
        EJBMethod method = (EJBMethod)methodObj;
        if (!method.getName().equals(getName())) {
            return false;
        }
        if ((compareParameters(this, method) & 4) != 0) {
            return false;
        }
        return true;
    }

    public String getCodeString() {
        return m_codeStr;
    }

    /**
     * Get a String representation of the specified comparison result.
     * @param compareResult The result of a method compare (EJBMethod.compare(EJBMethod) or
     *  EJBClass.compareMethod(EJBMethod)).
     * @returns A string that documents the comparison result.
     */
    public static String getCompareString(int compareResult) {
        // Flag names are joined with a space and the leading space is trimmed. For example, 0x30
        // gives "DIFFERENT_EXCEPTIONS DIFFERENT_EXCEPTION_SUBSET", and 0 gives "EQUAL".
        String str = "";
        if ((compareResult & DIFFERENT_MODIFIERS) != 0) {
            str += " DIFFERENT_MODIFIERS";
        }
        if ((compareResult & DIFFERENT_RETURN_TYPE) != 0) {
            str += " DIFFERENT_RETURN_TYPE";
        }
        if ((compareResult & DIFFERENT_NAME) != 0) {
            str += " DIFFERENT_NAME";
        }
        if ((compareResult & DIFFERENT_PARAMETERS) != 0) {
            str += " DIFFERENT_PARAMETERS";
        }
        if ((compareResult & DIFFERENT_EXCEPTIONS) != 0) {
            str += " DIFFERENT_EXCEPTIONS";
        }
        if ((compareResult & DIFFERENT_EXCEPTION_SUBSET) != 0) {
            str += " DIFFERENT_EXCEPTION_SUBSET";
        }
        if (StringMisc.isEmpty(str)) {
            return "EQUAL";
        }
        return str.trim();
    }

    /**
     * Get the class this method is a member of.
     */
    public EJBClass getDeclaringClass() {
        return m_cache.getClass(getDeclaringClassName());
    }

    /**
     * Get the fully qualified name of the class this method is a member of.
     * @return The name of the class this method belongs to.
     */
    public String getDeclaringClassName() {
        return m_declaringClassName;
    }

    /**
     * Get the array of exception classes thrown by this method.
     */
    public EJBClass[] getExceptionClasses() throws ClassNotFoundException {
        String[] excepts;
	EJBClass[] classes;

        excepts = getExceptions();
        classes = new EJBClass[excepts.length];
        for (int ndx = 0; ndx < excepts.length; ++ndx) {
	    classes[ndx] = m_cache.getClass(excepts[ndx]);
        }
        return classes;
    }

    /**
     * Get the exceptions thrown by this method.
     */
    public String[] getExceptions() {
        return (String[])Misc.vectorToArray(m_exceptions,
            (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")));
    }

    /**
     * Get nicely formatted list of exceptions thrown by this method.
     */
    public String getExceptionsString() {
        String[] excepts = getExceptions();
	StringBuffer buf;
	if (excepts.length > 0) {
	    buf = new StringBuffer(excepts[0]);
	    for (int ndx = 1; ndx < excepts.length; ++ndx) {
	        buf.append(", ");
		buf.append(excepts[ndx]);
	    }
	    return buf.toString();
	}
	return null;
    }

    /**
     * Get the mangled method name, built from the mangled names of the parameter types.
     */
    public String getMangledName() {
        return getMangledName(true);
    }

    /**
     * Get the mangled method name, built from the mangled names of the parameter types.
     * @param methodName The name of the method
     * @param params The array of parameter type names
     * @returns The mangled method name of form <methodName>_<paramTypeMangledName>.
     */
    public static String getMangledName(String methodName, String[] params) {
        return getMangledName(methodName, params, true);
    }

    /**
     * Get the mangled method name of the specified method or constructor using the mangled
     * names of the parameters, or the full parameter type name.
     * @param methodName The name of the method
     * @param params The array of parameter type names
     * @returns The mangled method name of form <methodName>_<paramTypeMangledName>.
     */
    public static String getMangledName(String methodName, String[] params, boolean compressParams) {
        // Without compression, foo(int, java.lang.String) gives "foo(int,java.lang.String)" and no
        // parameters give "foo()". With compression, each type is appended as "_" plus its mangled
        // name, and an empty list is appended as the mangled "void".
        StringBuffer name = new StringBuffer();
        name.append(methodName);
        if (params == null || params.length == 0) {
	    if (compressParams) {
	        appendType(name, "void");
	    }
	    else {
		name.append("()");
	    }
        }
        else {
	    for  (int ndx = 0; ndx < params.length; ++ndx) {
	        if (compressParams) {
	            appendType(name, params[ndx]);
	        }
	        else {
		    if (ndx == 0) {
		        name.append('(');
		    }
		    else {
		        name.append(',');
		    }
		    name.append(params[ndx]);
	        }
	    }
	    if (!compressParams) {
	        name.append(')');
	    }
        }
        return name.toString();
    }

    /**
     * Get the mangled method name of this method or constructor using the mangled
     * names of the parameters, or the full parameter type name.
     */
    public String getMangledName(boolean compressParams) {
        EJBClass[] params = getParameters();
        String[] paramStrs = new String[params.length];
        for  (int ndx = 0; ndx < params.length; ++ndx) {
            paramStrs[ndx] = params[ndx].getName();
        }
        return getMangledName(m_name, paramStrs, compressParams);
    }

    /**
     * Each name gets a leading space, e.g. " java.io.IOException java.rmi.RemoteException". With
     * no exceptions the result is "". setExceptions splits this back on spaces, commas and
     * semicolons.
     */
    private static String getMethodExceptions(Class[] exceptions) {

        StringBuffer eStr = new StringBuffer(60);
        int count = exceptions.length;
        for (int ndx = 0; ndx < count; ++ndx) {
	    eStr.append(' ');
            eStr.append(exceptions[ndx].getName());
        }
        return eStr.toString();
    }

    /**
     * Get the specified method signature.
     * @param methodName The name of the method.
     * @param paramTypes The array of parameter type names.
     * @param paramNames The array of parameter names.
     */
    public static String getMinSignature(String methodName, String[] paramTypes, String[] paramNames) {
        StringBuffer buf = new StringBuffer();
        buf.append(methodName + "(");
        if (!Misc.isEmpty(paramTypes)) {
            int count = paramTypes.length;
            MethodMDHelper.appendParamString(buf, paramTypes[0],
                (paramNames == null) ? null : paramNames[0]);
            for (int ndx = 1; ndx < count; ++ndx) {
                buf.append(", ");
                MethodMDHelper.appendParamString(buf, paramTypes[ndx],
                    (paramNames == null) ? null : paramNames[ndx]);
            }
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Get the minimal signature for this method or constructor, without the return type.
     * @param includeVarNames true to include generated variable names,
     * 	false to exclude variable names.
     */
    public String getMinSignature(boolean includeVarNames) {
        EJBClass[] params = getParameters();
	if (params.length == 0) {
	    return getMinSignature(getName(), null, null);
	}
	String[] paramTypes;
	String[] paramNames = null;
	paramTypes = new String[params.length];
	if (includeVarNames) {
	    paramNames = new String[params.length];
	}
	int count = params.length;
	for (int ndx = 0; ndx < count; ++ndx) {
	    paramTypes[ndx] = params[ndx].getName();
	}
	if (paramNames != null) {
	    for (int ndx = 0; ndx < count; ++ndx) {
	        // Generated names are the mangled type name plus a 1-based position.
	        paramNames[ndx] =  params[ndx].getMangledName() + (ndx + 1);
	    }
	}
	return getMinSignature(getName(), paramTypes, paramNames);
    }

    /**
     * Get the modifier bit mask (see java.lang.reflect.Modifier).
     */
    public int getModifiers() {
        return m_modifiers;
    }

    /**
     * Get the name of this method.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Get the number of parameters for this method or constructor.
     * @return The number of parameters
     */
    public int getParameterCount() {
        return m_params.size();
    }

    /**
     * Get the array of EJBClass objects representing each parameter expected by this
     * method.
     * @return A list of parameter types.
     */
    public EJBClass[] getParameters() {
        return (EJBClass[])Misc.vectorToArray(m_params,
	    (ejbClassClass != null) ? ejbClassClass : (ejbClassClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBClass")));
    }

    /**
     * Get the parameter type names and mangled parameter names for this method.
     * @return array of parameter type names and mangled parameter names. Parameter type name
     * 	is at an even index, parameter mangled name is at the subsequent odd index.
     */
    public String[] getParametersInfo() {
        String[] result;
        EJBClass cl;
        int count;

	count = getParameterCount();
	result = new String[count * 2];
	for (int ndx = 0; ndx < count; ++ndx) {
	    cl = (EJBClass)m_params.elementAt(ndx);
	    result[ndx * 2] = cl.getName();
	    result[ndx * 2 + 1] = cl.getMangledName() + Integer.toString(ndx);
	}
	return result;
    }

    /**
     * Get the EJBClass representing the return type of this method.
     * @return The return type of this method.
     */
    public EJBClass getReturnType() {
        return m_returnType;
    }

    public String getReturnTypeName() {
        return (m_returnType == null)? null : m_returnType.getName();
    }

    /**
     * Get the signature for this method or constructor: the return type name, if any,
     * followed by the minimal signature.
     * @param includeVarNames true to include generated variable names,
     * 	false to exclude variable names.
     */
    public String getSignature(boolean includeVarNames) {
        // Constructors have no return type name, so they get no prefix.
        String retTypeName = getReturnTypeName();
	String minSignature = getMinSignature(includeVarNames);
        return (retTypeName == null) ?  minSignature : retTypeName + " " + minSignature;
    }

    /**
     * Determine if this method has a matching signature with the specified method name and parameters.
     * @param methodName The name of the method.
     * @param paramTypeNames The list of fully qualified parameter type names.
     * @return true if this method's signature matches, false otherwise.
     */
    public boolean hasMatchingSignature(String methodName, String[] paramTypeNames) {
        if (!getName().equals(methodName)) {
            return false;
        }
	EJBClass[] thisParams = getParameters();
	int count = paramTypeNames.length;
	if (count != thisParams.length) {
            return false;
	}
	for (int ndx = 0; ndx < count; ++ndx) {
	    if (!thisParams[ndx].getName().equals(paramTypeNames[ndx])) {
                return false;
	    }
	}
	return true;
    }

    /**
     * Parameter types are turned into Class.getName() strings before matching against the stored
     * EJBClass names.
     */
    boolean hasSameSignature(Method method) {
        if (!method.getName().equals(getName())) {
            return false;
        }
        Class[] methodParams = method.getParameterTypes();
	int count = methodParams.length;
	String[] typeNames = new String[count];
	for (int ndx = 0; ndx < count; ++ndx) {
	    typeNames[ndx] = methodParams[ndx].getName();
	}
	return (hasMatchingSignature(method.getName(), typeNames));
    }

    /**
     * The mangled name depends only on the method name and the parameter type names, which keeps
     * this consistent with equals.
     */
    public int hashCode() {
        return getMangledName().hashCode();
    }

    /**
     * Returns true if this is a constructor.
     */
    public boolean isConstructor() {
        // The Constructor-based constructor passes no return type, and a null return type name is
        // taken to mean a constructor.
        return getReturnTypeName() == null;
    }

    /**
     * Returns true if this method is a member of the specified class.
     * @param cl The class to test.
     * @return true if this method is a member of the specified class, false otherwise.
     */
    public boolean isMemberOfClass(EJBClass cl) {
        // Uses instanceOf, so a subclass of the declaring class also counts.
        return (cl.instanceOf(getDeclaringClass()));
    }

    public static void main(String[] args) {

        AGC.initFromApplication(null, null, args);
        AgoCmdLine cmdLine = AgoCmdLine.getCmdLine(args, "h", "");

        if (cmdLine.hasSwitch('h')) {
            usage();
        }
        // Run tests
        test();
    }

    public void print(int indent) {
        System.out.println(Misc.getIndent(indent) + "EJBMethod:");
        System.out.println(Misc.getIndent(indent + 1) + getMangledName());
        System.out.println(Misc.getIndent(indent + 1) + this.toString());
        super.print(indent + 1);
    }

    /**
     * Sets the source code string for this method.
     */
    public void setCodeString(String codeStr) {
        m_codeStr = codeStr;
    }

    /**
     * Sets this method's exception list.
     */
    public void setExceptions(String exceptions) {

        // This replaces the list rather than appending to it, and null leaves it empty.
        // StringTokenizer skips runs of delimiters, so "A, B" yields just A and B with no empty
        // entries.
        m_exceptions.removeAllElements();
        if (exceptions != null) {
            StringTokenizer tokens = new StringTokenizer(exceptions, ", ;");
            while (tokens.hasMoreElements()) {
                addException((String)tokens.nextElement());
            }
        }
    }

    /**
     * setReturnType and setParameters register classes through m_cache, so the superclass
     * constructor must already have set the cache.
     */
    private void setMethodData(String declaringClassName, int modifiers, Class returnType,
        String methodName, Class[] params, String exceptions, String codeStr) {

	m_declaringClassName = declaringClassName;
	m_name = methodName;
        setModifiers(modifiers);
	setReturnType(returnType);
	setParameters(params);
	setExceptions(exceptions);
        setCodeString(codeStr);
    }

    /**
     * Set the method modifiers.
     * @param modifiers bit-mask of modifiers; 0 to set no modifiers
     */
    public void setModifiers(int modifiers) {
        m_modifiers = modifiers;
    }

    /**
     * Set the parameters for this method or constructor.
     * @param params The array of parameters.
     */
    private void setParameters(Class[] params) {
        // Each parameter type is added to the shared cache, and the stored order matches the
        // declared order.
        m_params.removeAllElements();
	if (params != null) {
	    EJBClass cl;
	    for  (int ndx = 0; ndx < params.length; ++ndx) {
		cl = m_cache.addClass(params[ndx]);
		m_params.addElement(cl);
	    }
	}
    }

    /**
     * Set the return type of this method.
     * @param returnType The class object representing the return type of this method.
     */
    private void setReturnType(Class returnType) {
        m_returnType = m_cache.addClass(returnType);
    }

    /**
     * Class objects are looked up on first use and then reused.
     */
    static Class stringClass;
    static Class ejbClassClass;
    static Class integerClass;

    /**
     * Interactive check: it reads exception names for each method from standard input until
     * "done", then prints the compare result, and repeats forever.
     */
    static void test() {
        System.out.println("Method test");
        try {
            DataInputStream input = new DataInputStream(System.in);
	    EJBClassCache cache;
	    EJBMethod method1;
	    EJBMethod method2;
	    String exception;
	    EJBClass[] excepts;

	    cache = EJBClassCache.getClassCache(null, null);
	    while (true) {
		method1 = new EJBMethod(cache, "foo", 0,
		    stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), "method1",
		    null, null, null);
		method2 = new EJBMethod(cache, "foo", 0,
		    integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer")), "method2",
		    null, null, null);
		EJBMethod cloneMethod = (EJBMethod)method1.clone();
		System.out.println("after clone of method m_cache is: " + cloneMethod.m_cache);
		while (true) {
		    System.out.print("Method 1 exception: ");
		    exception = input.readLine();
		    if (exception.equals("done")) {
			break;
		    }
		    method1.addException(exception);
		}
		excepts = method1.getExceptionClasses();
		System.out.println("Exceptions list:");
		for (int ndx = 0; ndx < excepts.length; ++ndx) {
		    System.out.println("\t" + excepts[ndx].getName());
		}
		while (true) {
		    System.out.print("Method 2 exception: ");
		    exception = input.readLine();
		    if (exception.equals("done")) {
			break;
		    }
		    method2.addException(exception);
		}
		excepts = method2.getExceptionClasses();
		System.out.println("Exceptions list:");
		for (int ndx = 0; ndx < excepts.length; ++ndx) {
		    System.out.println("\t" + excepts[ndx].getName());
		}
		System.out.println("compare = " + getCompareString(method1.compare(method2)));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
        }
    }

    /**
     * Get a method implementation of this method.
     */
    Method toMethod() {
        EJBClass cl = getDeclaringClass();
        return cl.findMethod(this);
    }

    /**
     * Get a string representation of this method;
     */
    public String toString() {
        // Layout is visibility, return type, a signature with generated names, an optional throws
        // line, then the body. A code string that already starts with "{" is used as is; otherwise
        // it is wrapped in braces.
        StringBuffer buf = new StringBuffer();
        String visibility = EJBClass.modifiersToVisibility(getModifiers());
        if (visibility != null) {
            buf.append(visibility);
            buf.append(' ');
        }

        String returnType = getReturnTypeName();
        if (!StringMisc.isEmpty(returnType)) {
            buf.append(returnType);
            buf.append(" ");
        }
	buf.append(getMinSignature(true));
	buf.append("\n\t");
	String exceptions = getExceptionsString();
	if (exceptions != null) {
	    buf.append("\tthrows " + exceptions + "\n\t");
	}
	String codeStr = getCodeString();
	boolean bracesIncluded = false;
	if (codeStr != null) {
	    bracesIncluded = codeStr.startsWith("{");
	}

	if (codeStr == null) {
	   buf.append("{\n\t}");
	}
	else if (!bracesIncluded) {
	   buf.append("{\n\t" + codeStr + "\n\t}");
	}
	else {
	    buf.append(codeStr);
	}
	return buf.toString();
    };

    private static void usage() {
        System.out.println(
"Usage: jview com.syrorio.des.impl.ejbintrospect.EJBMethod [-h]\n" +
"\n" +
"Switches:\n" +
"    -h    prints this help message.\n");
        System.exit(1);
    }

    /**
     * Turns the checked exception into an Error so it can be used inside the lazy-cache
     * expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException forName) {
            throw new NoClassDefFoundError(forName.getMessage());
        }
    }
}
