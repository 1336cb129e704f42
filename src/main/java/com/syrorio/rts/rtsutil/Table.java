package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.QSortCompare;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a database table.
 *
 * <UL>
 * <LI><B><CODE>delete</CODE> </B> - Delete this table
 * <LI><B><CODE>update</CODE> </B> - Save any tables that have been modified
 *     or deleted.
 * </UL>
 *
 */

public final class Table implements Cloneable, QSortCompare {
  /**
   * m_fields follows the COLUMN children of m_tableMeta. It stays null until first needed and is
   * reset to null by invalidate().
   */
  private WebBase	 	m_webbase;
  private MetaData		m_tableMeta;
  private Vector		m_fields;
  private boolean		m_scratch;
  private boolean		m_valid;
  private PvSQLIdentifierManager m_identifierManager;
  /**
   * Keeps track of the table's state prior to a deletion
   */
	private int m_undeleteState;

  /**
   * Get a scratch copy of this table.  The copy has a new MetaData instance as
   * its backing store.
   */
  public Table getScratchCopy() throws AgoException {
    // The Table constructor rereads the WebBase profile restrictions, so making a copy can throw
    // AgoException.
    MetaData meta = (MetaData) m_tableMeta.clone();
    Table t = new Table(m_webbase, meta);
    t.m_scratch = true;	// we've got the only reference
    return t;
  }

  /**
   * Transfer any modified values from this table to the to table.
   */
  public void copyInto(Table to) {
    m_tableMeta.copyInto(to.m_tableMeta);
    // Rebinding to the same MetaData lets each Field pick up its updated column node, drops Fields
    // whose column is gone and adds Fields for new columns.
    to.setNewMetaData(to.m_tableMeta);
  }

  public int compare(QSortCompare qsc, Object param) {
    // Non-Table values sort before tables. Tables order by name, so a table whose name is null
    // throws here.
    if (!(qsc instanceof Table))
      return -1;
    Table other = (Table) qsc;
    return getName().compareTo(other.getName());
  }

  public void update(boolean alterColumnMode) throws AgoException {
    boolean tableCommitted = false;
    // 1 = new table
    if (getState() == 1) {
      // A new table (state 1) is committed before updateTables runs. If the update throws, that
      // commit is undone before the exception is rethrown.
      m_webbase.commitTable(this);
      tableCommitted = true;
    }
    try {
      m_webbase.updateTables(alterColumnMode);
    } catch (AgoException pe) {
      if (tableCommitted)
	m_webbase.uncommitTable(this);
      throw pe;
    }
    // We want to refresh EVERYTHING so that there isn't any confusion about
    // which tables are new or deleted.
    if (tableCommitted)
      m_webbase.refreshFromServer();
  }

  /**
   * Deletes this table from the database
   */
	public void delete() throws Exception {
		// The prior state is kept for restoreState. setState(2) is never ignored, and once the
		// state is 2 any state can be restored.
		m_undeleteState = getState();
		setState(2);
		update(false);
	}

  /**
   * Get the WebBase this table belongs to
   */
	public WebBase getWebbase() {
		validate();
		return m_webbase;
	}

  /**
   * Get the number of fields (columns) in this table.
   */
  public int getFieldCount() {
    if (m_fields == null)
      buildFieldsVector();
    return m_fields.size();
  }

  /**
   * Get the specified field.
   *
   * @param name The database field name.
   * @exception AgoException thrown when a field with the given name cannot be found
   */
  public Field getField(String name) throws AgoException {
    return getField(name, false);
  }

  /**
   * Get the specified field.  Allow for deleted fields.
   *
   * @param name The database field name.
   * @param allowDeleted get a deleted field with this name
   * @exception AgoException thrown when a field with the given name cannot be found
   */
  public Field getField(String name, boolean allowDeleted) throws AgoException {
    if (m_fields == null)
      buildFieldsVector();
    Enumeration e = getFields();
    Field f;
    while (e.hasMoreElements()) {
      f = (Field) e.nextElement();
      // A deleted field (state 2) is skipped unless allowDeleted is set. The first match in field
      // order wins.
      if (name.equals(f.getName()) &&
	  !(f.getState() == 2 && !allowDeleted)) {
	return f;
      }
    }
    throw new AgoException(null, Strings.getIC(),
		4, name, null);
  }

