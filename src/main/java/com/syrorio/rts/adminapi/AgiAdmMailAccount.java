/*
 * Describes a mail account as a server name, user name, password, port, protocol and mailopt
 * string, filled in by one init call or field by field through setters and read back through
 * getters.
 */
package com.syrorio.rts.adminapi;

public interface AgiAdmMailAccount {
  
  public void init(String serverName, String userName, String password, int port);
  
  public void init(String serverName, String userName, String password, int port, String protocol, String mailopt);
  
  public String getMailopt();
  
  public String getPassword();
  
  public int getPort();
  
  public String getProtocol();
  
  public String getServerName();
  
  public String getUserName();
  
  public void setMailopt(String mailopt);
  
  public void setPassword(String password);
  
  public void setPort(int port);
  
  public void setProtocol(String protocol);
  
  public void setServerName(String serverName);
  
  public void setUserName(String userName);

}
