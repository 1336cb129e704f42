package com.syrorio.srv.compctx;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The resource references of one component: for each res-ref-name, the resource type and the
 * JNDI name of the server resource (a data source) that it is mapped to.
 */
public class AgResourceReferences
{
    private final Hashtable m_types = new Hashtable();
    private final Hashtable m_targets = new Hashtable();

    public void addReference(String name, String type, String target)
    {
        if (type != null)
            m_types.put(name, type);
        if (target != null)
            m_targets.put(name, target);
    }

    public String getType(String name)
    {
        return (String) m_types.get(name);
    }

    public String getTarget(String name)
    {
        return (String) m_targets.get(name);
    }

    public Enumeration names()
    {
        return m_targets.keys();
    }
}
