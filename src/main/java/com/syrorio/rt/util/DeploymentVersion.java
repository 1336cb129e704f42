package com.syrorio.rt.util;

/**
 * Helper class for handling agent metadata specific to deployment.
 */
public class DeploymentVersion
{
	
	/**
	 * Deployment version value "40EAR12".
	 */
	public final static String SRV40EAR12 = "40EAR12";
	
	/**
	 * Deployment version value "40EAR".
	 */
	public final static String SRV40EAR = "40EAR";	
	
	/**
	* Deployment version value "40EJB11".
	*/
	public final static String SRV40EJB11 = "40EJB11";
	
	/**
	* Deployment version value "40EJB".
	*/
	public final static String SRV40EJB = "40EJB";
		

	/**
	 * This method returns the deployment version MetaData property.
	 * @return String The deployment version (if not specified, null).
	 */
	public static String getDeploymentVersion ( MetaData meta )
	{
		// A null MetaData yields null here instead of throwing. setDeploymentVersion makes no such
		// check.
		String strVer = null;
		
		if( meta == null )
			return null;
		
		// This is null when the property is absent.
		strVer = meta.getStringValue( "DeploymentVersion", null );
		return strVer;
	}

	/**
	 * This method sets the deployment version MetaData property.
	 * @param strVer The deployment version, see SRV40EAR12.
	 */
	public static void setDeploymentVersion ( MetaData meta, String strVer ) 
	{ 
		meta.setValue( "DeploymentVersion", strVer );
	}

}
