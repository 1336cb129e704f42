/*
 * Extends the JNDI name/class pair with an optional bound value, and defines equality over all
 * three parts.
 */
package com.syrorio.rt.jndi;

import javax.naming.NameClassPair;

/**
 * AgNameClassTuple is a NameClassPair that also carries the bound value.
 */

public class AgNameClassTuple
  extends NameClassPair
{
  /**
   * Value bound under the name; null when built by the constructors that take no value.
   */
  private Object m_value;

  public AgNameClassTuple(String name, String className)
  {
    this(name, className, null);
  }

  public AgNameClassTuple(String name, String className, Object value)
  {
    super(name, className);
    m_value = value;
  }

  public AgNameClassTuple(String name, String className, Object value, boolean isRelative)
  {
    super(name, className, isRelative);
    m_value = value;
  }

  public AgNameClassTuple(String name, String className, boolean isRelative)
  {
    this(name, className, null, isRelative);
  }

  public boolean equals(Object obj)
  {
    boolean bEqual = false;
    // Equal only when names match, class names are both null or equal, and values are both null or
    // equal by the value's own equals; a tuple whose value is null never equals one that has a
    // value.
    if(obj != null && obj instanceof AgNameClassTuple)
    {
      AgNameClassTuple agObj = (AgNameClassTuple) obj;
      if(getName().equals(agObj.getName())
        && (getClassName() == null ? agObj.getClassName() == null : getClassName().equals(agObj.getClassName())))
      {
        if(m_value == null)
        {
          if(agObj.m_value == null)
          {
            bEqual = true;
          }
        }
        else if(agObj != null && m_value.equals(agObj.m_value))
        {
          bEqual = true;
        }
      }
    }
    return bEqual;
  }

  public Object getValue()
  {
    return m_value;
  }

}
