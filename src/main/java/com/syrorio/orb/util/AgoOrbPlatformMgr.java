package com.syrorio.orb.util;

import com.syrorio.orb.api.AgiORBPlatformMgr;
import com.syrorio.orb.api.AgiOrbActivation;
import com.syrorio.orb.api.AgiOrbInit;
import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.orb.api.AgiOrbQuery;
import com.syrorio.orb.api.OrbNotSupportedException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * An ORB platform manager, provides access to ORB platform objects as defined 
 * in orbPlatforms.xml
 *
 */

public class AgoOrbPlatformMgr implements AgiORBPlatformMgr
{

// -------------------------------------------------------------
// data members
// -------------------------------------------------------------

private static AgoOrbPlatformMgr      g_orbPlatformMgr;

/** meta data relative to orbPlatforms.xml */ 
private MetaData 	m_platformMeta;

/** ORB platformeans, instancess of AgoOrbPlatform objects  */ 
private Hashtable	m_platforms = new Hashtable(); 

private void AgOrbPlatformMgr()
{
};

// -------------------------------------------------------------
// toolbox methods
// -------------------------------------------------------------

/**
 * Display a debug message
 *
 * @param sMessage The message the display in the console window
 */
protected static final void dp(String sMessage)
{
	System.out.println(sMessage);
}

/** returns ORBPlatformMgr singleton */
public static AgoOrbPlatformMgr getORBPlatformMgr()
{
	// initialize must run first. Until then every caller gets this RuntimeException.
	if (g_orbPlatformMgr == null) 
		throw new RuntimeException("Orb Platform Mgr Not Initialized!");
	return g_orbPlatformMgr;
}

// -------------------------------------------------------------
// getOrbXXXX methods
// -------------------------------------------------------------

/**
 * returns orb activation object
 */
public AgiOrbActivation getOrbActivation(String sDriver) throws OrbNotSupportedException
{
	AgiOrbPlatform platform  = getPlatform(sDriver);
	if (platform == null)
	{
	   // An unknown driver name produces an OrbNotSupportedException rather than a null platform.
	   // The same holds for the next two methods.
	   String msg = ORBRsrc.getIC().buildMessage(0, sDriver,null);
	   throw new OrbNotSupportedException(msg);
	}

	return platform.getOrbActivation();
}

/**
 * returns orb initialization object
 */
public AgiOrbInit getOrbInit(String sDriver) throws OrbNotSupportedException
{
	AgiOrbPlatform platform  = getPlatform(sDriver);
	if (platform == null)
	{
	   String msg = ORBRsrc.getIC().buildMessage(1, sDriver,null);
	   throw new OrbNotSupportedException(msg);
	}

	return platform.getOrbInit();
}


/**
 * returns orb query object
 */
public AgiOrbQuery getOrbQuery(String sDriver) throws OrbNotSupportedException
{
	AgiOrbPlatform platform  = getPlatform(sDriver);
	if (platform == null)
	{
	   String msg = ORBRsrc.getIC().buildMessage(2, sDriver,null);
	   throw new OrbNotSupportedException(msg);
	}

	return platform.getOrbQuery();
}

/**
 * Return a platform from this ORB platform manager
 *
 * @param sDriver the ORB platform name/driver from orbPlatforms.xml
 */
public AgiOrbPlatform getPlatform(String sDriver)
{
	// Keys are stored lower-cased, so the lookup ignores case. A null sDriver throws
	// NullPointerException.
	return (AgiOrbPlatform) m_platforms.get(sDriver.toLowerCase());
}

public MetaData getPlatformMeta()
{
	return m_platformMeta;
}
/**
 * With a meta data object representing the orbPlatform.xml file, load the
 * ORB platform definitions, and grab the orb specific property file that 
 * contains the particular for the installated orb.
 */
private void init(MetaData platform)
{
	m_platformMeta = platform;

	// Each child of the platform metadata defines one platform.
	for (MetaData orbPlatformMeta = m_platformMeta.getFirstChild();
		orbPlatformMeta != null; orbPlatformMeta = orbPlatformMeta.getNextMetaData())
	{		
		String 			orbPropFile 	= orbPlatformMeta.getStringValue("PropertiesFile",null);
		try
		{					
			Properties 	props 		= new Properties();

			// The properties file is optional. An absent or empty name leaves an empty Properties.
			if (orbPropFile != null && !"".equals(orbPropFile))
			{
				 String orbPropFilePath = AGC.getResourcesPath(orbPropFile);
				 FileInputStream fin = new FileInputStream(orbPropFilePath);
				 try
				 {
					 props.load(fin);
				 }
				 finally
				 {
					 fin.close();
				 }
			}

			AgoOrbPlatform as = new AgoOrbPlatform();

			as.init(orbPlatformMeta,props);
			// A later platform with the same name, ignoring case, replaces the earlier one.
			m_platforms.put( orbPlatformMeta.getNameProperty().toLowerCase(), as);
		}
		catch (Exception x)
		{
			// A platform that fails here is not registered and the loop continues.
			// isSupportedPlatform then reports false for it.
			dp("** Failed To Initialize Platform Mgr for : "+orbPlatformMeta.getNameProperty());
			dp("   with : "+x.toString());
		}
	}
}
/**
 * Initialize the ORB platform manager with a meta data object representing
 * the the orbPlatform.xml file. Returns ORBPlatform instance in perperation for
 * its singleton call
 */
public static AgoOrbPlatformMgr initialize(MetaData platform)
{
	// Each call replaces the singleton, and platforms from a previous manager are dropped.
	g_orbPlatformMgr = new AgoOrbPlatformMgr();
       	g_orbPlatformMgr.init(platform);
       	return g_orbPlatformMgr;
}

public static AgoOrbPlatformMgr initialize(String orbPlatformsXmlFileSpec)
{
       // The file is parsed into metadata and then handled like the MetaData overload.
       MetaData md = MetaDataParser.fromFileNE(orbPlatformsXmlFileSpec,null);
       return initialize(md);
}

/**
 * True only if the name, ignoring case, was registered by init.
 */
public boolean isSupportedPlatform(String sDriver)
{
	return getPlatform(sDriver) != null; 
}


}
