/*
 * Wraps each child of a formal parameter list node as a JavaParamInfo in source order;
 * getParameters returns them as an array.
 */
package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.Misc;

/**
 * The parse information of a formal parameter list.
 */
public class JavaParamListInfo extends JavaBaseInfo {
	JavaParamListInfo(ParserItem item) {
		super(item);
		for (ParserItem child = (ParserItem) item.getHead(); child != null; child = (ParserItem) child.getNext())
			appendTail(new JavaParamInfo(child));
	}

	public JavaParamInfo[] getParameters() {
		return (JavaParamInfo[]) Misc.enumToArray(traverse(JavaParamInfo.class, false, false), JavaParamInfo.class);
	}
}
