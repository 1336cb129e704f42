package com.syrorio.srv.api;

import com.syrorio.srv.busobj.AgiBusinessObjectEventProducer;

import java.util.Enumeration;

/**
 * This interface defines the basic behavior of all XPS cluster implementation classes
 * which are used to implement server farm clusters.
 */
public abstract interface AgiCluster
extends AgiBusinessObjectEventProducer
{
	/**
	 *  This method is called to notify the cluster that a server in the
	 *  cluster has started.
	 *
	 *  @param hostname	The name of the host on which the server which just
	 *  started was started.
	 */
	public void clusterServerStarted(String hostname);

	/**
	 *  This method is called to notify the cluster that a server in the
	 *  cluster has stopped.
	 *
	 *  @param hostname	The name of the host on which the stopped server
	 *  was started.
	 */
	public void clusterServerStoped(String hostname);

	/**
	 *  This method returns an enumeration of server host names which make up
	 *  this cluster.
	 *
	 *  @return 	An enumeration over the list of servers which makes up this
	 *  cluster.
	 */
    public Enumeration getServerNames();
}
