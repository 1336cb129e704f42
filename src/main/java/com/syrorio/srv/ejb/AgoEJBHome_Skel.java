/*
 * Server-side dispatcher for remote calls on AgoEJBHome: the RMI runtime hands dispatch each
 * incoming call with an operation number and interface hash. dispatch checks the hash, casts the
 * target to AgoEJBHome, reads any argument, invokes the matching method and writes the result. The
 * operation numbers are indexes into the operations table, in the same order as the table in
 * AgoEJBHome_Stub, so the two must change together. Every branch releases the input stream before
 * the server method runs and opens the result stream only after it returns.
 */
package com.syrorio.srv.ejb;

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

public final class AgoEJBHome_Skel implements Skeleton {
    /**
     * Order defines the operation numbers: getEJBMetaData is 0, getHomeHandle 1, remove(Object) 2
     * and remove(Handle) 3, matching the switch cases below and the stub's table.
     */
    private static final Operation[] operations = {
            new Operation("javax.ejb.EJBMetaData getEJBMetaData()"),
            new Operation("javax.ejb.HomeHandle getHomeHandle()"),
            new Operation("void remove(java.lang.Object)"),
            new Operation("void remove(javax.ejb.Handle)") };
    /**
     * Same value that dispatch compares against and that the stub sends with every call.
     */
    private static final long interfaceHash = -615845523431320631L;

    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) throws RemoteException, Exception {
        // A call whose hash differs from this constant is rejected before any argument is read or
        // any method runs.
        if (hash != -615845523431320631L) {
            throw new SkeletonMismatchException("Hash mismatch");
        } else {
            AgoEJBHome server = (AgoEJBHome)obj;
            switch (opnum) {
                case 0:
                    {
                        // There are no arguments to read, so the input stream is released first;
                        // getResultStream(true) then marks a normal return before the result is
                        // written.
                        call.releaseInputStream();
                        EJBMetaData result = server.getEJBMetaData();
                        try {
                            ObjectOutput out = call.getResultStream(true);
                            out.writeObject(result);
                        } catch (IOException ex) {
                            throw new MarshalException("Error marshaling return", ex);
                        }
                    }
                    break;
                case 1:
                    {
                        call.releaseInputStream();
                        HomeHandle result = server.getHomeHandle();
                        try {
                            ObjectOutput out = call.getResultStream(true);
                            out.writeObject(result);
                        } catch (IOException ex) {
                            throw new MarshalException("Error marshaling return", ex);
                        }
                    }
                    break;
                case 2:
                    {
                        // The input stream is released in finally so it is freed even when reading
                        // the key fails; a ClassNotFoundException from readObject is not caught
                        // here and leaves dispatch as is.
                        Object primaryKey;
                        try {
                            ObjectInput in = call.getInputStream();
                            primaryKey = in.readObject();
                        } catch (IOException ex) {
                            throw new UnmarshalException("Error unmarshaling arguments", ex);
                        } finally {
                            call.releaseInputStream();
                        }
                        server.remove(primaryKey);

                        try {
                            // Void method: the result stream is still opened with true so the
                            // client sees a normal return, but nothing is written to it.
                            call.getResultStream(true);
                        } catch (IOException ex) {
                            throw new MarshalException("Error marshaling return", ex);
                        }
                    }
                    break;
                case 3:
                    {
                        Handle handle;
                        try {
                            ObjectInput in = call.getInputStream();
                            // If the argument is not a Handle, the ClassCastException also leaves
                            // dispatch unwrapped, after finally has released the stream.
                            handle = (Handle)in.readObject();
                        } catch (IOException ex) {
                            throw new UnmarshalException("Error unmarshaling arguments", ex);
                        } finally {
                            call.releaseInputStream();
                        }
                        server.remove(handle);

                        try {
                            call.getResultStream(true);
                        } catch (IOException ex) {
                            throw new MarshalException("Error marshaling return", ex);
                        }
                    }
                    break;
                default:
                    // Any opnum outside 0 to 3 ends here.
                    throw new RemoteException("Method number out of range");
            }

        }
    }

    public Operation[] getOperations() {
        return operations;
    }
}
