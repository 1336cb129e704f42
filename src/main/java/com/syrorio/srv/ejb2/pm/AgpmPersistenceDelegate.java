/*
 * Keeps one entity bean's column values and relationship links in memory and turns the bean's
 * lifecycle calls into SQL run through the persistence handler's SQL handler.
 * initPersistenceHandler must run first, because nearly every method reads m_persHandler. A new
 * bean goes through initializeRowTemplate, then createState, then setCreateComplete. An existing
 * bean uses loadState, storeState and removeState. Relationship partners sit in m_relations, one
 * slot per relation index, and are loaded lazily by ensureRelationship. Both sides of a pair are
 * kept in step by writing into the partner delegate's arrays and columns directly. The finder and
 * select methods run queries and map each result row to a key, a bean or a component through an
 * entity home.
 */
package com.syrorio.srv.ejb2.pm;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgoObjectInputStream;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.ejb2.api.AgiEJBSqlHandler;
import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowFactory;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.ejb2.api.AgiEntityComponent;
import com.syrorio.srv.ejb2.api.AgiPersistenceHandler;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

public class AgpmPersistenceDelegate
{
	/**
	 * Return-shape codes for the finder and select methods: one object, a List-backed collection,
	 * or a HashSet. Any other value raises EJBException with ERR_BAD_TYPE.
	 */
	public static final int FIND_SINGLETON = 1;
	public static final int FIND_COLLECTION = 2;
	public static final int FIND_SET = 3;

	private final AgpmiPersistence m_bean;
	/**
	 * Current column values of the bean. It is null before a load or template and again after
	 * cleanup, and most accessors then throw ERR_REMOVED.
	 */
	private AgiEntityRow m_row;
	/**
	 * Indexed by relation index. Each slot holds null, the partner bean for a to-one relation, or
	 * an AgpmOneToManySet/AgpmManyToManySet for a to-many relation. The array is created lazily
	 * and sized by nRelationships.
	 */
	private Object[] m_relations;
	/**
	 * Parallel to m_relations. A slot is true once it has been queried or filled by a partner
	 * delegate, so ensureRelationship does not query it again.
	 */
	private boolean[] m_loadedRelations;
	private AgpmPersistenceHandler m_persHandler;
	/**
	 * True from initializeRowTemplate until setCreateComplete. While it is set, primary key
	 * columns may be written and getRelationship refuses with ERR_NO_CMR.
	 */
	private boolean m_creating;
	/**
	 * Set by initializeRowTemplate and cleared by createState and cleanup. While it is set,
	 * storeState writes nothing, so the template row is never sent as an UPDATE before its INSERT.
	 */
	private boolean m_ignoreFlush;

	public AgpmPersistenceDelegate(AgpmiPersistence bean)
	{
		this.m_bean = bean;
	}

	public AgpmPersistenceDelegate(AgpmiPersistence bean, AgiEntityRow row)
	{
		this.m_bean = bean;
		this.m_row = row;
	}

	/**
	 * Inserts one link-table row joining the two delegates' beans. The row is built by
	 * setupManyManyRow from both rows, and an SQLException becomes an EJBException.
	 */
	private void addCMRPersistenceField(AgpmRelationInfo fromInfo, AgpmPersistenceDelegate fromDelegate, AgpmPersistenceDelegate toDelegate)
	{
		AgpmRelationInfo toInfo = fromInfo.getPartnerInfo();

		try
		{
			String sql = fromInfo.getMToNInsertSQL();
			AgiEntityRow row = setupManyManyRow(fromDelegate.m_row, fromInfo, toDelegate.m_row, toInfo);
			AgiEJBSqlHandler sqlHandler = m_persHandler.getSQLHandler();
			sqlHandler.executeInsertStmt(sql, row);
		}
		catch (SQLException ex)
		{
			EJBUtil.throwEJBException(ex);
		}
	}

	/**
	 * Unlike getCMPField, this skips the entity-context primary key check and only requires a row.
	 */
	public Object alwaysGetCMPField(int pos)
	{
		if (m_row == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_REMOVED);

		return m_row.getData(pos);
	}

	/**
	 * Points a single-valued relation at newObject's bean and updates both sides. Null clears the
	 * relation. A one-to-one swap detaches the old partners of both beans. Otherwise this bean
	 * moves from the old partner's set into the new partner's set.
	 */
	private void assignRelationship(int pos, Object newObject)
	{
		if (m_row == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_REMOVED);

		/* This call to getPrimaryKey is to force a test of the bean context. */
		Object primarykey = m_bean.getEntityContext().getPrimaryKey();
		// Loads the current partner first, so oldBean reflects the stored link rather than an
		// unloaded null.
		ensureRelationship(pos);
		AgpmiPersistence oldBean = (AgpmiPersistence) m_relations[pos];
		AgpmiPersistence newBean = getBeanFromObject((AgiEntityComponent) newObject);
		if (AgoEJB2Debug.isDebug())
		{
			dp(new StringBuffer("[%PM%-set relationship] ").append(m_bean).append(" from ").append(oldBean).append(" to ").append(newBean).toString());
		}

		// Compared by identity, so reassigning the same partner, or null to null, changes nothing.
		if (oldBean == newBean)
		{
			return;
		}

		AgpmRelationInfo myInfo = getRelationInfo(pos);

		if (newBean == null)
		{
			if (myInfo.isMultiplicityOneToOne())
			{
				removeToOneRelationship(myInfo);
			}
			else
			{
				AgpmPersistenceDelegate oldDelegate = oldBean.getPersistenceDelegate();
				// The old partner holds this bean in its to-many set at the partner relation
				// index. Removing it there, nulling the local slot and clearing the foreign key
				// columns detaches both sides.
				AgpmOneToManySet oldSet = (AgpmOneToManySet) oldDelegate.getRelationship(myInfo.getPartnerInfo().getRelationIndex());
				oldSet.internalRemove(m_bean);
				m_relations[pos] = null;
				clearCMRPersistenceField(myInfo, this);
			}
			return;
		}

		AgpmPersistenceDelegate newDelegate = newBean.getPersistenceDelegate();
		// A target whose delegate has no row, for example one already removed, is rejected.
		if (newDelegate.m_row == null)
		{
			throwIllegalArgument(44);
		}

		AgpmRelationInfo newInfo = myInfo.getPartnerInfo();

		// When neither side of a one-to-one has columns to update, reassignment is refused with
		// ERR_CHANGE_PK.
		if (myInfo.isMultiplicityOneToOne() && !newInfo.updateRequired() && !myInfo.updateRequired())
		{
			EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_CHANGE_PK);
		}

