package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.rtsutil.RtsUtilHelper;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	A <code>AgoAdmTableSubset</code> instance contains a subset of a table name list.
 *
 *	<p>The list is partially composed of hardwired table names and partially of table name patterns.
 */
public class AgoAdmTableSubset
{

	private Vector m_tableNames, m_patterns;
	private AgoRsrcMgr m_ic;

	/**
	 *	Constructor
	 *
	 *	@param tableNames <code>Vector</code> of table names
	 *	@param patterns <code>Vector</code> of table name patterns
	 */
	public AgoAdmTableSubset( Vector tableNames, Vector patterns )
	{
		// Null arguments are replaced by empty vectors, so the getters never return null. Because
		// of this, a null argument and an empty vector give equal subsets. Non-null vectors are
		// kept by reference, not copied.
		m_tableNames = (tableNames == null) ? new Vector() : tableNames;
		m_patterns = (patterns == null) ? new Vector() : patterns;
		m_ic = Resources.getIC();
	}

	/**
	 * Equality and hashCode both come from getUniqueName, so two subsets with the same listed
	 * names and patterns are equal.
	 */
	public boolean equals( Object obj )
	{
		boolean result = false;
		if ( ( obj != null ) && ( obj instanceof AgoAdmTableSubset ) ) 
		{
			AgoAdmTableSubset other = (AgoAdmTableSubset) obj;
			if ( getUniqueName().equals( other.getUniqueName() ) ) 
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 *	Returns table name patterns.
	 *
	 *	@return <code>Enumeration</code> of <code>String</code>
	 */
	public Enumeration getTableNamePatterns()
	{
		return m_patterns.elements();
	}

	/**
	 *	Returns table names.
	 *
	 *	@return <code>Enumeration</code> of <code>String</code>
	 */
	public Enumeration getTableNames()
	{
		return m_tableNames.elements();
	}
	
	String getUniqueName()
	{
		String result = null;
		result = getClass().getName() + ": ";
		result += RtsUtilHelper.vectorToStringList( m_tableNames );
		result += "; " + RtsUtilHelper.vectorToStringList( m_patterns );
		return result;
	}

	public int hashCode()
	{
		int result = 0;
		result = getUniqueName().hashCode();
		return result;
	}

	public String toString()
	{
		String result = null;
		result = getClass().getName() + "@" + Integer.toHexString( hashCode() ) + ": ";
		String params [] = new String[2];
		params[0] = RtsUtilHelper.vectorToStringList( m_tableNames );
		params[1] = RtsUtilHelper.vectorToStringList( m_patterns );
		result += m_ic.buildMessage( Resources.STR_TABLE_SUBSET_SUMMARY, params );
		return result;
	}
}
