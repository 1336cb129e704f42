/*
 * Stand-in for the portable enumeration of EJB references of the EJB reference implementation's
 * client library (not served by any registry): the references a finder returns, in order.
 */
package com.sun.ejb.portable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ObjrefEnumeration implements Enumeration, Serializable
{
    private final ArrayList m_refs = new ArrayList();
    private int             m_next;

    public void add(Object ref)
    {
        m_refs.add(ref);
    }

    public boolean hasMoreElements()
    {
        return m_next < m_refs.size();
    }

    public Object nextElement()
    {
        if (m_next >= m_refs.size())
            throw new NoSuchElementException();
        return m_refs.get(m_next++);
    }
}
