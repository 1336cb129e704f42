package com.syrorio.rts.adminapi;

/**
 * A reference from a group to one of its member users.
 */
public interface AgiAdmUserReference extends AgiAdmElement
{
}
