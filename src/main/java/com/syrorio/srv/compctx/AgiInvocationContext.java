package com.syrorio.srv.compctx;

/**
 * The context of one component invocation: which resource references it may use and what kind
 * of instance it runs on.
 */
public interface AgiInvocationContext
{
    public AgResourceReferences getResourceReferences();

    public int getInstanceType();
}
