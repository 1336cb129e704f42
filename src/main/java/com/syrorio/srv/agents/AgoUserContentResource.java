package com.syrorio.srv.agents;

import com.syrorio.srv.api.AgiUserContentResource;

/**
 * A user content resource that a database hands to agents.
 */
public abstract class AgoUserContentResource implements AgiUserContentResource
{
}
