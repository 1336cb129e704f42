/*
 * Forwards the five EJBObject methods to a remote object over RMI through the RemoteRef newCall,
 * invoke and done protocol. Each method picks its index into the operations table and opens a
 * RemoteCall. It writes any argument to the call's output stream, invokes the call through the
 * inherited ref, then reads the result from the input stream. Marshalling failures become
 * MarshalException, read failures UnmarshalException, and other checked exceptions
 * UnexpectedException, while RemoteException and RuntimeException pass through unchanged. The
 * order of the operations table and the opnum values in the methods must stay matched.
 */
package com.syrorio.srv.ejb;

import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;

import javax.ejb.EJBObject;
import javax.ejb.RemoveException;

/* Client-side stub that forwards the EJBObject methods to the remote
  * implementation object through its RemoteRef.
  */

public final class AgoEJBObject_Stub extends java.rmi.server.RemoteStub implements EJBObject
{

   /**
    * Passed with every newCall, together with the operations table and opnum, to identify the
    * interface being called.
    */
   private final static long interfaceHash = 4759735566509937699L;
   /**
    * The position in this array is the opnum each stub method passes: getEJBHome 0, getHandle 1,
    * getPrimaryKey 2, isIdentical 3, remove 4, so reordering entries changes which operation a
    * call names.
    */
   private final static Operation[] operations = {
   new Operation("javax.ejb.EJBHome getEJBHome()"),
   new Operation("javax.ejb.Handle getHandle()"),
   new Operation("java.lang.Object getPrimaryKey()"),
   new Operation("boolean isIdentical(javax.ejb.EJBObject)"),
   new Operation("void remove()") };

// constructors
   public AgoEJBObject_Stub() {
      super();
   }

   public AgoEJBObject_Stub(RemoteRef rep) {
      // The given reference becomes the inherited ref field that every stub method reads to
      // create, invoke and release its call.
      super(rep);
   }


// ////////////////////////////////////////////////////////////////////////////////////////
// Stub Methods
// ////////////////////////////////////////////////////////////////////////////////////////

   public javax.ejb.EJBHome getEJBHome()
      throws java.rmi.RemoteException {

      // Index 0 selects "javax.ejb.EJBHome getEJBHome()" in the operations table.
      int opnum = 0;
      // Held in a local so that newCall, invoke and done all act on the same reference.
      RemoteRef remoteRef = ref;
      RemoteCall call = remoteRef.newCall(this,
         operations,
         opnum,
         interfaceHash);
      // *
      // * invoke the stub by getting the correct output stream and 
      // * marshalling all the input parameters into it
      // *
      try {
         // Fetching the output stream is the marshalling step; getEJBHome has no arguments, so
         // nothing is written before invoke.
         java.io.ObjectOutput objectOut = call.getOutputStream();
				
      } catch (java.io.IOException e) {
         throw new java.rmi.MarshalException("Error marshaling arguments", e);
      } catch (RuntimeException localRuntimeException) {
         // Runtime exceptions are rethrown as they are, so that only IO failures are wrapped as
         // MarshalException.
         throw localRuntimeException;
      }
      
      try {
         // Sends the call and waits for the reply; a RemoteException is rethrown unchanged, and
         // any other checked exception is wrapped below.
         remoteRef.invoke(call);
      } catch (RemoteException localRemoteException) {
         throw localRemoteException;
      } catch (Exception ex) {
         throw new java.rmi.UnexpectedException("Unexpected exception", ex);
      }
      // *
      // * get the return value
      // *
      try {
         java.io.ObjectInput objectIn = call.getInputStream();
         // The reply is deserialized and cast; a value of another type fails the cast and reaches
         // the caller as UnexpectedException through the catch-all clause.
         javax.ejb.EJBHome returnValue = (javax.ejb.EJBHome)objectIn.readObject();
         return returnValue;
			
      } catch (java.io.IOException e) {
         throw new java.rmi.UnmarshalException("Error unmarshaling return", e); 
      } catch (ClassNotFoundException e) {
         throw new java.rmi.UnmarshalException("Return value class not found", e);
      } catch (Exception ex) {
         throw new java.rmi.UnexpectedException("Unexpected exception", ex);
      } finally {
         // Runs whether or not reading succeeded, so the call is released after every read
         // attempt.
         remoteRef.done(call);
      }
   }
	
   public javax.ejb.Handle getHandle()
      throws java.rmi.RemoteException {

      // Index 1 selects getHandle; the flow matches getEJBHome, with a Handle result.
      int opnum = 1;
      RemoteRef remoteRef = ref;
      RemoteCall call = remoteRef.newCall(this,
         operations,
         opnum,
         interfaceHash);
      // *
      // * invoke the stub by getting the correct output stream and 
      // * marshalling all the input parameters into it
      // *
      try {
         java.io.ObjectOutput objectOut = call.getOutputStream();
				
      } catch (java.io.IOException e) {
         throw new java.rmi.MarshalException("Error marshaling arguments", e);
      } catch (RuntimeException localRuntimeException) {
         throw localRuntimeException;
      }
      
      try {
         remoteRef.invoke(call);
      } catch (RemoteException localRemoteException) {
         throw localRemoteException;
      } catch (Exception ex) {
         throw new java.rmi.UnexpectedException("Unexpected exception", ex);
      }
      // *
      // * get the return value
      // *
      try {
         java.io.ObjectInput objectIn = call.getInputStream();
         javax.ejb.Handle returnValue = (javax.ejb.Handle)objectIn.readObject();
         return returnValue;
			
      } catch (java.io.IOException e) {
         throw new java.rmi.UnmarshalException("Error unmarshaling return", e); 
      } catch (ClassNotFoundException e) {
         throw new java.rmi.UnmarshalException("Return value class not found", e);
      } catch (Exception ex) {
         throw new java.rmi.UnexpectedException("Unexpected exception", ex);
      } finally {
         remoteRef.done(call);
      }
   }
	
