/*
 * Dispatches remote calls to an AgoRemoteEntityComponent on the server side. Each incoming call
 * carries an operation number and an interface hash. The hash is checked first, then the target is
 * cast and the matching method runs. The skeleton reads any arguments and releases the input
 * stream before or around the call, then writes the result to the result stream. The operation
 * numbers follow the order of the operations table, which must match the stub's table entry for
 * entry.
 */
package com.syrorio.srv.ejb2.entity;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import javax.ejb.EJBObject;

public final class AgoRemoteEntityComponent_Skel implements Skeleton
{
	/**
	 * The index of each entry is the opnum its switch case handles, so index 3 is isIdentical;
	 * reordering breaks calls from existing stubs.
	 */
	private static final Operation[] operations = {
		new Operation ("javax.ejb.EJBHome getEJBHome()"),
		new Operation ("javax.ejb.Handle getHandle()"),
		new Operation ("java.lang.Object getPrimaryKey()"),
		new Operation ("boolean isIdentical(javax.ejb.EJBObject)"),
		new Operation ("void remove()")
	};

	/**
	 * Compared against the hash sent with every call and kept equal to the stub's interfaceHash.
	 */
	private static final long interfaceHash = 4759735566509937699L;

	public void dispatch (Remote obj, RemoteCall call, int opnum, long hash)
		throws RemoteException, java.lang.Exception
	{
		// A caller built against a different interface is rejected before the target object is
		// even cast.
		if (hash != interfaceHash)
		{
			throw new SkeletonMismatchException ("Hash mismatch");
		}

		AgoRemoteEntityComponent server = (AgoRemoteEntityComponent) obj;

		switch (opnum) 
		{
			case 0:
			{
	  			// getEJBHome takes no arguments, so the input stream is released at once.
	  			call.releaseInputStream();
	  			javax.ejb.EJBHome $result = server.getEJBHome();

				try 
				{
	   				// Passing true to getResultStream marks a normal return; an exception from the
	   				// server method skips this and propagates to the RMI layer.
	   				java.io.ObjectOutput out = call.getResultStream (true);
	   				out.writeObject ($result);
				}
				catch (java.io.IOException e) 
				{
	   				throw new java.rmi.MarshalException ("Error marshaling return", e);
				}
				break;
			}

			case 1:
			{
				call.releaseInputStream();
				javax.ejb.Handle $result = server.getHandle();

				try 
				{
					java.io.ObjectOutput out = call.getResultStream(true);
					out.writeObject($result);
				}
				catch (java.io.IOException e) 
				{
					throw new java.rmi.MarshalException ("Error marshaling return", e);
				}
				break;
			}

			case 2:
			{
				call.releaseInputStream();
				Object $result = server.getPrimaryKey();

				try 
				{
					java.io.ObjectOutput out = call.getResultStream (true);
					out.writeObject ($result);
				}
				catch (java.io.IOException e) 
				{
					throw new java.rmi.MarshalException ("Error marshaling return", e);
				}
				break;
			}

			case 3:
			{
				// isIdentical is the only operation that reads an argument.
				EJBObject $param_EJBObject_1;

				try 
				{
					java.io.ObjectInput in = call.getInputStream();
					$param_EJBObject_1 = (javax.ejb.EJBObject) in.readObject();
				}
				catch (java.io.IOException e) 
				{
					throw new java.rmi.UnmarshalException
						("Error unmarshaling arguments", e);
				}
				finally 
				{
					// Releasing the input in finally frees it even when reading the argument
					// fails.
					call.releaseInputStream();
				}

				boolean $result = server.isIdentical ($param_EJBObject_1);

				try 
				{
					java.io.ObjectOutput out = call.getResultStream (true);
					// The result is written as a primitive boolean, which the stub reads back with
					// readBoolean.
					out.writeBoolean ($result);
				}
				catch (java.io.IOException e) 
				{
					throw new java.rmi.MarshalException ("Error marshaling return", e);
				}
				break;
			}

			case 4:
			{
	  			call.releaseInputStream();
				server.remove();

				try 
				{
					// remove returns nothing, but the result stream is still opened to signal
					// successful completion.
					call.getResultStream (true);
				}
				catch (java.io.IOException e) 
				{
					throw new java.rmi.MarshalException ("Error marshaling return", e);
				}
				break;
			}

			default:
			{
				// Any opnum outside 0 to 4 has no matching operation.
				throw new java.rmi.RemoteException ("Method number out of range");
			}
		}
	}

	public Operation[] getOperations() 
	{ 
		return operations;
	}
}
