package com.syrorio.shr.ejb2.sql.Sybase;

/**
 * The Sybase Adaptive Server handler that uses only the primary key in the SQL
 * <code>WHERE</code> clause. Both Sybase servers take the same SQL, so it is the SQL Anywhere one.
 */
public class AdaptiveServerPKOnlyHandler
  extends SQLAnywherePKOnlyHandler
{
}
