package com.syrorio.rt.util;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
* MuxPrintStream.java
*
* This class extends PrintStream and provides MultiplexedOutput to multiple
* PrintStreams.  As each child print stream is closed, it notifies this parent
* class via the AgiMonitoredStreamNotification interface.  This parent class
* can then remove the stream from the lists.
*/

public class MuxPrintStream extends PrintStream implements AgiMonitoredStreamNotification
{
	// A list of the children PrintStreams that this class wraps
	private PrintStream[] m_children;

	/**
	 * The base PrintStream gets a PvNullOutputStream; every overridden method writes to m_children
	 * instead, so output only reaches the children. It starts with exactly one child, out.
	 */
	public MuxPrintStream(PrintStream out) { 
		// Create an empty PrintStream for this class, to maintain
		// some degree of 'normal' behavior for base classes of
		// this class
		super(new PvNullOutputStream());

		// Create the return array and store the only outputStream specified
		m_children = new PrintStream[1];
		m_children[0] = out;
	}

	/** Adds a PrintStream to which all the printed data of this 
	 * PrintStream will be idempotently written.  
	 */
	public synchronized void addStream(PrintStream stream)
	{
		// Replace the old array with a new array of length old+1
		// This is so that printing is cheap
		PrintStream newChildren[] = null;
		// m_children is null after close() or after the last child was removed, so adding starts a
		// fresh one-element array.
		if (m_children ==  null) {
			newChildren = new PrintStream[1];
		} else {
			// Copy-on-write: the array is replaced, never grown in place. Duplicates are not
			// checked, so a stream added twice receives everything twice.
			newChildren = new PrintStream[m_children.length+1]; 
			System.arraycopy(m_children, 0, newChildren, 0, m_children.length);
		}
			
		newChildren[newChildren.length - 1] = stream;

		m_children = newChildren;
	}

	/** 
	 * For each of the child PrintStreams, check if the stream has exhibited an error,
	 * and if so, remove it from the list of children.
	 */
    private synchronized void cleanDeadStreams() 
    {
        // i advances only when nothing was removed, because removeStream shifts later children
        // down into slot i. The null check repeats because removing the last child sets m_children
        // to null.
        for (int i = 0; ((m_children != null) && (i < m_children.length)); ) {
            // checkError also flushes the child. A child that reports an error is dropped and gets
            // no further output.
            if (m_children[i].checkError()) {
                removeStream(m_children[i]);
            } else {
                i++;
            }
        }
    }

	/** 
	 * Closes each of the child PrintStreams and drops the list of children.
	 */
	public synchronized void close() 
	{
		if (m_children != null) {
			PrintStream stale_children[] = m_children;
			
			// The field is cleared before the children are closed. A child that calls back
			// notifyClosed then finds nothing to remove, and every later print or write does
			// nothing until addStream is called again.
			m_children = null;	

			for (int i = 0; i < stale_children.length; i++) {
				stale_children[i].close();
			}
		}
	}

