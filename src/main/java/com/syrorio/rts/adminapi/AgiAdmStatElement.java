package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

/** This interface aggregates capabilities of elements of AgoAdmStatCollection. */
public interface AgiAdmStatElement
	extends AgiAdmElementBase
{
	// STAT CATEGORIES
	public static final String SESSION = "Session";
	/**
	 * Further category names, in the same style as SESSION. They name categories of stat elements,
	 * not stat kinds; the kinds are the int KIND_ constants of AgoAdmStatInfo.
	 */
	public static final String THREAD = "Thread";
	public static final String EJB_HOME = "EjbHome";
	public static final String EJB2_HOME = "Ejb2Home";
	public static final String OBJECT = "Object";
	public static final String CONNECTION_POOL = "ConnectionPool";
	/**	
	 * Return full path of object which is used to identify a category of stat 
	 * e.g. /REQUEST/<COMPID>/
	 * @return A system identification path of this element as an oid or a name. 
	*/
	public String getPath();
	/**
	 * Get I-th statistic 
	 */
	public AgoAdmStatInfo getStatInfo(int index) throws AgoUnrecoverableSystemException, AgoSecurityException;
	/**
	 * Get statistic with a specific name 
	 */
	public AgoAdmStatInfo getStatInfo(String statName) throws AgoUnrecoverableSystemException, AgoSecurityException;
	/**
	 * Get number of statistics ( counters and/or operating parameters ) that are contained in this category
	*/ 
	public int getStatCount();
	/**
	 * Get vector of AgoAdmStatInfo that belong to this stat element. 
	 */
	public AgoAdmStatInfo[] getStatInfos() throws AgoUnrecoverableSystemException, AgoSecurityException;
	/**
	 * Get list of all AgoAdmStatInfos that belong to this stat element. 
	 * @param statTypes( can be left empty { "" } which indicate one category to be selected) selects the following categories:
	 * 			COUNTER, VALUE, TIME, DURATION, STATIC.
	 * 			@see AgoAdmStatInfo specifies that above mentioned constants are to be defined in AgoAdmStatInfo named AgoAdmStatInfo.KIND_XXX.
	 */	
	public AgoAdmStatInfo[] getStatInfos(String statTypes[]) throws AgoUnrecoverableSystemException, AgoSecurityException;
}
