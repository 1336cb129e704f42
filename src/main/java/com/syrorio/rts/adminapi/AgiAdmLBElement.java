package com.syrorio.rts.adminapi;

/**
 * An element of a cluster's load-balancing configuration.
 */
public interface AgiAdmLBElement extends AgiAdmElementBase, AgiAdmPropertyBag
{
}
