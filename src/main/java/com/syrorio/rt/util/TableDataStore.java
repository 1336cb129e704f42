package com.syrorio.rt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * The rows of one band of a data source, held as a flat list and fetched in batches as the
 * cursor moves past the rows read so far. It makes the rows its data source hands out (as their
 * row factory), keeps track of inserted, deleted and changed rows, and writes them back through
 * the source's update request. Properties are the band's columns, by name or ordinal.
 */
public class TableDataStore extends TreeDataStore implements AgiDataRowFactory
{
	private static final int FETCH_SIZE = 50;

	private TableDataStoreUser m_user;
	private AgiDataSource m_dataSource;
	private String m_rowKeyPrefix;
	String m_bandname;
	private int m_nextKey;
	private boolean m_allFetched;
	private boolean m_stopped;
	private boolean m_insertOnly;
	private boolean m_sendCloseMessage = true;
	private Locale m_locale;
	private String m_timeZoneID;
	private ArrayList m_inserted = new ArrayList();
	private ArrayList m_deleted = new ArrayList();
	private HashMap m_originals = new HashMap();

	/** A row: its key, its column values, and which columns it holds. */
	class Row extends TreeDataStoreNode implements AgiDataRow
	{
		private String m_key;
		private Object[] m_data = new Object[0];
		private boolean[] m_present = new boolean[0];

		Row(String key)
		{
			m_key = key;
		}

		public String getRowKey() { return m_key; }

		public AgiBandDescriptor getBandDescriptor() { return m_dataSource.getBandDescriptor(); }

		public Object getData(int column)
		{
			return column < m_data.length ? m_data[column] : null;
		}

		public void setData(int column, Object value)
		{
			if (column >= m_data.length)
			{
				Object[] data = new Object[column + 1];
				boolean[] present = new boolean[column + 1];
				System.arraycopy(m_data, 0, data, 0, m_data.length);
				System.arraycopy(m_present, 0, present, 0, m_present.length);
				m_data = data;
				m_present = present;
			}
			m_data[column] = value;
			m_present[column] = true;
		}

		public boolean isColumnPresent(int column)
		{
			return column < m_present.length && m_present[column];
		}

		public int getPresentColumnCount()
		{
			int count = 0;
			for (int i = 0; i < m_present.length; i++)
				if (m_present[i])
					count++;
			return count;
		}

		Row copy()
		{
			Row row = new Row(m_key);
			row.m_data = m_data.clone();
			row.m_present = m_present.clone();
			return row;
		}

		public Object getProperty(String name)
		{
			int col = getOrdinalFromName(name, null);
			return col < 0 ? super.getProperty(name) : getData(col);
		}

		public boolean setProperty(String name, Object value)
		{
			int col = getOrdinalFromName(name, null);
			if (col < 0)
				return super.setProperty(name, value);
			setColumn(this, col, value);
			return true;
		}
	}

	public TableDataStore(TableDataStoreUser user, AgiDataSource dataSource, String rowKeyPrefix, String bandname)
	{
		m_user = user;
		m_rowKeyPrefix = rowKeyPrefix == null ? "" : rowKeyPrefix;
		m_bandname = bandname;
		setDataSource(dataSource);
	}

	private void setDataSource(AgiDataSource dataSource)
	{
		m_dataSource = dataSource;
		if (dataSource != null)
			dataSource.setDataRowFactory(this);
	}

	// Row factory

	public AgiDataRow createDataRow(String rowKey)
	{
		return new Row(rowKey != null ? rowKey : m_rowKeyPrefix + (m_nextKey++));
	}

	public AgiDataRow createDataRow(String rowKey, Object[] data)
	{
		Row row = (Row) createDataRow(rowKey);
		for (int i = 0; i < data.length; i++)
			row.setData(i, data[i]);
		return row;
	}

	protected TreeNode createTreeNode()
	{
		Row row = (Row) createDataRow(null);
		m_inserted.add(row);
		return row;
	}

	// Fetching

