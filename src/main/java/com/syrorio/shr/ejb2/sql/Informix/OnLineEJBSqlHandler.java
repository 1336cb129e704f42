package com.syrorio.shr.ejb2.sql.Informix;

import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.sql.AgoEJBSqlHandler;
import com.syrorio.shr.ejb2.sql.SqlHandlerBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public class OnLineEJBSqlHandler extends SqlHandlerBase
{

	public OnLineEJBSqlHandler()
	{
		m_identifierQuote = false;
	}

 	/**
	 * Called for each value being bound. Handle OnLine-specific things
	 */
	protected void bindValue(PreparedStatement stmt, int pos, Object value, int sqlType) throws SQLException
	{
		if (AgoEJBSqlHandler.m_debugSQL)
			dp(C_BIND_VARIABLE, pos, value);

		// Null is bound with setNull using the column's SQL type, so the Boolean and type handling
		// below never sees null.
		if (value == null)
		{
			stmt.setNull(pos, sqlType);
			return;
		}

		// Must bind Booleans as ints!
		if (value instanceof Boolean)
		{
		    if (((Boolean) value).booleanValue())
		        super.bindValueNoDebug(stmt, pos, new Integer(1), sqlType);
		    else
		        super.bindValueNoDebug(stmt, pos, new Integer(0), sqlType);
		    return;
		}

		// Every type except LONGVARBINARY takes the default branch. There, Strings go through
		// setString and everything else through setObject, skipping the base class conversions.
		switch (sqlType)
		{
			default:
                if (value instanceof String)
                {
                    stmt.setString(pos, (String)value );
                    return;
                }
				stmt.setObject(pos,value);
    			return;

			case Types.LONGVARBINARY:
   				super.bindValueNoDebug(stmt, pos, value, sqlType);
		}
	}

	/**
	 * Return a OnLine-specific string for the literal
	 */
	public String generateBooleanLiteral(boolean bval)
	{
		if (bval)
			return "1";
		else
			return "0";
	}


	/**
	 * Generate the substring function for OnLine
	 */
	public String generateSubstringFunction(String arg1, String arg2, String arg3)
	{
		// Uses the bracket substring form. For example, ("name", "2", "3") gives "name[2,3]". With
		// arg3 null, the end becomes LENGTH(arg1), giving "name[2,LENGTH(name)]", so arg1 appears
		// twice.
		StringBuffer sb = new StringBuffer(arg1);
		sb.append("[");
		sb.append(arg2);
		sb.append(",");
		if (arg3 != null)
			sb.append(arg3);
		else
		{
			sb.append("LENGTH(");
			sb.append(arg1);
			sb.append(")");
		}
		sb.append("]");
		return sb.toString();
	}


	/**
	 * Store the DataSource and the isolation level
	 */
	public void initialize(DataSource datasource, int info)
	{
		m_datasource = datasource;
		m_level = info;
	}


	/**
	 * After executing an insert, what is the stmt to select the new value of the auto-inc column?
	 */
	protected String selectAutoIncrementStmt(AgiEntityRowInfo rowInfo, int pos)
	{
		// For example, column ID in table ORDERS gives "SELECT MAX(ID) FROM ORDERS", with both
		// names passed through quoteName.
		AgoEditBuffer autoIncr = new AgoEditBuffer("SELECT ");
		autoIncr.append("MAX(");
		autoIncr.append(quoteName( rowInfo.getColumnName(pos) ) );
		autoIncr.append(")");
		autoIncr.append(" FROM ");
		autoIncr.append(quoteName( rowInfo.getTableName() ));
		return autoIncr.toString();
	}

}
