package com.syrorio.rt.jndi;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * This is an adapted extension of the JavaMail Authenticator class,
 * which takes a property set to drive its authentication behavior.
 * To authenticate using a token other than username and password,
 * override this class to provide another auth token.
 */
public class AgoAuthenticator
  extends Authenticator
{
  private Properties m_props;

  public AgoAuthenticator()
  {
    m_props = null;
  }

  public AgoAuthenticator(Properties props)
  {
    m_props = props;
  }

  /**
   * Credentials are searched from most to least specific: "mail.<protocol>.<site>.user/.password",
   * then "mail.<protocol>.user/.password", then "mail.user/.password". A level is used only when
   * both its user and its password are set; a user without a password falls through to the next
   * level. For protocol "smtp" the second level reads "mail.smtp.user".
   */
  public PasswordAuthentication getPasswordAuthentication()
  {
    String userName = null;
    String password = null;

    // Without properties, no credentials are offered.
    if (m_props == null)
      return null;
    
    // first, check if a mail protocol and host specific credential is set.
    if (getRequestingSite() != null) {
    userName = (String) m_props.get("mail." + 
                                getRequestingProtocol() + "." + 
                                getRequestingSite().getHostName() + 
                                ".user");

    password = (String) m_props.get("mail." + 
                                getRequestingProtocol() + "." + 
                                getRequestingSite().getHostName() + 
                                ".password");

    if (userName != null && password != null) {
      // found them, go with these
      return new PasswordAuthentication(userName, password);
    }      

    }
    // second, check if a mail protocol specific default credential is set.
    userName = (String) m_props.get("mail." + 
                                getRequestingProtocol().toString() + 
                                ".user");

    password = (String) m_props.get("mail." +  
                                getRequestingProtocol().toString() + 
                                ".password");

    if (userName != null && password != null) {
      // found them, go with these
      return new PasswordAuthentication(userName, password);
    }      

    // third, check for mail credentials
    userName = (String) m_props.get("mail.user");
    password = (String) m_props.get("mail.password");

    if (userName != null && password != null) {
      // found them, go with these
      return new PasswordAuthentication(userName, password);
    }
 
    // Null means no level had a complete user and password pair.
    return null;  
  }
}
