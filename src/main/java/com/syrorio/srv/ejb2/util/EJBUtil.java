/*
 * Static helpers that look up message text by ID through the shared resource manager m_IC and
 * throw the matching exception, plus two filters that remap EJB exceptions. m_IC is read by every
 * message-building method, so all of them depend on EJB2Rsrc.getIC() having succeeded when the
 * class loaded. filterEJBExceptions keeps callers on the local EJB exception types, while
 * filterRemoteExceptions turns local container exceptions into CORBA system exceptions or a
 * RemoteException. Every helper that takes a cause Exception traces it through AgoEJB2Debug before
 * throwing.
 */
package com.syrorio.srv.ejb2.util;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.AccessLocalException;
import javax.ejb.EJBException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;

public final class EJBUtil
{
    /**
     * Assigned once during class initialization and shared by all callers; it is public and
     * non-final, so reassigning it changes message lookup everywhere.
     */
    public static AgoRsrcMgr m_IC = EJB2Rsrc.getIC();

    public static String buildMessage(int msgID, String messageVar1, String messageVar2)
    {
        return m_IC.buildMessage(msgID, messageVar1, messageVar2);
    }

    public static EJBException filterEJBExceptions(EJBException thrown)
    {
        // NoSuchEntityException is rebuilt as NoSuchObjectLocalException carrying only the
        // message, dropping its cause. Otherwise a nested EJBException cause is returned in place
        // of its wrapper, unwrapping one level only, and any other exception comes back unchanged.
        Exception caused = thrown.getCausedByException();
        if (thrown instanceof NoSuchEntityException)
        {
            return new NoSuchObjectLocalException(thrown.getMessage());
        }
        return (caused instanceof EJBException) ? (EJBException) caused : thrown;
    }

    /**
     * For the four mapped local types this throws an unchecked CORBA exception with minor code
     * 9998 and COMPLETED_MAYBE instead of returning, so a RemoteException is returned only by the
     * fallback branch.
     */
    public static RemoteException filterRemoteExceptions(EJBException thrown)
    {
        AgoEJB2Debug.traceException (thrown);
        if (thrown instanceof TransactionRequiredLocalException)
        {
            throw new TRANSACTION_REQUIRED (9998, CompletionStatus.COMPLETED_MAYBE);
        }
        else if (thrown instanceof TransactionRolledbackLocalException)
        {
            // Only the rollback mapping carries the stack trace text as its message.
            throw new TRANSACTION_ROLLEDBACK (AgoEJB2Debug.getStackTrace (thrown), 9998, CompletionStatus.COMPLETED_MAYBE);
        }
        else if ((thrown instanceof NoSuchObjectLocalException) || (thrown instanceof NoSuchEntityException))
        {
            // Reached for both NoSuchObjectLocalException and NoSuchEntityException.
            throw new OBJECT_NOT_EXIST (9998, CompletionStatus.COMPLETED_MAYBE);
        }
        else if (thrown instanceof AccessLocalException)
        {
            throw new NO_PERMISSION (9998, CompletionStatus.COMPLETED_MAYBE);
        }
        else
        {
            Exception caused = thrown.getCausedByException ();
            // A RemoteException cause is returned as is; any other cause, including null, is
            // wrapped with the stack trace text as message.
            return (caused instanceof RemoteException) ? (RemoteException) caused : new RemoteException (AgoEJB2Debug.getStackTrace (thrown), caused);
        }
    }

    public static String getString(int msgID)
    {
        return m_IC.getString(msgID);
    }

    /**
     * Never returns normally, but being void, callers still need their own return or throw after
     * the call to satisfy the compiler.
     */
    public static void throwAccessException(int msgID, Exception e)
    {
        AgoEJB2Debug.traceException (e);
        throw new AccessLocalException (m_IC.getString (msgID), e);
    }

    public static void throwEJBException(int msgID)
    {
        throw new EJBException(m_IC.getString(msgID));
    }

    public static void throwEJBException(int msgID, Exception e)
    {
        // Routes through the String overload so the cause gets traced.
        EJBUtil.throwEJBException(m_IC.getString(msgID), e);
    }

    public static void throwEJBException(int msgID, String messageVar1)
    {
        // Passes null as the second substitution value.
        throwEJBException (msgID, messageVar1, null);
    }

    public static void throwEJBException(int msgID, String messageVar1, String messageVar2)
    {
        throw new EJBException(buildMessage(msgID, messageVar1, messageVar2));
    }

    public static void throwEJBException(int msgID, String messageVar1, String messageVar2, Exception e)
    {
        EJBUtil.throwEJBException(buildMessage(msgID, messageVar1, messageVar2), e);
    }

    public static void throwEJBException(Exception e)
    {
        AgoEJB2Debug.traceException (e);
        throw new EJBException(e);
    }

    public static void throwEJBException(String msg, Exception e)
    {
        AgoEJB2Debug.traceException (e);
        throw new EJBException(msg, e);
    }

    public static void throwIllegalStateException(int msgID)
    {
        throw new IllegalStateException(m_IC.getString(msgID));
    }

    public static void throwIllegalStateException(int msgID, String messageVar1, String messageVar2)
    {
        throw new IllegalStateException(buildMessage(msgID, messageVar1, messageVar2));
    }

    public static void throwRuntimeException(int msgID)
    {
        throw new RuntimeException(m_IC.getString(msgID));
    }

    public static void throwRuntimeException(int msgID, String messageVar1)
    {
        // Concatenates messageVar1 directly after the looked-up text with no separator; a null
        // messageVar1 appends the text null.
        throw new RuntimeException(m_IC.getString(msgID) + messageVar1);
    }

    /**
     * The only helper throwing a checked exception, so callers must declare or catch SQLException.
     */
    public static void throwSQLException(int msgID) throws SQLException
    {
        throw new SQLException(m_IC.getString(msgID));
    }
}
