package com.syrorio.srv.cluster;

import javax.naming.Context;

/**
 * The server's membership of a cluster: the naming context shared by the cluster's members,
 * or none while the server runs alone.
 */
public final class AgClusterMgr
{
    private static Context s_clusterCtx;

    private AgClusterMgr()
    {
    }

    /** The cluster's shared naming context, or null when the server is not in a cluster. */
    public static Context getClusterNameContext()
    {
        return s_clusterCtx;
    }

    public static void setClusterNameContext(Context ctx)
    {
        s_clusterCtx = ctx;
    }
}
