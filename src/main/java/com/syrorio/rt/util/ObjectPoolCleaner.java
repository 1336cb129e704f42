/*
 * Periodically disposes of pool objects that the pool reports as untouched: each cycle sleeps,
 * passes every entry from getUntouchedObjects to disposeOf, then calls registerUntouchedObjects on
 * the pool.
 */
package com.syrorio.rt.util;

import java.util.LinkedList;

/**
* ObjectPoolCleaner.java
*/

class ObjectPoolCleaner implements Runnable 
{
	private AgoGenericObjectPool m_pool;
	long m_sleepMillis;

	public ObjectPoolCleaner(AgoGenericObjectPool pool,
							 long sleepMillis)
	{
		m_pool = pool;
		m_sleepMillis = sleepMillis;
	}

    public void run() 
   {
    	// A zero or negative interval ends run at once, so no cleaning ever happens.
    	if(m_sleepMillis <= 0) return;
    	
    	// repeat forever...
    	for(;;) {
    		
			// sleep a while...
			try { Thread.sleep(m_sleepMillis);} catch(InterruptedException e) {}

			LinkedList untouched = m_pool.getUntouchedObjects();
		
			int ualength = untouched.size();
			int i;
			for(i=0; i < ualength; i++) {
				Object o = untouched.removeFirst();
				m_pool.disposeOf(o);
			}

			m_pool.registerUntouchedObjects();
		}
	}

}
