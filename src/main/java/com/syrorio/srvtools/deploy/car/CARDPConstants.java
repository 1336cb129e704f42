package com.syrorio.srvtools.deploy.car;

import com.syrorio.srvtools.deploy.DPConstants;

/**
 * Element names of the client jar's deployment plan.
 */
public interface CARDPConstants extends DPConstants {
}
