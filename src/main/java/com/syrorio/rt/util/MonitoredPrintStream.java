package com.syrorio.rt.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <code>MonitoredPrintStream</code> is a print stream that watches an input stream and notifies its listeners once that input
 * stream ends.
 */
public class MonitoredPrintStream extends PrintStream implements Runnable {

	/**
	 * Constructs a new monitored print stream which forwards data written to it to the specified output stream. When the monitored
	 * input stream ends, all registered listeners are notified and this stream is closed.
	 *
	 * @param in
	 *            The input stream to monitor; may be null, in which case no monitoring takes place.
	 * @param out
	 *            The output stream to which all data written by this stream is forwarded.
	 */
	public MonitoredPrintStream(InputStream in, OutputStream out) {
		super(out);

		m_monitor = in;

		if (m_monitor != null) {
			m_thread = new Thread(this, "Print Stream Monitor");
			// Daemon, so a monitor blocked in read() does not keep the JVM running.
			m_thread.setDaemon(true);
			m_thread.start();
		}
	}

	/**
	 * Adds the specified listener, which is notified when the monitored stream ends.
	 * 
	 * @param listener
	 *            A listener for closing of the stream.
	 */
	public void addListener(AgiMonitoredStreamNotification listener) {
		m_listeners.addElement(listener);
	}

	/**
	 * Closes the stream and stops the monitoring thread.
	 */
	public void close() {
		super.close();

		if (m_thread != null) {
			Thread thread = m_thread;
			// The field is cleared before interrupting, so a repeated close (for example, the one run
			// makes) does not try to interrupt the thread again.
			m_thread = null;
			if (thread != Thread.currentThread()) {
				thread.interrupt();
			}
		}

	}

	/**
	 * Removes the specified listener such that it no longer receives notification of when the stream is closed.
	 * 
	 * @param listener
	 *            The listener that no longer wants notification of the closing of the stream.
	 */
	public void removeListener(AgiMonitoredStreamNotification listener) {
		m_listeners.removeElement(listener);
	}

	/**
	 * Reads the monitored input stream until it ends or fails, then notifies the listeners and closes this stream.
	 */
	public void run() {
		// read() returns -1 at end of stream. Any exception is treated as end of stream too.
		try {
			int read = 0;

			do {
				read = m_monitor.read();
			} while (read >= 0);
		} catch (Exception except) {
			// Swallow, as we are done...
		}

		// The monitored stream has ended
		Enumeration e = m_listeners.elements();
		// Listeners are notified on the monitor thread before this stream is closed.
		while (e.hasMoreElements()) {
			AgiMonitoredStreamNotification n = (AgiMonitoredStreamNotification) e.nextElement();

			n.notifyClosed(this);
		}

		// Force close anyway...
		close();
	}

	//
	// Private instance data...
	//
	private Vector m_listeners = new Vector();

	private InputStream m_monitor;

	private Thread m_thread;
}