  /**
   * Get an Enumeration of fields in this table.
   */
  public Enumeration getFields() {
    if (m_fields == null)
      buildFieldsVector();
    return m_fields.elements();
  }

  /**
   * Create a new field in this table.
   *
   * @param name The database field name.
   * @exception AgoException thrown if a field with that name already exists.
   */
  public Field createField(String name, Field insertAfter)
	throws AgoException {
    MetaData meta = new MetaData();
    meta.setType("COLUMN");
    meta.setProperty("Name", name);
    meta.setProperty("_ColType", "VARCHAR");
    meta.setProperty("_Width", Misc.getInteger(10));
    return createFieldFromMeta(meta, insertAfter);
  }

  /**
   * Create a new field using the given meta data.
   */
  public Field createFieldFromMeta(MetaData meta, Field insertAfter)
		throws AgoException {
    String name = meta.getStringValue("Name");
    boolean exists = true;
    try {
      // Deleted fields are not found here, so a new field may reuse a deleted field's name. This
      // call also builds m_fields, which the code below needs.
      getField(name);
    } catch (AgoException ae) {
      exists = false;
    }
    if (exists)
      throw new AgoException(null, Strings.getIC(),
		7, name, null);

    int nPos;
    if (insertAfter == null) {
      m_tableMeta.appendTail(meta);
      // Metadata order and vector order are kept parallel: the new field goes at the tail of both,
      // or right after insertAfter in both. If insertAfter is not in m_fields, indexOf gives -1
      // and the Field goes first in the vector.
      nPos = m_fields.size();
    } else {
      insertAfter.getMetaData().insertAfter(meta);
      nPos = m_fields.indexOf(insertAfter) + 1;
    }
    Field f = Field.newField(this, meta);
    m_fields.insertElementAt(f, nPos);
    return f;
  }

  /**
   * Remove a newly created field.  This method removes the field from all
   * internal data structures.  It is only valid for new (not yet updated)
   * fields.
   */
  public void uncreateField(Field delete) {
    // Only a field never saved (state 1) may be uncreated. Its column node, Field object and
    // reserved identifier are all dropped.
    Assert.isTrue(delete.getState() == 1,
	"can't uncreate saved field");
    delete.getMetaData().remove();
    m_fields.removeElement(delete);
    fieldDeleted(delete);
  }

  /**
   * Get the specified Relationship
   *
   * @param name The database relationship name.
   * @exception AgoException thrown when a relationship with the given name cannot be found
   */
  public Relationship getRelationship(String name) throws AgoException {
    Enumeration e = getRelationships();
    Relationship r;
    while (e.hasMoreElements()) {
      r = (Relationship) e.nextElement();
      // Deleted relationships (state 2) are never returned.
      if (name.equals(r.getName()) &&
	  !(r.getState() == 2))
	return r;
    }
    // Error 5 reports both the relationship name and this table's name.
    throw new AgoException(null, Strings.getIC(),
		5, name, getName());
  }

  /**
   * Get an Enumeration of relationships in this table.
   */
  public Enumeration getRelationships() throws AgoException {
    return m_webbase.getTableRelationships(this);
  }

  /**
   * Get the this table's MetaData instances
   */
  public MetaData getMetaData() {
    return m_tableMeta;
  }

  /**
   * Get the table name
   */
  public String getName() {
    return m_tableMeta.getStringValue("Name");
  }

  /**
   * Set the table name.  Changing the name also notifies the WebBase so that
   * its table name to table map is updated accordingly.
   */
  public void setName(String newName) {
    String oldName = getName();
    m_tableMeta.setProperty("Name", newName);
    // The WebBase is not told when there was no old name or the name is unchanged. A null newName
    // throws when an old name exists.
    if (oldName != null && !newName.equals(oldName))
      m_webbase.tableNameChanged(oldName, newName);
  }

  /**
   * Alerts the Web that this table object has been modified.
   */
	public void setModified() {
		// setState ignores this unless the State is absent or deleted, so a new or already
		// modified table keeps its state.
		setState(3);
	}

