package com.syrorio.srv.ejb2.session;

import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoEJBContextPool;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/** 
 * Session-specific bean configuration information and services.
 * <P>
 * This class creates the context pool for SLSBs' and holds the context cache for SFSBs'.
 * This class also stores the timeout value for SFSBs' and whether the SFSB supports
 * crash recovery.
 * <P>
 * @see AgoRemoteLocalBeanInfo
 * @see com.syrorio.srv.ejb2.base.AgoBeanInfo
 * <P>
 */

public class AgoSessionBeanInfo extends AgoRemoteLocalBeanInfo
{
  private static final int      DEFAULT_TIMEOUT          = 300;
  
  private static final int      DEFAULT_MAX_POOL_SIZE    = 500;
  private static final int      DEFAULT_INITIAL_POOL_SIZE = 0;
  private static final int      DEFAULT_POOLING_POLICY   = 0;

  /** 
   * The set of all in-use session contexts for SFSBs by primary key.
   */
  protected HashMap     m_sessionContexts;
  /** 
   * The set of all in-use Bean client's for SFSBs by primary key.
   */
  protected Hashtable   m_ssComponents;      
  
  /**
   * Whether this bean is a SLSB.
   */
  private final boolean m_isStatelessBean;

  /**
   * Whether this bean supports crash recovery.
   */
  private final boolean m_isRecoverableBean;

  /**
   * The SFSB timeout.
   */
  private final int     m_sessionBeanTimeout;

  /**
   * Whether any contexts for this bean have passivated.
   */
  private boolean       m_hasPassivated = false;                            

  /**
   * The set of all "in-activation" or "in-passivation" session contexts for SFSBs by primary key.
   */
  private HashSet       m_contextInLoading = new HashSet();

//----- package level methods ------------------------------------------------------------------

  /**
   * The constructor.
   * <P>
   * @param container the EJB server container that manages beans of this sort.
   * @param roleMap the role map for this bean
   * @param rolesArray the roles for this bean
   * @param deploymentInfo the deployment information for this bean
   * @param cl the classloader to use to load the bean and interfaces.
   * @exception com.syrorio.rt.util.AgoUnrecoverableSystemException
   */

  public AgoSessionBeanInfo(AgoEJB2Container container, HashMap roleMap, String[] rolesArray, 
    MetaData deploymentInfo, ClassLoader cl) throws AgoUnrecoverableSystemException
  {
    super(container, roleMap, rolesArray, deploymentInfo, cl);
    // session type 0 is stateless, 1 (the default) is stateful
    int type = deploymentInfo.getIntValue("EJBSessionType", 1);
    // Only 0 means stateless. Any other value, including a missing setting, gives a stateful bean.
    m_isStatelessBean = (type == 0);
    
    if (m_isStatelessBean)
    {
      // Stateless beans reuse pooled contexts: by default up to 500, with none created up front.
      m_ctxtPool = new AgoEJBContextPool(deploymentInfo, this, DEFAULT_MAX_POOL_SIZE, DEFAULT_INITIAL_POOL_SIZE, DEFAULT_POOLING_POLICY);
      m_instanceType = 1;
    }
    else
    {
      m_instanceType = 2;
      
      // Only stateful beans get the keyed context map. For a stateless bean it stays null, so the
      // map-based methods below serve stateful beans.
      m_sessionContexts = new HashMap();
    }

    // Read for both bean kinds. Defaults to 300 when EJBSessionTimeout is absent.
    m_sessionBeanTimeout = deploymentInfo.getIntValue("EJBSessionTimeout", DEFAULT_TIMEOUT);
    m_isRecoverableBean = deploymentInfo.getBooleanValue("RecoverableBean", false);

    // Created on the first put. Get and remove treat null as "nothing stored".
    m_ssComponents = null;                              //lazy initialize
    
  }

  /**
   * Determines if the session context already exists or locks it if it does NOT.
   * <P>
   * @param key the key of the session context in question
   * @return if it exists, the session context; otherwise if it was just locked, null
   * <P>
   */

