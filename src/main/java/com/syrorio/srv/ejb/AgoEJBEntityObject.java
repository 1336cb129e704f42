package com.syrorio.srv.ejb;

import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgoObjectInputStream;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTransactionContext;
import com.syrorio.srv.api.AgoEjbHomeStats;
import com.syrorio.srv.trans.AgTransactionManager;
import com.sun.ejb.portable.HandleImpl;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;

public abstract class AgoEJBEntityObject extends AgoEJBObject
{
	protected AgoEJBEntityObject() throws RemoteException
	{
		super( null, null, null );
	}	// end of AgoEJBEntityObject...


	private Object buildKey( Object key ) throws RemoteException
	{
		AgoEJBEntityHome home = (AgoEJBEntityHome)m_home;
		AgiDataRow row = home.m_dataManager.getDataRowTemplate( "EJBPKeyDataset" );
		row.setData( 0, key );
		return home.constructEntityBeanPK( row );
	}


	protected double bytesToDouble( byte[] buf )
	{
		long bits = bytesToLong( buf );

		return Double.longBitsToDouble( bits );
	}	// end of bytesToDouble...


	protected float bytesToFloat( byte[] buf )
	{
		int bits = bytesToInt( buf );

		return Float.intBitsToFloat( bits );
	}	// end of bytesToFloat...


	protected int bytesToInt( byte[] buf )
	{
		int ret = (0xFF & buf[0])
				| (0xFF00 & (buf[1] << 8))
				| (0xFF0000 & (buf[2] << 16))
				| (0xFF000000 & (buf[3] << 24));

		return ret;
	}	// end of bytesToInt...


	protected long bytesToLong( byte[] buf )
	{
		long ret = (0xFFL & buf[0])
				| (0xFF00L & ((long)buf[1] << 8))
				| (0xFF0000L & ((long)buf[2] << 16))
				| (0xFF000000L & ((long)buf[3] << 24))
				| (0xFF00000000L & ((long)buf[4] << 32))
				| (0xFF0000000000L & ((long)buf[5] << 40))
				| (0xFF000000000000L & ((long)buf[6] << 48))
				| (0xFF00000000000000L & ((long)buf[7] << 56));

		return ret;
	}	// end of bytesToLong...


	protected short bytesToShort( byte[] buf )
	{
		short ret = (short)((0xFF & buf[0])
				| (0xFF00 & (buf[1] << 8)));

		return ret;
	}	// end of bytesToShort...


	protected AgoEJBCompletionAction checkEJBBegin( int method, int txAttr ) throws RemoteException
	{
		AgoEJBCompletionAction action = null;
		boolean txStarted = false;

		try
		{
			AgiSession currSession = AmbryThread.getCurrentSession();
			MetaData oldThreadEnvMeta = AmbryThread.getJavaCompEnvMeta();
			Principal callPrincipal = checkSecurityBegin( method );
			Thread th = Thread.currentThread();
			action = new AgoEJBCompletionAction( callPrincipal, currSession, th.getContextClassLoader() );
			action.setOldThreadEnvMeta( oldThreadEnvMeta );
			checkTransactionBegin( action, txAttr );
			txStarted = true;
			Transaction currTran = ((AgoEJBEntityHome)super.m_home).electTransaction();
			AgoEJBEntityBean beanHelper = locateBeanHelper( currTran );

			if ( beanHelper == null )
			{
				beanHelper = new AgoEJBEntityBean( super.m_home );
				AgiTransactionContext tctx = super.m_container.getTransactionContext( currTran );

				if ( tctx != null )
				{
					tctx.registerBean( beanHelper, beanHelper.getKey(), super.m_home );
				}
			}

			beanHelper.checkIfValid();
			beanHelper.checkCallerBegin();
			action.setBeanHelper( beanHelper );
			action.setBeanEnvironmentMeta( super.m_info.getEnvironmentMeta() );
			ClassLoader cl = super.m_home.getClassLoader();

			if ( !cl.equals( th.getContextClassLoader() ) )
			{
				th.setContextClassLoader( cl );
			}	// end of if ( !cl.equals( th.getContextClassLoader() ) )...

			action.setContinue();
			incrementStats( AgoEjbHomeStats.EJBOBJ_INVOKE );
		}
		catch ( RemoteException ex )
		{
			incrementStats( AgoEjbHomeStats.EJBOBJ_REJECT );
			throw ex;
		}	// end of catch...
		finally
		{
			if ( txStarted && !action.getContinue() )
			{
				super.m_home.checkTransactionEnd( action );
			}
		}	// end of finally...

		return action;
	}	// end of checkEJBBegin...


