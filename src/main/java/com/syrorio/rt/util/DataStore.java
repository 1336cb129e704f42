package com.syrorio.rt.util;

import com.syrorio.rt.event.AgiPrivateEventProducer;
import com.syrorio.rt.event.AgiPrivateListener;
import com.syrorio.rt.event.AgiRowSetListener;
import com.syrorio.rt.event.AgoPrivateSupport;
import com.syrorio.rt.event.AgoRowSetSupport;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * The base class for data stores.  A data store is an object that provides
 * data.  This class is a abstract base class.
 */
public abstract class DataStore implements AgiPropertyBag, AgiPrivateEventProducer, AgiRowSetEventProducer
{
	/**An event that gets posted to the data store before a row is
		deleted.  The event data is an AgiRowCursor instance that points
		to the record that is about to be deleted.  Listeners of this
		event should verify that the cursor is pointing to a valid
		row then retrieve any information about that row that they wish
		to remember.  The cursor should be set back to its original
		position.  Listeners should be aware that the state of the row
		may change between now and when the row is deleted
	*/
    public static final int DATA_ROW_PRE_DELETE = 1;

	/**An event that gets posted to the data store immediately after a row was deleted.
		The event data is an AgiRowCursor instance that points to the
		location of the record that was deleted.  This is the current
		record.  Listeners should expect that any information that was
		previously keyed off of the record that was deleted will now
		be invalid, as the row will have been deleted.
	*/
    public static final int DATA_ROW_DELETED = 2;

	/**An event that gets posted to the data store whenever the value
		of a cell in the current record changes.
	*/
    public static final int DATA_ROW_MODIFIED = 3;

	/**An event that gets posted to the data store whenever a row is
		inserted.  The row that was inserted is the current row of the
		data store.
	*/
    public static final int DATA_ROW_INSERTED = 4;

	/** An event that gets posted when the data store data changes in
		some fundamental way that indicates that a full rebuild is
		necessary.  This happens as the result of invoking update,
		refresh or query methods or when the parent row changes
		in the case of a child data store (see table and formview
		for clear examples of child data stores).
	*/
    public static final int DATA_RELOADED=5;

	/** An event that gets posted when the data store receives data from
		a worker thread after it has made its initial query.  Therefore,
		this is always an asynchronous event.  Asynchronous events are
		often, but not always ignored.  For example, ComboBox ignores
		them whereas a table will respond to them.  Each object must
		decide how critical it is for them to respond to asynchronous
		events.  These cause extra screen refreshes and therefore
		less responsive visuals as such, objects should really try
		to ignore asynchronous data events if possible.  To find
		out if an event is asynchronous you must cast the
		AgiPrivateEvent that gets passed to the listener into an
		AgoPrivateEvent and call isAsync.
	*/
    public static final int DATA_ASYNC_ARRIVAL=6;

	/**An event that wraps events that are propagated through parents
		to child data stores.*/
    public static final int PARENT_EVENT=7;

	/**An event that gets posted to the data store before a row is
		inserted.  The event data is an Object array that is handed
		on to the row set listeners.
	*/
    public static final int DATA_ROW_PRE_INSERT = 8;


    //Events support
    public void setRowSetSupport(AgoRowSetSupport rss)
    {
        // Replaces the row-set support and its listeners. Passing null makes the next
        // getRowSetSupport() create a fresh, empty one.
        m_rowsetsupport = rss;
    }

    public AgoRowSetSupport getRowSetSupport()
    {
        // Created lazily, on the first row-set listener or explicit request. Until then
        // firePrivateEvent skips row-set dispatch.
        if (m_rowsetsupport == null) {
			// create if it wasn't initialized
			m_rowsetsupport = new AgoRowSetSupport(this);
		}
		return m_rowsetsupport;
    }

    public void addAgiRowSetListener(AgiRowSetListener listener)
    {
        getRowSetSupport().addRowSetListener(listener);
    }

    public void removeAgiRowSetListener(AgiRowSetListener listener)
    {
        // Does not create the support just to remove a listener from it.
        if (m_rowsetsupport != null)
			m_rowsetsupport.removeRowSetListener(listener);
    }

