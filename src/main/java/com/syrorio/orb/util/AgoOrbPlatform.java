package com.syrorio.orb.util;

import com.syrorio.orb.api.AgiOrbActivation;
import com.syrorio.orb.api.AgiOrbInit;
import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.orb.api.AgiOrbPortableRemoteObject;
import com.syrorio.orb.api.AgiOrbQuery;
import com.syrorio.orb.api.OrbNotSupportedException;
import com.syrorio.rt.util.MetaData;

import java.util.Properties;

/**
 * An ORB platform provitder, provides access to the platform settings and
 * initializes classes as specified by the platform's metadata
 *
 */

public class AgoOrbPlatform implements AgiOrbPlatform
{

// -------------------------------------------------------------
// data members
// -------------------------------------------------------------

/** meta data for this platform object */ 
private MetaData		m_platformMeta;

/**	ORB props,loaded by platformMgr */ 
private Properties 		m_orbPropertyFile;

/**
 * The initialization object. Like the other realizations, it is created lazily by loadClasses.
 */
private AgiOrbInit		m_OrbInit;

/** query object */ 
private AgiOrbQuery		m_OrbQuery;

/** ORB active object */ 
private AgiOrbActivation	m_OrbActivation;

/** ORB portable remote object */ 
private AgiOrbPortableRemoteObject	m_OrbPortableRemoteObject;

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

/**
 * Returns the meta data for this platform as defined by the orbPlatforms.xml
 * file
 */
public MetaData getMeta() 
{
	return m_platformMeta;
}

/**
 * Returns the ORB activation object
 */
public AgiOrbActivation getOrbActivation()
{
	// Each getter first tries to load any realization that is still missing. A getter can
	// therefore return null when loading failed or the metadata names no class.
	loadClasses();
	return m_OrbActivation;
}

/**
 * Returns the ORB Init object
 */
public AgiOrbInit getOrbInit()
{
	loadClasses();
	return m_OrbInit;
}

/**
 * Returns the ORB portable remote object
 */
public AgiOrbPortableRemoteObject getOrbPortableRemoteObject()
{
	loadClasses();
	return m_OrbPortableRemoteObject;
}

/**
 * Returns the ORB query object
 */
public AgiOrbQuery getOrbQuery()
{
	loadClasses();
	return m_OrbQuery;
}

/**
 * Returns the Platform Properties for this ORB, as loaded from the properties
 * file defined in orbPlatforms.xml, by the OrbPlatformMgr
 */
public Properties getProps() 
{
	return m_orbPropertyFile;
}

/**
 * Initialize this object, properties are injected here by the OrbPlatformMgr
 */
public void init(MetaData platformMeta, Properties orbPropertyFile) 
{
	// This must be called before any getter, because loadClasses reads m_platformMeta.
	m_platformMeta		= platformMeta;
	m_orbPropertyFile	= orbPropertyFile;
}

// -------------------------------------------------------------
// loadClasses -Simple ClassLoading!
// -------------------------------------------------------------

private void loadClasses()
{
	// Only missing objects are loaded. Earlier successes are kept, and failed ones are retried on
	// each getter call.
	if ( m_OrbInit == null ||
	     m_OrbQuery == null ||
	     m_OrbActivation == null || 
	     m_OrbPortableRemoteObject == null)
	{
		try
		{
			// get realization class nodes from meta data
			// from orbPlatforms.xml file

	         	String orbInitStr       		= m_platformMeta.getStringValue( "Initialization",null);
		    	String orbQueryStr   			= m_platformMeta.getStringValue( "QFactory",null);
		    	String orbActivationStr  		= m_platformMeta.getStringValue( "OrbActivation",null);
		    	String orbPortableRemoteObjectStr  	= m_platformMeta.getStringValue( "OrbPortableRemoteObject",null);
			// These record the class being loaded so the error message can name it.
			String  genClass = null , genType = null;

			try
			{
			  	// load the Orb Interface classes

				if ( m_OrbActivation == null  && orbActivationStr != null)
				{
					genClass = orbActivationStr;
					genType = "ORB Activation";
					// Each class needs a public no-argument constructor and must implement the
					// cast interface. Otherwise the outer catch reports the failure.
					m_OrbActivation = (AgiOrbActivation)(Class.forName(genClass).newInstance());
				}

				if ( m_OrbQuery == null  && orbQueryStr != null)
				{
					genClass = orbQueryStr;
					genType = "ORB Query";
					m_OrbQuery = (AgiOrbQuery)(Class.forName(genClass).newInstance());
				}

				if ( m_OrbInit == null  && orbInitStr != null)
				{
					genClass = orbInitStr;
					genType = "ORB Initialization";
					m_OrbInit = (AgiOrbInit)(Class.forName(genClass).newInstance());
				}

				if ( m_OrbPortableRemoteObject == null  && orbPortableRemoteObjectStr != null)
				{
					genClass = orbPortableRemoteObjectStr;
					genType = "ORB PortableRemoteObject";
					m_OrbPortableRemoteObject = (AgiOrbPortableRemoteObject)(Class.forName(genClass).newInstance());
				}
			}
			catch (java.lang.ClassNotFoundException x)
			{
				// This exception is also caught by the outer catch, so it is only printed. The
				// getter still returns.
				throw new OrbNotSupportedException(
								"\n  + ORB platform '"+m_platformMeta.getNameProperty()+"' NOT supported by this server"
								+"\n  + because it failed to find "+genType+" Generator class : '"+genClass+"'."
								+"\n  + Check your class path and/or AGCLASSPATH environment variable."
								+"\n  + Actual Exception -> "+x.toString()
				);
			}
		}
		catch (Exception x)
		{
			dp("** Failed To Load Classes for : "+m_platformMeta.getNameProperty());
			dp("   with : "+x.toString());
		}
	}
}

}
