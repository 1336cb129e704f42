package com.syrorio.srv.ejb2.entity;

import com.syrorio.rt.util.AgoObjectInputStream;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ejb2.base.AgiRemoteComponent;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.AgoEJBContext;
import com.sun.ejb.portable.HandleImpl;

import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

// ------------------------------------------------------------------------
// Class Name - com.syrorio.srv.ejb2.entity.AgoRemoteEntityComponent - AgoRemoteEntityComponent.java
// ================================================================================ //
/**
  AgoRemoteEntityComponent is the base class for a remote entity bean that is internally managed by Ambry.

  The definition of remote is someone who implements the EJBObject.
 */
// ------------------------------------------------------------------------ //
public abstract class AgoRemoteEntityComponent extends AgoEntityComponent implements AgiRemoteComponent
{
			/** 
			  Decodes a double from the little-endian bit pattern held in the object id.
			*/
	protected double bytesToDouble (byte[] oid) {
			long thelong = bytesToLong(oid);
			return Double.longBitsToDouble (thelong);
		}

			/** 
			  Decodes a float from the little-endian bit pattern held in the object id.
			*/
	protected float bytesToFloat (byte[] oid) {
			int theint = bytesToInt(oid);
			return Float.intBitsToFloat (theint);
		}

			/** 
			  Decodes a little-endian int from the first 4 bytes of the object id.
			*/
	protected int bytesToInt (byte[] oid) { 
			return (oid[0] & 0xFF) | 
									 ((oid[1] << 8) & 0xFF00) | 
									 ((oid[2] << 16) & 0xFF0000) | 
									 ((oid[3] << 24) & 0xFF000000);
		}

			/** 
			  Decodes a little-endian long from the first 8 bytes of the object id.
			*/
	protected long bytesToLong (byte[] oid) { 
			return (oid[0] & 0xFFL) | 
										 ((oid[1] & 0xFFL) << 8) | 
										 ((oid[2] & 0xFFL) << 16) | 
										 ((oid[3] & 0xFFL) << 24) | 
										 ((oid[4] & 0xFFL) << 32) | 
										 ((oid[5] & 0xFFL) << 40) |
										 ((oid[6] & 0xFFL) << 48) | 
										 ((oid[7] & 0xFFL) << 56);
		}

			/** 
			  Decodes a little-endian short from the first 2 bytes of the object id.
			*/
	protected short bytesToShort (byte[] oid) { 
			return (short) ((oid[0] & 0xFF) | 
												(short) ((oid[1] << 8) & 0xFF00));
		}

			/** 
			  Returns the principal of the remote caller for the given action.
			*/
	protected Principal getCallersPrincipal ( AgoCompletionAction action ) {
			return super.m_home.getRemoteCallersPrincipal (action);
		}

			/** 
			  returns the entity home object.
			*/
	public EJBHome getEJBHome() throws RemoteException {
			return m_info.getEJBHomeStub();
		}

			/** 
			  Get a Handle for the EJB Object.
				<p>
					Return a handle for this EJB Object.
					Clients may serialize this handle. Later, in possibly a different VM, the handle may be
					deserialized and used to obtain a reference to the EJB Object.
				</p>
			*/
	public Handle getHandle() throws RemoteException {
			// Save away the current j2ee compenv metadata
			MetaData oldBeanEnv = AmbryThread.getJavaCompEnvMeta();
			// Reset the thread to use the meta data for java:comp for this component/Bean
			AmbryThread.setJavaCompEnvMeta (m_info.getEnvironmentMeta());
			AgoEntityContext ctxt = null;
			try {
					Handle handle = null;
					Object pk = getPrimaryKey();
					ctxt = super.m_home.locateEntityContext (pk);
					// reuse the handle cached on the context once the context is known to be valid
					if ( ctxt != null && ctxt.getHandle() != null ) {
							ctxt.checkIfValid();
							handle = ctxt.getHandle();
						}
					if ( handle == null ) {
							handle = new HandleImpl (((AgoRemoteEntityHome)super.m_home).exportEntityObject (pk));
							if ( ctxt != null )
								ctxt.setHandle (handle);
						}
					return handle;
				} catch ( Exception e ) {
					AgoEJB2Debug.traceException (e);
					if ( e instanceof RemoteException )
						throw (RemoteException) e;
					throw new RemoteException (e.getMessage(), e);
				} finally {
					if ( ctxt != null && ctxt.getState() != AgoEntityContext.CACHED )
						super.m_home.putPooledContext (ctxt);     // this puts the entity bean back in the pool
	
					// Reset the thread back to use the original meta data it had 
					AmbryThread.setJavaCompEnvMeta (oldBeanEnv);
				}
		}

