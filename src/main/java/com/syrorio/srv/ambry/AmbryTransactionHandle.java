package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiTransactionHandle;
import com.syrorio.srv.busobj.TableListenerSet;
import com.syrorio.srv.sql.AgConnection;

///////////////////////////////////////////////////////////////////////////////
//
// AmbryTransactionHandle
//

public class AmbryTransactionHandle implements AgiTransactionHandle
{
    //
    // Member variables
    //
    private AgConnection m_dbConn;
    private TableListenerSet m_tls;
    private AmbryFTIndexRequest m_ftRequest;
    //
    // Constructor
    //

   /**
    * Constructor - create the transaction handle.
    *
    * @param    dbConn      DB connection
    * @param    tls         Table eventing listener set
    * @param    ftRequest   Full Text index request
    */
    public AmbryTransactionHandle (
      AgConnection          dbConn,
      TableListenerSet      tls,
      AmbryFTIndexRequest   ftRequest)
    {
	// Arguments are stored as given, with no null checks, and never replaced. Each getter returns
	// the same object for the life of the handle.
	m_dbConn    = dbConn;
	m_tls       = tls;
	m_ftRequest = ftRequest;
    }


    //
    // Public methods
    //

    /**
     * Returns the DB connection
     *
     * @return    AgConnection   DB connection
     */
    public AgConnection getDBConnection()
    {
	// The handle only carries the connection. Nothing here opens or closes it.
	return m_dbConn;
    }

    /**
     * Returns the full text index request
     *
     * @return    AmbryFTIndexRequest	Full text index request
     */
    public AmbryFTIndexRequest getFTIndexRequest()
    {
	return m_ftRequest;
    }

    /**
     * Returns the Eventing table listener set
     *
     * @return    TableListenerSet	Eventing table listener set
     * @see    com.syrorio.srv.busobj.TableListenerSet
     */
    public TableListenerSet getTableListenerSet()
    {
	return m_tls;
    }
} // end class AmbryTransactionHandle
