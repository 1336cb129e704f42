/*
 * Server-side RMI skeleton for the stateless session component: it checks that the caller's
 * interface hash matches, then uses the operation number to pick one of five component methods.
 * For each call it reads any arguments, releases the input stream, invokes the method on the
 * target object and writes the return value to the result stream. Operation numbers are positions
 * in the operations table and have to line up with the stub's table.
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

public final class AgoRemoteStatelessSessionComponent_Skel implements Skeleton {
	/**
	 * Array position is the operation number, so 0 is getEJBHome and 4 is remove; reordering the
	 * entries breaks dispatch for every existing stub.
	 */
	private static final Operation[] operations = { new Operation("javax.ejb.EJBHome getEJBHome()"), new Operation("javax.ejb.Handle getHandle()"), new Operation("java.lang.Object getPrimaryKey()"), new Operation("boolean isIdentical(javax.ejb.EJBObject)"), new Operation("void remove()") };
	/**
	 * Must equal the stub's interfaceHash; a call carrying any other hash is rejected before the
	 * object is touched.
	 */
	private static final long interfaceHash = 4759735566509937699L;

	@Override
	public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) throws RemoteException, Exception {
		if (hash != interfaceHash)
			throw new SkeletonMismatchException("Hash mismatch");
		AgoRemoteStatelessSessionComponent server = (AgoRemoteStatelessSessionComponent) obj;
		switch (opnum) {
		case 0:
			// There are no arguments, so input is released before the call and the result stream
			// can then be opened.
			call.releaseInputStream();
			javax.ejb.EJBHome result5 = server.getEJBHome();
			try {
				ObjectOutput out5 = call.getResultStream(true);
				out5.writeObject(result5);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 1:
			call.releaseInputStream();
			javax.ejb.Handle result4 = server.getHandle();
			try {
				ObjectOutput out4 = call.getResultStream(true);
				out4.writeObject(result4);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 2:
			call.releaseInputStream();
			java.lang.Object result3 = server.getPrimaryKey();
			try {
				ObjectOutput out3 = call.getResultStream(true);
				out3.writeObject(result3);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 3:
			javax.ejb.EJBObject param6;
			try {
				// A ClassNotFoundException from readObject is not caught here; it leaves through
				// dispatch's throws Exception clause.
				ObjectInput in6 = call.getInputStream();
				java.lang.Object obj6 = in6.readObject();
				param6 = ((javax.ejb.EJBObject) obj6);
			} catch (IOException ex) {
				throw new UnmarshalException("Error unmarshaling arguments", ex);
			} finally {
				// Runs even when reading fails, so the input stream is released on every path.
				call.releaseInputStream();
			}
			boolean result2 = server.isIdentical(param6);
			try {
				ObjectOutput out2 = call.getResultStream(true);
				// Written as a primitive, which matches the stub's readBoolean.
				out2.writeBoolean(result2);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 4:
			call.releaseInputStream();
			server.remove();
			try {
				// For void methods the result stream is opened with no payload; this alone signals
				// a normal return.
				ObjectOutput out = call.getResultStream(true);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		default:
			// Any number outside 0 to 4 ends up here.
			throw new RemoteException("Method number out of range");
		}
	}

	@Override
	public Operation[] getOperations() {
		return operations;
	}
}