   public java.lang.Object getPrimaryKey()
      throws java.rmi.RemoteException {

      // Index 2 selects getPrimaryKey; the key comes back as an uncast Object.
      int opnum = 2;
      RemoteRef remoteRef = ref;
      RemoteCall call = remoteRef.newCall(this,
         operations,
         opnum,
         interfaceHash);
      // *
      // * invoke the stub by getting the correct output stream and 
      // * marshalling all the input parameters into it
      // *
      try {
         java.io.ObjectOutput objectOut = call.getOutputStream();
				
      } catch (java.io.IOException e) {
         throw new java.rmi.MarshalException("Error marshaling arguments", e);
      } catch (RuntimeException localRuntimeException) {
         throw localRuntimeException;
      }
      
      try {
         remoteRef.invoke(call);
      } catch (RemoteException localRemoteException) {
         throw localRemoteException;
      } catch (Exception ex) {
         throw new java.rmi.UnexpectedException("Unexpected exception", ex);
      }
      // *
      // * get the return value
      // *
      try {
         java.io.ObjectInput objectIn = call.getInputStream();
         java.lang.Object returnValue = objectIn.readObject();
         return returnValue;
			
      } catch (java.io.IOException e) {
         throw new java.rmi.UnmarshalException("Error unmarshaling return", e); 
      } catch (ClassNotFoundException e) {
         throw new java.rmi.UnmarshalException("Return value class not found", e);
      } catch (Exception ex) {
         throw new java.rmi.UnexpectedException("Unexpected exception", ex);
      } finally {
         remoteRef.done(call);
      }
   }
	
   public boolean isIdentical(javax.ejb.EJBObject otherObject)
      throws java.rmi.RemoteException {

      // Index 3 selects isIdentical, the only operation that sends an argument.
      int opnum = 3;
      RemoteRef remoteRef = ref;
      RemoteCall call = remoteRef.newCall(this,
         operations,
         opnum,
         interfaceHash);
      // *
      // * invoke the stub by getting the correct output stream and 
      // * marshalling all the input parameters into it
      // *
      try {
         java.io.ObjectOutput objectOut = call.getOutputStream();
         // The other EJBObject is serialized into the call; if it cannot be written, the
         // IOException becomes a MarshalException.
         objectOut.writeObject(otherObject);
				
      } catch (java.io.IOException e) {
         throw new java.rmi.MarshalException("Error marshaling arguments", e);
      } catch (RuntimeException localRuntimeException) {
         throw localRuntimeException;
      }
      
      try {
         remoteRef.invoke(call);
      } catch (RemoteException localRemoteException) {
         throw localRemoteException;
      } catch (Exception ex) {
         throw new java.rmi.UnexpectedException("Unexpected exception", ex);
      }
      // *
      // * get the return value
      // *
      try {
         java.io.ObjectInput objectIn = call.getInputStream();
         // The result is read as a primitive boolean, so no class lookup occurs and no
         // ClassNotFoundException clause is needed.
         boolean returnValue = objectIn.readBoolean();
         return returnValue;
			
      } catch (java.io.IOException e) {
         throw new java.rmi.UnmarshalException("Error unmarshaling return", e); 
      } catch (Exception ex) {
         throw new java.rmi.UnexpectedException("Unexpected exception", ex);
      } finally {
         remoteRef.done(call);
      }
   }
	
   public void remove()
      throws java.rmi.RemoteException, 
         javax.ejb.RemoveException {

      // Index 4 selects remove, which has no return value.
      int opnum = 4;
      RemoteRef remoteRef = ref;
      RemoteCall call = remoteRef.newCall(this,
         operations,
         opnum,
         interfaceHash);
      // *
      // * invoke the stub by getting the correct output stream and 
      // * marshalling all the input parameters into it
      // *
      try {
         java.io.ObjectOutput objectOut = call.getOutputStream();
				
      } catch (java.io.IOException e) {
         throw new java.rmi.MarshalException("Error marshaling arguments", e);
      } catch (RuntimeException localRuntimeException) {
         throw localRuntimeException;
      }
      															
      try {
         remoteRef.invoke(call);
      } catch (RemoteException localRemoteException) {
         throw localRemoteException;
      } catch (RemoveException localRemoveException) {
         // RemoveException is one of remove's declared exceptions, so it reaches the caller as it
         // is instead of being wrapped.
         throw localRemoveException;
      } catch (Exception ex) {
         throw new java.rmi.UnexpectedException("Unexpected exception", ex);
      }
      // With no return value to read, done follows invoke directly and runs only when invoke
      // returned normally.
      remoteRef.done(call);
   }
	
}
