package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.rt.util.Misc;

import java.lang.reflect.Method;

/**
 * Provide a way to represent a method signature and does not depends on
 * com.syrorio.rt.rmi.IIIOP stuff
 */
public class MethodInfo
{
    private static final String STRING_PARAM = "param";
    /**
     * Precomputed lists for 1 to 10 parameters; entry n-1 holds n names. For example, 3 parameters
     * use "param0, param1, param2".
     */
    private static final String[] PARAM_LIST = {
        "param0",
        "param0, param1",
        "param0, param1, param2",
        "param0, param1, param2, param3",
        "param0, param1, param2, param3, param4",
        "param0, param1, param2, param3, param4, param5",
        "param0, param1, param2, param3, param4, param5, param6",
        "param0, param1, param2, param3, param4, param5, param6, param7",
        "param0, param1, param2, param3, param4, param5, param6, param7, param8",
        "param0, param1, param2, param3, param4, param5, param6, param7, param8, param9"
    };

    protected final String m_methodName;
    protected String[] m_paramTypes;
    protected String m_returnType;

    protected String[] m_exceptions;   // exceptions this method throws
    protected String[] m_catchExs;     // catched exceptions should be ignored.

    /**
     * The method name is null here. equals, match and getUMethodName dereference it and must not
     * be called on such an instance.
     */
    MethodInfo(String returnType)
    {
        m_methodName = null;
        m_returnType = returnType;
        m_paramTypes = new String[0];
        // Both fields share one empty array until setCatchExceptions replaces m_catchExs.
        m_catchExs = m_exceptions = new String[0];
    }

    MethodInfo(Method method)
    {
        m_methodName = method.getName();

        m_returnType = DeployEJBUtil.translateParameterType(method.getReturnType());
        m_paramTypes = DeployEJBUtil.translateParameterTypes(method.getParameterTypes());

        Class[] ex = method.getExceptionTypes();
        // The thrown and caught lists start as the same array. setCatchExceptions later splits
        // them.
        m_catchExs = m_exceptions = DeployEJBUtil.eliminateDerivedClasses(ex);
    }

    public void dump()
    {
        System.out.println("Method name : " + m_methodName);
        System.out.println("  signature : " + getSignatureString());
        System.out.println("  returns   : " + getReturnType());
        System.out.println("  exceptions: " + getExceptionString());
    }

    /**
     * Equality uses only the name and parameter types. Return type and exceptions are ignored, so
     * overloads differing only in those compare equal.
     */
    public boolean equals(Object another)
    {
        if (another == null)
            return false;

        if (!(another instanceof MethodInfo))
            return false;

        MethodInfo other = (MethodInfo)another;
        if (!m_methodName.equals(other.m_methodName))
            return false;

        return (Misc.equals(m_paramTypes, other.m_paramTypes));
    }

    public String[] getCatchExceptionList()
    {
        return m_catchExs;
    }

    public String[] getExceptionList()
    {
        return m_exceptions;
    }

    public String getExceptionString()
    {
        return getExceptionString(m_exceptions);
    }

    /**
     * Null or empty input gives null, not "". For example, {"A", "B"} gives "A, B".
     */
    public String getExceptionString(String[] ex)
    {
        if (ex == null)
            return null;

        int i, size = ex.length;
        if (size == 0)
            return null;

        StringBuffer sb = new StringBuffer();
        String appendix = "";

        for (i = 0; i < size; i++)
        {
            sb.append(appendix);
            appendix = ", ";
            sb.append(ex[i]);
        }

        return sb.toString();
    }

    public String getMethodName()
    {
        return m_methodName;
    }

    /**
     * Return parameter list (of the format "param0", "param1", etc.)
     * matching the order of the parameters as they appear in the signature.
     *
     * @return An array of String objects as described above.
     */
    public String[] getParameterList()
    {
        // Names only, never types. For example, 2 parameters give {"param0", "param1"}.
        int size = m_paramTypes.length;
        String[] result = new String[size];

        for (int i = 0; i < size; i++)
        {
            result[i] = STRING_PARAM + i;
        }

        return result;
    }

    // Returns count
    public int getParameterSize()
    {
        return m_paramTypes.length;
    }

    /**
     * Return a string representing the parameter list (of the format "param0", "param0, param1", etc.)
     * for importation into a javac program.
     *
     * @return a string formatted as described above.
     */
    public String getParameterString()
    {
        int i, size = m_paramTypes.length;
        if (size == 0)
            return "";
        // Sizes 1 to 9 come straight from the table. Size 10 falls through, but the loop then adds
        // nothing.
        if (size < PARAM_LIST.length)
            return PARAM_LIST[size - 1];

        // The assignment sets i to 10, so the loop continues at param10. For example, 12
        // parameters give the 10-name entry plus ", param10, param11".
        StringBuffer param = new StringBuffer(PARAM_LIST[(i = PARAM_LIST.length) - 1]);

        for (; i < size; i++)
        {
            param.append(", ");
            param.append(STRING_PARAM);
            param.append(i);
        }
        return param.toString();
    }

    /**
     * Return the parameter types in the order they appear in the signature.
     *
     * @return An array of String objects each representing a parameter type
     */
    public String[] getParameterTypeList()
    {
        return m_paramTypes;
    }

    /**
     * Return the return type of this signature
     * @return simple classname or the special keyword 'void'
     */
    public String getReturnType()
    {
        return m_returnType;
    }

    /**
     * Return a string representing the signature (of the format "type param0, type param1")
     * for importation into a javac program.
     *
     * @return a string formatted as described above.
     */
    public String getSignatureString()
    {
        // For example, {"int", "String"} gives "int param0, String param1".
        int i, size = m_paramTypes.length;
        if (size == 0)
            return "";

        StringBuffer sig = new StringBuffer();
        String prefix = "";

        for (i = 0; i < size; i++)
        {
            sig.append(prefix);
            prefix = ", ";

            sig.append(m_paramTypes[i]);
            sig.append(" ");
            sig.append(STRING_PARAM);
            sig.append(i);
        }
        return sig.toString();
    }

    public String getUMethodName()
    {
        // Upper-cases only the first character, so "getFoo" becomes "GetFoo". An empty name throws
        // StringIndexOutOfBoundsException.
        return new StringBuffer(String.valueOf(Character.toUpperCase(m_methodName.charAt(0)))).append(m_methodName.substring(1)).toString();
    }

    boolean match(String methodName, String[] params)
    {
        if (!m_methodName.equals(methodName))
            return false;

        // null means match with a parameter list with zero parameter.
        //
        if (params == null)
        {
            if (m_paramTypes.length == 0)
                return true;
            else
                return false;
        }

        return Misc.equals(params, m_paramTypes);
    }

    /**
     * Compares against a reflected Method rather than type-name strings.
     */
    protected boolean match(Method method)
    {
        String name = method.getName();
        if (!m_methodName.equals(name))
            return false;

        return DeployEJBUtil.compareParameters(method, m_paramTypes);
    }

    /**
     * Set catchExceptions list
     *
     * @param method Method provide catchException list
     */
    void setCatchExceptions(Method method)
    {
        // Only the caught list is replaced. m_exceptions keeps the method's own throws list.
        Class[] ex = method.getExceptionTypes();
        m_catchExs = DeployEJBUtil.eliminateDerivedClasses(ex);
    }
}