    private AgoRowSetSupport m_rowsetsupport;
    /**
     * Created eagerly, so private listener calls never meet a null support.
     */
    private AgoPrivateSupport m_privatesupport = new AgoPrivateSupport(this);

    //End of events support
    public   static final  String   DS_AGGR_PROP="AGGR";

    DataStore m_parentStore = null;
    Object m_parentObject = null;
    private Hashtable m_properties;
    private boolean m_broadcastdisabled;

    public void addAgiPrivateListener(AgiPrivateListener listener)
    {
        m_privatesupport.addPrivateListener(listener);
    }

    public void removeAgiPrivateListener(AgiPrivateListener listener)
    {
        m_privatesupport.removePrivateListener(listener);
    }
	/**
		Synchronously posts a private event.
		Listeners will get notified before this returns.
	*/
    public boolean firePrivateEvent(int type, Object eventData)
    {
        // Private listeners are notified first, then row-set listeners. The returned value comes
        // from the private support only.
        boolean b = m_privatesupport.firePrivateEvent(type, eventData);

		// Immediately send the newly rationalized event to the row set
		// support.
		if (m_rowsetsupport == null) return b;

		switch (type) {
        case DATA_ROW_PRE_DELETE: {
            // eventData must match the type: AgiRowCursor for 1, 2 and 4; AgDataChangedInfo or
            // null for 3; Object[] for 8. Any other class throws ClassCastException.
            AgiRowCursor rc = (AgiRowCursor) eventData;
            m_rowsetsupport.fireRowPreDelete(rc);
			break;
        }
        case DATA_ROW_DELETED: {
            AgiRowCursor rc = (AgiRowCursor) eventData;
            m_rowsetsupport.fireRowDeleted(rc);
			break;
        }
        case DATA_ROW_MODIFIED: {
            AgDataChangedInfo ci = (AgDataChangedInfo) eventData;
            if (ci != null) {
                String prop = ci.getProperty();
                DataCursor cursor = ci.getCursor();

				// Without a property name the change is reported by column number; otherwise by
				// property name.
				if (prop == null) {
                    m_rowsetsupport.fireRowDataChanged(
							cursor, ci.getColumn(), ci.getOldValue(), ci.getNewValue());
                } else {
                    m_rowsetsupport.fireRowDataChanged(
							cursor, prop, ci.getOldValue(), ci.getNewValue());
				}
            }
			break;
        }
        case DATA_ROW_INSERTED: {
            AgiRowCursor rc = (AgiRowCursor) eventData;
            m_rowsetsupport.fireRowInserted(rc);
			break;
        }
        // PARENT_EVENT and unknown types reach only private listeners; the switch does not forward
        // them to row-set listeners.
        case DATA_RELOADED:
            m_rowsetsupport.fireDataReloaded();
			break;
        case DATA_ASYNC_ARRIVAL:
			m_rowsetsupport.fireDataReceivedAsync();
			break;
        case DATA_ROW_PRE_INSERT:{
            m_rowsetsupport.fireRowPreInsert( (Object[]) eventData);
			break;
        }
		}
		return b;
    }

	/**
		Asynchronously posts a private event.
		This method returns immediately, but the event delivery
		happens on the event thread.
	*/
    public void postPrivateEvent(int type, Object eventData)
    {
		AgoPrivateSupport.postPrivateEvent(this, type, eventData);
    }

    protected void copyListenersTo(DataStore ds)
    {
        m_privatesupport.copyListenersTo(ds.m_privatesupport);
    }

    protected void broadcast(int type, Object eventData)
    {
        // While disabled, neither this store nor its ancestors are notified. A single
        // enableBroadcast() re-enables no matter how many disable calls were made.
        if (m_broadcastdisabled == true)
            return;

        firePrivateEvent(type, eventData); // notify self

        if (null != m_parentStore) // propagate to parent
        {
            if (type == DATA_ROW_DELETED ||
				type == DATA_ROW_MODIFIED ||
				type == DATA_ROW_INSERTED ||
				type == DATA_RELOADED)
            {
                // For structural or data changes, the parent record that owns this child store is
                // reported as modified, with column -1 and null old and new values. That broadcast
                // climbs the parent chain on its own.
                DataCursor dc = m_parentStore.getCursor();
                dc.setObject(m_parentObject);
                m_parentStore.broadcast(DATA_ROW_MODIFIED, new AgDataChangedInfo(dc, -1, null, null));
                // fire a change even to the parent.
            }
            // Each level wraps again. A row deleted two levels down reaches the grandparent as
            // PARENT_EVENT carrying {7, {2, data}}. A parent with broadcast disabled stops the
            // climb at that level.
            Object[] eventInfo = {new Integer(type), eventData};

            m_parentStore.broadcast(PARENT_EVENT, eventInfo); // this will be wrapped up as notification to be propagated to all ancestor to the top
        }
    }