  protected AgoSessionContext checkContext(AgoStatefulSessionKey key)
  {
    /**
     * Wait to cache context for further use after another thread has been informed
     * that context exists for current key
     */

    synchronized (m_contextInLoading)
    {
      // The first caller for a key marks it as loading and gets null. That caller then owns the
      // load and must call uncheckContext for the key, or later callers for the same key wait
      // forever.
      if (m_contextInLoading.contains(key) == false)
      {
        m_contextInLoading.add(key);
       
        return null;
      }
      else
      {
        // Loops because notifyAll wakes waiters for every key, and each waiter must recheck its
        // own key.
        while ((m_contextInLoading.contains(key)) == true)
        {
          try
          {
            // Releases the monitor so the loading thread can enter uncheckContext.
            m_contextInLoading.wait();
          }
          catch (InterruptedException e)
          {
            // do nothing, exiting once resumed and context ready
          }
        }
      }
    }
    
    // Read after the wait ends. This can still return null if the loader stored no context for the
    // key.
    return getContext(key);
  }

  /**
   * Retrieves a session context from the cache for a SFSB or SLSB
   * <P>
   * @param key the SFSB context in question
   * @return the session context
   * <P>
   */

  AgoSessionContext getContext(AgoStatefulSessionKey key)
  {
    if (m_isStatelessBean)
    {
      if (m_sessionContexts == null)
        return null;

      synchronized (m_sessionContexts)
      {
        return ((AgoSessionContext)m_sessionContexts.get(key));
      }
    }
    else
    {
      synchronized (m_sessionContexts)
      {
        // Looking up a stateful context refreshes its last-used time, which keeps it out of the
        // timeout scan.
        AgoStatefulSessionContext result = (AgoStatefulSessionContext)
                                           m_sessionContexts.get(key);

        if (result != null)
          result.setLastUsedTime();

        return (result);
      }
    }              
  }
  
  /**
   * HashMap of Session contexts within the container for beans of this type.
   * <P>
   * @return HashMap of session contexts.
   * <P>
   */

  HashMap getContexts()
  {
    return(m_sessionContexts);
  }

  /**
   * Retrieves the Bean's <code>LOCAL</code> client component for an in-progress invocation.
   * <P>
   * @param key The current AgoStatefulSessionKey for the bean invocation
   * @return the local client component, or null if none is stored
   * <P>
   */

  protected AgoLocalStatefulSessionComponent getLocalStatefulSessionComponent(
    AgoStatefulSessionKey key)
  {
    AgoLocalStatefulSessionComponent result = null;

    if (m_ssComponents != null)
      result = (AgoLocalStatefulSessionComponent)m_ssComponents.get(key);
    
    return (result);
  }

  /**
   * Retrieves a session context from the cache for passivation of a SFSB.
   * <P>
   * @param key the SFSB context in question
   * @return the session context
   * <P>
   */

  AgoSessionContext getPassivationContext(AgoStatefulSessionKey key)
  {
    // Unlike getContext, this does not refresh the last-used time, so preparing to passivate does
    // not make the bean look recently used.
    synchronized (m_sessionContexts)
    {                                                          
      return ((AgoStatefulSessionContext)m_sessionContexts.get(key));
    }
  }

  /**
   * Obtains the timeout to use for this bean. (SFSB's only)
   * <p>
   * @return the timeout to use
   * <P>
   */

  public int getSessionBeanTimeout()
  {
    return (m_sessionBeanTimeout);
  }

  /** 
   * This bean type's passivation flag.
   */

  boolean hasPassivated()
  {
    return (m_hasPassivated);
  }

  /**
   * Whether the bean supports crash recovery. (SFSB's only)
   * <p>
   * @return whether the bean supports crash recovery.
   * <P>
   */

  public boolean isRecoverableBean()
  {
    return (m_isRecoverableBean);
  }

  /**
   * Indicates if this bean component represents SessionBean
   * <p>
   * @return true
   */
  public boolean isSessionBean()
  {
    return true;
  }