	/**
 	 * Forces the data of each of the child PrintStreams to be 
	 * actually written, and then calls checkError to remove dead streams.
 	 */
	public synchronized void flush() 
	{
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].flush();
			}

			// Dead children are pruned after each flush, print, println and write, not before, so
			// a failing child is still handed the current call.
			cleanDeadStreams();
		}
	}

	/**
	 * Demo: each argument names a file that receives the same output as System.out. A file that
	 * cannot be opened ends the program with exit code 1.
	 */
	public static void main(String argv[])
	{
		try {
			MuxPrintStream p = new MuxPrintStream(System.out);
			for (int i = 0; i < argv.length; i++) {
				PrintStream ps = new PrintStream(new FileOutputStream(argv[i]));
				p.addStream(ps);
			}
			p.println("Here's a line written to all the output streams at once!");
			p.println();
			p.print("The rep of p is ");
			p.print(p);
			p.println();
			p.print("A string written in two halves");
			p.println();
			p.print("Some other types: ");
			p.print(3.1415900000000003);
			p.print('\t');
			p.print(6666);
			char array[] = {' ', 'a', 'b', 'c', 'd'};
			p.print(array);
			p.println();
			p.println("Another line written to all the streams!");
			// Index 0 is System.out, so removing index 1 each time drops one file per line while
			// the console keeps receiving everything.
			while (p.m_children.length > 1) {
				p.removeStream(p.m_children[1]);
				p.println("This line should be written to one fewer file!");
			}
			p.flush();
			p.removeStream(System.out);
			p.close();
			System.out.println("Success!");
		} catch (Exception ex) {
			System.out.println("Caught exception " + ex);
			ex.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

    /**
     * This static method inserts MuxPrintStreams into System.out and 
     * System.err so that both can have other output streams added.  
     * This gives developers a hook for getting logging output that 
     * is being thrown to System.out and System.err.  
     */
    public static void makeSystemOutErrMultiplexer()
    {
        synchronized (System.out) 
        {
            // An existing MuxPrintStream is left in place, so repeated calls never wrap System.out
            // twice. The lock is taken on the stream being replaced.
            if (!(System.out instanceof MuxPrintStream)) {
                MuxPrintStream muxps = new MuxPrintStream(System.out);
                System.setOut(muxps);
            }
        }
        synchronized (System.err) 
        {
            if (!(System.err instanceof MuxPrintStream)) {
                MuxPrintStream muxps = new MuxPrintStream(System.err);
                System.setErr(muxps);
            }
        }
    }
    
    /**
     * When called by one of the children of the Multiplex, the
     * child is removed from the list off children.
     */
	public void notifyClosed(PrintStream mps)
	{
		// This method is not synchronized itself; removeStream takes the lock.
		removeStream(mps);
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void print(char value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].print(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void print(double value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].print(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void print(float value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].print(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void print(int value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].print(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void print(long value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].print(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void print(Object value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].print(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void print(String value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].print(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void print(boolean value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].print(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void print(char[] value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].print(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children and a carriage-return appended.
     */
	public synchronized void println() 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].println();
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children and a carriage-return appended.
     */
	public synchronized void println(char value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].println(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children and a carriage-return appended.
     */
	public synchronized void println(double value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].println(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children and a carriage-return appended.
     */
	public synchronized void println(float value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].println(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children and a carriage-return appended.
     */
	public synchronized void println(int value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].println(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children and a carriage-return appended.
     */
	public synchronized void println(long value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].println(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children and a carriage-return appended.
     */
	public synchronized void println(Object value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].println(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children and a carriage-return appended.
     */
	public synchronized void println(String value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].println(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children and a carriage-return appended.
     */
	public synchronized void println(boolean value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].println(value);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children and a carriage-return appended.
     */
	public synchronized void println(char[] value) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].println(value);
			}
			cleanDeadStreams();
		}
	}

	/**
	 * Removes a PrintStream from the list of children.
	 */
	public synchronized void removeStream(PrintStream stream)
	{
		// Replace the old array with a new array of length old-1
		// This is so that printing is cheap
		PrintStream newChildren[] = null;

		if (m_children !=  null) {
			for (int i = 0; i < m_children.length; i++) {
				// Children are matched by equals, and only the first occurrence is removed. A
				// stream that is not a child leaves the array unchanged. A null stream throws
				// NullPointerException while any child is present.
				if (stream.equals(m_children[i])) {
					// Removing the only child leaves newChildren null, so m_children becomes null
					// and all output stops.
					if (m_children.length > 1) {
						newChildren = new PrintStream[m_children.length-1]; 
						// This is the number of children after i. Example: with length 4 and i 1,
						// slot 0 is copied, then the 2 children from index 2 fill slots 1 and 2.
						int toMoveToken = m_children.length - 1 - i;
						System.arraycopy(m_children, 0, newChildren, 0, i);
						System.arraycopy(m_children, i+1, newChildren, i, toMoveToken);
					}
					m_children = newChildren;
					return;
				}
			}
		}
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void write(int b) 
	{   
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].write(b);
			}
			cleanDeadStreams();
		}
	}

	/**
     * To be printed to all of the children.
     */
	public synchronized void write(byte buf[], int off, int len) 
	{  
		if (m_children != null) {
			for (int i = 0; i < m_children.length; i++) {
				m_children[i].write(buf, off, len);
			}
			cleanDeadStreams();
		}
	}
}