	protected void checkEJBEnd( AgoEJBCompletionAction action ) throws RemoteException
	{
		if ( ( action != null ) && ( action.getContinue() ) )
		{
			AgoEJBEntityBean beanHelper = (AgoEJBEntityBean)action.getBeanHelper();

			if ( beanHelper != null )
			{
				beanHelper.checkCallerEnd();
			}	// end of if ( beanHelper != null )...

			super.m_home.checkSecurityEnd( action.getPrincipal());
			super.m_home.checkTransactionEnd( action );

			AgiSession delSession = AmbryThread.getCurrentSession();

			action.restoreBeanEnvironmentMeta();
			AmbryThread.setCurrentSession( action.getRestoreSession(), action.getOldThreadEnvMeta());
			super.m_container.getServer().removeEJBSession( delSession );

			ClassLoader cl = super.m_home.getClassLoader();
			ClassLoader ocl = action.getRestoreClassLoader();

			if ( !cl.equals( ocl ) )
			{
				Thread.currentThread().setContextClassLoader( ocl );
			}	// end of if ( !cl.equals( ocl ) )...
		}	// end of if ( ( action != null ) && ( action.getContinue() ) )...
	}	// end of checkEJBEnd...


	protected abstract void checkModified( AgoEJBCompletionAction action ) throws RemoteException;


	protected Principal checkSecurityBegin( int method ) throws RemoteException
	{
		return super.m_home.checkSecurityBegin( method );
	}	// end of checkSecurityBegin...


	protected void checkTransactionBegin( AgoEJBCompletionAction action, int txAttr )
			throws TransactionRequiredException, RemoteException
	{
		TransactionManager tm = AgTransactionManager.getTransactionManager();
		AgiTransactionContext tctx = null;

		try
		{
			Transaction currTran = tm.getTransaction();

			// txAttr is the transaction attribute code of the invoked method
			switch ( txAttr )
			{
				case 2:
				{
					if ( currTran != null )
					{
						action.pushContainerTransactionContext( currTran, super.m_container );
					}	// end of if ( currTran != null )...

					break;
				}	// end of case...

				case 3:
				{
					if ( currTran == null )
					{
						tm.begin();
						Transaction newTran = tm.getTransaction();
						super.m_container.createTransactionContext( newTran );
						action.setTxAction( AgoEJBCompletionAction.TX_COMMIT );
						tctx = super.m_container.getTransactionContext( newTran );
						tctx.setContainerTransactionContext( true );
					}	// end of if ( currTran == null )...
					else
					{
						action.pushContainerTransactionContext( currTran, super.m_container );
					}

					break;
				}	// end of case...

				case 5:
				{
					if ( currTran == null )
					{
						if ( super.m_container.debugLevel() > 0 )
						{
							System.out.println( "AgoEJBSessionObject: transaction is mandatory and we don't have one, show stack trace" );
							Thread.dumpStack();
						}	// end of if ( super.m_container.debugLevel() > 0 )...

						throw new TransactionRequiredException();
					}	// end of if ( currTran == null )...
					else
					{
						action.pushContainerTransactionContext( currTran, super.m_container );
					}

					break;
				}	// end of case...

				case 4:
				{
					if ( currTran != null )
					{
						action.setTxAction( AgoEJBCompletionAction.TX_COMMIT_RESUME, currTran );
						tm.suspend();
					}	// end of if ( currTran != null )...
					else
					{
						action.setTxAction( AgoEJBCompletionAction.TX_COMMIT );
					}

					tm.begin();
					Transaction newTran = tm.getTransaction();
					super.m_container.createTransactionContext( newTran );
					tctx = super.m_container.getTransactionContext( newTran );
					tctx.setContainerTransactionContext( true );
					break;
				}	// end of case...

				case 1:
				{
					if ( currTran != null )
					{
						action.setTxAction( AgoEJBCompletionAction.TX_RESUME, currTran );
						tm.suspend();
					}	// end of if ( currTran != null )...

					break;
				}	// end of case...

				case 6:
				{
					if ( currTran != null )
					{
						throw new RemoteException( m_IC.getString( EJBRsrc.ERR_TX_NEVER_NOT_ALLOWED ));
					}

					break;
				}	// end of case...

				case 7:
					throw new RemoteException( m_IC.getString( EJBRsrc.ERR_TX_BEAN_MANAGED_NOT_ALLOWED ));

				default:
					break;
			}	// end of switch ( txAttr )...
		}
		catch ( SystemException x )
		{
			throw new RemoteException( m_IC.getString( EJBRsrc.TRANSACTION_MANAGER_FAILURE ), x );
		}
		catch ( NotSupportedException x )
		{
			throw new RemoteException( m_IC.getString( EJBRsrc.TRANSACTION_MANAGER_FAILURE ), x );
		}

		return;
	}	// end of checkTransactionBegin...


