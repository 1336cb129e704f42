package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRowFactory;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequest;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoEndOfRowsException;

import java.util.Enumeration;

/**
 * Wraps another data source so that every call runs with m_ctxLoader as the thread's context class
 * loader. The caller's loader is put back in a finally block, so it is restored even when the
 * wrapped call throws.
 */
public class AmbryDataSourcePassthru implements AgiDataSource {

	private AgiDataSource m_passThruSource;

	/** the ambry classloader - to associate with the thread during user invocation */
	private ClassLoader m_ctxLoader;

	/**
	 * Neither argument is checked; a null source fails with a NullPointerException on the first
	 * delegated call.
	 */
	public AmbryDataSourcePassthru(AgiDataSource source, ClassLoader ctxLoader) {
		m_passThruSource = source;
		m_ctxLoader = ctxLoader;
	}

	/**
	 * Checks the wrapped data source for a pending exception.
	 */
	public void checkException() throws AgoApiException {
		Thread thread = Thread.currentThread();

		// The current loader is saved before switching so that finally can restore exactly what
		// the caller had.
		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			m_passThruSource.checkException();
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}
	}

	/**
	 * Close the wrapped data source.
	 */
	public void close() {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			m_passThruSource.close();
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}
	}

	/**
	 * Get the description of the band that this data source represents.
	 */
	public AgiBandDescriptor getBandDescriptor() {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			return m_passThruSource.getBandDescriptor();
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}		
	}

	/**
	 * Fetch some more rows of data from the data source.
	 */
	public Enumeration getNextRows(int minToGet)
		throws AgoEndOfRowsException, AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			return m_passThruSource.getNextRows(minToGet);
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}
	}

	/**
	 * Package-private on purpose: AmbryDataUpdateRequestPassthru uses it to unwrap this wrapper
	 * before passing the source to the wrapped request.
	 */
	AgiDataSource getPassThruSource() {
		return m_passThruSource;
	}

	/**
	 * Prepare to do an update request to the datasource (insert, update,
	 * delete).
	 */
	public AgiDataUpdateRequest prepareUpdateRequest() throws AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);

			// The request is wrapped with the same loader so that its later calls also run under
			// m_ctxLoader, after this method has already restored the caller's loader.
			AgiDataUpdateRequest passThruRequest =  m_passThruSource.prepareUpdateRequest();
			return new AmbryDataUpdateRequestPassthru(passThruRequest, m_ctxLoader);
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}	
	}

	/**
	 * Restart the current query.
	 */
	public void reQuery() throws AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			m_passThruSource.reQuery();
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}
	}

	/**
	 * Restart the current query (if the query has been closed).
	 */
	public void reQueryIfClosed() throws AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			m_passThruSource.reQueryIfClosed();
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}
	}
	
	/**
	 * Determine whether this data source is read-only.
	 */
	public boolean readOnly() throws AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			return m_passThruSource.readOnly();
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}	
	}
	
	/**
	 * Set the DataRowFactory to be used by the wrapped data source.
	 */
	public void setDataRowFactory(AgiDataRowFactory dataRowFactory) {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			m_passThruSource.setDataRowFactory(dataRowFactory);
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}
	}

	/**
	 *    Start a new query on the wrapped data source with the given query
	 * string, sort order and row count.
	 */
	public void startNewQuery(
		String queryString,
		String requiredSortOrder,
		int preloadMinRows)
		throws AgoApiException {
		Thread thread = Thread.currentThread();

		ClassLoader oldCtxLoader = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(m_ctxLoader);
			m_passThruSource.startNewQuery(queryString, requiredSortOrder, preloadMinRows);
		} finally {
			thread.setContextClassLoader(oldCtxLoader);
		}	
	}
}
