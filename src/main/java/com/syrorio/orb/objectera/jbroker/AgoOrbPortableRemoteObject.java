/*
 * Adapts javax.rmi.PortableRemoteObject to the AgiOrbPortableRemoteObject interface.
 */
package com.syrorio.orb.objectera.jbroker;

import com.syrorio.orb.api.AgiOrbPortableRemoteObject;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

public class AgoOrbPortableRemoteObject implements AgiOrbPortableRemoteObject{
	public Remote exportObject(Remote obj) throws RemoteException {
		// The object is exported first so that it can take remote calls. The caller then gets its
		// stub rather than the object itself, for handing to clients.
		PortableRemoteObject.exportObject(obj);
		return toStub(obj);
	}

	public Remote toStub(Remote obj) throws NoSuchObjectException {
		return PortableRemoteObject.toStub(obj);
	}

	public void unexportObject(Remote obj) throws RemoteException {
		PortableRemoteObject.unexportObject(obj);
	}

}
