/*
 * Client-side RMI proxy for the remote stateful session component. Each method opens a call on the
 * remote reference with its operation number and the interface hash, writes any argument and
 * invokes. It then reads the typed result and releases the call with done. Operation numbers and
 * the operation table line up with the skeleton's switch, so reordering either side breaks
 * dispatch. Marshalling failures become MarshalException, unmarshalling failures
 * UnmarshalException, and other unexpected failures UnexpectedException.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.ejb2.base.AgiRemoteComponent;

import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * Stub for remotable interface com.syrorio.srv.ejb2.session.AgoRemoteStatefulSessionComponent
 * 
 */
public final class AgoRemoteStatefulSessionComponent_Stub extends RemoteStub implements AgiRemoteComponent {
	private static final Operation operations[] = { new Operation("javax.ejb.EJBHome getEJBHome()"), new Operation("javax.ejb.Handle getHandle()"),
			new Operation("java.lang.Object getPrimaryKey()"), new Operation("boolean isIdentical(javax.ejb.EJBObject)"), new Operation("void remove()") };
	private static final long interfaceHash = 4759735566509937699L;

	/**
	 * The no-argument constructor leaves the remote reference unset; the other binds the stub to
	 * the given reference.
	 */
	public AgoRemoteStatefulSessionComponent_Stub() {
	}

	public AgoRemoteStatefulSessionComponent_Stub(RemoteRef rep) {
		super(rep);
	}

	public EJBHome getEJBHome() throws RemoteException {
		// Operation 0 is the first entry of the operations table and case 0 in the skeleton.
		int opnum = 0;
		RemoteRef remoteRef = ref;
		RemoteCall call = remoteRef.newCall(this, operations, opnum, interfaceHash);
		try {
			// The output stream is opened even though this operation writes no argument.
			call.getOutputStream();
		} catch (java.io.IOException e) {
			throw new java.rmi.MarshalException("Error marshaling arguments", e);
		}
		try {
			remoteRef.invoke(call);
		} catch (RemoteException e) {
			// Remote failures pass through unchanged; any other exception from invoke becomes an
			// UnexpectedException.
			throw e;
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("Unexpected exception", e);
		}
		EJBHome result_1;
		try {
			java.io.ObjectInput in = call.getInputStream();
			result_1 = (EJBHome) in.readObject();
		} catch (java.io.IOException e) {
			throw new java.rmi.UnmarshalException("Error unmarshaling return", e);
		} catch (ClassNotFoundException e) {
			throw new java.rmi.UnmarshalException("Return value class not found", e);
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("Unexpected exception", e);
		} finally {
			// Done runs in finally, so the call is released whether reading the result succeeds or
			// fails.
			remoteRef.done(call);
		}
		return result_1;
	}

	public Handle getHandle() throws RemoteException {
		// Operation 1 matches getHandle in the table and case 1 in the skeleton; the sequence is
		// the same as for getEJBHome.
		int opnum = 1;
		RemoteRef remoteRef = ref;
		RemoteCall call = remoteRef.newCall(this, operations, opnum, interfaceHash);
		try {
			call.getOutputStream();
		} catch (java.io.IOException e) {
			throw new java.rmi.MarshalException("Error marshaling arguments", e);
		}
		try {
			remoteRef.invoke(call);
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("Unexpected exception", e);
		}
		Handle result_1;
		try {
			java.io.ObjectInput in = call.getInputStream();
			result_1 = (Handle) in.readObject();
		} catch (java.io.IOException e) {
			throw new java.rmi.UnmarshalException("Error unmarshaling return", e);
		} catch (ClassNotFoundException e) {
			throw new java.rmi.UnmarshalException("Return value class not found", e);
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("Unexpected exception", e);
		} finally {
			remoteRef.done(call);
		}
		return result_1;
	}

	public Object getPrimaryKey() throws RemoteException {
		// Operation 2 matches getPrimaryKey. The result is read as a plain Object with no cast.
		int opnum = 2;
		RemoteRef remoteRef = ref;
		RemoteCall call = remoteRef.newCall(this, operations, opnum, interfaceHash);
		try {
			call.getOutputStream();
		} catch (java.io.IOException e) {
			throw new java.rmi.MarshalException("Error marshaling arguments", e);
		}
		try {
			remoteRef.invoke(call);
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("Unexpected exception", e);
		}
		Object result_1;
		try {
			java.io.ObjectInput in = call.getInputStream();
			result_1 = in.readObject();
		} catch (java.io.IOException e) {
			throw new java.rmi.UnmarshalException("Error unmarshaling return", e);
		} catch (ClassNotFoundException e) {
			throw new java.rmi.UnmarshalException("Return value class not found", e);
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("Unexpected exception", e);
		} finally {
			remoteRef.done(call);
		}
		return result_1;
	}

	public boolean isIdentical(EJBObject obj_1) throws RemoteException {
		int opnum = 3;
		RemoteRef remoteRef = ref;
		RemoteCall call = remoteRef.newCall(this, operations, opnum, interfaceHash);
		try {
			java.io.ObjectOutput out = call.getOutputStream();
			// The EJBObject argument is serialized into the call; this is the only operation here
			// that sends an argument.
			out.writeObject(obj_1);
		} catch (java.io.IOException e) {
			throw new java.rmi.MarshalException("Error marshaling arguments", e);
		}
		try {
			remoteRef.invoke(call);
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("Unexpected exception", e);
		}
		boolean result_1;
		try {
			java.io.ObjectInput in = call.getInputStream();
			// The result is read as a primitive boolean, so there is no ClassNotFoundException
			// case to handle.
			result_1 = in.readBoolean();
		} catch (java.io.IOException e) {
			throw new java.rmi.UnmarshalException("Error unmarshaling return", e);
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("Unexpected exception", e);
		} finally {
			remoteRef.done(call);
		}
		return result_1;
	}

	public void remove() throws RemoteException, javax.ejb.RemoveException {
		int opnum = 4;
		RemoteRef remoteRef = ref;
		RemoteCall call = remoteRef.newCall(this, operations, opnum, interfaceHash);
		try {
			call.getOutputStream();
		} catch (java.io.IOException e) {
			throw new java.rmi.MarshalException("Error marshaling arguments", e);
		}
		try {
			remoteRef.invoke(call);
		} catch (RemoteException e) {
			throw e;
		} catch (RemoveException e) {
			throw e;
		} catch (Exception e) {
			throw new java.rmi.UnexpectedException("Unexpected exception", e);
		}
		// Done is reached only after a successful invoke; the void operation reads no result.
		remoteRef.done(call);
	}

}
