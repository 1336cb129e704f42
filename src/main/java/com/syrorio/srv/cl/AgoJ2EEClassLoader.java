package com.syrorio.srv.cl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Class loader helpers of the J2EE modules. When a module is reloaded, objects that were stored
 * (in a session or an application) by its old class loader no longer fit its new classes.
 */
public final class AgoJ2EEClassLoader
{
    private AgoJ2EEClassLoader()
    {
    }

    /**
     * Returns obj, or a copy of it made with the thread's context class loader when that loader
     * gives obj's class name another class than obj has. Objects that cannot be copied are
     * returned as they are.
     */
    public static Object checkLoader(String name, Object obj)
    {
        if (!(obj instanceof Serializable))
            return obj;
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            return obj;
        Class cls = obj.getClass();
        try {
            if (Class.forName(cls.getName(), false, loader) == cls)
                return obj;
        } catch (ClassNotFoundException ex) {
            return obj;
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(obj);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray())) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    return Class.forName(desc.getName(), false, loader);
                }
            };
            return in.readObject();
        } catch (Exception ex) {
            return obj;
        }
    }
}
