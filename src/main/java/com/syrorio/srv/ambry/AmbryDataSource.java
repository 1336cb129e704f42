/*
 * Serves rows from an AmbryDataSet to a session and runs the query lazily. The first getNextRows
 * or getAmbryResult after construction, close or startNewQuery asks the data set to prepare an
 * AmbryResult and starts it. Rows are handed out through a ResultRowEnumeration once a data-row
 * factory has been set. A one-shot timer from the webbase's timer manager is armed after the query
 * starts and after each fetch, and cancelled at the start of a fetch or on close. If the timer
 * fires while a result is open, the result is closed and a timeout exception is saved for the next
 * getNextRows or checkException to throw.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgTimerManager;
import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRowFactory;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequest;
import com.syrorio.rt.util.AgiTimerHandler;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoEndOfRowsException;
import com.syrorio.rt.util.AgoResultTimeoutException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoSessionStats;

import java.util.Date;
import java.util.Enumeration;

public class
AmbryDataSource
    implements AgiDataSource, AgiTimerHandler
{
    /**
     * Band descriptor the query constructors use when no data set is given, so getBandDescriptor
     * still returns an object.
     */
    final static DummyBandDescriptor                g_dummyBandDesc;

    AgiDataRowFactory                               m_rowFactory;

    private     String                              m_queryTerms;
    private     String                              m_orderByTerms;
    private     AmbryDataSet                        m_dataSet;
    private     AgiBandDescriptor                   m_bandDesc;
    private     AmbryResult                         m_result;
    private     int                                 m_baseFetchAheadCount;/* Need this in order to default to */
    private     int                                 m_fetchAheadCount;    /*     original FetchAheadCount */
    AgiSession                                      m_access;
    /**
     * Set by handleTimerEvent or saveException, rethrown by getNextRows and checkException, and
     * cleared only by startNewQuery.
     */
    private     AgoApiException                     m_savedException;

    /**
     * Stays null with the no-data constructor or a null data set, in which case setTimeout arms
     * nothing.
     */
    private     AgTimerManager                      m_resultTM;
    private     int                                 m_resultTimeout;
    /**
     * Handle returned by registerTimer for the armed timer, or null when none is armed.
     */
    private     Object                              m_resultTimer;
    private     boolean                             m_distinct;
    private     int                                 m_maxClientRows;

static
{
    g_dummyBandDesc  = new DummyBandDescriptor();
}

//
// Constructor for no data
//
public
AmbryDataSource(AmbryDataSet dataSet, AgiSession ap)
{
    // This form leaves query terms, fetch-ahead count and timer manager unset, so no result
    // timeout is ever armed.
    m_dataSet = dataSet;
    m_access = ap;
    m_bandDesc = m_dataSet;
}

public
AmbryDataSource(AmbryDataSet dataSet, AgiSession ap, String queryTerms, String orderTerms, int fetchAheadCount)
      throws AmbryException
{
    m_dataSet = dataSet;
    m_access = ap;
    m_queryTerms = queryTerms;
    m_orderByTerms = orderTerms;
    m_baseFetchAheadCount = fetchAheadCount;
    m_fetchAheadCount  = fetchAheadCount;
    m_savedException = null;
    // Distinct and row limit come from the data set here; with no data set they stay false and 0.
    if (m_dataSet!= null)
    {
        m_resultTM = m_dataSet.getWebbase().getResultTM();
        m_resultTimeout = m_dataSet.getWebbase().getResultTimeout();
        m_bandDesc = m_dataSet;
        m_distinct=m_dataSet.getDistinct();
    	m_maxClientRows = m_dataSet.getMaxClientRows();
    }
    else
        m_bandDesc = g_dummyBandDesc;

}

// with distinct and max client rows

