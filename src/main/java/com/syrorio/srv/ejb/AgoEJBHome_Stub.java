/*
 * Client-side proxy for the home interface: each EJBHome method opens a RemoteCall on the stored
 * remote reference with its fixed operation number and the interface hash. It then writes its
 * argument, invokes the call and reads back the return value. The operations table and hash must
 * match AgoEJBHome_Skel, which decodes the same numbers on the server. Each call runs newCall,
 * getOutputStream, invoke, then reads the result and calls done. IOException while writing becomes
 * MarshalException and while reading UnmarshalException, and other checked exceptions become
 * UnexpectedException; RemoteException, and RemoveException in the remove methods, pass through
 * unchanged.
 */
package com.syrorio.srv.ejb;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

public final class AgoEJBHome_Stub extends RemoteStub implements EJBHome {
    /**
     * The index in this table is the opnum each method passes to newCall.
     */
    private static final Operation[] operations = {
            new Operation("javax.ejb.EJBMetaData getEJBMetaData()"),
            new Operation("javax.ejb.HomeHandle getHomeHandle()"),
            new Operation("void remove(java.lang.Object)"),
            new Operation("void remove(javax.ejb.Handle)") };
    private static final long interfaceHash = -615845523431320631L;

    public AgoEJBHome_Stub() {
    }

    /**
     * Stores the reference that every method later reads through the inherited ref field.
     */
    public AgoEJBHome_Stub(RemoteRef rep) {
        super(rep);
    }

    public EJBMetaData getEJBMetaData() throws RemoteException {
        int opnum = 0;
        // ref is copied to a local once so newCall, invoke and done all use the same reference for
        // this call.
        RemoteRef remoteRef = ref;
        RemoteCall call = remoteRef.newCall(this, operations, opnum, -615845523431320631L);
      
        try {
            // There are no arguments to write, yet the output stream is still obtained before
            // invoke, in the same order the argument-taking methods use.
            call.getOutputStream();
        } catch (IOException ex) {
            throw new MarshalException("Error marshaling arguments", ex);
        }

        try {
            // Checked exceptions other than RemoteException are wrapped so the method keeps its
            // declared throws clause.
            remoteRef.invoke(call);
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("Unexpected exception", ex);
        }
        EJBMetaData result;
        try {
            ObjectInput in = call.getInputStream();
            // A ClassNotFoundException means the client cannot load the class of the returned
            // metadata object; it is reported as an UnmarshalException.
            result = (EJBMetaData)in.readObject();
        } catch (IOException ex) {
            throw new UnmarshalException("Error unmarshaling return", ex);
        } catch (ClassNotFoundException ex) {
            throw new UnmarshalException("Return value class not found", ex);
        } catch (Exception ex) {
            throw new UnexpectedException("Unexpected exception", ex);
        } finally {
            // done runs whether reading succeeds or fails, so the call is released once the return
            // value has been consumed or the read has failed.
            remoteRef.done(call);
        }
        return result;
    }

    public HomeHandle getHomeHandle() throws RemoteException {
        int opnum = 1;
        RemoteRef remoteRef = ref;
        // Same sequence as getEJBMetaData with opnum 1; only the cast of the result differs.
        RemoteCall call = remoteRef.newCall(this, operations, opnum, -615845523431320631L);
      
        try {
            call.getOutputStream();
        } catch (IOException ex) {
            throw new MarshalException("Error marshaling arguments", ex);
        }

        try {
            remoteRef.invoke(call);
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("Unexpected exception", ex);
        }
        HomeHandle result;
        try {
            ObjectInput in = call.getInputStream();
            result = (HomeHandle)in.readObject();
        } catch (IOException ex) {
            throw new UnmarshalException("Error unmarshaling return", ex);
        } catch (ClassNotFoundException ex) {
            throw new UnmarshalException("Return value class not found", ex);
        } catch (Exception ex) {
            throw new UnexpectedException("Unexpected exception", ex);
        } finally {
            remoteRef.done(call);
        }
        return result;
    }

    public void remove(Object primaryKey) throws RemoteException, RemoveException {
        int opnum = 2;
        RemoteRef remoteRef = ref;
        RemoteCall call = remoteRef.newCall(this, operations, opnum, -615845523431320631L);
        try {
            ObjectOutput out = call.getOutputStream();
            // The key is written with writeObject, so a key that cannot be serialized raises an
            // IOException, which becomes a MarshalException.
            out.writeObject(primaryKey);
        } catch (IOException ex) {
            throw new MarshalException("Error marshaling arguments", ex);
        }

        try {
            remoteRef.invoke(call);
        } catch (RemoteException ex) {
            throw ex;
        } catch (RemoveException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("Unexpected exception", ex);
        }
        // There is no return value to read, so done follows invoke directly.
        remoteRef.done(call);
    }

    public void remove(Handle handle) throws RemoteException, RemoveException {
        int opnum = 3;
        RemoteRef remoteRef = ref;
        // Operation 3 selects the Handle overload on the server; which stub method runs is chosen
        // at compile time from the argument's static type.
        RemoteCall call = remoteRef.newCall(this, operations, opnum, -615845523431320631L);
        try {
            ObjectOutput out = call.getOutputStream();
            out.writeObject(handle);
        } catch (IOException ex) {
            throw new MarshalException("Error marshaling arguments", ex);
        }

        try {
            remoteRef.invoke(call);
        } catch (RemoteException ex) {
            throw ex;
        } catch (RemoveException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("Unexpected exception", ex);
        }
        remoteRef.done(call);
    }
}
