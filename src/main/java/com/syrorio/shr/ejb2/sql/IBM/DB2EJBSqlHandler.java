package com.syrorio.shr.ejb2.sql.IBM;

import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.sql.SqlHandlerBase;

public class DB2EJBSqlHandler extends SqlHandlerBase
{

	/**
	 * Return a DB2-specific string for the literal
	 */
	public String generateBooleanLiteral(boolean bval)
	{
		if (bval)
			return "'1'";

		return "'0'";
	}

	/**
	 * After executing an insert, what is the stmt to select the new value of the auto-inc column?
	 */
	protected String selectAutoIncrementStmt(AgiEntityRowInfo rowInfo, int pos)
	{
		// IDENTITY_VAL_LOCAL() reports the identity most recently assigned on the current
		// connection, so it only sees this insert's value if issued on that same connection.
		return "VALUES IDENTITY_VAL_LOCAL() ";
	}

}