    /**
     * Sets a cursor to point at the parent of the current record.
     * If this DataStore has no parent store, the cursor is moved to
     * the root of this DataStore instead.
     *
     * @param cursor The DataCursor to use.
     * @return true if the cursor was moved.
     */
    public boolean gotoParent(DataCursor cursor)
    {
      // With no parent store, this moves to the root instead, so it returns false when the cursor
      // is already at this store's root.
      if (m_parentStore == null)
        return gotoRoot(cursor);
      cursor.setLocation(m_parentStore, m_parentObject);
      return true;
    }

    /**
     * Returns the cursor to the Root.
     * @param cursor The cursor to set.
     * @return False if the Root is current.
     */
    public boolean gotoRoot(DataCursor cursor)
    {
      if (cursor.isRoot(this))
        return false;
      cursor.setLocation(this, null);
      return true;
    }

    /**
     * Moves the cursor to point to the first child of the current node.
     * Works by setting the DataCursor's DataStore to
     * the child DataStore and calling gotoNextNT on the cursor.
     *
     * @param cursor The DataCursor to use.
     * @return true if the child is found.
     */
    public boolean gotoChild(DataCursor cursor)
        throws AgoSecurityException,
        AgoTransientSystemException,
        AgoUnrecoverableSystemException
    {
        // An existing child store is tried first; if there is none, one is created. An
        // AgoException from creation, including the default AgoNotSupportedException, means no
        // child.
        DataStore storeChild = getChildDataStore(cursor);

        if (null == storeChild) {
			// try to create child data store
			try {
				storeChild = createChildDataStore(cursor);
				if (null == storeChild) return false;
			} catch (AgoException e)
			{ return false; }

        }
		// The cursor stays in the child store even when gotoNextNT() returns false.
		cursor.setLocation(storeChild, null);
		return cursor.gotoNextNT();
    }

    /**
     * Retrieves the DataStore that would contain the child node
     * of the current node.
     * @param cursor The DataCursor to use.
     * @return The DataStore.
     * @throws AgoUnrecoverableSystemException
     * @throws com.syrorio.rt.util.AgoTransientSystemException
     * @throws com.syrorio.rt.util.AgoSecurityException
     */
    protected DataStore getChildDataStore(DataCursor cursor)
        throws AgoSecurityException,
        AgoTransientSystemException,
        AgoUnrecoverableSystemException
    {
        // With this default, gotoChild always goes on to createChildDataStore.
        return null;
    }

    /**
     * Creates the child data store for the current node when none
     * exists yet.  Not supported by default.
     */
     public DataStore createChildDataStore(DataCursor cursor) throws AgoException
     {
        throw new AgoNotSupportedException();
     }

    /**
     * Gets a DataCursor for the DataStore, object.
     * @return The DataCursor.
     */
    public DataCursor getCursor()
    {
        // A new cursor is created on every call.
        return new DataCursor(this);
    }

    /**
     * Returns slot 1 of the entry, the cached value.
     */
    public Object getAggrCache( String propertyName  )
{

    return getAggrObject(propertyName, 1);
}

