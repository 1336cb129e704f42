package com.syrorio.srvtools.deploy;

/**
    This class represents a single EJB reference within an ejb-jar.xml file.

 */

public class AgoEJBReference {

  private String m_remoteJNDIName;
  private String m_localJNDIName;
  private String m_ejbName;
  private String m_ejbJarName;
  
  public AgoEJBReference(String ejbName, String ejbJarName, String remoteJNDIName, String localJNDIName)
                         throws AgoDeploymentException {

    // The bean name and the jar name identify the referenced EJB, so both are mandatory.
    if ((ejbName == null) || (ejbJarName == null)) {
      throw new AgoDeploymentException(DeployResources.getString(DeployResources.EJBNAME_REQUIRED_INSTANTIATING_EJB_REF));
    }

    // At least one JNDI name is required. Either one alone may be null.
    if ((localJNDIName == null) && (remoteJNDIName == null)) {
      throw new AgoDeploymentException(DeployResources.getString(DeployResources.JNDINAME_REQUIRED_INSTANTIATING_EJB_REF));
    }

    m_ejbName = ejbName;
    m_ejbJarName = ejbJarName;
    m_remoteJNDIName = remoteJNDIName;
    m_localJNDIName = localJNDIName;
  }
  
  /**
   * Returns the logical EJB Jar file name that contains the
   * EJB named returned from <CODE>getEJBName()</CODE>
   *
   * @return The logcial name of the EJB Jar file containing the bean.
   */
  public String getEJBJarName() {
    return m_ejbJarName;
  }

  /**
   * Returns the logical EJB name as declared by the developer in the
   * XML DD.
   *
   * @return Logical name of the EJB.
   */
  public String getEJBName() {
    return m_ejbName;
  }

  /**
   * Returns the local JNDI name for the EJB's local home interface.
   *
   * @return Local JNDI name of the EJB.
   */
  public String getLocalJNDIName() {
    return m_localJNDIName;
  }

  /**
   * Returns the remote JNDI name for the EJB.
   *
   * @return Remote JNDI name of the EJB.
   */
  public String getRemoteJNDIName() {
    return m_remoteJNDIName;
  }

  /**
   * Returns this object as a human readable string.
   *
   * @return This object as a human readable string.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("AgoEJBReference:\n");
    buf.append("  Bean: ");
    buf.append(m_ejbName);
    buf.append("\n");
    buf.append("  Jar: ");
    buf.append(m_ejbJarName);
    buf.append("\n");
    // Only the names that are set are printed. When both are set they share one line, e.g. "
    // Remote JNDI name: r  Local JNDI name: l\n".
    if (m_remoteJNDIName != null) {
      buf.append("  Remote JNDI name: ");
      buf.append(m_remoteJNDIName);
    }
    if (m_localJNDIName != null) {
      buf.append("  Local JNDI name: ");
      buf.append(m_localJNDIName);
    }
    buf.append("\n");

    return buf.toString();
  }
}
