package com.syrorio.des.impl.jp;

/**
 * The parse information of the package declaration; its child is the package name.
 */
public class JavaPackageInfo extends JavaBaseInfo {
	JavaPackageInfo(ParserItem item) {
		super(item);
		appendTail(new JavaStrInfo(item.findNthChild(0)));
	}

	public JavaStrInfo getName() {
		return (JavaStrInfo) findChild(JavaStrInfo.class, false);
	}
}
