/*
 * Client-side RMI stub for a remote home that forwards eight home operations across the wire
 * through the inherited RemoteRef. Every method follows one sequence: open a RemoteCall with its
 * operation number and the interface hash, write any arguments to the call's output stream,
 * invoke, read the typed return value if there is one, then release the call with done. The static
 * operations table is shared by all instances. The position of each entry is the operation number
 * a method passes, so the table order and those numbers must stay in step.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.ejb2.base.AgiRemoteHome;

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

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

import org.omg.PortableServer.POA;

public final class AgoRemoteStatelessSessionHome_Stub
  extends RemoteStub
  implements AgiRemoteHome
{
  /**
   * Signatures of the remote methods in the order of their operation numbers; for example opnum 4
   * selects the initPOA entry, and getBeanPOA and getHomePOA differ only by index 0 versus 3.
   */
  private static final Operation operations[] = {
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
   * Identifies the remote interface for a call; each method passes the same literal value to
   * newCall rather than reading this field.
   */
  private static final long interfaceHash = 5356551971421186831L;

  /**
   * Creates the stub with no remote reference; every method below goes through ref, so one is
   * needed before any call.
   */
  public AgoRemoteStatelessSessionHome_Stub()
  {
    super();
  }

  /**
   * Binds the stub to the given reference, which carries every call made by the methods below.
   */
  public AgoRemoteStatelessSessionHome_Stub(RemoteRef rep)
  {
    super(rep);
  }

  public POA getBeanPOA()
    throws RemoteException
  {
    int opnum = 0;
    RemoteRef sub = ref;
    // newCall receives this stub, the table, its index and the hash, so the call names both the
    // method and the interface being requested.
    RemoteCall call = sub.newCall(this, operations, opnum, 5356551971421186831L);
    try
    {
      // The output stream is fetched even though there are no arguments to write; an I/O failure
      // here is reported as a MarshalException before anything is invoked.
      call.getOutputStream();
    }
    catch (IOException ex)
    {
      throw new MarshalException("Error marshaling arguments", ex);
    }
    try
    {
      // A RemoteException from invoke passes through unchanged, while any other exception is
      // wrapped in UnexpectedException, since the method declares only RemoteException.
      sub.invoke(call);
    }
    catch (RemoteException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    try
    {
      // The reply is read as one object and cast; a missing class yields UnmarshalException, and a
      // failed cast falls to the generic Exception branch as UnexpectedException.
      ObjectInput in = call.getInputStream();
      POA result = (POA)in.readObject();
      return result;
    }
    catch (IOException ex)
    {
      throw new UnmarshalException("Error unmarshaling return", ex);
    }
    catch (ClassNotFoundException ex)
    {
      throw new UnmarshalException("Return value class not found", ex);
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    finally
    {
      // Runs whether the result was read or unmarshaling failed, so the call is released before
      // the method returns or throws.
      sub.done(call);
    }
  }

  public EJBMetaData getEJBMetaData()
    throws RemoteException
  {
    int opnum = 1;
    RemoteRef sub = ref;
    RemoteCall call = sub.newCall(this, operations, opnum, 5356551971421186831L);
    try
    {
      call.getOutputStream();
    }
    catch (IOException ex)
    {
      throw new MarshalException("Error marshaling arguments", ex);
    }
    try
    {
      sub.invoke(call);
    }
    catch (RemoteException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    try
    {
      ObjectInput in = call.getInputStream();
      EJBMetaData result = (EJBMetaData)in.readObject();
      return result;
    }
    catch (IOException ex)
    {
      throw new UnmarshalException("Error unmarshaling return", ex);
    }
    catch (ClassNotFoundException ex)
    {
      throw new UnmarshalException("Return value class not found", ex);
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    finally
    {
      sub.done(call);
    }
  }

  public HomeHandle getHomeHandle()
    throws RemoteException
  {
    int opnum = 2;
    RemoteRef sub = ref;
    RemoteCall call = sub.newCall(this, operations, opnum, 5356551971421186831L);
    try
    {
      call.getOutputStream();
    }
    catch (IOException ex)
    {
      throw new MarshalException("Error marshaling arguments", ex);
    }
    try
    {
      sub.invoke(call);
    }
    catch (RemoteException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    try
    {
      ObjectInput in = call.getInputStream();
      HomeHandle result = (HomeHandle)in.readObject();
      return result;
    }
    catch (IOException ex)
    {
      throw new UnmarshalException("Error unmarshaling return", ex);
    }
    catch (ClassNotFoundException ex)
    {
      throw new UnmarshalException("Return value class not found", ex);
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    finally
    {
      sub.done(call);
    }
  }

  public POA getHomePOA()
    throws RemoteException
  {
    int opnum = 3;
    RemoteRef sub = ref;
    RemoteCall call = sub.newCall(this, operations, opnum, 5356551971421186831L);
    try
    {
      call.getOutputStream();
    }
    catch (IOException ex)
    {
      throw new MarshalException("Error marshaling arguments", ex);
    }
    try
    {
      sub.invoke(call);
    }
    catch (RemoteException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    try
    {
      ObjectInput in = call.getInputStream();
      POA result = (POA)in.readObject();
      return result;
    }
    catch (IOException ex)
    {
      throw new UnmarshalException("Error unmarshaling return", ex);
    }
    catch (ClassNotFoundException ex)
    {
      throw new UnmarshalException("Return value class not found", ex);
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    finally
    {
      sub.done(call);
    }
  }

  public void initPOA(POA poa, String name, Class clazz)
    throws Exception, RemoteException
  {
    int opnum = 4;
    RemoteRef sub = ref;
    RemoteCall call = sub.newCall(this, operations, opnum, 5356551971421186831L);
    try
    {
      // Arguments are written in declaration order, pool, name then class, each through
      // writeObject.
      ObjectOutput out = call.getOutputStream();
      out.writeObject(poa);
      out.writeObject(name);
      out.writeObject(clazz);
    }
    catch (IOException ex)
    {
      throw new MarshalException("Error marshaling arguments", ex);
    }
    try
    {
      // Any exception from invoke, checked or not, is rethrown as is; the method declares
      // Exception, so no wrapping is needed.
      sub.invoke(call);
    }
    catch (Exception ex)
    {
      throw ex;
    }
    // Reached only when invoke returns normally, and no return value is read before the call is
    // released.
    sub.done(call);
  }

  public void remove(Object primaryKey)
    throws RemoteException, RemoveException
  {
    int opnum = 5;
    RemoteRef sub = ref;
    RemoteCall call = sub.newCall(this, operations, opnum, 5356551971421186831L);
    try
    {
      ObjectOutput out = call.getOutputStream();
      out.writeObject(primaryKey);
    }
    catch (IOException ex)
    {
      throw new MarshalException("Error marshaling arguments", ex);
    }
    try
    {
      // RemoveException is let through alongside RemoteException because remove declares it; other
      // failures become UnexpectedException.
      sub.invoke(call);
    }
    catch (RemoteException ex)
    {
      throw ex;
    }
    catch (RemoveException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    sub.done(call);
  }

  public void remove(Handle handle)
    throws RemoteException, RemoveException
  {
    // opnum 6 selects the Handle overload in the table; the body otherwise matches remove by key.
    int opnum = 6;
    RemoteRef sub = ref;
    RemoteCall call = sub.newCall(this, operations, opnum, 5356551971421186831L);
    try
    {
      ObjectOutput out = call.getOutputStream();
      out.writeObject(handle);
    }
    catch (IOException ex)
    {
      throw new MarshalException("Error marshaling arguments", ex);
    }
    try
    {
      sub.invoke(call);
    }
    catch (RemoteException ex)
    {
      throw ex;
    }
    catch (RemoveException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    sub.done(call);
  }

  public void setEJBMetaData(EJBMetaData metaData)
    throws RemoteException
  {
    int opnum = 7;
    RemoteRef sub = ref;
    RemoteCall call = sub.newCall(this, operations, opnum, 5356551971421186831L);
    try
    {
      ObjectOutput out = call.getOutputStream();
      // The metadata is sent as a single object; if writeObject fails with an IOException, it
      // surfaces as MarshalException and invoke is skipped.
      out.writeObject(metaData);
    }
    catch (IOException ex)
    {
      throw new MarshalException("Error marshaling arguments", ex);
    }
    try
    {
      sub.invoke(call);
    }
    catch (RemoteException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new UnexpectedException("Unexpected exception", ex);
    }
    // As in the other void methods, done is called after a successful invoke and nothing is read
    // back.
    sub.done(call);
  }
}
