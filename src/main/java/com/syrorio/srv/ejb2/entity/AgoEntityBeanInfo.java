/*
 * Holds the deployment settings for an entity bean. On construction it creates a context pool
 * using the zero defaults below, marks the instance type as entity (2), and reads the
 * "EJBReentrant" flag, which defaults to false. The entity context asks it whether a bean may be
 * re-entered, and it always reports that it is not a session bean.
 */
package com.syrorio.srv.ejb2.entity;

import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoEJBContextPool;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;

import java.util.HashMap;

public class AgoEntityBeanInfo extends AgoRemoteLocalBeanInfo {
   private final boolean    m_isReentrant;

   private static final int DEFAULT_MAX_POOL_SIZE     = 0;
   private static final int DEFAULT_INITIAL_POOL_SIZE = 0;
   private static final int DEFAULT_POOLING_POLICY    = 0;

   public AgoEntityBeanInfo(AgoEJB2Container container, HashMap roleMap, String[] rolesArray,
         MetaData deploymentInfo, ClassLoader cl) throws AgoUnrecoverableSystemException {

      super(container, roleMap, rolesArray, deploymentInfo, cl);
      m_ctxtPool = new AgoEJBContextPool(deploymentInfo, this, DEFAULT_MAX_POOL_SIZE, DEFAULT_INITIAL_POOL_SIZE, DEFAULT_POOLING_POLICY);
      // entity instance type
      m_instanceType = 2;
      m_isReentrant = deploymentInfo.getBooleanValue("EJBReentrant", false);
   }

   protected boolean isBeanReentrant() {
      return (m_isReentrant);
   }

   public boolean isSessionBean() {
      return (false);
   }
}
