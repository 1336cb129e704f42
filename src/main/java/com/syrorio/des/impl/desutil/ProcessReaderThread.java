/*
 * Copies one process output stream to a given OutputStream in 1024-byte chunks until read reports
 * end of stream. It then hands the stream to ProcessReader.doneWithStream, which closes it and,
 * once both of the process's streams are finished, waits for the exit value.
 */
package com.syrorio.des.impl.desutil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

class ProcessReaderThread extends Thread {
    private ProcessReader m_pr;
    private String m_name;
    private InputStream m_in;
    private OutputStream m_out;

    ProcessReaderThread(ProcessReader pr, InputStream in, OutputStream out, String name) {
        m_pr  = pr;
        m_in  = new BufferedInputStream(in);
        m_out = out;
        m_name = name;
    }

    public void run() {
        try {
            int len;
            byte[] buf = new byte[1024];

            while ((len = m_in.read(buf)) > 0) {
                m_out.write(buf, 0, len);
            }
            m_pr.doneWithStream(m_in);
        } catch (Exception ex) {
            System.out.println("An error occurred while trying to access the process " + m_name + ".");
            System.out.println(ex);
        }
    }
}
