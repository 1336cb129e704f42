/*
 * Adds the EJB method and the bean descriptor metadata to the base named-variable UI arguments.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.des.impl.designer.GetNamedVarUI;
import com.syrorio.des.impl.designer.GetNamedVarUIArg;
import com.syrorio.rt.util.MetaData;

public class PvEJBNamedVarUIArg extends GetNamedVarUIArg
{
   private EJBMethod m_method;
   private MetaData m_beanDesMeta;
   
   public PvEJBNamedVarUIArg
      (int modalID, 
       GetNamedVarUI excludedvar, 
       GetNamedVarUI varTree,
       EJBMethod method,
       MetaData beanDesMeta)
   {
      // The base class keeps the modal ID and the two variable trees; this class only adds
      // read-only access to the method and metadata.
      super(modalID, excludedvar, varTree);
      m_method = method;
      m_beanDesMeta = beanDesMeta;
   }

   public MetaData getBeanDesMeta() 
   {
      return m_beanDesMeta;
   }

   public EJBMethod getMethod() 
   {
      return m_method;
   }


}
