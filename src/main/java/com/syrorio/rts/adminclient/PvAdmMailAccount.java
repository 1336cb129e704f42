/*
 * Holds the connection settings of one mail account (user, password, server, port, protocol, mail
 * option) and identifies it by a key built from the class name, user name, server and port. equals
 * and hashCode both use that key, so two accounts that differ only in password, protocol or mail
 * option count as equal. setPassword also raises a changed flag, which is read with the secret
 * through package-private accessors. toString fills a resource message with user, server and port.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.adminapi.AgiAdmMailAccount;

/**
 * this class represents a mail account for the AdminClient
 */
public class PvAdmMailAccount implements AgiAdmMailAccount {
	private String	m_username;
	private String	m_password;
	private String	m_servername;
	private int		m_port;
	private String	m_protocol;
	private String	m_mailopt;
	private String m_secret;
	/**
	 * Only setPassword sets this flag; init leaves it as it was, so values loaded through init do
	 * not count as a user change.
	 */
	private boolean m_pwdChanged;  // initially not changed by user

	/**
	 * Resource manager whose message 238 formats the user, server and port summary in toString.
	 */
	private AgoRsrcMgr	m_IC = PvrAdmResources.getIC();

	/**
	 * equals method returns true if both objects have same uniqueName
	 */
	public boolean equals(Object obj)
	{
		boolean eq = false;
		if (obj != null && obj instanceof PvAdmMailAccount)
		{
			PvAdmMailAccount info = (PvAdmMailAccount) obj;
			// Only the unique-name parts (class, user, server, port) are compared, so the password
			// and protocol play no part in equality.
			if (this.getUniqueName().equals(info.getUniqueName()))
				eq = true;
		}
		return eq;
	}

	public String getMailopt()
	{ return m_mailopt; }

	public String getPassword()
	{ return m_password; }

	public int getPort()
	{ return m_port; }

	public String getProtocol()
	{ return m_protocol; }

	boolean getPwdChanged()
	{ return m_pwdChanged; }

	String getSecret()
	{ return m_secret; }

	public String getServerName()
	{ return m_servername; }

	public String getUniqueName()
	{
		// Example: user "bob", server "mail" and port 110 give "<class name>:bob:mail:110". A null
		// user or server appears as the text "null".
		String un = getClass().getName() + ":" ;
		un += m_username + ":" ;
		un += m_servername + ":" ;
		un += new Integer(m_port).toString() ;
		return un;
	}

	public String getUserName()
	{ return m_username; }

	public int hashCode()
	{
		return getUniqueName().hashCode();
	}

	/**
	 * Uses the defaults protocol "pop3" and mail option "AgoMail".
	 */
	public void init(String user, String passwd, String server, int port)
	{ init(user, passwd, server, port, "pop3", "AgoMail"); }

	/**
	 * Neither the changed flag nor the secret is touched here.
	 */
	public void init(String user, String passwd, String server, int port, String protocol, String mailopt)
	{
		m_username = user;
		m_password = passwd;
		m_servername = server;
		m_port = port;
		m_protocol = protocol;
		m_mailopt = mailopt;
	}

	public void setMailopt(String mailopt)
	{ m_mailopt = mailopt; }

	public void setPassword(String passwd)
	{
		m_password = passwd;
		m_pwdChanged = true;
	}

	public void setPort(int port)
	{ m_port = port; }

	public void setProtocol(String protocol)
	{ m_protocol = protocol; }

	void setSecret(String password)
	{ m_secret = password; }

	public void setServerName(String server)
	{ m_servername = server; }

	public void setUserName(String user)
	{ m_username = user; }

	public String toString()
	{
		String str;

		// The hex part comes from the unique-name hash, so equal accounts print the same prefix.
		str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
		String[] summary = new String[3];
		summary[0] = m_username;
		summary[1] = m_servername;
		summary[2] = new Integer(m_port).toString();
		str += m_IC.buildMessage(238, summary);
		return str;
	}
}
