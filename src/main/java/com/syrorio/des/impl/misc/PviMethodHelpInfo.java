package com.syrorio.des.impl.misc;

/**
 * Text items provided by a method help entry: the list text, the text to
 * insert, the signature and the help URL.
 */

public interface PviMethodHelpInfo
{


	public String getListText();
	public String getInsertText();
	public String getSignatureText();
	public String getHelpURLText();


}//PviMethodHelpInfo
