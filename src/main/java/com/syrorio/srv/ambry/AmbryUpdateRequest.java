package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiTransactionHandle;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoDataUpdateRequest;
import com.syrorio.rt.util.AgoDataUpdateRow;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiDatabaseMgr;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTable;
import com.syrorio.srv.api.AgoSessionStats;
import com.syrorio.srv.busobj.AgiTableEventProducer;
import com.syrorio.srv.busobj.TableEventProgress;
import com.syrorio.srv.busobj.TableListenerSet;
import com.syrorio.srv.busobj.TransactionAbortedException;
import com.syrorio.srv.dbutil.ConvertInfo;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.trans.AgTransactionManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.transaction.Transaction;

/**
 * <code>AmbryUpdateRequest</code> is a subclass of <code>AgoDataUpdateRequest</code>
 * that applies inserts, updates, publishes and deletes of data rows to the
 * database of a single webbase.
 */
public class AmbryUpdateRequest extends AgoDataUpdateRequest
{
	// constants
	static final String       g_nullUserKey    = "NoKey";
	private static final int  g_defaultChildren=5;
	/**
	 * Counter shared by all requests. Each request takes the next value as its m_tid when it is
	 * constructed.
	 */
	private static volatile int g_transactionId = 0;
	// protected instance data

	protected AmbryDataSet		m_dataSet;
	protected AgiSession		m_access;
	protected AgConnection		m_dbConn;
	protected AmbryWebbase		m_primaryWebbase;
	protected Hashtable			m_stmtCache;
	protected AgiSqlQGenerator	m_qgen;
	/**
	 * This request's id, drawn from g_transactionId and handed to the before-table listeners in
	 * beginTransaction.
	 */
	private int					m_tid=0;
	// The currently active TX, if any.  If this is defined, we will never
	// commit/abort TX (end TX is done by the user), but just reset at TX
	// commit time the prepared statement cache.
	private javax.transaction.Transaction m_trans;

    /**
     *  transaction abort method that uses a preopened database connection
     */
	protected void abortTransaction(AgiTransactionHandle transactionHandle) throws AgoApiException
	{
		// if an active transaction is defined, never abort
		// as someone else is responsible for doing it
		if (m_trans != null)
			return;

		// The rollback below goes through m_dbConn. beginTransaction always builds the handle from
		// m_dbConn, so this is the same connection the handle carries.
		AmbryTransactionHandle hand = (AmbryTransactionHandle) transactionHandle;
		hand.getDBConnection();
		TableListenerSet tls = hand.getTableListenerSet();

		try
		{
			// Roll back first, then give each table's listeners the progress saved in
			// beginTransaction. The listener set is non-null here, because handles without one are
			// only made while m_trans is set, and that case returned above.
			m_dbConn.abortTransaction();
			AgiDatabase db = tls.getDatabase();
			Enumeration tableNames = tls.getTableNames();
			while(tableNames.hasMoreElements())
			{
				String tableName = (String)tableNames.nextElement();
				AgiTable agiTable = db.getTable(tableName);
				// send progress information only
				((AgiTableEventProducer)agiTable).fireTableListeners(tls.getProgess(tableName),
							6, null);
			}
		}
		catch (TransactionAbortedException agentX)
		{
			// A listener's TransactionAbortedException is rethrown as unrecoverable, with its
			// details copied over.
			AgoUnrecoverableSystemException	ex	= new AgoUnrecoverableSystemException(null);
			((AgoException) agentX).copyTo(ex);
			throw ex;
		}

	}

	/*
	 * Lets every modify statement register its tables in the listener set.
	 */
	private void analyseAllUpdates(TableListenerSet tls)
	{
		for(int i=0;i<m_updateRows.size();i++)
		{
			AmbryModifyStatement stmt = (AmbryModifyStatement)m_updateRows.elementAt(i);
			stmt.analyseUpdate(tls);
		}
	}

	/*
	 * Notifies the table listeners and starts the database transaction.
	 */
	protected AgiTransactionHandle beginTransaction() throws AgoApiException
	{
		// createUpdateRow normally fixes the webbase. If no row was added, the data set's webbase
		// is used, and without a data set the request fails.
		if (m_primaryWebbase == null)
		{
			if (m_dataSet == null)
				throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.UpdateRequestNoDataSet);
			setPrimaryWebbase(m_dataSet.getWebbase());
		}

		// if there is an on going transaction, just return a handle
		// without table listeners or full text request
		if (m_trans !=null)
			return new AmbryTransactionHandle(m_dbConn, null, null);

