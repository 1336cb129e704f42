/*
 * Keeps a bounded stack of reusable EJB contexts for one bean, created and destroyed through a
 * context factory that setContextFactory must supply before the other methods run. The initial
 * size, maximum size and pooling policy come from deployment metadata, with the constructor's
 * values as defaults. getFreeContext hands out a pooled or new context and putFreeContext returns
 * or destroys it. Both keep m_activeContexts, the count handed out, under the pool list's lock. A
 * maximum of zero or less disables pooling, so every request creates a new context.
 */
package com.syrorio.srv.ejb2.base;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.compctx.AgInvocationCtxMgrFactory;
import com.syrorio.srv.compctx.AgiInvocationContextMgr;
import com.syrorio.srv.ejb2.session.AgoSessionBeanInfo;
import com.syrorio.srv.ejb2.util.EJBUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EnterpriseBean;

/**
 * This is the generic pool of EJB contexts for the various bean types.
 */
public class AgoEJBContextPool
{
	private List			m_ctxtPool;
	private int			m_poolSizeInit;
	private int			m_poolSizeMax;
	private int			m_activeContexts;
	private AgiPooledContextFactory 	m_cf;
	/**
	 * Zero lets getFreeContext create contexts past the maximum; any other value makes an
	 * exhausted pool throw.
	 */
	private int			m_poolingPolicy;
	private AgoRemoteLocalBeanInfo	m_info;

	/* create the pool with the basic parameters */
	public AgoEJBContextPool(MetaData deploymentInfo, AgoRemoteLocalBeanInfo info, int defaultMaxSize, int defaultInitialSize, int defaultPoolingPolicy)
	{
		this.m_info 			= info;
		this.m_poolSizeInit			= deploymentInfo.getIntValue("EJBInitialPoolSize", defaultInitialSize);
		this.m_poolSizeMax			= deploymentInfo.getIntValue("EJBMaxPoolSize", defaultMaxSize);
		this.m_poolingPolicy	= deploymentInfo.getIntValue("EJBPoolingPolicy", defaultPoolingPolicy);
		// Without a list, getFreeContext and putFreeContext skip pooling and leave the active
		// count untouched.
		if (this.m_poolSizeMax > 0) {
			this.m_ctxtPool		= new ArrayList();
		}

		this.debug("CREATE");
	}

	private void debug(String what)
	{
		if (AgoEJB2Debug.isDebug(AgoEJB2Debug.EJB_CONTEXT_POOL)) {
			System.out.println("#### "+what+" Context Pool: INIT: "+this.m_poolSizeInit+" MAX: "+this.m_poolSizeMax+" SIZE: "+
					(this.m_ctxtPool==null?0:this.m_ctxtPool.size())+" ACTIVECONTEXTS: "+this.m_activeContexts+" BEAN: "+this.m_info.getBeanClassName());
		}
	}

	public AgoEJBContext getFreeContext()
		throws CreateException
	{
		AgoEJBContext ctxt = null;

		this.debug("GET");

		// no pooling
		if (this.m_ctxtPool == null) {
			return this.m_cf.createContext();
		}

		boolean tocreate = false;
		synchronized(this.m_ctxtPool) {
			int size = this.m_ctxtPool.size();
			if (size > 0) {
				// Takes from the end, so the most recently returned context is reused first.
				ctxt = (AgoEJBContext)this.m_ctxtPool.remove(size-1);
				this.m_activeContexts++;
			} else if (this.m_activeContexts < this.m_poolSizeMax) {
				tocreate = true;
			}
		}

		if (ctxt != null) {
			return ctxt;
		}

		// Example with a maximum of 2, two active and an empty pool: policy 0 creates a third
		// context and the count becomes 3, while any other policy raises a pool-exhausted
		// exception.
		if (!tocreate && this.m_poolingPolicy != 0)
		{
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_POOL_EXHAUSTED);
		} else {
			// Created outside the lock so the factory call does not hold up other threads; the
			// count rises only after creation succeeds.
			ctxt = this.m_cf.createContext();
			synchronized(this.m_ctxtPool) {
				this.m_activeContexts++;
			}
		}

		return ctxt;
	}

	public void initializePool() {
		if (this.m_poolSizeInit > 0) {
			Thread th = Thread.currentThread();
			ClassLoader	oldContextClassLoader = th.getContextClassLoader();
			ClassLoader	newContextClassLoader	= this.m_info.getClassLoader();
			MetaData	oldBeanMeta = null;
			MetaData	envMeta = AmbryThread.getJavaCompEnvMeta();
			MetaData	newBeanMeta   = this.m_info.getEnvironmentMeta();
	
			try {
				// The bean's class loader and environment metadata are installed on the thread
				// while contexts are built, and the finally block restores them.
				if (!newContextClassLoader.equals(oldContextClassLoader)) {
					th.setContextClassLoader(newContextClassLoader);
				}

				if (envMeta != null) {
					// A copy of the current environment is kept to be put back; it stays null if
					// the thread had none.
					oldBeanMeta = (MetaData)envMeta.clone();
				}
				AmbryThread.setJavaCompEnvMeta(newBeanMeta);

				// Stateless session beans need an invocation context while their contexts are created
				if (this.m_info instanceof AgoSessionBeanInfo && ((AgoSessionBeanInfo)this.m_info).isStatelessBean()) {
					AgiInvocationContextMgr m_icMgr = AgInvocationCtxMgrFactory.getInvocationContextMgr();
					for (int i=0; i<this.m_poolSizeInit; i++) {
						// Each stateless context is built inside its own invocation context, which
						// is deactivated even when creation fails.
						m_icMgr.createInvocationContext(this.m_info.getResourceReferences(), 1);
						try {
							this.m_ctxtPool.add(this.m_cf.createContext());
						} finally {
							m_icMgr.deActivateInvocationContext(true);
						}
					}
				} else {
					for (int i=0; i<this.m_poolSizeInit; i++) {
						this.m_ctxtPool.add(this.m_cf.createContext());
					}
				}
				this.debug("INIT");
			} catch (CreateException ce) {
				// Filling stops at the first failure; contexts already added stay pooled.
				// Prefilled contexts are not counted as active.
				ce.printStackTrace();
			} finally {
				if (!newContextClassLoader.equals(oldContextClassLoader)) {
					th.setContextClassLoader(oldContextClassLoader);
				}
				AmbryThread.setJavaCompEnvMeta(oldBeanMeta);
			}
		}
	}

	public void putFreeContext(AgoEJBContext ctxt, EnterpriseBean bean)
	{
		/* Contexts without a bean, or beyond the maximum pool size, are not pooled */
		if (this.m_ctxtPool != null) {
			synchronized (this.m_ctxtPool) {
				// Decremented before the pooling decision, whether or not the context is kept.
				this.m_activeContexts--;
				do {
					// Example with a maximum of 2: a returned context is kept while fewer than 2
					// are pooled, and a third is destroyed.
					if (bean != null && this.m_ctxtPool.size() < this.m_poolSizeMax) {
						this.m_ctxtPool.add(ctxt);
						this.debug("PUT");
						return;
					}
				} while(false);
			}
		} 

		// With a null bean the context is neither pooled nor destroyed here.
		if (bean != null) {
			this.m_cf.destroyContext(ctxt);
		}

		this.debug("DESTROYED");
	}

	public void setContextFactory(AgiPooledContextFactory cf) {
		this.m_cf = cf;
	}
}
