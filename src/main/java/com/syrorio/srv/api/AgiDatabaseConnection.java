/*
 * Declares a named source of JDBC connections that callers obtain and then hand back through
 * releaseConnection.
 */
package com.syrorio.srv.api;

import java.sql.Connection;

public interface AgiDatabaseConnection
{
    String getName();
    Connection getConnection(boolean rwFlag);
    void releaseConnection(Connection conn);
    int getConnectionCount();
    int getUnallocatedConnectionCount();
}