	public EnterpriseBean getBean( AgoEJBCompletionAction action ) throws RemoteException
	{
		AgoEJBEntityBean beanHelper = (AgoEJBEntityBean)action.getBeanHelper();

		return beanHelper.getBean();
	}	// end of getBean...

	
	public AgiDataRow getEntityRow( AgoEJBCompletionAction action ) throws RemoteException
	{
		return ((AgoEJBEntityBean)action.getBeanHelper()).m_row;
	}	// end of getEntityRow...


	public Handle getHandle() throws RemoteException
	{
		Handle hdl = null;
		Object pKey = getKey();
		AgoEJBEntityBean beanHelper = locateBeanHelper( pKey );

		if ( beanHelper != null )
		{
			beanHelper.checkIfValid();
			hdl = beanHelper.m_handle;
		}	// end of if ( beanHelper != null )...

		if ( hdl == null )
		{
			AgoEJBEntityHome beanHome = (AgoEJBEntityHome)super.m_home;
			hdl = new HandleImpl( beanHome.exportEntityObject( pKey ));

			if ( beanHelper != null )
			{
				beanHelper.m_handle = hdl;
			}	// end of if ( beanHelper != null )...
		}	// end of if ( hdl == null )...

		return hdl;
	}	// end of getHandle...


	protected Object getKey()
	{
		Object pKey = null;
		AgoEJBEntityHome home = (AgoEJBEntityHome)super.m_home;

		try
		{
			byte[] keyBytes = super.m_home.m_current.get_object_id();

			if ( keyBytes == null )
			{
				return null;
			}	// end of if ( keyBytes == null )...

			switch ( home.m_keyType )
			{
				case -6:
					pKey = new Byte( keyBytes[0] );

					if ( !home.m_beanManaged )
					{
						pKey = buildKey( pKey );
					}	// end of if ( !home.m_beanManaged )...

					break;

				case 1:
				case 12:
					pKey = new String( keyBytes );

					if ( !home.m_beanManaged )
					{
						pKey = buildKey( pKey );
					}	// end of if ( !home.m_beanManaged )...

					break;

				case 91:
					pKey = Date.valueOf( new String( keyBytes ));

					if ( !home.m_beanManaged )
					{
						pKey = buildKey( pKey );
					}	// end of if ( !home.m_beanManaged )...

					break;

				case 92:
					pKey = Time.valueOf( new String( keyBytes ));

					if ( !home.m_beanManaged )
					{
						pKey = buildKey( pKey );
					}	// end of if ( !home.m_beanManaged )...

					break;

				case 93:
					pKey = Timestamp.valueOf( new String( keyBytes ));

					if ( !home.m_beanManaged )
					{
						pKey = buildKey( pKey );
					}	// end of if ( !home.m_beanManaged )...

					break;

				case 5:
					pKey = new Short( bytesToShort( keyBytes ));

					if ( !home.m_beanManaged )
					{
						pKey = buildKey( pKey );
					}	// end of if ( !home.m_beanManaged )...

					break;

				case 4:
					pKey = new Integer( bytesToInt( keyBytes ));

					if ( !home.m_beanManaged )
					{
						pKey = buildKey( pKey );
					}	// end of if ( !home.m_beanManaged )...

					break;

				case 6:
				case 7:
					pKey = new Float( bytesToFloat( keyBytes ));

					if ( !home.m_beanManaged )
					{
						pKey = buildKey( pKey );
					}	// end of if ( !home.m_beanManaged )...

					break;

				case 8:
					pKey = new Double( bytesToDouble( keyBytes ));

					if ( !home.m_beanManaged )
					{
						pKey = buildKey( pKey );
					}	// end of if ( !home.m_beanManaged )...

					break;

				default:
					/*
					 * any other key type is held as a serialized object
					 */
					ClassLoader cl = super.m_home.getClassLoader();
					ByteBufferInputStream in = new ByteBufferInputStream( keyBytes );
					AgoObjectInputStream bin = new AgoObjectInputStream( in, cl );
					pKey = bin.readObject();
					in.close();
			}	// end of switch ( home.m_keyType )...
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();

			return null;
		}	// end of catch...

		return pKey;
	}	// end of getKey...


