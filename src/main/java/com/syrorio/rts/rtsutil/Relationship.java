package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;

/**
 * This is a specialized construct that relates two tables together.  This also (attempts to) hide the notion
 * of a hard or soft one from the external world.  There is also a "direction" to the relationship; though
 * this is almost always invisible from the outside, it is sometimes desired to know.
 *
 * The relationship is backed by a MetaData node: a hard relationship is a FOREIGNKEY node, a soft one is a
 * RELATIONSHIP node.
 *
 */
public final class Relationship
{
		/**
		 * This relationship is 1-1.  It means field set 1 is unique (a key,) and field set 2 is unique.
		 */
	public static final int				TYPE_ONE_ONE						= 1;
		/**
		 * This relationship is 1-many.  It means field set 1 is unique (a key,) while field set 2 is not.
		 */
	public static final int				TYPE_ONE_MANY						= 2;
		/**
		 * Aggregate -> Key
		 */
	public static final int				TYPE_MANY_ONE						= 3;
		/**
		 * This kind of relationship is pretty much disallowed.  Many -> Many
		 */
	public static final int				TYPE_UNKNOWN						= 4;

	private WebBase						m_webbase;
	private MetaData					m_meta;
	private	MetaData					m_hardMeta;
	private	MetaData					m_softMeta;
	private boolean						m_valid;
	private boolean						m_created;
	private int							m_undeleteState;
	private Table						m_table1;
	private Field						m_fields1[];
	private Table						m_table2;
	private Field						m_fields2[];


	/**
	 * Helper function to figure out if the src table passed has some fields aggregated against it.
	 */
	public	boolean						isAggregate(Table srcTable)
	{
		Assert.isTrue(srcTable == m_table1 || srcTable == m_table2, "Bogus source table");

		int						type = getType();

		if (TYPE_ONE_ONE == type)
			{
			return(false);
			}

		if (TYPE_MANY_ONE == type)
			{
			return(srcTable == m_table2);
			}

		if (TYPE_ONE_MANY == type)
			{
			return(srcTable == m_table1);
			}

		return(true);
	}


	public	boolean						isNew()
	{
		return(1 == getState());
	}

	
	/**
	 * @return true if the relationship is a Soft Relationship, false otherwise
	 *
	 */
	public	boolean						isSoft()
	{
		return(!"FOREIGNKEY".equals(m_meta.getType()));
	}

	
	/**
	 * This allows the user to set the soft value.  It governs what kind of MetaData is actually stored in
	 * memory.  If a MetaData is soft, it is RELATIONSHIP and it has a Type field.  If it is hard, it is
	 * FOREIGNKEY.  This changes m_meta, which nearly everything else uses.
	 *
	 * @param	soft			true to be a soft (RELATIONSHIP) relationship, otherwise to be FOREIGNKEY.
	 */
	public void setSoft(boolean soft) throws AgoException
	{
		if (isSoft() == soft)
		{
			return;
		}

		if (soft)
		{
			if (m_softMeta == null)
			{
				m_softMeta = (MetaData)m_hardMeta.clone();
				m_softMeta.setType("RELATIONSHIP");
				m_softMeta.setProperty("State", Misc.getInteger(1));
				m_softMeta.setProperty("Type", Misc.getInteger(getType()));

				m_webbase.addRelationshipMeta(m_softMeta);
			}
			else if (1 != m_softMeta.getIntValue("State", -1))
			{
				m_softMeta.setProperty("State", Misc.getInteger(3));
			}

			if (1 == m_hardMeta.getIntValue("State", -1))
			{
				m_hardMeta.remove();
				m_hardMeta = null;
			}
			else
			{
				m_hardMeta.setProperty("State", Misc.getInteger(2));
			}

			m_meta = m_softMeta;
		}
		else
		{
			/* can't turn this off if it's a many-to-many relationship */
			if (getAutomaticType() == TYPE_UNKNOWN)
			{
				throw new AgoException(Strings.getIC(), 9);
			}

			if (m_hardMeta == null)
			{
				m_hardMeta = (MetaData)m_softMeta.clone();
				m_hardMeta.setType("FOREIGNKEY");
				m_hardMeta.setProperty("State", Misc.getInteger(1));

				m_webbase.addRelationshipMeta(m_hardMeta);
			}
			else if (1 != m_hardMeta.getIntValue("State", -1))
			{
				m_hardMeta.setProperty("State", Misc.getInteger(3));
			}

			if (1 == m_softMeta.getIntValue("State", -1))
			{
				m_softMeta.remove();
				m_softMeta = null;
			}
			else
			{
				m_softMeta.setProperty("State", Misc.getInteger(2));
			}

			m_meta = m_hardMeta;
		}
	}


