/*
 * Maps error conditions to integer message ids and keeps one shared resource manager that turns an
 * id into message text; getString looks the id up through getIC, which builds the manager on first
 * use.
 */
package com.syrorio.shr.ejb2.sql;

import com.syrorio.rt.util.AgoRsrcMgr;

public class EJB2SQLRsrc
{
	/**
	 * Leading-zero literals are octal in Java and equal 0 through 7 here; 08 would not compile, so
	 * ids from 8 on are written without the zero.
	 */
	public static final int ERR_UNKNOWN_TYPE                = 00;
	public static final int ERR_ISOLATION_LEVEL_NOT_SUPPORT = 01;     // $0: isolation level value
	public static final int ERR_INVALID_COLUMN_NAME         = 02;     // $0: columnName, $1: tableName
	public static final int ERR_INVALID_ROW_DATA            = 03;
	public static final int ERR_INVALID_SQL_TYPE            = 04;
	public static final int ERR_INVALID_SEQUENCE_NAME       = 05;
	public static final int ERR_MISSING_SQL                 = 06;      // $0: sql type
	public static final int ERR_NO_SUPPORT                  = 07;      // $0: class, $1: method
	public static final int ERR_ROWINFO_FIRST               = 8;
	public static final int ERR_MISSING_COLUMN 				= 9;
	public static final int ERR_UPDATE_AUTOINCREMENT 		= 10;

	private static AgoRsrcMgr m_IC;

	public static synchronized AgoRsrcMgr getIC()
	{
		// Because getIC is synchronized, concurrent first calls still build only one manager.
		if ( m_IC == null )
		{
			m_IC = new AgoRsrcMgr( "com/syrorio/shr/ejb2/sql/", "EJB2SQLRsrc%1.123");
		}
		return m_IC;
	}

	public static String getString( int which)
	{
		return getIC().getString( which);
	}
}
