package com.syrorio.rt.jndi;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * NameParser class.
 * A name is parsed into a CompoundName using a '/' separator, and
 * the case is ignored.
 */
public class AgNameParser implements NameParser, Serializable
{

  /**
   * Field initializers run before this body, so m_syntax already exists even though it is declared
   * below.
   */
  public AgNameParser()
  {
    // Names read left to right, split on '/', ignore case, and a double-quoted component may
    // contain '/'.
    m_syntax.put("jndi.syntax.direction","left_to_right"); 
    m_syntax.put("jndi.syntax.separator","/");
    m_syntax.put("jndi.syntax.ignorecase","true");
    m_syntax.put("jndi.syntax.beginquote","\"");
  }

  Properties m_syntax = new Properties();
 
  /*
   * @see javax.naming.NameParser#parse(java.lang.String)
   */
  public Name parse(String name) throws NamingException
  {
    return new CompoundName(name, m_syntax);
  }

}
