package com.syrorio.srv.ambry;

import com.syrorio.srv.sql.AgConnection;

/**
 * A connection that the requests of one session share, with the number of them holding it.
 */
class AmbrySharedConnection
{
	Object       session;
	AgConnection connection;
	int          refCount;

	AmbrySharedConnection(Object session, AgConnection connection)
	{
		this.session = session;
		this.connection = connection;
	}
}
