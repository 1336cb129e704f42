// Stand-in for the EJB 1.0 session bean descriptor (see DeploymentDescriptor).
package javax.ejb.deployment;

public class SessionDescriptor extends DeploymentDescriptor
{
    public static final int STATELESS_SESSION = 0;
    public static final int STATEFUL_SESSION = 1;

    private int m_sessionTimeout;
    private int m_stateManagementType;

    public int getSessionTimeout() { return m_sessionTimeout; }
    public void setSessionTimeout(int seconds) { m_sessionTimeout = seconds; }
    public int getStateManagementType() { return m_stateManagementType; }
    public void setStateManagementType(int type) { m_stateManagementType = type; }
}
