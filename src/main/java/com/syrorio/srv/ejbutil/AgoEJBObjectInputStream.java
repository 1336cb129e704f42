package com.syrorio.srv.ejbutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/**
 * Reads a passivated session bean back with the bean's class loader, turning the handles that
 * AgoEJBObjectOutputStream wrote back into remote object and home references.
 */
public class AgoEJBObjectInputStream extends ObjectInputStream
{
    private final ClassLoader m_loader;

    /**
     * @param owner the server or home that restores the bean (the handles need no more than
     *        the class loader)
     */
    public AgoEJBObjectInputStream(InputStream in, ClassLoader loader, Object owner) throws IOException
    {
        super(in);
        m_loader = loader;
        enableResolveObject(true);
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        try {
            return Class.forName(desc.getName(), false, m_loader);
        } catch (ClassNotFoundException ex) {
            return super.resolveClass(desc);
        }
    }

    protected Object resolveObject(Object obj) throws IOException
    {
        if (obj instanceof Handle)
            return ((Handle) obj).getEJBObject();
        if (obj instanceof HomeHandle)
            return ((HomeHandle) obj).getEJBHome();
        return obj;
    }
}
