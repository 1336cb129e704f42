package com.syrorio.srv.resources;

import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgLoginContext;
import com.syrorio.srv.security.AgUser;

import java.util.Hashtable;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * The server's users: checks a user's password or certificate and gives the login context of
 * that user. Users and groups are added by the server's start from its settings.
 */
public class AgUserManager
{
    public static final String ANONYMOUS = "SYS\\\\Anonymous";

    private final Hashtable m_passwords = new Hashtable();
    private final Hashtable m_certificates = new Hashtable();
    private final AgUser    m_anonymous;

    public AgUserManager()
    {
        AgUser anonymous = AgUser.getUser(ANONYMOUS);
        m_anonymous = anonymous != null ? anonymous : new AgUser(ANONYMOUS);
    }

    /** Adds a user with a password, and makes it a member of the named groups. */
    public AgUser addUser(String name, String password, String[] groups)
    {
        AgUser user = AgUser.getUser(name);
        if (user == null)
            user = new AgUser(name);
        m_passwords.put(name.toLowerCase(), password);
        for (int i = 0; groups != null && i < groups.length; i++) {
            AgGroup group = AgGroup.getGroup(groups[i]);
            if (group == null)
                group = new AgGroup(groups[i]);
            group.addMember(user);
        }
        return user;
    }

    /** Lets the user log in with the encoded client certificate. */
    public void addCertificate(String name, byte[] encodedCert)
    {
        m_certificates.put(name.toLowerCase(), encodedCert);
    }

    public AgLoginContext getLoginContext(String name, String password) throws LoginException
    {
        Object known = m_passwords.get(name.toLowerCase());
        if (known == null || !known.equals(password))
            throw new FailedLoginException(name);
        return new AgLoginContext(AgUser.getUser(name));
    }

    public AgLoginContext getLoginContext(String name, byte[] encodedCert) throws LoginException
    {
        byte[] known = (byte[]) m_certificates.get(name.toLowerCase());
        if (known == null || !java.util.Arrays.equals(known, encodedCert))
            throw new FailedLoginException(name);
        return new AgLoginContext(AgUser.getUser(name));
    }

    /** Only the first certificate of the chain names the user. */
    public AgLoginContext getLoginContext(String name, byte[][] certChain) throws LoginException
    {
        return getLoginContext(name, certChain[0]);
    }

    /** The login of a user that a trusted party asserts, without a credential. */
    public AgLoginContext getAssertedLoginContext(String name) throws LoginException
    {
        AgUser user = AgUser.getUser(name);
        if (user == null)
            throw new FailedLoginException(name);
        return new AgLoginContext(user);
    }

    public AgLoginContext getAnonymousLoginContext() throws LoginException
    {
        return new AgLoginContext(m_anonymous);
    }
}
