package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.MetaData;

/**
* This implementation of PviMethodHelpInfo
* does no work in the constructor. It is the responsibility of the
* caller to construct this object appropriately so that the extraction
* of the information from the metadata is done one and only one time.
*/
public class MethodHelpInfo implements PviMethodHelpInfo
{
	/**
	 * Set only by the four-argument constructor and never changed afterwards.
	 */
	private String m_insertText;
	private String m_listText;
	private String m_sigText;
	private String m_urlText;

  /**
  * Create a MethodHelpInfo but allow no information to be set here.
  * @param md Metadata that will be examined to set the contents of this
  * object.
  */
	public MethodHelpInfo(MetaData md)
	{
	}
  /**
  * Build MethodHelpInfo with the different types of text that can be
  * returned.
  * @param insertText optional display name of this method (e.g. myMethod)
  * @param listText optional text to display in a method list (e.g. void myMethod(String))
  * @param sigText optional text that represents a function signature (e.g. myMethod(String))
  * @param urlText optional URL text where more information can be found
  */
	public MethodHelpInfo(String insertText, String listText, String sigText, String urlText)
	{
		m_insertText = insertText;
		m_listText = listText;
		m_sigText = sigText;
		m_urlText = urlText;
	}

	/**
	 * Each getter returns null when that text was not supplied.
	 */
	public String getHelpURLText()
	{
		return m_urlText;
	}
	public String getInsertText()
	{
		return m_insertText;
	}
	public String getListText()
	{
		return m_listText;
	}
	public String getSignatureText()
	{
		return m_sigText;
	}
}
