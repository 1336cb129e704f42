// Stand-in for the EJB 1.0 access control entry: who may call a method (see DeploymentDescriptor).
package javax.ejb.deployment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.Principal;

public class AccessControlEntry implements Serializable
{
    private transient Method m_method;
    private Principal[] m_allowedIdentities;

    public Method getMethod() { return m_method; }
    public void setMethod(Method method) { m_method = method; }
    public Principal[] getAllowedIdentities() { return m_allowedIdentities; }
    public void setAllowedIdentities(Principal[] ids) { m_allowedIdentities = ids; }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        Members.writeMethod(out, m_method);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        m_method = Members.readMethod(in);
    }
}
