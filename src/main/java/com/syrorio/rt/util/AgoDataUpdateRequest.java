/*
 * Subclasses supply the update rows and the transaction calls. This class queues one update row
 * per insert, delete, update or make-primary call. executeAllUpdates begins a transaction, runs
 * the queue in call order and commits, and on any AgoApiException or RuntimeException it aborts
 * before rethrowing.
 */
package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The common part of an update request: it collects one update row (AgoDataUpdateRow) per
 * change and executes them in order within one transaction, which subclasses open, commit and
 * abort.
 */
public abstract class AgoDataUpdateRequest implements AgiDataUpdateRequest
{
	protected AgiDataRowFactory m_rowFactory;
	/**
	 * Holds the queued changes in call order. close sets it to null, so any later queuing or
	 * execution throws NullPointerException.
	 */
	protected Vector m_updateRows = new Vector();

	protected AgoDataUpdateRequest(AgiDataRowFactory rowFactory)
	{
		m_rowFactory = rowFactory;
	}

	protected abstract AgoDataUpdateRow createUpdateRow(char operation, AgiDataSource source, AgiDataRow mainRow)
		throws AgoApiException;

	protected abstract AgoDataUpdateRow createUpdateRow(char operation, AgiDataSource source, AgiDataRow mainRow,
		AgiDataRow updateRow) throws AgoApiException;

	protected abstract AgiTransactionHandle beginTransaction() throws AgoApiException;

	protected abstract void commitTransaction(AgiTransactionHandle handle) throws AgoApiException;

	protected abstract void abortTransaction(AgiTransactionHandle handle) throws AgoApiException;

	public void insertRow(AgiDataSource source, AgiDataRow row) throws AgoApiException
	{
		addUpdateRow(createUpdateRow('I', source, row));
	}

	public void deleteRow(AgiDataSource source, AgiDataRow row) throws AgoApiException
	{
		addUpdateRow(createUpdateRow('D', source, row));
	}

	public void updateRow(AgiDataSource source, AgiDataRow oldRow, AgiDataRow newRow) throws AgoApiException
	{
		addUpdateRow(createUpdateRow('U', source, oldRow, newRow));
	}

	public void makePrimaryRow(AgiDataSource source, AgiDataRow row) throws AgoApiException
	{
		addUpdateRow(createUpdateRow('P', source, row));
	}

	private void addUpdateRow(AgoDataUpdateRow row) throws AgoApiException
	{
		// The check runs before queuing, so a change it rejects throws and never enters the queue.
		row.checkStatement();
		m_updateRows.addElement(row);
	}

	/** Executes the update rows in order and gives the rows the source changed. */
	protected Enumeration executeUpdatesInTransaction(AgiTransactionHandle handle) throws AgoApiException
	{
		Vector mods = new Vector();
		for (int i = 0; i < m_updateRows.size(); i++)
		{
			AgiDataRow mod = ((AgoDataUpdateRow) m_updateRows.elementAt(i)).prepareAndExecuteUpdate(handle);
			// Null results are dropped; for example, three updates where one returns null give an
			// enumeration of two rows.
			if (mod != null)
				mods.addElement(mod);
		}
		return mods.elements();
	}

	public Enumeration executeAllUpdates() throws AgoApiException
	{
		AgiTransactionHandle handle = beginTransaction();
		try
		{
			Enumeration mods = executeUpdatesInTransaction(handle);
			// Commit comes only after every update row has run. A commit that throws is caught
			// below as well, so the transaction is aborted.
			commitTransaction(handle);
			return mods;
		}
		catch (AgoApiException e)
		{
			// If abortTransaction itself throws, that exception replaces the one caught here.
			abortTransaction(handle);
			throw e;
		}
		catch (RuntimeException e)
		{
			abortTransaction(handle);
			throw e;
		}
	}

	public void close()
	{
		m_updateRows = null;
	}
}