	public Object getPrimaryKey() throws RemoteException
	{
		return getKey();
	}	// end of getPrimaryKey...


	public boolean isIdentical( EJBObject obj ) throws RemoteException
	{
		if ( obj == null )
		{
			return false;
		}	// end of if ( obj == null )...

		AgoEJBEntityHome home = (AgoEJBEntityHome)super.m_home;

		if ( super.m_home.m_ejbHome.getClass().getName().equals( obj.getEJBHome().getClass().getName()))
		{
			return obj.getPrimaryKey().equals( getPrimaryKey());
		}	// end of if ( super.m_home.m_ejbHome.getClass().getName().equals( obj.getEJBHome().getClass().getName()))...

		return false;
	}	// end of isIdentical...


	public boolean isModified( AgoEJBCompletionAction action ) throws RemoteException
	{
		AgoEJBEntityBean beanHelper = (AgoEJBEntityBean)action.getBeanHelper();

		if ( beanHelper == null )
		{
			return false;
		}	// end of if ( beanHelper == null )...

		return ( beanHelper.m_changeNumber != -1 );
	}	// end of isModified...


	public EntityBean loadBean( AgoEJBCompletionAction action ) throws RemoteException
	{
		try
		{
			AgoEJBEntityBean beanHelper = (AgoEJBEntityBean)action.getBeanHelper();

			return beanHelper.loadBean();
		}
		catch ( FinderException ex )
		{
			throw new NoSuchObjectException( EJBRsrc.getIC().getString( EJBRsrc.ERR_NO_ENTITY_OBJECT_EXISTS ));
		}	// end of catch...
	}	// end of loadBean...


	private AgoEJBEntityBean locateBeanHelper() throws RemoteException
	{
		Object pKey = getKey();
		return locateBeanHelper( pKey );
	}	// end of locateBeanHelper...


	private AgoEJBEntityBean locateBeanHelper( Object pKey ) throws RemoteException
	{
		Transaction tran = ((AgoEJBEntityHome)super.m_home).electTransaction();
		return locateBeanHelper( tran, pKey );
	}	// end of locateBeanHelper...


	private AgoEJBEntityBean locateBeanHelper( Transaction tran ) throws RemoteException
	{
		Object pKey = getKey();
		return locateBeanHelper( tran, pKey );
	}	// end of locateBeanHelper...


	private AgoEJBEntityBean locateBeanHelper( Transaction tran, Object pKey )
			throws RemoteException
	{
		if ( pKey == null )
		{
			return null;
		}	// end of if ( pKey == null )...

		AgiTransactionContext tctx = super.m_container.getTransactionContext( tran );
		AgoEJBEntityBean beanHelper = null;

		if ( tctx != null )
		{
			return (AgoEJBEntityBean)tctx.obtainBean( pKey, super.m_home );
		}	// end of if ( tctx != null )...
		else
		{
			return null;
		}
	}	// end of locateBeanHelper...


	public void remove() throws RemoteException, RemoveException
	{
		try
		{
			Transaction tran = ((AgoEJBEntityHome)super.m_home).electTransaction();
			AgoEJBEntityBean beanHelper = this.locateBeanHelper( tran );

			if ( beanHelper == null )
			{
				beanHelper = new AgoEJBEntityBean( super.m_home );
			}	// end of if ( beanHelper == null )...
			else
			{
				beanHelper.checkIfValid();
			}	// end of if/else...

			beanHelper.m_deleted = true;

			AgoEJBEntityHome beanHome = (AgoEJBEntityHome)super.m_home;

			AgiTransactionContext tctx = super.m_container.getTransactionContext( tran );

			if ( tctx != null )
			{
				beanHelper.m_changeNumber = tctx.getNextChangeNumber();
				tctx.registerBean( beanHelper, beanHelper.getKey(), super.m_home );
				RemoteException ex = tctx.flushTransactionCache( false );

				if ( ex != null )
				{
					throw ex;
				}	// end of if ( ex != null )...
			}	// end of if ( tctx != null )...
			else
			{
				beanHelper.m_changeNumber = 1;
				RemoteException ex = beanHelper.beforeCompletion( true );

				if ( ex != null )
				{
					throw ex;
				}	// end of if ( ex != null )...
			}	// end of if ( tctx != null )...
		}
		catch ( NoSuchEntityException ex )
		{
			throw ex;
		}
		catch ( EJBException ex )
		{
			RemoveException rex = null;
			Exception ex2 = ex.getCausedByException();

			if ( ex2 == null )
			{
				rex = new RemoveException( ex.getMessage());
			}	// end of if ( ex2 == null )...
			else
			{
				if ( ex2 instanceof RemoveException )
				{
					rex = (RemoveException)ex2;
				}	// end of if ( ex2 instanceof RemoveException )...
				else
				{
					if ( ex2 instanceof ObjectNotFoundException )
					{
						throw new RemoteException( ex.getMessage());
					}	// end of if ( ex2 instanceof ObjectNotFoundException )...
					else
					{
						rex = new RemoveException( ex2.getMessage());
					}	// end of if/else...
				}	// end of if/else...
			}	// end of if ( ex2 == null )...

			throw rex;
		}
		catch ( DuplicateKeyException ex )
		{
			throw new RemoteException( ex.getMessage());
		}
		catch ( RemoteException ex )
		{
			throw ex;
		}
	}	// end of remove...


