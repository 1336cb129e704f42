package com.syrorio.srv.compctx;

/**
 * Keeps the active invocation context of each thread.
 */
public interface AgiInvocationContextMgr
{
    /** Makes a new context and makes it the thread's active one. */
    public AgiInvocationContext createInvocationContext(AgResourceReferences resRefs, int instanceType);

    public AgiInvocationContext getActiveInvocationContext();

    public void setActiveInvocationContext(AgiInvocationContext ctxt);

    /**
     * Removes the thread's active context; the one that was active before it becomes active again.
     * destroy tells whether the caller keeps the context for reuse.
     */
    public void deActivateInvocationContext(boolean destroy);
}
