package com.syrorio.des.impl.desutil;

import java.io.IOException;
import java.io.InputStream;

public class ProcessReader {
    private Process    m_process;
    private String m_name;
    /**
     * Number of output streams fully read; 2 means both are drained.
     */
    private int        m_done;
    private int        m_exitValue;

    /**
     * Creates two threads to read from the InputStream and the ErrorStream.
     * Once both streams have been closed (done() == true) then the exitValue
     * may be correctly returned.
     *
     */
    public ProcessReader(Process process, String name) {
        m_name    = name;
        m_process = process;
        // If a reader thread fails, doneWithStream is never called for its stream and done() stays
        // false.
        try {
            ProcessReaderThread t1 = new ProcessReaderThread(this, m_process.getInputStream(), System.out, m_name);
            ProcessReaderThread t2 = new ProcessReaderThread(this, m_process.getErrorStream(), System.err, m_name);
            t1.start();
            t2.start();
        } catch(Exception ex) {
            System.out.println("An error occurred while trying to access the process " + m_name + ".");
            System.out.println(ex);
        }
    }

    public synchronized boolean done() {
        return m_done == 2;
    }

    public synchronized void doneWithStream(InputStream in) {
        // Internal synchronized method called from each ProcessReaderThread object.
        try {
            in.close();
        } catch (IOException ignore) { }

        // Read only after both streams reach end of file; the process may still be
        // running briefly after closing its streams, so wait for it to terminate.
        m_done++;
        if (m_done == 2) {
            try {
                m_exitValue = m_process.waitFor();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            if (m_exitValue != 0) {
                System.out.println("Process " + m_name + " exited with value " + m_exitValue + ".");
            }
        }
    }

    /**
     * Returns 0 until done() is true.
     */
    public synchronized int exitValue() {
        return m_exitValue;
    }
}