	/** Reads the next batch of rows; false when there are no more. */
	private boolean fetchMore() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		if (m_allFetched || m_stopped || m_insertOnly || m_dataSource == null)
			return false;
		Enumeration rows = null;
		try
		{
			rows = m_dataSource.getNextRows(FETCH_SIZE);
		}
		catch (AgoEndOfRowsException e)
		{
		}
		catch (AgoApiException e)
		{
			if (m_user != null)
				m_user.fixupTableDataStoreException(e);
			if (e instanceof AgoSecurityException) throw (AgoSecurityException) e;
			if (e instanceof AgoTransientSystemException) throw (AgoTransientSystemException) e;
			throw e instanceof AgoUnrecoverableSystemException ? (AgoUnrecoverableSystemException) e
				: new AgoUnrecoverableSystemException(e, e.getMessage());
		}
		if (rows == null || !rows.hasMoreElements())
		{
			m_allFetched = true;
			return false;
		}
		disableBroadcast();
		while (rows.hasMoreElements())
			getRoot().appendTail((Row) rows.nextElement());
		enableBroadcast();
		broadcast(DATA_ASYNC_ARRIVAL, null);
		return true;
	}

	private AgoUnrecoverableSystemException asSystemException(AgoApiException e)
	{
		if (m_user != null)
			m_user.fixupTableDataStoreException(e);
		return e instanceof AgoUnrecoverableSystemException ? (AgoUnrecoverableSystemException) e
			: new AgoUnrecoverableSystemException(e, e.getMessage());
	}

	private void fetchAll() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		while (fetchMore())
			;
	}

	public boolean gotoFirst(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		return super.gotoFirst(cursor) || (fetchMore() && super.gotoFirst(cursor));
	}

	public boolean gotoNext(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		return super.gotoNext(cursor) || (fetchMore() && super.gotoNext(cursor));
	}

	public boolean gotoLast(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		fetchAll();
		return super.gotoLast(cursor);
	}

	public int getChildEntryCount(DataCursor cursor)
	{
		try
		{
			if (cursor.getObject() == null)
				fetchAll();
		}
		catch (AgoException e)
		{
			throw new RuntimeException(e);
		}
		return super.getChildEntryCount(cursor);
	}

	/** Drops the rows and starts a new query on the data source; rows come as the cursor moves. */
	public void query(String where, String orderby) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		reset();
		if (!m_insertOnly && m_dataSource != null)
		{
			try
			{
				m_dataSource.startNewQuery(where, orderby, -1);
			}
			catch (AgoApiException e)
			{
				throw asSystemException(e);
			}
		}
		broadcast(DATA_RELOADED, null);
	}

	private void reset()
	{
		TreeNode root = getRoot();
		while (root.getHead() != null)
			root.getHead().remove();
		m_inserted.clear();
		m_deleted.clear();
		m_originals.clear();
		m_allFetched = false;
		m_nextKey = 0;
	}

	/** Reads the rows again from the data source (for example from a new download URL). */
	public void reInit(String downloadURL) throws AgoException
	{
		reInit(new TableDataStoreHTTP(downloadURL, m_rowKeyPrefix));
	}

	/** Reads the rows again from the data source that the metadata names for this store. */
	public void reInit(MetaData datasources) throws AgoException
	{
		reInit(dataSourceFor(datasources, m_rowKeyPrefix.endsWith(":") ? m_rowKeyPrefix.substring(0, m_rowKeyPrefix.length() - 1) : m_rowKeyPrefix));
	}

	public void reInit(AgiDataSource dataSource) throws AgoException
	{
		if (m_dataSource != null && m_dataSource != dataSource)
			m_dataSource.close();
		setDataSource(dataSource);
		reset();
		broadcast(DATA_RELOADED, null);
	}

	// Columns

	public int getColumnCount(DataCursor cursor)
	{
		return m_dataSource == null ? 0 : m_dataSource.getBandDescriptor().getColumnCount();
	}

	public char getColumnType(int ordinal) throws AgoException
	{
		if (m_dataSource == null)
			throw new AgoUnrecoverableSystemException("The table data store has no data source");
		return m_dataSource.getBandDescriptor().getColumnType(ordinal);
	}

	public String getNameFromOrdinal(int ordinal, DataCursor cursor)
	{
		AgiBandDescriptor band = m_dataSource == null ? null : m_dataSource.getBandDescriptor();
		return band == null || ordinal < 0 || ordinal >= band.getColumnCount() ? null : band.getColumnName(ordinal);
	}

	public int getOrdinalFromName(String name, DataCursor cursor)
	{
		AgiBandDescriptor band = m_dataSource == null ? null : m_dataSource.getBandDescriptor();
		for (int i = 0; band != null && i < band.getColumnCount(); i++)
			if (band.getColumnName(i).equalsIgnoreCase(name))
				return i;
		return -1;
	}

	public Object getProperty(DataCursor cursor, int ordinal)
	{
		Row row = (Row) validate(cursor);
		return row == null ? null : row.getData(ordinal);
	}

	public boolean setProperty(DataCursor cursor, int ordinal, Object value)
	{
		Row row = (Row) validate(cursor);
		if (row == null)
			return false;
		Object old = row.getData(ordinal);
		setColumn(row, ordinal, value);
		broadcast(DATA_ROW_MODIFIED, new AgDataChangedInfo(cursor, ordinal, old, row.getData(ordinal)));
		return true;
	}

	/** Sets a column, converting the value to the column's type, and remembers the row's old values. */
	private void setColumn(Row row, int column, Object value)
	{
		if (!m_inserted.contains(row) && !m_originals.containsKey(row))
			m_originals.put(row, row.copy());
		if (m_dataSource != null)
			value = AgConvert.toType(value, m_dataSource.getBandDescriptor().getColumnType(column), m_locale, m_timeZoneID);
		row.setData(column, value);
	}

	public void setConversionLocale(Locale locale)
	{
		m_locale = locale;
	}

	public void setConversionTimeZoneID(String zoneID)
	{
		m_timeZoneID = zoneID;
	}

	public void insertOnly(boolean insertOnly)
	{
		m_insertOnly = insertOnly;
	}

	// Editing

	public void delete(DataCursor cursor)
	{
		Row row = (Row) validate(cursor);
		if (row != null && !m_inserted.remove(row))
			m_deleted.add(m_originals.containsKey(row) ? m_originals.remove(row) : row);
		super.delete(cursor);
	}

	public boolean isDataStoreDirty()
	{
		return !m_inserted.isEmpty() || !m_deleted.isEmpty() || !m_originals.isEmpty();
	}

	public boolean isDirty(DataCursor cursor)
	{
		Object row = cursor.getObject();
		return m_inserted.contains(row) || m_originals.containsKey(row);
	}

	/**
	 * Sends the deleted, changed and inserted rows to the data source in one update request and
	 * takes in the rows the source changed (matched by key).
	 */
	public void update() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException,
		AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException
	{
		if (!isDataStoreDirty())
			return;
		AgiDataUpdateRequest req = null;
		try
		{
			req = m_dataSource.prepareUpdateRequest();
			for (int i = 0; i < m_deleted.size(); i++)
				req.deleteRow(m_dataSource, (AgiDataRow) m_deleted.get(i));
			for (java.util.Iterator it = m_originals.entrySet().iterator(); it.hasNext(); )
			{
				java.util.Map.Entry e = (java.util.Map.Entry) it.next();
				req.updateRow(m_dataSource, (AgiDataRow) e.getValue(), (AgiDataRow) e.getKey());
			}
			for (int i = 0; i < m_inserted.size(); i++)
				req.insertRow(m_dataSource, (AgiDataRow) m_inserted.get(i));
			applyServerMods(req.executeAllUpdates());
		}
		catch (AgoApiException e)
		{
			if (m_user != null)
				m_user.fixupTableDataStoreException(e);
			if (e instanceof AgoSecurityException) throw (AgoSecurityException) e;
			if (e instanceof AgoTransientSystemException) throw (AgoTransientSystemException) e;
			if (e instanceof AgoInvalidDataException) throw (AgoInvalidDataException) e;
			if (e instanceof AgoMissingDataException) throw (AgoMissingDataException) e;
			if (e instanceof AgoDataConcurrencyException) throw (AgoDataConcurrencyException) e;
			throw e instanceof AgoUnrecoverableSystemException ? (AgoUnrecoverableSystemException) e
				: new AgoUnrecoverableSystemException(e, e.getMessage());
		}
		finally
		{
			if (req != null)
				req.close();
		}
		m_inserted.clear();
		m_deleted.clear();
		m_originals.clear();
		broadcast(DATA_RELOADED, null);
	}

	private void applyServerMods(Enumeration mods)
	{
		while (mods != null && mods.hasMoreElements())
		{
			AgiDataRow mod = (AgiDataRow) mods.nextElement();
			for (TreeNode n = getRoot().getHead(); n != null; n = n.getNext())
			{
				Row row = (Row) n;
				if (row.getRowKey().equals(mod.getRowKey()))
				{
					for (int i = 0; i < getColumnCount(null); i++)
						if (mod.isColumnPresent(i))
							row.setData(i, mod.getData(i));
				}
			}
		}
	}

	/** Reruns the data source's query and reads the rows again. */
	public void refresh() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		reset();
		try
		{
			if (!m_insertOnly && m_dataSource != null)
				m_dataSource.reQuery();
		}
		catch (AgoApiException e)
		{
			throw asSystemException(e);
		}
		broadcast(DATA_RELOADED, null);
	}

	public void clearRows()
	{
		reset();
		m_allFetched = true;
		broadcast(DATA_RELOADED, null);
	}

	/** Orders all rows with the comparer. */
	public void sort(String bandname, final DataCursorCompare compare, final Object sortInfo)
		throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		fetchAll();
		ArrayList rows = new ArrayList();
		TreeNode root = getRoot();
		while (root.getHead() != null)
			rows.add(root.getHead().remove());
		final DataCursor c1 = new DataCursor(this);
		final DataCursor c2 = new DataCursor(this);
		Collections.sort(rows, new Comparator()
		{
			public int compare(Object a, Object b)
			{
				c1.setObject(a);
				c2.setObject(b);
				return compare.dataCursorCompare(c1, c2, sortInfo);
			}
		});
		for (int i = 0; i < rows.size(); i++)
			root.appendTail((TreeNode) rows.get(i));
		broadcast(DATA_RELOADED, null);
	}

	// Data source life cycle

	/** Goes on fetching rows as the cursor moves. */
	public void start()
	{
		m_stopped = false;
	}

	/** Stops fetching rows; the rows read so far stay. */
	public void stop()
	{
		m_stopped = true;
	}

	/** Closing then leaves the data source open on the server. */
	public void disableCloseMessage()
	{
		m_sendCloseMessage = false;
	}

	public void close()
	{
		if (m_dataSource != null && m_sendCloseMessage)
			m_dataSource.close();
	}

	/** Hands the data source over to the caller; the store no longer uses it. */
	public synchronized AgiDataSource detachDataSource()
	{
		AgiDataSource ds = m_dataSource;
		m_dataSource = null;
		m_allFetched = true;
		return ds;
	}

	// The stores of a user and of its child users

	private static Vector storesOf(TableDataStoreUser user)
	{
		Vector stores = new Vector();
		if (user.getTableDataStore() != null)
			stores.addElement(user.getTableDataStore());
		Vector children = user.getTableDataStoreChildren();
		for (int i = 0; children != null && i < children.size(); i++)
			stores.addAll(storesOf((TableDataStoreUser) children.elementAt(i)));
		return stores;
	}

	public static boolean isDataStoreDirty(TableDataStoreUser user)
	{
		Vector stores = storesOf(user);
		for (int i = 0; i < stores.size(); i++)
			if (((TableDataStore) stores.elementAt(i)).isDataStoreDirty())
				return true;
		return false;
	}

	public static void update(TableDataStoreUser user) throws AgoSecurityException, AgoTransientSystemException,
		AgoUnrecoverableSystemException, AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException
	{
		Vector stores = storesOf(user);
		for (int i = 0; i < stores.size(); i++)
			((TableDataStore) stores.elementAt(i)).update();
	}

	/** Updates the stores of the users in order. */
	public static void updateTransactionally(TableDataStoreUser[] users) throws AgoSecurityException,
		AgoTransientSystemException, AgoUnrecoverableSystemException, AgoInvalidDataException, AgoMissingDataException,
		AgoDataConcurrencyException
	{
		for (int i = 0; i < users.length; i++)
			update(users[i]);
	}

	public static void refresh(TableDataStoreUser user) throws AgoSecurityException, AgoTransientSystemException,
		AgoUnrecoverableSystemException
	{
		Vector stores = storesOf(user);
		for (int i = 0; i < stores.size(); i++)
			((TableDataStore) stores.elementAt(i)).refresh();
	}

	public static void clearRows(TableDataStoreUser user)
	{
		Vector stores = storesOf(user);
		for (int i = 0; i < stores.size(); i++)
			((TableDataStore) stores.elementAt(i)).clearRows();
	}

	/** Sets up the user's store over the rows at a download URL. */
	public static void initHierarchy(TableDataStoreUser user, String downloadURL) throws AgoException
	{
		user.initTableDataStore(user, new TableDataStoreHTTP(downloadURL, ""), "");
	}

	/**
	 * Sets up the stores of the top user and of its child users, each over the data source that
	 * the metadata names for it: a child with the user's store name (Name) and the rows' download
	 * URL (URL).
	 */
	public static void initHierarchy(TableDataStoreUser top, MetaData datasources) throws AgoException
	{
		initHierarchy(top, top, datasources);
	}

	private static void initHierarchy(TableDataStoreUser top, TableDataStoreUser user, MetaData datasources)
		throws AgoException
	{
		String name = user.getTableDataStoreName();
		if (name != null && user.usingTableDataStore() && datasources != null && datasources.findChild(null, "Name", name) != null)
			initChildHierarchy(top, user, name, datasources);
		Vector children = user.getTableDataStoreChildren();
		for (int i = 0; children != null && i < children.size(); i++)
			initHierarchy(top, (TableDataStoreUser) children.elementAt(i), datasources);
	}

	/**
	 * Sets up one user's store over the data source that the metadata names for it, its row keys
	 * prefixed with the store's name.
	 */
	public static void initChildHierarchy(TableDataStoreUser top, TableDataStoreUser user, String name, MetaData datasources)
		throws AgoException
	{
		user.initTableDataStore(top, dataSourceFor(datasources, name), name + ":");
	}

	private static AgiDataSource dataSourceFor(MetaData datasources, String name) throws AgoException
	{
		MetaData ds = datasources.findChild(null, "Name", name);
		if (ds == null)
			throw new AgoUnrecoverableSystemException("No data source named " + name);
		return new TableDataStoreHTTP(ds.getStringValue("URL"), name + ":");
	}
}
