/*
 * Exports and unexports Remote objects through an ORB, and turns a Remote object into its stub.
 */
package com.syrorio.orb.api;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface AgiOrbPortableRemoteObject {

  public Remote exportObject(Remote obj) throws RemoteException;

  public Remote toStub(Remote obj) throws NoSuchObjectException;

  public void unexportObject(Remote obj) throws RemoteException;

}