	/**
	 * This will return the jointype for the relation.  It defaults to 1
	 * if not set.
	 */
	public int							getJoinType()
	{
		return(m_meta.getIntValue("JoinType", 1));
	}


	/**
	 * @param joinType new join type for the relationship
	 *
	 */
	public void							setJoinType(int joinType)
	{
		m_meta.setProperty("JoinType", Misc.getInteger(joinType));
	}


	/**
	 * This returns the update rule of a hard relationship.
	 * 
	 * @return int The update rule, or -1 for a soft relationship
	 */
	public int							getUpdateRule()
	{
		if (isSoft())
		{
			return(-1);
		}

		return(m_meta.getIntValue("_UpdateRule", 1));
	}


	/**
	 * This sets the update rule for a hard relationship.  This doesn't (and can't) do anything for
	 * heuristic relationships.
	 *
	 * @param	updateRule		the new update rule
	 */
	public boolean						setUpdateRule(int updateRule)
	{
		if (isSoft())
		{
			return(false);
		}

		m_meta.setProperty("_UpdateRule", Misc.getInteger(updateRule));
		return(true);
	}


	/**
	 * This returns the delete rule of a hard relationship.
	 * 
	 * @return int The delete rule, or -1 for a soft relationship
	 */
	public int							getDeleteRule()
	{
		if (isSoft())
		{
			return(-1);
		}

		return(m_meta.getIntValue("_DeleteRule", 1));
	}

	
	/**
	 * This sets the delete rule for a hard relationship.  This doesn't (and can't) do anything for
	 * heuristic relationships.
	 *
	 * @param	deleteRule		the new delete rule
	 */
	public boolean						setDeleteRule(int deleteRule)
	{
		if (isSoft())
		{
			return(false);
		}

		m_meta.setProperty("_DeleteRule", Misc.getInteger(deleteRule));
		return(true);
	}


	/**
	 * @return the name of this relationship 
	 *
	 */
	public String						getName()
	{
		return(m_meta.getStringValue("Name"));
	}


	/**
	 * Attempt to set a new name for this relationship.
	 *
	 * @param	newName		the new name
	 */
	public boolean						setName(String newName, AgiMessageDisplay disp)
	{
		String						oldName = getName();

		if (newName.equals(oldName))
		{
			return(true);
		}

		if (m_webbase.relationshipNameChangeOK(oldName, newName, disp))
		{
			m_meta.setProperty("Name", newName);
			return(true);
		}
		else
		{
			return(false);
		}
	}



	/**
	 * This method adds to an existing relationship additional fields for the
	 * join.
	 * 
	 * @param field1 field of the first table
	 * 
	 * @param field2 field of the second table
	 */
	public	void						addFields(Field field1, Field field2)
	{
		m_fields1 = addFieldToArray(m_fields1, field1);
		m_fields2 = addFieldToArray(m_fields2, field2);
		setFieldNamesArray(m_meta, "_Columns", m_fields1);
		setFieldNamesArray(m_meta, "_RefCols", m_fields2);
		juggleTables();
		setModified();
	}


	/**
	 * This method removes a field pair from an existing relationship
	 * 
	 * @param remove int The item to remove from the join relationship
	 * 
	 */
	public void							removeFields(int remove)
	{
		m_fields1 = removeFieldFromArray(m_fields1, remove);
		m_fields2 = removeFieldFromArray(m_fields2, remove);
		setFieldNamesArray(m_meta, "_Columns", m_fields1);
		setFieldNamesArray(m_meta, "_RefCols", m_fields2);
		juggleTables();
		setModified();
	}

	
	/**
	 * Replaces both tables and field arrays, then reorders them and updates the metadata.
	 */
	public	void						setFieldArrays(Table table1, Field fields1[], Table table2, Field fields2[])
	{
		m_table1 = table1;
		m_fields1 = fields1;
		m_table2 = table2;
		m_fields2 = fields2;
		juggleTables();
		updateMeta();
		setModified();
	}


	/**
	 * This returns a copy of the array with a field appended.
	 * 
	 * @param oldArray existing fields
	 * 
	 * @param newField field to be appended
	 */
	private static Field[]				addFieldToArray(Field oldArray[], Field newField)
	{
		Field						newArray[];

		newArray = new Field[oldArray.length + 1];

		System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
		newArray[oldArray.length] = newField;
		return(newArray);
	}


	/**
	 * This returns a copy of the array without the field at the given index.
	 * 
	 * @param oldArray existing fields
	 * @param remove index of the field to remove
	 *
	 */
	private Field[]						removeFieldFromArray(Field oldArray[], int remove)
	{
		Field						newArray[];

		newArray = new Field[oldArray.length - 1];

		/*
		 * If the old array is
		 *
		 * 0 1 2 3 4
		 * And we remove #2, arraycopy the first two over, then shlorp the last two down
		 */

		System.arraycopy(oldArray, 0, newArray, 0, remove);
		System.arraycopy(oldArray, remove + 1, newArray, remove, oldArray.length - remove - 1);
		return(newArray);
	}


