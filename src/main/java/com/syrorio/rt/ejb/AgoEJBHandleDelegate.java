/*
 * Serializes EJB home and object references in one of two formats, chosen by the stream type. On
 * jBroker GIOP object streams the stub itself is written, then read back and narrowed. On any
 * other object stream it is written as a stringified IOR from the ORB singleton, then turned back
 * into a reference with string_to_object and narrowed. Reads and writes choose the format the same
 * way, so a handle must be read from the same kind of stream it was written to.
 */
package com.syrorio.rt.ejb;

import com.syrorio.orb.util.AgoOrbSingleton;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.spi.HandleDelegate;
import javax.rmi.PortableRemoteObject;

/**
 * Implementation of the HandleDelegate interface, which implements marshalled
 * EJB Entity Bean handles.
 *
 */
public class AgoEJBHandleDelegate implements HandleDelegate
{
	/**
	 * Class objects for EJBHome and EJBObject, loaded by loadClass on first use and then reused as
	 * the narrow targets.
	 */
	static Class ejbHomeClass;
	static Class ejbObjectClass;
	
    public EJBHome readEJBHome(ObjectInputStream is) throws IOException,
                                                            ClassNotFoundException
    {
        if (is instanceof com.syrorio.jbroker.GIOP.obv.ObjectInputStream) {
            return (EJBHome) readStub( (com.syrorio.jbroker.GIOP.obv.ObjectInputStream) is, ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome")));
			}
        else
		{
            // In the plain-stream format the next object is one String holding the IOR; anything
            // else fails this cast with ClassCastException.
            String ior = (String) is.readObject();

			return (EJBHome) PortableRemoteObject.narrow( AgoOrbSingleton.getOrbSingleton().getOrb().string_to_object( ior ), ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = loadClass("javax.ejb.EJBHome")));
        }
    }

    public EJBObject readEJBObject(ObjectInputStream is) throws IOException,
ClassNotFoundException
    {
        if (is instanceof com.syrorio.jbroker.GIOP.obv.ObjectInputStream) {
            return (EJBObject) readStub( (com.syrorio.jbroker.GIOP.obv.ObjectInputStream) is, ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject")));
        }
        else
        {
            String ior = (String) is.readObject();

			return (EJBObject) PortableRemoteObject.narrow( AgoOrbSingleton.getOrbSingleton().getOrb().string_to_object( ior ), ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject")));
        }
    }

    private Object readStub( com.syrorio.jbroker.GIOP.obv.ObjectInputStream is,
                             Class stubClass )
        throws IOException, ClassNotFoundException
    {
		/* Read the stub out of the object stream, then use PortableRemoteObject
		to narrow it down to the requested EJB interface (EJBObject or EJBHome).
		*/
		Object obj = ((ObjectInputStream)is).readObject();
        
        return PortableRemoteObject.narrow( obj, stubClass );
    }

    public void writeEJBHome(EJBHome obj, ObjectOutputStream os)
        throws IOException
    {
        if (os instanceof com.syrorio.jbroker.GIOP.obv.ObjectOutputStream) {
            writeStub( obj, (com.syrorio.jbroker.GIOP.obv.ObjectOutputStream) os);

        } else { 
            // obj must be a CORBA object reference for the ORB to stringify it; otherwise this
            // cast throws ClassCastException.
            String ior = AgoOrbSingleton.getOrbSingleton().getOrb().object_to_string( (org.omg.CORBA.Object) obj );

            os.writeObject( ior );
        }
    }

    public void writeEJBObject(EJBObject obj, ObjectOutputStream os)
        throws IOException
    {
        if (os instanceof com.syrorio.jbroker.GIOP.obv.ObjectOutputStream) {
            writeStub( obj, (com.syrorio.jbroker.GIOP.obv.ObjectOutputStream) os);
        } else { 
            String ior = AgoOrbSingleton.getOrbSingleton().getOrb().object_to_string( (org.omg.CORBA.Object) obj );

            os.writeObject( ior );
        }
    }

    private void writeStub( Object stub,
                            com.syrorio.jbroker.GIOP.obv.ObjectOutputStream os )
        throws IOException
    {
		/* Write the stub into the object stream. */
		((ObjectOutputStream)os).writeObject(stub);
    }
	 /**
	 * Invoked when this operation needs to load a class.
	 *
	 * @param	name	<code>String</code>
	 */
	static Class loadClass(String name) {
		// A missing class becomes a NoClassDefFoundError with the same message, rather than a
		// checked ClassNotFoundException.
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
