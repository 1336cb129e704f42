/*
 * Gathers SAX exceptions into one syntax exception so they can be thrown and read together; the
 * parent gets empty strings and -1 positions.
 */
package com.syrorio.des.impl.dom;

import java.util.LinkedList;

import org.xml.sax.SAXException;

public class SaxExceptionCollection extends XMLSyntaxException{
  private LinkedList m_exceptions = new LinkedList();
  public SaxExceptionCollection(){super("", "", "", -1, -1);}
  public SaxExceptionCollection(String msg){super(msg, "", "", -1, -1);}
  public void addException(SAXException ex){m_exceptions.add(ex);}
  public SAXException[] getExceptions(){
    SAXException[] ret = new SAXException[m_exceptions.size()];
    m_exceptions.toArray(ret);
    return ret;
  }
  public int size(){return m_exceptions.size();}
  /**
   * Puts each collected exception on its own line; an empty collection gives an empty string.
   */
  public String toString(){
    StringBuffer ret = new StringBuffer();
    for (int i=0;i<m_exceptions.size();i++)
      ret.append(m_exceptions.get(i)+"\n");
    return ret.toString();
  }
}
