/*
 * Turns a data source's row fetches into an Enumeration that never throws while iterating. A row
 * is always fetched one ahead: the constructor fetches the first and throws AgoEndOfRowsException
 * when there is none, and nextElement returns the buffered row and fetches the next. A fetch error
 * is handed to the data source's saveException and ends the iteration. Ambry errors are rethrown
 * as the API's exception types.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoEndOfRowsException;
import com.syrorio.rt.util.AgoTooManyRowsException;
import com.syrorio.srv.api.AgoSessionStats;

import java.util.Date;
import java.util.Enumeration;

/**
 *	A class to hide Ambry fetch exception
 */
class ResultRowEnumeration
	implements Enumeration
{
	private AmbryDataSource		m_dataSource;
	/**
	 * Row limit: it counts down once per returned row, and fetching stops at 0. A start of 2 gives
	 * two rows, while a negative start never reaches 0 and so sets no limit.
	 */
	private int					m_count;
	private	AgiDataRow			m_nextRow;

	ResultRowEnumeration( AmbryDataSource dataSource, int count )
		throws AgoApiException
	{
		m_dataSource = dataSource;
		m_count = count;
		m_nextRow = nextRow();
		if ( m_nextRow == null )
			throw new AgoEndOfRowsException( null );
	}

	public boolean hasMoreElements()
	{
		return ( m_nextRow != null );
	}

	public Object nextElement()
	{
		AgiDataRow row = m_nextRow;
		if (m_count > 0) m_count--;

		try { m_nextRow = nextRow(); }
		catch (AgoApiException ex)
		{
			m_dataSource.saveException( ex );
			m_nextRow = null;
		}
		return row;
	}

	private AgiDataRow nextRow()
		throws AgoApiException
	{
		try
		{
			// With a starting count of 0 this returns null at once, so the constructor throws
			// end-of-rows.
			if ( m_count == 0 )
				return null;
			Object[] row = m_dataSource.getAmbryResult().getNextClientRow();
			if (row != null)
			{
				// Each fetched row adds to the session's SQL_ROW_FETCH statistic.
				m_dataSource.m_access.incStat(AgoSessionStats.SQL_ROW_FETCH);
				return m_dataSource.m_rowFactory.createDataRow(null, row);
			}
			else
			{
				return null;
			}
		}

		//	Translate to the API's too-many-rows exception and log it
		catch (AmbryTooManyRowsException ex)
		{
			// The exception is logged and then thrown; during iteration, nextElement catches it
			// and saves it.
			AgoTooManyRowsException ex2 = new AgoTooManyRowsException();
			ex.copyTo(ex2);
			m_dataSource.getDataSet().getWebbase().logExceptionMsg
				(new Date(), ex2, "The data source returned too many rows",
				m_dataSource.getSession());
			throw ex2;
		}

		//	Wrap exception with a something that the client can deal with
		catch (AmbryException ex)
		{
			throw new AmbryWrapperException(ex);
		}
	}
}
