package com.syrorio.srv.api;

/**
 * A mail account that the server holds under a name.
 */
public interface AgiMailAccount
{
}
