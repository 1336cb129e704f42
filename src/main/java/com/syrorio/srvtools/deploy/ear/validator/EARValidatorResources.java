package com.syrorio.srvtools.deploy.ear.validator;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Resources for the EAR validator
 */
public class EARValidatorResources
{
	/**
	 * These ids index strings in the resource catalog and must stay in step with it.
	 */
	public static final int		USAGE = 0;
	public static final int		EAR_VALIDATOR_DESCRIPTION = 1;
	
	public static final int		ERR_EAR_FILE_MISSING = 2;
	public static final int		ERR_DP_NOT_FOUND = 3;
	public static final int		ERR_DP_INVALID = 4;
	
	public static final int 		ERR_UNZIP_FILE = 5;
	
	public static final int		ERR_MODULE_FILE_NOT_FOUND = 6;
	public static final int		ERR_ALTDD_NOT_FOUND = 7;
	public static final int		ERR_DD_NOT_FOUND = 8;
	public static final int		ERR_DD_INVALID = 9;
	
	private static AgoRsrcMgr m_IC;
	
	/**
	 * Get the interface catalog resource manager for this class
	 * @return AgoRsrcMgr InterfaceCatalog
	 */
	public static synchronized AgoRsrcMgr getIC()
	{
		// The resource manager is created on first use and reused by every later call.
		if(m_IC == null)
		{
			m_IC = new AgoRsrcMgr("com/syrorio/srvtools/deploy/ear/validator/", "EARValidatorResources%1.123");
		}
		return m_IC;
	}
	/**
	 * Get a string from the interface catalog for this class
	 * @param id int
	 * @return String
	 */
	public static String getString(int id)
	{
		return getIC().getString(id);
	}
}
