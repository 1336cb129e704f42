package com.syrorio.des.impl.build;

import com.syrorio.des.impl.desutil.DesURLHelper;
import com.syrorio.rts.rtsutil.RecursiveMDStore;

import java.net.URL;

/**
 * One thing for the Builder to build: a store of design objects of one type, or one item, whose
 * type comes from its URL.
 */
class ThingToBuild {
	final RecursiveMDStore ds;
	final URL item;
	final int type;

	ThingToBuild(RecursiveMDStore ds, int type) {
		this.ds = ds;
		this.item = null;
		this.type = type;
	}

	ThingToBuild(URL item) {
		this.ds = null;
		this.item = item;
		this.type = DesURLHelper.getType(item);
	}
}
