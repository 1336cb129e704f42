package com.syrorio.srvtools.deploy.war;

import com.syrorio.srvtools.deploy.DPConstants;

/**
 * Element names of the WAR's deployment plan.
 */
public interface WARDPConstants extends DPConstants {
}
