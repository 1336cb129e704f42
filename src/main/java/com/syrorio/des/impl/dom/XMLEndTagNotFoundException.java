/*
 * Syntax exception that keeps the tag whose end tag was missing, along with its line and column.
 */
package com.syrorio.des.impl.dom;

public class XMLEndTagNotFoundException extends XMLSyntaxException {
  protected String m_tag;
  /**
   * Here the tag name also serves as the message.
   */
  public XMLEndTagNotFoundException(String tag, int lineNumber, int columnNumber)
  {
    super(tag, null, null, lineNumber, columnNumber);
    m_tag = tag;
  }

  public XMLEndTagNotFoundException(String tag, String msg, int lineNumber, int columnNumber)
  {
    super(msg, null, null, lineNumber, columnNumber);
    m_tag = tag;
  }

  public String getTag(){return m_tag;}
}
