package com.syrorio.rts.adminapi;

import java.net.URL;

/**
 * This interface aggregates statistical data obtained from Admin Server 
 * ( the obtained data specify current state of a server )
 */
public interface AgiAdmStatistics {
	/**
	 * Returns number of requests that have been processed by a remote server. 
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return long (number of hits)
	 */
	public long getHitCount();

	/**
	 * Returns amount of RAM [ bytes ] available to a remote server
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return long ( amount of free memory )
	 */
	public long getFreeMemory();

	/**
	 * Returns amount of RAM [ bytes ] available to a remote Java VM
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return long
	 */
	public long getTotalMemory();

	/**
	 * Returns number of thread that are currently 'waiting for connection'
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return int
	 */
	public int getFreeThreadCount();

	/**
	 * Returns total number of threads available to a remote server.
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return int
	 */
	public int getTotalThreadCount();

	/**
	 * Returns average time it took server to process requests submitted to it during its lifetime.
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return long
	 */
	public long getMeanRequestTime();

	/**
	 * Returns maximal time it took server to process requests submitted to it during its lifetime.
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return long
	 */
	public long getMaxRequestTime();
	
	/**
	 * Returns URL on which the longest request was processed.
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return URL
	 */
	public URL getMaxRequestURL();

	/**
	 * Returns shortest time it took server to process requests submitted to it during its lifetime.
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return long
	 */
	public long getMinRequestTime();

	/**
	 * Returns URL on which the shortest request was processed.
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return URL
	 */
	public URL getMinRequestURL();

	/**
	 * Returns time at which a server was started [ in millis ]
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return long
	 */
	public long getStartTime();

	/**
	 * Returns number of bytes sent by a server to its clients
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return long
	 */
	public long getEmittedBytes();

	/**
	 * Returns (number of requests processed/time elapsed) [ms]
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return int (number of requests per second)
	 */
	public int getServerLoad();

	/**
	 * Returns the number of GC cycles which have been performed
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return int
	 */
	public int getGcCount();

	/**
	 * Returns the number of threads which are currently 'waiting for connection'
	 * For each invocation of this method a new version of server's statistics is obtained from it.
	 * @return int
	 */
	public int getIdleThreadCount();
}
