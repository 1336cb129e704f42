/*
 * Declares the cluster environment container: keys for the active cluster and its cache manager,
 * load manager and dispatcher groups, with a name key and an ID key for each, plus debug dumps, an
 * emptiness check and shutdown.
 */
package com.syrorio.rts.adminapi;

/**
 * Cluster environment.
 *
 */
public interface AgiAdmLBClusterEnv extends AgiAdmLBContainer
{

	/**
	 * Environment IDs
	 */
	public static final String CLUSTER_ENV = "ClusterEnv";

	public static final String PROP_ACTIVE_CLUSTER = "ActiveCluster";

	public static final String PROP_ACTIVE_CACHE_MGR_GROUP = "CacheMgrGroup";

	public static final String PROP_ACTIVE_LOAD_MGR_GROUP = "LoadMgrGroup";

	public static final String PROP_ACTIVE_DISP_GROUP = "DispatcherGroup";

	/**
	 * The ID keys parallel the name keys above, one per active item, four in all.
	 */
	public static final String PROP_ACTIVE_CLUSTER_ID = "ClusterID";

	public static final String PROP_ACTIVE_CACHE_MGR_GROUP_ID = "CacheMgrGroupID";

	public static final String PROP_ACTIVE_LOAD_MGR_GROUP_ID = "LoadMgrGroupID";

	public static final String PROP_ACTIVE_DISPATCHER_GROUP_ID = "DispatcherGroupID";

	public void debugDump(AgiAdmLBElement object, boolean isAdd);

	public void debugDump(boolean objects);

	public boolean isEmpty();

	public void shutdown()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;
}
