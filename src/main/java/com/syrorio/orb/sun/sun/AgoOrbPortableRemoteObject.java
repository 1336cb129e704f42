/*
 * Adapts the platform's remote-object interface to RMI-IIOP through
 * javax.rmi.PortableRemoteObject, delegating export, stub lookup and unexport to its static
 * methods without holding state.
 */
package com.syrorio.orb.sun.sun;

import com.syrorio.orb.api.AgiOrbPortableRemoteObject;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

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
	PortableRemoteObject.exportObject (obj);
	// Always returns null, unlike the JRMP variant, so a caller needing the reference must call
	// toStub after exporting.
	return null;
}

// -------------------------------------------------------------
// toStub
// -------------------------------------------------------------

public Remote toStub (Remote obj) throws NoSuchObjectException
{
	// Requires obj to be exported already; otherwise NoSuchObjectException is thrown.
	return PortableRemoteObject.toStub (obj);
}

// -------------------------------------------------------------
// unexportObject
// -------------------------------------------------------------

public void unexportObject (Remote obj) throws RemoteException
{
	// Undoes exportObject for the same object.
	PortableRemoteObject.unexportObject (obj);
}

}
