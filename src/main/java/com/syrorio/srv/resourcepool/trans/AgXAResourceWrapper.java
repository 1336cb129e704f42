/*
 * Wraps an XAResource together with the JMS connection factory it came from, so the factory can be
 * read back later. Each XAResource method passes straight to the wrapped resource. isSameRM first
 * unwraps a wrapped argument, so two wrappers are compared by their inner resources.
 */
package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.jms.AgJMSConnectionFactory;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * An XA resource enlisted in a transaction, together with the connection factory it came from.
 * Every XA call goes to the wrapped resource.
 */
public class AgXAResourceWrapper implements XAResource
{
    private final XAResource             m_res;
    /**
     * The factory is set once in the constructor and never changes.
     */
    private final AgJMSConnectionFactory m_factory;

    public AgXAResourceWrapper(XAResource res, AgJMSConnectionFactory factory)
    {
        m_res = res;
        m_factory = factory;
    }

    public AgJMSConnectionFactory getConnectionFactory()
    {
        return m_factory;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        m_res.commit(xid, onePhase);
    }

    public void end(Xid xid, int flags) throws XAException
    {
        m_res.end(xid, flags);
    }

    public void forget(Xid xid) throws XAException
    {
        m_res.forget(xid);
    }

    public int getTransactionTimeout() throws XAException
    {
        return m_res.getTransactionTimeout();
    }

    public boolean isSameRM(XAResource other) throws XAException
    {
        // The inner resource only ever sees the other party's real resource, never this wrapper
        // class. Without this unwrapping, two wrappers around the same resource manager could be
        // judged different.
        if (other instanceof AgXAResourceWrapper)
            other = ((AgXAResourceWrapper) other).m_res;
        return m_res.isSameRM(other);
    }

    public int prepare(Xid xid) throws XAException
    {
        return m_res.prepare(xid);
    }

    public Xid[] recover(int flag) throws XAException
    {
        return m_res.recover(flag);
    }

    public void rollback(Xid xid) throws XAException
    {
        m_res.rollback(xid);
    }

    public boolean setTransactionTimeout(int seconds) throws XAException
    {
        return m_res.setTransactionTimeout(seconds);
    }

    public void start(Xid xid, int flags) throws XAException
    {
        m_res.start(xid, flags);
    }
}
