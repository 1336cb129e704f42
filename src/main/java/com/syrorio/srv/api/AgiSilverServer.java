/*
 * Declares a named server that can invalidate one resource or a batch of resource names with a
 * shared Serializable payload, report its cluster environment and membership, and shut down.
 */
package com.syrorio.srv.api;

import java.io.Serializable;

public abstract interface AgiSilverServer
{

	public abstract String getName();

	public abstract Object getServerClusterEnv();

	public abstract Object getServerOrbPlatform();

	public abstract void invalidateResource(String paramString, Serializable paramSerializable);

	public abstract void invalidateResources(String[] paramArrayOfString, Serializable paramSerializable);

	public abstract Object isServerInCluster(Object paramObject);

	public abstract void setResourcesInServerCluster(boolean paramBoolean);

	public abstract void shutdown();

}
