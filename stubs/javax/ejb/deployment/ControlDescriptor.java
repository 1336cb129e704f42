// Stand-in for the EJB 1.0 per-method control descriptor (see DeploymentDescriptor).
package javax.ejb.deployment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.Principal;

public class ControlDescriptor implements Serializable
{
    public static final int TX_NOT_SUPPORTED = 0;
    public static final int TX_BEAN_MANAGED = 1;
    public static final int TX_REQUIRED = 2;
    public static final int TX_SUPPORTS = 3;
    public static final int TX_REQUIRES_NEW = 4;
    public static final int TX_MANDATORY = 5;
    public static final int CLIENT_IDENTITY = 0;
    public static final int SPECIFIED_IDENTITY = 1;
    public static final int SYSTEM_IDENTITY = 2;

    private transient Method m_method;
    private int m_transactionAttribute;
    private int m_isolationLevel;
    private int m_runAsMode;
    private Principal m_runAsIdentity;

    public Method getMethod() { return m_method; }
    public void setMethod(Method method) { m_method = method; }
    public int getTransactionAttribute() { return m_transactionAttribute; }
    public void setTransactionAttribute(int attr) { m_transactionAttribute = attr; }
    public int getIsolationLevel() { return m_isolationLevel; }
    public void setIsolationLevel(int level) { m_isolationLevel = level; }
    public int getRunAsMode() { return m_runAsMode; }
    public void setRunAsMode(int mode) { m_runAsMode = mode; }
    public Principal getRunAsIdentity() { return m_runAsIdentity; }
    public void setRunAsIdentity(Principal who) { m_runAsIdentity = who; }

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
