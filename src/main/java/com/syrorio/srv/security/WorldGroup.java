package com.syrorio.srv.security;

import java.security.Principal;

/**
 * The group that every principal belongs to.
 */
public class WorldGroup extends AgGroup
{
    public static final String NAME = "World";

    public WorldGroup()
    {
        super(NAME);
    }

    public boolean isMember(Principal principal)
    {
        return true;
    }
}