 /**
  * Returns slot 0 of the entry, the int[] of entry numbers the value depends on.
  */
 public Object getAggrOrdinals( String propertyName  )
{
    return getAggrObject(propertyName, 0);
}


/**
 * Returns the whole map from property name to entry.
 */
public Object getAggrCache(){
    return getProperty(DS_AGGR_PROP);
}
 // set an aggregate Object
 public  void   setAggrCache( String propertyName,
                              Object newValue,
                              final int[] aggrOrdinals){
     // Each entry is Object[2]: {ordinals, value}. The ordinals array is stored as the same
     // reference, so later changes to it affect clearAggrCache. The map lives in the property bag
     // under DS_AGGR_PROP.
     Object[] aggrEntry;
     HashMap aggrCache = (HashMap)getProperty(DS_AGGR_PROP);
     if(null == aggrCache)
         aggrCache = new HashMap();
     aggrEntry = new Object[2];
     aggrEntry[0] = aggrOrdinals;
     aggrEntry[1] = newValue;
     aggrCache.put(propertyName, aggrEntry);
     setProperty(DS_AGGR_PROP, aggrCache);
 }

 /**
  * Only values are nulled; entries and their ordinals stay. -1 clears every value. Ordinals {-1}
  * are cleared for any entry number, and {-2} only by -1. Otherwise a value is cleared if its
  * ordinals contain entryNumber or -1: for {2, 5}, 5 clears it and 3 does not.
  */
 public void clearAggrCache( int entryNumber){
    HashMap  aggCache = (HashMap)getProperty(DS_AGGR_PROP);
    if (null == aggCache)
        return;
    Object[] aggrEntry;
    Set aggCacheSet = aggCache.keySet();
    int ksize = aggCacheSet.size();
    Iterator iter = aggCacheSet.iterator();
    String propName;
    int[] ordinalList;
    // Replacing the value of an existing key is not a structural change, so the keySet iterator
    // stays valid through these puts.
    for (int i = 0; i < ksize; i++)
    {
        propName  = (String)iter.next();
        aggrEntry = (Object[])aggCache.get(propName);
        if(null == aggrEntry) continue;
        ordinalList = (int[])aggrEntry[0];
        if (
             entryNumber == -1
             ||
             (ordinalList.length == 1  &&  ordinalList[0] ==-1 )
           )
        {
            aggrEntry[1]=null;
            aggCache.put(propName,aggrEntry);
            continue;
        }
        // entries marked -2 are left untouched
        if (ordinalList.length == 1  &&  ordinalList[0] ==-2 )
            continue;
        for (int j = 0; j < ordinalList.length; j++)
        {
                if ( ordinalList[j] == entryNumber )
                {
                    aggrEntry = (Object[])aggCache.get(propName);
                    aggrEntry[1]=null;
                    aggCache.put(propName,aggrEntry);
                    break;
                }
                if ( ordinalList[j] == -1 ){
                    aggrEntry = (Object[])aggCache.get(propName);
                    aggrEntry[1]=null;
                    aggCache.put(propName,aggrEntry);
                    break;
                }
        }
    }
 }


 /**
  * accessor 0 gives the ordinals and 1 gives the value. Returns null when there is no map or no
  * entry.
  */
 private Object getAggrObject( String propertyName, int accessor ){
     Object aggrObject = null;
     HashMap aggCache = (HashMap)getProperty(DS_AGGR_PROP);
     if(null!=aggCache ){
        Object[] aggrEntry = (Object[])aggCache.get(propertyName);
        if(aggrEntry!=null)
            aggrObject=aggrEntry[accessor];
     }
    return aggrObject;
 }



    /**
     * Gets the child entry count of the current record.
     * @param cursor The DataCursor to use.
     * @return The child entry count.
     */
    public int getChildEntryCount(DataCursor cursor)
    {
        // Unsupported by default: reported through Assert, then -1 is returned.
        Assert.printStackTrace("Data store " + this + " does not implement getChildEntryCount.");
        return -1;
    }

    /**
     * Gets the current entry number.  DataStores that do not use
     * entry numbers will return -1.
     * @return The current entry number, -1 if the DataStore
     * doesn't use entry numbers.
     */
    public int getEntryNumber(DataCursor cursor)
    {
        return -1;
    }

    /**
     * Get the entry number to be displayed in tabular formats. The
     * display number is <b>not</b> the same as the entry number, it
     * typically being (entry-number + 1).  However, some overrides
     * of this method will return an arbitary value.
     * @return The display entry number
     */
    public int getDisplayEntryNumber(DataCursor cursor)
    {
        Assert.printStackTrace("Data store " + this + " does not implement getDisplayEntryNumber.");
        return -1;
    }