	/**
	 * Print the meta data to stdout.
   */
	public void dumpMetaData() {
		m_tableMeta.DEBUGDump();
	}

	/**
	 * Print the meta data to stdout.
   */
	public void dumpMetaData(String name) {
		System.out.println("Dumping meta data " + name);
		m_tableMeta.DEBUGDump();
	}

	/**
	 * Returns whether this table is new.  A table is new if it does not
	 * exist on the Server.  The table is new until the next update() method.
   */
	public boolean isNew() {
		return getState() == 1;
	}

	/**
	 * Returns whether this table has an autoinc field
   */
	public boolean hasAutoIncField() {
    Enumeration e = getFields();
    Field f;
    while (e.hasMoreElements()) {
      f = (Field) e.nextElement();
      if (f.isAutoInc())
	return true;
    }
		return false;
	}

  /**
   * Get this table's key.  Key fields are in sequential order.
   *
   * @returns The key (null if no key defined)
   */
  public Field[] getKey() {
    // Key fields come back in column order, not in the order listed in _Columns.
    Enumeration flds = getFields();
    Field f;
    Vector keyVect = new Vector();
    while (flds.hasMoreElements()) {
      f = (Field) flds.nextElement();
      if (isInKey(f))
	keyVect.addElement(f);
    }
    int numKeys = keyVect.size();
    if (numKeys == 0)
      return null;
    Field key[] = new Field[numKeys];
    keyVect.copyInto(key);
    return key;
  }

  /**
   * Returns whether the field is a key field
   */
  public boolean isInKey(Field f) {
    String keyName = "PRIMARYKEY";
    MetaData key = m_tableMeta.findChild(keyName, null, null);
    if (key == null)
      return false;
    // _Columns holds a String for a single-column key or a String[] for a composite key. Any other
    // value means no key.
    Object pkFields = key.getProperty("_Columns");
    if (pkFields == null)
      return false;
    if (pkFields instanceof String)
      return f.getName().equals(pkFields);
    if (pkFields instanceof String[])
      return arrayContains((String[]) pkFields, f.getName());
    return false;
  }

  /**
   * Is this field the primary key of this table.  Returns false if this table
   * has a multi-field key.
   */
  public boolean isKey(Field f) {
    // With a composite key the length check fails, so this is false even for one of the key's
    // columns.
    Field fs[] = new Field[] { f };
    return isKey(fs);
  }

  /**
   * Is these fields the primary key of this table.
   */
  public boolean isKey(Field[] fields) {
    String keyName = "PRIMARYKEY";
    MetaData key = m_tableMeta.findChild(keyName, null, null);
    if (key == null)
      return false;
    Object pkFields = key.getProperty("_Columns");
    if (pkFields == null)
      return false;
    if (pkFields instanceof String)
      return fields.length == 1 && fields[0].getName().equals(pkFields);
    if (pkFields instanceof String[]) {
      String [] keyFieldNames = (String[]) pkFields;
      // Only the count and membership are compared, so column order does not matter.
      if (keyFieldNames.length != fields.length) {
	return false;
      }
      for (int i = 0; i < fields.length; i++)
	if (!arrayContains(keyFieldNames, fields[i].getName()))
	  return false;
      return true;
    }
    return false;
  }

  private static final boolean arrayContains(String arr[], String item) {
    for (int i = 0; i < arr.length; i++)
      if (item.equals(arr[i]))
	return true;
    return false;
  }

  /**
   * Returns whether this table is read-only.
   */
  public boolean isReadOnly() {
    return m_tableMeta.getBooleanValue("ReadOnly", false);
  }

  /**
   * Returns whether this table is a database view
   */
  public boolean isDatabaseView() {
    return "VIEW".equals(m_tableMeta.getType());
  }

  /**
   * Is this field part of the full-text-search field list
   */
  public boolean isFullTextSearchable(Field srchField) {
    // !TxtSrchCols uses the same String / String[] convention as _Columns.
    Object tsFields = m_tableMeta.getProperty("!TxtSrchCols");
    if (tsFields == null)
      return false;
    else if (tsFields instanceof String)
      return srchField.getName().equals(tsFields);
    else if (tsFields instanceof String[]) {
      String fieldName = srchField.getName();
      String[] ff = (String[]) tsFields;
      for (int i = 0; i < ff.length; i++)
	if (fieldName.equals(ff[i]))
	  return true;
    }
    return false;
  }

