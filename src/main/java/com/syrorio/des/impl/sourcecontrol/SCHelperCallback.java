package com.syrorio.des.impl.sourcecontrol;

import java.net.URL;

/**
 * What SCHelper asks its caller when an object is checked out already, or not under source
 * control.
 */
public interface SCHelperCallback {
	/** @return 2 to overwrite the object, 4 to skip it */
	public int checkedOut(URL objectURL, boolean justOne);

	/** @return true to go on */
	public boolean notUnderSourceControl(URL objectURL, boolean justOne);
}
