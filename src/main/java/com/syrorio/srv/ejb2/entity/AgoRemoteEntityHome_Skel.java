/*
 * RMI skeleton that unpacks remote calls and forwards them to an AgoRemoteEntityHome by operation
 * number. Each call is first checked against the interface hash. Then, for the chosen operation,
 * the arguments are read, the input stream is released, the home method is invoked, and a
 * normal-return result stream is opened, carrying the return value when there is one. Operation
 * numbers are positions in the operations table and must line up with the switch cases.
 */
package com.syrorio.srv.ejb2.entity;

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

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

import org.omg.PortableServer.POA;

public final class AgoRemoteEntityHome_Skel
implements Skeleton
{
   /**
    * The index of each entry is its operation number in dispatch: for example, 4 is initPOA and 6
    * is remove(Handle).
    */
   private static final Operation operations[] = {
      new Operation("org.omg.PortableServer.POA getBeanPOA()"),
      new Operation("javax.ejb.EJBMetaData getEJBMetaData()"),
      new Operation("javax.ejb.HomeHandle getHomeHandle()"),
      new Operation("org.omg.PortableServer.POA getHomePOA()"),
      new Operation("void initPOA(org.omg.PortableServer.POA, java.lang.String, java.lang.Class)"),
      new Operation("void remove(java.lang.Object)"),
      new Operation("void remove(javax.ejb.Handle)"),
      new Operation("void setEJBMetaData(javax.ejb.EJBMetaData)"),
   };
   
   /**
    * Calls carrying any other hash are refused with SkeletonMismatchException before any stream is
    * read.
    */
   private static final long interfaceHash = 5356551971421186831L;
   
   public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
   throws RemoteException, Exception
   {
      if (hash != interfaceHash) {
         throw new SkeletonMismatchException("Hash mismatch");
      }
      // The dispatch target must be an AgoRemoteEntityHome; any other object fails this cast.
      AgoRemoteEntityHome server = (AgoRemoteEntityHome) obj;
      POA _result;
      Class objectPOATieClass;
      EJBMetaData _result_0;
      String beanPOAName;
      HomeHandle _result_1;
      POA homePOA;
      POA _result_2;
      EJBMetaData ejbMeta;
      ObjectInput in;
      Handle handle;
      Object key;
      switch(opnum) {
         case 0:
            // Operations without arguments release the input stream before invoking the home.
            call.releaseInputStream();
            _result = server.getBeanPOA();
            try {
               // Passing true opens the stream as a normal return; an IOException while writing
               // becomes a MarshalException.
               ObjectOutput out = call.getResultStream(true);
               out.writeObject(_result);
            } catch (IOException ex) {
               throw new MarshalException("Error marshaling return", ex);
            }
            break;
         case 1:
            call.releaseInputStream();
            _result_0 = server.getEJBMetaData();
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeObject(_result_0);
            } catch (IOException ex) {
               throw new MarshalException("Error marshaling return", ex);
            }
            break;
         case 2:
            call.releaseInputStream();
            _result_1 = server.getHomeHandle();
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeObject(_result_1);
            } catch (IOException ex) {
               throw new MarshalException("Error marshaling return", ex);
            }
            break;
         case 3:
            call.releaseInputStream();
            _result_2 = server.getHomePOA();
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeObject(_result_2);
            } catch (IOException ex) {
               throw new MarshalException("Error marshaling return", ex);
            }
            break;
         case 4:
            // Arguments are read in declared order; an IOException becomes an UnmarshalException,
            // a ClassNotFoundException leaves dispatch unchanged, and the finally block releases
            // the input on every path.
            try {
               in = call.getInputStream();
               homePOA = (POA) in.readObject();
               beanPOAName = (String) in.readObject();
               objectPOATieClass = (Class) in.readObject();
            } catch (IOException ex) {
               throw new UnmarshalException("Error unmarshaling arguments", ex);
            } finally {
               call.releaseInputStream();
            }
            server.initPOA(
               homePOA, beanPOAName, objectPOATieClass);
            try {
               // Void operations still open the result stream so the caller receives a normal
               // return with no value.
               call.getResultStream(true);
            } catch (IOException ex) {
               throw new MarshalException("Error marshaling return", ex);
            }
            break;
         case 5:
            try {
               in = call.getInputStream();
               // The key is read as a plain Object; its class is checked only by the home's
               // remove.
               key = in.readObject();
            } catch (IOException ex) {
               throw new UnmarshalException("Error unmarshaling arguments", ex);
            } finally {
               call.releaseInputStream();
            }
            server.remove(
               key);
            try {
               call.getResultStream(true);
            } catch (IOException ex) {
               throw new MarshalException("Error marshaling return", ex);
            }
            break;
         case 6:
            try {
               in = call.getInputStream();
               handle = (Handle) in.readObject();
            } catch (IOException ex) {
               throw new UnmarshalException("Error unmarshaling arguments", ex);
            } finally {
               call.releaseInputStream();
            }
            server.remove(
               handle);
            try {
               call.getResultStream(true);
            } catch (IOException ex) {
               throw new MarshalException("Error marshaling return", ex);
            }
            break;
         case 7:
            try {
               in = call.getInputStream();
               ejbMeta = (EJBMetaData) in.readObject();
            } catch (IOException ex) {
               throw new UnmarshalException("Error unmarshaling arguments", ex);
            } finally {
               call.releaseInputStream();
            }
            server.setEJBMetaData(
               ejbMeta);
            try {
               call.getResultStream(true);
            } catch (IOException ex) {
               throw new MarshalException("Error marshaling return", ex);
            }
            break;
         default:
            // Operation numbers outside 0 to 7 are rejected.
            throw new RemoteException("Method number out of range");
      }
   }
   
   /**
    * Returns the shared static table, indexed by operation number.
    */
   public Operation[] getOperations()
   {
      return operations;
   }
}
