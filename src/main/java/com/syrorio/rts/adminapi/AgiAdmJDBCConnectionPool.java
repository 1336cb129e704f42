package com.syrorio.rts.adminapi;

/**
 * A JDBC connection pool of a server.
 */
public interface AgiAdmJDBCConnectionPool extends AgiAdmConnectionPool
{
}
