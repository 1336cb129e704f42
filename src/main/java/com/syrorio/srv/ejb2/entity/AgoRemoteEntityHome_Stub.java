/*
 * Acts as the client-side proxy for the remote home interface, sending each call over the
 * inherited remote reference. Every method opens a call using its index in the operations table
 * and the interface hash, writes its arguments to the call's output stream, invokes, reads back
 * any return value and releases the call with done. Failures are mapped into the RMI exception
 * family: an IOException while writing becomes MarshalException, an IOException or missing class
 * while reading becomes UnmarshalException, and RemoteException passes through. Most other
 * exceptions are wrapped in UnexpectedException; initPOA passes them through unwrapped.
 */
package com.syrorio.srv.ejb2.entity;

import com.syrorio.srv.ejb2.base.AgiRemoteHome;

import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import org.omg.PortableServer.POA;

public final class AgoRemoteEntityHome_Stub
    extends RemoteStub
    implements AgiRemoteHome {

    /**
     * Entries are indexed by the opnum each method uses, from 0 for getBeanPOA to 7 for
     * setEJBMetaData. Reordering or inserting an entry changes which remote operation every later
     * method reaches.
     */
    private static final Operation[] operations = {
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
     * Sent with every newCall alongside the operation index, so it must change together with the
     * operations table on both sides.
     */
    private static final long interfaceHash = 5356551971421186831L;

    /**
     * Leaves the inherited remote reference unset; only the one-argument constructor supplies it.
     */
    public AgoRemoteEntityHome_Stub() {
    }

    /**
     * The reference passed here carries every call made by the methods below.
     */
    public AgoRemoteEntityHome_Stub(RemoteRef ref_) {
	super(ref_);
    }

    public POA getBeanPOA()
	throws RemoteException {
	// Index 0 selects the first entry of operations; each method hard-codes its own index.
	int opnum = 0;
	RemoteRef remoteRef = ref;
	java.rmi.server.RemoteCall call =
	    remoteRef.newCall(this, operations, opnum, interfaceHash);

	try {
	// Opened even though there are no arguments, so the call is fully started before invoke; an
	// IOException here surfaces as MarshalException.
	call.getOutputStream();
	} catch (java.io.IOException ex) {
	throw new MarshalException("Error marshaling arguments", ex);
	}

	// RemoteException is rethrown as is, and any other exception is wrapped in
	// UnexpectedException, so callers only see RemoteException subclasses, the only type declared.
	try {
	    remoteRef.invoke(call);
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	}

	try {
	java.io.ObjectInput in = call.getInputStream();
	    // A result of the wrong type fails the cast and reaches the generic catch, becoming
	    // UnexpectedException.
	    return (POA) in.readObject();
	} catch (java.io.IOException ex) {
	    throw new UnmarshalException("Error unmarshaling return", ex);
	} catch (java.lang.ClassNotFoundException ex) {
	    throw new UnmarshalException("Return value class not found", ex);
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	} finally {
	// Runs in finally so the call is released whether reading the result succeeds or fails.
	remoteRef.done(call);
	}
    }

    public EJBMetaData getEJBMetaData()
	throws RemoteException {
	// Same sequence as getBeanPOA with index 1, returning the deserialized EJBMetaData.
	int opnum = 1;
	RemoteRef remoteRef = ref;
	java.rmi.server.RemoteCall call =
	    remoteRef.newCall(this, operations, opnum, interfaceHash);

	try {
	call.getOutputStream();
	} catch (java.io.IOException ex) {
	throw new MarshalException("Error marshaling arguments", ex);
	}

	try {
	    remoteRef.invoke(call);
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	}

	try {
	java.io.ObjectInput in = call.getInputStream();
	    return (EJBMetaData) in.readObject();
	} catch (java.io.IOException ex) {
	    throw new UnmarshalException("Error unmarshaling return", ex);
	} catch (java.lang.ClassNotFoundException ex) {
	    throw new UnmarshalException("Return value class not found", ex);
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	} finally {
	remoteRef.done(call);
	}
    }

    public HomeHandle getHomeHandle()
	throws RemoteException {
	// Index 2; the returned handle is deserialized from the call's input stream.
	int opnum = 2;
	RemoteRef remoteRef = ref;
	java.rmi.server.RemoteCall call =
	    remoteRef.newCall(this, operations, opnum, interfaceHash);

	try {
	call.getOutputStream();
	} catch (java.io.IOException ex) {
	throw new MarshalException("Error marshaling arguments", ex);
	}

	try {
	    remoteRef.invoke(call);
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	}

	try {
	java.io.ObjectInput in = call.getInputStream();
	    return (HomeHandle) in.readObject();
	} catch (java.io.IOException ex) {
	    throw new UnmarshalException("Error unmarshaling return", ex);
	} catch (java.lang.ClassNotFoundException ex) {
	    throw new UnmarshalException("Return value class not found", ex);
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	} finally {
	remoteRef.done(call);
	}
    }

    public POA getHomePOA()
	throws RemoteException {
	// Index 3; same shape as getBeanPOA, reaching a different entry of the table.
	int opnum = 3;
	RemoteRef remoteRef = ref;
	java.rmi.server.RemoteCall call =
	    remoteRef.newCall(this, operations, opnum, interfaceHash);

	try {
	call.getOutputStream();
	} catch (java.io.IOException ex) {
	throw new MarshalException("Error marshaling arguments", ex);
	}

	try {
	    remoteRef.invoke(call);
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	}

	try {
	java.io.ObjectInput in = call.getInputStream();
	    return (POA) in.readObject();
	} catch (java.io.IOException ex) {
	    throw new UnmarshalException("Error unmarshaling return", ex);
	} catch (java.lang.ClassNotFoundException ex) {
	    throw new UnmarshalException("Return value class not found", ex);
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	} finally {
	remoteRef.done(call);
	}
    }

    public void initPOA(POA homePOA, String beanPOAName, Class objectPOATieClass)
	throws Exception, RemoteException {
	// Index 4. The method declares Exception, so whatever invoke throws propagates unwrapped,
	// unlike the other methods.
	int opnum = 4;
	RemoteRef remoteRef = ref;
	java.rmi.server.RemoteCall call =
	    remoteRef.newCall(this, operations, opnum, interfaceHash);

	try {
	java.io.ObjectOutput out = call.getOutputStream();
	// Arguments are written in the order of the signature in operations, which the receiving side
	// reads in the same order.
	out.writeObject(homePOA);
	out.writeObject(beanPOAName);
	out.writeObject(objectPOATieClass);
	} catch (java.io.IOException ex) {
	throw new MarshalException("Error marshaling arguments", ex);
	}

	try {
	    remoteRef.invoke(call);
	} catch (Exception ex) {
	    throw ex;
	}

	// With no return value to read, done is called right after invoke returns.
	remoteRef.done(call);
    }

    public void remove(Object primaryKey)
	throws RemoteException, RemoveException {
	// Index 5 selects the Object overload; the two remove overloads are told apart only by their
	// index.
	int opnum = 5;
	RemoteRef remoteRef = ref;
	java.rmi.server.RemoteCall call =
	    remoteRef.newCall(this, operations, opnum, interfaceHash);

	try {
	java.io.ObjectOutput out = call.getOutputStream();
	out.writeObject(primaryKey);
	} catch (java.io.IOException ex) {
	throw new MarshalException("Error marshaling arguments", ex);
	}

	try {
	    remoteRef.invoke(call);
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (javax.ejb.RemoveException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	}

	remoteRef.done(call);
    }

    public void remove(Handle handle)
	throws RemoteException, RemoveException {
	// Index 6, the Handle overload; the handle object itself is serialized as the sole argument.
	int opnum = 6;
	RemoteRef remoteRef = ref;
	java.rmi.server.RemoteCall call =
	    remoteRef.newCall(this, operations, opnum, interfaceHash);

	try {
	java.io.ObjectOutput out = call.getOutputStream();
	out.writeObject(handle);
	} catch (java.io.IOException ex) {
	throw new MarshalException("Error marshaling arguments", ex);
	}

	try {
	    remoteRef.invoke(call);
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (javax.ejb.RemoveException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	}

	remoteRef.done(call);
    }

    public void setEJBMetaData(EJBMetaData meta)
	throws RemoteException {
	// Index 7; sends the metadata and reads nothing back.
	int opnum = 7;
	RemoteRef remoteRef = ref;
	java.rmi.server.RemoteCall call =
	    remoteRef.newCall(this, operations, opnum, interfaceHash);

	try {
	java.io.ObjectOutput out = call.getOutputStream();
	out.writeObject(meta);
	} catch (java.io.IOException ex) {
	throw new MarshalException("Error marshaling arguments", ex);
	}

	try {
	    remoteRef.invoke(call);
	} catch (java.rmi.RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("Unexpected exception", ex);
	}

	remoteRef.done(call);
    }
}