public
AmbryDataSource(AmbryDataSet dataSet, AgiSession ap, String queryTerms, String orderTerms, int fetchAheadCount,
boolean distinct, int maxClientRows)
      throws AmbryException
{
    m_dataSet = dataSet;
    m_access = ap;
    m_queryTerms = queryTerms;
    m_orderByTerms = orderTerms;
    m_baseFetchAheadCount = fetchAheadCount;
    m_fetchAheadCount  = fetchAheadCount;
    m_savedException = null;
    // Unlike the other query constructor, distinct and row limit come from the arguments and are
    // kept even when dataSet is null.
    m_distinct = distinct;
    m_maxClientRows = maxClientRows;
    if (m_dataSet!= null)
    {
	m_resultTM = m_dataSet.getWebbase().getResultTM();
	m_resultTimeout = m_dataSet.getWebbase().getResultTimeout();
	m_bandDesc = m_dataSet;
    }
    else
	m_bandDesc = g_dummyBandDesc;

}

//
// checkException - if an exception occured when fetching
//                  data, it is re-thrown to the user.
//
public void
checkException()
    
    throws AgoApiException
{
	// A saved exception, such as a timeout, is rethrown as is before the result's own state is
	// checked; each throwing path cancels the timer first.
	if(m_savedException != null)
	{
		clrTimeout();
		throw m_savedException;
	}

	try
	{
        if(m_result != null)
			m_result.checkException();
	}
	catch(AmbryException acex)
	{
		clrTimeout();
		throw new AmbryWrapperException(acex);
	}
}

//
// close
//
public synchronized void
close()
{
   // Shares the object lock with handleTimerEvent, so a firing timer and an explicit close cannot
   // interleave on m_result.
   if(m_result != null)
   { 
        m_result.close();
        m_result = null;
   }   

   clrTimeout();
}

private synchronized void
clrTimeout()
{
    if(m_resultTimer != null)
    {
        m_resultTM.recallTimer(m_resultTimer);
        m_resultTimer = null;
    }
}

AmbryResult
getAmbryResult()
    
    throws AmbryException
{
    // Runs the query on first use; a null from prepareQuery surfaces as an AmbryException.
    if(m_result == null)
    {
        initFetchResult();
    }

    return(m_result);
}

// 
// getBandDescriptor
//
public AgiBandDescriptor
getBandDescriptor()
{
    return(m_bandDesc);
}

//
// getDataSet
//
AmbryDataSet
getDataSet()
{
    return(m_dataSet);
}

//
// getNextRows
//
public Enumeration
getNextRows(int numrows)
    throws AgoEndOfRowsException, AgoApiException
{
    Enumeration res;

    // Cancelled first so the timer cannot close the result while rows are being handed out; it is
    // re-armed below.
    clrTimeout();

    if(m_savedException != null)
        throw(m_savedException);

    if(m_result == null && m_dataSet != null)
    {
        try
        {
            initFetchResult();
        }
        catch(AmbryException acex)
        {
            throw new AmbryWrapperException(acex);
        }
    }

    if(m_dataSet != null && m_result != null)
    {
        // setDataRowFactory must have been called before the first fetch.
        if( m_rowFactory == null )
            throw new AgoUnrecoverableSystemException(null,
                                                      AmbryRsrc.getIC(),
                                                      AmbryRsrc.DataSourceNoRowFactory);

        res = new ResultRowEnumeration(this, numrows);
        // Re-armed so that a result left idle for longer than m_resultTimeout seconds after this
        // call is closed by handleTimerEvent.
        setTimeout(m_resultTimeout);
    
        return(res);
    }


    throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.DataSourceNoDataset);


}

AgiDataRowFactory
getRowFactory()
{
	return(m_rowFactory);
}

//
// getSession
//
AgiSession
getSession()
{
    return(m_access);
}


//
// One shot timer
//
public synchronized void
handleTimerEvent(Object data, long time)
{
    AgoResultTimeoutException ex;

    // Only an open result times out; otherwise the handle is just dropped. With a timeout of 30,
    // the message parameter is "30" and the next getNextRows throws the saved exception.
    if(m_result != null)
    {
        close();    // clears our timeout
        ex = new AgoResultTimeoutException(null, AmbryRsrc.getIC(), AmbryRsrc.DataSourceResultTimeout,
                                           Integer.toString(m_resultTimeout),
                                           null);
        m_dataSet.getWebbase().logExceptionMsg(new Date(), ex,
                                               "A data source timeout occurred",
                                               m_access);
        saveException(ex);
    }

    m_resultTimer = null;
}

