/*
 * Base for describing a set of statistics as three parallel lists of name, description and kind.
 * Subclasses register entries with addStatistic, and the position each entry gets is the index of
 * its slot in an AgoStatistics built from this descriptor.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgiStatisticsDescriptor;
import com.syrorio.rt.util.Misc;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public abstract class AgoStatisticsDescriptor
  implements AgiStatisticsDescriptor,
  Serializable
{
  static final long serialVersionUID = 3224746981236072661L;

    //
    // Protected Contructor
    //

  protected AgoStatisticsDescriptor(String name, String description)
	{
    super();

    m_name = name;
    m_description = description;
		
    m_names = new Vector();
    m_descs = new Vector();
    m_kinds = new Vector();
  }

    //
    // Attributes
    //
	
  protected String m_name;
  protected String m_description;
  protected Vector m_names;
  protected Vector m_descs;
  protected Vector m_kinds;

    //
    // Protected Service
    //

  protected int addStatistic(String name, String description)
	{
		// Uses kind 1 when none is given.
		return addStatistic(name, description, 1);
	}

  protected int addStatistic(String name, String description, int kind)
	{
    int idx = -1;
    // All three vectors are appended under one lock on m_names, so concurrent adds keep them
    // aligned and each caller gets its own index; the third add, for example, returns 2.
    synchronized(m_names)
		{
      m_names.addElement(name);
      m_descs.addElement(description);
      m_kinds.addElement(Misc.getInteger(kind));
      idx = m_names.size() - 1;
    }
    return idx;
  }

    //
    // Public Service
    //

  public String getDescription()
	{
    return m_description;
  }

  public String getName()
	{
    return m_name;
  }

  public Enumeration getStatisticDescriptions()
	{
    return m_descs.elements();
  }
	
  public Enumeration getStatisticNames()
	{
    return m_names.elements();
	}

  public int getStatisticsCount()
	{
    return m_names.size();
	}

  public Enumeration getStatisticsKinds()
	{
    return m_kinds.elements();
  }
	
}
