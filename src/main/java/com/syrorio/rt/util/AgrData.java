/*
 * Runs a query by passing its data-source spec to a server session, then loads the returned
 * download URL into the table data store, creating that store on the first call and reinitialising
 * it on later calls.
 */
package com.syrorio.rt.util;

import com.syrorio.rt.event.AgoRowSetSupport;

import java.io.Serializable;

/**
 * This converts a binary url DataStore interface
 */
public class AgrData extends AgoData
{
  private AgrServerSession m_session;

  public AgrData()
  {
    // Field initializers run before the constructor body, so m_rcsupport is already built here.
    setRowSetSupport(m_rcsupport);
  }

  private AgoRowSetSupport m_rcsupport = new AgoRowSetSupport(this);

  public void init(AgrServerSession session)
  {
    m_session = session;
    setUseExpressions(false);
    // The current time in milliseconds is used as both the first and the third init argument.
    String name = java.lang.Long.toString(System.currentTimeMillis());
    super.init(name, null, name);
  }

  public Serializable invokeQuery(Serializable param) throws Exception
  {
    String busObjSpec = this.getDataSource();
    Serializable result = m_session.invokeBusinessObject(busObjSpec, param, true);
    // A result that is not an array is returned as it is, unless it is an exception, which is
    // thrown.
    if (result == null || !(result instanceof Object[]))
    {
      if (result instanceof Exception)
      {
        throw (Exception) result;
      }
      return result;
    }
    // An array result holds the download URL at index 0 and the real result or exception at index
    // 1.
    Object[] o = (Object[]) result;
    String downloadURL = (String) o[0];
    result = (Serializable) o[1];
    if (result instanceof Exception)
    {
      throw (Exception) result;
    }
    try
    {
      setInvokedQuery();
      TableDataStore tds = this.getTableDataStore();
      if (tds == null)
      {
        TableDataStore.initHierarchy(this, downloadURL);
      }
      else
      {
        tds.reInit(downloadURL);
      }
    }
    catch (AgoException e)
    {
      throw new AgoUnrecoverableSystemException(e, null);
    }
    return result;
  }
}

// END OF FILE //
