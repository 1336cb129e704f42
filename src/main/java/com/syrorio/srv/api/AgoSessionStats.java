package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

/**
 * Descriptor for session and client-connection statistics. AgoSessionsStats registers the same
 * names into its own separate descriptor, so the ID fields of the two classes are distinct fields.
 */
public class AgoSessionStats extends AgoStatisticsDescriptor
{
  /**
   * Assigned once, after every statistic below has been added.
   */
  private static final com.syrorio.srv.api.AgoSessionStats g_statsDescriptor;

  /* static initializer for static final statistics */
  static
  {
    com.syrorio.srv.api.AgoSessionStats desc;
    desc = new AgoSessionStats("Session",
                               "Session and client-connection statistics");
    // License.Used is registered as CURRENT (2), a value that can go down as well as up.
    LIC_USED = desc.addStatistic("License.Used",
                                 "Current number of licenses in use",
                                 2);

    // Kind 5 matches SIZE in the field docs. In these classes it is used only for capacity totals
    // such as this one, Thread.Total and Database.Total.
    LIC_TOTAL = desc.addStatistic("License.Total",
                                  "Total number of license",
                                  5);
    // add client-related stats
    CLIENT_CONN = desc.addStatistic("Client.Connect",
                                    "Number of client connections that have been successfully established");
    // Disconnect, Kill and Drops are separate counters. Disconnect counts connections closed by
    // the client, Kill counts connections closed because of server load, and Drops counts
    // connections that were never established.
    CLIENT_DISCONN = desc.addStatistic("Client.Disconnect",
                                       "Number of client connections that have been disconnected by the client");
    CLIENT_KILL = desc.addStatistic("Client.Kill",
                                    "Number of client connections that have been disconnected due to server load");
    CLIENT_DROP = desc.addStatistic("Client.Drops",
                                    "Number of client connections that could not be established due to server overload");
    CLIENT_LOGIN = desc.addStatistic("Client.Login",
                                     "Number of client logins");
    // Denied logins are counted apart from Client.Login.
    CLIENT_LOGIN_DENIED = desc.addStatistic("Client.LoginDenied",
                                            "Number of client logins denied (authorization failures)");
    CLIENT_LOGOUT = desc.addStatistic("Client.Logout",
                                      "Number of client logouts");
    CLIENT_REQUEST = desc.addStatistic("Client.Request",
                                       "Number of HTTP requests received");
    CLIENT_REPLY = desc.addStatistic("Client.Reply",
                                     "Number of HTTP replies returned");
    // add sql-related stats
    SQL_QUERY = desc.addStatistic("Sql.Query",
                                  "Number of SQL query transactions issued by SilverStream datasets");
    // All SQL statistics are cumulative counters, registered in the same order as in
    // AgoSessionsStats.
    SQL_MODIFY = desc.addStatistic("Sql.Modify",
                                   "Number of SQL modify transactions issued by SilverStream datasets");
    SQL_ROW_FETCH = desc.addStatistic("Sql.Row.Fetch",
                                      "Number of SQL rows fetched from SilverStream datasets");
    SQL_ROW_INSERT = desc.addStatistic("Sql.Row.Insert",
                                       "Number of SQL Insert statements issued by SilverStream datasets");
    SQL_ROW_DELETE = desc.addStatistic("Sql.Row.Delete",
                                       "Number of SQL Delete statements issued by SilverStream datasets");
    SQL_ROW_UPDATE = desc.addStatistic("Sql.Row.Update",
                                       "Number of SQL Update statements issued by SilverStream datasets");
    SQL_ROW_PUBLISH = desc.addStatistic("Sql.Row.Publish",
                                        "Number of SQL Make-Primary statements issued by SilverStream datasets");

    // add bizobj-related stats
    BO_INVOKE = desc.addStatistic("BusObj.Invoke",
                                  "Number of business object invocations");
    // Servlet.Invoke counts calls to the servlet's service method.
    SERVLET_INVOKE = desc.addStatistic("Servlet.Invoke",
                                       "Number of servlet invocations (calls to \"service\" method)");

    // dynamic-page stats
    DPAGE_GET = desc.addStatistic("DPage.Get",
                                  "Number of dynamic page GETs");
    // GETs and POSTs of dynamic pages are counted separately.
    DPAGE_POST = desc.addStatistic("DPage.Post",
                                   "Number of dynamic page POSTs");
    // Stored last, after all twenty-one statistics are registered.
    g_statsDescriptor = desc;
  }

/**
 * The Statistic ID for "License.Used", a CURRENT statistic.
 * <p>The statistic description is "Current number of licenses in use"
 */
  public static final int LIC_USED;

/**
 * The Statistic ID for "License.Total", a SIZE statistic.
 * <p>The statistic description is "Total number of license"
 */
  public static final int LIC_TOTAL;

/**
 * The Statistic ID for "Client.Connect", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of client connections that have been successfully established"
 */
  public static final int CLIENT_CONN;

/**
 * The Statistic ID for "Client.Disconnect", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of client connections that have been disconnected by the client"
 */
  public static final int CLIENT_DISCONN;

/**
 * The Statistic ID for "Client.Kill", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of client connections that have been disconnected due to server load"
 */
  public static final int CLIENT_KILL;

/**
 * The Statistic ID for "Client.Drops", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of client connections that could not be established due to server overload"
 */
  public static final int CLIENT_DROP;

/**
 * The Statistic ID for "Client.Login", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of client logins"
 */
  public static final int CLIENT_LOGIN;

/**
 * The Statistic ID for "Client.LoginDenied", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of client logins denied (authorization failures)"
 */
  public static final int CLIENT_LOGIN_DENIED;

/**
 * The Statistic ID for "Client.Logout", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of client logouts"
 */
  public static final int CLIENT_LOGOUT;

/**
 * The Statistic ID for "Client.Request", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of HTTP requests received"
 */
  public static final int CLIENT_REQUEST;

/**
 * The Statistic ID for "Client.Reply", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of HTTP replies returned"
 */
  public static final int CLIENT_REPLY;

/**
 * The Statistic ID for "Sql.Query", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of SQL query transactions issued by SilverStream datasets"
 */
  public static final int SQL_QUERY;

/**
 * The Statistic ID for "Sql.Modify", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of SQL modify transactions issued by SilverStream datasets"
 */
  public static final int SQL_MODIFY;

/**
 * The Statistic ID for "Sql.Row.Fetch", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of SQL rows fetched from SilverStream datasets"
 */
  public static final int SQL_ROW_FETCH;

/**
 * The Statistic ID for "Sql.Row.Insert", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of SQL Insert statements issued by SilverStream datasets"
 */
  public static final int SQL_ROW_INSERT;

/**
 * The Statistic ID for "Sql.Row.Delete", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of SQL Delete statements issued by SilverStream datasets"
 */
  public static final int SQL_ROW_DELETE;

/**
 * The Statistic ID for "Sql.Row.Update", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of SQL Update statements issued by SilverStream datasets"
 */
  public static final int SQL_ROW_UPDATE;

/**
 * The Statistic ID for "Sql.Row.Publish", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of SQL Make-Primary statements issued by SilverStream datasets"
 */
  public static final int SQL_ROW_PUBLISH;

/**
 * The Statistic ID for "BusObj.Invoke", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of business object invocations"
 */
  public static final int BO_INVOKE;

/**
 * The Statistic ID for "Servlet.Invoke", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of servlet invocations (calls to \"service\" method)"
 */
  public static final int SERVLET_INVOKE;

/**
 * The Statistic ID for "DPage.Get", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of dynamic page GETs"
 */
  public static final int DPAGE_GET;

/**
 * The Statistic ID for "DPage.Post", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of dynamic page POSTs"
 */
  public static final int DPAGE_POST;

  /**
   * Private, so the static block creates the only instance.
   */
  private AgoSessionStats(String name, String desc)
  {
    super(name, desc);
  }

  /**
   * Returns the shared descriptor. The first call triggers class initialization.
   */
  public static AgoSessionStats getDescriptor()
  {
    return g_statsDescriptor;
  }

}
