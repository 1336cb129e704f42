/*
 * A worker thread owned by one server session. It waits on its own monitor until runOnce hands it
 * a session, runs that session once to deliver the loaded messages, returns the server session to
 * the pool, and waits again. The same thread is reused across deliveries until shutdown ends its
 * loop.
 */
package com.syrorio.srv.ejb2.message;

import com.syrorio.shr.ejb2.util.AgoEJB2Debug;

import javax.jms.JMSException;
import javax.jms.Session;

final class AgoJMSMessageThread extends Thread {

	private boolean m_wait = true;
	private boolean m_stop = false;
	private Session m_session;
	private AgoJMSServerSession m_jmsSrvSess;

	public  AgoJMSMessageThread(AgoJMSServerSession jmsss)
		throws javax.jms.JMSException {

		m_jmsSrvSess = jmsss;
		m_session = jmsss.getSession();
	}
	
	public synchronized void run()
	{
		
		for ( ;  ; ) {
			// The loop re-checks the flag after every wakeup, so spurious wakeups and interrupts
			// leave the thread waiting.
			while ( m_wait ) {
				try {
					wait();
				}
				catch (InterruptedException e) {
				}
			}

			// After the wait loop m_wait is false, so only m_stop ends the thread; shutdown clears
			// m_wait as well so the thread wakes up to see it.
			if ( m_wait || m_stop )
				return;

			// Session.run executes while this monitor is held, so runOnce and shutdown block until
			// the delivery finishes.
			m_session.run();	
			try {
				// The server session returns itself to the pool, which may keep it or clean it up
				// if the pool is full.
				m_jmsSrvSess.ReturnServerSession(m_jmsSrvSess);
			}
			catch (JMSException ex) {
				AgoEJB2Debug.traceException(ex);
			}

			// Clearing the session and setting m_wait sends the thread back to waiting for the
			// next runOnce.
			m_session = null;
			m_wait = true;
			
		}
	}

	public synchronized void runOnce(Session session) {
		
		m_session = session;	
		m_wait = false;
		notify();
	}

	public synchronized void shutdown() {
		m_wait = false;
		m_stop = true;
		notify();
	}
}
