/*
 * Declares the content cache statistics: entries created, hits, entries that could not be cached,
 * entries evicted to make room, entries flushed as stale, and the current size in bytes. The
 * static block builds the one descriptor and adds the six statistics, keeping each returned int in
 * its constant. It then publishes the instance through getDescriptor.
 */
package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

//=============================================================================
// Class AgoContentCacheStats
//=============================================================================
public class AgoContentCacheStats extends AgoStatisticsDescriptor
{
  //---------------------------------------------------------------------------
  // Constructor.
  //---------------------------------------------------------------------------
  private AgoContentCacheStats(String szName, String szDescription)
  {
    super(szName, szDescription);
  }

  //---------------------------------------------------------------------------
  // Get descriptor object
  //---------------------------------------------------------------------------
  public static AgoContentCacheStats getDescriptor() { return g_statsDescriptor; }

  /* Stats definitions */
  public static final int CACHE_NEW;
  public static final int CACHE_HIT;
  public static final int CACHE_MISS;
  public static final int CACHE_LRU;
  public static final int CACHE_FLUSH;
  public static final int CACHE_SIZE;
  
  private static final AgoContentCacheStats g_statsDescriptor;

  static
  {
    AgoContentCacheStats desc;

    desc = new AgoContentCacheStats("Http Daemon", "Statistics related to HTTP processing");

    // Five of these calls use the two-argument addStatistic. Only CACHE_SIZE, whose description
    // gives the unit as bytes, passes the extra argument 2.
    CACHE_NEW = desc.addStatistic("Cache.New", "Number of new entries created in this cache");
    CACHE_HIT = desc.addStatistic("Cache.Hit", "Number of cache hits (entries found)");
    CACHE_MISS = desc.addStatistic("Cache.Miss", "Number of entries that could not be cached (typically because the entry is too large)");
    CACHE_LRU = desc.addStatistic("Cache.LRU", "Number of entries removed from the cache to make room for new entries");
    CACHE_FLUSH = desc.addStatistic("Cache.Flush", "Number of entries removed from the cache because they were stale");
    CACHE_SIZE = desc.addStatistic("Cache.Size", "Current size of cache in use, in bytes",
                                   2);

    // This is assigned last, so the descriptor holds all six entries before it can be reached
    // through getDescriptor.
    g_statsDescriptor = desc;
  }
}
