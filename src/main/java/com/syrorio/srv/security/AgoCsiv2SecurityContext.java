package com.syrorio.srv.security;

/**
 * The logins that the ORB's CSIv2 layer has established for the request on the current thread:
 * one authenticated from the client's credentials and one asserted by a trusted client.
 */
public class AgoCsiv2SecurityContext
{
    private static final ThreadLocal s_context = new ThreadLocal() {
        protected Object initialValue()
        {
            return new AgoCsiv2SecurityContext();
        }
    };

    private AgLoginContext m_authenticated;
    private AgLoginContext m_asserted;

    public static AgoCsiv2SecurityContext getSecurityContextForThread()
    {
        return (AgoCsiv2SecurityContext) s_context.get();
    }

    public AgLoginContext getAuthenticatedLoginContext()
    {
        return m_authenticated;
    }

    public void setAuthenticatedLoginContext(AgLoginContext ctxt)
    {
        m_authenticated = ctxt;
    }

    public AgLoginContext getAssertedLoginContext()
    {
        return m_asserted;
    }

    public void setAssertedLoginContext(AgLoginContext ctxt)
    {
        m_asserted = ctxt;
    }
}