    /**
     * Set the entry number to be displayed in tabular formats.
	 * See {@link #getDisplayEntryNumber} for more details.
     * @param rownumber Row number to be set.
     */
    public void setDisplayEntryNumber(DataCursor cursor, int rownumber) {
      Assert.condition("DataStore " + this + " doesn't implement display entry number.");
    }

    /**
     * Gets the number of levels addressable
     * by DataCursor.
     * @return The number of levels.
     */
    public int getLevels()
    {
        return -1;
    }

    /**
     * Moves the cursor to the first entry.  Not implemented by default.
     * @param cursor The DataCursor to use.
     * @return True <B>if</B> the gotoFirst operation succeeded and
     * the first value was retrieved.
     * @throws AgoUnrecoverableSystemException
     * @throws AgoTransientSystemException
     * @throws AgoSecurityException
     */
    public boolean gotoFirst(DataCursor cursor)
        throws AgoSecurityException,
        AgoTransientSystemException,
        AgoUnrecoverableSystemException
    {	throw new AgoUnrecoverableSystemException(UtilStrings.getString(43));	}

    /**
     * Like gotoFirst, unsupported by default and always throws.
     */
    public boolean gotoLast(DataCursor cursor)
        throws AgoSecurityException,
        AgoTransientSystemException,
        AgoUnrecoverableSystemException
    {	throw new AgoUnrecoverableSystemException(UtilStrings.getString(43)); }

    public boolean gotoNext(DataCursor cursor)
        throws AgoSecurityException,
        AgoTransientSystemException,
        AgoUnrecoverableSystemException
    {	throw new AgoUnrecoverableSystemException(UtilStrings.getString(43)); }

    public boolean gotoPrev(DataCursor cursor)
        throws AgoSecurityException,
        AgoTransientSystemException,
        AgoUnrecoverableSystemException
    {	throw new AgoUnrecoverableSystemException(UtilStrings.getString(43)); }


    /**
     * Provides a hint whether or not this
	 * DataCursor should allow children.
     * @return True <B>if</B> the DataCursor
	 * should allow children, otherwise
	 * false.
     */
	public boolean allowsChildren(DataCursor cursor)
    {
		return true;
    }

    /**
     * Retrieves the property with the name from the DataStore.
     * @param name Name of the property.
     * @return The property value for the name.
     */
    public Object getProperty(DataCursor cursor, String name)
    {
        return null;
    }

    /**
     * Retrieves the property with the ordinal from the DataStore.
     * @param ordinal Oridnal of the property to get.
     * @return The property value at that ordinal.
     */
    public Object getProperty(DataCursor cursor, int ordinal)
    {
        return null;
    }

    /**
     * Sets the property with the name with the value specified in the DataStore.
     * @param name Name of the Property to set.
     * @param value Value to set the property to.
     * @return True if the property was set.
     */
    public boolean setProperty(DataCursor cursor, String name, Object value)
    {
        return false;
    }

    /**
     * Sets the property with the ordinal specified with the value.
     * @param ordinal Ordinal of the property to set.
     * @param value Value to set the property to.
     * @return True if the operation succeeded.
     */
    public boolean setProperty(DataCursor cursor, int ordinal, Object value)
    {
        return false;
    }

    /**
     * Returns the number of columns in the data store.
     * Returns 0 if no implementation.
     */
    public int getColumnCount(DataCursor cursor) { return 0; }  // no implementation returns 0 columns.

    /**
     * Gives the desriptor name and type at the given ordinal.
     * @param ordinal Ordinal to get descriptor for.
     * @return String name (and perhaps type) of the field.
     *         If fieldName, then fieldType, as specified by the ordinal.
     */
    public String[] getColumnDescriptors(int ordinal) { return null;  }

	/**
     * Gives the column number that corresponding col number of this textName from AgoEntity.
     * @param textName this textName must be the textName from AgoEntity */
    public int getOrdinalFromName(String textName, DataCursor cursor){ return 0; }


