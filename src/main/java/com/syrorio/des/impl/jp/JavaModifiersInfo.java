/*
 * Reads a parsed modifier list as java.lang.reflect.Modifier bits: getModifiers matches each
 * child's text against NAMES and ORs in the FLAGS entry at the same index.
 */
package com.syrorio.des.impl.jp;

import java.lang.reflect.Modifier;

/**
 * The parse information of a modifier list.
 */
public class JavaModifiersInfo extends JavaBaseInfo {
	/**
	 * NAMES and FLAGS are parallel, index for index, so they must keep the same length and order.
	 */
	private static final String[] NAMES = {"public", "protected", "private", "static", "abstract", "final",
			"native", "synchronized", "transient", "volatile", "strictfp"};
	private static final int[] FLAGS = {Modifier.PUBLIC, Modifier.PROTECTED, Modifier.PRIVATE, Modifier.STATIC,
			Modifier.ABSTRACT, Modifier.FINAL, Modifier.NATIVE, Modifier.SYNCHRONIZED, Modifier.TRANSIENT,
			Modifier.VOLATILE, Modifier.STRICT};

	JavaModifiersInfo(ParserItem item) {
		super(item);
	}

	/**
	 * The modifiers as java.lang.reflect.Modifier flags.
	 */
	public int getModifiers() {
		int mods = 0;
		for (ParserItem child = (ParserItem) m_thisItem.getHead(); child != null; child = (ParserItem) child.getNext()) {
			String word = child.getString();
			for (int i = 0; i < NAMES.length; i++)
				if (NAMES[i].equals(word))
					mods |= FLAGS[i];
		}
		return mods;
	}
}
