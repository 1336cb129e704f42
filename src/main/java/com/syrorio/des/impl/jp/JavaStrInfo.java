package com.syrorio.des.impl.jp;

/**
 * The parse information of one piece of source text: a name, a type or an identifier.
 */
public class JavaStrInfo extends JavaBaseInfo {
	JavaStrInfo(ParserItem item) {
		super(item);
	}
}
