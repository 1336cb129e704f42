/*
 * Client-side proxy that calls the home over Java RMI. Each AgiRemoteHome method opens a
 * RemoteCall with its opnum and the shared interface hash, writes its arguments, invokes through
 * the RemoteRef, reads any result and releases the call with done. Opnums index operations and
 * match the receiving side's switch, so both arrays and both hashes must change together.
 * RemoteException passes through, a declared RemoveException passes through as its own type, and
 * other checked exceptions mostly become UnexpectedException; runtime exceptions are rethrown
 * unchanged.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.ejb2.base.AgiRemoteHome;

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

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import org.omg.PortableServer.POA;

/* AgoRemoteStatefulSessionHome_Stub.java */
public final class AgoRemoteStatefulSessionHome_Stub
    extends RemoteStub
    implements AgiRemoteHome
{
    /**
     * The index is the opnum passed to newCall: getBeanPOA uses 0 and setEJBMetaData uses 7, the
     * same numbers the receiving side switches on.
     */
    private static final Operation [] operations = {
        new Operation("org.omg.PortableServer.POA getBeanPOA()"),
        new Operation("javax.ejb.EJBMetaData getEJBMetaData()"),
        new Operation("javax.ejb.HomeHandle getHomeHandle()"),
        new Operation("org.omg.PortableServer.POA getHomePOA()"),
        new Operation("void initPOA(org.omg.PortableServer.POA, java.lang.String, java.lang.Class)"),
        new Operation("void remove(java.lang.Object)"),
        new Operation("void remove(javax.ejb.Handle)"),
        new Operation("void setEJBMetaData(javax.ejb.EJBMetaData)")
    };
    
    /**
     * Sent with every call; the receiving side rejects the call when its own value differs.
     */
    private static final long interfaceHash = 5356551971421186831L;
    
    /**
     * Leaves the remote reference unset; only the RemoteRef constructor binds a target.
     */
    public AgoRemoteStatefulSessionHome_Stub() {
        super();
    }

    /**
     * Binds the proxy to the given reference, which every method reads through the inherited ref
     * field.
     */
    public AgoRemoteStatefulSessionHome_Stub(RemoteRef rep) {
        super(rep);
    }
    
    public POA getBeanPOA()
        throws RemoteException
    {
        
        try {
            RemoteRef sub = ref;
            
            // Opnum 0 selects getBeanPOA on the receiving side.
            RemoteCall call = sub.newCall(this, operations, 0, interfaceHash);
            POA result;
            try {
                // There are no arguments, so the output stream is obtained but nothing is written
                // to it.
                call.getOutputStream();
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling arguments", ex);
            }
            try {
                // RemoteException is rethrown as it is; any other checked failure during the call
                // is wrapped in UnexpectedException.
                sub.invoke(call);
            } catch (RemoteException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            }
            try {
                ObjectInput in = call.getInputStream();
                // The returned POA arrives by deserialization and is cast to the expected type.
                result = (POA) in.readObject();
                
            } catch (IOException ex) {
                throw new UnmarshalException("Error unmarshaling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("Return value class not found", ex);
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            } finally {
                // done runs in finally, so the call is released whether or not the result could be
                // read.
                sub.done(call);
            }
            
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }
    
    public EJBMetaData getEJBMetaData()
        throws RemoteException
    {
        
        try {
            RemoteRef sub = ref;
            
            // Opnum 1 selects getEJBMetaData; it follows the same call pattern as getBeanPOA.
            RemoteCall call = sub.newCall(this, operations, 1, interfaceHash);
            EJBMetaData result;
            try {
                call.getOutputStream();
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling arguments", ex);
            }
            try {
                sub.invoke(call);
            } catch (RemoteException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            }
            try {
                ObjectInput in = call.getInputStream();
                result = (EJBMetaData) in.readObject();
                
            } catch (IOException ex) {
                throw new UnmarshalException("Error unmarshaling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("Return value class not found", ex);
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            } finally {
                sub.done(call);
            }
            
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }
    
    public HomeHandle getHomeHandle()
        throws RemoteException
    {
        
        try {
            RemoteRef sub = ref;
            
            // Opnum 2 selects getHomeHandle; the handle comes back by deserialization.
            RemoteCall call = sub.newCall(this, operations, 2, interfaceHash);
            HomeHandle result;
            try {
                call.getOutputStream();
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling arguments", ex);
            }
            try {
                sub.invoke(call);
            } catch (RemoteException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            }
            try {
                ObjectInput in = call.getInputStream();
                result = (HomeHandle) in.readObject();
                
            } catch (IOException ex) {
                throw new UnmarshalException("Error unmarshaling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("Return value class not found", ex);
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            } finally {
                sub.done(call);
            }
            
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }
    
    public POA getHomePOA()
        throws RemoteException
    {
        
        try {
            RemoteRef sub = ref;
            
            // Opnum 3 selects getHomePOA.
            RemoteCall call = sub.newCall(this, operations, 3, interfaceHash);
            POA result;
            try {
                call.getOutputStream();
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling arguments", ex);
            }
            try {
                sub.invoke(call);
            } catch (RemoteException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            }
            try {
                ObjectInput in = call.getInputStream();
                result = (POA) in.readObject();
                
            } catch (IOException ex) {
                throw new UnmarshalException("Error unmarshaling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("Return value class not found", ex);
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            } finally {
                sub.done(call);
            }
            
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        }
    }
    
    /**
     * Declares Exception because every failure from invoke is rethrown unchanged rather than
     * mapped.
     */
    public void initPOA(POA homePOA, String beanPOAName, Class objectPOATieClass)
        throws Exception, RemoteException
    {
        
        try {
            RemoteRef sub = ref;
            
            RemoteCall call = sub.newCall(this, operations, 4, interfaceHash);
            
            try {
                // Arguments are written in the order the receiving side reads them: POA, then
                // name, then tie class.
                ObjectOutput out = call.getOutputStream();
                out.writeObject(homePOA);
                out.writeObject(beanPOAName);
                out.writeObject(objectPOATieClass);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling arguments", ex);
            }
            try {
                sub.invoke(call);
            } catch (Exception ex) {
                throw ex;
            }
            // A void method reads nothing back, so done releases the call right after a normal
            // return.
            sub.done(call);
            
        } catch (RuntimeException ex) {
            throw ex;
        }
    }
    
    /**
     * Opnum 5; the key is written as a plain Object and must be serializable, or writing fails
     * with MarshalException.
     */
    public void remove(Object primaryKey)
        throws RemoteException, RemoveException
    {
        
        try {
            RemoteRef sub = ref;
            
            RemoteCall call = sub.newCall(this, operations, 5, interfaceHash);
            
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(primaryKey);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling arguments", ex);
            }
            try {
                sub.invoke(call);
            } catch (RemoteException ex) {
                throw ex;
            } catch (RemoveException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            }
            sub.done(call);
            
        } catch (RuntimeException ex) {
            throw ex;
        }
    }
    
    public void remove(Handle handle)
        throws RemoteException, RemoveException
    {
        
        try {
            RemoteRef sub = ref;
            
            // Opnum 6; the receiving home turns the handle back into an object and removes that
            // object.
            RemoteCall call = sub.newCall(this, operations, 6, interfaceHash);
            
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(handle);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling arguments", ex);
            }
            try {
                sub.invoke(call);
            } catch (RemoteException ex) {
                throw ex;
            } catch (RemoveException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            }
            sub.done(call);
            
        } catch (RuntimeException ex) {
            throw ex;
        }
    }
    
    public void setEJBMetaData(EJBMetaData meta)
        throws RemoteException
    {
        
        try {
            RemoteRef sub = ref;
            
            // Opnum 7; only RemoteException passes through, and any other checked exception
            // becomes UnexpectedException.
            RemoteCall call = sub.newCall(this, operations, 7, interfaceHash);
            
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(meta);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling arguments", ex);
            }
            try {
                sub.invoke(call);
            } catch (RemoteException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new UnexpectedException("Unexpected exception", ex);
            }
            sub.done(call);
            
        } catch (RuntimeException ex) {
            throw ex;
        }
    }
}
