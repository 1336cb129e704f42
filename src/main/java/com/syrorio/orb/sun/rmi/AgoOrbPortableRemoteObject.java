/*
 * Adapts the platform's remote-object interface to plain Java RMI over JRMP: exporting goes
 * through UnicastRemoteObject and stub lookup goes through RemoteObject, both static calls with no
 * state kept here.
 */
package com.syrorio.orb.sun.rmi;

import com.syrorio.orb.api.AgiOrbPortableRemoteObject;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

/**
 * Orb specific platform object access
 */
public class AgoOrbPortableRemoteObject implements AgiOrbPortableRemoteObject
{
// -------------------------------------------------------------
// constructors
// -------------------------------------------------------------

public AgoOrbPortableRemoteObject() 
{
}

// -------------------------------------------------------------
// exportObject
// -------------------------------------------------------------


public Remote exportObject (Remote obj) throws RemoteException
{
	// Exports on an anonymous port and returns the resulting stub, so callers get a usable remote
	// reference straight from this call.
	return UnicastRemoteObject.exportObject (obj);
}

// -------------------------------------------------------------
// toStub
// -------------------------------------------------------------

public Remote toStub (Remote obj) throws NoSuchObjectException
{
	// Throws NoSuchObjectException unless obj was exported first, so exportObject must precede
	// this call.
	return RemoteObject.toStub (obj);
}

// -------------------------------------------------------------
// unexportObject
// -------------------------------------------------------------

public void unexportObject (Remote obj) throws RemoteException
{
}

}
