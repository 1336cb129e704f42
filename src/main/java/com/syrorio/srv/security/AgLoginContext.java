package com.syrorio.srv.security;

import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * The login of one principal, whose Subject holds that principal. The user manager makes it
 * once the principal has been checked, so login and logout have nothing more to do.
 */
public class AgLoginContext extends LoginContext
{
    private static final Configuration NO_MODULES = new Configuration() {
        public AppConfigurationEntry[] getAppConfigurationEntry(String name)
        {
            return new AppConfigurationEntry[0];
        }
    };

    private final Subject m_subject;

    public AgLoginContext(Principal principal) throws LoginException
    {
        this(subjectOf(principal));
    }

    private AgLoginContext(Subject subject) throws LoginException
    {
        super("AgLoginContext", subject, null, NO_MODULES);
        m_subject = subject;
    }

    private static Subject subjectOf(Principal principal)
    {
        Subject subject = new Subject();
        subject.getPrincipals().add(principal);
        return subject;
    }

    public void login()
    {
    }

    public void logout()
    {
    }

    public Subject getSubject()
    {
        return m_subject;
    }

    /** The one principal of the Subject, or null if it holds none. */
    public Principal getSinglePrincipal()
    {
        Iterator it = m_subject.getPrincipals().iterator();
        return it.hasNext() ? (Principal) it.next() : null;
    }
}
