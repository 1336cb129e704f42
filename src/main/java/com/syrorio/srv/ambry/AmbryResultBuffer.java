package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiDumpable;
import com.syrorio.srv.api.AgiSession;

import java.io.PrintStream;

/**
 * This class represents the results of a SQL query and returns one row at a time. 
 * 
 * It is similar to its parent AmbryResult, except that it runs asynchronously
 * in its own thread. Rows are fetched ahead of time and stored in a circular buffer.
 * This results in a memory-speed tradeoff.
 */
public class AmbryResultBuffer extends AmbryResult 
   implements AgiDumpable, Runnable
{
   /**
    * The thread pool used for the buffering threads. Allows us to reuse the
    * threads, and also to limit the number of threads allowed.
    */
   private static AmbryThreadPool   g_threadPool = new AmbryThreadPool("ResultBuffer",0);

   // Exception, if any, encountered when fetching data.
   private AmbryException               m_exception = null;
   
   // Circular buffer of fetched rows.
   private AmbryResultRow               m_buffer[];

   // Index of next row to fetch/remove
   private int                        m_nextInsert, m_nextRemove;
   
   // Low water mark. If we go below this, and the result is still open,
   // then we should begin filling the buffer again.
   private int                        m_lowWater;

   // In case multiple threads get used to access result 
   private boolean                     m_fetchStarted;

   // In case multiple threads get used to close result 
   private boolean                     m_closed;
   
   
   /**
    * To assist debugging, we keep a record of which thread allocated us.
    */
   private String m_allocatedByThread;
   
   // End constants and class vars
   //////////////////////////////////////////////////////////////////////////
   
   /**
    * The ResultBuffer constructor.
    * 
    * @param prevResult Previous query result
    * @throws AmbryNoBuffersException    If we cannot allocate a thread from the pool. 
    */
   AmbryResultBuffer( 
      AmbryResult         prevResult,
      AgiSession     ap,
      AmbryRowInfo    selectRowInfo,  
      AmbryRowInfo    clientRowInfo,
      int         bufferRows       
   ) throws AmbryNoBuffersException
   {
      // No SqlUnit is passed, so rows from the previous result are buffered without WHERE
      // filtering and one row at a time.
      super( prevResult, ap, null, selectRowInfo, clientRowInfo, bufferRows );

      // OK, initialize the row buffer.
      m_buffer = new AmbryResultRow[bufferRows];
      m_nextRemove = 0;
      m_nextInsert = 0;
      // The producer refills once fewer than half the slots hold rows. For example, bufferRows 10
      // gives a low-water mark of 5.
      m_lowWater = bufferRows / 2;
      m_fetchStarted = false;
      m_closed = false;

      m_allocatedByThread = Thread.currentThread().getName();

      // Try to allocate a thread.
      if (!g_threadPool.allocateThread(this))
      {
         // Don't close the previous result along with this one
         m_prevResult = null;

         // Call our own close method to close anything
         close();
         
         // At this point, we can't get a thread.
         throw new AmbryNoBuffersException();
      }  
   }


   /**
    * If an exception was encountered while fetching rows, close and throw it.
    */
   public synchronized void checkException() throws AmbryException
   {
      // A stored fetch exception closes the result before it is thrown.
      if (m_exception != null)
      {
         close();
         throw m_exception;
      }
   }
    
   /**
    * Close the result; shutdown any threads. The result can no longer be used after this.
    */
   public synchronized void close()
   {
      m_closed = true;
      // Wakes a thread blocked in wait() so it sees m_closed and leaves its loop.
      notify();   
      super.close();
   }


   /**
    * Dump the state of the buffer and the previous results.
    */
   public void dump(PrintStream out)
   {
      out.print("AmbryResultBuffer "+this+" allocated by "+m_allocatedByThread+" ");
      
      if (m_fetchStarted)
      {
         out.print("Fetch started, ");
         if (m_closed)
            out.print("has been closed");
         else
            out.print("currently holds "+rowCount()+" rows of data");
      }
      else
         out.print("Fetch not started");
      
      if (m_exception != null)
         out.println(" got exception "+m_exception.getMessage());
      else if (m_endOfRows)
        out.println(" at End of Rows");
      else
         out.println();

      if( m_prevResult != null )
        m_prevResult.dump( out );
   }


   /**
    * Static call to dump all buffers.
    */
   public static void dumpAll(PrintStream ps)
   {
      // Get the global thread pool to do this for us.
      ps.println("\nSilverStream Server Allocated Fetch-Ahead Buffers");
      g_threadPool.dumpAll(ps);
   }


   /**
    * Return true if the buffer is empty
    */
   private boolean empty()
   {
      return m_nextInsert == m_nextRemove;
   }


   public void finalize() throws Throwable
   {
      super.finalize();
      // Closes the result if the caller never did, so the pool thread is woken and can finish.
      close();
   }


   /**
    * Return true if the buffer is full
    */
   private boolean full()
   {
      return nextPos(m_nextInsert) == m_nextRemove;
   }


   /**
    * Fetches the next row from the buffer. If we go low, notify the associated
    * thread to start filling it.
    *
    * @return the next row in the result, null if we're done
    * @exception   com.syrorio.srv.ambry.AmbryException
    */
   protected synchronized AmbryResultRow getNextRow() 
      throws AmbryException
   {
      // The first read starts the background fetch.
      if (!m_fetchStarted)
         startQuery();

      // Wait until we have something to return.
      while(    !m_closed 
             && empty() 
             && !m_endOfRows 
             && m_exception == null
      )
      {
         try
         {
			wait();
         }
         catch (InterruptedException x)
         {
			// If we get interrupted, throw an exception
            throw new AmbryInternalException(x, AmbryRsrc.getIC(), AmbryRsrc.AmbryResultBufferIntr, null, null);
         }
      }

      // After close, reads fail even if rows are still buffered.
      if (m_closed)
         throw new AmbryInternalException(null, AmbryRsrc.getIC(), AmbryRsrc.AmbryResultBufferClosed, null, null);

      // If we have an exception, throw it now. 
      if (m_exception != null)
         throw m_exception;

      // We must be either at the end of rows or have rows to return at this point
      if (m_endOfRows && empty())
         return null;
      
      AmbryResultRow nextRow = m_buffer[m_nextRemove];
      // The slot is cleared so the buffer does not keep a reference to the row.
      m_buffer[m_nextRemove] = null;
      m_nextRemove = nextPos(m_nextRemove);
      
      // Check for low water. If we have no more rows left, we can still return it.
      // At this point we have a row, but if it's our last row, return with the
      // buffer still filling.
      if (underLowWater())
         notify();

     return nextRow;
   }


   /**
    * This method takes things up one level and calls its parent's method 
    * to get a row, then puts it in the circular buffer.
    */
   private synchronized void getNextRowInternal()
   {
      try
      {
         // run() only calls this when the buffer is not full. An overwrite here would lose an
         // unread row.
         if (full())
            throw new RuntimeException(AmbryRsrc.getString(AmbryRsrc.AmbryResultBufferFull));
                     
         // Get a row from our parent, if available.
         AmbryResultRow nextRow = super.getNextRow();
         if (nextRow != null)
         {
            m_buffer[m_nextInsert] = nextRow;
            m_nextInsert = nextPos(m_nextInsert);
         }
         // The reader is woken for a new row and for end of rows alike.
         notify();
      }
	  catch (AmbryException ex)
	  {
         m_exception = ex;
         notify();
	  }
      catch (Exception  ex)
      {
         // Other exceptions are wrapped as error 123 so the reader always receives an
         // AmbryException.
         m_exception = new AmbryInternalException(ex, AmbryRsrc.getIC(), AmbryRsrc.AmbryResultBufferEx, null, null);
         notify();
      }
   }


   /**
    * Wrap a position into the buffer range. Values one past either end are
    * moved back by the buffer length.
    */
   private int modulus(int val)
   {      
      // Only one buffer length is added or subtracted, so inputs must lie strictly between -length
      // and 2*length. All callers stay in that range.
      if (val >= m_buffer.length)
         val -= m_buffer.length;
      else if (val < 0)
         val += m_buffer.length;
      return val;    
   }


   /**
    * Return true if we have more rows to fetch
    */
   private synchronized boolean moreToFetch()
   {
      return !m_closed && !m_endOfRows && m_exception == null;
   }


   /**
    * Return the position after position "pos" in the array
    */
   private int nextPos(int pos)
   {
      return modulus(pos+1);
   }
   

   /**
    * Return the number of rows in the buffer.
    */
   private int rowCount()
   {
      // Works when the insert index has wrapped. With length 10, insert 2 and remove 7 give -5,
      // which wraps to 5 rows.
      return modulus(m_nextInsert-m_nextRemove);
   }
     

   /**
    * Called by the Thread Pool
    * Fills up the buffer, then waits to be notified when it needs to fill again.
    */
   public void run()
   {
      // When allocated, we are handed the thread to use.
      AmbryThread thr = (AmbryThread)Thread.currentThread();
      
      // The pool thread runs with the result's session while fetching and clears it before
      // returning to the pool.
      thr.setSession(m_ap,false);
      
      synchronized(this) 
      {
         try
         {
            // Wait until we're told to start by a notify() - see startQuery().
            while (moreToFetch() && !m_fetchStarted)
            {
               thr.markIdle("Waiting for fetch to be started");
               wait();
            }

            // Outer loop. Wait until we're told to refill. 
            while (moreToFetch())
            {
               // Fill the buffer until it is full or fetching stops.
               while (moreToFetch() && !full())
               {
                  thr.markBusy("Fetching SQL Results");
      
                  getNextRowInternal();
                  
                  // Allow other threads to run.
                  Thread.yield();
               }

               // We've filled the buffer. Now wait to be told to fill it again.
               while (moreToFetch() && !underLowWater())
               {
                  thr.markIdle("Waiting for room in the buffer");
                  wait();
               }
            }
         }
         catch (InterruptedException x)
         {
         }
      }
      // Reached when fetching ends or the thread is interrupted. The thread is marked free for
      // reuse either way.
      thr.resetSession();
      thr.markIdle("Free");
   }


   /**
    * Sets the number of available threads to be used for fetch-ahead buffering.
    */
   public static void setBufferCount(int count)
   {
      g_threadPool.setThreadCount(count);
   }


	/**
	 * Start the open or fetch.
	 */
	public synchronized void startQuery()
	{
       m_fetchStarted = true;
       // Wakes the producer waiting in run() for the fetch to start.
       notify();
       super.startQuery();
	}


   /**
    * Returns true if we're under the low water mark.
    */
   private boolean underLowWater()
   {
      return rowCount() < m_lowWater;
   }
}