  /**
   * Add/remove this field from the full-text-search field list.  Returns
   * whether the field state was changed, and therefore the schema has been
   * updated and hence needs to be saved.
   */
  public boolean setFullTextSearchable(Field srchField, boolean set) {
    // Returns early when nothing would change. This also means that on removal the field is in the
    // list.
    if (set == isFullTextSearchable(srchField))
      return false;

    Object tsFields = m_tableMeta.getProperty("!TxtSrchCols");
    String[] newTS = null;
    if (set) {
      // When adding, a single String becomes a two-element array, an array grows by one, and an
      // absent list becomes a one-element array. For example "A" plus B gives {"A","B"}.
      if (tsFields instanceof String) {
	newTS = new String[2];
	newTS[0] = (String) tsFields;
	newTS[1] = srchField.getName();
      } else if (tsFields instanceof String[]) {
	String oldTS[] = (String[]) tsFields;
	newTS = new String[oldTS.length + 1];
	System.arraycopy(oldTS, 0, newTS, 0, oldTS.length);
	newTS[oldTS.length] = srchField.getName();
      } else {
	newTS = new String[1];
	newTS[0] = srchField.getName();
      }
    } else if (tsFields instanceof String[] &&
	       ((String[]) tsFields).length > 1) {
      // Removing from two or more names skips the first match and shifts later names down one:
      // {"A","B","C"} minus "B" gives {"A","C"}. The early return above ensures a match, so newTS
      // is filled exactly.
      String oldTS[] = (String[]) tsFields;
      String fieldName = srchField.getName();
      int nOld = oldTS.length;
      boolean found = false;
      newTS = new String[nOld-1];
      for (int i = 0; i < nOld; i++) {
	if (found)
	  newTS[i-1] = oldTS[i];
	else if (oldTS[i].equals(fieldName))
	  found = true;
	else
	  newTS[i] = oldTS[i];
      }
    }

    // newTS stays null when the last searchable field is removed, so the property is deleted
    // rather than left empty.
    if (newTS == null)
      m_tableMeta.deleteProperty("!TxtSrchCols");
    else
      m_tableMeta.setProperty("!TxtSrchCols", newTS);
    setModified();
    return true;
  }

  /**
   * Whether this table is full-text-searchable
   */
  public boolean isFullTextSearchable() {
    return m_tableMeta.getObjectValue("!TxtSrchCols") != null;
  }

  /***************************************************************************
   * Non-public methods
   ***************************************************************************/

  // Create a new table
  static Table newTable(WebBase webbase, String name, MetaData meta)
		throws AgoException {
    Table table = new Table(webbase, meta);
    meta.setType("TABLE");
    // The WebBase is notified only if meta already held a different name.
    table.setName(name);
    // Applied only if meta has no State or a deleted one.
    table.setState(1);
    return table;
  }

  Table(WebBase webbase, MetaData meta) throws AgoException {
    m_webbase = webbase;
    m_tableMeta = meta;
    m_valid = true;

    Object temp;
    int maxColLen;
    // MaxColumnLength must be an Integer and ExtraNameChars absent or a String. Otherwise
    // construction fails with error 10 naming the WebBase.
    temp = m_webbase.getProfileValue("RESTRICTIONS", "MaxColumnLength");
    if (temp instanceof Integer)
      maxColLen = ((Integer) temp).intValue();
    else
      throw new AgoException(null, Strings.getIC(),
	10, m_webbase.getName(), null);
    String extraChars;
    temp = m_webbase.getProfileValue("RESTRICTIONS", "ExtraNameChars");
    if (temp != null && !(temp instanceof String))
      throw new AgoException(null, Strings.getIC(),
	10, m_webbase.getName(), null);
    extraChars = (String) temp;

    m_identifierManager =
	new PvSQLIdentifierManager(maxColLen, (String) temp);
  }

