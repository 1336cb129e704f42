package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.rtsutil.RtsUtilHelper;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	An instance of this class is returned by method 
 *	{@link AgiAdmDatabase#updateTableNames(boolean) updateTableNames}. It
 *	contains information about differencies between two versions of a table
 *	name list.
 */
public class AgoAdmTableListChanges
{

	/**
	 * Any of these vectors may be null, which means an empty list. They are kept by reference, not
	 * copied, so later changes made by the caller show through here.
	 */
	private Vector m_invalidTableNames, m_unresolvedPatterns, m_deletionsNames, m_additionsNames, m_deletionsPatterns, m_additionsPatterns;
	private AgoRsrcMgr m_ic;
	
	/**
	 * The deletion lists come before the addition lists, names before patterns within each. This
	 * is not the field order used in getUniqueName, so callers must follow this parameter order.
	 */
	public AgoAdmTableListChanges( Vector invalidTableNames, Vector unresolvedPatterns, Vector deletionsNames, Vector deletionsPatterns, Vector additionsNames, Vector additionsPatterns )
	{
		m_invalidTableNames = invalidTableNames;
		m_unresolvedPatterns = unresolvedPatterns;
		m_deletionsNames = deletionsNames;
		m_additionsNames = additionsNames;
		m_deletionsPatterns = deletionsPatterns;
		m_additionsPatterns = additionsPatterns;
		// The resource manager is fetched once here and used only by toString.
		m_ic = Resources.getIC();
	}

	/**
	 * Two instances are equal when the text built from all six lists matches. hashCode uses the
	 * same text, so the two stay consistent.
	 */
	public boolean equals( Object obj )
	{
		boolean result = false;
		if ( ( obj != null ) && ( obj instanceof AgoAdmTableListChanges ) ) 
		{
			AgoAdmTableListChanges other = (AgoAdmTableListChanges) obj;
			if ( getUniqueName().equals( other.getUniqueName() ) ) 
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 *	Returns all the names of the tables which are valid already but got
	 *	invalid after {@link AgiAdmDatabase#updateTableNames(boolean)
	 *	updateTableNames()} was called.
	 *
	 *	@return	an <tt>Enumeration</tt> object or a <tt>null</tt> reference
	 *			both of which denote the empty list
	 */
	public Enumeration getInvalidTableNames()
	{
		// Every getter returns null rather than an empty enumeration when its list is null, so
		// callers must check for null first. A returned enumeration walks the live vector.
		Enumeration result = null;
		if ( m_invalidTableNames != null ) 
		{
			result = m_invalidTableNames.elements();
		}
		return result;
	}

	/**
	 *	Returns the patterns added to the 
	 *	{@link AgoAdmDatabase#getTableNamePatterns() table name pattern list}
	 *	by the {@link AgiAdmDatabase#updateTableNames(boolean)
	 *	updateTableNames()} method since the previous call to <tt>updateTableNames()</tt>.
	 *
	 *	@return	an <tt>Enumeration</tt> object or a <tt>null</tt> reference
	 *			both of which denote the empty list
	 *
	 *	@see	#getPatternsDeletions
	 */
	public Enumeration getPatternsAdditions()
	{
		Enumeration result = null;
		if ( m_additionsPatterns != null ) 
		{
			result = m_additionsPatterns.elements();
		}
		return result;
	}

	/**
	 *	Returns the patterns deleted from the 
	 *	{@link AgoAdmDatabase#getTableNamePatterns() table name pattern list}
	 *	by the {@link AgiAdmDatabase#updateTableNames(boolean)
	 *	updateTableNames()} method since the previous call to <tt>updateTableNames()</tt>.
	 *
	 *	@return	an <tt>Enumeration</tt> object or a <tt>null</tt> reference
	 *			both of which denote the empty list
	 *
	 *	@see	#getPatternsAdditions
	 */
	public Enumeration getPatternsDeletions()
	{
		Enumeration result = null;
		if ( m_deletionsPatterns != null ) 
		{
			result = m_deletionsPatterns.elements();
		}
		return result;
	}

	/**
	 *	Returns the table names which were not in the explicit table name list
	 *	before {@link AgiAdmDatabase#updateTableNames(boolean) updateTableNames()} 
	 *	was called but are in it afterwards.
	 *
	 *	@return	an <tt>Enumeration</tt> object or a <tt>null</tt> reference
	 *			both of which denote the empty list
	 *
	 *	@see	#getTableNamesDeletions
	 */
	public Enumeration getTableNamesAdditions()
	{
		Enumeration result = null;
		if ( m_additionsNames != null ) 
		{
			result = m_additionsNames.elements();
		}
		return result;
	}

	/**
	 *	Returns the table names which were in the explicit table name list
	 *	before {@link AgiAdmDatabase#updateTableNames(boolean) updateTableNames()} 
	 *	was called but are not in it afterwards.
	 *
	 *	@return	an <tt>Enumeration</tt> object or a <tt>null</tt> reference
	 *			both of which denote the empty list
	 *
	 *	@see	#getTableNamesAdditions
	 */
	public Enumeration getTableNamesDeletions()
	{
		Enumeration result = null;
		if ( m_deletionsNames != null ) 
		{
			result = m_deletionsNames.elements();
		}
		return result;
	}

	/**
	 * The class name and the six lists are joined in a fixed order. equals and hashCode both
	 * depend on this exact text, so any change here changes them together.
	 */
	String getUniqueName()
	{
		String result = null;
		result = getClass().getName();
		result += ": " + RtsUtilHelper.vectorToStringList( m_invalidTableNames );
		result += "; " + RtsUtilHelper.vectorToStringList( m_unresolvedPatterns );
		result += "; " + RtsUtilHelper.vectorToStringList( m_deletionsNames );
		result += "; " + RtsUtilHelper.vectorToStringList( m_additionsNames );
		result += "; " + RtsUtilHelper.vectorToStringList( m_deletionsPatterns );
		result += "; " + RtsUtilHelper.vectorToStringList( m_additionsPatterns );
		return result;
	}
	
	/**
	 *	Returns all the patterns which were unable to match any table names.
	 *
	 *	@return an <tt>Enumeration</tt> object or a <tt>null</tt> reference
	 *			both of which denote the empty list
	 */
	public Enumeration getUnresolvedPatterns()
	{
		Enumeration result = null;
		if ( m_unresolvedPatterns != null ) {
			result = m_unresolvedPatterns.elements();
		}
		return result;
	}

	public int hashCode()
	{
		int result = 0;
		result = getUniqueName().hashCode();
		return result;
	}

	/**
	 * The summary message takes these six lists by position, in the same order as getUniqueName.
	 */
	public String toString()
	{
		String result = null;
		result = getClass().getName() + "@" + Integer.toHexString( hashCode() ) + ": ";
		String params [] = new String[6];
		params[0] = RtsUtilHelper.vectorToStringList( m_invalidTableNames );
		params[1] = RtsUtilHelper.vectorToStringList( m_unresolvedPatterns );
		params[2] = RtsUtilHelper.vectorToStringList( m_deletionsNames );
		params[3] = RtsUtilHelper.vectorToStringList( m_additionsNames );
		params[4] = RtsUtilHelper.vectorToStringList( m_deletionsPatterns );
		params[5] = RtsUtilHelper.vectorToStringList( m_additionsPatterns );
		result += m_ic.buildMessage( Resources.STR_TABLE_LIST_CHANGES_SUMMARY, params );
		return result;
	}

}
