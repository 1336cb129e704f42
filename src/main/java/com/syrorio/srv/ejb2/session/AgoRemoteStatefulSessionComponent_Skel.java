/*
 * Server-side RMI dispatcher for the remote stateful session component. After checking the
 * interface hash, it maps operation numbers 0 to 4 onto getEJBHome, getHandle, getPrimaryKey,
 * isIdentical and remove. For each it reads any argument from the call, invokes the component and
 * writes back the result. Its operation table and hash match the stub's, so both sides number
 * operations the same way.
 */
package com.syrorio.srv.ejb2.session;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

public final class AgoRemoteStatefulSessionComponent_Skel implements Skeleton {
	private static final Operation operations[] = { new Operation("javax.ejb.EJBHome getEJBHome()"), new Operation("javax.ejb.Handle getHandle()"),
			new Operation("java.lang.Object getPrimaryKey()"), new Operation("boolean isIdentical(javax.ejb.EJBObject)"), new Operation("void remove()") };
	private static final long interfaceHash = 4759735566509937699L;

	public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) throws RemoteException, Exception {
		// A call whose hash differs from this interface's value is rejected before any argument is
		// read.
		if (hash != interfaceHash)
			throw new SkeletonMismatchException("Hash mismatch");
		AgoRemoteStatefulSessionComponent server = (AgoRemoteStatefulSessionComponent) obj;
		java.io.ObjectInput in;
		java.io.ObjectOutput out;
		switch (opnum) {
		// invokes getEJBHome
		case 0: {
			// This operation takes no arguments, so the input stream is released at once.
			call.releaseInputStream();
			EJBHome result = server.getEJBHome();
			try {
				out = call.getResultStream(true);
				out.writeObject(result);
			} catch (java.io.IOException ex) {
				throw new java.rmi.MarshalException("Error marshaling return", ex);
			}
			break;
		}
			// invokes getHandle
		case 1: {
			call.releaseInputStream();
			Handle result = server.getHandle();
			try {
				out = call.getResultStream(true);
				out.writeObject(result);
			} catch (java.io.IOException ex) {
				throw new java.rmi.MarshalException("Error marshaling return", ex);
			}
			break;
		}
			// invokes getPrimaryKey
		case 2: {
			call.releaseInputStream();
			Object result = server.getPrimaryKey();
			try {
				out = call.getResultStream(true);
				out.writeObject(result);
			} catch (java.io.IOException ex) {
				throw new java.rmi.MarshalException("Error marshaling return", ex);
			}
			break;
		}
			// invokes isIdentical
		case 3: {
			// The input stream is released in finally, so it is freed even when unmarshalling the
			// argument fails.
			EJBObject $param_EJBObject_1;
			try {
				in = call.getInputStream();
				// A ClassNotFoundException from readObject is not wrapped and leaves dispatch as
				// thrown.
				$param_EJBObject_1 = (EJBObject) in.readObject();
			} catch (java.io.IOException ex) {
				throw new java.rmi.UnmarshalException("Error unmarshaling arguments", ex);
			} finally {
				call.releaseInputStream();
			}
			boolean result = server.isIdentical($param_EJBObject_1);
			try {
				out = call.getResultStream(true);
				out.writeBoolean(result);
			} catch (java.io.IOException ex) {
				throw new java.rmi.MarshalException("Error marshaling return", ex);
			}
			break;
		}

			// invokes remove
		case 4: {
			call.releaseInputStream();
			// The void operation still opens the result stream, which signals a normal return
			// carrying no value.
			server.remove();
			try {
				out = call.getResultStream(true);
			} catch (java.io.IOException ex) {
				throw new java.rmi.MarshalException("Error marshaling return", ex);
			}
			break;
		}

		// Any operation number outside 0 to 4 fails with a RemoteException.
		default:
			throw new RemoteException("Method number out of range");
		}
	}

	public Operation[] getOperations() {
		return operations;
	}
}
