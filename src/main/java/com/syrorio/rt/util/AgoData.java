package com.syrorio.rt.util;

import com.syrorio.rt.event.AgiRowSetListener;
import com.syrorio.rt.event.AgoEvent;
import com.syrorio.rt.event.AgoPropertyChangeEvent;
import com.syrorio.rt.event.AgoRowSetSupport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides the mapping for Agi tier one index-based get/set methods
 * and onto a TableDataStore, which contains the data.
 */
public class AgoData extends AgoRowCursor
	implements AgiRowSetManager, TableDataStoreUser, AgiRowCursorSort,
	DataCursorCompare, AgiRowSetListener, AgiRowCursor {

	/**
	 * Listeners registered on this instance. Superclass row set events reach them only through the
	 * forwarding methods below.
	 */
	private Vector/*AgiRowSetListener*/ m_rowSetListeners;
	private transient String			m_name;		// The name of the TDS

    private transient AgiGetValue	m_evaluator;

    private transient String		m_database;	// The database context
	private transient boolean		m_automaticQuery = false;
	private transient boolean		m_useExpressions = false;
	/**
	 * Expression tokens, indexed by property index. The array is sized by setExpressionCount, so
	 * indexes must stay below that count.
	 */
	private transient int[]			m_expressions;
	/**
	 * Store column written for each property index. A value of -1 marks that property as
	 * read-only, and setProperty then throws code 10.
	 */
	private transient int[]			m_setColNums; /* Column numbers for Projection Views */
	private transient Hashtable		m_propNames;
	/**
	 * Highest index passed to setPropertyName. While a name mapping exists, this value bounds the
	 * accepted indexes and sets the property count.
	 */
	private transient int			m_maxColNum;
	private transient TableDataStore	m_dataStore;
	private transient String		m_tdsQuery; 	// Query associated with ds
	private transient String		m_pQuery; 	// Row cursor query
	private transient String		m_orderby; 				// ORDER BY clause
	/**
	 * Every move to the first row after a query or refresh goes through this cursor.
	 */
	private transient AgiRowCursor	m_queryNavigator = this; // Usually the same
	private transient String		m_busObjSpec;		// Bus obj name and context
	private transient boolean		m_invokedQuery = false;	// This cursor won't be
									// affected by a TDS query
	public static final int DATA_MODE_NORMAL = 0;
	public static final int DATA_MODE_INSERT_ONLY = 1;
	public static final int DATA_MODE_FIND = 2;
	public static final int DATA_MODE_FIRST_RECORD = 3;

	public AgoData() {
		this(null);
	}

	public AgoData(AgoRowSetSupport rowSetSupport) {
		if (rowSetSupport != null)
			setRowSetSupport(rowSetSupport);
	}

	public void init(String name, AgiGetValue evaluator, String database) {
		m_name = name;
		m_evaluator = evaluator;
		m_database = database;
	}

	public void setEvaluator(AgiGetValue evaluator) {
		m_evaluator = evaluator;
	}

	/**
	 * Allocates room for the given number of expressions and switches
	 * property access to expression evaluation.
	 */
	public void setExpressionCount(int count) {
		// Reallocating drops any earlier tokens and store columns, so setExpression must be called
		// again for each index afterwards.
		m_expressions = new int[count];
		m_setColNums = new int[count];
		setUseExpressions(true);
	}

	/**
	 * Specifies the expression token associated with the indicated
	 * expression index.
	 */
	public void setExpression(int i, int expression, String propName,
		int setColNum) {
		m_expressions[i] = expression;
		m_setColNums[i] = setColNum;
		setPropertyName(i, propName);
	}

	/**
	 * Sets whether the run time really perform the query to fill the
	 * TDS upon store construction.  By default, it does not.
	 */
	public void setAutomaticQuery(boolean automaticQuery) {
		m_automaticQuery = automaticQuery;
	}

	/**
	 * Overridden to ensure that the cursor is never set, thus ensuring
	 * that the TableDataStore navigation will always be used, even if a
	 * query isn't done.
	 */
	public void setCursor(DataCursor cursor) {
		Assert.condition("No longer supported.");
	}

	public void setQueryNavigator(AgiRowCursor iterator) {
		m_queryNavigator = iterator;
	}

	public void setUseExpressions(boolean useExpressions) {
		m_useExpressions = useExpressions;
		// Reset so that later setPropertyName calls rebuild the bound. Until a name is added, any
		// mapped index fails the range check.
		m_maxColNum = -1;
	}

	/**
	 * Associates the property name with the indicated column index.
	 */
	public void setPropertyName(int index, String name) {
		if (m_propNames == null) {
			m_propNames = new Hashtable();
		}
		// A repeated name replaces its earlier index, but m_maxColNum is only ever raised, never
		// lowered.
		m_propNames.put(name, Misc.getInteger(index));
		if (index > m_maxColNum) {
			m_maxColNum = index;
		}
	}

	public void setDataSource(String busObjSpec) {
		m_busObjSpec = busObjSpec;
		// With the mapping cleared, name and index lookups fall back to the superclass.
		m_propNames = null;
		setUseExpressions(false);
	}

	public String getDataSource() {
		return m_busObjSpec;
	}

	/**
	 * Indicates that this cursor has performed an invoked query and
	 * should not be affected by the result set of a user query.
	 */
	public void setInvokedQuery() {
		m_invokedQuery = true;
	}

	public boolean getInvokedQuery() {
		return m_invokedQuery;
	}

	/* @inheritDoc */
	public Object getProperty(int index) {
		// The range check applies only when a name mapping exists. For example, with m_maxColNum
		// 4, indexes 0 to 4 pass and 5 throws code 8.
		if (m_propNames != null &&
			(index < 0 || index > m_maxColNum)) {
			throw new AgoApplicationException(null,
						UtilStrings.getIC(),
						8);
		}
		DataCursor cursor = getCursor();
		if (cursor == null) {
			return null;
		}
		return getProperty(cursor, index);
	}

	private Object getProperty(DataCursor cursor, int index) {
		if (!m_useExpressions) {
			return cursor.getProperty(index);
		}
		else {
			// In expression mode, the index selects a token rather than a column. The evaluator
			// must already be set by init or setEvaluator.
			return m_evaluator.ag_getValue(cursor, m_expressions[index],
				null, null);
		}
	}

	public boolean setProperty(int index, Object value) {
		if (m_propNames != null &&
			(index < 0 || index > m_maxColNum)) {
			throw new AgoApplicationException(null,
				UtilStrings.getIC(),
				8);
		}
		int storeIndex;
		if (m_useExpressions) {
			// The index used for writing can differ from the index used for reading, because
			// expressions read derived values.
			storeIndex = m_setColNums[index];
			if (storeIndex == -1) {
				throw new AgoApplicationException(null,
					UtilStrings.getIC(),
					10);
			}
		}
		else {
			storeIndex = index;
		}
		getProperty(index); // Reads the current value before the write
		// The superclass receives the store column, not the mapped index.
		return super.setProperty(storeIndex, value);
	}

/**
 * Overridden to understand the instance's property name mapping to its
 * column index, if it is configured to have that.
 **/
	/* @inheritDoc */
	public Object getProperty(String name) {
		if (m_propNames == null) {
			return super.getProperty(name);
		}
		int index = getPropertyIndex(name);
		// These two names pass through to the superclass even when a mapping exists but does not
		// list them.
		if (index == -1 && name != null &&
			(name.equals("[Bandname]") || name.equals("[_AgOrdinal_]"))) {
			return super.getProperty(name);
		}
		else {
			return getProperty(index);
		}
	}

/**
 * Overridden to understand the instance's property name mapping to its
 * column index, if it is configured to have that.
 **/
	/* @inheritDoc */
	public boolean setProperty(String name, Object value) {
		if (m_propNames == null) {
			return super.setProperty(name, value);
		}
		// An unknown name gives -1, which fails the range check with code 8.
		return setProperty(getPropertyIndex(name), value);
	}

	/**
	 * Overridden to provide a mapped view as a standard property row
	 * cursor if such a mapping has been defined.
	 */
	/* @inheritDoc */
	public int getPropertyCount() {
		if (m_propNames != null) {
			// The count comes from the highest index, not from the number of names. Names at 0 and
			// 3 give a count of 4, and indexes 1 and 2 get a null name.
			return m_maxColNum + 1;
		}
		else {
			return super.getPropertyCount();
		}
	}

	/**
	 * Overridden to provide a mapped view to a standard property row
	 * cursor if such a mapping has been defined.
	 */
	/* @inheritDoc */
	public String getPropertyName(int index) {
		if (m_propNames == null) {
			return super.getPropertyName(index);
		}
		// This is a linear scan. If two names share an index, whichever the enumeration yields
		// first is returned.
		for (Enumeration names = m_propNames.keys(); names.hasMoreElements();) {
			String propName = (String) names.nextElement();
			if (((Integer) m_propNames.get(propName)).intValue() == index) {
				return propName;
			}
		}
		return null;
	}

	/**
	 * Overridden to provide the mapping from property names to column
	 * indexes if the instance has been configured for that.
	 */
	/* @inheritDoc */
	public int getPropertyIndex(String propName) {
		if (m_propNames == null) {
			return super.getPropertyIndex(propName);
		}
		Integer index = (Integer) m_propNames.get(propName);
		if (index != null) {
			return index.intValue();
		}
		else {
			return -1;
		}
	}

	/* Implement TableDataStoreUser */

	public void initTableDataStore(TableDataStoreUser user,
		AgiDataSource ds, String fullSchema)
		throws AgoException {
		if (m_dataStore != null) {
			// The previous store is closed before it is replaced, so only one store is ever held.
			m_dataStore.close();
			m_dataStore = null;
		}
		m_dataStore = new TableDataStore(user, ds, fullSchema, null);

		// Use the store's cursor instead, and if no Query was given on this
		// object in the DSD and AutomaticQuery was not set, then that is
		// what you get.

		setStartingCursor(m_dataStore.getCursor());
		if (m_tdsQuery != null || m_pQuery != null) {
			// A query set before the store existed is run now, against the new store.
			internalQuery((String) null);
		}
		else if (m_automaticQuery) {
			// AutomaticQuery applies only when neither a store query nor a cursor query is
			// pending.
			setStartingCursor(m_dataStore.getCursor());
			m_queryNavigator.gotoFirst();
		}
	}

	/**
	 * Returns whether or not this data uses a TableDataStore.
	 */
	public boolean usingTableDataStore() {
		return m_busObjSpec == null || m_invokedQuery;
	}

	/* @inheritDoc */
	public void tableDataStoreQuery(String wherePart, String orderbyPart)
		throws AgoSecurityException, AgoTransientSystemException,
		AgoUnrecoverableSystemException {
		m_tdsQuery = wherePart;
		// A null order by keeps the earlier clause. query(String, String), by contrast, overwrites
		// it even with null.
		if (orderbyPart != null) {
			m_orderby = orderbyPart;
		}
		internalQuery((String) null);
	}

	/* @inheritDoc */
	public TableDataStore getTableDataStore() {
		return m_dataStore;
	}

	/* @inheritDoc */
	public String getTableDataStoreName() {
		return m_name;
	}

	/* @inheritDoc */
	public String getTableDataStoreDatabase() {
		return m_database;
	}

	/* @inheritDoc */
	public Vector getTableDataStoreChildren() {
		return null;
	}


	/**
	 * This gives an opportunity for the TDS user the option of fixing up
	 * an exception (i.e., by mapping an AgoMissingDataException to the
	 * context of the data store.
	 */
	public void fixupTableDataStoreException(Exception e) {
		if	(e instanceof AgoMissingDataException) {
			try {
				AgoMissingDataException mde = (AgoMissingDataException) e;
				// The field name holds a column index as text. If it does not parse or has no
				// mapped name, the exception is left unchanged.
				String name = getPropertyName(
					Integer.parseInt(mde.getFieldName()));
				if (name != null) {
					mde.setFieldName(name);
				}
			}
			catch (Exception ex) {
				// ignore
			}
		}
	}

	/**
	 * Overridden to invoke the query via the table data store, and then
	 * resets to the first record.
	 */
	/* @inheritDoc */
	public void query(String condition)
		throws AgoSecurityException,
			AgoTransientSystemException,
			AgoUnrecoverableSystemException {
		query(condition, null);
	}

	/**
	 * Overridden to store the cursor's where and order by clauses, invoke
	 * the query via the table data store, and then reset to the first
	 * record.
	 */
	/* @inheritDoc */
	public void query(String whereClause, String orderbyClause)
		throws AgoSecurityException,
			AgoTransientSystemException,
			AgoUnrecoverableSystemException {
		m_pQuery = whereClause;
		m_orderby = orderbyClause;
		internalQuery((String) null);
	}

	public boolean haveRowsChanged() {
		if (m_dataStore == null) {
			return false;
		}
		else {
			return m_dataStore.isDataStoreDirty();
		}
	}

	/* @inheritDoc */
	public void updateRows()
		throws AgoSecurityException,
			AgoTransientSystemException,
			AgoUnrecoverableSystemException,
			AgoInvalidDataException,
			AgoMissingDataException,
			AgoDataConcurrencyException {
		TableDataStore.update(this);
	}

	/* @inheritDoc */
	public void refreshRows()
		throws AgoSecurityException,
			AgoTransientSystemException,
			AgoUnrecoverableSystemException {
		TableDataStore.refresh(this);
		if (m_dataStore != null) {
			// The cursor is taken from the store again after the refresh, then the view moves to
			// the first row.
			setStartingCursor(m_dataStore.getCursor());
		}
		m_queryNavigator.gotoFirst();
	}

	/* @inheritDoc */
	public void clearRows()
		throws AgoSecurityException,
			AgoTransientSystemException,
			AgoUnrecoverableSystemException {
		TableDataStore.clearRows(this);
		if (m_dataStore != null) {
			setStartingCursor(m_dataStore.getCursor());
		}
		// Listeners are told the cursor changed. No move to the first row is made here.
		cursorChanged();
	}

	/* Implement AgiRowCursorSort */

	/* @inheritDoc */
	public void rowCursorSort(String bandname, String[] propNames,
		boolean[] directions)
		throws AgoSecurityException,
			AgoTransientSystemException,
			AgoUnrecoverableSystemException {
		if (m_dataStore == null) {
			throw new AgoApplicationException(null,
						UtilStrings.getIC(),
						59,
						null, null);
		}
		else if (bandname != null &&
			!bandname.equals(m_dataStore.m_bandname)) {
				throw new AgoApplicationException(null,
						UtilStrings.getIC(),
						60,
						null, null);
		}
		int[] colIndexes = new int[propNames.length];
		for (int i = 0; i < propNames.length; ++i) {
			colIndexes[i] = getPropertyIndex(propNames[i]);
			// One unknown property rejects the whole sort before anything is sorted.
			if (colIndexes[i] == -1) {
				throw new AgoApplicationException(null,
						UtilStrings.getIC(),
						61,
						propNames[i], null);
			}
		}
		if (directions == null) {
			// When directions is null, every column defaults to false.
			directions = new boolean[propNames.length];
		}
		// This layout, column indexes followed by directions, is what dataCursorCompare unpacks.
		Object[] sortInfo = new Object[] { colIndexes, directions };
		m_dataStore.sort(bandname, this, sortInfo);
	}

	/* Implement DataCursorCompare */

	/**
	 * Compares two rows column by column in the given sort order and
	 * returns the first non-zero comparison result.
	 *
	 * @param cursor1, cursor2 The two rows to compare.
	 * @param sortInfo An array holding the column indexes (int[]) and
	 *		the matching sort directions (boolean[]).
	 * @return the result of the first differing column, or 0 if all are equal.
	 */
	public int dataCursorCompare(DataCursor cursor1, DataCursor cursor2,
		Object sortInfo) {
		Object[] args = (Object[]) sortInfo;
		int[] indexes = (int[]) args[0];
		boolean[] directions = (boolean[]) args[1];
		for (int i = 0; i < indexes.length; ++i) {
			// Values are read through the same path as getProperty, so expression views sort on
			// evaluated values.
			Object left = getProperty(cursor1, indexes[i]);
			Object right = getProperty(cursor2, indexes[i]);

			int leftType = AgSort.getType(left);
			int rightType = AgSort.getType(right);
			if (leftType == 1) {
				leftType = rightType;
			}
			int status = AgSort.compare(left, right, leftType, directions[i], null);
			// The first column that differs decides the order. Later columns only break ties.
			if (status != 0) {
				return status;
			}
		}
		return 0;

	}

	/* Implement TableDataStoreUser */

	/**
	 * Starts the table data store, if any.
	 */
	public void start() {
		if (m_dataStore != null) {
			m_dataStore.start();
		}
	}

	/**
	 * Stops the table data store, if any.
	 */
	public void stop() {
		if (m_dataStore != null) {
			m_dataStore.stop();
		}
	}

	/**
	 * Disable the sending of the close message.
	 */
	public void disableCloseMessage() {
		if (m_dataStore != null) {
			m_dataStore.disableCloseMessage();
		}
	}

	/**
	 * Closes the table data store, if any.
	 */
	public void close() throws AgoException {
		if (m_dataStore != null) {
			m_dataStore.close();
		}
	}

	/* Implement AgiRowSetManager
	Listeners are kept here and this instance registers itself with the
	superclass, so row set events are forwarded to them.  The
	rowDataChanged events are re-sent with the mapped property name.
	*/

	/* @inheritDoc */
	public void addAgiRowSetListener(AgiRowSetListener listener) {
		if (m_rowSetListeners == null) {
			m_rowSetListeners = new Vector/*AgiRowSetListener*/();
		}
		// A listener added twice is kept once.
		if (!m_rowSetListeners.contains(listener)) {
			m_rowSetListeners.addElement(listener);
		}
		// This instance registers itself with the superclass and forwards events to its own list.
		super.addAgiRowSetListener(this);
	}

	/* @inheritDoc */
	public void removeAgiRowSetListener(AgiRowSetListener listener) {
		if (m_rowSetListeners != null) {
			// Removal touches only the local list. Events still arrive here and are forwarded to
			// whoever remains.
			m_rowSetListeners.removeElement(listener);
		}
	}


	/* Implement AgiRowSetListener */
	/* @inheritDoc */
	public void rowPreDelete(AgoEvent ev) {
		if (m_rowSetListeners != null) {
			for (int i = 0; i < m_rowSetListeners.size(); ++i) {
				((AgiRowSetListener) m_rowSetListeners.elementAt(i))
					.rowPreDelete(ev);
			}
		}
	}

	/* @inheritDoc */
	public void rowDeleted(AgoEvent ev) {
		if (m_rowSetListeners != null) {
			for (int i = 0; i < m_rowSetListeners.size(); ++i) {
				((AgiRowSetListener) m_rowSetListeners.elementAt(i))
					.rowDeleted(ev);
			}
		}
	}

	/* @inheritDoc */
	public void rowPreInsert(AgoEvent ev) {
		if (m_rowSetListeners != null) {
			for (int i = 0; i < m_rowSetListeners.size(); ++i) {
				((AgiRowSetListener) m_rowSetListeners.elementAt(i))
					.rowPreInsert(ev);
			}
		}
	}

	/* @inheritDoc */
	public void rowInserted(AgoEvent ev) {
		if (m_rowSetListeners != null) {
			for (int i = 0; i < m_rowSetListeners.size(); ++i) {
				((AgiRowSetListener) m_rowSetListeners.elementAt(i))
					.rowInserted(ev);
			}
		}
	}

	/* @inheritDoc */
	public void dataReloaded(AgoEvent ev) {
		if (m_rowSetListeners != null) {
			for (int i = 0; i < m_rowSetListeners.size(); ++i) {
				((AgiRowSetListener) m_rowSetListeners.elementAt(i))
					.dataReloaded(ev);
			}
		}
	}

	/* @inheritDoc */
    public void dataReceivedAsync(AgoEvent ev)
    {
        if (m_rowSetListeners != null)
        {
            for (int i = 0; i < m_rowSetListeners.size(); ++i)
            {
                ((AgiRowSetListener)m_rowSetListeners.elementAt(i)).dataReceivedAsync(ev);
            }
        }
    }


    /* @inheritDoc */
	public void rowDataChanged(AgoPropertyChangeEvent event) {
		if (m_rowSetListeners != null) {
			// The event is rebuilt with the mapped property name. The column index is kept
			// unchanged.
			AgoPropertyChangeEvent agoEv = new AgoPropertyChangeEvent(
				event.getSource(),
				getPropertyName(event.getColumnIndex()),
				event.getOldValue(), event.getNewValue(),
				event.getChangeSource(), false, event.getRowCursor(),
				event.getColumnIndex());
				for (int i = 0; i < m_rowSetListeners.size(); ++i) {
					((AgiRowSetListener) m_rowSetListeners.elementAt(i))
						.rowDataChanged(agoEv);
				}
			}
	}




	/**
	 * Combines the given condition with the table data store's query and
	 * the cursor's query, runs it on the table data store and moves to
	 * the first row.
	 */
	public void internalQuery(String invokeFetchPQuery)
		throws AgoSecurityException,
			AgoTransientSystemException,
			AgoUnrecoverableSystemException {
		// For example, condition "a", store query "b" and cursor query "c" combine to "(a) and
		// ((b) and (c))".
		String combinedQuery = combineQuery(invokeFetchPQuery,
			combineQuery(m_tdsQuery, m_pQuery));
		String orderby = m_orderby;

		if (m_dataStore != null) {
			m_dataStore.query(combinedQuery, orderby);
			setStartingCursor(m_dataStore.getCursor());
		}
		// If there is no first row to move to, listeners are still notified that the cursor
		// changed.
		if (!m_queryNavigator.gotoFirst()) { // Might redundantly broadcast
			cursorChanged();
		}
	}

	private void setStartingCursor(DataCursor cursor) {
		// setCursor on this class refuses all calls, so internal cursor changes must go through
		// the superclass.
		super.setCursor(cursor);
	}

	/**
	 * A null side is dropped. If both sides are null, the result is null.
	 */
	public static String combineQuery(String localQuery, String parentQuery) {
		String query;
		if (localQuery == null) {
			query = parentQuery;
		}
		else if (parentQuery == null) {
			query = localQuery;
		}
		else {
			query = new StringBuffer().append("(").append(localQuery)
				.append(") and (").append(parentQuery).append(")").toString();
		}
		return query;
	}

	public synchronized AgiDataSource detachDataSource() {
		if (m_dataStore != null) {
			return m_dataStore.detachDataSource();
		}
		else {
			return null;
		}
	}
}
