/*
 * Remote view of a stateless session bean. It asks its home for the caller's principal and reports
 * the home stub as its EJBHome. It builds and caches a handle on the first request, refuses to
 * give a primary key, and treats any two objects from the same home as identical.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ejb2.base.AgiRemoteComponent;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.sun.ejb.portable.HandleImpl;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class AgoRemoteStatelessSessionComponent extends AgoStatelessSessionComponent implements AgiRemoteComponent 
{

    /**
     * Null until getHandle first succeeds.
     */
    private Handle                              m_handle;

	protected Principal getCallersPrincipal(AgoCompletionAction action) 
	{
        return m_home.getRemoteCallersPrincipal(action);
    }

    public EJBHome getEJBHome() throws RemoteException {
        return m_info.getEJBHomeStub();
    }
       
    public Handle getHandle() throws RemoteException 
	{
        AgoRemoteStatelessSessionHome beanHome = (AgoRemoteStatelessSessionHome)m_home;

        if (m_handle == null) {
            // Called before the home's m_ejbStatelessObject is read; its result is not used.
            beanHome.getObjId();
            try {
                m_handle = new HandleImpl(beanHome.m_ejbStatelessObject);
            } catch (Exception ex) {
                AgoEJB2Debug.traceException(ex);
                // A failure is traced and surfaced as a RemoteException that carries only the
                // message.
                throw new RemoteException(ex.getMessage());
            }
        }
        return m_handle;
    }
 
    public Object getPrimaryKey() throws RemoteException {
        // Stateless session objects have no primary key, so every call throws.
        throw new RemoteException(EJBUtil.getString(EJB2Rsrc.ERR_NOPK_FOR_SB));
    }

    public boolean isIdentical(EJBObject obj) throws RemoteException {
        if (obj == null)
            return false;
        // Identity depends only on the home: two stateless objects with equal home stubs count as
        // identical.
        return(m_info.getEJBHomeStub().equals(obj.getEJBHome()));
    }

    public abstract void remove() throws RemoteException, javax.ejb.RemoveException;

}
