/*
 * Server-side RMI skeleton for the stateless session home. It checks the interface hash and then
 * dispatches on operation number to eight home methods. For each call it reads any arguments in
 * their declared order, releases the input stream, invokes the method on the target object and
 * writes any return value. An unknown operation number produces a RemoteException.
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

public final class AgoRemoteStatelessSessionHome_Skel implements Skeleton {
	/**
	 * Each array position is an operation number; the two remove overloads are told apart only by
	 * position, 5 for Object and 6 for Handle.
	 */
	private static final Operation[] operations = { new Operation("org.omg.PortableServer.POA getBeanPOA()"), new Operation("javax.ejb.EJBMetaData getEJBMetaData()"), new Operation("javax.ejb.HomeHandle getHomeHandle()"), new Operation("org.omg.PortableServer.POA getHomePOA()"), new Operation("void initPOA(org.omg.PortableServer.POA, java.lang.String, java.lang.Class)"), new Operation("void remove(java.lang.Object)"), new Operation("void remove(javax.ejb.Handle)"), new Operation("void setEJBMetaData(javax.ejb.EJBMetaData)") };
	/**
	 * Must match the calling stub's hash, otherwise dispatch fails before it casts the target.
	 */
	private static final long interfaceHash = 5356551971421186831L;

	@Override
	public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) throws RemoteException, Exception {
		if (hash != interfaceHash)
			throw new SkeletonMismatchException("Hash mismatch");
		AgoRemoteStatelessSessionHome server = (AgoRemoteStatelessSessionHome) obj;
		switch (opnum) {
		case 0:
			// No arguments, so input is released right away and the return stream can be opened.
			call.releaseInputStream();
			org.omg.PortableServer.POA result8 = server.getBeanPOA();
			try {
				ObjectOutput out8 = call.getResultStream(true);
				out8.writeObject(result8);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 1:
			call.releaseInputStream();
			javax.ejb.EJBMetaData result7 = server.getEJBMetaData();
			try {
				ObjectOutput out7 = call.getResultStream(true);
				out7.writeObject(result7);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 2:
			call.releaseInputStream();
			javax.ejb.HomeHandle result6 = server.getHomeHandle();
			try {
				ObjectOutput out6 = call.getResultStream(true);
				out6.writeObject(result6);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 3:
			call.releaseInputStream();
			org.omg.PortableServer.POA result5 = server.getHomePOA();
			try {
				ObjectOutput out5 = call.getResultStream(true);
				out5.writeObject(result5);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 4:
			org.omg.PortableServer.POA param9;
			java.lang.String param8;
			java.lang.Class param11;
			try {
				// Arguments are read in the method's parameter order (POA, String, Class),
				// whatever the parameter variable names suggest.
				ObjectInput in9 = call.getInputStream();
				java.lang.Object obj9 = in9.readObject();
				param9 = ((org.omg.PortableServer.POA) obj9);
				java.lang.Object obj10 = in9.readObject();
				param8 = ((java.lang.String) obj10);
				java.lang.Object obj11 = in9.readObject();
				param11 = ((java.lang.Class) obj11);
			} catch (IOException ex) {
				throw new UnmarshalException("Error unmarshaling arguments", ex);
			} finally {
				// Released in finally so the stream is freed even when unmarshaling throws.
				call.releaseInputStream();
			}
			// The bean POA is created on the server object from the unmarshaled arguments.
			server.initPOA(param9, param8, param11);
			try {
				// Void return: opening the result stream without writing to it reports success.
				ObjectOutput out9 = call.getResultStream(true);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 5:
			java.lang.Object param4;
			try {
				ObjectInput in4 = call.getInputStream();
				java.lang.Object obj4 = in4.readObject();
				// Declared as Object, so the primary key goes to remove unchanged, with no cast.
				param4 = obj4;
			} catch (IOException ex) {
				throw new UnmarshalException("Error unmarshaling arguments", ex);
			} finally {
				call.releaseInputStream();
			}
			// Calls the abstract remove(Object), which resolves to the concrete home subclass.
			server.remove(param4);
			try {
				ObjectOutput out4 = call.getResultStream(true);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 6:
			javax.ejb.Handle param3;
			try {
				ObjectInput in3 = call.getInputStream();
				java.lang.Object obj3 = in3.readObject();
				param3 = ((javax.ejb.Handle) obj3);
			} catch (IOException ex) {
				throw new UnmarshalException("Error unmarshaling arguments", ex);
			} finally {
				call.releaseInputStream();
			}
			// Resolves the handle to its EJB object and removes it through that object.
			server.remove(param3);
			try {
				ObjectOutput out3 = call.getResultStream(true);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		case 7:
			javax.ejb.EJBMetaData param2;
			try {
				ObjectInput in2 = call.getInputStream();
				java.lang.Object obj2 = in2.readObject();
				param2 = ((javax.ejb.EJBMetaData) obj2);
			} catch (IOException ex) {
				throw new UnmarshalException("Error unmarshaling arguments", ex);
			} finally {
				call.releaseInputStream();
			}
			// Replaces the cached metadata that getEJBMetaData later returns.
			server.setEJBMetaData(param2);
			try {
				ObjectOutput out2 = call.getResultStream(true);
			} catch (IOException ex) {
				throw new MarshalException("Error marshaling return", ex);
			}
			break;

		default:
			// Reached for any operation number outside 0 to 7.
			throw new RemoteException("Method number out of range");
		}
	}

	@Override
	public Operation[] getOperations() {
		return operations;
	}
}
