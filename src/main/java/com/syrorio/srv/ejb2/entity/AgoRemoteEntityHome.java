/*
 * Maps entity primary keys to CORBA object references on a bean POA that has a single default
 * servant, so each entity is told apart only by the object id built from its key. initPOA must run
 * before anything is exported: it creates the bean POA, builds the generated remote component and
 * installs it behind a tie. export checks the transaction's context cache for a live entity with
 * the same key, registers the new context, updates create and active statistics and then calls
 * exportEntityObject. That method encodes the key into object-id bytes using a JDBC type chosen
 * from the first key it sees. The locate methods reuse a context cached in the transaction or set
 * up a pooled one.
 */
package com.syrorio.srv.ejb2.entity;

import com.syrorio.jbroker.api.cluster.ClusterPolicy;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.ejb2.base.AgiRemoteHome;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.pm.AgpmiPersistence;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.sun.ejb.portable.HomeHandleImpl;

import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.rmi.CORBA.Tie;
import javax.transaction.Transaction;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public abstract class AgoRemoteEntityHome extends AgoEntityHome implements AgiRemoteHome{
	
    protected POA	m_beanPOA;
    protected POA 	m_homePOA;
    protected String	m_entityRepId;
    /**
     * The one remote component shared by every entity context of this home, created in initPOA.
     */
    protected AgoRemoteEntityComponent 	m_ejbObjectImpl;
    /**
     * JDBC type code used to encode keys into object ids; stays -1 when the first key's class is
     * not one of the recognised ones, which selects serialization.
     */
    protected int	m_keyType = -1;
    /**
     * Set once the first key has been examined, so a key class left at -1 is not examined again
     * for later keys.
     */
    protected boolean	m_keyTyped = false;

    /**
     * Encodes the raw IEEE bits through longToBytes, least significant byte first; 1.0 has bits
     * 0x3FF0000000000000 and gives 00 00 00 00 00 00 F0 3F.
     */
    protected byte[] doubleToBytes(double oid) {
	    long l = Double.doubleToLongBits (oid);
	    return longToBytes(l);
    }
    
    protected EJBObject export(
        AgoEntityContext ctxt,
        EntityBean       entityBean,
        Object           pk)
        throws CreateException
    {
        Transaction trans = electTransaction();
        AgoTransactionContext tctx = m_container.getTransactionContext(trans);
        if (tctx != null){
            // A context already cached for this key in the transaction decides the outcome: a bean
            // that is not gone means the create fails, after the invocation context is
            // deactivated; a gone bean's context is returned to the pool and the new context is
            // registered in its place.
            AgoEntityContext cachedCtxt = ((AgoEntityContextCache)tctx).obtainEntityContext(pk, this);
            if (cachedCtxt != null) {
                if (!cachedCtxt.isBeanGone()) {
                    m_icMgr.deActivateInvocationContext(true);
                    throw new DuplicateKeyException(EJBUtil.buildMessage(EJB2Rsrc.ERR_BEAN_ALREADY_EXISTS, 
                                    m_info.getBeanClassName(), null));
                }
                putPooledContext(cachedCtxt);
            }
            ((AgoEntityContextCache)tctx).registerEntityContext(ctxt, pk, this);
        }

        // Attach a local component reference when the bean also has a local home.
        ctxt.setBeanLoaded(true);
        AgoLocalEntityHome lhome =	(AgoLocalEntityHome)m_info.getEJBLocalHome();
        if (lhome != null) {
            ctxt.setEJBLocalObject(lhome.createLocalEntityComponent(pk));
        }
        // All contexts point at the same remote component; only the object id returned below
        // identifies the entity.
        ctxt.setEJBObject(m_ejbObjectImpl);
        ctxt.setPrimaryKey(pk);
        // A create counts as both created and active at home, jar and container level;
        // remove(Handle) later decrements the active counters.
        m_stats.inc(AgoEjb2HomeStats.EJBOBJ_CREATE);
        m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_CREATE);
        m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_CREATE);
        m_stats.inc(AgoEjb2HomeStats.EJBOBJ_ACTIVE);
        m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_ACTIVE);
        m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_ACTIVE);

        return exportEntityObject(pk);
    }

    /**
     * Returns a reference whose object id is the encoded key, so the default servant can recover
     * the key when a request arrives.
     */
    protected EJBObject exportEntityObject(Object key) {
        EJBObject ejbObject = null;
        synchronized (this) {
        // The type is fixed by the first key ever exported; the lock makes that choice happen once
        // when two first calls race. Keys of other classes, such as Long or user-defined classes,
        // leave the type at -1 and are serialized.
        if (m_keyType == -1 && !m_keyTyped) {
            m_keyTyped = true;
            if (key instanceof Byte) {
                m_keyType = Types.TINYINT;
            } else if (key instanceof Short) {
                m_keyType = Types.SMALLINT;
            } else if (key instanceof Integer) {
                m_keyType = Types.INTEGER;
            } else if (key instanceof Float) {
                m_keyType = Types.FLOAT;
            } else if (key instanceof Double) {
                m_keyType = Types.DOUBLE;
            } else if (key instanceof String) {
                m_keyType = Types.VARCHAR;
            } else if (key instanceof Time) {
                m_keyType = Types.TIME;
            } else if (key instanceof java.sql.Date) {
                m_keyType = Types.DATE;
            } else if (key instanceof Timestamp) {
                m_keyType = Types.TIMESTAMP;
            }
        }
        }
        byte[] oid = null;
        try {
            // Every later key is cast to the class chosen for the first key; a key of another
            // class throws ClassCastException, which the catch below turns into an EJB exception.
            // REAL and CHAR share the FLOAT and VARCHAR encodings, though the detection above only
            // ever sets the latter two.
            switch (m_keyType) {
            case Types.SMALLINT:
                oid = shortToBytes((Short)key);
                break;
            case Types.INTEGER:
                oid = intToBytes((Integer)key);
                break;
            case Types.REAL:
            case Types.FLOAT:
                oid = floatToBytes((Float)key);
                break;
            case Types.DOUBLE:
                oid = doubleToBytes((Double)key);
                break;
            case Types.CHAR:
            case Types.VARCHAR:
                String strObj = (String)key;
                // A null string key encodes as an empty id; getBytes uses the platform default
                // charset.
                if (strObj == null)
                    strObj = "";
                oid = strObj.getBytes();
                break;
            case Types.DATE:
                // Date, time and timestamp keys are encoded as the bytes of their toString text.
                String dt = ((java.sql.Date)key).toString();
                oid = dt.getBytes();
                break;
            case Types.TIME:
                String t = ((java.sql.Time)key).toString();
                oid = t.getBytes();
                break;
            case Types.TIMESTAMP:
                String ts = ((Timestamp)key).toString();
                oid = ts.getBytes();
                break;
            case Types.TINYINT:
                // A byte key becomes a one-byte id.
                oid = new byte[1];
                oid[0] = ((Byte)key).byteValue();
                break;
            default:
     							   // Fallback for unrecognised key classes: Java serialization of
     							   // the key, so the key must be Serializable, otherwise the write
     							   // fails and is reported through the catch below.
     							   com.syrorio.rt.util.ByteBufferOutputStream out =
      							       new com.syrorio.rt.util.ByteBufferOutputStream();
                java.io.ObjectOutputStream bout = new java.io.ObjectOutputStream(out );
                bout.writeObject(key);
                oid = out.toByteArray();
                out.close();
            }
            // No servant is activated for the id; the bean POA's default servant answers every
            // reference made here.
            ejbObject = (EJBObject)m_beanPOA.create_reference_with_id(oid, m_entityRepId);
        } catch (Exception ex) {
            EJBUtil.throwEJBException(ex.getMessage(), ex);
        }
        return ejbObject;
    }


    /**
     * Encodes the IEEE bits through intToBytes; 1.0f is 0x3F800000 and gives 00 00 80 3F.
     */
    protected byte[] floatToBytes(float oid) {
	    int i = Float.floatToIntBits(oid);
	    return intToBytes(i);
    }

    public POA getBeanPOA() {
	    return m_beanPOA;
    }

    protected Principal getCallersPrincipal(
			    AgoCompletionAction action)
    {
	    return getRemoteCallersPrincipal(action);
    }

    public EJBMetaData getEJBMetaData() throws RemoteException {
        return m_ejbMeta;
    }
    private EJBMetaData	m_ejbMeta;
    
    public HomeHandle getHomeHandle()
	    throws RemoteException
    {
	    // The handle is built from the home stub on first request and cached for later calls.
	    if (m_handle == null) {
	      m_handle = new HomeHandleImpl(m_info.getEJBHomeStub());
	    }
	    return m_handle;
    }
    private HomeHandle	m_handle;

    public POA getHomePOA() {
	return m_homePOA;
    }

    /**
     * Sets up the POA that serves entity references, plus the servant behind it; the tie class
     * supplied by the caller must implement Tie and be Servant-compatible.
     */
    public void initPOA(
            POA    homePOA,
            String beanPOAName,
            Class  objectPOATieClass)
            throws RemoteException
    {
        m_homePOA = homePOA;
        try {
            // Optional CORBA CSIv2 security and cluster policies
            SecurityPolicy secpolicy = m_info.getCSISecurityPolicy();
            ClusterPolicy clusterpolicy = m_info.getCSIClusterPolicy();
            // Six fixed policies plus one for each optional security or cluster policy; the array
            // is sized exactly, then the counter is reset and reused as the fill index.
            int policyCount = 6;
            if (secpolicy != null)
               ++policyCount;
            if (clusterpolicy != null)
               ++policyCount;
            Policy[] policies = new Policy[policyCount];
            policyCount = 0;
            // USER_ID lets exportEntityObject supply the key bytes as the id. USE_DEFAULT_SERVANT
            // with NON_RETAIN keeps no active object map, so every request goes to the one
            // servant, and MULTIPLE_ID allows that servant to carry many ids.
            policies[policyCount++] = homePOA.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
            policies[policyCount++] = homePOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT);
            policies[policyCount++] = homePOA.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID);
            policies[policyCount++] = homePOA.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN);
            policies[policyCount++] = m_container.getOTSPolicy();
            policies[policyCount++] = m_container.getInvPolicy();
            if (secpolicy != null)
               policies[policyCount++] = secpolicy;
            if (clusterpolicy != null)
               policies[policyCount++] = clusterpolicy;

            m_beanPOA = homePOA.create_POA(beanPOAName,
                    homePOA.the_POAManager(),
                    policies);
            // The tie wraps the generated component, is registered as the default servant, and its
            // first repository id becomes the type id of every exported reference.
            Tie tie = (Tie)objectPOATieClass.newInstance();
            m_ejbObjectImpl = (AgoRemoteEntityComponent)m_info.getRemoteComponentGeneratedClass().newInstance();
            m_ejbObjectImpl.initialize(this, m_container, m_info);
            m_info.setEJBObjectImpl(m_ejbObjectImpl);
            tie.setTarget(m_ejbObjectImpl);
            Servant entityServant = (Servant)tie;
            m_beanPOA.set_servant(entityServant);
            m_entityRepId = entityServant._all_interfaces(null, null)[0];
        } catch (Exception e) {
            EJBUtil.throwEJBException(e);
        }
    }
    /**
     * Little-endian encoding; 258 (0x102) gives 02 01 00 00.
     */
    protected byte[] intToBytes (int oid) {
	    byte[] bytes = new byte[4];
	    bytes [0] = (byte)(0xFF & (oid));
	    bytes [1] = (byte)(0xFF & (oid >> 8));
	    bytes [2] = (byte)(0xFF & (oid >> 16));
	    bytes [3] = (byte)(0xFF & (oid >> 24));
	    return bytes;
    }

    /**
     * Loads the row into the bean only when the context is not loaded yet; the bean must implement
     * AgpmiPersistence. A failure goes through the container's callback handler, which returns the
     * exception thrown here.
     */
    public Object locateEntityComponent(AgiEntityRow row, Object pk)
    {
        AgoEntityContext ctxt = locateEntityContext(pk);
        EntityBean bean = ctxt.getBean();
        if (! ctxt.isBeanLoaded()){
            try {
                ((AgpmiPersistence)bean).setEntityRow(row);
                ctxt.setBeanLoaded(true);
            } catch (Exception e){
                throw m_container.handleCallbackExceptions(e, ctxt);
            }
        }
        return ctxt.getEJBObject();		
    }
    
    public Object locateEntityComponent(Object pk) {
        AgoEntityContext ctxt = locateEntityContext(pk);
        return ctxt.getEJBObject();		
    }

    protected Object locateEntityComponent(Object pk,
            AgoTransactionContext tctx)
    {
        AgoEntityContext ctxt = locateEntityContext(pk, tctx);
        return ctxt.getEJBObject();		
    }

    /**
     * Within a transaction a cached context for the key is reused; otherwise a pooled context is
     * prepared and, if there is a transaction, registered so later lookups in that transaction
     * find it. Without a transaction each call takes a fresh pooled context.
     */
    protected AgoEntityContext locateEntityContext(Object pk,
            AgoTransactionContext tctx)
    {
        AgoEntityContext ctxt = null;
        if (tctx != null){
            ctxt = ((AgoEntityContextCache)tctx).obtainEntityContext(pk, this);
        } 
        if (ctxt == null){
            ctxt = getPooledContext();
            ctxt.setPrimaryKey(pk);
            ctxt.setEJBObject(m_ejbObjectImpl);
            AgoLocalEntityHome lhome = (AgoLocalEntityHome)m_info.getEJBLocalHome();
            if (lhome != null) {
                ctxt.setEJBLocalObject(lhome.createLocalEntityComponent(pk));
            }
            if (tctx != null) {
                ((AgoEntityContextCache)tctx).registerEntityContext(ctxt, pk, this);
            }
        }
        return ctxt;
    }

    /**
     * Least significant byte first; 1 gives 01 followed by seven zero bytes.
     */
    protected byte[] longToBytes(long oid) {
	    byte[] bytes = new byte[8];
	    bytes [0] = (byte)(0xFF & (oid));
	    bytes [1] = (byte)(0xFF & (oid >> 8));
	    bytes [2] = (byte)(0xFF & (oid >> 16));
	    bytes [3] = (byte)(0xFF & (oid >> 24));	
	    bytes [4] = (byte)(0xFF & (oid >> 32));
	    bytes [5] = (byte)(0xFF & (oid >> 40));
	    bytes [6] = (byte)(0xFF & (oid >> 48));
	    bytes [7] = (byte)(0xFF & (oid >> 56));
	    return bytes;
    }

    public abstract void remove(Object pk) 
	    throws RemoteException, 
	    RemoveException;

    /**
     * Removes through the handle's EJB object; the remove and active counters change only if that
     * remove returns normally.
     */
    public void remove(Handle handle) 
	    throws RemoveException, 
	    RemoteException
    {
	    EJBObject ejbObject = handle.getEJBObject();
	    ejbObject.remove();
	    m_stats.inc(AgoEjb2HomeStats.EJBOBJ_REMOVE);
	    m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_REMOVE);
	    m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_REMOVE);
	    m_stats.dec(AgoEjb2HomeStats.EJBOBJ_ACTIVE);
	    m_info.decJarStats(AgoEjb2JarStats.EJBOBJ_ACTIVE);
	    m_info.decContainerStats(AgoEjb2ContainerStats.EJBOBJ_ACTIVE);
    }

    public void setEJBMetaData(
			    EJBMetaData ejbMeta)
			    { 
	m_ejbMeta = ejbMeta;
    }

    /**
     * Little-endian encoding; -2 (0xFFFE) gives FE FF.
     */
    protected byte[] shortToBytes(short oid) {
	    byte[] bytes = new byte[2];
	    bytes [0] = (byte)(0xFF & (oid));
	    bytes [1] = (byte)(0xFF & (oid >> 8));
	    return bytes;
    }
}
