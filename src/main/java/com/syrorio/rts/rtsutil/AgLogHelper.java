/*
 * Holds, for each of three log tables, an ordered list of display names paired with qualified
 * column names, and builds SQL text from it. A static block creates one helper per table and
 * stores it in a shared map keyed by table name. Callers fetch a helper with getLogHelper and then
 * ask it for column labels or for SELECT and DELETE statements. Instances are created only inside
 * this class.
 */
package com.syrorio.rts.rtsutil;

import java.util.Hashtable;
import java.util.Vector;

public class AgLogHelper
{
// PUBLIC VARIABLES

  public static String LOG_TABLE_HTTP = "AgLog";
  public static String LOG_TABLE_ERROR = "AgErrorLog";
  public static String LOG_TABLE_TRACE = "AgTraceLog";

// PRIVATE VARIABLES

  private String m_logTable;
  private Vector m_names;
  private Vector m_columnNames;
  private int    m_size;
  private Integer m_orderIndex;

  /**
   * Declared above the static block so the map already exists when that block runs, since Java
   * runs static initializers in textual order.
   */
  private static Hashtable g_logHash = new Hashtable();

// STATIC INITIALIZER

  static {
    AgLogHelper log = null;
    String logTable = null;

    // Each table is set up the same way: columns are added in display order, index 0 (the message
    // ID column) is chosen for sorting, and the helper is then registered under its table name.
    logTable = LOG_TABLE_HTTP;
    log = new AgLogHelper(logTable);
    log.addColumn("Message ID",     logTable + ".LMsgID");
    log.addColumn("Date",           logTable + ".LDate");
    log.addColumn("User",           logTable + ".LUser");
    log.addColumn("Time Zone",      logTable + ".LTimeZone");
    log.addColumn("Host",           logTable + ".LHost");
    log.addColumn("IP Address",     logTable + ".LIPAddress");
    log.addColumn("Request",        logTable + ".LRequest");
    log.addColumn("URL",            logTable + ".LURL");
    log.addColumn("Version",        logTable + ".LVersion");
    log.addColumn("Reply Status",   logTable + ".LReplyStatus");
    log.addColumn("Bytes",          logTable + ".LBytes");
    log.addColumn("Message",        logTable + ".LMsg");
    log.setOrderIndex(0);
    g_logHash.put(logTable, log);

    logTable = LOG_TABLE_ERROR;
    log = new AgLogHelper(logTable);
    log.addColumn("Message ID",     logTable + ".ELMsgID");
    log.addColumn("Date",           logTable + ".ELDate");
    log.addColumn("User",           logTable + ".ELUser");
    log.addColumn("Time Zone",      logTable + ".ELTimeZone");
    log.addColumn("Host",           logTable + ".ELHost");
    log.addColumn("IP Address",     logTable + ".ELIPAddress");
    log.addColumn("Request",        logTable + ".ELRequest");
    log.addColumn("URL",            logTable + ".ELURL");
    log.addColumn("Version",        logTable + ".ELVersion");
    log.addColumn("Message",        logTable + ".ELMsg");
    log.setOrderIndex(0);
    g_logHash.put(logTable, log);

    logTable = LOG_TABLE_TRACE;
    log = new AgLogHelper(logTable);
    log.addColumn("Message ID",     logTable + ".TLMsgID");
    log.addColumn("Message",        logTable + ".TLMessage");
    log.setOrderIndex(0);
    g_logHash.put(logTable, log);
  }

// CONSTRUCTOR

  private AgLogHelper(String logTable)
	{
    m_logTable = logTable;
    m_size = 0;
    m_names = new Vector();
    m_columnNames = new Vector();
    m_orderIndex = null;
  }

// PUBLIC METHODS

  void addColumn(String name, String columnName)
	{
    // Names and column names sit in two parallel vectors, so one index refers to the same column
    // in both, and m_size tracks their common length.
    m_names.add(name);
    m_columnNames.add(columnName);
    ++m_size;
  }

  public String getColumnName(int index)
	{
    // Indexes at or past the column count give null instead of an error.
    return (index < m_size) ? (String)m_columnNames.elementAt(index) : null;
  }

  public static AgLogHelper getLogHelper(String logTable)
  {
    // Unknown table names give null.
    return (AgLogHelper)g_logHash.get(logTable);
  }

  public String getName(int index)
	{
    return (index < m_size) ? (String)m_names.elementAt(index) : null;
  }

  public int getSize()
	{
    return m_size;
  }

  public String getSqlClearString()
	{
    return getSqlClearString(null);
  }

  public String getSqlClearString(String whereClause)
  {
    StringBuffer sb = new StringBuffer("DELETE FROM ");

		sb.append(m_logTable);
		// The clause is appended as given after one space, so it must carry its own WHERE keyword;
		// for example, WHERE x on the error table yields DELETE FROM AgErrorLog WHERE x.
		if (whereClause != null)
		{
      sb.append(" ");
      sb.append(whereClause);
    }
    return sb.toString();
  }

  public String getSqlQueryString()
	{
    return getSqlQueryString(null);
  }

  public String getSqlQueryString(String whereClause)
  {
    StringBuffer sb = new StringBuffer("SELECT ");

		// A comma goes before every column but the first, giving a plain comma-separated list.
		for (int ii = 0; ii < m_size; ++ii)
		{
			if (ii != 0)
			{
        sb.append(", ");
      }
      sb.append(m_columnNames.elementAt(ii));
    }

    sb.append(" FROM ");
    sb.append(m_logTable);

    if (whereClause != null)
		{
      sb.append(" ");
      sb.append(whereClause);
    }
		// The sort column is added only when an index was set and is in range; for the trace table
		// with no clause this yields SELECT AgTraceLog.TLMsgID, AgTraceLog.TLMessage FROM
		// AgTraceLog ORDER BY AgTraceLog.TLMsgID DESC.
		if ((m_orderIndex != null) && (m_orderIndex.intValue() < m_size))
		{
			sb.append(" ORDER BY ");
			sb.append(m_columnNames.elementAt(m_orderIndex.intValue()));
    }
    sb.append(" DESC");
    return sb.toString();
  }

  public String getTableName()
	{
    return m_logTable;
  }

// PRIVATE METHODS

  private void setOrderIndex(int ii)
	{
    m_orderIndex = new Integer(ii);
  }
}
