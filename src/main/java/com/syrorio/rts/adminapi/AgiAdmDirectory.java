package com.syrorio.rts.adminapi;

/**
 * A directory of the server's configuration tree or of a database.
 */
public interface AgiAdmDirectory extends AgiAdmContainer
{
}
