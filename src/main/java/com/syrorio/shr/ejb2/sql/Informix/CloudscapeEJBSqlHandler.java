/*
 * Adapts the shared SQL handler to Cloudscape. bindValue binds nulls as typed SQL nulls, binds
 * Strings directly for character columns, and converts plain java.util.Date values to the java.sql
 * class matching the column before handing them to the base binder's NoDebug variant. The class
 * also supplies a SQRT expression that casts its argument to FLOAT, and a query for a column's
 * last auto-increment value.
 */
package com.syrorio.shr.ejb2.sql.Informix;

import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.sql.AgoEJBSqlHandler;
import com.syrorio.shr.ejb2.sql.SqlHandlerBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class CloudscapeEJBSqlHandler extends SqlHandlerBase
{

	/**
	 * Called for each value being bound. Handle Cloudscape-specific things
	 */
	protected void bindValue(PreparedStatement stmt, int pos, Object value, int sqlType) throws SQLException
	{
		// When SQL debugging is on, the position and value are printed before any conversion.
		if (AgoEJBSqlHandler.m_debugSQL)
			dp(C_BIND_VARIABLE, pos, value);

		if (value == null)
		{
			// setNull needs the column's SQL type, so a null is bound as a typed null and no
			// conversion is tried.
			stmt.setNull(pos, sqlType);
			return;
		}

        switch (sqlType)
        {
			case Types.CHAR:
			case Types.VARCHAR:
				// Non-String values for character columns fall through to the base binder
				// unchanged.
				if (value instanceof String)
				{
					if (AgoEJBSqlHandler.m_debugSQL)
						dp(C_BIND_VARIABLE, pos, value);

					stmt.setString(pos, (String)value);
					return;
				}
				super.bindValueNoDebug(stmt, pos, value, sqlType);
				return;


			case Types.DATE:
				// A java.util.Date that is not already a java.sql.Date is rebuilt from its
				// millisecond value, so a Date at time t becomes new java.sql.Date(t). A
				// java.sql.Date passes through as is, and the TIME and TIMESTAMP cases follow the
				// same rule.
				if ((!(value instanceof java.sql.Date)) && (value instanceof java.util.Date))
				{
				    java.util.Date myDate = (java.util.Date)value;
					value = new java.sql.Date(myDate.getTime());
				}
				super.bindValueNoDebug(stmt, pos, value, sqlType);
				return;


			case Types.TIME:
				if ((!(value instanceof java.sql.Time)) && (value instanceof java.util.Date))
				{
				    java.util.Date myDate = (java.util.Date)value;
					value = new java.sql.Time(myDate.getTime());
				}
				super.bindValueNoDebug(stmt, pos, value, sqlType);
				return;


			case Types.TIMESTAMP:
				if ((!(value instanceof java.sql.Timestamp)) && (value instanceof java.util.Date))
				{
				    java.util.Date myDate = (java.util.Date)value;
					value = new java.sql.Timestamp(myDate.getTime());
				}
				super.bindValueNoDebug(stmt, pos, value, sqlType);
				return;
			default:
    			super.bindValueNoDebug(stmt, pos, value, sqlType);
    			return;
		}
	}

	/**
	 * Generate square root function for cloudscape
	 */
	public String generateSqrtFunction(String arg)
	{
		// For example, arg "x" yields "SQRT( CAST( x AS FLOAT ) ) ".
		return (new StringBuffer("SQRT( CAST( ")).append(arg).append(" AS FLOAT ) ) ").toString();
	}



	/**
	 * After executing an insert, what is the stmt to select the new value of the auto-inc column?
	 */
	protected String selectAutoIncrementStmt(AgiEntityRowInfo rowInfo, int pos)
	{
		// The schema is fixed as APP, and the table and column names are placed in single quotes.
		// For table ORDERS and column ID this gives: VALUES
		// ConnectionInfo.lastAutoincrementValue('APP',  'ORDERS',  'ID').
		AgoEditBuffer autoIncr = new AgoEditBuffer("VALUES ConnectionInfo.lastAutoincrementValue('APP'");
		autoIncr.append(", ");
		autoIncr.append(" '");
		autoIncr.append(rowInfo.getTableName());
		autoIncr.append("'");
		autoIncr.append(", ");
		String columnName = rowInfo.getColumnName(pos);
		autoIncr.append(" '");
		autoIncr.append(columnName);
		autoIncr.append("'");
		autoIncr.append(")");
		return autoIncr.toString();
	}

}
