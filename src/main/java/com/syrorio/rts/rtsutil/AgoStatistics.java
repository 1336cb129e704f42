/*
 * Keeps a named set of long counters whose slots are laid out by an AgiStatisticsDescriptor. The
 * array is sized from the descriptor's statistic count at construction. Callers change a slot by
 * index with inc, dec, set and reset. getArrayofValues returns a copy of the values and getValues
 * walks the live array. An owner flag starts true and can only be cleared.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgiStatisticsDescriptor;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class AgoStatistics
  implements AgiStatistics,
  Serializable
{
  static final long serialVersionUID = 8888981689156488570L;

    //
    // Private Constructor
    //

  private AgoStatistics()
	{
  }

    //
    // Public Constructor
    //
    
  public AgoStatistics(String name,
					 String description,
					 AgiStatisticsDescriptor descs)
	{
    super();

    m_name = name;
    m_description = description;
    m_descs = descs;
    // Statistics added to the descriptor after this point get no slot, and any index at or past
    // this length throws ArrayIndexOutOfBoundsException.
    m_stats = new long[descs.getStatisticsCount()];
    m_isOwnerAlive = true; // The owner is alive
    
  }
	
    //
    // Attributes
    //
	
  protected String m_name;
  protected String m_description;
  protected AgiStatisticsDescriptor m_descs;
  protected long[] m_stats;
  protected boolean m_isOwnerAlive;

    //
    // Service
    //

  public Object clone()
	{
    try
    {
      AgoStatistics theClone = (AgoStatistics)super.clone();
      // super.clone copies fields shallowly, so the counter array is copied again to keep the
      // clone's counts apart from this object's; the name, description and descriptor stay shared.
      theClone.m_stats = theClone.m_stats.clone();
	  
      return theClone;
    }
    catch(CloneNotSupportedException e)
		{
		throw new RuntimeException("Clone error: " + e);
		}
  }
  
  public void dec(int index)
	{
    m_stats[index]--;
  }

  public void dec(int index, long value)
	{
    m_stats[index] -= value;
  }

  public long[] getArrayofValues()
	{
    // Returns a copy, so changing the returned array does not touch the live counters.
    return ((AgoStatistics)clone()).m_stats;
  }

  public String getDescription()
	{
    return m_description;
  }

  public AgiStatisticsDescriptor getDescriptor()
	{
    return m_descs;
  }

  public String getName()
	{
    return m_name;
  }

  public long getValue(int index)
	{
    return m_stats[index];
  }

  public Enumeration getValues()
	{
    return new Enumeration()
			{
			int mm_count;
			public boolean hasMoreElements()
			{
				// Reads the live array, so counts changed during the walk show up in later
				// elements.
				return mm_count < m_stats.length;
			}
			public Object nextElement()
			{
				if (mm_count < m_stats.length)
				{
					return new Long(m_stats[mm_count++]);
				}
				else
				{
					throw new NoSuchElementException("AgoStatistics Enumeration");
				}
			}
      };
  }

  public void inc(int index)
	{
    m_stats[index]++;
  }

  public void inc(int index, long value)
	{
    m_stats[index] += value;
  }

  public boolean isOwnerObjectAlive()
	{
		if (m_isOwnerAlive == true)
			return true;
		else
			return false;
	}

  public void markOwnerObjectUnavailable()
	{
		m_isOwnerAlive = false;
	}

  public void reset(int index)
	{
    m_stats[index] = 0;
  }
  
  /**
   * Only this method takes the object's lock; the per-index updates do not.
   */
  public synchronized void resetAll(String name, String description)
	{
    m_name = name;
    m_description = description;
    for (int ii = 0; ii < m_stats.length; ++ii)
		{
      m_stats[ii] = 0;
    }
  }

  public void set(int index, long value)
	{
    m_stats[index] = value;
  }
}
