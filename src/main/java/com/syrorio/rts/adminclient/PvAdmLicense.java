package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.adminapi.AgiAdmLicense;

import java.util.StringTokenizer;

/** Represents a particular application server license.  For purposes of this implementation, 
    a license is a semicolon delimited string that must be interpreted for display purposes. 
    The fields in the license string are:
    <ol>
    <li>name of the issuer</li>
    <li>serial number</li>
    <li>allowed number of users</li>
    <li>expiration date</li>
    <li>admin server name</li>
    <li>allowed number of processors</li>
    </ol>
*/
public class PvAdmLicense implements AgiAdmLicense 
{
    /* construction */

    public PvAdmLicense(String licenseString) {
        // Fields are read in the order listed in the class comment. StringTokenizer skips empty
        // fields, so ";;" counts as one delimiter and every later field moves up one place.
        m_licenseString = licenseString;
        // For the short description, the license has (1) NumProcessors (2) NumUsers (3) ExpirationDate
        StringTokenizer tok = new StringTokenizer(licenseString, ";");
        m_issuer = PvAdmHelper.nextToken(tok);
        m_serialnumber = PvAdmHelper.nextToken(tok);
        m_numusers = PvAdmHelper.nextToken(tok);
        m_expirationdate = PvAdmHelper.nextToken(tok);
        m_server = PvAdmHelper.nextToken(tok);
        m_numprocessors = PvAdmHelper.nextToken(tok);
        // A negative count becomes "Unlimited" and a blank expiration becomes "None", and the
        // getters return these replacements. Example: "iss;17;-1;x;srv1;4" gives users
        // "Unlimited", processors "4" and expiration "x".
        if ( AgConvert.toPrimitiveInteger(m_numusers) < 0 )
            m_numusers = "Unlimited";
        if ( AgConvert.toPrimitiveInteger(m_numprocessors) < 0 )
            m_numprocessors = "Unlimited";
        if ( "".equals(m_expirationdate.trim()) )
            m_expirationdate = "None";
        // Must run after the replacements above, since it reads the adjusted fields.
        m_description = getShortLicenseDisplayString();
    }

    /* public methods */
    
    /** Return true if the specified object is the same license as this one */
    public boolean equals(Object obj) {
        boolean eq = false;
        if ( obj != null && obj instanceof PvAdmLicense ) {
            PvAdmLicense info = (PvAdmLicense) obj;
            if ( getUniqueName().equals(info.getUniqueName()) )
                eq = true;
        }
        return eq;
    }

// implements AgiAdmLicense
    public String getDescription() {
        return m_description;
    }
    
// implements AgiAdmLicense
    public String getExpirationDate() {
        return m_expirationdate;
    }

// implements AgiAdmLicense
    public String getIssuer() {
        return m_issuer;
    }

// implements AgiAdmLicense
    public String getLicenseString() {
        return m_licenseString;
    }

// implements AgiAdmLicense
    public String getNumProcessors() {
        return m_numprocessors;
    }

// implements AgiAdmLicense
    public String getNumUsers() {
        return m_numusers;
    }

// implements AgiAdmLicense
    public String getSerialNumber() {
        return m_serialnumber;
    }

// implements AgiAdmLicense
    public String getServerName() {
        return m_server;
    }
    
    private String getShortLicenseDisplayString() {
        String msg;
        // The processor count takes precedence over the user count. When neither converts to a
        // value above zero, message 44 is used alone.
        if ( AgConvert.toPrimitiveInteger(m_numprocessors) > 0 )
            msg = m_numprocessors + m_IC.getString(42);
        else if ( AgConvert.toPrimitiveInteger(m_numusers) > 0 )
            msg = m_numusers + m_IC.getString(43);
        else
            msg = m_IC.getString(44);
        // The expiration is appended unless it is blank or the "None" placeholder set in the
        // constructor.
        if ( !m_expirationdate.trim().equals("") && !m_expirationdate.equals("None") )
            msg += m_IC.getString(45) + " " + m_expirationdate;
        return msg;
    }
    
    /** Returns the unique name of this object.
    */
    public String getUniqueName() {
        // Two licenses are equal exactly when their full license strings match, and hashCode uses
        // the same name.
        String un = getClass().getName() + ":";
        un = un + m_licenseString;
        return un;
    }

    /** Returns a hash code value for this object.  This method is supported for
        the benefit of hashtables such as those provided by java.util.Hashtable.
    */
    public int hashCode() {
        return getUniqueName().hashCode();
    }

    /* Returns a readable string of this object, including its properties.
     */
    public String toString() {
        String str = getClass().getName() + "@" + 
            Integer.toHexString(hashCode()) + ": ";       
        String[] summary = new String[7];
        summary[0] = m_description;
        summary[1] = m_issuer;
        summary[2] = m_numusers;
        summary[3] = m_numprocessors;
        summary[4] = m_expirationdate;
        summary[5] = m_server;
        summary[6] = m_serialnumber;
        str += m_IC.buildMessage(237, summary);        
        return str;
    }

    /* member data */
    private String m_description;
    private String m_issuer;
    private String m_numusers;
    private String m_numprocessors;
    private String m_expirationdate;
    private String m_server;
    private String m_serialnumber;
    private String m_licenseString;
    private AgoRsrcMgr m_IC = PvrAdmResources.getIC();
    
}