//
// initFetchResult
//
private void
initFetchResult()

    throws AmbryException
{
    // Uses the current terms and fetch-ahead count, so values recorded by startNewQuery take
    // effect here.
    m_result = m_dataSet.prepareQuery(m_access, m_queryTerms, m_orderByTerms,
                                      m_fetchAheadCount, m_distinct, m_maxClientRows);

    if(m_result == null)
        throw new AmbryException(null, AmbryRsrc.getIC(), AmbryRsrc.DownloadNoQuery, null, null);

    m_result.startQuery();
    // Each executed query is counted once in the session statistics.
    m_access.incStat(AgoSessionStats.SQL_QUERY);
    setTimeout(m_resultTimeout);
}

//
// prepareUpdateRequest
//
public AgiDataUpdateRequest
prepareUpdateRequest() throws AgoApiException
{
    // A null data set is not treated as read-only here.
    if(m_dataSet != null && m_dataSet.getReadOnly())
        throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.DataSourceReadonly);

    return(new AmbryUpdateRequest(this, m_access));
}

//
// reQuery
//
public void
reQuery()
    throws AgoApiException
{
    // Null terms keep the current query and order terms, and the current fetch-ahead count is
    // passed back unchanged.
    startNewQuery(null, null, m_fetchAheadCount);
}

//
// reQueryIfClosed
//
public void
reQueryIfClosed()
    throws AgoApiException
{
    // Only requery if our fetch result is closed
    if(m_result == null && m_dataSet != null)
    {
        // Unlike reQuery, this leaves an open result running.
        startNewQuery(null, null, m_fetchAheadCount);
    }
}

public boolean
readOnly()
{
    if(m_dataSet == null)
        return(false);

    return(m_dataSet.getReadOnly());
}

//
// saveException
//
void
saveException(AgoApiException ex)
{
    m_savedException = ex;
}


// 
// setDataRowFactory
//
public void
setDataRowFactory(AgiDataRowFactory rf)
{
	m_rowFactory = rf;
}

//
//  setTimeout
//
private synchronized void
setTimeout(int secs)
{
    // Without a timer manager nothing is armed. Any existing timer is recalled before a new one
    // replaces it, and a non-positive value leaves none; 30 seconds registers a 30000 ms timer.
    if(m_resultTM != null)
    {
        if(m_resultTimer != null)
        {
            m_resultTM.recallTimer(m_resultTimer);
            m_resultTimer = null;
        }
        if(secs > 0)
            m_resultTimer = m_resultTM.registerTimer(secs*1000, this, null);
    }
}

//
// startNewQuery
//
public void
startNewQuery(String query, String order, int aheadCount)
              throws AgoApiException
{
    // For aheadCount, -1 restores the constructor's count: with a base of 50, a call with 20 sets
    // 20, a later reQuery keeps 20, and -1 brings back 50.
    if(m_dataSet == null)
        throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(), AmbryRsrc.DataSourceNoDataset);
        
    // Clear our saved exception
    m_savedException = null;

    // For each term, null keeps the current value, an empty string clears it to null and any other
    // string replaces it; query "" with order null clears the filter but keeps the ordering.
    if(query != null || order != null)
    {
        // Update where terms
        if(query != null)
        {
            if(query.equals(""))
                m_queryTerms = null;
            else
                m_queryTerms = query;
        }

        if(order != null)
        {
            if(order.equals(""))
                m_orderByTerms = null;
            else
                m_orderByTerms = order;
        }
    }

    // Update fetch ahead
    if(aheadCount == -1)
        m_fetchAheadCount = m_baseFetchAheadCount;  // default
    else
        m_fetchAheadCount = aheadCount;

    // Close then prepare for new query.  The actual db query will be 
    // executed when client does a getNextRows();
    if(m_result != null)
    {
        m_result.close();
        m_result = null;
    }
}


} // End of class AmbryDataSource