  // States: 0 = updated, 1 = new, 2 = deleted, 3 = modified
  void setState(int n) {
    // An absent State reads as -1 here but as 0 (updated) in getState, so an updated table accepts
    // any new state. A new or modified table accepts only a delete: state 3 then setState(0)
    // leaves 3.
    int oldState = m_tableMeta.getIntValue("State", -1);
    // Only update the state if...
    if (n == 2 ||	// deleting means exactly that
	oldState == -1 ||		// unknown old state => update state
	oldState == 2) {	// after a delete only a delete
      if (n == 0)	// updated => no State property
	m_tableMeta.deleteProperty("State");
      else
	m_tableMeta.setProperty("State", new Integer(n));
    }
  }

  int getState() {
    return m_tableMeta.getIntValue("State", 0);
  }

  // undo a delete of the table
	public void restoreState() {
		// After delete the state is 2, so this always applies. Restoring 0 removes the State
		// property. Without a prior delete m_undeleteState is 0.
		setState(m_undeleteState);
	}

	/**
	 * Make sure that the given field name will be unique within this table.
   */
	public String makeNewIdentifier(String name) throws AgoException {
		try {
			return m_identifierManager.makeNewIdentifier(name);
		} catch (SQLException sqle) {
			// An SQLException from the identifier manager is reported as error 10 naming the
			// WebBase.
			throw new AgoException(null, Strings.getIC(),
				10, m_webbase.getName(), null);
		}
	}

  // Some field was created on or deleted from this table
  void fieldCreated(Field f) {
    m_identifierManager.addIdentifier(f.getName());
  }
  void fieldDeleted(Field f) {
    m_identifierManager.removeIdentifier(f.getName());
  }

	/**
	 * Check that a new field name is ok.  On failure, display a reason
   * and return false.
   */
	boolean fieldNameChangeOK(String oldName, String newName,
		AgiMessageDisplay dlg) {
    // An unchanged name is accepted without any uniqueness check.
    if (newName.equals(oldName))
      return true;

		// Make sure the fields are loaded
    if (m_fields == null)
      buildFieldsVector();
    boolean ok =
	AgoIdentifierManager.isIdentifierOKAndUnique(m_identifierManager, newName, dlg);
    if (ok) {
      // The new name is reserved before the old one is released. A null oldName means the field
      // had no name yet, so nothing in the key or search lists needs renaming.
      m_identifierManager.addIdentifier(newName);
      if (oldName != null) {
	m_identifierManager.removeIdentifier(oldName);
	// if this field is the primary key, change the table's Primary
	// Key property as well
	MetaData priKey = m_tableMeta.findChild("PRIMARYKEY", null, null);
	if (priKey != null) {
	  // renameFieldInList changes arrays in place. setProperty is still needed so that a single
	  // String entry is replaced.
	  Object toChange =
	    renameFieldInList(priKey.getObjectValue("_Columns"),
					 oldName, newName);
	  if (toChange != null)
	    priKey.setProperty("_Columns", toChange);
	}
	// if this field is part of a full text search, update search def
	Object toChange = renameFieldInList(m_tableMeta.getObjectValue("!TxtSrchCols"),
				     oldName, newName);
	if (toChange != null)
	  m_tableMeta.setProperty("!TxtSrchCols", toChange);
      }
    }
    return ok;
  }

  /**
   * If oldName is in the object, return the object with oldName changed to
   * newName (arrays are changed in place), otherwise null
   */
  private final Object renameFieldInList(Object fieldList, String oldName,
				   String newName) {
    // Only the first occurrence is renamed. Null means oldName was not in the list.
    Object rval = null;
    if (fieldList != null) {
      if (fieldList instanceof String) {
	if (fieldList.equals(oldName))
	  rval = newName;
      } else if (fieldList instanceof String[]) {
	boolean found = false;
	String[] ofl = (String[]) fieldList;
	int nFlds = ofl.length;
	for (int i = 0; i < nFlds; i++)
	  if (ofl[i].equals(oldName)) {
	    ofl[i] = newName;
	    found = true;
	    break;
	  }
	rval = found ? ofl : null;
      }
    }
    return rval;
  }

