/*
 * Holds one side of a bean relationship as read from a metadata node: the owning EJB, relation ID
 * and order number, column numbers, multiplicity, direction, collection type and select SQL.
 * Many-to-many sides also carry link-table data, and a row factory for it is attached later. After
 * construction, the factory pairs each side with the partner that shares its relation ID and sets
 * the persistence handler. verify then checks that the two sides agree.
 */
package com.syrorio.srv.ejb2.pm;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.api.AgiEntityRowFactory;
import com.syrorio.srv.ejb2.api.AgiPersistenceHandler;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

public final class AgpmRelationInfo
{
	private final String m_ownEJBName;
	private final String m_relationName;
	/**
	 * The same value on both sides of a relation; pairing and verify match on it.
	 */
	private final int m_relationId;
	private final String m_fieldName;
	/**
	 * Slot of this relation in its EJB's relation array.
	 */
	private final int m_relationIndex;

	private int[] m_columnIndexes;
	private boolean m_updateRequired;
	private int m_collectionType;
	private int m_multiplicity;
	private int m_direction;
	private String m_selectSQL;
	private boolean m_cascadeDelete = false;
	/**
	 * Link-table details, present only when the node has a ManyRelation child.
	 */
	private PvLinkTableInfo m_linkInfo;

	private AgpmRelationInfo m_partnerInfo;
	private AgiPersistenceHandler m_persHandler;
	
	public AgpmRelationInfo(MetaData meta)
	{
		m_ownEJBName = meta.getStringValue("EJBRelationFromEJB", null);
		// Missing numbers default to -1, which passes none of the multiplicity, collection or
		// direction tests except noDirection.
		m_relationIndex = meta.getIntValue("EJBRelationOrderNo", -1);
		m_relationId = meta.getIntValue("EJBRelationID", -1);
		m_relationName = meta.getStringValue("EJBRelationName", null);
		m_fieldName = meta.getStringValue("EJBRelationFieldName", null);
		m_columnIndexes = meta.getIntArrayValue("EJBRelationColumnNo");
		m_updateRequired = meta.getBooleanValue("EJBRelationUpdateRequired", false);
		m_collectionType = meta.getIntValue("EJBRelationCollectionType", -1);
		m_multiplicity = meta.getIntValue("EJBRelationMultiplicity", -1);
		m_direction = meta.getIntValue("EJBRelationDirection", -1);
		m_cascadeDelete = meta.getBooleanValue("EJBRelationCascadeDelete", false);
		m_selectSQL = meta.getStringValue("EJBSelectSQL", null);
		
		MetaData linkMeta = meta.findChild("ManyRelation", null, null);

		// A many-to-many side without a ManyRelation child fails construction; other sides may
		// still carry one.
		if (isMultiplicityManyToMany() == true && linkMeta == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_MANYMANY);

		if (linkMeta != null)
			setupLinkTableInfo(linkMeta);
	}

	public boolean cascadeDeleteOn()
	{
		return m_cascadeDelete;
	}

	public void dump()
	{
		System.out.println("RelationInfo: " + this);
		System.out.println("  Partner's RelationInfo: " + m_partnerInfo);
		System.out.println("  EJBName        : " + m_ownEJBName);
		System.out.println("  Relation Name  : " + m_relationName);
		System.out.println("  Relation ID    : " + m_relationId);
		System.out.println("  Field Name     : " + m_fieldName);
		System.out.println("  Relation Index : " + m_relationIndex);
		System.out.print("  Column Indexes : ");
		if (m_columnIndexes != null)
		{
			for (int i = 0; i < m_columnIndexes.length; i++)
			{
				System.out.print(m_columnIndexes[i] + " ");
			}
		}
		System.out.println();
		System.out.println("  Required Update: " + m_updateRequired);
		// Prints the first matching label; a multiplicity matching none of the four prints no
		// line.
		if (isSet())
			System.out.println("  Collection Type: Set");
		else if (isCollection())
			System.out.println("  Collection Type: Collection");
		else
			System.out.println("  Collection Type: none");
		if (isMultiplicityOneToOne())
			System.out.println("  One-One relationship ");
		else if (isMultiplicityOneToMany())
			System.out.println("  One-Many relationship ");
		else if (isMultiplicityManyToOne())
			System.out.println("  Many-One relationship ");
		else if (isMultiplicityManyToMany())
			System.out.println("  Many-Many relationship " + m_linkInfo);
		if (m_linkInfo != null)
		{
			System.out.println("    Link Table: " + m_linkInfo.m_tableName);
			System.out.print("    Column Indexes : ");
			if (m_linkInfo.m_foreignColumnIndexes != null)
			{
				for (int i = 0; i < m_linkInfo.m_foreignColumnIndexes.length; i++)
					System.out.print(m_linkInfo.m_foreignColumnIndexes[i] + " ");
				System.out.println();
			}
			System.out.println("    Insert SQL: " + m_linkInfo.m_insertSQL);
			System.out.println("    Delete SQL: " + m_linkInfo.m_deleteSQL);
		}

		if (isBiDirection())
			System.out.println("  Bi-directional ");
		else if (isUniDirection())
			System.out.println("  Uni-directional ");
		else
			System.out.println("  None directional ");
		System.out.println("  Select SQL     : " + m_selectSQL);
		System.out.println("  Cascade Delete : " + m_cascadeDelete);

	}

