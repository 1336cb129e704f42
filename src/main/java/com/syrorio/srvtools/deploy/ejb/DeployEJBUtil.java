package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.srvtools.deploy.AgoDeploymentException;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Helpers shared by the EJB deployer and validator: messages from EJBResources, type names and
 * their SQL storage, and plan element lists.
 */
public class DeployEJBUtil
{
    /** Types a CMP field is stored as directly; every other type is serialized into a BLOB. */
    private static final List COLUMN_TYPES = Arrays.asList(new String[] {
        "boolean", "char", "byte", "short", "int", "long", "float", "double",
        "java.lang.Boolean", "java.lang.Character", "java.lang.Byte", "java.lang.Short",
        "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
        "java.lang.String", "java.math.BigDecimal",
        "java.sql.Date", "java.sql.Time", "java.sql.Timestamp", "java.util.Date" });

    /** The env-entry-type values of the EJB 2.0 deployment descriptor. */
    private static final List ENVIRONMENT_TYPES = Arrays.asList(new String[] {
        "java.lang.Boolean", "java.lang.String", "java.lang.Character", "java.lang.Integer",
        "java.lang.Double", "java.lang.Byte", "java.lang.Short", "java.lang.Long", "java.lang.Float" });

    public static String buildMessage(int id)
    {
        return EJBResources.getIC().getString(id);
    }

    public static String buildMessage(int id, String arg1, String arg2)
    {
        return EJBResources.getIC().buildMessage(id, arg1, arg2);
    }

    /** The archive named by displayName failed with message id. */
    public static void throwDeploymentEx(int id, String displayName) throws AgoDeploymentException
    {
        throw new AgoDeploymentException(buildMessage(id), displayName);
    }

    public static void throwDeploymentEx(int id, String arg1, String arg2, String displayName)
        throws AgoDeploymentException
    {
        throw new AgoDeploymentException(buildMessage(id, arg1, arg2), displayName);
    }

    /** A type as Java source writes it: "int", "byte[]", "a.b.Outer.Inner". */
    public static String translateParameterType(Class type)
    {
        String name = type.getCanonicalName();
        return name != null ? name : type.getName();
    }

    public static String[] translateParameterTypes(Class[] types)
    {
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++)
            names[i] = translateParameterType(types[i]);
        return names;
    }

    /** Whether the method's parameters are the given types, by source or binary name. */
    public static boolean compareParameters(Method method, String[] types)
    {
        Class[] params = method.getParameterTypes();
        if (types == null || params.length != types.length)
            return false;
        for (int i = 0; i < params.length; i++)
        {
            String t = types[i].trim();
            if (!t.equals(translateParameterType(params[i])) && !t.equals(params[i].getName()))
                return false;
        }
        return true;
    }

    /** The names of the exceptions, less those that are subclasses of another in the list. */
    public static String[] eliminateDerivedClasses(Class[] exceptions)
    {
        List names = new ArrayList();
        for (int i = 0; i < exceptions.length; i++)
        {
            boolean derived = false;
            for (int j = 0; j < exceptions.length && !derived; j++)
                derived = j != i && exceptions[j] != exceptions[i] && exceptions[j].isAssignableFrom(exceptions[i]);
            String name = translateParameterType(exceptions[i]);
            if (!derived && !names.contains(name))
                names.add(name);
        }
        return (String[])names.toArray(new String[names.size()]);
    }

    public static boolean storeAsBLOB(String typeName)
    {
        return !COLUMN_TYPES.contains(typeName);
    }

    /** The java.sql.Types code that a value of the type is bound as. */
    public static int javaTypeToSQLType(String typeName)
    {
        String[][] map = {
            { "boolean", "java.lang.Boolean" }, { "char", "java.lang.Character", "java.lang.String" },
            { "byte", "java.lang.Byte" }, { "short", "java.lang.Short" }, { "int", "java.lang.Integer" },
            { "long", "java.lang.Long" }, { "float", "java.lang.Float" }, { "double", "java.lang.Double" },
            { "java.math.BigDecimal" }, { "java.sql.Date" }, { "java.sql.Time" },
            { "java.sql.Timestamp", "java.util.Date" } };
        int[] codes = { Types.BIT, Types.VARCHAR, Types.TINYINT, Types.SMALLINT, Types.INTEGER,
            Types.BIGINT, Types.REAL, Types.DOUBLE, Types.NUMERIC, Types.DATE, Types.TIME, Types.TIMESTAMP };
        for (int i = 0; i < map.length; i++)
            if (Arrays.asList(map[i]).contains(typeName))
                return codes[i];
        return storeAsBLOB(typeName) ? Types.LONGVARBINARY : Types.OTHER;
    }

    /** A plan's isolationLevel: the name of a java.sql.Connection level. */
    public static int translateIsolationLevel(String level)
    {
        if ("TRANSACTION_SERIALIZABLE".equals(level))
            return Connection.TRANSACTION_SERIALIZABLE;
        if ("TRANSACTION_REPEATABLE_READ".equals(level))
            return Connection.TRANSACTION_REPEATABLE_READ;
        if ("TRANSACTION_READ_UNCOMMITTED".equals(level))
            return Connection.TRANSACTION_READ_UNCOMMITTED;
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public static boolean isLegalEnvironmentType(String typeName)
    {
        return ENVIRONMENT_TYPES.contains(typeName);
    }

    /**
     * The trimmed texts of the element's children named tag, or of all its children when tag is
     * null; null for a null element.
     */
    public static String[] getStringArrayFromElement(Element element, String tag)
    {
        if (element == null)
            return null;
        List children = tag == null ? element.getChildren() : element.getChildren(tag);
        String[] values = new String[children.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = ((Element)children.get(i)).getTextTrim();
        return values;
    }

    /** Prints the element as XML, for tracing. */
    public static void dumpElement(Element element)
    {
        try
        {
            new XMLOutputter("  ", true).output(element, System.out);
            System.out.println();
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
        }
    }
}
