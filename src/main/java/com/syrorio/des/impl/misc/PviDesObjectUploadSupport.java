package com.syrorio.des.impl.misc;

import java.util.Vector;

/**
 *	A DesObject can optionally provide this interface if it wants to "intercept"
 *  some or parts of the Upload process.  During the Upload process, if
 *  a DesObject provides this IF, then the objectExists and errorsDetected
 *  methods are called. Note that these methods are called only if the
 *  target DesObject does in fact exist or errors are detected.
*/

public interface PviDesObjectUploadSupport
{
	/**
	 *
	 * Called from within the upload operation if the named DesObject already
	 * exists on the destination server.  Returns true if the installation
	 * should proceed, false otherwise.
	 *
	 * @param strTypeName   The type of the target object of the upload.
	 * @param strName       The name of the target object of the upload.
	 *
	 * @return boolean true if the install should proceed, false otherwise
	 *
	 */
	boolean objectExists(String strTypeName, String strName);
	
	/**
	 * 
	 * Called from within the upload operation if any errors were
	 * detected resolving the contents of the uploaded object.
	 *  
	 * @param errors        A Vector of ErrorDesc errors
	 * @param strTypeName   The type of the target object of the upload.
	 * @param strName       The name of the target object of the upload.
	 *
	 */
	void errorsDetected(Vector errors,
							  String strTypeName,
							  String strName);
	

}
