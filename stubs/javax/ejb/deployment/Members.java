// Part of the EJB 1.0 descriptor stand-in (see DeploymentDescriptor): writes a method by name and
// finds it again when read.
package javax.ejb.deployment;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

class Members
{
    static Class load(String name) throws ClassNotFoundException
    {
        return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
    }

    /** A null method (the bean as a whole) stays null. */
    static void writeMethod(ObjectOutputStream out, Method m) throws IOException
    {
        out.writeBoolean(m != null);
        if (m == null)
            return;
        out.writeUTF(m.getDeclaringClass().getName());
        out.writeUTF(m.getName());
        Class[] params = m.getParameterTypes();
        out.writeInt(params.length);
        for (Class p : params)
            out.writeUTF(p.getName());
    }

    static Method readMethod(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        if (!in.readBoolean())
            return null;
        Class c = load(in.readUTF());
        String name = in.readUTF();
        Class[] params = new Class[in.readInt()];
        for (int i = 0; i < params.length; i++)
        {
            String p = in.readUTF();
            params[i] = primitive(p);
            if (params[i] == null)
                params[i] = load(p);
        }
        try
        {
            return c.getMethod(name, params);
        }
        catch (NoSuchMethodException e)
        {
            throw new InvalidObjectException("No method " + name + " in " + c.getName());
        }
    }

    private static Class primitive(String name)
    {
        Class[] prims = { boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class };
        for (Class p : prims)
            if (p.getName().equals(name))
                return p;
        return null;
    }
}
