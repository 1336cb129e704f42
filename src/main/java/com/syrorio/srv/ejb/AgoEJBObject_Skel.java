/*
 * Server-side dispatcher for remote calls on an EJB object. dispatch checks the interface hash,
 * casts the target to AgoEJBObject, reads any argument, invokes the numbered method on the
 * concrete subclass and writes its result back. Operation numbers are indexes into the operations
 * table and must stay in step with the client side that sends them. The input stream is released
 * before the server method runs, and the result stream is opened with true only after it returns,
 * so an exception from the method leaves dispatch before any result is written.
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

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

public final class AgoEJBObject_Skel implements Skeleton {
    /**
     * getEJBHome is 0, getHandle 1, getPrimaryKey 2, isIdentical 3 and remove 4, matching the
     * switch cases below.
     */
    private static final Operation[] operations = {
            new Operation("javax.ejb.EJBHome getEJBHome()"),
            new Operation("javax.ejb.Handle getHandle()"),
            new Operation("java.lang.Object getPrimaryKey()"),
            new Operation("boolean isIdentical(javax.ejb.EJBObject)"),
            new Operation("void remove()") };
    private static final long interfaceHash = 4759735566509937699L;

    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) throws RemoteException, Exception {
        // This constant differs from the home skeleton's, so a call carrying the home interface's
        // hash is rejected here.
        if (hash != 4759735566509937699L) {
            throw new SkeletonMismatchException("Hash mismatch");
        } else {
            // AgoEJBObject is abstract, so each call runs the subclass's implementation of the
            // method.
            AgoEJBObject server = (AgoEJBObject)obj;
            switch (opnum) {
                case 0:
                    {
                        call.releaseInputStream();
                        EJBHome result = server.getEJBHome();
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
                        Handle result = server.getHandle();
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
                        call.releaseInputStream();
                        // The key goes back through writeObject, so a key that cannot be
                        // serialized raises an IOException, which becomes a MarshalException.
                        Object result = server.getPrimaryKey();
                        try {
                            ObjectOutput out = call.getResultStream(true);
                            out.writeObject(result);
                        } catch (IOException ex) {
                            throw new MarshalException("Error marshaling return", ex);
                        }
                    }
                    break;
                case 3:
                    {
                        EJBObject ejbObject;
                        try {
                            ObjectInput in = call.getInputStream();
                            ejbObject = (EJBObject)in.readObject();
                        } catch (IOException ex) {
                            throw new UnmarshalException("Error unmarshaling arguments", ex);
                        } finally {
                            // Released in finally so a failed read still frees the input stream
                            // before the exception leaves dispatch.
                            call.releaseInputStream();
                        }
                        boolean result = server.isIdentical(ejbObject);
                        try {
                            ObjectOutput out = call.getResultStream(true);
                            // The result is written as a primitive with writeBoolean, so the
                            // client side must read it with readBoolean, not readObject.
                            out.writeBoolean(result);
                        } catch (IOException ex) {
                            throw new MarshalException("Error marshaling return", ex);
                        }
                    }
                    break;
                case 4:
                    call.releaseInputStream();
                    // There is no return value: the result stream is opened only to signal a
                    // normal return.
                    server.remove();
                    try {
                        call.getResultStream(true);
                    } catch (IOException ex) {
                        throw new MarshalException("Error marshaling return", ex);
                    }
                    break;
                default:
                    // Any opnum outside 0 to 4 ends here.
                    throw new RemoteException("Method number out of range");
            }

        }
    }

    public Operation[] getOperations() {
        return operations;
    }
}
