/*
 * Wraps an integer id as a value object whose equality, hash and text all come from that int, so
 * equal ids match as map keys; the no-argument form holds -1.
 */
package com.syrorio.srv.ambry;

public class AmbrySID
{
  int m_SID;

  public AmbrySID()
  {
    m_SID = -1;
  }

  public AmbrySID( int val )
  {
    m_SID = val;
  }

  public AmbrySID( Integer val )
  {
    m_SID = val.intValue();
  }

  public boolean equals( Object obj )
  {
    if( obj == null || !( obj instanceof AmbrySID ) )
    {
      return false;
    }
    else
    {
      return m_SID == ((AmbrySID)obj).m_SID;
    }
  }

  public int hashCode()
  {
    return m_SID;
  }
  
  public int intValue()
  {
    return m_SID;
  }
  
  public Integer toInteger()
  {
    return new Integer( m_SID );
  }

  public String toString()
  {
    return Integer.toString( m_SID );
  }
  
  /**
   * Integer.valueOf throws NumberFormatException on non-numeric text; "42" gives 42.
   */
  public static AmbrySID valueOf( String s )
  {
    AmbrySID sid = new AmbrySID();
    sid.m_SID = Integer.valueOf( s ).intValue();
    return sid;
  }

}
