package com.syrorio.srv.ejb;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.QSortCompare;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryUpdateRow;
import com.syrorio.srv.api.AgiEJBTransactionSynchronization;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTransactionContext;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.transaction.Transaction;

// ----------------------------------------------------------------------------------
/**
 * Wrapper class for EJB Entity bean instance
 */
public final class AgoEJBEntityBean implements AgiEJBTransactionSynchronization
{

	/**
	 * Instance of this bean
	 */
	protected EntityBean		  m_bean;
	/**
	 * Primary key of this bean
	 */
	protected Object			  m_key;
	/**
	 * Bean's handle if it has one
	 */
	protected Handle			  m_handle;
	/**
	 * Row data associated with bean
	 */
	protected AgiDataRow		  m_row;

	/**
	 * Flag indicating if the bean has yet to
	 * be populated with data from the row.
	 */
	protected boolean			  m_populated;
	/**
	 * Number of calls currently pending
	 * against this bean
	 */
	protected int				  m_callCount;
	/**
	 * -1 means no pending change.
	 */
	int 						  m_changeNumber	= -1;
	/**
	 * True means the next loadBean must set up the instance, context, row and population.
	 */
	boolean						  m_pooled				= true;
	boolean                       m_deleted;
	boolean                       m_deleting			= false;
	boolean					      m_new;
	boolean						  m_modified;
	boolean   	                  m_settingModified; 
	boolean							  m_gone;
	private boolean			      m_flushing			= false;
	private AgoEJBEntityHome	  m_home;
	private static AgoRsrcMgr	  m_IC				    = EJBRsrc.getIC();
	private AgoEJBEntityContext	  m_context;

	// ----------------------------------------------------------------------
	protected AgoEJBEntityBean ( AgoEJBHome home ) throws java.rmi.RemoteException
	{
		// The home must be an AgoEJBEntityHome, or this cast fails.
		m_home = (AgoEJBEntityHome) home;
	}

	/**
	 * This method is called after the transaction completes
	 */
	// ----------------------------------------------------------------------
	public void afterCompletion ( ) throws java.rmi.RemoteException
	{
	}

