/*
 * Acts as the container-side home for entity beans: it creates, finds and removes entity instances
 * and hands out CORBA references whose object id is encoded from the primary key. Creation and
 * removal wrap the bean in an AgoEJBEntityBean helper. When a transaction is present, the helper
 * is registered in its context and the context is flushed at once; otherwise the helper's
 * beforeCompletion(true) runs directly. Finders flush the transaction cache and query the data
 * manager, then turn each returned row into a key, a registered helper where needed, and a
 * reference from exportEntityObject. initHomeSpecific sets up the POA, shared object
 * implementation, repository id and data manager that these paths use, and initialize reads the
 * bean settings they consult.
 */
package com.syrorio.srv.ejb;

import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiTransactionContext;
import com.syrorio.srv.api.AgoEjbHomeStats;
import com.syrorio.srv.api.AgoEjbJarStats;
import com.syrorio.srv.trans.AgTransactionManager;
import com.sun.ejb.portable.ObjrefEnumeration;

import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.CORBA.Tie;
import javax.rmi.PortableRemoteObject;
import javax.servlet.http.HttpSession;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class AgoEJBEntityHome extends AgoEJBHome {
    /**
     * Created in initHomeSpecific; supplies the primary key type, the queries behind every finder
     * and the PK where clauses.
     */
    protected AgoEJBEntityDataManager m_dataManager;

    /**
     * Bean class name read from the bean info in initialize; used in exception messages.
     */
    protected String m_beanClassName;

    /**
     * When false, finder rows are used to pre-populate helpers in a transaction even if the query
     * did not use the full bean dataset.
     */
    protected boolean m_lazyBean;

    protected boolean m_beanReentrant;

    /**
     * Chooses how exportEntityObject learns the key type, and makes findByExpression refuse to
     * run.
     */
    protected boolean m_beanManaged;

    /**
     * Set once the key type has been inferred from a bean-managed key, so the inference is
     * attempted only for the first key exported.
     */
    protected boolean m_keyTyped;

    /**
     * Repository id taken from the tie servant in initHomeSpecific and stamped on every reference
     * created from an object id.
     */
    protected String m_entityRepId;

    /**
     * One object implementation shared by all entities of this home: it is the tie's target and is
     * handed to every entity context.
     */
    protected AgoEJBEntityObject m_ejbObjectImpl;

    /**
     * A java.sql.Types code that picks how a key is encoded into an object id; -1 means not yet
     * known, and the first export caches the value.
     */
    protected int m_keyType = -1;

    /**
     * Finder return-type selectors, used as plain switch values: a singleton yields the first
     * reference, a collection an ArrayList, an enumeration an ObjrefEnumeration.
     */
    public final static int FIND_SINGLETON = 0x0001;

    public final static int FIND_COLLECTION = 0x0002;

    public final static int FIND_ENUMERATION = 0x0004;

    /**
     * State is filled in later by initialize and initHomeSpecific, not here.
     */
    protected AgoEJBEntityHome() throws RemoteException {
    }

    /**
     * Prepares the transaction for a call according to txType and records on the action what must
     * happen when it completes: resume, commit, or commit then resume. A txType outside 1 to 7
     * changes nothing.
     */
    protected void checkTransactionBegin(AgoEJBCompletionAction action, int txType)
            throws TransactionRequiredException, RemoteException {
        try {
            TransactionManager tm = AgTransactionManager.getTransactionManager();
            Transaction currTrans = tm.getTransaction();
            AgiTransactionContext tctx = null;

            switch (txType) {
                // Runs without a transaction: any current one is recorded for resumption on the
                // action before being suspended from the thread.
                case 1:
                {
                    if (currTrans != null) {
                        action.setTxAction(AgoEJBCompletionAction.TX_RESUME, currTrans);

                        tm.suspend();
                    }
                }
                    break;
                // Joins the caller's transaction if there is one; otherwise runs without any.
                case 2:
                {
                    if (currTrans != null) {
                        action.pushContainerTransactionContext(currTrans, m_container);
                    }
                }
                    break;
                // Joins the caller's transaction, or starts a new one that the action commits when
                // the call completes.
                case 3:
                {
                    if (currTrans == null) {
                        // No transaction, need to create a new one.
                        tm.begin();

                        Transaction newTrans = tm.getTransaction();
                        // The container context is created for the new transaction first, so the
                        // lookup that follows finds it and can flag it as container-started.
                        super.m_container.createTransactionContext(newTrans);

                        action.setTxAction(AgoEJBCompletionAction.TX_COMMIT);

                        tctx = m_container.getTransactionContext(newTrans);
                        tctx.setContainerTransactionContext(true);
                    } else { // Enlist change in transaction (persist lazy beans).
                        action.pushContainerTransactionContext(currTrans, m_container);
                    }
                }
                    break;
                // Always runs in a fresh transaction that the action commits; a caller's
                // transaction is suspended and marked for resumption after that commit.
                case 4:
                {
                    if (currTrans != null) {
                        action.setTxAction(AgoEJBCompletionAction.TX_COMMIT_RESUME, currTrans);

                        tm.suspend();
                    } else {
                        action.setTxAction(AgoEJBCompletionAction.TX_COMMIT);
                    }

                    // Start a new transaction, commit the changes immediatly.
                    tm.begin();

                    Transaction newTrans = tm.getTransaction();
                    super.m_container.createTransactionContext(newTrans);

                    tctx = m_container.getTransactionContext(newTrans);
                    tctx.setContainerTransactionContext(true);
                }
                    break;
                // The caller must already have a transaction; with debugging on, a stack trace is
                // printed before TransactionRequiredException is thrown.
                case 5:
                {
                    if (currTrans == null) {
                        if (m_container.debugLevel() > 0) {
                            System.out.println("AgoEJBSessionObject: transaction is mandatory and"
                                    + " we don't have one, show stack trace");
                            Thread.dumpStack();
                        }

                        throw new TransactionRequiredException();
                    }

                    action.pushContainerTransactionContext(currTrans, m_container);
                }
                    break;
                // Fails if a transaction is present and runs without one otherwise.
                case 6:
                {
                    if (currTrans != null)
                        throw new RemoteException(m_IC.getString(EJBRsrc.ERR_TX_NEVER_NOT_ALLOWED));
                }
                    break;

                // Rejected for every call, whatever the transaction state.
                case 7:
                {
                    throw new RemoteException(m_IC.getString(EJBRsrc.ERR_TX_BEAN_MANAGED_NOT_ALLOWED));
                }
            } // switch on (txType).
        } catch (SystemException x) {
            // Both checked failures from the transaction manager become the same RemoteException,
            // with the original kept as its cause.
            throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
        } catch (NotSupportedException x) {
            throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
        }
    }

    /**
     * In this class returns null for any row; export and findByHelper use its result as the key
     * for obtainBean and exportEntityObject.
     */
    public Object constructEntityBeanPK(AgiDataRow row) throws RemoteException {
        return null; // defined dynamically
    }

    /**
     * Gives the bean a new context bound to the shared object implementation and returns that
     * implementation, not a remote reference. Nothing is stored or registered in a transaction.
     */
    protected EJBObject create(EntityBean entityBean) throws RemoteException, CreateException {
        AgoEJBEntityContext ctxt = new AgoEJBEntityContext(m_container, this);

        try {
            entityBean.setEntityContext(ctxt);
        } // try...
        catch (Exception x) {
            throw handleCallbackExceptions(x);
        }

        ctxt.setEJBObject(m_ejbObjectImpl);

        return m_ejbObjectImpl;
    }

    /**
     * Instantiates the bean class through its no-argument constructor, without setting any
     * context; instantiation and access failures become a RemoteException naming the bean class.
     */
    protected EntityBean createBean(AgoEJBCompletionAction action) throws RemoteException {
        try {
            return ((EntityBean) m_beanClass.newInstance());
        } // try...
        catch (InstantiationException ex) {
            throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_INSTANTIATING_BEAN_CLASS,
                    m_beanClassName, null), ex);
        } // catch(InstantiationException).
        catch (IllegalAccessException ex) {
            throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_INSTANTIATING_BEAN_CLASS,
                    m_beanClassName, null), ex);
        } // catch(IllegalAccessException).
    }

    /**
     * Like createBean, but also sets the given context. Callback failures go through
     * handleCallbackExceptions, so the outer catches only see failures of newInstance.
     */
    protected EntityBean createFinderBean(AgoEJBEntityContext ctxt) throws RemoteException {
        try {
            EntityBean bean = ((EntityBean) m_beanClass.newInstance());
            try {
                bean.setEntityContext(ctxt);
                return bean;
            } // try...
            catch (Exception x) {
                throw handleCallbackExceptions(x);
            }
        } // try...
        catch (InstantiationException ex) {
            throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_INSTANTIATING_BEAN_CLASS,
                    m_beanClassName, null), ex);
        } // catch(InstantiationException).
        catch (IllegalAccessException ex) {
            throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_INSTANTIATING_BEAN_CLASS,
                    m_beanClassName, null), ex);
        } // catch(IllegalAccessException).
    }

    public AgiDataRow depopulateEntityBean(EntityBean entityBean, AgiDataRow originalRow)
            throws RemoteException {
        return null; // defined dynamically
    }

    public AgiDataRow depopulateEntityBeanPK(Object beanPK) throws RemoteException {
        return null; // defined dynamically
    }

    protected void doHomeCleanup(HttpSession sess) {
    }

    /**
     * Encodes the IEEE bit pattern in 8 little-endian bytes; 1.0 has bits 0x3FF0000000000000 and
     * so becomes 00 00 00 00 00 00 F0 3F.
     */
    protected byte[] doubleToBytes(double oid) {
        long l = Double.doubleToLongBits(oid);

        return (longToBytes(l));
    }

    /**
     * Returns the thread's current transaction, or null. It makes sure a container context exists
     * for it, so callers that get a non-null transaction can rely on getTransactionContext
     * returning a context.
     */
    protected Transaction electTransaction() throws RemoteException {
        TransactionManager tm = AgTransactionManager.getTransactionManager();

        try {
            // If transaction does not have container transaction context, then
            // elect a container transaction context for the thread.
            Transaction trans = tm.getTransaction();

            if (trans != null && m_container.getTransactionContext(trans) == null)
                m_container.createTransactionContext(trans);

            return (trans);
        } catch (Exception x) {
            throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
        }
    }

    /**
     * Stores a newly created bean under its generated primary key and returns a remote reference
     * to it. Without a transaction, the insert is done at once through beforeCompletion.
     */
    protected EJBObject export(EJBObject ejbObjectImpl, EntityBean entityBean)
            throws RemoteException, CreateException {
        Transaction trans = electTransaction();
        AgiTransactionContext tctx = m_container.getTransactionContext(trans);
        AgiDataRow pkRow = null;
        AgoEJBEntityBean beanHelper = null;

        // The duplicate check needs the key before the insert, so it is skipped when the key
        // contains an auto-increment column, and also when there is no transaction context to
        // search.
        if (tctx != null && !m_dataManager.checkAutoIncrementInPK()) {
            pkRow = extractEntityBeanPK(entityBean);

            Object pk = constructEntityBeanPK(pkRow);

            if (tctx != null) {
                beanHelper = (AgoEJBEntityBean) tctx.obtainBean(pk, this);
            }

            // A helper already present and not gone means the key is taken; a gone helper is
            // reused for the new bean.
            if (beanHelper != null && beanHelper.m_gone == false)
                throw new CreateException(m_IC.buildMessage(
                        EJBRsrc.ERR_BEAN_ALREADY_EXISTS, m_beanClassName, null));
        }

        // If a bean wasn't found, then create an instance of a wrapper.
        if (beanHelper == null)
            beanHelper = new AgoEJBEntityBean(this);

        // Resets the helper's flags so it is treated as a fresh, unpooled, live insert.
        beanHelper.m_bean = entityBean;
        beanHelper.m_new = true;
        beanHelper.m_pooled = false;
        beanHelper.m_gone = false;

        try {
            // Store new bean in transaction context.
            if (tctx != null) {
                // Each change in a transaction gets the next change number, which orders the
                // pending writes.
                beanHelper.m_changeNumber = tctx.getNextChangeNumber();

                tctx.registerNewBean(beanHelper);

                // Flushing right away performs the insert now rather than at commit; the flush
                // returns its failure instead of throwing it.
                RemoteException ex = tctx.flushTransactionCache(false);

                if (ex != null)
                    throw ex;
            } else {
                // With no transaction, change number 1 and beforeCompletion(true) write the bean
                // directly.
                beanHelper.m_changeNumber = 1;

                RemoteException ex = beanHelper.beforeCompletion(true);

                if (ex != null)
                    throw ex;
            }
        } // ...try
        catch (EJBException ex) {
            // The cause carried by the EJBException is unwrapped and rethrown as the
            // CreateException.
            throw (CreateException) ex.getCausedByException();
        }

        // Registration uses getKey only after the insert has run, rather than the key built before
        // it.
        if (tctx != null)
            tctx.registerBean(beanHelper, beanHelper.getKey(), this);

        // Make remote reference for local component.
        EJBObject ejbObject = exportEntityObject(beanHelper.getKey());

        // A new context, carrying the shared object implementation and the final key, replaces the
        // bean's context and is attached to the helper.
        AgoEJBEntityContext ctxt = new AgoEJBEntityContext(m_container, this);

        try {
            entityBean.setEntityContext(ctxt);
        } // try...
        catch (Exception x) {
            throw handleCallbackExceptions(x);
        }

        ctxt.setEJBObject(m_ejbObjectImpl);
        ctxt.setPrimaryKey(beanHelper.getKey());
        beanHelper.setEJBContext(ctxt);

        // Each create is counted at home, jar and container level, and the active count rises with
        // it; remove lowers the active count again.
        m_stats.inc(AgoEjbHomeStats.EJBOBJ_CREATE);
        m_jarStats.inc(AgoEjbJarStats.EJBOBJ_CREATE);
        m_containerStats.inc(AgoEjbJarStats.EJBOBJ_CREATE);

        m_stats.inc(AgoEjbHomeStats.EJBOBJ_ACTIVE);
        m_jarStats.inc(AgoEjbJarStats.EJBOBJ_ACTIVE);
        m_containerStats.inc(AgoEjbJarStats.EJBOBJ_ACTIVE);

        return (ejbObject);
    }

    // Export entity object using user defined primary key.
    //
    protected EJBObject export(EJBObject ejbObjectImpl, EntityBean entityBean, Object pk)
            throws RemoteException, CreateException {
        // Unlike the first overload, the key is given, so the duplicate check runs whenever a
        // transaction context exists and fails with DuplicateKeyException.
        Transaction trans = electTransaction();
        AgiTransactionContext tctx = m_container.getTransactionContext(trans);
        AgoEJBEntityBean beanHelper = null;

        if (tctx != null) {
            beanHelper = (AgoEJBEntityBean) tctx.obtainBean(pk, this);

            if (beanHelper != null && beanHelper.m_gone == false)
                throw new DuplicateKeyException(m_IC.buildMessage(
                        EJBRsrc.ERR_BEAN_ALREADY_EXISTS, m_beanClassName, null));
        }

        // If a bean wasn't found, then create an instance of a wrapper.
        if (beanHelper == null) {
            beanHelper = new AgoEJBEntityBean(this);
        }

        beanHelper.m_bean = entityBean;
        beanHelper.m_new = true;
        beanHelper.m_pooled = false;
        beanHelper.m_gone = false;
        beanHelper.m_key = pk;

        // The bean's previous context is unset before the new one is set. The context is attached
        // here, before the store, so the helper already has it when the insert runs.
        AgoEJBEntityContext ctxt = new AgoEJBEntityContext(m_container, this);
        try {
            entityBean.unsetEntityContext();
            entityBean.setEntityContext(ctxt);
        } catch (Exception x) {
            throw handleCallbackExceptions(x);
        }

        ctxt.setEJBObject(m_ejbObjectImpl);
        ctxt.setPrimaryKey(pk);
        beanHelper.setEJBContext(ctxt);

        try {
            // Store new bean in transaction context.
            if (tctx != null) {
                // Change numbering, immediate flush and the no-transaction path match the other
                // export overload.
                beanHelper.m_changeNumber = tctx.getNextChangeNumber();

                tctx.registerNewBean(beanHelper);

                RemoteException ex = tctx.flushTransactionCache(false);

                if (ex != null)
                    throw ex;
            } else {
                beanHelper.m_changeNumber = 1;

                RemoteException ex = beanHelper.beforeCompletion(true);

                if (ex != null)
                    throw ex;
            }
        } // ...try
        catch (EJBException ex) {
            throw (CreateException) ex.getCausedByException();
        }

        if (tctx != null)
            tctx.registerBean(beanHelper, pk, this);

        // Make remote reference for local component.
        EJBObject ejbObject = exportEntityObject(pk);

        m_stats.inc(AgoEjbHomeStats.EJBOBJ_CREATE);
        m_jarStats.inc(AgoEjbJarStats.EJBOBJ_CREATE);
        m_containerStats.inc(AgoEjbJarStats.EJBOBJ_CREATE);

        m_stats.inc(AgoEjbHomeStats.EJBOBJ_ACTIVE);
        m_jarStats.inc(AgoEjbJarStats.EJBOBJ_ACTIVE);
        m_containerStats.inc(AgoEjbJarStats.EJBOBJ_ACTIVE);

        return (ejbObject);
    }

    /**
     * Turns a key into a reference on the bean POA. The encoded key is the object id, so equal
     * keys always yield the same id on the default servant.
     */
    protected EJBObject exportEntityObject(Object key) throws RemoteException {
        EJBObject ejbObject = null;
        Object obj = key;

        // For container-managed beans the type comes from the data manager once, and only the
        // first column of the key row is encoded. For a PK of 42 in an INTEGER column, the object
        // id is 2A 00 00 00.
        if (m_beanManaged == false) {
            // Container managed: the key type comes from the data manager and
            // the first primary key column is used as the object id source.
            if (m_keyType == -1)
                m_keyType = m_dataManager.getPKType();

            AgiDataRow row = this.depopulateEntityBeanPK(key);
            obj = row.getData(0);
        } else {
            // For bean-managed keys the type is guessed from the class of the first key exported.
            // Any other class leaves m_keyType at -1, so every later key goes to the serialization
            // branch.
            if (m_keyType == -1 && m_beanManaged == true && m_keyTyped == false) {
                m_keyTyped = true;

                if (key instanceof Byte)
                    m_keyType = Types.TINYINT;
                else if (key instanceof Short)
                    m_keyType = Types.SMALLINT;
                else if (key instanceof Integer)
                    m_keyType = Types.INTEGER;
                else if (key instanceof Float)
                    m_keyType = Types.FLOAT;
                else if (key instanceof Double)
                    m_keyType = Types.DOUBLE;
                else if (key instanceof String)
                    m_keyType = Types.VARCHAR;
                else if (key instanceof Time)
                    m_keyType = Types.TIME;
                else if (key instanceof Date)
                    m_keyType = Types.DATE;
                else if (key instanceof Timestamp)
                    m_keyType = Types.TIMESTAMP;
            }
        }

        byte[] oid = null;

        try {
            switch (m_keyType) {
                case Types.TINYINT:
                    oid = new byte[1];
                    oid[0] = ((Byte) obj).byteValue();
                    break;
                case Types.SMALLINT:
                    oid = shortToBytes(((Short) obj).shortValue());
                    break;
                case Types.INTEGER:
                    oid = intToBytes(((Integer) obj).intValue());
                    break;
                case Types.REAL:
                case Types.FLOAT:
                    oid = floatToBytes(((Float) obj).floatValue());
                    break;
                case Types.DOUBLE:
                    oid = doubleToBytes(((Double) obj).doubleValue());
                    break;
                // Strings use the platform default charset; a null value becomes an empty object
                // id.
                case Types.CHAR:
                case Types.VARCHAR:
                    String strObj = (String) obj;
                    if (strObj == null)
                        strObj = "";
                    oid = strObj.getBytes();
                    break;

                // Date and time keys are encoded as the bytes of their toString text.
                case Types.DATE:
                    String dt = ((Date) obj).toString();
                    oid = dt.getBytes();
                    break;
                case Types.TIME:
                    String t = ((Time) obj).toString();
                    oid = t.getBytes();
                    break;
                case Types.TIMESTAMP:
                    String ts = ((Timestamp) obj).toString();
                    oid = ts.getBytes();
                    break;

                // For unrecognised types the whole key object, not just its first column, is
                // Java-serialized; the result includes the stream header.
                default: {
                    ByteBufferOutputStream out = new ByteBufferOutputStream();
                    ObjectOutputStream bout = new ObjectOutputStream(out);
                    bout.writeObject(key);
                    oid = out.toByteArray();
                    out.close();

                    break;
                }

            }

            ejbObject = (EJBObject) m_beanPOA.create_reference_with_id(oid, m_entityRepId);
        } // try...
        catch (Exception ex) {
            ex.printStackTrace();
            throw new RemoteException(ex.getMessage());
        }

        return (ejbObject);
    }

    /**
     * In this class returns null for any bean; export passes its result to constructEntityBeanPK.
     */
    public AgiDataRow extractEntityBeanPK(EntityBean entityBean) throws RemoteException {
        return null; // defined dynamically
    }

    /**
     * Runs a where/order-by query against the full-row EJBBeanDataset and shapes the result
     * according to returnType. An unknown returnType is rejected only after the query has run.
     */
    public Object findByExpression(String whereClause, String orderByClause, int returnType,
            boolean distinct, int maxClientRows) throws RemoteException, FinderException {
        // A findByExpression using the dynamically generated select helpers can't be
        // used for bean managed entity beans.
        if (m_beanManaged)
            throw new RemoteException(m_IC.getString(EJBRsrc.ERR_CANNOT_USE_EXPRESSION_FINDER));

        EJBObject[] ejbObjects = findByHelper("EJBBeanDataset", whereClause, orderByClause,
                returnType, distinct, maxClientRows);

        Object retObj = null;

        switch (returnType) {
            case FIND_SINGLETON:
                // findByHelper has already thrown unless exactly one row matched, so index 0
                // exists here.
                retObj = ejbObjects[0];
                break;
            case FIND_COLLECTION:
                // With no matches findByHelper returns null, and the collection and enumeration
                // builders turn that into an empty result.
                retObj = makeEntityCollection(ejbObjects);
                break;
            case FIND_ENUMERATION:
                retObj = makeEntityEnumeration(ejbObjects);
                break;

            default:
                throw new RemoteException(m_IC.getString(EJBRsrc.ERR_FINDER_RETURN_TYPE_WRONG));
        }

        // The finder counters are raised only after a result has been built successfully.
        m_stats.inc(AgoEjbHomeStats.EJBOBJ_FINDER);
        m_jarStats.inc(AgoEjbJarStats.EJBOBJ_FINDER);
        m_containerStats.inc(AgoEjbJarStats.EJBOBJ_FINDER);

        return (retObj);
    }

    /**
     * Shared finder path: it flushes pending changes, queries the data manager, checks the row
     * count for singletons and exports one reference per row. For non-singleton finders with no
     * rows it returns null.
     */
    private EJBObject[] findByHelper(String datasetName, String whereClause, String orderByClause,
            int returnType, boolean distinct, int maxClientRows) throws RemoteException,
            FinderException {
        Transaction trans = electTransaction();
        AgiTransactionContext tctx = m_container.getTransactionContext(trans);
        EJBObject[] ejbObjects = null;

        try {
            if (tctx != null) {
                // Pending inserts and deletes of this transaction are written first so the query
                // sees them.
                RemoteException ex = tctx.flushTransactionCache(false);

                if (ex != null)
                    throw ex;
            }
        } // ...try
        catch (EJBException ex) {
            // Exceptions wrapped in an EJBException during the flush are unwrapped and rethrown as
            // ObjectNotFoundException; a duplicate key surfaces as a RemoteException.
            throw (ObjectNotFoundException) ex.getCausedByException();
        } catch (DuplicateKeyException ex) {
            throw new RemoteException(ex.getMessage());
        }

        Object obj = null;
        try {
            obj = m_dataManager.findByQuery(datasetName, whereClause, orderByClause, distinct,
                    maxClientRows);
            // The data manager returns either an ArrayList of rows or an exception object;
            // anything that is not a list is thrown.
            if (obj instanceof ArrayList == false)
                throw (RemoteException) obj;
        } // ...try
        catch (EJBException ex) {
            throw (FinderException) ex.getCausedByException();
        }
        ArrayList keys = (ArrayList) obj;

        int size = keys.size();
        // A singleton finder needs exactly one row: more than one gives FinderException, none
        // gives ObjectNotFoundException.
        if (returnType == AgoEJBEntityHome.FIND_SINGLETON && size > 1) {
            throw new FinderException(m_IC.buildMessage(EJBRsrc.ERR_TOO_MANY_FINDBYQUERY_BEANS,
                    m_beanClassName, null));
        } else if (returnType == AgoEJBEntityHome.FIND_SINGLETON && size == 0) {
            throw new ObjectNotFoundException(m_IC.buildMessage(EJBRsrc.ERR_BEAN_DOES_NOT_EXIST,
                    m_beanClassName, null));
        } else if (size == 0) {
            return (ejbObjects);
        }

        // Initialize the bean directly on the server side to prevent extra load
        // calls (for the find) that will occur if loading is deferred (find only
        // reurns list of pks and then runs ejbLoad to initialize the entity bean
        // fields on each entity). However, only if the find returned the full set
        // of entity fields, or the bean is not "lazy" and we have a transaction.
        ejbObjects = new EJBObject[size];

        for (int i = 0; i < size; i++) {
            AgiDataRow row = (AgiDataRow) keys.get(i);
            AgiDataRow entityRow = null;

            // Rows hold full entity data when they come from the bean dataset, or when the bean is
            // not lazy and a transaction exists. In that case the PK row is derived from them;
            // otherwise the row is already a PK row and entityRow stays null.
            if (datasetName.equals("EJBBeanDataset")
                    || (m_lazyBean == false && trans != null)) {
                entityRow = row;
                row = m_dataManager.generatePKRow(entityRow);
            }

            Object pk = constructEntityBeanPK(row);

            AgoEJBEntityBean beanHelper = null;

            if (tctx != null)
                beanHelper = (AgoEJBEntityBean) tctx.obtainBean(pk, this);

            // Only keys unknown to the transaction get a helper pre-filled from the row. Helpers
            // already registered keep their in-transaction state, so the row does not overwrite
            // pending changes.
            if (tctx != null && beanHelper == null
                    && (datasetName.equals("EJBBeanDataset") || m_lazyBean == false)) {
                beanHelper = new AgoEJBEntityBean(this);
                beanHelper.setEntityRow(entityRow);
                beanHelper.m_key = pk;

                tctx.registerBean(beanHelper, pk, this);
            }

            // Make remote reference for local component.
            ejbObjects[i] = exportEntityObject(pk);
        }

        return (ejbObjects);
    }

    /**
     * Answers from the transaction cache when the key is there, without a query. A gone entry
     * reports the bean missing; otherwise a single-row PK query runs.
     */
    protected EJBObject findByPrimaryKey(Object pKey) throws RemoteException, FinderException {
        Transaction trans = electTransaction();
        AgiTransactionContext tctx = m_container.getTransactionContext(trans);
        AgoEJBEntityBean beanHelper = null;

        if (tctx != null)
            beanHelper = (AgoEJBEntityBean) tctx.obtainBean(pKey, this);

        if (beanHelper != null) {
            if (beanHelper.m_gone == true)
                throw new ObjectNotFoundException(m_IC.buildMessage(EJBRsrc.ERR_BEAN_DOES_NOT_EXIST, m_beanClassName, null));

            return (exportEntityObject(pKey));
        }

        // defined dynamically
        AgiDataRow pkRow = depopulateEntityBeanPK(pKey);
        // The PK values are turned into a where clause and run as a singleton query on the PK
        // dataset, so zero or several matches end in the singleton errors of findByHelper.
        String whereClause = m_dataManager.buildWhereClauseForPK(pkRow);
        EJBObject[] ejbObjects = findByHelper("EJBPKeyDataset", whereClause, null,
                FIND_SINGLETON, false, 0);

        m_stats.inc(AgoEjbHomeStats.EJBOBJ_FINDER);
        m_jarStats.inc(AgoEjbJarStats.EJBOBJ_FINDER);
        m_containerStats.inc(AgoEjbJarStats.EJBOBJ_FINDER);

        return (ejbObjects[0]);
    }

    /**
     * Custom finder on a named dataset: parameters are substituted into the expression and the
     * rows are shaped by returnType like findByExpression. Ordering, distinct and the row limit
     * are not applied.
     */
    protected Object findByQuery(String datasetName, String expression, Object[] params,
            int returnType) throws RemoteException, FinderException {
        // If a dataset other than the one used for primary keys is not provided, then we could
        // still re-direct it to the EJBBeanDataset if not lazy.
        // However, if this is the case, then the current implementation ignores the
        // entity beans current values, and gets its values directly from the database. This
        // is not consistent.
        if (datasetName.equals("EJBPKeyDataset")) {
            throw new RemoteException(m_IC.getString(EJBRsrc.ERR_MUST_USE_FINDBYPK));
        }
        // A null or empty expression is passed through unchanged; otherwise translateBufferEx
        // fills in params.
        if (expression != null && expression.equals("") == false) {
            AgoEditBuffer eb = new AgoEditBuffer(expression);
            eb.translateBufferEx(params);
            expression = eb.toString();
        }

        // We could avoid a lot of processing and provide the feature to
        // return a LocalObject directly, as opposed to the list approach used below.
        EJBObject[] ejbObjects = findByHelper(datasetName, expression, null, returnType, false, 0);

        Object retObj = null;

        switch (returnType) {
            case FIND_SINGLETON:
                retObj = ejbObjects[0];
                break;
            case FIND_COLLECTION:
                retObj = makeEntityCollection(ejbObjects);
                break;
            case FIND_ENUMERATION:
                retObj = makeEntityEnumeration(ejbObjects);
                break;

            default:
                throw new RemoteException(m_IC.getString(EJBRsrc.ERR_FINDER_RETURN_TYPE_WRONG));
        }

        m_stats.inc(AgoEjbHomeStats.EJBOBJ_FINDER);
        m_jarStats.inc(AgoEjbJarStats.EJBOBJ_FINDER);
        m_containerStats.inc(AgoEjbJarStats.EJBOBJ_FINDER);

        return (retObj);
    }

    /**
     * Detaches the shared object implementation from the context, if one is given, and then unsets
     * the bean's context; callback failures go through handleCallbackExceptions.
     */
    protected void finderCleanup(EntityBean bean, AgoEJBEntityContext ctxt)
            throws RemoteException {
        try {
            if (ctxt != null) {
                ctxt.setEJBObject(null);
            }
            bean.unsetEntityContext();
        } // try...
        catch (Exception x) {
            throw handleCallbackExceptions(x);
        }
    }

    /**
     * Encodes the IEEE bit pattern in 4 little-endian bytes; 1.0f has bits 0x3F800000 and becomes
     * 00 00 80 3F.
     */
    protected byte[] floatToBytes(float oid) {
        int i = Float.floatToIntBits(oid);

        return (intToBytes(i));
    }

    protected AgiDataRow getDataRowTemplate(String datasetName) throws RemoteException {
        return (m_dataManager.getDataRowTemplate(datasetName));
    }

    /**
     * Returns null when the bean info has no JNDI name for the reference. Otherwise it looks up
     * the name under the COS/ prefix and narrows it to the given home class; lookup failures
     * propagate.
     */
    protected Object getForeignBeanHome(String refBeanName, Class localHomeClass)
            throws RemoteException, NamingException {
        AgoEJBBeanInfo info = getInfo();
        // First get the foreign beans JNDI name by retrieving it from beans info;
        String beanJNDI = info.getForeignBeanJNDIName(refBeanName);

        if (beanJNDI == null)
            return (null);

        // Now establish JDNI context and lookup the bean.
        InitialContext ctx = null;

        try {
            ctx = new InitialContext();
            Object foreignHomeObj = ctx.lookup("COS/" + beanJNDI);

            return (PortableRemoteObject.narrow(foreignHomeObj, localHomeClass));
        } // try
        finally {
            // The naming context is closed on every exit; a failure while closing is swallowed so
            // it cannot hide the lookup's result.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException x) {
                    // ignore at the moment.
                }
            }
        } // finally
    }

    /**
     * Builds the POA that serves every entity reference: user-assigned ids, a default servant,
     * multiple ids per servant and no retention. The OTS policy is always included; the security
     * policy is added only when the container supplies one.
     */
    protected void initHomeSpecific() throws RemoteException {
        try {
            // Policies supplied by the container for the entity object tie's poa.
            org.omg.CORBA.Policy securityPolicy = (org.omg.CORBA.Policy) m_container
                    .getSecurityPolicy(m_info);
            org.omg.CORBA.Policy implicitPolicy = ((AgoEJBContainer) m_container).getOTSPolicy();

            // Create a new poa for the entity object tie.
            if (securityPolicy == null) {
                org.omg.CORBA.Policy[] policies = { m_homePOA.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                        m_homePOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT),
                        m_homePOA.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID),
                        m_homePOA.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
                        implicitPolicy };

                m_beanPOA = m_homePOA.create_POA(m_beanPOAName, m_homePOA.the_POAManager(), policies);
            } else {
                org.omg.CORBA.Policy[] policies = { m_homePOA.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                        m_homePOA.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT),
                        m_homePOA.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID),
                        m_homePOA.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN),
                        implicitPolicy, securityPolicy };

                m_beanPOA = m_homePOA.create_POA(m_beanPOAName, m_homePOA.the_POAManager(), policies);
            }

            // Bind an entity object tie so that we can export entity beans as remote
            // objects over the orb. With user assigned ids and a default servant,
            // two equivalent CORBA entity object references have the same object id.

            Tie tie = (Tie) m_objectPOATieClass.newInstance();

            // A single tie serves all entities, targeting the shared object implementation; the
            // object id alone tells which entity a request is for.
            m_ejbObjectImpl = (AgoEJBEntityObject) AgoEJBObject.createAgoEJBObject(m_objectClass,
                    m_container, this, m_info);

            tie.setTarget(m_ejbObjectImpl);

            Servant entityServant = (Servant) tie;
            m_beanPOA.set_servant(entityServant);

            // If a servant is bound to the poa, then the repository id is made available
            // so we can encode the reference and export it to other processes.
            m_entityRepId = entityServant._all_interfaces(null, null)[0];

            // The data manager is created last, after the POA and servant are in place.
            m_dataManager = new AgoEJBEntityDataManager(m_container, m_info, this);
        } // try...
        catch (Exception e) {
            e.printStackTrace();
            throw new RemoteException(e.getMessage());
        }
    }

    public void initialize(AgiEJBContainer container, Principal[] ids, String[] envRoles,
            MetaData ejbInfo, ClassLoader loader) throws RemoteException {
        // The superclass runs first; the settings below are then read from m_info.
        super.initialize(container, ids, envRoles, ejbInfo, loader);

        m_beanClassName = m_info.getBeanClassName();
        m_lazyBean = m_info.isBeanLazy();
        m_beanReentrant = m_info.isBeanReentrant();
        m_beanManaged = m_info.isBeanManagedPersistence();
    }

    /**
     * Little-endian, low byte first; 0x12345678 becomes 78 56 34 12, and -1 becomes FF FF FF FF.
     */
    protected byte[] intToBytes(int oid) {
        byte[] bytes = new byte[4];

        bytes[0] = (byte) (oid & 0xFF);
        bytes[1] = (byte) (oid >> 8 & 0xFF);
        bytes[2] = (byte) (oid >> 16 & 0xFF);
        bytes[3] = (byte) (oid >> 24 & 0xFF);

        return (bytes);
    }

    /**
     * Same little-endian order over 8 bytes; masking each shifted value with 0xFF discards sign
     * extension from the arithmetic shift.
     */
    protected byte[] longToBytes(long oid) {
        byte[] bytes = new byte[8];

        bytes[0] = (byte) (oid & 0xFF);
        bytes[1] = (byte) (oid >> 8 & 0xFF);
        bytes[2] = (byte) (oid >> 16 & 0xFF);
        bytes[3] = (byte) (oid >> 24 & 0xFF);
        bytes[4] = (byte) (oid >> 32 & 0xFF);
        bytes[5] = (byte) (oid >> 40 & 0xFF);
        bytes[6] = (byte) (oid >> 48 & 0xFF);
        bytes[7] = (byte) (oid >> 56 & 0xFF);

        return (bytes);
    }

    /**
     * Keeps the array's order; a null array, as findByHelper returns for no rows, yields an empty
     * list.
     */
    private Collection makeEntityCollection(EJBObject[] ejbObjects) {
        if (ejbObjects == null)
            return (new ArrayList());

        ArrayList coll = new ArrayList(ejbObjects.length);

        for (int i = 0; i < ejbObjects.length; i++) {
            coll.add(ejbObjects[i]);
        }

        return (coll);
    }

    /**
     * Always returns an enumeration, empty when the array is null.
     */
    private Enumeration makeEntityEnumeration(EJBObject[] ejbObjects) {
        ObjrefEnumeration ore = new ObjrefEnumeration();

        if (ejbObjects != null) {
            for (int i = 0; i < ejbObjects.length; i++) {
                ore.add(ejbObjects[i]);
            }

            return (ore);
        }

        return (ore);
    }

    /**
     * A fresh context with no object implementation or key attached.
     */
    protected AgoEJBEntityContext newEJBContext() {
        return (new AgoEJBEntityContext(m_container, this));
    }

    // Populate an entity bean with a generic AgiDataRow.
    //
    public void populateEntityBean(EntityBean entityBean, AgiDataRow row) throws RemoteException {
        // defined dynamically
    }

    /**
     * Marks the bean for deletion and carries it out at once, by flushing the transaction context
     * or, without one, through beforeCompletion(true).
     */
    public void remove(Object primaryKey) throws RemoteException, RemoveException {
        try {
            Transaction trans = electTransaction();
            AgoEJBEntityBean beanHelper = null;

            if (trans != null) {
                AgiTransactionContext tctx = m_container.getTransactionContext(trans);

                // electTransaction has made sure a context exists for a non-null transaction, so
                // tctx is not null here.
                beanHelper = (AgoEJBEntityBean) tctx.obtainBean(primaryKey, this);

                // A helper found in the transaction is validated before it is marked deleted.
                if (beanHelper != null)
                    beanHelper.checkIfValid();
            }

            // If a bean wasn't found, then create an instance of a wrapper.
            if (beanHelper == null) {
                beanHelper = new AgoEJBEntityBean(this);
                beanHelper.m_key = primaryKey;
            }

            // Mark the bean for deletion. The actual delete will occur during
            // bean post commit processing, or if the transaction context is
            // flushed.
            beanHelper.m_deleted = true;

            // The context is looked up again; it is null when there is no transaction, which
            // selects the direct delete.
            AgiTransactionContext tctx = m_container.getTransactionContext(trans);

            // Store deleted bean in transaction context if available.
            if (tctx != null) {
                beanHelper.m_changeNumber = tctx.getNextChangeNumber();

                tctx.registerBean(beanHelper, beanHelper.getKey(), this);

                RemoteException ex = tctx.flushTransactionCache(false);

                if (ex != null)
                    throw ex;
            } else {
                beanHelper.m_changeNumber = 1;

                RemoteException ex = beanHelper.beforeCompletion(true);

                if (ex != null)
                    throw ex;
            }
        } // ...try
        catch (EJBException ex) {
            // An EJBException's cause is rethrown as the RemoveException, and a duplicate key
            // becomes a RemoteException.
            throw (RemoveException) ex.getCausedByException();
        } catch (DuplicateKeyException ex) {
            throw new RemoteException(ex.getMessage());
        }

        // Each removal is counted at the three levels and lowers the active count that export
        // raised.
        m_stats.inc(AgoEjbHomeStats.EJBOBJ_REMOVE);
        m_jarStats.inc(AgoEjbJarStats.EJBOBJ_REMOVE);
        m_containerStats.inc(AgoEjbJarStats.EJBOBJ_REMOVE);

        m_stats.dec(AgoEjbHomeStats.EJBOBJ_ACTIVE);
        m_jarStats.dec(AgoEjbJarStats.EJBOBJ_ACTIVE);
        m_containerStats.dec(AgoEjbJarStats.EJBOBJ_ACTIVE);
    }

    /**
     * Removal by handle is left entirely to the superclass.
     */
    public void remove(Handle handle) throws RemoteException, RemoveException {
        super.remove(handle);
    }

    /**
     * Reads the full entity row for a key straight from the data manager. The transaction cache is
     * neither consulted nor flushed first, and exactly one row must match.
     */
    protected AgiDataRow selectByPrimaryKey(Object pKey) throws RemoteException, FinderException {
        // defined dynamically
        AgiDataRow pkRow = depopulateEntityBeanPK(pKey);
        String whereClause = m_dataManager.buildWhereClauseForPK(pkRow);

        Object obj = null;

        try {
            obj = m_dataManager.findByQuery("EJBBeanDataset", whereClause, null, false, 0);
            if (obj instanceof ArrayList == false)
                throw (RemoteException) obj;
        } // ...try
        catch (EJBException ex) {
            throw (FinderException) ex.getCausedByException();
        }
        ArrayList rows = (ArrayList) obj;

        int size = rows.size();

        if (size == 0) {
            throw new ObjectNotFoundException(m_IC.buildMessage(EJBRsrc.ERR_BEAN_DOES_NOT_EXIST, m_beanClassName, null));
        }

        if (size > 1) {
            throw new FinderException(m_IC.buildMessage(EJBRsrc.ERR_TOO_MANY_BEANS, m_beanClassName, null));
        }

        return ((AgiDataRow) rows.get(0));
    }

    /**
     * Little-endian; 0x0102 becomes 02 01.
     */
    protected byte[] shortToBytes(short oid) {
        byte[] bytes = new byte[2];

        bytes[0] = (byte) (oid & 0xFF);
        bytes[1] = (byte) (oid >> 8 & 0xFF);

        return (bytes);
    }

    /**
     * Turns keys into references: each element of an Enumeration or Collection is exported in
     * order into an ObjrefEnumeration or an ArrayList, and any other object is exported as a
     * single key.
     */
    protected Object wrapBean(Object obj) throws RemoteException {
        Object retObj = null;

        // Electing the transaction makes sure a container context exists before the keys are
        // exported.
        Transaction trans = electTransaction();
        m_container.getTransactionContext(trans);

        if (obj instanceof Enumeration == true) {
            Enumeration e = (Enumeration) obj;
            ObjrefEnumeration ore = new ObjrefEnumeration();

            while (e.hasMoreElements()) {
                Object pk = e.nextElement();
                ore.add(exportEntityObject(pk));
            }
            retObj = ore;
        } else if (obj instanceof Collection == true) {
            Collection c = (Collection) obj;
            int size = c.size();
            ArrayList list = new ArrayList(size);

            Iterator itr = c.iterator();
            // The loop runs size() times against the iterator, so the collection must not change
            // while it is being wrapped.
            for (int i = 0; i < size; i++) {
                Object pk = itr.next();
                list.add(exportEntityObject(pk));
            }
            retObj = list;
        } else
            retObj = exportEntityObject(obj);

        return (retObj);
    }
}