	/**
	 * This just returns the "other" table
	 */
	public Table						getDestTable(Table table)
	{
		return(getOtherTable(table));
	}


	/**
	 * This just returns the "other" table
	 */
	public Table						getSourceTable(Table table)
	{
		return(getOtherTable(table));
	}


	public Table						getOtherTable(Table thisTable)
	{
		validate();
		Assert.isTrue(thisTable == m_table1 || thisTable == m_table2, "Bogus other table");
		return(thisTable == m_table1 ? m_table2 : m_table1);
	}


	public Field[]						getThisFields(Table thisTable)
	{
		validate();
		Assert.isTrue(thisTable == m_table1 || thisTable == m_table2, "Bogus other table");
		return(thisTable == m_table1 ? m_fields1 : m_fields2);
	}


	public Field[]						getOtherFields(Table thisTable)
	{
		validate();
		Assert.isTrue(thisTable == m_table1 || thisTable == m_table2, "Bogus other table");
		return(thisTable == m_table1 ? m_fields2 : m_fields1);
	}


	/**
	 * This will return the first table of the mapping (that is
	 * m_table1 . fields1 = m_table2 . fields2)
	 */
	public Table						getTable1()
	{
		validate();
		return(m_table1);
	}


	/**
	 * @return the fields for the first table
	 *
	 */
	public Field[]						getFields1()
	{
		validate();
		return(m_fields1);
	}


	/**
	 * @return the second table
	 *
	 */
	public Table						getTable2()
	{
		validate();
		return(m_table2);
	}


	/**
	 * @return the fields for the second table
	 *
	 */
	public Field[]						getFields2()
	{
		validate();
		return(m_fields2);
	}


	/**
	 * This will return the type of the relationship.  Soft is Type, hard depends on the keys.
	 *
	 * @return the type for this relationship
	 */
	public int							getType()
	{
		if (isSoft())
		{
			return(getSoftType());
		}

		return(getAutomaticType());
	}


	/**
	 * This returns the automatic type as above, and which is not overridden by the soft-ness of the relationship.
	 * Most of the time, you probably want to use getType() rather than getAutomaticType().
	 */
	public int							getAutomaticType()
	{
		if (m_table1.isKey(m_fields1))
		{
			if (m_table2.isKey(m_fields2))
			{
				return(TYPE_ONE_ONE);
			}
			else
			{
				return(TYPE_ONE_MANY);
			}
		}
		else
		{
			if (m_table2.isKey(m_fields2))
			{
				return(TYPE_MANY_ONE);
			}
			else
			{
				return(TYPE_UNKNOWN);
			}
		}
	}
	

	/**
	 * Return the type of a soft relationship.  This is stored on the RELATIONSHIP object, not the
	 * FOREIGNKEY object.
	 */
	private int							getSoftType()
	{
		return(m_meta.getIntValue("Type", TYPE_ONE_MANY));
	}


	public void							setSoftType(int type)
	{
		m_meta.setProperty("Type", Misc.getInteger(type));
	}


	/**
	 * This method is used to tell the system that the relationship
	 *  metadata has changed.
	 */
	public void							setModified()
	{
		setState(3);
	}


	/**
	 * This method is used to tell the system that the relationship
	 * has been deleted but that the change has not yet been saved.
	 */
	public void delete() throws AgoException
	{
		m_undeleteState = getState();
		setState(2);
		m_webbase.relationshipDeleted(this);
	}


	/**
	 * This method is used to undo the deletion of the relationship
	 * that hasn't been saved.
	 */
	public void undelete()
	{
		m_meta.setProperty("State", new Integer(m_undeleteState));
		m_webbase.relationshipCreated(this);
	}
	
	
	/**
	 * This is only called when creating a new relationship in a WebBase file.
	 * 
	 * @param base The WebBase which owns this relationship
	 * 
	 */
	Relationship(WebBase base, Field f1, Field f2) throws AgoException
	{
		this(base, makeFieldArray(f1), makeFieldArray(f2));
	}


	/**
	 * Return the meta data for this relationship - for internal use only!
	 */
	MetaData							getMetaData()
	{
		return(m_meta);
	}


	/**
	 * Called by Web Base with new meta data.  Does nothing.
	 */
	void setNewMetaData(MetaData meta)
	{
	}

	
	/**
	 * Internal use only.  Don't use this - call a properly synchronized WebBase method.
	 */
	void invalidate()
	{
		m_valid = false;
	}


	/**
	 * Pithy function to turn a field into an array.
	 */
	private static final Field[]		makeFieldArray(Field f)
	{
		Field						a[];

		a = new Field[1];
		a[0] = f;
		return(a);
	}


