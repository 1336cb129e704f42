package com.syrorio.des.impl.build;

import com.syrorio.rt.util.AgiMessageDisplay;

/**
 * Receives a Builder's messages, and the end of the build.
 */
public interface BuilderListener extends AgiMessageDisplay {
	public void buildDone();
}
