package com.syrorio.shr.ejb2.sql.Sybase;

/**
 * The Sybase Adaptive Server handler that compares every comparable column value in the
 * <code>WHERE</code> clause. Both Sybase servers take the same SQL, so it is the SQL Anywhere one.
 */
public class AdaptiveServerAllValuesHandler
  extends SQLAnywhereAllValuesHandler
{
}
