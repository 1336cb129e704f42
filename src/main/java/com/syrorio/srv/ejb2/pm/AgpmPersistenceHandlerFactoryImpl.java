/*
 * Builds the persistence handlers for a jar's entity beans from a metadata tree, in three passes
 * that initialize runs under the caller's class loader. Link-table row infos are read first.
 * Relation infos are then created and paired by relation ID. Finally each bean entry gets a row
 * info, an SQL handler, a row factory and one persistence handler, which is shared by its local
 * and remote homes and by its relation infos. Link row infos are removed from m_linkRowInfo as
 * their owning bean claims them, and any left over fail initialization.
 */
package com.syrorio.srv.ejb2.pm;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.api.AgiEJBSqlHandler;
import com.syrorio.shr.ejb2.api.AgiEntityRowFactory;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.sql.AgoAllValuesRowFactory;
import com.syrorio.shr.ejb2.sql.AgoPKOnlyRowFactory;
import com.syrorio.shr.ejb2.sql.AgoRowInfo;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ejb2.api.AgiEntityHome;
import com.syrorio.srv.ejb2.api.AgiPersistenceHandlerFactory;
import com.syrorio.srv.ejb2.base.AgoHome;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public final class AgpmPersistenceHandlerFactoryImpl 
implements AgiPersistenceHandlerFactory
{
	/**
	 * Relation infos per owning EJB name, in metadata order; filled by handleRelationshipInfo and
	 * read per bean by getRelationInfo.
	 */
	private HashMap m_relInfos = new HashMap();
	/**
	 * Caches data sources by resource-ref name, so each JNDI name is looked up once per factory.
	 */
	private HashMap m_dataSources = new HashMap();
	/**
	 * Row info by link table name; many-to-many relation sides look it up to build their link row
	 * factory.
	 */
	private HashMap m_linkTables = new HashMap();
	/**
	 * The same row infos keyed by owning EJB name; handlePersistenceInfo removes each entry as its
	 * bean is processed.
	 */
	private HashMap m_linkRowInfo = new HashMap();
	private boolean m_debug = false;
	
	private DataSource m_defaultDS;
	private AgiEJBSqlHandler m_defSqlHandler;
	private ClassLoader m_cl;

	/**
	 * Places each relation info at its order number, not its list position, so order numbers must
	 * run from 0 to size-1 with each used once: a larger number throws
	 * ArrayIndexOutOfBoundsException and a repeated one leaves a null slot. Returns null when the
	 * EJB has no relations.
	 */
	private AgpmRelationInfo[] getRelationInfo(String ejbName)
	{
		ArrayList list = (ArrayList)m_relInfos.get(ejbName);

		if (list == null)
			return null;
		
		int size = list.size(); 
		AgpmRelationInfo results[] = new AgpmRelationInfo[size];

		for (int i = 0; i < size; i++)
		{
			AgpmRelationInfo info = (AgpmRelationInfo)list.get(i);
			results[info.getRelationIndex()] = info;
		}

		if (AgoEJB2Debug.isDebug(ejbName, AgoEJB2Debug.EJB_PM_METADATA))
		{
			System.out.println("EJB " + ejbName + " has " + size + " relations.");
			for (int i = 0; i < size; i++)
			{
				AgpmRelationInfo info = (AgpmRelationInfo)list.get(i);
				info.dump();
			}
		}
		
		return results;
	}
	
	private void handleLinkTables(MetaData persistenceMeta)
	{
		AgiEntityRowInfo rowInfo;
		MetaData tableMeta;
		String tableName, ejbName; 
		MetaData linkTableList = persistenceMeta.findChild("EJBLinkTable", null, null);

		if (linkTableList == null)
			// the application does not have link tables
			return;

		// Each child must name both the table and the owning EJB; one row info goes into both maps
		// so the owning bean's SQL handler can later be set on it.
		for (tableMeta = linkTableList.getFirstChild(); tableMeta != null; tableMeta = tableMeta.getNextMetaData())
		{
			tableName = tableMeta.getStringValue("Name", null);
			ejbName = tableMeta.getStringValue("EJBName", null);
			if (tableName == null || ejbName == null)
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_METADATA, "link table name/ejb name");

			rowInfo = setupRowInfo(tableMeta);
			m_linkTables.put(tableName, rowInfo);
			m_linkRowInfo.put(ejbName, rowInfo);
		}
	}
	
	private void handlePersistenceInfo(MetaData persistenceInfo,
									   HashMap allHomes,
									   String jarFileName) 
	throws ClassNotFoundException,IllegalAccessException,SQLException,InstantiationException,NamingException 
	{
		MetaData beanList = persistenceInfo.findChild("EJBBeans", null, null);
		
		if (beanList == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_METADATA, "EJBBeans list");

		// List-wide isolation level, which a bean entry may override with its own value.
		int isolationLevel = beanList.getIntValue("EJBIsolationLevel", Connection.TRANSACTION_READ_COMMITTED);

		// now find the default datasource
		m_defaultDS = locateDataSource(beanList);
		// and find the default sql handler, if it exists
		String sqlHandlerClassName = beanList.getStringValue("EJBSQLHandler", null);
   
		// If the bean list sets an EJBResourceRef, the lookup above makes that data source the
		// default. This class is reused for beans that give a resource ref but no handler class,
		// and it stays null if the list names no handler class.
		Class defSqlHandlerClass = null;
		if (sqlHandlerClassName != null)
		{
			defSqlHandlerClass = m_cl.loadClass(sqlHandlerClassName);
			m_defSqlHandler = locateSQLHandler(beanList, defSqlHandlerClass, isolationLevel);
		}

		for (MetaData depInfo = beanList.getFirstChild(); depInfo != null; depInfo = depInfo.getNextMetaData())
		{
			MetaData tableMeta = depInfo.findChild("TABLE", null, null);

			// first determine the isolation level
			int il = depInfo.getIntValue("EJBIsolationLevel", isolationLevel);

			AgiEntityRowInfo rowInfo = setupRowInfo(tableMeta);

			// Example: a list level of 2 (read committed) and a bean level of 8 give il = 8, so
			// this handler is initialized with 8 and the bean gets a primary-key-only row factory.
			AgiEJBSqlHandler sqlHandler = locateSQLHandler(depInfo, defSqlHandlerClass, il);
			if (sqlHandler == null)					    
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_METADATA, "SQLHandler");

			String ejbName = depInfo.getStringValue("EJBName", null);
			if (ejbName == null)
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_METADATA, "ejbName");

			AgpmRelationInfo[] relationInfo = getRelationInfo(ejbName);

			// A link row info owned by this bean is removed from the map here, so leftovers can be
			// detected after all beans are processed.
			rowInfo.setup(sqlHandler);
			// a link table belonging to this EJB uses the same sql handler
			AgiEntityRowInfo linkRowInfo = (AgiEntityRowInfo)m_linkRowInfo.remove(ejbName);
			if (linkRowInfo != null)
				linkRowInfo.setup(sqlHandler);

			// Each homes entry holds the local home at index 0 and the remote home at 1; the bean
			// class comes from the local home when present, else from the remote one.
			Object[] homes = (Object[])allHomes.get(ejbName);
			AgiEntityHome localHome = (AgiEntityHome)homes[0];
			AgiEntityHome remoteHome = (AgiEntityHome)homes[1];

			AgiEntityHome home = localHome;
			Class pmClass = null;
			if (localHome != null)
				pmClass = ((AgoHome)localHome).getBeanInfo().getBeanClass();
			else
			{
				home = remoteHome;
				pmClass = ((AgoHome)remoteHome).getBeanInfo().getBeanClass();
			}
			
			AgpmPersistenceHandler persMgr = new AgpmPersistenceHandler(relationInfo, 
																		pmClass,
																		newRowFactory(rowInfo, il),
																		sqlHandler,
																		home,
																		jarFileName,
																		depInfo);

			// notify the entity beans about their persistence handler
			if (localHome != null)
				localHome.setPersistenceHandler(persMgr);
			if (remoteHome != null)
				remoteHome.setPersistenceHandler(persMgr);

			// ok. now notify the relation infos about this pm
			if (relationInfo != null)
			{
				for (int i = 0; i < relationInfo.length; i++)
				{
					AgpmRelationInfo relInfo = relationInfo[i];

					// A side with a link table gets its own row factory over that table's row
					// info, at this bean's isolation level.
					if (relInfo.hasLinkTable())
					{
						rowInfo = (AgiEntityRowInfo)m_linkTables.get(relInfo.getLinkTableName());
						relInfo.setMToNRowFactory(newRowFactory(rowInfo, il));
					}

					relInfo.setPersistenceHandler(persMgr);
					// verify runs only with metadata debugging on; a failed check is printed, not
					// thrown.
					if (m_debug)
					{
						if (relInfo.verify() == false)
						{
							System.out.println(">>> Verification failed: " + relInfo);
						}
						relationInfo[i].dump();
					}
				}
			}
		}
	}

	private void handleRelationshipInfo(MetaData persistenceMeta)
	{
		MetaData relationMeta;
		MetaData relationList = persistenceMeta.findChild("EJBRelationList", null, null);

		// relationships are optional
		if (relationList == null)
			return;

		relationMeta = relationList.getFirstChild();

		// Holds relations still waiting for a partner, keyed by relation ID; the second entry with
		// an ID is paired with the first, which is then removed. Example: IDs 3, 5, 3 pair the two
		// 3s and leave 5 unmatched.
		HashMap matchup = new HashMap();
		for (; relationMeta != null; relationMeta = relationMeta.getNextMetaData())
		{
			AgpmRelationInfo relationInfo = new AgpmRelationInfo(relationMeta);
			String fromEJB = relationInfo.getEJBName();

			ArrayList list = (ArrayList)m_relInfos.get(fromEJB);
			if (list == null)
			{
				list = new ArrayList();
				m_relInfos.put(fromEJB, list);
			}
			list.add(relationInfo);

			Integer id = new Integer(relationInfo.getRelationID());
			AgpmRelationInfo partnerInfo = (AgpmRelationInfo)matchup.remove(id);
			if (partnerInfo == null)
				matchup.put(id, relationInfo);
			else
			{
				partnerInfo.setPartnerInfo(relationInfo);
				relationInfo.setPartnerInfo(partnerInfo);
			}
		}

		// Unpaired relations are an error only in debug mode; otherwise their partner info stays
		// null.
		if (m_debug && matchup.size() != 0)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_NOT_PAIRED);
	}

	public void initialize(MetaData persistenceMeta,
						   HashMap homes,
						   ClassLoader cl,
						   String jarFileName)
	{
	    if (AgoEJB2Debug.isDebug(AgoEJB2Debug.EJB_PM_METADATA))
		    m_debug = true;

		if (persistenceMeta == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_METADATA, "");

		if (AgoEJB2Debug.isDebug(AgoEJB2Debug.EJB_PM_METADATA))
			persistenceMeta.DEBUGDump();

		// run with the given class loader as context class loader, restored afterwards
		Thread myThread = Thread.currentThread();
		ClassLoader originalLoader = myThread.getContextClassLoader();
		
		try
		{
			m_cl = cl;

			myThread.setContextClassLoader(m_cl);

			// Order matters: link tables must be mapped before relation sides look them up, and
			// relation lists must exist before handlePersistenceInfo reads them per bean.
			handleLinkTables(persistenceMeta);
			handleRelationshipInfo(persistenceMeta);
			handlePersistenceInfo(persistenceMeta, homes, jarFileName);
			
			// ok now let's check if we have link tables that we also need to treat...

			if (m_linkRowInfo.size() != 0)
				// we got link table info but no EJB matching them
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_LINK_TABLE_NOT_EMPTY);
		}
		catch (Exception ex)
		{
			// Checked exceptions from the passes, such as a failed JNDI lookup or class load, are
			// rethrown through EJBUtil.
			EJBUtil.throwEJBException(ex);
		}
		finally
		{
			// Restored even when a pass throws, so the calling thread keeps its own loader.
			myThread.setContextClassLoader(originalLoader);
		}
	}				

    public void initialize(Serializable data,
						   HashMap homes,
						   ClassLoader cl,
						   String jarFileName)
    {
	}				

	/**
	 * Resolves the node's EJBResourceRef: with none, the current default is returned; otherwise
	 * the cache is tried, then JNDI, and the result is cached.
	 */
	private DataSource locateDataSource(MetaData meta) 
	throws NamingException
	{
		DataSource ds;
		
		String resourceRef = meta.getStringValue("EJBResourceRef", null);
		if (resourceRef == null)
			return m_defaultDS;
		else
		{
			ds = (DataSource)m_dataSources.get(resourceRef);
			if (ds != null)
				return ds;

			InitialContext ctx = new InitialContext();
			if (m_debug)
				System.out.println("  now looking up: " + resourceRef);
			ds = (DataSource) ctx.lookup(resourceRef);
			if (ds == null)
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_METADATA, "EJBResourceRef");
			m_dataSources.put(resourceRef, ds);
			return ds;
		}
	}

	/**
	 * Returns the shared default handler only when the node names neither a handler class nor a
	 * resource ref. Otherwise it creates a new instance of the node's own class, or of the passed
	 * default class, and initializes it with the node's data source and isolation level. Returns
	 * null when no class is available.
	 */
	private AgiEJBSqlHandler locateSQLHandler(MetaData meta, Class sqlHandlerClass, int isolationLevel) 
	throws ClassNotFoundException,IllegalAccessException,InstantiationException,NamingException
	{										  
		String sqlHandlerClassName = meta.getStringValue("EJBSQLHandler", null);
		// if there is neither an sql handler nor a datasource defined, then lucky you, you'll
		// get the default datasource and default sql handler
		if (sqlHandlerClassName == null)
		{
			if (meta.getStringValue("EJBResourceRef") == null)
				return m_defSqlHandler;
		}

		// now look at whether there's an SQL handler. if there's not then you'll get the one
		// for the whole app

		if (sqlHandlerClassName != null)
			sqlHandlerClass = m_cl.loadClass(sqlHandlerClassName);

		if (sqlHandlerClass == null)
			return null;
			
		AgiEJBSqlHandler sqlHandler = (AgiEJBSqlHandler)sqlHandlerClass.newInstance();
			 
		DataSource ds = locateDataSource(meta);
			
		sqlHandler.initialize(ds, isolationLevel);
		return sqlHandler;
	}

	private AgiEntityRowFactory newRowFactory(AgiEntityRowInfo rowInfo, int isolationLevel)
	{
		// Read committed gives a factory for all column values, serializable one for primary-key-only
		// rows. Any other level is rejected.
		if (isolationLevel == Connection.TRANSACTION_READ_COMMITTED)
			return new AgoAllValuesRowFactory(rowInfo);
		else if (isolationLevel == Connection.TRANSACTION_SERIALIZABLE)
			return new AgoPKOnlyRowFactory(rowInfo);
		else
		{
			// Example: TRANSACTION_REPEATABLE_READ (4) from metadata ends here.
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_METADATA, "isolation level");
			return null;
		}
	}

	private AgiEntityRowInfo setupRowInfo(MetaData tableMeta)
	{
		return new AgoRowInfo(tableMeta);
	}
}
