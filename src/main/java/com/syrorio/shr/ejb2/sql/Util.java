/*
 * Wraps the shared resource manager from EJB2SQLRsrc to fetch message text by id, or format it
 * with up to two arguments, and to throw that text as a RuntimeException or SQLException; the
 * one-argument forms pass null as the second argument.
 */
package com.syrorio.shr.ejb2.sql;

import com.syrorio.rt.util.AgoRsrcMgr;

import java.sql.SQLException;

public final class Util
{
	/**
	 * Read once when the class initializes, so every helper here uses the same manager that
	 * EJB2SQLRsrc.getIC hands out.
	 */
	public static AgoRsrcMgr m_IC = EJB2SQLRsrc.getIC();

	public static String buildMessage( int which, String arg1, String arg2) { return m_IC.buildMessage(which, arg1, arg2); }

	public static String getString(int which) { return m_IC.getString( which); }

	/**
	 * Each throw helper is declared void but never returns normally.
	 */
	public static void throwRuntimeException( int which) { throw new RuntimeException( m_IC.getString( which)); }

	public static void throwRuntimeException( int which, String arg1) { throwRuntimeException( which, arg1, null); }

	public static void throwRuntimeException( int which, String arg1, String arg2) { throw new RuntimeException( m_IC.buildMessage( which, arg1, arg2)); }

	public static void throwSQLException( int which) throws SQLException { throw new SQLException( m_IC.getString( which)); }

	/**
	 *  Throw a SQLException with the given message and one argument
	 */
	public static void throwSQLException( int which, String arg1) throws SQLException { throwSQLException( which, arg1, null); }

	/**
	 *  Throw a SQLException with the given message and two arguments
	 */
	public static void throwSQLException( int which, String arg1, String arg2) throws SQLException { throw new SQLException( m_IC.buildMessage( which, arg1, arg2)); }
}