    /**
     * Gives the column name for the given ordinal.  Returns null by default.
     */
    public String getNameFromOrdinal(int ordinal, DataCursor cursor){ return null; }

    /**
     * Delete current contents in data store.
     * @param cursor The cursor that points to the data that will be deleted.
     */
     public void delete(DataCursor cursor) throws AgoException
     {
        throw new AgoNotSupportedException();
     }

    /**
     * Finds the next entrywith the property value equal to propValue.
     * Method defaults to failing quietly.
     * @param cursor The DataCursor to use.
     * @param propValue Value of the property that should be matched.
	 * @param bPlus True<B> if</B> starting from current location, otherwise from 0-based entry number
     * @return Success or failure.
     */
    public boolean findNext(DataCursor cursor, String propValue, boolean bPlus)
    {
        return false;
    }

    /**
     * Method to insert the entry before the DataCursor's current entry.
     * @param cursor The DataCursor describing the data.
     */
     public void insertBefore(DataCursor cursor) throws AgoException
     {
       throw new AgoNotSupportedException();
     }

    /**
     * Method to insert the entry after the DataCursor's current entry.
     * @param cursor The DataCursor describing the data.
     */
     public void insertAfter(DataCursor cursor) throws AgoException
     {
        throw new AgoNotSupportedException();
    }

    /**
     * Method to append an entry and then make that the current entry in the datastore.
     * @param cursor The DataCursor describing the data.
     */
     public void appendChild(DataCursor cursor) throws AgoException
     {
        throw new AgoNotSupportedException();
     }

    /**
     * Method to set the child data store of the datastore
     * @param cursor The DataCursor describing the data.
     * @param childDataStore child data store.
     */
     public void setChildDataStore(DataCursor cursor, DataStore childDataStore) throws AgoException
     {
        throw new AgoNotSupportedException();
     }

     public void removeChildDataStore(DataCursor cursor) throws AgoException
     {
        throw new AgoNotSupportedException();
     }

    /**
     * Method to check if the current entry in the data store is modified.
     * @param cursor The DataCursor describing the data.
     */
     public boolean isDirty(DataCursor cursor)
     {
        return false;
     }

    /**
     * Check if any entry in the data store is modified. Should return false if not implemented.
     */
     public boolean isDataStoreDirty()
     {
        return false;
     }

     public void sort(DataCursor cursor, String sortString) throws AgoException
     {
        throw new AgoNotSupportedException();
     }

     public void update() throws AgoException
     {
        throw new AgoNotSupportedException();
     }

     public void refresh() throws AgoException
     {
        throw new AgoNotSupportedException();
     }

     public void query(String source, String filter) throws AgoException
     {
        throw new AgoNotSupportedException();
     }

//***************************************

  public final void setLocation(DataStore node, Object target) {
    // This parent link drives upward propagation in broadcast() and the target of gotoParent();
    // null means a top-level store.
    this.m_parentStore = node;
    this.m_parentObject = target;
  }

//***************************************

	 public Object getProperty(String name)
	 {
	   // The table is created on the first setProperty, so lookups before that return null.
	   if (null == m_properties)
		 return null;
	   return m_properties.get(name);
	 }

	 public boolean setProperty(String name, Object value)
	 {
	   if (null == m_properties)
		 m_properties = new Hashtable();
	   // Hashtable rejects null keys and values, so a null name or value throws
	   // NullPointerException.
	   m_properties.put(name, value);
	   return true;
	 }

	 protected void disableBroadcast()
	 {
	   m_broadcastdisabled = true;
	 }

	 protected void enableBroadcast()
	 {
	   m_broadcastdisabled = false;
	 }


	 protected void copyObject(DataCursor dc)
	 {
	   // Only a DataCursor target is replaced by its copy(); any other target keeps the same
	   // reference.
	   Object obj = dc.getObject();
	   if (obj instanceof DataCursor)
		 dc.setObject(((DataCursor)obj).copy());
	 }

    public DataStore() {}

    public DataStore(DataCursor dc)
    {
      // A null cursor leaves the store without a parent.
      if(dc == null){
         m_parentStore = null;
        return;
      }
        // The cursor's store and current object become this store's parent link.
        setLocation(dc.getStore(), dc.getObject());
    }



}
