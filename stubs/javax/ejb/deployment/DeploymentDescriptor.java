// Stand-in for the EJB 1.0 deployment descriptor classes (javax.ejb.deployment), which no served
// jar holds: serializable beans that ConvertEJB reads from an EJB 1.0 jar. Methods and fields are
// written by name and found again, when read, through the context class loader, so the beans'
// classes must be on the class path of the reader.
package javax.ejb.deployment;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.Name;

public class DeploymentDescriptor implements Serializable
{
    private Name m_beanHomeName;
    private String m_homeInterfaceClassName;
    private String m_remoteInterfaceClassName;
    private String m_enterpriseBeanClassName;
    private ControlDescriptor[] m_controlDescriptors;
    private AccessControlEntry[] m_accessControlEntries;
    private Properties m_environmentProperties;
    private boolean m_reentrant;

    public Name getBeanHomeName() { return m_beanHomeName; }
    public void setBeanHomeName(Name name) { m_beanHomeName = name; }
    public String getHomeInterfaceClassName() { return m_homeInterfaceClassName; }
    public void setHomeInterfaceClassName(String name) { m_homeInterfaceClassName = name; }
    public String getRemoteInterfaceClassName() { return m_remoteInterfaceClassName; }
    public void setRemoteInterfaceClassName(String name) { m_remoteInterfaceClassName = name; }
    public String getEnterpriseBeanClassName() { return m_enterpriseBeanClassName; }
    public void setEnterpriseBeanClassName(String name) { m_enterpriseBeanClassName = name; }
    public ControlDescriptor[] getControlDescriptors() { return m_controlDescriptors; }
    public void setControlDescriptors(ControlDescriptor[] descs) { m_controlDescriptors = descs; }
    public AccessControlEntry[] getAccessControlEntries() { return m_accessControlEntries; }
    public void setAccessControlEntries(AccessControlEntry[] aces) { m_accessControlEntries = aces; }
    public Properties getEnvironmentProperties() { return m_environmentProperties; }
    public void setEnvironmentProperties(Properties props) { m_environmentProperties = props; }
    public boolean isReentrant() { return m_reentrant; }
    public void setReentrant(boolean reentrant) { m_reentrant = reentrant; }
}
