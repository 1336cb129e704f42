package com.syrorio.srv.dbutil;

/**
 * Base of the helpers that keep one server object in a row of a system table.
 */
public abstract class TableHelper
{
}