			/** 
			  Get this EJB Objects primary key.
			  The key is decoded from the object id of the current object according to the key type
			  of the home. Returns null if there is no object id or it cannot be decoded.
			*/
	public java.lang.Object getKey () { 
      Object pKey = null;

			try{
					byte[] OID = m_container.getCurrent().get_object_id();
	
					if (OID == null)
						return null;
	
					switch (((AgoRemoteEntityHome)super.m_home).m_keyType) {
							case java.sql.Types.VARCHAR : {
								pKey = new String (OID);
								break;
							}
							case java.sql.Types.CHAR : {
								pKey = new String (OID);
								break;
							}
							case java.sql.Types.INTEGER : {
								pKey = new Integer ( bytesToInt(OID));
								break;
							}
							case java.sql.Types.SMALLINT : {
								pKey = new Short (bytesToShort(OID));
								break;
							}
							case java.sql.Types.TINYINT : {
								pKey = new Byte (OID[0]);
								break;
							}
							case java.sql.Types.DOUBLE : {
								pKey = new Double (bytesToDouble(OID));
								break;
							}
							case java.sql.Types.REAL :
							case java.sql.Types.FLOAT : {
								pKey = new Float (bytesToFloat(OID));
								break;
							}
							case java.sql.Types.TIMESTAMP : {
								pKey = Timestamp.valueOf (new String(OID));
								break;
							}
							case java.sql.Types.TIME : {
								pKey = Time.valueOf (new String(OID));
								break;
							}
							case java.sql.Types.DATE : {
								pKey = Date.valueOf (new String(OID));
								break;
							}
							default : {
								// any other key type is a serialized object
								ClassLoader cl = m_info.getClassLoader ();
								ByteBufferInputStream in = new ByteBufferInputStream (OID);
								AgoObjectInputStream bin =  new AgoObjectInputStream (in, cl);
								pKey = bin.readObject ();
								in.close ();
								break;
							} 
					}

			} catch (Exception ex) {
					AgoEJB2Debug.traceException (ex);    // implied status of return of null.
					return null;
			}

			return pKey;
		}

			/** 
			  Get this EJB Objects primary key.
			*/
	public Object getPrimaryKey () throws RemoteException {
			return getKey ();
		}

			/** 
			  Check if 2 EJB Objects are identical.
				There is no way to check identity of remote objects directly. But, it is possible to
			  check the objects which they represent. First the home of both must be the same then the
			  primary key of both must be equal.
			*/
	public boolean isIdentical (EJBObject obj) throws java.rmi.RemoteException {
			boolean same = false;

			// Need to do a little deeper checking at this point to make sure that
			// they can and do refer to the same object.
			if ((obj != null) &&
					(m_info.getEJBHomeStub().equals(obj.getEJBHome()))) {
					Object otherKey = obj.getPrimaryKey();
					Object thisKey = getPrimaryKey();
					same = (otherKey != null) && otherKey.equals(thisKey);
			}

			return same;
		}

			/** 
			  remove an AgiCmpObject. It is an EJBObject so is subject to an EJBException.
				<b>Throws:</b>
				<ul>
					<li>RemoteException: Container exceptions.</li>
					<li>RemoveException: Bean exceptions.</li>
				</ul>
			*/
	public abstract void remove()
		throws RemoteException, RemoveException
;

			/** 
			  Entity Bean Instance - locate an entity context.
			  Locate an existing entity context or add a new one if none exists.
			  The EJBContext (AgoEntityContext) is registered in the transaction based
		    AgoTransactionContext cache. This associates a transaction with the bean instance.
		    The objective is to force the re-use of the same bean instance. Given a transaction,
		    and a primary key, this will provide an EJBContext.
			*/
	protected AgoEntityContext locateEntityContext ( Object pk, AgoTransactionContext tctx ) {
			AgoEntityContext ctxt = null;
			if ( tctx != null )
		 	{
					// reuse the context already registered with the transaction
					ctxt = ((AgoEntityContextCache)tctx).obtainEntityContext (pk, super.m_home);
			}

			// try pooled
			if ( ctxt == null ) {
					ctxt = super.m_home.getPooledContext ();
					ctxt.setPrimaryKey (pk);
					AgoLocalEntityHome lhome = (AgoLocalEntityHome)((AgoEJBContext)ctxt).getEJBLocalHome();
					if ( lhome != null )
						ctxt.setEJBLocalObject (lhome.createLocalEntityComponent (pk));
					ctxt.setEJBObject (((AgoRemoteEntityHome)super.m_home).m_ejbObjectImpl);
					if ( tctx != null )
							((AgoEntityContextCache)tctx).registerEntityContext (ctxt, pk, super.m_home);
				}

			return ctxt;
		}

}