		int toPos = newInfo.getRelationIndex();
		if (myInfo.isMultiplicityOneToOne())
		{
			// Both beans are detached from their current partners before relinking, so no third
			// bean keeps a stale back-reference.
			if (oldBean != null)
				removeToOneRelationship(myInfo);

			newDelegate.removeToOneRelationship(newInfo);
			newDelegate.ensureRelationship(toPos);

			m_relations[pos] = newBean;
			newDelegate.m_relations[toPos] = m_bean;
			// Copies the linking column values in each direction where that side's info says an
			// update is required.
			setCMRPersistenceField(myInfo, m_bean.getPersistenceDelegate(), newInfo, newDelegate);
		}
		else
		{
			if (oldBean != null)
			{
				AgpmPersistenceDelegate oldDelegate = oldBean.getPersistenceDelegate();
				// The old partner is of the same type as the new one, so this bean sits in the old
				// partner's set at the same index toPos.
				AgpmOneToManySet oldSet = (AgpmOneToManySet) oldDelegate.getRelationship(toPos);
				oldSet.internalRemove(m_bean);
			}
			AgpmOneToManySet newSet = (AgpmOneToManySet) newDelegate.getRelationship(toPos);
			// The link is made through the new partner's set, which receives the local EJB object
			// rather than the bean.
			newSet.add(m_bean.getEntityContext().getEJBLocalObject());
		}
	}

	/**
	 * Written through setCMPField, so this only succeeds on a primary key column while m_creating
	 * is true.
	 */
	public void assignUUIDToPK(int loc)
	{
		String uuid = UUID.generate().toString();
		setCMPField(loc, uuid);
	}

	/**
	 * Invalidates every to-many set handed out, then drops all state. Afterwards m_row is null, so
	 * accessors throw ERR_REMOVED until a row is loaded or set again.
	 */
	public void cleanup()
	{
		if (m_relations != null)
		{
			int size = m_relations.length;
			for (int i = 0; i < size; i++)
			{
				Object obj = m_relations[i];

				if (obj instanceof AgpmOneToManySet)
					((AgpmOneToManySet) obj).invalidate();
			}
		}
		m_row = null;
		m_relations = null;
		m_loadedRelations = null;
		m_creating = false;
		m_ignoreFlush = false;
	}

	private void clearCMRPersistenceField(AgpmRelationInfo fromInfo, AgpmPersistenceDelegate fromDelegate)
	{
		clearCMRPersistenceField(fromInfo, fromDelegate, false);
	}

	/**
	 * Nulls the columns that carry this relation, but only when fromInfo says they live on
	 * fromDelegate's row. With forceToStore, that bean's ejbStore runs at once, so the cleared
	 * values are written during the removal instead of at a later flush.
	 */
	private void clearCMRPersistenceField(AgpmRelationInfo fromInfo, AgpmPersistenceDelegate fromDelegate, boolean forceToStore)
	{
		if (!fromInfo.updateRequired())
			return;

		int[] columnIndexes = fromInfo.getColumnIndexes();
		for (int j = 0; j < columnIndexes.length; j++)
		{
			fromDelegate.setCMPField(columnIndexes[j], null);

		}
		if (forceToStore)
		{
			try
			{
				((EntityBean) fromDelegate.m_bean).ejbStore();
			}
			catch (java.rmi.RemoteException ex)
			{
				EJBUtil.throwEJBException(ex);
			}
		}
	}

	/**
	 * Inserts the template row and clears its modified flags, so the next storeState does not
	 * rewrite the same values. Every relation slot is marked loaded, which stops
	 * ensureRelationship from querying for this bean's partners. m_creating stays set until
	 * setCreateComplete.
	 */
	public void createState(String sql)
	{
		try
		{
			AgiEJBSqlHandler sqlHandler = m_persHandler.getSQLHandler();
			sqlHandler.executeInsertStmt(sql, m_row);

			m_row.clearModified();

			int size = nRelationships();
			if (size > 0)
			{
				m_relations = new Object[size];
				m_loadedRelations = new boolean[size];
				for (int i = 0; i < size; i++)
				{
					m_loadedRelations[i] = true;
				}
			}
		}
		catch (SQLException ex)
		{
			EJBUtil.throwEJBException(ex);
		}
		m_ignoreFlush = false;
	}

	/**
	 * Debug output to standard out. Callers in this class guard it with AgoEJB2Debug.isDebug.
	 */
	public static void dp(String s)
	{
		System.out.println(s);
	}

	/**
	 * Fills relation slot pos on first use. It returns at once when the slot is already loaded or
	 * a partner delegate has already put a value there.
	 */
	private void ensureRelationship(int pos)
	{
		if (m_relations == null)
		{
			int size = nRelationships();
			m_relations = new Object[size];
			m_loadedRelations = new boolean[size];
		}
		if (m_loadedRelations[pos])
		{
			// Already loaded, or set by another delegate.
			return;
		}
		if (m_relations[pos] != null)
		{
			// If another delegate already set this, why load it?
			return;
		}

		// must now load relationship from database
		AgpmRelationInfo relationInfo = getRelationInfo(pos);
		int[] colIndexes = relationInfo.getColumnIndexes();
		// If every linking column on this row is null, there is no partner to find, so the slot is
		// marked loaded without a query. Example: with columns {3,4}, both null skips the query,
		// while a value in column 4 runs it.
		boolean skip = true;
		for (int i = 0; i < colIndexes.length && skip; i++)
		{
			if (m_row.getData(colIndexes[i]) != null)
			{
				skip = false;
			}
		}
		if (skip)
		{
			m_loadedRelations[pos] = true;
			return;
		}
		String sql = relationInfo.getSQLSelectString();
		ArrayList list = null;
		try
		{

			AgiEJBSqlHandler sqlHandler = m_persHandler.getSQLHandler();
			// The select's parameters are this row's values at the relation's column indexes.
			list = sqlHandler.executeSelectStmt(sql, m_row, colIndexes);

		}
		catch (SQLException ex)
		{
			EJBUtil.throwEJBException(ex);
		}
		AgpmRelationInfo partnerInfo = relationInfo.getPartnerInfo();
		AgpmPersistenceHandler persHandler = (AgpmPersistenceHandler) partnerInfo.getPersistenceHandler();

		// The slot is marked loaded before the result is examined, so it counts as loaded even
		// when an empty result or ERR_BAD_BEAN_STATE ends the method.
		m_loadedRelations[pos] = true;
		int size = list.size();
		// A to-one relation expects zero rows (null partner) or one row (that bean). Two or more
		// rows raise ERR_BAD_BEAN_STATE.
		if (relationInfo.isMultiplicityOneToOne() || relationInfo.isMultiplicityManyToOne())
		{
			if (list == null || size == 0)
			{
				m_relations[pos] = null;
				return;
			}
			else if (size == 1)
			{
				Object[] rowData = (Object[]) list.get(0);
				AgpmiPersistence bean = getEntityBean(persHandler, rowData);
				m_relations[pos] = bean;
				// For one-to-one, the partner's reverse slot is filled too, so it will not query
				// back for this bean.
				if (relationInfo.isMultiplicityOneToOne())
					bean.getPersistenceDelegate().internalSetRelationship(partnerInfo, m_bean);
				return;
			}
			else
			{
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_BAD_BEAN_STATE);
			}
		}

		// No rows leaves the slot null; getRelationship creates an empty set for it on demand.
		if (list == null || size == 0)
			return;

		AgpmOneToManySet set = null;
		if (relationInfo.isMultiplicityManyToMany())
			set = new AgpmManyToManySet(m_bean, relationInfo);
		else
			set = new AgpmOneToManySet(m_bean, relationInfo);

		m_relations[pos] = set;

		for (int i = 0; i < size; i++)
		{
			Object[] rowData = (Object[]) list.get(i);
			AgpmiPersistence bean = getEntityBean(persHandler.getEntityHome(), rowData);
			// Each child of a one-to-many gets its many-to-one slot set to this bean and marked
			// loaded.
			if (relationInfo.isMultiplicityOneToMany())
				bean.getPersistenceDelegate().internalSetRelationship(partnerInfo, m_bean);

			// Loaded partners go in through simplyAdd, not the add that other code uses for new
			// links.
			set.simplyAdd(bean);
		}
	}

	/**
	 * Runs a parameterised select. With a null home, each result is the row's first column;
	 * otherwise each row is turned into an entity component through that home. The results are
	 * then shaped by returntype. FIND_SINGLETON needs exactly one result: 0 rows throws
	 * ObjectNotFoundException, 2 rows throws FinderException ERR_TOO_MANY. FIND_COLLECTION keeps
	 * order and duplicates, while FIND_SET drops duplicates by equals.
	 */
	private Object executeSelect(String sql, Object[] params, int[] types, AgpmiEntityHome home, int returntype) throws FinderException
	{
		try
		{
			AgiEJBSqlHandler sqlHandler = m_persHandler.getSQLHandler();
			ArrayList list = sqlHandler.executeSelectStmt(sql, params, types);
			Object[] result = new Object[list.size()];

			Iterator iter = list.iterator();
			int i = 0;
			while (iter.hasNext())
			{
				Object[] rowData = (Object[]) iter.next();
				if (home != null)
				{
					result[i] = getEntityComponent(home, rowData);
				}
				else
					result[i] = rowData[0];
				i++;
			}

			switch (returntype)
			{
				case AgpmPersistenceDelegate.FIND_SINGLETON:
					if (result == null || result.length == 0)
						throwObjectNotFound();
					if (result.length > 1)
						throwTooManyException();
					return result[0];
				case AgpmPersistenceDelegate.FIND_COLLECTION:
					return makeEntityCollection(result);
				case AgpmPersistenceDelegate.FIND_SET:
					return makeEntitySet(result);
				default:
					EJBUtil.throwEJBException(EJB2Rsrc.ERR_BAD_TYPE, String.valueOf(returntype));
					return null;
			}
		}
		catch (SQLException ex)
		{
			EJBUtil.throwEJBException(ex);
		}
		return null;
	}

	/**
	 * Succeeds only if exactly one row matches the key columns of row. For non-lazy beans, the
	 * found data is also passed to the home's locate step, and its return value is discarded.
	 */
	public void findByPrimaryKey(String sql, AgiEntityRow row) throws FinderException
	{
		try
		{
			AgiEJBSqlHandler sqlHandler = m_persHandler.getSQLHandler();
			int[] pos = row.getRowInfo().primaryKeyColumns();
			ArrayList list = sqlHandler.executeSelectStmt(sql, row, pos);

			if (list == null || list.size() == 0)
				throwObjectNotFound();

			if (list.size() > 1)
				throwTooManyException();

			if (m_persHandler.isLazyBean())
				return;

			Object[] rowData = (Object[]) list.get(0);
			getEntityComponent(getAHome(m_bean), rowData);
		}
		catch (SQLException ex)
		{
			EJBUtil.throwEJBException(ex);
		}
	}

	/**
	 * Unlike executeSelect, this returns the primary keys built from each row rather than
	 * components. For non-lazy beans, each row is also passed to home.locateEntityComponent with
	 * its key.
	 */
	public Object findObjectByQuery(String sql, Object[] params, int[] types, int returntype) throws FinderException
	{
		boolean lazyBean = m_persHandler.isLazyBean();

		try
		{
			AgiEJBSqlHandler sqlHandler = m_persHandler.getSQLHandler();
			ArrayList list = sqlHandler.executeSelectStmt(sql, params, types);
			AgpmiEntityHome home = getAHome(m_bean);

			int size = list.size();
			Object[] result = new Object[size];

			for (int i = 0; i < size; i++)
			{
				Object[] rowData = (Object[]) list.get(i);
				AgiEntityRow row = m_persHandler.getRowFactory().newRow(rowData);

				result[i] = m_persHandler.constructEntityBeanPK(row);

				if (!lazyBean)
					home.locateEntityComponent(row, result[i]);
			}

			switch (returntype)
			{
				case FIND_SINGLETON:
					if (result == null || result.length == 0)
						throwObjectNotFound();
					if (result.length > 1)
						throwTooManyException();
					return result[0];
				case FIND_COLLECTION:
					return makeEntityCollection(result);
				case FIND_SET:
					return makeEntitySet(result);
				default:
					EJBUtil.throwEJBException(EJB2Rsrc.ERR_BAD_TYPE, String.valueOf(returntype));
					return null;
			}
		}
		catch (SQLException ex)
		{
			EJBUtil.throwEJBException(ex);
		}
		return null;
	}

	/**
	 * Prefers the local home and falls back to the remote one. initPersistenceHandler checks them
	 * in the opposite order.
	 */
	private static AgpmiEntityHome getAHome(AgpmiPersistence bean)
	{
		EntityContext context = bean.getEntityContext();
		AgpmiEntityHome home = (AgpmiEntityHome) ((EJBContext) context).getEJBLocalHome();
		if (home != null)
			return home;
		return (AgpmiEntityHome) ((EJBContext) context).getEJBHome();
	}

	/**
	 * A null component maps to a null bean, which is how assignRelationship receives "clear the
	 * relation".
	 */
	static final AgpmiPersistence getBeanFromObject(AgiEntityComponent entityComponent)
	{
		if (entityComponent == null)
			return null;
		EntityBean bean = entityComponent.getEntityBean();
		return (AgpmiPersistence) bean;
	}

	public Object getCMPField(int pos)
	{
		return getCMPField(pos, true);
	}

	/**
	 * With checkPK true, the context's getPrimaryKey call runs first as a bean-context test; false
	 * skips it.
	 */
	public Object getCMPField(int pos, boolean checkPK)
	{
		if (m_row == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_REMOVED);

		if (checkPK)
		{
			/* This call to getPrimaryKey is to force a test of the bean context. */
			Object primarykey = m_bean.getEntityContext().getPrimaryKey();
		}
		return m_row.getData(pos);
	}

	/**
	 * Builds a row from raw column values, derives its primary key through the handler, and asks
	 * the handler's home to locate the bean for that row and key.
	 */
	private static final AgpmiPersistence getEntityBean(AgiPersistenceHandler persHandler, Object[] rowData)
	{
		AgpmPersistenceHandler handler = (AgpmPersistenceHandler) persHandler;
		AgpmiEntityHome home = handler.getEntityHome();

		AgiEntityRowFactory rowFactory = handler.getRowFactory();
		AgiEntityRow row = rowFactory.newRow(rowData);
		Object pk = handler.constructEntityBeanPK(row);
		return (AgpmiPersistence) home.locateEntityBean(row, pk);
	}

	private static final AgpmiPersistence getEntityBean(AgpmiEntityHome home, Object[] rowData)
	{
		AgiPersistenceHandler persHandler = (AgpmPersistenceHandler) home.getPersistenceHandler();
		return getEntityBean(persHandler, rowData);
	}

	/**
	 * Same as getEntityBean, but returns the home's entity component (EJB object) instead of the
	 * bean.
	 */
	private static final Object getEntityComponent(AgpmiEntityHome home, Object[] rowData)
	{
		AgpmPersistenceHandler handler = (AgpmPersistenceHandler) home.getPersistenceHandler();
		AgiEntityRowFactory rowFactory = handler.getRowFactory();
		AgiEntityRow row = rowFactory.newRow(rowData);
		Object pk = handler.constructEntityBeanPK(row);
		return home.locateEntityComponent(row, pk);
	}

	public final AgiEntityRow getEntityRow()
	{
		return m_row;
	}

	private AgpmRelationInfo getRelationInfo(int pos)
	{
		AgpmRelationInfo[] info = m_persHandler.getRelationInfo();
		return info[pos];
	}

	/**
	 * For a to-one relation, returns the partner's local EJB object, never the bean itself, or
	 * null. For a to-many relation, returns the live set, creating and caching an empty one if
	 * none was loaded, so later calls return the same set object.
	 */
	public Object getRelationship(int pos)
	{
		if (m_row == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_REMOVED);

		/* This call to getPrimaryKey is to force a test of the bean context. */
		Object primarykey = m_bean.getEntityContext().getPrimaryKey();
		if (m_creating)
			EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_NO_CMR);

		ensureRelationship(pos);

		AgpmRelationInfo[] info = m_persHandler.getRelationInfo();
		AgpmRelationInfo relationInfo = info[pos];

		if (relationInfo.isMultiplicityOneToOne() || relationInfo.isMultiplicityManyToOne())
		{
			if (m_relations[pos] == null)
				return null;
			AgpmiPersistence bean = (AgpmiPersistence) m_relations[pos];
			return bean.getEntityContext().getEJBLocalObject();
		}
		if (m_relations[pos] == null)
		{
			if (relationInfo.isMultiplicityManyToMany())
				m_relations[pos] = new AgpmManyToManySet(m_bean, relationInfo);
			else
				m_relations[pos] = new AgpmOneToManySet(m_bean, relationInfo);
		}
		return m_relations[pos];
	}

	public AgiEntityRowFactory getRowFactory()
	{
		return m_persHandler.getRowFactory();
	}

	/**
	 * Reads a column holding a serialized object, either as a Blob or a byte array, and
	 * deserializes it. Any failure, including a column of another type, is rethrown as an
	 * EJBException.
	 */
	public Object getSerializableCMPField(int pos)
	{
		byte[] bytes = null;

		try
		{
			Object result = getCMPField(pos);
			if (result instanceof Blob)
			{
				Blob blobResult = (Blob) result;
				long len = blobResult.length();
				if (len > Integer.MAX_VALUE)
					throw new Exception(EJBUtil.getString(EJB2Rsrc.ERR_BLOB_TOO_LONG));
				// JDBC Blob positions start at 1, so this reads the whole value. Lengths above
				// Integer.MAX_VALUE were rejected just before.
				bytes = blobResult.getBytes(1L, (int) len);
			}
			else
				bytes = (byte[]) getCMPField(pos);

			if (bytes == null)
				return null;

			ByteBufferInputStream bbis = new ByteBufferInputStream(bytes);
			AgoObjectInputStream ois = new AgoObjectInputStream(bbis);
			Object obj = ois.readObject();

			bbis.close();
			return obj;
		}
		catch (Exception ex)
		{
			EJBUtil.throwEJBException(ex);
		}
		return null;
	}

	/**
	 * Tests whether otherBean's type declares, at the partner's relation index, exactly the
	 * partner relation info object (identity compare). An index past its relation count gives
	 * false.
	 */
	static boolean hasRelationship(AgpmRelationInfo info, AgpmiPersistence bean, AgpmiPersistence otherBean)
	{
		AgpmPersistenceDelegate delegate = otherBean.getPersistenceDelegate();
		if (delegate.m_row == null)
			throwIllegalArgument(44);

		int pos = info.getPartnerInfo().getRelationIndex();

		if (pos >= delegate.nRelationships())
			return false;

		AgpmRelationInfo otherInfo = delegate.getRelationInfo(pos);
		return info.getPartnerInfo() == otherInfo;
	}

	/**
	 * Must run before any method that uses m_persHandler. It takes the handler from the remote
	 * home, or the local home if there is none.
	 */
	public void initPersistenceHandler(EntityContext context)
	{
		AgpmiEntityHome home = (AgpmiEntityHome) ((EJBContext) context).getEJBHome();
		if (home == null)
			home = (AgpmiEntityHome) ((EJBContext) context).getEJBLocalHome();

		m_persHandler = (AgpmPersistenceHandler) home.getPersistenceHandler();
	}

	/**
	 * Starts creation mode: a fresh row with the CMP columns reset through
	 * resetColumnToJavaDefault, flushes suppressed, and primary key writes allowed.
	 */
	public void initializeRowTemplate()
	{
		m_ignoreFlush = true;
		m_row = m_persHandler.getRowFactory().newRow();
		m_row.resetColumnToJavaDefault(m_persHandler.getCMPList());
		m_creating = true;
	}

	/**
	 * Records a partner in this delegate's slot and marks it loaded, with no query and no column
	 * change. It lets one side set the other side's back-reference.
	 */
	private void internalSetRelationship(AgpmRelationInfo info, AgpmiPersistence bean)
	{
		if (m_relations == null)
		{
			int size = nRelationships();
			m_relations = new Object[size];
			m_loadedRelations = new boolean[size];
		}

		int pos = info.getRelationIndex();

		m_relations[pos] = bean;
		m_loadedRelations[pos] = true;
	}

	/**
	 * Drops the relation caches so they reload lazily against the new row. It then selects by the
	 * context's primary key, and anything but exactly one row raises NoSuchEntityException.
	 */
	public void loadState(String sql)
	{
		m_relations = null;
		m_loadedRelations = null;

		try
		{
			Object pk = m_bean.getEntityContext().getPrimaryKey();
			AgiEntityRow row = m_persHandler.pkToRow(pk);
			int[] pos = row.getRowInfo().primaryKeyColumns();
			AgiEJBSqlHandler sqlHandler = m_persHandler.getSQLHandler();
			ArrayList list = sqlHandler.executeSelectStmt(sql, row, pos);

			// There should be exactly one.
			if (list.size() != 1)
				throw new javax.ejb.NoSuchEntityException();

			AgiEntityRowFactory rowFactory = m_persHandler.getRowFactory();
			m_row = rowFactory.newRow((Object[]) list.get(0));
		}
		catch (SQLException ex)
		{
			EJBUtil.throwEJBException(ex);
		}
	}

	private Collection makeEntityCollection(Object[] ejbObjects)
	{
		int length = ejbObjects.length;
		ArrayList coll = new ArrayList(length);

		for (int i = 0; i < length; i++)
			coll.add(ejbObjects[i]);
		return coll;
	}

	private Set makeEntitySet(Object[] ejbObjects)
	{
		int length = ejbObjects.length;
		HashSet set = new HashSet(length);

		for (int i = 0; i < length; i++)
			set.add(ejbObjects[i]);
		return set;
	}

	/**
	 * A null relation info array counts as zero relations, and m_relations then stays null.
	 */
	private int nRelationships()
	{
		AgpmRelationInfo[] info = m_persHandler.getRelationInfo();
		if (info == null)
			return 0;
		return info.length;
	}

	/**
	 * Detaches every relation before this bean's row is deleted. One-to-one clears both sides with
	 * a forced store and removes the partner when the partner side has cascade delete. One-to-many
	 * removes each child through the iterator and may cascade. Many-to-one drops this bean from
	 * the parent's set. Many-to-many removes each link.
	 */
	private void removeAllRelationships()
	{
		int size = nRelationships();
		if (size == 0)
			return;

		if (m_relations == null)
		{
			m_relations = new Object[size];
			m_loadedRelations = new boolean[size];
		}

		AgpmRelationInfo[] info = m_persHandler.getRelationInfo();
		for (int i = 0; i < size; i++)
		{
			ensureRelationship(i);
			if (info[i].isMultiplicityOneToOne())
			{
				EntityBean bean = (EntityBean) m_relations[i];
				if (bean != null)
				{
					removeToOneRelationship(info[i], true);
					if (info[i].getPartnerInfo().cascadeDeleteOn())
					{
						try
						{
							bean.ejbRemove();
						}
						catch (javax.ejb.RemoveException ex)
						{
							EJBUtil.throwEJBException(ex);
						}
						catch (java.rmi.RemoteException ex)
						{
							EJBUtil.throwEJBException(ex);
						}
					}
				}
			}
			else if (info[i].isMultiplicityOneToMany())
			{
				AgpmOneToManySet set = (AgpmOneToManySet) m_relations[i];
				if (set != null && set.size() != 0)
				{
					boolean cascadeDelete = info[i].getPartnerInfo().cascadeDeleteOn();
					AgpmIterator iter = (AgpmIterator) set.iterator();
					while (iter.hasNext())
					{
						// internalNext yields the bean before iter.remove detaches it, because the
						// bean is still needed for the cascade removal.
						AgpmiPersistence bean = iter.internalNext();
						iter.remove();
						if (cascadeDelete)
						{
							try
							{
								((EntityBean) bean).ejbRemove();
							}
							catch (javax.ejb.RemoveException ex)
							{
								EJBUtil.throwEJBException(ex);
							}
							catch (java.rmi.RemoteException ex)
							{
								EJBUtil.throwEJBException(ex);
							}
						}
					}
				}
			}
			else if (info[i].isMultiplicityManyToOne())
			{
				if (m_relations[i] != null)
				{
					AgpmRelationInfo partnerInfo = info[i].getPartnerInfo();
					int toPos = partnerInfo.getRelationIndex();
					AgpmiPersistence partner = (AgpmiPersistence) m_relations[i];
					AgpmPersistenceDelegate delegate = partner.getPersistenceDelegate();
					AgpmOneToManySet mySet = (AgpmOneToManySet) delegate.getRelationship(toPos);
					mySet.internalRemove(m_bean);
				}
			}
			else
			{
				// MANY_TO_MANY
				AgpmManyToManySet mySet = (AgpmManyToManySet) m_relations[i];
				if (mySet != null)
				{
					AgpmIterator iter = (AgpmIterator) mySet.iterator();
					while (iter.hasNext())
					{
						iter.internalNext();
						iter.remove();
					}
				}
			}
		}
	}

	/**
	 * Deletes the link-table row joining the two delegates' beans, built the same way as the
	 * insert in addCMRPersistenceField.
	 */
	private void removeCMRPersistenceField(AgpmRelationInfo fromInfo, AgpmPersistenceDelegate fromDelegate, AgpmPersistenceDelegate toDelegate)
	{
		AgpmRelationInfo toInfo = fromInfo.getPartnerInfo();

		try
		{
			String sql = fromInfo.getMToNDeleteSQL();
			AgiEntityRow row = setupManyManyRow(fromDelegate.m_row, fromInfo, toDelegate.m_row, toInfo);
			AgiEJBSqlHandler sqlHandler = m_persHandler.getSQLHandler();

			int changed = sqlHandler.executeDeleteStmt(sql, row);
		}
		catch (SQLException ex)
		{
			EJBUtil.throwEJBException(ex);
		}
	}

	/**
	 * info is the set's relation, so its partner info describes this bean's side of the link to
	 * the set's owner.
	 */
	public void removeRelationTo(AgpmOneToManySet set, AgpmRelationInfo info)
	{
		AgpmRelationInfo myInfo = info.getPartnerInfo();

		AgpmiPersistence toBean = set.getOwner();

		AgpmPersistenceDelegate toDelegate = toBean.getPersistenceDelegate();
		removeCMRPersistenceField(myInfo, this, toDelegate);
	}

	/**
	 * Nulls this bean's to-one slot and its linking columns without touching the former partner.
	 * m_relations must already exist.
	 */
	void removeRelationTo(AgpmRelationInfo info)
	{
		AgpmRelationInfo myInfo = info.getPartnerInfo();
		int pos = myInfo.getRelationIndex();
		m_relations[pos] = null;
		clearCMRPersistenceField(myInfo, this);
	}

	/**
	 * Relationships are detached first, so partner links and columns are updated before this row
	 * disappears. Exactly one row must be deleted: 0 raises ERR_CONCURRENCY and more raises
	 * EJBException. cleanup runs only after that check passes.
	 */
	public void removeState(String sql)
	{
		try
		{
			removeAllRelationships();

			AgiEJBSqlHandler sqlHandler = m_persHandler.getSQLHandler();
			int changed = sqlHandler.executeDeleteStmt(sql, m_row);

			if (changed == 0)
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_CONCURRENCY);
			if (changed != 1)
				throw new EJBException("More than 1 row changed...");

			cleanup();
		}
		catch (SQLException ex)
		{
			EJBUtil.throwEJBException(ex);
		}
	}

	private void removeToOneRelationship(AgpmRelationInfo myInfo)
	{
		removeToOneRelationship(myInfo, false);
	}

	/**
	 * Loads both sides, clears the partner's linking columns only if the partner actually pointed
	 * back, then nulls both slots and clears this bean's own columns.
	 */
	private void removeToOneRelationship(AgpmRelationInfo myInfo, boolean forceToStore)
	{
		int pos = myInfo.getRelationIndex();
		ensureRelationship(pos);
		AgpmiPersistence toBean = (AgpmiPersistence) m_relations[pos];
		if (toBean == null)
			return;

		AgpmPersistenceDelegate toDelegate = toBean.getPersistenceDelegate();
		AgpmRelationInfo toInfo = myInfo.getPartnerInfo();
		int toPos = toInfo.getRelationIndex();
		toDelegate.ensureRelationship(toPos);
		if (toDelegate.m_relations[toPos] != null)
		{
			clearCMRPersistenceField(toInfo, toDelegate, forceToStore);
		}
		toDelegate.m_relations[toPos] = null;
		m_relations[pos] = null;

		clearCMRPersistenceField(myInfo, this, forceToStore);
	}

	public Object selectCMP(String sql, Object[] params, int[] types, int returntype) throws FinderException
	{
		return executeSelect(sql, params, types, null, returntype);
	}

	public Object selectLocalCMR(String sql, Object[] params, int[] types, String ejbName, int returntype) throws FinderException
	{
		AgiEJB2Container container = getAHome(m_bean).getEJBContainer();
		AgpmiEntityHome home;
		Object[] homes = container.getHome(ejbName, m_persHandler.getJarFileName());
		if (homes == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_UNKNOWN_HOME, ejbName);

		// The container returns the homes for ejbName within this handler's jar file.
		// selectLocalCMR uses index 0 and selectRemoteCMR uses index 1.
		home = (AgpmiEntityHome) homes[0];
		if (home == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_UNKNOWN_HOME, ejbName);

		return executeSelect(sql, params, types, home, returntype);
	}

	public Object selectRemoteCMR(String sql, Object[] params, int[] types, String ejbName, int returntype) throws FinderException
	{
		AgiEJB2Container container = getAHome(m_bean).getEJBContainer();
		AgpmiEntityHome home;
		Object[] homes = container.getHome(ejbName, m_persHandler.getJarFileName());
		if (homes == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_UNKNOWN_HOME, ejbName);

		home = (AgpmiEntityHome) homes[1];
		if (home == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_UNKNOWN_HOME, ejbName);

		return executeSelect(sql, params, types, home, returntype);
	}

	/**
	 * Primary key columns can be written only while m_creating is true; otherwise ERR_CHANGE_PK is
	 * raised.
	 */
	public void setCMPField(int pos, Object value)
	{
		if (m_row == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_REMOVED);

		AgiEntityRowInfo rowInfo = m_row.getRowInfo();

		if (rowInfo.columnIsPrimaryKey(pos) && !m_creating)
		{
			EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_CHANGE_PK);
		}

		m_row.setData(pos, value);
	}

	/**
	 * Writes value only when it differs from what is stored, so an unchanged field does not mark
	 * the row modified. For serializable fields, the deserialized old object is compared. A stored
	 * value of another class is first converted to value's class through AgConvert. Both null
	 * writes nothing, and exactly one null always writes.
	 */
	public void setCMPIfModified(int pos, Object value, boolean serializable)
	{
		Object oldvalue = m_row.getData(pos);
		if (oldvalue == null && value == null)
			return;
		if (serializable)
			oldvalue = getSerializableCMPField(pos);
		if (oldvalue != null && value != null)
		{
			Object v = oldvalue;
			if (oldvalue.getClass() != value.getClass())
				v = AgConvert.toClassInstance(oldvalue, value.getClass());
			if (value.equals(v))
				return;
		}
		if (serializable)
			setSerializableCMPField(pos, (Serializable) value);
		else
			setCMPField(pos, value);
	}

	/**
	 * Copies the partner's columns into this side by position: fromInfo column j receives
	 * toDelegate's value at toInfo column j. Example: from columns {5} and to columns {0} set
	 * column 5 to the partner's column 0. Writes go through setCMPField, so the primary key rule
	 * still applies.
	 */
	private static void setCMRPersistenceField(AgpmRelationInfo fromInfo, AgpmPersistenceDelegate fromDelegate, AgpmPersistenceDelegate toDelegate)
	{
		if (!fromInfo.updateRequired())
			return;

		AgpmRelationInfo toInfo = fromInfo.getPartnerInfo();
		int[] foreignColumnIndexes = toInfo.getColumnIndexes();
		int[] columnIndexes = fromInfo.getColumnIndexes();
		for (int j = 0; j < columnIndexes.length; j++)
		{
			fromDelegate.setCMPField(columnIndexes[j], toDelegate.getCMPField(foreignColumnIndexes[j]));

		}

	}

	private static void setCMRPersistenceField(AgpmRelationInfo fromInfo, AgpmPersistenceDelegate fromDelegate, AgpmRelationInfo toInfo, AgpmPersistenceDelegate toDelegate)
	{
		setCMRPersistenceField(fromInfo, fromDelegate, toDelegate);
		setCMRPersistenceField(toInfo, toDelegate, fromDelegate);
	}

	public void setCreateComplete()
	{
		m_creating = false;
	}

	public final void setEntityRow(AgiEntityRow row)
	{
		this.m_row = row;
	}

	/**
	 * Called for the bean that joins set, whose owner becomes its partner. With a link table, a
	 * link row is inserted. Otherwise a different previous owner's set loses this bean, and the
	 * linking columns are copied both ways.
	 */
	void setRelationTo(AgpmOneToManySet set)
	{
		if (set == null)
			throwIllegalArgument(38);

		AgpmRelationInfo partnerInfo = set.getRelationInfo();
		AgpmRelationInfo myInfo = partnerInfo.getPartnerInfo();
		int pos = myInfo.getRelationIndex();
		ensureRelationship(pos);

		AgpmiPersistence toBean = set.getOwner();
		if (myInfo.hasLinkTable())
		{
			setRelationToUsingLinkTable(set);
			m_relations[pos] = toBean;
			return;
		}

		AgpmiPersistence partner = (AgpmiPersistence) m_relations[pos];
		if (toBean != partner)
		{
			if (partner != null)
			{
				AgpmPersistenceDelegate partnerDelegate = partner.getPersistenceDelegate();
				AgpmOneToManySet oldset = (AgpmOneToManySet) partnerDelegate.getRelationship(partnerInfo.getRelationIndex());
				oldset.internalRemove(m_bean);
			}
			m_relations[pos] = toBean;

			AgpmPersistenceDelegate toDelegate = toBean.getPersistenceDelegate();
			setCMRPersistenceField(myInfo, this, partnerInfo, toDelegate);
		}

	}

	/**
	 * Inserts the link-table row between this bean and the set's owner, after checking that the
	 * set and its partner relation info are present.
	 */
	void setRelationToUsingLinkTable(AgpmOneToManySet set)
	{
		if (set == null)
			throwIllegalArgument(38);

		AgpmRelationInfo myInfo = set.getRelationInfo().getPartnerInfo();
		if (myInfo == null)
			throwIllegalArgument(39);

		AgpmiPersistence toBean = set.getOwner();

		AgpmPersistenceDelegate toDelegate = toBean.getPersistenceDelegate();
		addCMRPersistenceField(myInfo, this, toDelegate);
	}

	/**
	 * Makes this bean's many-to-many set hold exactly newSet's members. retainAll drops the
	 * extras, then each member of newSet is added, and newSet itself is left unchanged.
	 */
	private void setRelationship(int pos, AgpmManyToManySet newSet)
	{
		if (m_row == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_REMOVED);

		if (newSet == null)
			throwIllegalArgument(38);
		ensureRelationship(pos);
		AgpmManyToManySet oldSet = (AgpmManyToManySet) getRelationship(pos);

		if (oldSet == newSet)
			return;

		// Sets must refer to the same relation...
		if (oldSet.getRelationInfo() != newSet.getRelationInfo())
			throwIllegalArgument(39);
		oldSet.retainAll(newSet);
		if (newSet.size() == 0)
			return;
		Iterator iter = newSet.iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			oldSet.add(obj);
		}
	}

	/**
	 * Clears this bean's set, then moves every member out of newSet into it through the iterator.
	 * Example: newSet {a,b} leaves this bean's set as {a,b} and newSet empty.
	 */
	private void setRelationship(int pos, AgpmOneToManySet newSet)
	{
		if (m_row == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_REMOVED);

		if (newSet == null)
			throwIllegalArgument(38);
		ensureRelationship(pos);
		AgpmOneToManySet oldSet = (AgpmOneToManySet) getRelationship(pos);

		if (oldSet == newSet)
			return;

		// Sets must refer to the same relation...
		if (oldSet.getRelationInfo() != newSet.getRelationInfo())
			throwIllegalArgument(39);
		oldSet.clear();
		if (newSet.size() == 0)
			return;
		Iterator iter = newSet.iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			iter.remove();
			oldSet.add(obj);
		}
	}

	public void setRelationship(int pos, Collection collection)
	{
		if (AgoEJB2Debug.isDebug())
		{
			dp(new StringBuffer("[%PM%]Setting " ).append(m_bean).append(" to ").append(collection).toString());
		}

		// The many-to-many check comes first because AgpmManyToManySet is also an
		// AgpmOneToManySet.
		if (collection instanceof AgpmManyToManySet)
			setRelationship(pos, (AgpmManyToManySet) collection);
		else if (collection instanceof AgpmOneToManySet)
			setRelationship(pos, (AgpmOneToManySet) collection);
		else throwIllegalArgument(38);
	}

	public void setRelationship(int pos, javax.ejb.EJBLocalObject newObject)
	{
		assignRelationship(pos, newObject);
	}

	public void setRelationship(int pos, EJBObject newObject)
	{
		assignRelationship(pos, newObject);
	}

	public void setSerializableCMPField(int pos, Serializable value)
	{
		try
		{
			// The value is stored as its serialized byte array, which getSerializableCMPField
			// reads back.
			setCMPField(pos, AgConvert.serializableToByteArray(value));
		}
		catch (Exception ex)
		{
			EJBUtil.throwEJBException(ex);
		}
	}

	/**
	 * Builds a link-table row: link column fromInfo.getForeignColumnIndexes()[i] gets fromRow's
	 * value at fromInfo column i, and the to side is filled the same way. Example: from columns
	 * {0} and link columns {1} put fromRow[0] into link slot 1. Unmapped link columns stay null.
	 */
	private static AgiEntityRow setupManyManyRow(AgiEntityRow fromRow, AgpmRelationInfo fromInfo, AgiEntityRow toRow, AgpmRelationInfo toInfo)
	{
		AgiEntityRowFactory rowFactory = fromInfo.getMToNRowFactory();
		int[] fromPos = fromInfo.getColumnIndexes();
		int[] toPos = toInfo.getColumnIndexes();
		Object[] objects = new Object[rowFactory.rowSize()];
		int[] linkPos = fromInfo.getForeignColumnIndexes();
		for (int i = 0; i < linkPos.length; i++)
		{
			objects[linkPos[i]] = fromRow.getData(fromPos[i]);
		}
		linkPos = toInfo.getForeignColumnIndexes();
		for (int i = 0; i < linkPos.length; i++)
		{
			objects[linkPos[i]] = toRow.getData(toPos[i]);
		}
		return rowFactory.newRow(objects);
	}

	/**
	 * Does nothing without a row, during the template phase, or when no column changed. Otherwise
	 * the update must change exactly one row before the modified flags are cleared.
	 */
	public void storeState(String sql)
	{
		if (m_row == null)
			return;

		if (m_ignoreFlush)
			return;

		if (!m_row.isModified())
			return;

		try
		{
			AgiEJBSqlHandler sqlHandler = m_persHandler.getSQLHandler();
			int changed = sqlHandler.executeUpdateStmt(sql, m_row);

			if (changed == 0)
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_CONCURRENCY);
			if (changed != 1)
				throw new EJBException("More than 1 row changed...");

			m_row.clearModified();
		}
		catch (SQLException ex)
		{
			EJBUtil.throwEJBException(ex);
		}
	}

	private static void throwIllegalArgument(int id) throws IllegalArgumentException
	{
		// The message is looked up by resource id through EJBUtil.getString.
		throw new IllegalArgumentException(EJBUtil.getString(id));
	}

	private void throwObjectNotFound() throws ObjectNotFoundException
	{
		throw new ObjectNotFoundException(EJBUtil.getString(EJB2Rsrc.ERR_OBJECT_NOT_FOUND));
	}

	private void throwTooManyException() throws FinderException
	{
		throw new FinderException(EJBUtil.getString(EJB2Rsrc.ERR_TOO_MANY));
	}
}
