package com.syrorio.srv.ejbutil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

/**
 * Writes a passivated session bean. References to other beans' remote objects and homes are
 * written as their handles, which AgoEJBObjectInputStream turns back into references.
 */
public class AgoEJBObjectOutputStream extends ObjectOutputStream
{
    public AgoEJBObjectOutputStream(OutputStream out) throws IOException
    {
        super(out);
        enableReplaceObject(true);
    }

    protected Object replaceObject(Object obj) throws IOException
    {
        if (obj instanceof EJBObject)
            return ((EJBObject) obj).getHandle();
        if (obj instanceof EJBHome)
            return ((EJBHome) obj).getHomeHandle();
        return obj;
    }
}