	/**
	 * This method is called before the transaction completes
	 * 
	 * @param commit
	 *            A boolean flag indicating if the transaction is
	 *            committing or rolling back.
	 * @return If an exception occurs, the caller should use the
	 *         returned value rather than re-sending the exception
	 */
	public RemoteException beforeCompletion( boolean commit )
			throws EJBException, DuplicateKeyException 
	{
		AgiDataRow modRow = null;
		boolean success = false;
		boolean ejbStored = false;
		Exception failure;
		Thread thread = Thread.currentThread();
		ClassLoader oldContextClassLoader = thread.getContextClassLoader();
		ClassLoader newContextClassLoader = ((AgoEJBHome)m_home).getClassLoader();
		MetaData oldBeanMeta = null;
		MetaData envMeta = AmbryThread.getJavaCompEnvMeta();
		MetaData newBeanMeta = ((AgoEJBHome) m_home).m_info.getEnvironmentMeta();
		Exception removeFailure = null;
		
		// The context class loader is swapped only when it differs, and the finally block restores
		// it under the same test.
		if ( !newContextClassLoader.equals(oldContextClassLoader) ) {
			thread.setContextClassLoader(newContextClassLoader);
		}
		// The current environment metadata is cloned before it is replaced, so the finally block
		// can restore it. If none was set, null is restored.
		if ( envMeta != null ) {
			oldBeanMeta = (MetaData) envMeta.clone();
		}
	    AmbryThread.setJavaCompEnvMeta(newBeanMeta);

		try {
			Transaction trans = m_home.electTransaction();
			AgiTransactionContext tctx = ((AgoEJBHome)m_home).m_container.getTransactionContext(trans);

			try {
				loadBean();
			}
			catch ( RemoteException ex ) {
				return ex;
			}
			// ejbStore is skipped for a new bean-managed instance, a deleted or gone bean, or when
			// there is no instance.
			if ( (m_new && m_home.m_beanManaged ) || m_deleted || m_gone || m_bean == null ) {
				// Does not require store
			}
			else {
				try {
					m_bean.ejbStore();
					ejbStored = true;
				}
				catch ( Exception ex ) {
					return ((AgoEJBObject)m_home.m_ejbObjectImpl).handleCallbackExceptions(ex);
				}
			}

			EntityBean bean = m_bean;
			// -1 marks the bean as unmodified, so isModified returns false from here on.
			m_changeNumber = -1;

			if ( m_home.m_beanManaged == false ) {

				if ( m_new ) {

					m_row = m_home.depopulateEntityBean(m_bean, null);

					// The insert gives null, a row of generated values to merge back, or any other
					// object, which is taken as the RemoteException to return.
					Object ret = m_home.m_dataManager.insert(this);
					if ( ret != null && !(ret instanceof AgiDataRow) )
						return (RemoteException) ret;
					modRow = (AgiDataRow)ret;
					if ( modRow != null ) {
						m_row = mergeChanges(m_row, modRow);
						m_home.populateEntityBean(bean, m_row);
					}

					// The key is built from the bean only after the insert, so any generated
					// values are already merged in.
					if ( m_key == null ) {
						// Extract PK from bean
						AgiDataRow key = m_home.extractEntityBeanPK(bean);
						// Build bean's PK from the extracted row
						m_key = m_home.constructEntityBeanPK(key);
					}

					// On rollback the bean is registered with the transaction context again.
					if ( commit == false && tctx != null ) {
						// If we're rolling back, register it again.
						tctx.registerBean(this, m_key, m_home);
					}
				}

				else {
					// Register completion action so we can check later if
					// there is
					// anything to flush.
					if ( m_modified == false && m_settingModified == false && ejbStored ) {
						AgiSession ams = AmbryThread.getCurrentSession();
						Principal principal = ams.getPrincipal();
						AgoEJBCompletionAction ca = new AgoEJBCompletionAction(principal, ams, Thread.currentThread().getContextClassLoader());
						ca.setBeanHelper(this);
						m_home.m_ejbObjectImpl.checkModified(ca);
					}

					// If modified, update.
					if ( m_modified ) {

						AgiDataRow newRow;
						newRow = m_home.depopulateEntityBean(m_bean, m_row);

						// Make certain the PK doesn't differ.
						if ( m_home.m_dataManager.isPKModified(newRow) ) {
							throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_CANNOT_MODIFY_PK, 
							  m_home.m_beanClassName, null));
						}

						Object ret = m_home.m_dataManager.update(this, newRow);
						if ( ret != null && !(ret instanceof AgiDataRow) ) {
							return (RemoteException) ret;
						}
						modRow = (AgiDataRow) ret;
						// The row is merged and the bean reloaded only when commit is false. On
						// commit the row is left as read.
						if ( !commit ) {

							// Update the retrieved row with changes that we
							// made. This
							// keeps it in sync with the changes while waiting
							// for a commit.
							m_row = mergeChanges(m_row, newRow);
							// Now merge in generated values now that update has
							// finished
							if ( modRow != null ) {
								m_row = mergeChanges(m_row, modRow);
								m_home.populateEntityBean(bean, m_row);
								
								// Let the bean reload from the merged row
								try {
									bean.ejbLoad();
								}
								catch ( Exception ex ) {
									return ((AgoEJBObject)m_home.m_ejbObjectImpl).handleCallbackExceptions(ex);
								}
							}
						}
					}
				}
			}

			if ( m_deleted ) {
				// ejbRemove must be called
				try {
					if ( m_bean != null ) {
					  // A second call while ejbRemove is in progress returns at once instead of
					  // removing twice.
					  if (m_deleting) {
                            return null;
					  }
                      
					  m_deleting = true;
						bean.ejbRemove();
					}
				}
				catch( Exception ex )
				{
					 removeFailure = ex;
					// Fall through to end of block
						
				}
				if ( removeFailure == null ) {
					if ( m_home.m_beanManaged == false )
					{
						Object ret = m_home.m_dataManager.delete(this);
						// Any non-null result from delete is returned as the failure. The flags
						// are cleared so rollback processing can call this method again.
						if ( ret != null )
						{
						 m_deleted = false;
						 m_deleting = false;							// May get called again as rollback is processed.
						 m_gone = true;
						 return (RemoteException) ret; // data manager returned exception
						}
					}
					// When deleted, we're dead
					m_gone = true;
					// When deleted, it can't be populated
					m_row = null;
					m_populated = false;
				}
				else
				{
				  m_deleted = false;
				  m_deleting = false;							// May get called again as rollback is processed.
				  m_gone = true;
				  return ((AgoEJBObject)m_home.m_ejbObjectImpl).handleSystemExceptions(removeFailure);
				}
			}

