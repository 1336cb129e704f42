package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.InputStream;

/**
 * The templates of the designer's simple script actions: each child of the SimpleActions.meta
 * resource beside this class has an "Id" and a "Code" whose %1..%9 take the action's values.
 * Without that resource there are no simple actions.
 */
class PvSimpleActions {
	private static MetaData g_actions;

	static synchronized MetaData getAction(int id) {
		if (g_actions == null) {
			g_actions = new MetaData("SimpleActions");
			try {
				InputStream in = PvSimpleActions.class.getResourceAsStream("SimpleActions.meta");
				if (in != null) {
					g_actions = MetaDataParser.fromStream(in);
					in.close();
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		for (MetaData a = g_actions.getFirstChild(); a != null; a = a.getNextMetaData())
			if (a.getIntValue("Id", -1) == id)
				return a;
		return null;
	}
}
