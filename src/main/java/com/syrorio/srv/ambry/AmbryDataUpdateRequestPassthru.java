package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequest;
import com.syrorio.rt.util.AgoApiException;

import java.util.Enumeration;

/**
 * Wraps another update request so that each call runs with m_ctxLoader as the context class
 * loader, restoring the caller's loader in finally.
 */
public class AmbryDataUpdateRequestPassthru implements AgiDataUpdateRequest {

	private AgiDataUpdateRequest m_passThruRequest;

	/** the ambry classloader - to associate with the thread during user invocation */
	private ClassLoader m_ctxLoader;

	/**
	 * The loader is normally the one from the AmbryDataSourcePassthru that created this request.
	 */
	public AmbryDataUpdateRequestPassthru(AgiDataUpdateRequest request, ClassLoader ctxLoader) {
		m_passThruRequest = request;
		m_ctxLoader = ctxLoader;
	}

	/**
	 * Close the wrapped update request.
	 */
	public void close() {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			m_passThruRequest.close();
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}
	}

	/**
	 * Delete the specified row in the given data source.
	 *
	 * @param dataSource the data source to update
	 * @param row the row to delete
	 */
	public void deleteRow(AgiDataSource dataSource, AgiDataRow row)
		throws AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			// The wrapped request is given the inner source rather than this package's wrapper.
			// Only one layer is removed, and other data sources pass through unchanged.
			if(dataSource instanceof AmbryDataSourcePassthru)
				dataSource = ((AmbryDataSourcePassthru)dataSource).getPassThruSource();
			m_passThruRequest.deleteRow(dataSource, row);
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}			
	}

	/**
	 * Execute all of the pending updates and return the enumeration produced
	 * by the wrapped request.
	 */
	public Enumeration executeAllUpdates() throws AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			// The returned enumeration is not wrapped. Iterating it later runs under whatever
			// loader the caller has set.
			return m_passThruRequest.executeAllUpdates();
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}	
	}

	/**
	 * Insert the specified row in the given data source.
	 *
	 * @param dataSource the data source to update
	 * @param row the row to insert
	 */
	public void insertRow(AgiDataSource dataSource, AgiDataRow row)
		throws AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			if(dataSource instanceof AmbryDataSourcePassthru)
				dataSource = ((AmbryDataSourcePassthru)dataSource).getPassThruSource();
			m_passThruRequest.insertRow(dataSource, row);
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}				
	}

	/**
	 * Make the specified row the primary row of the given data source.
	 *
	 * @param dataSource the data source in which the row should be made the
	 *     primary row
	 * @param row the row to become the new primary row
	 */
	public void makePrimaryRow(AgiDataSource dataSource, AgiDataRow row)
		throws AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			if(dataSource instanceof AmbryDataSourcePassthru)
				dataSource = ((AmbryDataSourcePassthru)dataSource).getPassThruSource();
			m_passThruRequest.makePrimaryRow(dataSource, row);
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}					
	}

	/**
	 * Update an existing row in the given data source.
	 *
	 * @param dataSource the data source to update
	 * @param oldRow the row whose values need to be updated
	 * @param newRow the row containing values to be set in the old row
	 */
	public void updateRow(
		AgiDataSource dataSource,
		AgiDataRow oldRow,
		AgiDataRow newRow)
		throws AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			if(dataSource instanceof AmbryDataSourcePassthru)
				dataSource = ((AmbryDataSourcePassthru)dataSource).getPassThruSource();			
			m_passThruRequest.updateRow(dataSource, oldRow, newRow);
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}					
	}
}
