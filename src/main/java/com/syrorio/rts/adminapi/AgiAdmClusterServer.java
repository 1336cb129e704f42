package com.syrorio.rts.adminapi;

/**
 * A server that is a member of a cluster.
 */
public interface AgiAdmClusterServer extends AgiAdmServer, AgiAdmLBElement
{
}
