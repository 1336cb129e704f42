/*
 * Stand-in for the portable EJB handles of the EJB reference implementation's client library
 * (not served by any registry): a handle keeps its object as a stringified IOR and turns it back
 * into a reference through the ORB.
 */
package com.sun.ejb.portable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.rmi.PortableRemoteObject;

public class HandleImpl implements Handle, Serializable
{
    private transient EJBObject m_object;

    public HandleImpl(EJBObject object)
    {
        m_object = object;
    }

    public EJBObject getEJBObject() throws RemoteException
    {
        return m_object;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(PortableIor.toString(m_object));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        m_object = (EJBObject) PortableRemoteObject.narrow(PortableIor.toObject((String) in.readObject()),
                                                           EJBObject.class);
    }
}
