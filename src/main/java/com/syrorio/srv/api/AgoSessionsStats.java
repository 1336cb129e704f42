package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

/**
 * Aggregate descriptor. It repeats every statistic of AgoSessionStats, name for name and in the
 * same order, then adds four Session statistics that exist only here.
 */
public class AgoSessionsStats extends AgoStatisticsDescriptor
{
  /**
   * Assigned once, at the end of the static block.
   */
  private static final com.syrorio.srv.api.AgoSessionsStats g_statsDescriptor;

  /* static initializer for static final statistics */
  static
  {
    com.syrorio.srv.api.AgoSessionsStats desc;
    desc = new AgoSessionsStats("Sessions",
                                "Aggregate statistics for Sessions and client-connections");
    // Kind 2 matches CURRENT and kind 5 matches SIZE, as in AgoSessionStats.
    LIC_USED = desc.addStatistic("License.Used",
                                 "Current number of licenses in use",
                                 2);

    LIC_TOTAL = desc.addStatistic("License.Total",
                                  "Total number of license",
                                  5);
    // add client-related stats
    CLIENT_CONN = desc.addStatistic("Client.Connect",
                                    "Number of client connections that have been successfully established");
    // Connection outcomes are counted separately: closed by the client, closed because of load,
    // and never established.
    CLIENT_DISCONN = desc.addStatistic("Client.Disconnect",
                                       "Number of client connections that have been disconnected by the client");
    CLIENT_KILL = desc.addStatistic("Client.Kill",
                                    "Number of client connections that have been disconnected due to server load");
    CLIENT_DROP = desc.addStatistic("Client.Drops",
                                    "Number of client connections that could not be established due to server overload");
    CLIENT_LOGIN = desc.addStatistic("Client.Login",
                                     "Number of client logins");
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
    // SQL counters are all cumulative. The row-level statistics count statements issued, except
    // Sql.Row.Fetch, which counts rows fetched.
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
    // Servlet.Invoke counts calls to the service method.
    SERVLET_INVOKE = desc.addStatistic("Servlet.Invoke",
                                       "Number of servlet invocations (calls to \"service\" method)");

    // dynamic-page stats
    DPAGE_GET = desc.addStatistic("DPage.Get",
                                  "Number of dynamic page GETs");
    // Last of the entries shared with AgoSessionStats. The Session statistics follow.
    DPAGE_POST = desc.addStatistic("DPage.Post",
                                   "Number of dynamic page POSTs");

    // session stats
    SESS_CREATE = desc.addStatistic("Session.Create",
                                    "Number of sessions that have been established");
    // Session.Create and Session.Destroy are cumulative. Session.Idle and Session.Used are
    // registered as CURRENT (2), so they are present counts rather than totals.
    SESS_DESTROY = desc.addStatistic("Session.Destroy",
                                     "Number of sessions that have been destroyed");
    SESS_IDLE = desc.addStatistic("Session.Idle",
                                  "Current number of idle sessions",
                                  2);

    // Every blank final declared below must be assigned in this block exactly once, including each
    // new session statistic.
    SESS_USED = desc.addStatistic("Session.Used",
                                  "Current number of active sessions",
                                  2);

    // Stored only after all twenty-five statistics are registered.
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
 * The Statistic ID for "Session.Create", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of sessions that have been established"
 */
  public static final int SESS_CREATE;

/**
 * The Statistic ID for "Session.Destroy", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of sessions that have been destroyed"
 */
  public static final int SESS_DESTROY;

/**
 * The Statistic ID for "Session.Idle", a CURRENT statistic.
 * <p>The statistic description is "Current number of idle sessions"
 */
  public static final int SESS_IDLE;

/**
 * The Statistic ID for "Session.Used", a CURRENT statistic.
 * <p>The statistic description is "Current number of active sessions"
 */
  public static final int SESS_USED;

  /**
   * Private, so this static block is the only place an instance is made.
   */
  private AgoSessionsStats(String name, String desc)
  {
    super(name, desc);
  }

  /**
   * Returns the single aggregate descriptor built during class initialization.
   */
  public static AgoSessionsStats getDescriptor()
  {
    return g_statsDescriptor;
  }

}
