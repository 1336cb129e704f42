package com.syrorio.srv.dbutil;

import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.srv.ambry.AmbryAccessChecker;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;

/**
 * The access rights of a resource: for each access type (0 read, 1 write, 2 protect, 3 select,
 * 4 execute) the expression text, its compiled form and the AgAccessRights row (access ID) that
 * stores it. A type with no access ID is unrestricted.
 */
public class ResourceAccessRights
{
	public static final int TYPES = 5;

	int[]    m_accessID = new int[TYPES];
	String[] m_expr = new String[TYPES];
	byte[][] m_exprBytes = new byte[TYPES][];

	public ResourceAccessRights() {}

	public int getAccessID(int type) { return m_accessID[type]; }
	public String getExpression(int type) { return m_expr[type]; }
	public byte[] getExpressionByteArray(int type) { return m_exprBytes[type]; }

	/** True when no type of the mask (bit i for type i) has a stored expression. */
	public boolean noAccessID(int mask)
	{
		for (int i = 0; i < TYPES; i++)
			if ((mask & (1 << i)) != 0 && m_accessID[i] > 0)
				return false;
		return true;
	}

	/**
	 * Sets the expression of a type. Without compiled data the text is compiled here; an empty
	 * or null text clears the type.
	 */
	public void setExpression(String expression, byte[] exprBytes, AmbryAccessChecker ac, int type)
		throws Exception
	{
		m_expr[type] = expression;
		if (exprBytes == null && expression != null && expression.length() > 0)
			exprBytes = ExpressionParser.fromString(expression, null, 64, null).toByteArray();
		m_exprBytes[type] = exprBytes;
	}

	/** Copies these rights into to. */
	public void copy(ResourceAccessRights to)
	{
		if (to == null)
			return;
		for (int i = 0; i < TYPES; i++) {
			to.m_accessID[i] = m_accessID[i];
			to.m_expr[i] = m_expr[i];
			to.m_exprBytes[i] = m_exprBytes[i];
		}
	}

	/** Deletes the AgAccessRights row of an access ID. */
	public static boolean deleteResourceSecurity(AgConnection dbConn, int accessID) throws SQLException
	{
		return ResourceHelper.update(dbConn, "DELETE FROM AgAccessRights WHERE AccessID=?", accessID) > 0;
	}
}
