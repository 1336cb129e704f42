/*
 * Stand-in for the portable EJB metadata of the EJB reference implementation's client library
 * (not served by any registry).
 */
package com.sun.ejb.portable;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

public class EJBMetaDataImpl implements EJBMetaData, Serializable
{
    private final EJBHome m_home;
    private final Class   m_homeClass;
    private final Class   m_remoteClass;
    private final Class   m_keyClass;
    private final boolean m_session;
    private final boolean m_stateless;

    public EJBMetaDataImpl(EJBHome home, Class homeClass, Class remoteClass, Class keyClass,
                           boolean isSession, boolean isStateless)
    {
        m_home = home;
        m_homeClass = homeClass;
        m_remoteClass = remoteClass;
        m_keyClass = keyClass;
        m_session = isSession;
        m_stateless = isStateless;
    }

    public EJBHome getEJBHome()
    {
        return m_home;
    }

    public Class getHomeInterfaceClass()
    {
        return m_homeClass;
    }

    public Class getRemoteInterfaceClass()
    {
        return m_remoteClass;
    }

    public Class getPrimaryKeyClass()
    {
        if (m_session)
            throw new RuntimeException("A session bean has no primary key class");
        return m_keyClass;
    }

    public boolean isSession()
    {
        return m_session;
    }

    public boolean isStatelessSession()
    {
        return m_stateless;
    }
}
