/*
 * Keeps a fixed-size ring buffer of recent thread status events, which AmbryThread fills from
 * markBusy and markIdle. Nothing is recorded or dumped until initialize has created the array;
 * before that, addEntry and dumpLog return at once. Once full, each new entry overwrites the
 * oldest slot, and dumpLog walks the whole ring once, oldest first.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.srv.api.AgiSession;

import java.io.PrintStream;
import java.util.Date;

public class AmbryThreadLog
{
    private static int              g_logSize;
    private static AmbryThreadLog[] g_log;
    /**
     * Index of the slot the next entry will fill; once the buffer has wrapped, it is also the
     * oldest entry.
     */
    private static int              g_next;
    private String                  m_threadName;
    private String                  m_sessionID;
    private String                  m_status;
    private long                    m_timestamp;

    private AmbryThreadLog(String threadName, String sessionID, String status, long timestamp) {
        m_threadName = threadName;
        m_sessionID = sessionID;
        m_status = status;
        m_timestamp = timestamp;
    }

    public static void addEntry(AmbryThread thread, String status, long timestamp) {
        if (g_log == null) { return; }
        String name = thread.getName();
        AgiSession sess = thread.getSession();
        String sessID = null;
        if (sess != null) {
            // The session ID is read through an AgiAdmSession cast; a thread with no session is
            // logged with a null ID.
            sessID = ((AgiAdmSession)sess).getID();
        }
        // Locking the array keeps concurrent threads from filling the same slot or advancing
        // g_next twice for one entry.
        synchronized (g_log) {
            if (g_log[g_next] == null) {
                g_log[g_next] = new AmbryThreadLog(name, sessID, status, timestamp);
            } else {
                g_log[g_next].m_threadName = name;
                g_log[g_next].m_sessionID = sessID;
                g_log[g_next].m_status = status;
                g_log[g_next].m_timestamp = timestamp;
            }
            // Wraps around: with a size of 4, after slot 3 is written g_next goes back to 0, so
            // the next entry replaces the oldest.
            if (++g_next >= g_log.length) {
                g_next = 0;
            }
        }
    }

    private void dumpEntry(PrintStream out) {
        out.println(new Date(m_timestamp) + "\t" + m_threadName + "\t" + m_sessionID + "\t" + m_status);
    }

    public static void dumpLog(PrintStream out) {
        if (g_log == null) {
            return;
        }
        out.println("\nDump of most recent thread events");
        synchronized (g_log) {
            // Starts at g_next so output runs oldest to newest; slots never filled before the
            // first wrap are null and are skipped.
            int i = g_next;
            do {
                if (g_log[i] != null) {
                    g_log[i].dumpEntry(out);
                }
                if (++i >= g_log.length) {
                    i = 0;
                }
            }
            while (i != g_next);
        }
    }

    public static void initialize(int logSize) {
        g_logSize = logSize;
        g_next = 0;
        g_log = new AmbryThreadLog[g_logSize];
    }
}