			// Reset state for the next transaction
			m_new = false;
			m_modified = false;
			m_deleted = false;
			m_deleting = false;							// May get called again as rollback is processed.
			success = true;
			return null;
		} 
		catch ( FinderException ex ) {
			failure = ex;
		}
		catch ( RemoteException ex ) {
			return ((AgoEJBObject)m_home.m_ejbObjectImpl).handleSystemExceptions(ex);
		}
		finally {
			RemoteException passivateResult = null;
			boolean passivateFailed = false;
			// The instance is passivated only after a successful commit. A bean that is gone loses
			// its instance; any other keeps it for the next transaction.
			if ( commit && success && m_bean != null) {
				try {
					if ( m_context != null ) {
						m_context.setEJBObject(null);
					}
					m_context = null;
					m_bean.ejbPassivate();
					m_bean.unsetEntityContext();

					if ( m_gone ) {
						m_bean = null;
					}
				} catch ( Exception ex ) {
					// Returning this after the restore below replaces any value or exception already
					// pending from the try block.
					passivateResult = ((AgoEJBObject)m_home.m_ejbObjectImpl).handleCallbackExceptions(ex);
					passivateFailed = true;
				}
			}
			if ( !newContextClassLoader.equals(oldContextClassLoader) ) {
				thread.setContextClassLoader(oldContextClassLoader);
			}
			AmbryThread.setJavaCompEnvMeta(oldBeanMeta);
			if ( passivateFailed ) {
				return passivateResult;
			}
		}
		// Only the FinderException path reaches this line.
		throw new EJBException( failure );
	}

	// ----------------------------------------------------------------------
	/**
	 * Check if we should allow another caller to enter
	 * 
	 * @exception java.rmi.RemoteException
	 *                Thrown if the bean is already in use and not reentrant
	 */
	protected void checkCallerBegin ( ) throws java.rmi.RemoteException
	{
		synchronized( this )
		{
			if ( m_home.m_beanReentrant == false )
			{
				// A non-reentrant bean refuses a second call, nested or concurrent. A reentrant
				// bean counts any number of calls.
				if (m_callCount > 0)
				{
					throw new java.rmi.RemoteException(m_IC.getString(EJBRsrc.ERR_BROKEN_NON_REENTRANT));
				}
			}
			m_callCount++;
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * Release a caller
	 */
	protected void checkCallerEnd ( )
	{
		synchronized( this )
		{
			// Must be paired with exactly one successful checkCallerBegin.
			m_callCount--;
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * Check if this bean has been removed
	 * 
	 * @exception java.rmi.RemoteException
	 *                Thrown if the bean is gone
	 */
	protected void checkIfValid ( ) throws java.rmi.RemoteException
	{
		if ( m_gone )
		{
			throw new NoSuchObjectException(EJBRsrc.getIC().getString(EJBRsrc.ERR_NO_ENTITY_OBJECT_EXISTS));
		}
	}

	// ----------------------------------------------------------------------
	/**
	 * Compare beans. Sorts based on change number.
	 */
	public int compare ( QSortCompare other, Object data )
	{
		// Beans sort by change number, so unmodified beans (-1) come first.
		AgoEJBEntityBean eb = (AgoEJBEntityBean) other;
		if ( m_changeNumber > eb.m_changeNumber )
			return (1);
		if ( m_changeNumber < eb.m_changeNumber )
			return (-1);
		return (0);
	}

	// ----------------------------------------------------------------------
	/**
	 * Check if beans are functionally equal
	 * 
	 * @return true if beans are equal
	 */
	public boolean equals ( Object key, EJBHome home )
	{
		AgoEJBEntityHome otherHome = (AgoEJBEntityHome) home;
		// Beans are equal only when both homes have the same JNDI name and the keys are equal. key
		// must not be null.
		if ( ((AgoEJBHome) otherHome).m_info.getJNDIName().equals(((AgoEJBHome) m_home).m_info.getJNDIName()) )
			if ( key.equals(m_key) )
				return (true);
		return (false);
	}

	// ----------------------------------------------------------------------
	/**
	 * Get Bean
	 * 
	 * @return associated EJBean
	 * @exception java.rmi.RemoteException
	 *                Thrown if call fails
	 */
	public EnterpriseBean getBean ( ) throws java.rmi.RemoteException
	{
		return (m_bean);
	}

	// ----------------------------------------------------------------------
	/**
	 * Return row
	 * 
	 * @return associated data row
	 * @see AgiDataRow
	 */
	public AgiDataRow getEntityRow ( )
	{
		return (m_row);
	}

	// ----------------------------------------------------------------------
	/**
	 * Get the primary key associated with this bean
	 * 
	 * @return primary key
	 * @exception java.rmi.RemoteException
	 *                Thrown if call fails
	 */
	protected Object getKey ( ) throws java.rmi.RemoteException
	{
		// The key is fetched once from the EJB object and cached.
		if ( m_key == null )
		{
			m_key = m_home.m_ejbObjectImpl.getKey();
		}
		return (m_key);

	}

	// ----------------------------------------------------------------------
	/**
	 * Invalidate the bean. This is usually done
	 * by modification of a related data source
	 * by another caller.
	 */
	public void invalidateBean ( )
	{
		// If a callback throws RemoteException, the remaining steps are skipped and m_bean keeps
		// its instance.
		try
		{
		  if ( m_context != null )
			  m_context.setEJBObject(null);
		  m_context = null;
		  m_bean.ejbPassivate();
          m_bean.unsetEntityContext();
		  m_bean = null;
        }
		catch ( RemoteException ex )
		{
        }
	}

	// ----------------------------------------------------------------------
	/**
	 * Check if this bean is being flushed.
	 */
	public boolean isFlushing ( )
	{
		return (m_flushing);
	}

	// ----------------------------------------------------------------------
	/**
	 * Check if we've been modified
	 * 
	 * @return true if we've been modified
	 */
	public boolean isModified ( )
	{
		return (m_changeNumber != -1);
	}

	/**
	 * Load the bean instance. If no bean instance exists, it is created and ejbLoad is called. Once a bean has been
	 * loaded, it is returned in the proper state for method invocation.
	 * 
	 * @return instance of this entity bean
	 * @exception FinderException
	 *                Thrown if entity not found
	 * @exception java.rmi.RemoteException
	 *                Thrown if system failure occurred
	 */
	// ----------------------------------------------------------------------
	public EntityBean loadBean ( ) throws java.rmi.RemoteException, FinderException
	{
		// Setup runs once after pooling. The flag is cleared first, so a failure further down is
		// not retried on the next call.
		if ( m_pooled )
		{

			// Reset flag
			m_pooled = false;

			// If no bean present, create one
			if ( m_bean == null )
			{
				try
				{
					m_bean = m_home.createBean(null);
                }
				catch ( RemoteException ex )
				{
					throw ((AgoEJBObject)m_home.m_ejbObjectImpl).handleSystemExceptions(ex);
                }

				// Set bean's context
				AgoEJBEntityContext ctxt = new AgoEJBEntityContext(((AgoEJBHome)m_home).m_container, m_home);
				try
				{
		  
					m_bean.setEntityContext(ctxt);
				}
				catch ( Exception ex )
				{
					throw ((AgoEJBObject)m_home.m_ejbObjectImpl).handleCallbackExceptions(ex);
				}

				// In this case we must set the PK before any entity bean
				// methods can be used.
				ctxt.setPrimaryKey(getKey());

				// Install EJBObject 
				ctxt.setEJBObject(m_home.m_ejbObjectImpl);
				
				m_context = ctxt;
      		}

			// If we lack a row, make one
			if ( m_row == null && m_home.m_beanManaged == false )
			{
				// Only container-managed beans read their row, by primary key. This may throw
				// FinderException.
				m_row = m_home.selectByPrimaryKey(getKey());
			}

			// If not yet populated, be sure bean is updated
			if ( m_populated == false )
			{
				// Marked as populated before the callbacks run, so a callback failure does not
				// repeat activation.
				m_populated = true;

				if ( m_home.m_beanManaged == false )
				{
					m_home.populateEntityBean(m_bean, m_row);
				}
				try
				{
					// Call ejbActivate & ejbLoad
					m_bean.ejbActivate();
					m_bean.ejbLoad();
				}
				catch ( Exception ex )
				{
					throw ((AgoEJBObject)m_home.m_ejbObjectImpl).handleCallbackExceptions(ex);
				}
			}
		}
        
		return (m_bean);
	}

	// ----------------------------------------------------------------------
	/**
	 * Merge the columns present in the modified row into the base row.
	 */
	private AgiDataRow mergeChanges ( AgiDataRow baseRow, AgiDataRow modifiedRow )
	{
		// Apply modifications to what was read
		if ( modifiedRow != null && baseRow != null )
		{
			// Update individual columns
			AgiBandDescriptor bandDesc = baseRow.getBandDescriptor();
			int count = bandDesc.getColumnCount();
			for (int ix = 0; ix < count; ix++)
			{
				// Only columns present in the modified row are copied. baseRow must be an
				// AmbryUpdateRow. If either row is null, baseRow is returned unchanged.
				if ( modifiedRow.isColumnPresent(ix) == true )
				{
					((AmbryUpdateRow)baseRow).setDataInternal(ix, modifiedRow.getData(ix));
				}
			}
		}
		return (baseRow);
	}

	/**
	 * Internal routine to associate context with bean. Not to be used by any component other than home helper object.
	 */
	protected void setEJBContext ( AgoEJBEntityContext context )
	{
		m_context = context;
	}

	// ----------------------------------------------------------------------
	/**
	 * Alter data associated with bean.
	 */
	public void setEntityRow ( AgiDataRow row )
	{
		m_row = row;
	}

	// ----------------------------------------------------------------------
	/**
	 * Set flushing flag.
	 */
	public void setFlushing ( boolean value )
	{
		m_flushing = value;
	}

}
