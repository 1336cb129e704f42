package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.StringMisc;

import java.util.Enumeration;

/**
 * This walks the direct children of one node, filtered by class or by tag names. The filter is
 * applied ahead of time, so m_next is always the next matching child or null.
 */
class EJBBaseEnumeration implements Enumeration {

    private EJBBase m_next;
    private String[] m_tagNames;
    private Class m_type;

    /**
     * Create an empty Enumeration
     */
    public EJBBaseEnumeration() {
        this((EJBBase) null);

    } // EJBBaseEnumeration()

    /**
     * Create a new Enumeration for all the children of the object
     */
    public EJBBaseEnumeration(EJBBase object) {
        this(object, (String[]) null);
    } // EJBBaseEnumeration

    /**
     * Create a new Enumeration for all the children of the object matched by the class
     */
    public EJBBaseEnumeration(EJBBase object, Class type) {
        // With a class filter, m_tagNames stays null and only the class test is applied.
        m_type = type;

        if (object == null) {
            m_next = null;
        } else {
            m_next = getNext((EJBBase) object.getHead());
        }
    } // EJBBaseEnumeration

    /**
     * Create a new Enumeration for all the children of the object with the given tagName
     */
    public EJBBaseEnumeration(EJBBase object, String tagName) {
        this(object, StringMisc.toStringArray(tagName));
    } // EJBBaseEnumeration


    /**
     * Create a new Enumeration for all the children of the object with one of those tagNames, ignoring case.
     */
    public EJBBaseEnumeration(EJBBase object, String[] tagNames) {
        // A null tagNames array matches every child.
        m_tagNames = tagNames;

        if (object == null) {
            m_next = null;
        } else {
            m_next = getNext((EJBBase) object.getHead());
        }
    } // EJBBaseEnumeration

    private EJBBase getNext(EJBBase next) {
        if (m_type != null) {
            while (next != null && (!m_type.isAssignableFrom(next.getClass()))) {
                next = (EJBBase) next.getNext();
            }
        } else {
            // Tag names are compared ignoring case.
            while (next != null && m_tagNames != null && (!StringMisc.containsIgnoreCase(m_tagNames, next.getTagName()))) {
                next = (EJBBase) next.getNext();
            }
        }

        return next;
    } // getNext

    public boolean hasMoreElements() {
        return m_next != null;
    } // hasMoreElements


    /**
     * Past the end this returns null rather than throwing.
     */
    public Object nextElement() {
        if (m_next == null) {
            return null;
        }

        Object result = m_next;
        // The enumeration advances before it returns, so the caller may unlink the returned node
        // without losing its place.
        m_next = getNext((EJBBase) m_next.getNext());

        return result;
    } // nextElement

} // EJBBaseEnumeration
