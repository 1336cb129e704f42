package com.syrorio.rt.util;

import java.util.Enumeration;

/**
 * A source of rows for a TableDataStore: it runs a query, hands the rows out in batches made
 * by its row factory, describes its columns and prepares the requests that write changes back.
 */
public interface AgiDataSource
{
	void startNewQuery(String whereExpression, String orderByExpression, int fetchAheadRows) throws AgoApiException;

	void reQuery() throws AgoApiException;

	void reQueryIfClosed() throws AgoApiException;

	/** The next rows (AgiDataRow), at most the given count, or null when none were read. */
	Enumeration getNextRows(int count) throws AgoEndOfRowsException, AgoApiException;

	void setDataRowFactory(AgiDataRowFactory factory);

	AgiBandDescriptor getBandDescriptor();

	boolean readOnly() throws AgoApiException;

	AgiDataUpdateRequest prepareUpdateRequest() throws AgoApiException;

	/** Throws the failure of a background fetch, if one happened. */
	void checkException() throws AgoApiException;

	void close();
}