		try
		{
			// Order matters. Every modify statement first registers its tables, then each table's
			// before-listeners fire and their progress is saved, and only then does the database
			// transaction start. Commit and abort hand this saved progress back to the listeners.
			TableListenerSet tls = new TableListenerSet();
			AgiServer server = m_access.getAgiServer();
			AgiDatabase db = ((AgiDatabaseMgr)server).getDatabase(m_primaryWebbase.getDBName());
			tls.setDatabase(db);
			analyseAllUpdates(tls);

			Enumeration tableNames = tls.getTableNames();
			while(tableNames.hasMoreElements())
			{
				String tableName = (String)tableNames.nextElement();
				AgiTable agiTable = db.getTable(tableName);
				TableEventProgress progress = ((AgiTableEventProducer)agiTable).fireBeforeTableListeners(m_tid, m_dbConn);
				tls.saveProgess(tableName, progress);
			}
			AmbryFTIndexRequest ftRequest = new AmbryFTIndexRequest(m_primaryWebbase);
			if (m_trans == null)
				m_dbConn.startTransaction();
			return new AmbryTransactionHandle(m_dbConn, tls, ftRequest);
		}
		catch (SQLException sX)
		{
			// SQL failures are wrapped and keep the driver's error code.
			AgoSystemDatabaseException	ex	= new AgoSystemDatabaseException(sX, AmbryRsrc.getIC(), AmbryRsrc.UpdateRequestDatabaseException, sX.getMessage(), null);
			ex.setErrorCode(sX.getErrorCode());
			throw ex;
		}
	}

	/**
	 * Close the update request
	 */
	public void close()
	{
		// Statements are closed before the connection goes back to the webbase.
		if (m_stmtCache != null)
			this.releasePreparedStatements();
		closeModifyStatements();

		// Release the connection
		if (m_dbConn != null)
		{
			// m_dbConn is only set together with m_primaryWebbase, so the webbase is non-null
			// here. Nulling the field stops a later close, such as the one from finalize, from
			// releasing the connection twice.
			m_primaryWebbase.releaseDataConn(m_dbConn);
			m_dbConn = null;
		}

		super.close();
	}

	/**
	 * Closes all modify statements of this request.
	 */
	private void closeModifyStatements()
	{
		if (m_updateRows != null)
		{
			for (int i = 0; i < m_updateRows.size(); i++)
			{
				AmbryModifyStatement stmt = (AmbryModifyStatement) m_updateRows.elementAt(i);
				stmt.close();
			}
			// Nulled so a second close does not close the statements again.
			m_updateRows = null;
		}
	}

	/**
	 *  transaction commit methods that uses a preopened database connection
	 */
	protected void commitTransaction(AgiTransactionHandle transactionHandle) throws AgoApiException
	{
		// if an active transaction is defined, never commit (includes autocommit)
		// as someone else is responsible for doing it
		if (m_trans != null)
		{
			// Under an outside transaction only the statement cache is dropped. Full-text updates,
			// the commit, the modify stat and listener notification are all skipped.
			releasePreparedStatements();
			return;
		}

		AmbryTransactionHandle hand = (AmbryTransactionHandle) transactionHandle;
		AgConnection			dbConn			= hand.getDBConnection();
		TableListenerSet		tls				= hand.getTableListenerSet();
		AmbryFTIndexRequest		ftRequest		= hand.getFTIndexRequest();
		try
		{
			// Order: full-text updates run, then cached statements are closed, then the commit. A
			// failure in any of these throws before the listeners are told. Listeners are notified
			// only after a successful commit.
			ftRequest.executeFulltextUpdates();
			releasePreparedStatements();
			if (m_trans == null)
				dbConn.commitTransaction();
			m_access.incStat(AgoSessionStats.SQL_MODIFY);

			AgiDatabase db = tls.getDatabase();
			Enumeration tableNames = tls.getTableNames();
			while(tableNames.hasMoreElements())
			{
				String tableName = (String)tableNames.nextElement();
				AgiTable agiTable = db.getTable(tableName);
				// send progress information only
				((AgiTableEventProducer)agiTable).fireTableListeners(tls.getProgess(tableName),
							5, null);
			}
		}
		catch (TransactionAbortedException agentX)
		{
			AgoUnrecoverableSystemException	ex	= new AgoUnrecoverableSystemException(null);
			((AgoException) agentX).copyTo(ex);
			throw ex;
		}
		catch (SQLException sX)
		{
			AgoSystemDatabaseException	ex	= new AgoSystemDatabaseException(sX, AmbryRsrc.getIC(), AmbryRsrc.UpdateRequestDatabaseException, sX.getMessage(), null);
			ex.setErrorCode(sX.getErrorCode());
			throw ex;
		}
	}

	/**
	 * Convert the input object. UUID values are turned into strings.
	 * Otherwise, if convertObjects is set, the value is converted to the
	 * column type through the database; Byte and Short results are
	 * widened to Integer in both cases.
	 *
	 * @return Object object to be inserted, in a appropiate java type
	 * @param dbConn			        DB connection handle.
	 * @param value						New value to be inserted into the DataRow.
	 * @param ci						The description of the value to be inserted
	 * @param convertObjects			Whether the value is converted through the database.
	 */
	public static Object convertInputObject(AgConnection dbConn, Object value, AmbryColumnInfo ci, boolean convertObjects)
	{
		// For this column type the value is cast to UUID and stored as its string, whatever
		// convertObjects says. A value of another class throws ClassCastException.
		switch (ci.getColumnType())
		{
			case 1234567:		value = ((UUID) value).toString(); break;
			default:
				// Both branches widen Byte and Short to Integer and keep the sign: Byte -1 becomes
				// Integer -1, Short 300 becomes Integer 300. Other results pass through unchanged.
				if (convertObjects)
				{
					ConvertInfo cin = new ConvertInfo(ci.getColumnType(), value, ci.getColumnWidth());
					value = PvDatabase.queryDatabase(dbConn, 3, cin);
					// the returned value might be a Byte or Short object but we want Integer
					// to simplify code ... especially in Ambry package
					if (value instanceof Byte)
						value = new Integer(((Byte)value).byteValue());
					else if (value instanceof Short)
						value = new Integer(((Short)value).shortValue());
				}
				else
				{	// no conversion but we still need to do some processing
					if (value instanceof Byte)
						value = new Integer(((Byte)value).byteValue());
					else if (value instanceof Short)
						value = new Integer(((Short)value).shortValue());
				}
		}
		return(value);
	}

	/**
	 * Create an AgoDataRow object to access the current row.  The kind of object contructed will
	 * depend upon the statement type.
	 *
	 * @param kind A single character tag which indicates which kind of update row type will be created.
	 * @param dataSource Source through which the row will be accessed.
	 * @param row Row to be deleted, inserted or published.
	 * @see AgoDataUpdateRow
	 */
	protected AgoDataUpdateRow createUpdateRow(char kind, AgiDataSource dataSource, AgiDataRow row)
		throws AgoApiException
	{
		// Each row pins the request's webbase. A row whose data set belongs to another webbase
		// makes setPrimaryWebbase throw before any statement is built.
		AmbryDataSource ds = (AmbryDataSource) dataSource;
		AmbryDataSet	dataSet = ds.getDataSet();
		setPrimaryWebbase(dataSet.getWebbase());

		AgoDataUpdateRow		stmt	= null;
		// 'U' is refused here because an update needs both an old and a new row; it goes through
		// the four-argument overload. For these kinds the stat is counted only after the statement
		// is built.
		switch (kind)
		{
			case 'D':
				stmt = new AmbryDeleteStatement(kind, dataSource, (AgUser)m_access.getPrincipal(), ds.getRowFactory(), dataSet,
					m_dbConn, row, m_stmtCache, m_qgen);
				m_access.incStat(AgoSessionStats.SQL_ROW_DELETE);	// delete row, update stats
				break;
			case 'I':
				stmt = new AmbryInsertStatement(kind, dataSource, (AgUser)m_access.getPrincipal(), ds.getRowFactory(), dataSet,
					m_dbConn, row, m_stmtCache, m_qgen);
				m_access.incStat(AgoSessionStats.SQL_ROW_INSERT);	// insert row, update stats
				break;
			case 'P':
				stmt = new AmbryPublishStatement(kind, dataSource, (AgUser)m_access.getPrincipal(), ds.getRowFactory(), dataSet,
					m_dbConn, row, m_stmtCache, m_qgen);
				m_access.incStat(AgoSessionStats.SQL_ROW_PUBLISH);	// insert or replace row, update stats
				break;
			case 'U':
			   throw new IllegalArgumentException("Missing row for UPDATE statement");
			default:  throw new IllegalArgumentException ("Unknown row update command "+kind);
		}

		return stmt;
	}

	/**
	 * Create an AgoDataUpdateRow object to access the current row.  The kind of object contructed will
	 * depend upon the statement type.  This is called only when using an U statement.
	 *
	 * @param kind A single character tag which indicates which kind of update row type will be created.
	 * @param dataSource Source through which the row will be accessed.
	 * @param oldRow Old row from which modified columns will be compared to.
	 * @param newRow New row where modifications will be made.
	 * @see AgoDataUpdateRow
	 */
	protected AgoDataUpdateRow createUpdateRow(char kind, AgiDataSource dataSource, AgiDataRow oldRow, AgiDataRow newRow)
		throws AgoApiException
	{
		AmbryDataSource ds = (AmbryDataSource) dataSource;
		AmbryDataSet	dataSet = ds.getDataSet();
		setPrimaryWebbase(dataSet.getWebbase());

		AgoDataUpdateRow		stmt	= null;
		switch (kind)
		{
			case 'U':
			{
				// Here the stat is counted before the statement is built.
				m_access.incStat(AgoSessionStats.SQL_ROW_UPDATE);	// update row, update stats
				stmt = new AmbryUpdateStatement(kind, dataSource, (AgUser)m_access.getPrincipal(), ds.getRowFactory(), dataSet,
					m_dbConn, oldRow, newRow, m_stmtCache, m_qgen);
				break;
			}
			default:  throw new IllegalArgumentException ("Unknown row update command "+kind);
		}

		return stmt;
	}

	// dispose of all statements etc
	public void finalize() throws Throwable
	{
		close();
		super.finalize();
	}

	/**
	 * Retrieve the webbase associated with this AmbryUpdateRequest
	 */
	public AmbryWebbase getWebbase()
	{
		return m_primaryWebbase;
	}

	protected void releasePreparedStatements()
	{
		// Every cached statement is closed even if one fails; failures are only logged. With the
		// cache nulled, a second call does nothing.
		if (m_stmtCache != null)
		{
			Enumeration stmts = m_stmtCache.elements();
			while (stmts.hasMoreElements())
			{
				PreparedStatement stmt = (PreparedStatement) stmts.nextElement();
				try	{ stmt.close(); }
				catch (SQLException sqlX)
				{	// unexpected system error
					m_primaryWebbase.logExceptionMsg(new Date(), sqlX, "PreparedStatement.close failed");
				}
			}
			m_stmtCache = null;	// delete all cached statements
		}
	}

	/**
	 * Sets the webbase used by this request and opens its data connection.
	 */
	protected void setPrimaryWebbase(AmbryWebbase webbase) throws AgoApiException
	{
		try
		{
			// The first webbase wins, and its data connection and matching query generator are
			// opened only once. Later calls compare by identity: the same object does nothing, any
			// other object throws.
			if (m_primaryWebbase == null)
			{
				m_dbConn = webbase.getDataConn();
				m_primaryWebbase = webbase;
				// query generator matching the data connection
				m_qgen = PvDatabase.getQueryGenerator(m_dbConn);
			}
			else if (m_primaryWebbase != webbase)
			{	// Different databases in this request is not allowed.
				throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(),
					AmbryRsrc.UpdateRequestCrossDBTrans, m_primaryWebbase.getDBName(), webbase.getDBName());
			}
		}
		catch (SQLException sX)
		{	// unexpected system error
			AgoSystemDatabaseException	ex;
			ex	= new AgoSystemDatabaseException(sX, AmbryRsrc.getIC(), AmbryRsrc.UpdateRequestDatabaseException, sX.getMessage(), null);
			ex.setErrorCode(sX.getErrorCode());
			ex.setRowKey(Integer.toString(0));
			throw ex;
		}
	}

	/**
	 * Create a data update request
	 *
	 * @param dataSource Data source whose data set is updated.
	 * @param ap Session which provides the security access and the
	 * active transaction, if any.
	 */
	AmbryUpdateRequest(AmbryDataSource dataSource, AgiSession ap)
	{
		super(dataSource.getRowFactory());
		m_dataSet = dataSource.getDataSet();
		m_access = ap;
		m_dbConn = null;
		m_primaryWebbase = null;
		// One cache shared by every statement this request creates.
		m_stmtCache = new Hashtable();
		m_qgen = null;
		synchronized (AmbryUpdateRequest.class) { m_tid = g_transactionId++; }
		try
		{
			// The session's transaction takes precedence over the transaction manager's current
			// one. A failing lookup is ignored. When no transaction is found, m_trans stays null
			// and this request begins, commits and aborts its own database transaction.
			m_trans = ap.getTransaction();
			if (m_trans == null)
				m_trans = AgTransactionManager.getTransactionManager().getTransaction();
			// mark the active transaction if any
			AmbryThread.setCurrentTransaction(m_trans);
		}
		catch (Exception x)
		{
			//ok if no transaction support
		}
	}
}

// end of file
