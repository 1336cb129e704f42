package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatistics;

import java.net.URL;

/**
 * This interface defines the methods which an AgoHttpdStatistics object
 * object taking advantage of the server statistics.
 */

public abstract interface AgiHttpdStatistics
extends AgiStatistics
{
    /**
    * Returns a count of the number of emitted bytes from this server
    * over all requests.
    */
    public long getEmittedBytes();

    /**
    * Returns the total number of free threads which are currently
    * available in connection handling threadgroups.
    */
    public int getFreeThreadCount();

    /**
    * Returns the total number of hits which this server has been requested
    * to serve.
    */
    public long getHitCount();

    /**
    * Returns the total number of idle threads which are currently
    * available in connection handling threadgroups.
    */
    public int getIdleThreadCount();

    /**
    * Returns the maximum time in milliseconds which it has taken this
    * server to fulfill a request.
    */
    public long getMaxRequestTime();

    /**
    * Returns the URL of the request which has been fulfilled the slowest.
    */
    public URL getMaxRequestURL();

    /**
    * Returns the mean time in milliseconds which it has taken the server
    * to fulfill request.
    */
    public long getMeanRequestTime();

    /**
    * Returns the minimum time in milliseconds which it has taken this
    * server to fulfill a request.
    */
    public long getMinRequestTime();

    /**
    * Returns the URL of the request which has been fulfilled the fastest.
    */
    public URL getMinRequestURL();

    /**
    * Returns the load/stress of this server as a integer where 0 means no
    * load at all on the server, and 100 means that the server is very
    * heavily loaded.
    */
    public int getServerLoad();

    /**
    * Returns the time at which this server was started.
    */
    public long getStartTime();

    /**
    * Returns the total number of threads which make up this server
    * (fre + busy + idle).
    */
    public int getTotalThreadCount();
}
