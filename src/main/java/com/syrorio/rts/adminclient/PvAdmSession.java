package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmSession;

/**
 * Read-only snapshot of one admin session, filled by initFromMetaData.
 */
public class PvAdmSession implements AgiAdmSession
{

    private String      m_ID;
    private String      m_UUID;
    private String      m_userName;
    private String      m_state;
    private String      m_host;
    private int         m_idle;
    private boolean     m_isUserLoggedIn;
    private AgVersionNumber m_versionNum;
    /**
     * Each instance fetches the resource manager once, at construction. toString uses it to format
     * the session text.
     */
    private AgoRsrcMgr  m_IC = PvrAdmResources.getIC();


    /**
     * Equality compares getUniqueName, which includes idle time, state and the login flag. Two
     * snapshots of the same session taken at different idle times are therefore unequal. This
     * matches hashCode.
     */
    public boolean equals(Object obj)
    {
        boolean eq = false;

        if (obj != null && obj instanceof PvAdmSession)
        {
            PvAdmSession info = (PvAdmSession)obj;
            if (getUniqueName().equals(info.getUniqueName()))
            {
                eq = true;
            }
        }
        return eq;
    }


    /**
     * Retrieve the Host that the session connected from.
     *
     * @return the host in use by the session.
     */
    public String getHost()
    {
        return m_host;
    }


    /**
     * Retrieve the ID of the session.
     *
     * @return the session ID.
     */
    public String getID()
    {
        return m_ID;
    }


    /**
     * Reports the idle time for the session.
     *
     * @return the session idle time.
     */
    public int getIdleTime()
    {
        return m_idle;
    }


    /**
     * When the metadata carried no major and minor version, the current protocol version is
     * reported.
     */
    public String getProtocolVersionNumber()
    {
        String protocolVersion = null;

        if (m_versionNum == null)
            protocolVersion = AgVersionNumber.CUR_VALUE.toString();
        else
            protocolVersion = m_versionNum.toString();

        return protocolVersion;
    }


    /**
     * Retrieve the UUID of the web server.
     *
     * @return the UUID String.
     */
    public String getServerUUID()
    {
        return m_UUID;
    }


    /**
     * Retrieve the current state of the specified session.
     *
     * @return the session state.
     */
    public String getState()
    {
        return m_state;
    }

    /**
     * Null fields appear as "null" through string concatenation, so this never throws on an
     * uninitialized object. Example: "...PvAdmSession: u:s1:h:5:st:true".
     */
    public String getUniqueName()
    {
        String un = getClass().getName() + ": ";

        un += m_userName + ":" + m_ID + ":" + m_host + ":" + m_idle + ":";
        un += m_state + ":" + new Boolean(m_isUserLoggedIn).toString();

        return un;
    }


    /**
     * Retrieve the user name of the session.
     *
     * @return the user name.
     */
    public String getUserName()
    {
        return m_userName;
    }


    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return getUniqueName().hashCode();
    }


    /**
     * Each property is cast to its expected type, and a value of another type throws
     * ClassCastException. Idle time and the login flag keep their previous values (0 and false on
     * a new object) when absent.
     */
    void initFromMetaData(MetaData meta)
    {
        m_ID = (String)  meta.getProperty("Name");
        m_UUID = (String)  meta.getProperty("UUID");
        m_userName = (String) meta.getProperty("User");
        m_state  = (String)  meta.getProperty("State");
        m_host   = (String)  meta.getProperty("Host");

        Integer idle = (Integer) meta.getProperty("Idle");

        if (idle != null)
            m_idle = idle.intValue();
        Boolean  loggedin = AgConvert.toBoolean(meta.getProperty("IsLoggedOn"));

        if (loggedin != null)
            m_isUserLoggedIn = loggedin.booleanValue();

        Integer  majorVersion = (Integer) meta.getProperty("VersionMajor");
        Integer  minorVersion = (Integer) meta.getProperty("VersionMinor");
        // The version is set only when both parts are present. Otherwise m_versionNum keeps its
        // previous value, which is null on a new object.
        if (majorVersion != null && minorVersion != null)
        {
            m_versionNum = new AgVersionNumber(majorVersion.intValue(),
                                               minorVersion.intValue());
        }
    }

    /**
     * Reports whether or not the user is currently logged into the session.
     *
     * @return true if the user is logged in, false otherwise.
     */
    public boolean isUserLoggedIn()
    {
        return m_isUserLoggedIn;
    }


    /**
     * Creates a string representation of the session object.
     *
     * @return the string representation of the session object.
     */
    public String toString()
    {
        String str = getClass().getName() + "@";

        // The hash comes from the unique name, so it changes whenever idle time, state or login
        // status change.
        str += Integer.toHexString(hashCode()) + ": ";

        // buildMessage receives these values by position, so their order must stay the same.
        String[] arsValues = {m_userName, m_ID, m_state, m_host,
                              new Integer(m_idle).toString(),
                              new Boolean(m_isUserLoggedIn).toString()};

        str += m_IC.buildMessage(240, arsValues);

        return str;
    }
}