  public boolean tableNameOK(String newName, AgiMessageDisplay dlg) {
    return AgoIdentifierManager.isIdentifierOK(m_identifierManager, newName, dlg);
  }

	// Something about this table changed, force a complete refresh
  void setNewMetaData(MetaData meta) {
    m_tableMeta = meta;
    Field f;
    if (m_fields == null)
      buildFieldsVector();
    for (Enumeration e = ((Vector) m_fields.clone()).elements(); e.hasMoreElements();) {
      f = (Field) e.nextElement();
      String name = f.getName();
      // Fields are matched to the new metadata by name. A Field with no matching COLUMN is
      // removed, its identifier released and the Field invalidated.
      MetaData fmeta = m_tableMeta.findChild("COLUMN", "Name", name);
      if (fmeta != null)
	f.setNewMetaData(fmeta);
      else {
	m_fields.removeElement(f);
	m_identifierManager.removeIdentifier(f.getName());
	// Invalidate the field so that any references to it are
	// caught immediately.
	f.invalidate();
      }
    }
    // See if we kept all of the fields or if more were added...
    buildFieldsVector();
  }

	// Mark this table and its fields as no longer valid
  void invalidate() {
    // After this, validate() throws. m_fields is cleared, so a later getFields rebuilds it from
    // the metadata.
    m_valid = false;
    Field f;
    for (Enumeration e = getFields(); e.hasMoreElements();) {
      f = (Field) e.nextElement();
      f.invalidate();
    }
    m_fields = null;
  }

  boolean isScratch() {
    return m_scratch;
  }

  // Create one big vector of fields.  This vector is cleared when the
  // table is invalidated.
  private synchronized void buildFieldsVector() {
    // If we already have some fields, we want to use the same objects.
    if (m_fields == null)
      m_fields = new Vector();
    // m_fields must be non-null before getField runs below, or getField would call back into this
    // method without end. Existing Fields, deleted ones included, are kept by name. Fields for new
    // columns are appended at the tail, whatever their place in the metadata.
    for (MetaData fmeta = m_tableMeta.getFirstChild();
	 fmeta != null; fmeta = fmeta.getNextMetaData()) {
      if ("COLUMN".equals(fmeta.getType())) {
			String name = fmeta.getStringValue("Name");
			try {
				getField(name, true);
			} catch (AgoException ae) {
				Field f = new Field(this, fmeta);
				m_fields.addElement(f);
			}
      }
    }
  }

  public Field previousField(Field fld) {
    int pos = m_fields.indexOf(fld);
    Field prevFld = null;
    // Deleted fields are skipped. Returns null when there is no earlier live field or fld is not
    // in the vector.
    while (pos > 0) {
      prevFld = (Field) m_fields.elementAt(--pos);
      if (prevFld.getState() != 2)
		break;
		prevFld = null;
    }
    return prevFld;
  }

  public Field nextField(Field fld) {
    int total = m_fields.size();
    int pos = m_fields.indexOf(fld);
    Field nextFld = null;
    // Deleted fields are skipped. Returns null when there is no later live field. If fld is not in
    // the vector, indexOf gives -1 and the first live field is returned.
    while (pos < total-1) {
      nextFld = (Field) m_fields.elementAt(++pos);
      if (nextFld.getState() != 2)
	break;
      nextFld = null;
    }
    return nextFld;
  }

	// throw an exception if this object is invalid
	private void validate() {
		// Within this class only getWebbase checks this.
		if (!m_valid)
			throw new RuntimeException("Table " + getName() + " is no longer part " +
				"of " + m_webbase.getName() + "'s schema");
	}

	// debugging traces
	public void DEBUGDump() {
		System.out.println(this);
		for (Enumeration e = getFields(); e.hasMoreElements();)
			System.out.println("  " + e.nextElement());
	}
	public String toString() {
		StringBuffer buff = new StringBuffer(100);
		buff.append("Table[");
		buff.append(getName());
		buff.append(m_valid ? ", valid" : ", invalid");
		buff.append(m_scratch ? ", SCRATCH" : "");
		buff.append("]");
		return buff.toString();
	}
}
