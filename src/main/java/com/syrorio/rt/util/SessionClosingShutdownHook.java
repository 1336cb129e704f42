package com.syrorio.rt.util;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * This class is used to add a JVM shutdown hook in JAVA versions
 * 1.3.0 or later and to close all Agent Server sessions when the
 * VM terminates, so that no session holders are left in a
 * non-functional state.
 *  
 */
class SessionClosingShutdownHook extends Thread
{
    /**
     * Only one hook exists. Later calls with a different session list are ignored.
     */
    private static SessionClosingShutdownHook m_hook = null;
    private AgiRemoteServerSessionList m_sessionList;


    /**
     * Method used to create the shutdown hook; only the first call
     * creates it.
     */
    protected static void createShutdownHook(AgiRemoteServerSessionList sessionList)
    {
        if(m_hook == null)
        {
            m_hook = new SessionClosingShutdownHook(sessionList);
        }
    }

    
    /**
     * HIDDEN constructor which adds this (Thread class) as a JVM shutdown
     * hook.
     */
    private SessionClosingShutdownHook(AgiRemoteServerSessionList sessionList)
    {
        // Below 1.3.0 nothing is registered and m_sessionList stays null. A registration failure
        // is only printed. m_hook stays set in both cases, so there is no retry.
        if(AGC.javaVersionIsCompatible(1,3,0))
        {
            try
            {
                m_sessionList = sessionList;
                Runtime.getRuntime().addShutdownHook(this);
            }
            catch(Throwable t)
            {
                System.out.println("Unable to add shutdown hook");
            }
        }
    }

    
    /**
     * Overrides the thread's run method so that it cleans up sessions.
     */
    public void run()
    {
        // Set global variable to show that we're closing the JVM.
        AGC.IN_JVM_SHUTDOWN = true;

        // Get all sessions...
        if (m_sessionList == null) return;
        
        // Nothing is closed when the list or its enumeration is null.
        Enumeration sessions = m_sessionList.getRemoteServerSessions();
        if (sessions == null) return;
        
        // Put the sessions in an arraylist - we don't want to get an 
        // exception while the set is being modified...
        ArrayList l = new ArrayList();
        // The sessions are copied first because closing them may change the list while it is being
        // enumerated.
        while (sessions.hasMoreElements())
        {
            l.add(sessions.nextElement());
        }
        
        // Close all sessions...
        for (int i=0; i<l.size(); i++)
        {
            AgrServerSession s = (AgrServerSession)l.get(i);
            // An error from one session is ignored so the remaining sessions are still closed.
            try
            {
                s.close();
            }
            catch (Exception e)
            {
        
            }
        }
    }
}
