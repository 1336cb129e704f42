package com.syrorio.rt.util;

import java.util.Enumeration;

/**
 * Collects the row changes for a data source and executes them together. executeAllUpdates
 * gives the rows that the source changed in turn (AgiDataRow).
 */
public interface AgiDataUpdateRequest
{
	void insertRow(AgiDataSource source, AgiDataRow row) throws AgoApiException;

	void deleteRow(AgiDataSource source, AgiDataRow row) throws AgoApiException;

	void updateRow(AgiDataSource source, AgiDataRow oldRow, AgiDataRow newRow) throws AgoApiException;

	void makePrimaryRow(AgiDataSource source, AgiDataRow row) throws AgoApiException;

	Enumeration executeAllUpdates() throws AgoApiException;

	void close();
}
