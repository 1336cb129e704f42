/*
 * Hands out one invocation context manager that keeps a stack of contexts for each thread.
 * createInvocationContext and setActiveInvocationContext push onto the calling thread's stack,
 * getActiveInvocationContext reads its top, and deActivateInvocationContext pops it. Every push
 * therefore needs a matching pop on the same thread.
 */
package com.syrorio.srv.compctx;

import java.util.ArrayList;

/**
 * Gives the server's one invocation context manager.
 */
public final class AgInvocationCtxMgrFactory
{
    /**
     * Made once when the class loads and shared by every caller.
     */
    private static final AgiInvocationContextMgr s_mgr = new Mgr();

    private AgInvocationCtxMgrFactory()
    {
    }

    public static AgiInvocationContextMgr getInvocationContextMgr()
    {
        return s_mgr;
    }

    private static final class Ctx implements AgiInvocationContext
    {
        private final AgResourceReferences m_resRefs;
        private final int m_instanceType;

        Ctx(AgResourceReferences resRefs, int instanceType)
        {
            m_resRefs = resRefs;
            m_instanceType = instanceType;
        }

        public AgResourceReferences getResourceReferences()
        {
            return m_resRefs;
        }

        public int getInstanceType()
        {
            return m_instanceType;
        }
    }

    /** Each thread has a stack of contexts; the top one is active. */
    private static final class Mgr implements AgiInvocationContextMgr
    {
        /**
         * initialValue gives each thread its own empty list on its first get, so threads never see
         * one another's contexts.
         */
        private final ThreadLocal m_stacks = new ThreadLocal() {
            protected Object initialValue()
            {
                return new ArrayList();
            }
        };

        private ArrayList stack()
        {
            return (ArrayList) m_stacks.get();
        }

        public AgiInvocationContext createInvocationContext(AgResourceReferences resRefs, int instanceType)
        {
            AgiInvocationContext ctxt = new Ctx(resRefs, instanceType);
            stack().add(ctxt);
            return ctxt;
        }

        public AgiInvocationContext getActiveInvocationContext()
        {
            ArrayList stack = stack();
            // An empty stack gives null rather than throwing.
            return stack.isEmpty() ? null : (AgiInvocationContext) stack.get(stack.size() - 1);
        }

        public void setActiveInvocationContext(AgiInvocationContext ctxt)
        {
            // Pushes rather than replacing the top, so the context that was active before comes
            // back after one deActivateInvocationContext.
            stack().add(ctxt);
        }

        public void deActivateInvocationContext(boolean destroy)
        {
            ArrayList stack = stack();
            // Popping an empty stack does nothing.
            if (!stack.isEmpty())
                stack.remove(stack.size() - 1);
        }
    }
}
