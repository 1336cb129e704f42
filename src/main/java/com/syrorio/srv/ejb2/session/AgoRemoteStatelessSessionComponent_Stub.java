/*
 * Client-side RMI stub for the stateless session component. Every method follows the same sequence
 * on the inherited remote reference: open a call with its operation number and the interface hash,
 * write its arguments, invoke, read the return value and then call done. Operation numbers and the
 * hash have to match the skeleton, which dispatches on them.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.ejb2.base.AgiRemoteComponent;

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
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public final class AgoRemoteStatelessSessionComponent_Stub extends RemoteStub implements AgiRemoteComponent {
	/**
	 * Index order defines the operation numbers passed to newCall; it must match the skeleton's
	 * table.
	 */
	private static final Operation[] operations = { new Operation("javax.ejb.EJBHome getEJBHome()"), new Operation("javax.ejb.Handle getHandle()"), new Operation("java.lang.Object getPrimaryKey()"), new Operation("boolean isIdentical(javax.ejb.EJBObject)"), new Operation("void remove()") };
	/**
	 * Sent with each call; the skeleton throws SkeletonMismatchException if it differs from its
	 * own value.
	 */
	private static final long interfaceHash = 4759735566509937699L;

	/**
	 * Does not set a remote reference; calls work only once ref has been supplied by another
	 * route.
	 */
	public AgoRemoteStatelessSessionComponent_Stub() {
	}

	/**
	 * The remote reference passed here is the ref field that every method below uses.
	 */
	public AgoRemoteStatelessSessionComponent_Stub(RemoteRef rep) {
		super(rep);
	}

	@Override
	public EJBHome getEJBHome() throws RemoteException {
		int opnum11 = 0;
		RemoteRef remoteRef11 = ref;
		// Operation 0 tells the skeleton to run getEJBHome.
		RemoteCall call11 = remoteRef11.newCall(this, operations, opnum11, interfaceHash);
		try {
			// Nothing is written because there are no arguments, but the output stream is still
			// obtained before invoke.
			ObjectOutput out11 = call11.getOutputStream();
		} catch (IOException ex) {
			throw new MarshalException("Error marshaling arguments", ex);
		}
		;
		try {
			// RemoteException passes through unchanged, while every other checked exception is
			// wrapped in UnexpectedException.
			remoteRef11.invoke(call11);
		} catch (RemoteException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new UnexpectedException("Unexpected exception", ex);
		}
		;
		EJBHome result11;
		try {
			ObjectInput in11 = call11.getInputStream();
			java.lang.Object obj11 = in11.readObject();
			// The cast can fail with ClassCastException, which the generic catch wraps in
			// UnexpectedException.
			result11 = ((EJBHome) obj11);
		} catch (IOException ex) {
			throw new UnmarshalException("Error unmarshaling return", ex);
		} catch (ClassNotFoundException ex) {
			throw new UnmarshalException("Return value class not found", ex);
		} catch (Exception ex) {
			throw new UnexpectedException("Unexpected exception", ex);
		} finally {
			// In a finally block, so the call is released whether the read succeeds or fails.
			remoteRef11.done(call11);
		}
		return result11;
	}

	@Override
	public Handle getHandle() throws RemoteException {
		int opnum10 = 1;
		RemoteRef remoteRef10 = ref;
		RemoteCall call10 = remoteRef10.newCall(this, operations, opnum10, interfaceHash);
		try {
			ObjectOutput out10 = call10.getOutputStream();
		} catch (IOException ex) {
			throw new MarshalException("Error marshaling arguments", ex);
		}
		;
		try {
			remoteRef10.invoke(call10);
		} catch (RemoteException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new UnexpectedException("Unexpected exception", ex);
		}
		;
		Handle result10;
		try {
			ObjectInput in10 = call10.getInputStream();
			java.lang.Object obj10 = in10.readObject();
			result10 = ((Handle) obj10);
		} catch (IOException ex) {
			throw new UnmarshalException("Error unmarshaling return", ex);
		} catch (ClassNotFoundException ex) {
			throw new UnmarshalException("Return value class not found", ex);
		} catch (Exception ex) {
			throw new UnexpectedException("Unexpected exception", ex);
		} finally {
			remoteRef10.done(call10);
		}
		return result10;
	}

	@Override
	public java.lang.Object getPrimaryKey() throws RemoteException {
		int opnum9 = 2;
		RemoteRef remoteRef9 = ref;
		RemoteCall call9 = remoteRef9.newCall(this, operations, opnum9, interfaceHash);
		try {
			ObjectOutput out9 = call9.getOutputStream();
		} catch (IOException ex) {
			throw new MarshalException("Error marshaling arguments", ex);
		}
		;
		try {
			remoteRef9.invoke(call9);
		} catch (RemoteException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new UnexpectedException("Unexpected exception", ex);
		}
		;
		java.lang.Object result9;
		try {
			ObjectInput in9 = call9.getInputStream();
			java.lang.Object obj9 = in9.readObject();
			// No cast is needed because the declared return type is Object.
			result9 = obj9;
		} catch (IOException ex) {
			throw new UnmarshalException("Error unmarshaling return", ex);
		} catch (ClassNotFoundException ex) {
			throw new UnmarshalException("Return value class not found", ex);
		} catch (Exception ex) {
			throw new UnexpectedException("Unexpected exception", ex);
		} finally {
			remoteRef9.done(call9);
		}
		return result9;
	}

	@Override
	public boolean isIdentical(EJBObject param1) throws RemoteException {
		int opnum8 = 3;
		RemoteRef remoteRef8 = ref;
		RemoteCall call8 = remoteRef8.newCall(this, operations, opnum8, interfaceHash);
		try {
			ObjectOutput out8 = call8.getOutputStream();
			// The argument is serialized with writeObject, which matches the skeleton's readObject
			// for operation 3.
			out8.writeObject(param1);
		} catch (IOException ex) {
			throw new MarshalException("Error marshaling arguments", ex);
		}
		;
		try {
			remoteRef8.invoke(call8);
		} catch (RemoteException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new UnexpectedException("Unexpected exception", ex);
		}
		;
		boolean result8;
		try {
			ObjectInput in8 = call8.getInputStream();
			// Primitive read, so there is no ClassNotFoundException to handle, unlike the
			// object-returning methods.
			result8 = in8.readBoolean();
		} catch (IOException ex) {
			throw new UnmarshalException("Error unmarshaling return", ex);
		} catch (Exception ex) {
			throw new UnexpectedException("Unexpected exception", ex);
		} finally {
			remoteRef8.done(call8);
		}
		return result8;
	}

	@Override
	public void remove() throws RemoteException, RemoveException {
		int opnum7 = 4;
		RemoteRef remoteRef7 = ref;
		RemoteCall call7 = remoteRef7.newCall(this, operations, opnum7, interfaceHash);
		try {
			ObjectOutput out7 = call7.getOutputStream();
		} catch (IOException ex) {
			throw new MarshalException("Error marshaling arguments", ex);
		}
		;
		try {
			remoteRef7.invoke(call7);
		} catch (RemoteException ex) {
			throw ex;
		} catch (RemoveException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new UnexpectedException("Unexpected exception", ex);
		}
		;
		// Nothing is read back for a void method; done follows a successful invoke directly.
		remoteRef7.done(call7);
	}
}
