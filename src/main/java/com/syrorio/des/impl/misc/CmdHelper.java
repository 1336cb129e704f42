package com.syrorio.des.impl.misc;

import com.syrorio.des.impl.deploy.DeplHelper;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.util.ErrorDesc;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;

/**
This class is a set of static, common helper methods used by various command classes.
**/
public class CmdHelper
{

/**
 * Each offender is prefixed and followed by ':'. Offenders {"A","B"} with message "m" display
 * "A:B:m".
 */
public static void displayErrorDescription(ErrorDesc error, AgiMessageDisplay display)
{
	String[] offender = error.getOffender();
	StringBuffer buf = new StringBuffer();
	if (offender != null)
	{
		for (int ndx = 0; ndx < offender.length; ++ndx)
		{
			buf.append(offender[ndx]).append(':');
		}
	}
	buf.append(error.getMessage());
	display.displayError(buf.toString());
}

/**
 * Every element must be an ErrorDesc, or the cast throws.
 */
public static void displayErrorDescriptions(Enumeration errors, AgiMessageDisplay display)
{
	while (errors.hasMoreElements())
	{
		displayErrorDescription((ErrorDesc)errors.nextElement(), display);
	}
}

public static void displayErrorDescriptions(List errors, AgiMessageDisplay display)
{
	for (int count = errors.size(), ndx = 0; ndx < count; ++ndx)
	{
		displayErrorDescription((ErrorDesc)errors.get(ndx), display);
	}
}

/**
This method will add the additional jars to the UI/RT map and update the
deployment information in both the RT map and UI if necessary.
@param webbaseURL the root URL of the web server
@param jarNames the list of additional jars needed by the application
@param uiMeta the UI schema meta data
@param runtimeMeta the runtime meta data
@throws Exception if an error occurs
**/
public static void setUsesJars(URL webbaseURL, String[] jarNames, MetaData uiMeta, MetaData runtimeMeta)
	throws Exception
{
	// A null list leaves both metadata trees untouched. An empty array is still stored and
	// propagated.
	if(jarNames == null)
	{
		return;
	}

	// Set the AdditionalJars on the Schema.
	uiMeta.setProperty("AdditionalJars", jarNames);	//$NON-NLS-1$

	// update the deployment info in UI, if necessary
	DeplHelper.updateUsesJars(uiMeta, runtimeMeta, null, webbaseURL, null, null, null);
}
}
