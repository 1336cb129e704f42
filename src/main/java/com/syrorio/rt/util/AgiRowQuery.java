package com.syrorio.rt.util;

/**
 * Marks a data object of a page that runs its own row queries.
 */
public interface AgiRowQuery
{
}
