package com.syrorio.srv.api;

/**
 * A table of a webbase database.
 */
public interface AgiTable
{
}
