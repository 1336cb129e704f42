package com.syrorio.rt.util;

public interface AgiPreferences
{
	/**
	 * Shared key strings; implementations and callers must use these exact values.
	 */
	public static final String META_CUSTOM_COLORS	= "CUSTOM_COLORS";
	public static final String META_LOGFILE_PREFS	= "LOGFILE";
	public static final String META_ENABLE_LOGFILE	= "ENABLELOG";		// boolean: global enable/disable.
	public static final String META_LOGFILE_NAME	= "LOGFILENAME";	// filename to log into.
	

	// returns the preferences MetaData object
	
	public MetaData rtGetPreferences();
	
	// returns the preferences MetaData object for the given key
	
	public MetaData rtGetPreferences(String key);
	
	// saves the MetaData object
	
	public void rtSavePreferences();
	
	// check if this object needs to be initialized.
	
	public boolean rtNeedsInitialization(String property);
	
}
