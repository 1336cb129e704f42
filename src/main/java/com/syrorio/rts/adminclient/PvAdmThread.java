package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.adminapi.AgiAdmThread;

import java.text.ParseException;
import java.util.Date;

/**
 * Filled by initFromMetaData. Until then m_startDate is null, and equals, hashCode, getUniqueName
 * and toString would throw NullPointerException.
 */
public class PvAdmThread implements AgiAdmThread
{
    private String     m_name;
    private String     m_state;
    private Date       m_startDate;
    private long       m_busyTime;
    private PvAdmSession m_assocSession;

    private AgoRsrcMgr m_IC = PvrAdmResources.getIC();


    //---------------- BEGIN OVERLOADED OBJECT METHODS ----------------------------
    /**
     * Overloaded from Object, this method will compare the passed in AgiAdmThread with
     * the receiving thread for similarity.
     *
     * @return true if the two AgiAdmThreads are equivalent.
     */
    public boolean equals(Object obj) {
        boolean eq = false;

        // Equality uses the unique name, which includes busy time and state. Two snapshots of the
        // same thread with different busy times are unequal.
        if (obj != null && obj instanceof PvAdmThread) {
            PvAdmThread info = (PvAdmThread)obj;
            if (getUniqueName().equals(info.getUniqueName())) {
                eq = true;
            }
        }

        return(eq);
    }
    //---------------- END OVERLOADED OBJECT METHODS ------------------------------


    // Implementation of AgiAdmThread

    /*
     * Returns the associated session if hasAssociatedSession() returns
     * true; otherwise it returns null.
     */
    public AgiAdmSession getAssociatedSession() {
        return(m_assocSession);
    }


    /**
     * @return the time this AgiAdmThread has held its current session
     */
    public long getBusyTime() {
        return(m_busyTime);
    }


    /**
     * @return the name of this AgiAdmThread
     */
    public String getName() {
        return(m_name);
    }

    /**
     * @return the timestamp for the moment this AgiAdmThread was started
     */
    public Date getStartDate() {
        return(m_startDate);
    }

    /**
     * @return the state of this AgiAdmThread
     */
    public String getState() {
        return(m_state);
    }


    /**
     * Get a string representation that should be unique.
     *
     * @return  a string with the identity information for this object
     */
    public String getUniqueName() {
        // Build a string to uniquely identify this object
        String un = getClass().getName() + ": ";

        un += m_name + ":";
        un += m_state + ":";
        // Requires a start date. A StartDate property that is missing from the metadata leaves
        // this null and throws here.
        un += m_startDate.toString() + ":";
        un += (new Long(m_busyTime)).toString() + ":";
        // The session contributes its own toString, so the session's identity is part of this
        // thread's.
        un += (m_assocSession != null ? m_assocSession.toString() : "");

        return(un);
    }


    /**
     * Indicates whether this AgiAdmThread object has an associated AgiAdmSession.

     * @return true if the thread is associated with a session; otherwise returns false.
     */
    public boolean hasAssociatedSession() {
        return(m_assocSession != null);
    }



    /**
     * Overloaded from super's implementation to return an int that
     * represents this object.
     *
     * @see Object#hashCode
     */
    public int hashCode() {
        return(getUniqueName().hashCode());
    }



    /**
     * Initialize a PvAdmThread with the information present in a meta node.
     */
    void initFromMetaData(MetaData meta) throws ParseException {
        m_name = (String)meta.getProperty("Name");
        m_state = (String)meta.getProperty("State");
        m_startDate = (Date)meta.getProperty("StartDate");
        m_busyTime = AgConvert.toPrimitiveLong(meta.getProperty("BusyTime"));

        // Only the first child is inspected. A Session node in any other position is ignored.
        MetaData    child = meta.getFirstChild();
        if(child != null && "Session".equals(child.getType()))
        {
            m_assocSession = new PvAdmSession();
            m_assocSession.initFromMetaData(child);
        }
    }


   /**
     * Retrieve a string representation of this object containing its
     * primary attributes.  This method is supported primarily for debugging
     * purposes.
     *
     * @return  a string representation of this AgiAdmThread object.
     */
    public String toString() {
        // The hex hash comes from the unique name, which includes busy time.
        String  text = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
        String  summary[] = new String[5];
        summary[0] = m_name;
        summary[1] = m_state;
        summary[2] = m_startDate.toString();
        summary[3] = (new Long(m_busyTime)).toString();
        summary[4] = (m_assocSession != null ? m_assocSession.toString() : "");
        // Message 259 takes five fields, in the order name, state, start date, busy time, session.
        text += m_IC.buildMessage(259, summary);

        return(text);
    }
}
