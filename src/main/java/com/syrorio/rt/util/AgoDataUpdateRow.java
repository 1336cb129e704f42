package com.syrorio.rt.util;

/**
 * One change of an update request: the operation ('I'nsert, 'D'elete, 'U'pdate, make 'P'rimary),
 * the data source, the row it acts on and, for an update, the row of new values.
 */
public abstract class AgoDataUpdateRow
{
	protected char m_operation;
	protected AgiDataSource m_dataSource;
	protected AgiDataRowFactory m_rowFactory;
	protected AgiDataRow m_mainRow;
	protected AgiDataRow m_updateRow;

	protected AgoDataUpdateRow(char operation, AgiDataSource source, AgiDataRowFactory rowFactory, AgiDataRow mainRow)
		throws AgoApiException
	{
		this(operation, source, rowFactory, mainRow, null);
	}

	protected AgoDataUpdateRow(char operation, AgiDataSource source, AgiDataRowFactory rowFactory, AgiDataRow mainRow,
		AgiDataRow updateRow) throws AgoApiException
	{
		m_operation = operation;
		m_dataSource = source;
		m_rowFactory = rowFactory;
		m_mainRow = mainRow;
		m_updateRow = updateRow;
	}

	/** Checks that the change is allowed before it is queued. */
	public abstract void checkStatement() throws AgoApiException;

	/** Executes the change; returns the row as the source changed it, or null. */
	public abstract AgiDataRow prepareAndExecuteUpdate(AgiTransactionHandle handle) throws AgoApiException;
}
