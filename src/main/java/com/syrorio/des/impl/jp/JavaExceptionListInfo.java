package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.Misc;

/**
 * The parse information of a throws clause: one child a thrown class.
 */
public class JavaExceptionListInfo extends JavaBaseInfo {
	JavaExceptionListInfo(ParserItem item) {
		super(item);
		ParserItem list = item.findNthChild(1);
		for (ParserItem child = (ParserItem) list.getHead(); child != null; child = (ParserItem) child.getNext())
			appendTail(new JavaStrInfo(child));
	}

	public JavaStrInfo[] getExceptions() {
		return (JavaStrInfo[]) Misc.enumToArray(traverse(JavaStrInfo.class, false, false), JavaStrInfo.class);
	}
}
