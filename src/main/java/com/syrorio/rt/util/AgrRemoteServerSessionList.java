/*
 * Keeps server sessions in a table keyed by URL. close() empties the table, closes every session
 * and drops the table, and finalize() calls close().
 */
package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AgrRemoteServerSessionList implements AgiRemoteServerSessionList
{
  private Hashtable m_sessions = new Hashtable(11);

  public AgrRemoteServerSessionList()
  {
  }

  public void addServerSession(String url, AgrServerSession session)
  {
    // Keys are lowercased on put, get and remove, so URL lookup ignores case.
    m_sessions.put(url.toLowerCase(), session);
  }

  public AgrServerSession getServerSession(String url)
  {
    return (AgrServerSession) m_sessions.get(url.toLowerCase());
  }

  public void removeServerSession(String url)
  {
    m_sessions.remove(url.toLowerCase());
  }

  public Enumeration getRemoteServerSessions()
  {
    return m_sessions.elements();
  }

  public void close()
  {
    if (m_sessions != null)
    {
      Iterator iterator = m_sessions.values().iterator();
      while (iterator.hasNext())
      {
        AgrServerSession session = (AgrServerSession) iterator.next();
        // Each entry is removed before it is closed, and a failing close is ignored so the
        // remaining sessions still get closed.
        iterator.remove();
        try
        {
          session.close();
        }
        catch (Exception e)
        {
        }
      }
      // After this, a second close, for example from finalize, finds null and does nothing.
      m_sessions = null;
    }
  }

  protected void finalize()
  {
    close();
  }
}

// END OF FILE //
