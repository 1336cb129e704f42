/*
 * Checks that AgoAuthenticator, built from the session properties, returns the mail.smtp.mailhost
 * user and password over the protocol-wide mail.smtp ones when JavaMail asks for credentials for
 * that host.
 */
package com.syrorio.rt.jndi;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.Properties;

import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.junit.Test;

public class AgoAuthenticatorTest
{
	/** Credentials set for the mail host itself win over the protocol's default ones. */
	@Test
	public void hostCredentialsAreFoundByTheMailHostName() throws Exception
	{
		Properties props = new Properties();
		props.put("mail.smtp.mailhost.user", "hostuser");
		props.put("mail.smtp.mailhost.password", "hostpw");
		props.put("mail.smtp.user", "smtpuser");
		props.put("mail.smtp.password", "smtppw");
		Session session = Session.getInstance(props, new AgoAuthenticator(props));
		// getByAddress gives the address the host name mailhost without a DNS lookup; the request
		// names port 25, protocol smtp, and no prompt or default user.
		PasswordAuthentication auth = session.requestPasswordAuthentication(
			InetAddress.getByAddress("mailhost", new byte[] { 10, 0, 0, 1 }), 25, "smtp", null, null);
		assertEquals("hostuser", auth.getUserName());
		assertEquals("hostpw", auth.getPassword());
	}
}
