package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.shr.util.ArrayEnumeration;

import java.util.Enumeration;

/* ****************************************************************************
 * Wrapper class that wraps a ArrayEnumeration on an EJBClassCache containing
 * a set of class names. All names are converted to EJBClass objects; names
 * without a class in the cache are skipped.
 */
class JarClassEnumeration implements Enumeration {

    private EJBClassCache m_cache;
    private ArrayEnumeration m_classNamesEnum;
    private EJBClass m_next;
   
    /* ************************************************************************
     * Constructor.
     * ***********************************************************************/
    public JarClassEnumeration(EJBClassCache cache) {
       
        m_cache = cache;
        try {
            // If the class names cannot be read, the enumeration is empty instead of failing.
            m_classNamesEnum = new ArrayEnumeration(m_cache.getClassLoader().getClassNames());
       } catch (Exception e) {
            e.printStackTrace();
            m_classNamesEnum = new ArrayEnumeration();
       }        
       // Looks one element ahead so that hasMoreElements() can answer without consuming anything.
       m_next = (EJBClass) nextElem();
    }

    public boolean hasMoreElements() {
        return m_next != null;
    }
    
    private Object nextElem() {
        String className; // from the ArrayEnumeration
        Object next = null;
        
        while (m_classNamesEnum.hasMoreElements()) {
            className = (String) m_classNamesEnum.nextElement();
            next = m_cache.getClass(className);
            // Names that the cache cannot resolve to an EJBClass are skipped.
            if (next != null) break;
        }
 
        return next;
   }

    public Object nextElement() {
        Object result = m_next;
        
        // The next match is fetched before returning, which keeps the lookahead one element ahead.
        m_next = (EJBClass) nextElem();
        return result;
    }            
}
