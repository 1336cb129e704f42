/*
 * Declares a connection set for one dbEnv that also serves as a JDBC DataSource. Callers take an
 * AgConnection or a plain Connection, either waiting or not, and hand it back through the matching
 * releaseConnection overload.
 */
package com.syrorio.srv.ambry;

import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;

import java.io.PrintStream;
import java.sql.Connection;

import javax.sql.DataSource;

public interface AgiConnectionSet extends DataSource
{
	void closeAll();

	void closeConnection(AgConnection conn);

	void dumpConnections(PrintStream out);

    AgConnection getConnection(boolean startMasterConn)
    	throws DBXFailedToConnect;

    int getConnectionCount();
    
    AgConnection getConnectionNoWait()
    	throws DBXFailedToConnect;

    /**
     * The only getter that declares InterruptedException, as it can wait for a connection.
     */
    AgConnection getConnectionWait()
    	throws DBXFailedToConnect, InterruptedException;

    dbEnv getDBEnv();
    
    AgConnection getFreeConnection();

	public Connection getJDBCConnection(boolean bWait)
	    throws DBXFailedToConnect;
    
    int getUnallocatedConnectionCount();

    void releaseConnection(AgConnection conn);

    void releaseConnection(Connection conn);
    
    void setDebug(boolean temp);

}