	/**
	 * Look up the named fields of the table.
	 */
	private static final Field[]		makeFieldArray(Table table, String names[]) throws AgoException
	{
		Field						i[];

		i = new Field[names.length];

		for	(int col = 0; col < names.length; col++)
		{
			i[col] = table.getField(names[col]);
		}

		return(i);
	}


	/**
	 * Creates a new relationship (and adds it to the webbase.)
	 */
	Relationship(WebBase base, Field fieldsArray1[], Field fieldsArray2[]) throws AgoException
	{
		m_webbase = base;
		m_table1 = fieldsArray1[0].getTable();
		m_fields1 = fieldsArray1;
		m_table2 = fieldsArray2[0].getTable();
		m_fields2 = fieldsArray2;
		m_valid = true;

		m_meta = new MetaData();
		m_webbase.addRelationshipMeta(m_meta);

		m_meta.setProperty("Name", getDefaultName());
		updateMeta();

		/*
		 * A new relation of unknown type (heterogeneous) means a soft relationship.
		 */
		if (getAutomaticType() == TYPE_UNKNOWN)
		{
			m_softMeta = m_meta;
			m_meta.setProperty("Type", Misc.getInteger(TYPE_ONE_ONE));
			m_meta.setType("RELATIONSHIP");
		}
		else
		{
			m_hardMeta = m_meta;
			m_meta.setType("FOREIGNKEY");
		}

		juggleTables();
		m_webbase.relationshipCreated(this);
		setState(1);
		m_created = true;
	}


	/**
	 * For a hard relationship, swaps the sides so that table 2 holds the key fields.
	 *
	 */
	private void						juggleTables()
	{
		Table						tmpTable;
		Field						tmpField[];

		if (isSoft())
		{
			return;
		}

		if (m_table2.isKey(m_fields2))
		{
			return;
		}

		tmpTable = m_table1;
		tmpField = m_fields1;
		m_table1 = m_table2;
		m_fields1 = m_fields2;
		m_table2 = tmpTable;
		m_fields2 = tmpField;
		updateMeta();
	}


	/**
	 * Write the tables and field names into the meta data.
	 */
	private	void						updateMeta()
	{
		m_meta.setProperty("_Table", m_table1.getName());
		setFieldNamesArray(m_meta, "_Columns", m_fields1);
		m_meta.setProperty("_RefTable", m_table2.getName());
		setFieldNamesArray(m_meta, "_RefCols", m_fields2);
	}


	/**
	 * Helper function to shove the names of the fields into the metadata.
	 */
	private	void						setFieldNamesArray(MetaData meta, String name, Field fields[])
	{
		String						fieldNames[];

		fieldNames = new String[fields.length];

		for	(int col = 0; col < fields.length; col++)
		{
			fieldNames[col] = fields[col].getName();
		}

		meta.setProperty(name, fieldNames);
	}


	/**
	 * Construct existing relationship
	 */
	Relationship(WebBase base, MetaData meta) throws AgoException
	{
		m_valid = true;
		m_webbase = base;
		m_meta = meta;

		if (isSoft())
		{
			m_softMeta = m_meta;
		}
		else
		{
			m_hardMeta = m_meta;
		}

		String table1 = meta.getStringValue("_Table", null);

		if (table1 == null)
		{
			/* Without a table entry, the parent node names the table. */
			table1 = ((MetaData)meta.getParent()).getStringValue("Name");
		}

		m_table1 = base.getTable(table1);
		m_fields1 = makeFieldArray(m_table1, m_meta.getStringArrayValue("_Columns"));
		m_table2 = base.getTable(meta.getStringValue("_RefTable"));
		m_fields2 = makeFieldArray(m_table2, m_meta.getStringArrayValue("_RefCols"));
		m_webbase.relationshipCreated(this);
		m_created = false;
	}


	void setState(int state)
	{
		/*
		 * Only a delete overwrites an already set state.
		 */
		if (state == 2 || m_meta.getProperty("State") == null)
		{
			m_meta.setProperty("State", new Integer(state));
		}
	}


	/**
	 * Returns the stored state, or 0 if none is set.
	 */
	int									getState()
	{
		return(m_meta.getIntValue("State", 0));
	}


	boolean								wasCreated()
	{
		return(m_created);
	}

	
	private void validate()
	{
		if (!m_valid)
		{
			throw new RuntimeException("Relationship " + getName() + " is no longer part of " + m_webbase.getName() + "'s schema");
		}
	}


	/**
	 * The default name of the relationship: table1_table2, made unique by the webbase.
	 */
	private String						getDefaultName()
	{
		String						name;

		name = m_table1.getName() + "_" + m_table2.getName();
		name = m_webbase.makeNewRelationshipIdentifier(name);
		return(name);
	}
}
