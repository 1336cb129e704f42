package com.syrorio.des.impl.sourcecontrol;

import com.syrorio.rts.rtsutil.WebBase;

import java.io.File;
import java.net.URL;

/**
 * Stand-in for the source-control manager, which hands design objects to an outside
 * source-control system. No such system is part of this build: no webbase is under source
 * control, so the source-control commands report that, and publishing writes without checking.
 */
public class SCManager {
	public SCManager(Object provider, File tempDir, Object options) {
	}

	/** Whether the webbase is under source control: never, without a source-control system. */
	public boolean isUnderSourceControl(WebBase webbase) {
		return false;
	}

	/** Connects to the webbase's source control; false when it has none. */
	public boolean initialize(WebBase webbase, String password) {
		return isUnderSourceControl(webbase);
	}

	/** Whether source control keeps the object read-only (checked in): never, as above. */
	public boolean isReadOnly(WebBase webbase, URL objectURL) {
		return false;
	}
}
