package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.rt.util.Misc;

import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Store extra information for a method about EJB in xml
 */
public class EJBMethodInfo extends MethodInfo
{
    protected String  m_intf = null;
    /**
     * -1 means no id has been assigned yet through setMethodId.
     */
    protected int     m_methodId = -1;
    /**
     * The attribute starts at 2 until setTransactionAttribute replaces it.
     */
    protected int     m_tranAttr = 2;

    /**
     * Created lazily by addRoles, so getRoles returns null until roles are first added.
     */
    private HashSet m_setRoles = null;
    private boolean m_exclude = false;
    private boolean m_unchecked = false;

    EJBMethodInfo(Method method)
    {
        this(method, null);
    }

    EJBMethodInfo(Method method, String intf)
    {
        super(method);
        m_intf = intf;
    }

    /**
     * The argument must be non-null, because HashSet.addAll throws NullPointerException on null.
     * Duplicates collapse into the existing set.
     */
    public void addRoles(HashSet set)
    {
        if (m_setRoles == null)
            m_setRoles = new HashSet();

        m_setRoles.addAll(set);
    }

    boolean getExclude()
    {
        return m_exclude;
    }

    /**
     * Gets the methodId.
     * @return Returns a int
     */
    public int getMethodId()
    {
        return m_methodId;
    }

    public HashSet getRoles()
    {
        return m_setRoles;
    }
    /**
     * Gets the tranAttr.
     * @return Returns a int
     */
    public int getTransactionAttribute()
    {
        return m_tranAttr;
    }

    public boolean getUnchecked()
    {
        return m_unchecked;
    }

    /**
     * A null on either side matches any interface.
     */
    boolean match(String iface)
    {
        // null means match everything
        //
        if (iface == null || m_intf == null)
            return true;

        return m_intf.equals(iface);
    }

    /**
     * Unlike MethodInfo.match, a null params here matches every overload of the name, not just the
     * zero-parameter one.
     */
    boolean match(String methodName, String [] params, String iface)
    {
        if (!m_methodName.equals(methodName))
            return false;

        // match everything if params is null.
        //
        if (params != null && !Misc.equals(params, m_paramTypes))
            return false;

        // null means match everything
        //
        if (iface == null || m_intf == null)
            return true;

        return m_intf.equals(iface);
    }

    /**
     * Sets the exclude.
     * @param exclude The exclude to set
     */
    public void setExclude(boolean exclude)
    {
        m_exclude = exclude;
    }

    /**
     * Sets the methodId.
     * @param methodId The methodId to set
     */
    public void setMethodId(int methodId)
    {
        m_methodId = methodId;
    }

    /**
     * Sets the tranAttr.
     * @param tranAttr The tranAttr to set
     */
    public void setTransactionAttribute(int tranAttr)
    {
        m_tranAttr = tranAttr;
    }

    /**
     * One-way switch: nothing in this class clears it again.
     */
    public void setUnchecked()
    {
        m_unchecked = true;
    }
}
