/*
 * Holds one cipher suite's name, type, description and enabled flag, together with the server it
 * belongs to. Identity rests on name, type and description, so the enabled flag can change without
 * affecting equals or hashCode. toString renders a summary through message 208 of the resource
 * manager fetched in the constructor.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.adminapi.AgiAdmCipherSuite;
import com.syrorio.rts.adminapi.AgiAdmServer;

import java.net.URL;

/**
 * The class represents a cipher suite.
 *
 */
public class PvAdmCipherSuite
    implements AgiAdmCipherSuite
{
    
    private String m_name;
    private String m_type; 
    /**
     * getServerURL asks this server for its URL on each call, so it must be non-null for that
     * method.
     */
    private AgiAdmServer m_server;
    private String m_description;
    private boolean m_enabled;
    private AgoRsrcMgr m_IC;
    
    /**
     * Constructs a new PvAdmCipherSuite.
     */
    public PvAdmCipherSuite(String name, String type, String description, boolean bEnabled, AgiAdmServer server) {
        m_name = name;
        m_type = type;
        m_server = server;
        m_description = description;
        m_enabled = bEnabled;
        m_IC = PvrAdmResources.getIC();
    }

	/**
	 * Sets the enable state for this Cipher Suite.
	 * 
	 * @param enable The enable state for this Cipher Suite.
     */
    public void enable(boolean enable)
    {
        // Only the local flag changes; nothing here contacts the server. Because the flag is not
        // part of the unique name, the hash code stays the same and the object remains findable in
        // hash collections.
        m_enabled = enable;
    }
	
	/**
	 * Two suites are equal when their name, type and description match as joined by getUniqueName,
	 * whatever their enabled state or server.
	 */
	public boolean equals(Object obj) 
	{
        boolean eq = false;

        if ((obj != null) && (obj instanceof PvAdmCipherSuite)) {
            PvAdmCipherSuite info = (PvAdmCipherSuite) obj;

            if ( getUniqueName().equals(info.getUniqueName()) ) {
                eq = true;
            }
        }

        return eq;
    }

	/**
	 * @return description
	 */
	public String getDescription() {
		return m_description;
	}

	/**
	 * @return cipher suite name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @return associated server URL
	 */
	public URL getServerURL() {
		return m_server.getURL();
	}

	/**
	 * @return type. (DSA/RSA)
	 */
	public String getType() {
		return m_type;
	}

    /**
     * "DSA Cipher Suite" maps to string 209 and "RSA Cipher Suite" to 210. Any other type,
     * including null, gets 211.
     */
    private String getTypeDesc(String type) {
    	String typeDesc = m_IC.getString(211);
    	if ("DSA Cipher Suite".equals(type))
    		typeDesc = m_IC.getString(209);
    	else if ("RSA Cipher Suite".equals(type))
    		typeDesc = m_IC.getString(210);
    	return typeDesc;
    }
    
	/**
	 * Null parts come out as "null". For example, name "X", type "RSA Cipher Suite" and a null
	 * description give "com.syrorio.rts.adminclient.PvAdmCipherSuite:X:RSA Cipher Suite:null".
	 */
	public  String getUniqueName()
    {
        String un = new StringBuffer(String.valueOf(getClass().getName())).append(":").toString();
        un = new StringBuffer(String.valueOf(un)).append(m_name).append(":").append(m_type).toString();
        un = new StringBuffer(String.valueOf(un)).append(":").append(m_description).toString();
        return un;
    }

	public int hashCode() {
        return getUniqueName().hashCode();
    }
    
	/**
	 * @return true if enabled 
	 */
	public boolean isEnabled() {
		return m_enabled;
	}

    public String toString() {
        // Message 208 takes the name, type description, description and "true" or "false" for the
        // enabled flag, in that order.
        String str = new StringBuffer(String.valueOf(getClass().getName())).append("@").append(Integer.toHexString(hashCode())).append(": ").toString();
        String summary[] = {
            m_name, getTypeDesc(m_type), m_description, new Boolean(m_enabled).toString() };
        str = new StringBuffer(String.valueOf(str)).append(m_IC.buildMessage(208, summary)).toString();
        return str;
    }

}