  /**
   * Whether this bean is a SLSB. 
   * <p>
   * @return whether this bean is a SLSB.
   * <P>
   */

  public boolean isStatelessBean()
  {
    return m_isStatelessBean;
  }     

  /**
   * Iterates through the contexts for SFSBs
   * <P>
   * @return an iterator over the keys of all session contexts (SFSB's only)
   * <P>
   */

  Iterator iterateContexts()
  {
    synchronized (m_sessionContexts)
    {
      // The lock only guards creating the iterator. A caller iterating while others put or remove
      // contexts must hold m_sessionContexts itself, or the HashMap iterator may throw
      // ConcurrentModificationException.
      return (m_sessionContexts.keySet().iterator());
    }
  }

  /**
   * Locates a stateful session context whose context manager has timed out.
   * <P>
   * @param key the key of the stateful session context to locate
   * @param startTime the start time of the last timing interval.
   * @param maxInterval the maximum time interval since the last access.
   * @return the context if timed out; if not timed out, null.
   * <P>
   */

  AgoStatefulSessionContext locateTimeoutContext(AgoStatefulSessionKey key,
                                                 long startTime,
                                                 long maxInterval)
  {
    AgoStatefulSessionContext ctxt;
    AgoStatefulSessionContext result = null;

    // The idle check and the removal happen under one lock, so a context refreshed by getContext
    // cannot be removed between the two steps.
    synchronized (m_sessionContexts)
    {
      ctxt = (AgoStatefulSessionContext)m_sessionContexts.get(key);

      if (ctxt != null)
      {
        if (ctxt.isRecentlyUsed(startTime, maxInterval) == false)
          result = (AgoStatefulSessionContext)m_sessionContexts.remove(key);
      }
        
      return (result);
    }
  }

  void putContext(AgoStatefulSessionKey key, AgoSessionContext ctxt)
  {
    synchronized (m_sessionContexts)
    {
      // Replaces any context already stored under the same key.
      m_sessionContexts.put(key, ctxt);
    }
  }

  /**
   * Stores a Bean's <code>LOCAL</code> client component for an in-progress invocation.
   * @param pKey The current AgoStatefulSessionKey for the bean invocation
   * @param comp The client component for the bean invocation
   */
  
  protected void putLocalStatefulSessionComponent(AgoStatefulSessionKey pKey, 
    AgoLocalStatefulSessionComponent comp)
  {
    synchronized (this)
    {
      if (m_ssComponents == null)
        m_ssComponents = new Hashtable();
    }

    m_ssComponents.put(pKey, comp);
  }

  /**
   * Removes and returns the session context for a SFSB from the cache.
   * <P>
   * @param key the key of the session context to remove.
   * @return the removed session context.
   * <P>
   */

  AgoSessionContext removeContext(AgoStatefulSessionKey key)
  {
    synchronized (m_sessionContexts)
    {
      return (AgoSessionContext)m_sessionContexts.remove(key);
    }
  }
  
  /**
   * Removes a Bean's <code>LOCAL</code> client component for an in-progress invocation.
   * @param key The stateful key for the bean invocation
   */
  
  protected void removeLocalStatefulSessionComponent(AgoStatefulSessionKey key)
  {
    if (m_ssComponents != null)
      m_ssComponents.remove(key);
  }

  /**
   * Marks that contexts of this bean type have passivated.
   * <P>
   */

  void setHasPassivated()
  {
    m_hasPassivated = true;
  }
 
  /**
   * Allows other threads to proceed while accessing context for its key
   * <P>
   */

  protected void uncheckContext(AgoStatefulSessionKey key)
  {
    /**
     * Inform other threads of context's status and that activation/passivation
     * has completed
     */
     
    synchronized (m_contextInLoading)
    {
      // Clearing the key before notifyAll means woken waiters see the load as finished.
      // uncheckContext must follow every checkContext call that returned null.
      m_contextInLoading.remove(key);
      m_contextInLoading.notifyAll();
    }
  }
}
