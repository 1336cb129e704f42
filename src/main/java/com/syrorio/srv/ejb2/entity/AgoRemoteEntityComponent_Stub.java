/*
 * Acts as the client-side proxy for a remote entity component, turning each EJBObject method into
 * an RMI call on the reference held by RemoteStub. Every method follows the same sequence: open a
 * call with its opnum and the interface hash, write any arguments, invoke, read the result, and
 * finish with done. A RemoteException from invoke is rethrown unchanged, and other exceptions are
 * wrapped in UnexpectedException. I/O failures become MarshalException while sending and
 * UnmarshalException while reading. The opnums and the operations table must line up with the
 * skeleton's dispatch switch.
 */
package com.syrorio.srv.ejb2.entity;

import com.syrorio.srv.ejb2.base.AgiRemoteComponent;

import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class AgoRemoteEntityComponent_Stub
	extends RemoteStub
	implements AgiRemoteComponent
{
	/**
	 * No RemoteRef is passed to RemoteStub here, unlike the constructor below, which binds the
	 * stub to a server reference.
	 */
	public AgoRemoteEntityComponent_Stub()
	{
		super();
	}

	/**
	 * This ref is the reference each method uses to create and invoke its call.
	 */
	public AgoRemoteEntityComponent_Stub (RemoteRef ref)
	{
		super (ref);
	}

	//--- default implementation of EJBObject interface ---//
	// The declaration for this interface must match what is reflected by javax.ejb.EJBObject

	public javax.ejb.EJBHome getEJBHome()
		throws java.rmi.RemoteException
	{
		// Opnum 0 selects case 0 in the skeleton, which is getEJBHome; each method's number is its
		// position in the operations array.
		final int opnum = 0;
		RemoteRef remoteRef = ref;
		// The interface hash travels with the call, and the skeleton throws
		// SkeletonMismatchException if it differs from its own.
		RemoteCall call = remoteRef.newCall (this, operations, opnum, interfaceHash);

		try 
		{
			// The output stream is opened even though getEJBHome sends no arguments, so the call
			// is ready to invoke.
			call.getOutputStream();
		}
		catch (java.io.IOException e) 
		{
			throw new java.rmi.MarshalException ("Error marshaling arguments", e);
		}

		try 
		{
			remoteRef.invoke (call);
		}
		catch (java.rmi.RemoteException e) 
		{
			// Remote failures, including those raised by the server method, reach the caller as
			// they are.
			throw e;
		}
		catch (java.lang.Exception e) 
		{
			throw new java.rmi.UnexpectedException ("Unexpected exception", e);
		}

		javax.ejb.EJBHome $result;

		try 
		{
			java.io.ObjectInput in = call.getInputStream();
			// The skeleton wrote the EJBHome with writeObject, so it is read back as an object and
			// cast.
			$result = (javax.ejb.EJBHome) in.readObject();
		}
		catch (java.io.IOException e) 
		{
			throw new java.rmi.UnmarshalException ("Error unmarshaling return", e);
		}
		catch (java.lang.ClassNotFoundException e) 
		{
			throw new java.rmi.UnmarshalException ("Return value class not found", e);
		}
		catch (java.lang.Exception e) 
		{
			throw new java.rmi.UnexpectedException ("Unexpected exception", e);
		}
		finally 
		{
			// Calling done in finally releases the call even when unmarshaling the result fails.
			remoteRef.done(call);
		}

		return $result;
	}

	public javax.ejb.Handle getHandle()
		throws java.rmi.RemoteException
	{
		final int opnum = 1;
		RemoteRef remoteRef = ref;
		RemoteCall call = remoteRef.newCall ( this, operations, opnum, interfaceHash );

		try 
		{
			call.getOutputStream();
		}
		catch (java.io.IOException e) 
		{
			throw new java.rmi.MarshalException ("Error marshaling arguments", e);
		}

		try 
		{
			remoteRef.invoke(call);
		}
		catch (java.rmi.RemoteException e) 
		{
			throw e;
		}
		catch (java.lang.Exception e) 
		{
			throw new java.rmi.UnexpectedException ("Unexpected exception", e);
		}

		javax.ejb.Handle $result;

		try
		{
			java.io.ObjectInput in = call.getInputStream();
			$result = (javax.ejb.Handle) in.readObject();
		}
		catch (java.io.IOException e) 
		{
			throw new java.rmi.UnmarshalException ("Error unmarshaling return", e);
		}
		catch (java.lang.ClassNotFoundException e) 
		{
			throw new java.rmi.UnmarshalException ("Return value class not found", e);
		}
		catch (java.lang.Exception e) 
		{
			throw new java.rmi.UnexpectedException ("Unexpected exception", e);
		}
		finally 
		{
			remoteRef.done(call);
		}

		return $result;
	}

	public Object getPrimaryKey() throws java.rmi.RemoteException
	{
		final int opnum = 2;
		RemoteRef remoteRef = ref;
		RemoteCall call = remoteRef.newCall (this, operations, opnum, interfaceHash);

		try 
		{
			call.getOutputStream();
		}
		catch (java.io.IOException e) 
		{
			throw new java.rmi.MarshalException ("Error marshaling arguments", e);
		}

		try 
		{
			remoteRef.invoke(call);
		}
		catch (java.rmi.RemoteException e) 
		{
			throw e;
		}
		catch (java.lang.Exception e) 
		{
			throw new java.rmi.UnexpectedException ("Unexpected exception", e);
		}

		Object $result;

		try 
		{
			java.io.ObjectInput in = call.getInputStream();
			$result = in.readObject();
		}
		catch (java.io.IOException e) 
		{
			throw new java.rmi.UnmarshalException ("Error unmarshaling return", e);
		}
		catch (java.lang.ClassNotFoundException e) 
		{
			throw new java.rmi.UnmarshalException ("Return value class not found", e);
		}
		catch (java.lang.Exception e)
		{
			throw new java.rmi.UnexpectedException ("Unexpected exception", e);
		}
		finally 
		{
			remoteRef.done(call);
		}
		return $result;
	}

	public boolean isIdentical (javax.ejb.EJBObject ejbObject)
		throws java.rmi.RemoteException
	{
		final int opnum = 3;
		RemoteRef remoteRef = ref;
		RemoteCall call = remoteRef.newCall (this, operations, opnum, interfaceHash);

		try 
		{
			java.io.ObjectOutput out = call.getOutputStream();
			// The argument is serialized here; the skeleton reads it with readObject and casts it
			// to EJBObject.
			out.writeObject (ejbObject);
		}
		catch (java.io.IOException e) 
		{
			throw new java.rmi.MarshalException ("Error marshaling arguments", e);
		}

		try 
		{
			remoteRef.invoke(call);
		}
		catch (java.rmi.RemoteException e) 
		{
			throw e;
		}
		catch (java.lang.Exception e) 
		{
			throw new java.rmi.UnexpectedException ("Unexpected exception", e);
		}

		boolean $result;

		try 
		{
			java.io.ObjectInput in = call.getInputStream();
			// Read as a primitive to match the skeleton's writeBoolean.
			$result = in.readBoolean();
		}
		catch (java.io.IOException e)
		{
			throw new java.rmi.UnmarshalException ("Error unmarshaling return", e);
		}
		catch (java.lang.Exception e) 
		{
			throw new java.rmi.UnexpectedException ("Unexpected exception", e);
		}
		finally 
		{
			remoteRef.done(call);
		}

		return $result;
	}

	public void remove()
		throws java.rmi.RemoteException, javax.ejb.RemoveException
	{
		final int opnum = 4;
		RemoteRef remoteRef = ref;
		RemoteCall call = remoteRef.newCall (this, operations, opnum, interfaceHash);

		try 
		{
			call.getOutputStream();
		}
		catch (java.io.IOException e) 
		{
			throw new java.rmi.MarshalException ("Error marshaling arguments", e);
		}

		try 
		{
			remoteRef.invoke(call);
		}
		catch (java.rmi.RemoteException e) 
		{
			throw e;
		}
		catch (javax.ejb.RemoveException e) 
		{
			// A RemoveException from the bean passes through unwrapped, so the caller can tell
			// bean errors apart from container errors.
			throw e;
		}
		catch (java.lang.Exception e) 
		{
			throw new java.rmi.UnexpectedException ("Unexpected exception", e);
		}

		// No result is read for the void remove; done releases the call once invoke has returned.
		remoteRef.done(call);
	}

	/**
	 * Must list the same signatures in the same order as the skeleton's table, because the opnums
	 * index into both.
	 */
	private static final Operation[] operations = {
		new Operation ("javax.ejb.EJBHome getEJBHome()"),
		new Operation ("javax.ejb.Handle getHandle()"),
		new Operation ("java.lang.Object getPrimaryKey()"),
		new Operation ("boolean isIdentical(javax.ejb.EJBObject)"),
		new Operation ("void remove()")
	};

	/**
	 * Sent with every call and must equal the skeleton's interfaceHash for dispatch to proceed.
	 */
	private static final long interfaceHash = 4759735566509937699L;
}
