package com.syrorio.des.impl.jp;

/**
 * The parse information of a formal parameter: its type, then its name.
 */
public class JavaParamInfo extends JavaBaseInfo {
	JavaParamInfo(ParserItem item) {
		super(item);
		ParserItem type = item.findNthChild(0);
		if (type.isToken() && type.getString().equals("final"))
			type = (ParserItem) type.getNext();
		appendTail(new JavaStrInfo(type));
		appendTail(new JavaStrInfo((ParserItem) item.getTail()));
	}

	public JavaStrInfo getParameterType() {
		return (JavaStrInfo) getHead();
	}

	public JavaStrInfo getParameterName() {
		return (JavaStrInfo) getTail();
	}
}
