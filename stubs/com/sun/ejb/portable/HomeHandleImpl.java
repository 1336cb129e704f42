/*
 * Stand-in for the portable EJB home handle of the EJB reference implementation's client library
 * (not served by any registry): the home is kept as a stringified IOR.
 */
package com.sun.ejb.portable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.rmi.PortableRemoteObject;

public class HomeHandleImpl implements HomeHandle, Serializable
{
    private transient EJBHome m_home;

    public HomeHandleImpl(EJBHome home)
    {
        m_home = home;
    }

    public EJBHome getEJBHome() throws RemoteException
    {
        return m_home;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(PortableIor.toString(m_home));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        m_home = (EJBHome) PortableRemoteObject.narrow(PortableIor.toObject((String) in.readObject()),
                                                       EJBHome.class);
    }
}
