package com.syrorio.des.impl.jp;

/**
 * The parse information of an import declaration; its child is the imported name, without ".*".
 */
public class JavaImportInfo extends JavaBaseInfo {
	JavaImportInfo(ParserItem item) {
		super(item);
		appendTail(new JavaStrInfo(item.findNthChild(1)));
	}

	public JavaStrInfo getName() {
		return (JavaStrInfo) findChild(JavaStrInfo.class, false);
	}

	/** Whether the declaration imports a whole package (ends in ".*"). */
	public boolean isOnDemand() {
		return m_thisItem.findChild("*", false) != null;
	}
}
