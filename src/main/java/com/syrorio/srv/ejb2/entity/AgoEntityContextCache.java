/*
 * Caches entity contexts, looked up by primary key together with bean class name, in a tree map
 * ordered by a combined-key comparator. A lookup first checks the last context found, then probes
 * the map with one reused key object, so no key is allocated per lookup. Registering stores a new
 * key and marks the context CACHED.
 */
package com.syrorio.srv.ejb2.entity;

import java.util.TreeMap;

import javax.ejb.EntityBean;

public class AgoEntityContextCache {

   TreeMap                   m_ctxts          = new TreeMap(m_comparator);
   CombinedKey               m_combKey        = new CombinedKey();
   AgoEntityContext          m_lastCtxtFound;
   private static PvCombinedKeyComparator m_comparator     = new PvCombinedKeyComparator();

   public EntityBean obtainEntityBean(Object key, AgoEntityHome home) {
      AgoEntityContext ctxt = obtainEntityContext(key, home);
      EntityBean bean = null;

      if (ctxt != null) {
         bean = ctxt.getBean();
      }

      return bean;
   }

   public AgoEntityContext obtainEntityContext(Object key, AgoEntityHome home) {

      if (m_lastCtxtFound != null) {
         if (m_lastCtxtFound.equals(key, home)) {
            return m_lastCtxtFound;
         }
      }

      // The reused probe key is overwritten on each miss. registerEntityContext stores a fresh key
      // instead, because the map keeps the keys it is given.
      m_combKey.key1 = key;
      m_combKey.key2 = home.getBeanInfo().getBeanClassName();

      // A miss stores null here, so the next lookup goes to the map again.
      m_lastCtxtFound = (AgoEntityContext)m_ctxts.get(m_combKey);

      return m_lastCtxtFound;
   }

   public void registerEntityContext(AgoEntityContext ctxt, Object key, AgoEntityHome home) {
      ctxt.setState(AgoEntityContext.CACHED);
      CombinedKey cKey = new CombinedKey(key,  home.getBeanInfo().getBeanClassName());
      m_ctxts.put(cKey, ctxt);
   }
}
