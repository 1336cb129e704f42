package com.syrorio.srv.ejb;

import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.security.AgPrincipal;

import java.security.Principal;

/**
 * The principals that may call a bean method. An empty list lets nobody in.
 */
public class AgoEJBPrincipalList
{
    private final Principal[] m_principals;

    public AgoEJBPrincipalList(Principal[] principals)
    {
        m_principals = principals;
    }

    public Principal[] getPrincipals()
    {
        return m_principals;
    }

    /**
     * Passes when the principal is in the list or is a member of a group in it.
     */
    public void checkAccess(Principal principal) throws AccessRightsViolation
    {
        if (!AgPrincipal.checkPrincipal(principal, m_principals))
            throw new AccessRightsViolation(EJBRsrc.getIC(), EJBRsrc.ERR_ACCESS_DENIED);
    }
}
