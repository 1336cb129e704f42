package com.syrorio.rts.adminapi;

/**
 * A Connector connection pool of a server.
 */
public interface AgiAdmConnectorConnectionPool extends AgiAdmConnectionPool
{
}