	public int[] getColumnIndexes()
	{
		return m_columnIndexes;
	}

	public String getEJBName()
	{
		return m_ownEJBName;
	}
	
	/**
	 * These link-table accessors throw when the relation has no link data, rather than returning
	 * null.
	 */
	public int[] getForeignColumnIndexes()
	{
		if (m_linkInfo == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_MANYMANY);
		return m_linkInfo.m_foreignColumnIndexes;
	}

	public String getLinkTableName()
	{
		if (m_linkInfo == null || m_linkInfo.m_tableName == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_MANYMANY);
		return m_linkInfo.m_tableName;
	}

	public String getMToNDeleteSQL()
	{
		if (m_linkInfo == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_MANYMANY);
		return m_linkInfo.m_deleteSQL;
	}

	public String getMToNInsertSQL()
	{
		if (m_linkInfo == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_MANYMANY);
		return m_linkInfo.m_insertSQL;
	}

	/**
	 * Throws until setMToNRowFactory has been called with a non-null factory.
	 */
	public AgiEntityRowFactory getMToNRowFactory()
	{
		if (m_linkInfo == null || m_linkInfo.m_rowFactory == null)
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_MANYMANY);
		return m_linkInfo.m_rowFactory;
	}

	public AgpmRelationInfo getPartnerInfo()
	{
		return m_partnerInfo;
	}
	
	public AgiPersistenceHandler getPersistenceHandler()
	{
		return m_persHandler;
	}

	public int getRelationID()
	{
		return m_relationId;
	}

	public int getRelationIndex()
	{
		return m_relationIndex;
	}

	public String getSQLSelectString()
	{
		return m_selectSQL;
	}

	/**
	 * True only when link data exists and names a table; the factory uses this to decide whether
	 * to build a link row factory.
	 */
	public boolean hasLinkTable()
	{
		if (m_linkInfo != null && m_linkInfo.m_tableName != null)
			return true;
		return false;
	}

	public boolean isBiDirection()
	{
		return m_direction == 8;
	}

	public boolean isCollection()
	{
		return m_collectionType == 2;
	}

	public boolean isMultiplicityManyToMany()
	{
		return m_multiplicity == 6;
	}

	public boolean isMultiplicityManyToOne()
	{
		return m_multiplicity == 5;
	}

	public boolean isMultiplicityOneToMany()
	{
		return m_multiplicity == 4;
	}

	public boolean isMultiplicityOneToOne()
	{
		return m_multiplicity == 3;
	}

	public boolean isSet()
	{
		return m_collectionType == 1;
	}

	public boolean isUniDirection()
	{
		return m_direction == 7;
	}

	/**
	 * True when the direction was absent from the metadata.
	 */
	public boolean noDirection()
	{
		return m_direction == -1;
	}

	/**
	 * Needs link data to exist; the factory calls this only for sides where hasLinkTable is true.
	 */
	public void setMToNRowFactory(AgiEntityRowFactory rowFactory)
	{
		m_linkInfo.m_rowFactory = rowFactory;
	}

	public void setPartnerInfo(AgpmRelationInfo partnerInfo)
	{
		m_partnerInfo = partnerInfo;
	}

	public void setPersistenceHandler(AgiPersistenceHandler persMgr)
	{
		m_persHandler = persMgr;
	}

	private void setupLinkTableInfo(MetaData meta)
	{
		m_linkInfo = new PvLinkTableInfo(meta);
	}

	public boolean updateRequired()
	{
		return m_updateRequired;
	}
	
	/**
	 * Returns false at the first mismatch: no partner, a different relation ID, or many-to-many
	 * without link data. Multiplicities must mirror: one-one with one-one, one-many with many-one,
	 * and many-many with many-many. One-many and many-many sides must also be a set or a
	 * collection, and a multiplicity outside the four skips these checks. Directions pair as bi
	 * with bi, uni with no direction, and no direction with uni. Example: a one-many side with a
	 * many-one partner but collection type -1 fails.
	 */
	boolean verify()
	{
		if (m_partnerInfo == null)
			return false;
		
		if (m_relationId != m_partnerInfo.m_relationId)
			return false;

		if (isMultiplicityManyToMany() && m_linkInfo == null)
			return false;
		
		// multiplicity matches partner info multiplicity
		if (isMultiplicityOneToOne())
		{
			if (m_partnerInfo.isMultiplicityOneToOne() == false)
				return false;
		}
		else if (isMultiplicityOneToMany())
		{
			if (m_partnerInfo.isMultiplicityManyToOne() == false)
				return false;
			// multiplicity one to many is always a collection
			if (isSet() == false && isCollection() == false)
				return false;
		}
		else if (isMultiplicityManyToOne())
		{
			if (m_partnerInfo.isMultiplicityOneToMany() == false)
				return false;
		}
		else if (isMultiplicityManyToMany())
		{
			if (m_partnerInfo.isMultiplicityManyToMany() == false)
				return false;
			// multiplicity many to many is always a collection
			if (isSet() == false && isCollection() == false)
				return false;
		}

		if (isBiDirection())
		{
			if (m_partnerInfo.isBiDirection() == false)
				return false;
		}
		else if (isUniDirection())
		{
			if (m_partnerInfo.noDirection() == false)
				return false;
		}
		else if (noDirection())
		{
			if (m_partnerInfo.isUniDirection() == false)
				return false;
		}
		
		// the field type is not checked here
		return true;
	}
}
