/*
 * Receives Java RMI calls for AgoRemoteStatefulSessionHome. dispatch checks the interface hash,
 * casts the target and picks a method by opnum, which is an index into operations. Each case reads
 * its arguments in the order the caller wrote them, releases the input stream and calls the home.
 * It then opens the result stream and writes the return value, or nothing for void methods.
 * Exceptions thrown by the home's methods leave dispatch unchanged.
 */
package com.syrorio.srv.ejb2.session;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

import org.omg.PortableServer.POA;

/* AgoRemoteStatefulSessionHome_Skel.java */
public final class AgoRemoteStatefulSessionHome_Skel
    implements Skeleton
{
    /**
     * Array position is the opnum used in dispatch; the order must match the calling side's array
     * exactly, or calls reach the wrong method.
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
     * Must equal the hash the caller sends, so any change to the interface needs both sides
     * changed together.
     */
    private static final long interfaceHash = 5356551971421186831L;
    
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
        throws Exception
    {
        // A caller built against a different interface is turned away before any argument is read.
        if (hash != interfaceHash)
            throw new SkeletonMismatchException("Hash mismatch");

        // The cast throws ClassCastException if the registered object is not this home type.
        AgoRemoteStatefulSessionHome server =
            (AgoRemoteStatefulSessionHome) obj;
        switch (opnum) {
        case 0:
        {
            // With no arguments, the input stream is released at once, before the home is called.
            call.releaseInputStream();
            POA result;
            result = server.getBeanPOA();
            try {
                // Passing true marks a normal return, so the caller reads a value rather than an
                // exception.
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(result);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling return", ex);
            }
            break;
        }
        
        case 1:
        {
            call.releaseInputStream();
            EJBMetaData result;
            result = server.getEJBMetaData();
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(result);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling return", ex);
            }
            break;
        }
        
        case 2:
        {
            call.releaseInputStream();
            HomeHandle result;
            result = server.getHomeHandle();
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(result);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling return", ex);
            }
            break;
        }
        
        case 3:
        {
            call.releaseInputStream();
            POA result;
            result = server.getHomePOA();
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeObject(result);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling return", ex);
            }
            break;
        }
        
        case 4:
        {
            POA homePOA;
            String beanPOAName;
            Class objectPOATieClass;
            try {
                ObjectInput in = call.getInputStream();
                // The read order POA, String, Class must match the write order in the caller's
                // initPOA.
                homePOA = (POA) in.readObject();
                beanPOAName = (String) in.readObject();
                objectPOATieClass = (Class) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("Error unmarshaling arguments", ex);
            } finally {
                // Released in finally so the stream is freed even when reading the arguments
                // fails.
                call.releaseInputStream();
            }
            // The home is called only after every argument has been read.
            server.initPOA(homePOA, beanPOAName, objectPOATieClass);
            try {
                // For a void method the result stream is opened only to signal normal completion;
                // nothing is written to it.
                ObjectOutput out = call.getResultStream(true);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling return", ex);
            }
            break;
        }
        
        case 5:
        {
            Object primaryKey;
            try {
                ObjectInput in = call.getInputStream();
                // The key is read as a plain Object, and no cast is applied here.
                primaryKey = in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("Error unmarshaling arguments", ex);
            } finally {
                call.releaseInputStream();
            }
            server.remove(primaryKey);
            try {
                ObjectOutput out = call.getResultStream(true);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling return", ex);
            }
            break;
        }
        
        case 6:
        {
            Handle handle;
            try {
                ObjectInput in = call.getInputStream();
                handle = (Handle) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("Error unmarshaling arguments", ex);
            } finally {
                call.releaseInputStream();
            }
            // A RemoveException from the home leaves dispatch and reaches the caller as it was
            // thrown.
            server.remove(handle);
            try {
                ObjectOutput out = call.getResultStream(true);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling return", ex);
            }
            break;
        }
        
        case 7:
        {
            EJBMetaData meta;
            try {
                ObjectInput in = call.getInputStream();
                meta = (EJBMetaData) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("Error unmarshaling arguments", ex);
            } finally {
                call.releaseInputStream();
            }
            server.setEJBMetaData(meta);
            try {
                ObjectOutput out = call.getResultStream(true);
            } catch (IOException ex) {
                throw new MarshalException("Error marshaling return", ex);
            }
            break;
        }
        
        default:
            // No method exists for an opnum outside 0 to 7.
            throw new RemoteException("Method number out of range");
        }
    }
    /**
     * Returns the shared static array itself.
     */
    public Operation[] getOperations() { return operations; }
}
