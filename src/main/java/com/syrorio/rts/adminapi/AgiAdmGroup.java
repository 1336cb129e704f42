package com.syrorio.rts.adminapi;

import java.security.acl.Group;

/**
 * A group of users; its children are user references.
 */
public interface AgiAdmGroup extends AgiAdmContainer, Group
{
}