	public void setBean( EnterpriseBean bean ) throws RemoteException
	{
		AgoEJBEntityBean beanHelper = locateBeanHelper();

		if ( beanHelper != null )
		{
			beanHelper.m_bean = ((EntityBean)bean);
		}	// end of if ( beanHelper != null )...
	}	// end of setBean...


	protected void setModified( AgoEJBCompletionAction action ) throws RemoteException
	{
		AgoEJBEntityHome beanHome = (AgoEJBEntityHome)super.m_home;
		Transaction tran = beanHome.electTransaction();
		AgoEJBEntityBean beanHelper = (AgoEJBEntityBean)action.getBeanHelper();

		try
		{
			if ( beanHelper != null )
			{
				beanHelper.checkIfValid();
				beanHelper.m_settingModified = true;
			}	// end of if ( beanHelper != null )...

			if ( ( tran == null ) || ( beanHelper.m_changeNumber == -1 ) || ( beanHelper.m_new ))
			{
				AgiDataRow newRow = null;

				if ( !beanHome.m_beanManaged )
				{
					newRow = beanHome.depopulateEntityBean( beanHelper.m_bean, beanHelper.m_row );
				}	// end of if ( !beanHome.m_beanManaged )...

				if ( ( beanHome.m_beanManaged ) || ( newRow != null ))
				{
					if ( ( tran == null ) || ( beanHelper.m_changeNumber == -1 ))
					{
						AgiTransactionContext tctx = super.m_container.getTransactionContext( tran );

						try
						{
							if ( tctx == null )
							{
								beanHelper.m_changeNumber = 1;
								beanHelper.m_modified = true;
								RemoteException ex = beanHelper.beforeCompletion( true );

								if ( ex != null )
								{
									throw ex;
								}	// end of if ( ex != null )...
							}	// end of if ( tctx == null )...
							else
							{
								RemoteException ex = tctx.flushTransactionCache( false );

								if ( ex != null )
								{
									throw ex;
								}	// end of if ( ex != null )...

								beanHelper.m_changeNumber = tctx.getNextChangeNumber();
							}	// end of if ( tctx == null )...
						}
						catch ( EJBException ex )
						{
							throw new RemoteException( ( ex.getCausedByException() != null ) ? ex.getCausedByException().getMessage() : ex.getMessage());
						}
						catch ( DuplicateKeyException ex )
						{
							throw new RemoteException( ex.getMessage());
						}	// end of catch...

						if ( tran != null )
						{
							beanHelper.m_modified = true;
							tctx.registerBean( beanHelper, beanHelper.getKey(), super.m_home );
						}	// end of if ( tran != null )...
					}	// end of if ( ( tran == null ) || ( beanHelper.m_changeNumber == -1 ))...
				}	// end of if ( ( beanHome.m_beanManaged ) || ( newRow != null ))...
			}	// end of if ( ( tran == null ) || ( beanHelper.m_changeNumber == -1 ) || ( beanHelper.m_new ))...
		}
		finally
		{
			if ( beanHelper != null )
			{
				beanHelper.m_settingModified = false;
			}	// end of if ( beanHelper != null )...
		}	// end of finally...

		return;
	}	// end of setModified...
}	// end of AgoEJBEntityObject...
