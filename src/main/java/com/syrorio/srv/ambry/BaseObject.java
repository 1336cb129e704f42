package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;

import java.io.File;
import java.util.Hashtable;

/*
** Base class for all Ambry Objects.
** It is up to derived classes to reuse Child objects once they are created. 
**/

public abstract class BaseObject implements IBaseObject
{
    // Reference to parent webbase
    AmbryWebbase m_myWebbase;

    // Object properties
    Hashtable m_props;

    // MetaData object describing object's format (same for all objects of the same type)
    MetaData m_profile;

    // Case folding indicators...
    boolean m_upper;
    boolean m_lower;
    boolean m_sensitivity;

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Public Methods of IBaseObject
    //
    ////////////////////////////////////////////////////////////////////////////////

    public String getClassPropertyQuery(String table)
    {
	return "SELECT * from " + table + " WHERE UUID = " + getUID();
    }

    public File getFilepath()
    {
	// The file lives under the webbase's DataDir and is named by FileName. A missing FileName
	// yields "", so the result is DataDir itself.
	return (new File(m_myWebbase.getStringProperty("DataDir"), getStringProperty("FileName")));
    }

    public final MetaData getProfile()
    {
	return m_profile;
    }

    public Object getProperty(String name)	
    {
	// Returns null both before any property table exists and for absent names.
	return (m_props == null) ? null : m_props.get(name);	
    }

    public String getStringProperty(String name)	
    {
	Object obj;
	// Absent and null properties both give "" rather than null. Non-strings are converted with
	// toString.
	if ((obj = getProperty(name)) == null)
	    return "";
	return (obj instanceof String) ? (String)obj : obj.toString();	
    }

    public final String getUID()
    {
	// Requires initialize or initHashtable to have run first, otherwise m_props is null and this
	// throws.
	return (String)m_props.get("UUID");
    }

    public final AmbryWebbase getWebbase()
    {
	return m_myWebbase;
    }

    public final boolean getUpper()
    {
	return m_upper;
    }

    public final boolean getLower()
    {
	return m_lower;
    }

    protected void initHashtable(AmbryWebbase webbase, String uid)
    {
	// Create a Hashtable for properties...
	// Not needed for all objects coming from DBArray (they already have hashtables)
	// Needed by all "child" objects typically created by the program and perhaps modded.
	m_props = new Hashtable();
	
	if (uid != null)
	    m_props.put("UUID",uid);
    }

    public void initialize(AmbryWebbase webbase, Hashtable objProps)
    {
	Debug.startFunc("BaseObject::initialize");
	m_myWebbase = webbase;
	// The caller's table is adopted, not copied, so later setProperty calls change the caller's
	// table too.
	m_props = objProps;
	Debug.endFunc("BaseObject::initialize");
    }

    public final boolean isCaseSensitive()
    {
	return m_sensitivity;
    }

    public Object removeProperty(String name)
    {
	Debug.startFunc("BaseObject::removeProperty( "+name+" )");

	// The finally block keeps endFunc paired with startFunc even when remove throws, as Hashtable
	// does for a null name.
	try
	{
	    return m_props.remove(name);
	}
	finally
	{
	    Debug.endFunc("BaseObject::removeProperty");
	}
    }

    public final void setCase(boolean upper, boolean lower, boolean sensitivity)
    {
	m_upper = upper;
	m_lower = lower;
	m_sensitivity = sensitivity;
    }

    public final void setProfile(MetaData profile)
    {
	m_profile = profile;
    }

    public boolean setProperty(String name, Object value)	
    {
	// Hashtable throws on a null name or value. Otherwise this always returns true.
	m_props.put(name, value);
	return true;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Protected Methods
    //
    ////////////////////////////////////////////////////////////////////////////////

    protected static void dp(String s)
    {
	System.out.println(s);
    }
}
