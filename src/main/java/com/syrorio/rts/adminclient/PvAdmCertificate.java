/*
 * Holds one certificate's holder, issuer, validity, fingerprint and encoded form, all filled in by
 * initFromMetaData from a MetaData record whose "Name" value is a string array. Only the type is
 * set at construction, so every other getter returns null, 0 or false until initFromMetaData has
 * run with a certificate present. Equality and hashing both go through getUniqueName, so they
 * always agree. toString and getTypeDesc turn the data into a summary with the numbered strings
 * and messages of the resource manager fetched in the constructor.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmCertificate;

/**
 * The class represents a certificate (public key infrastructure).
 *
 */
public class PvAdmCertificate
    implements AgiAdmCertificate
{
    private String m_type; 
    private String m_holdercountry;
    private String m_holderstate;
    private String m_holderlocality;
    private String m_holderorg; 	
    private String m_holderorgunit;
    private String m_holdercommname;
    private String m_holderemail;
    private String m_issuercountry;
    private String m_issuerstate;
    private String m_issuerlocality;
    private String m_issuerorg;
    private String m_issuerorgunit;	
    private String m_issuercommname;
    private String m_issueremail;
    private String m_startdate;	
    private String m_expirationdate;
    private String m_fingerprint;
    private int    m_id;
    private String m_base64Cert;
    private boolean m_ifMatch;

    /**
     * Resource manager taken from PvrAdmResources.getIC() once per instance; getTypeDesc reads
     * strings 211 to 214 from it and toString builds message 86 with it.
     */
    private AgoRsrcMgr m_IC;
    
    /**
     * Constructs a new PvAdmCertificate.
     */
    public PvAdmCertificate(String type) {
        m_type = type;
        m_IC = PvrAdmResources.getIC();
    }

	/**
	 * Only the fields in getUniqueName count: holder common name, org unit and org, fingerprint
	 * and type. The id, dates, issuer fields, encoded form and match flag are ignored. Since the
	 * runtime class name is part of that key, a subclass instance never equals a plain
	 * PvAdmCertificate.
	 */
	public boolean equals(Object obj) 
	{
        boolean eq = false;

        if ((obj != null) && (obj instanceof PvAdmCertificate)) {
            PvAdmCertificate info = (PvAdmCertificate) obj;

            if ( getUniqueName().equals(info.getUniqueName()) ) {
                eq = true;
            }
        }

        return eq;
    }	

	/**
	 * @return base 64 certificate
	 */
	public String getBase64Cert() {
		return m_base64Cert;
	}

	public String getExpirationDate() {
		return m_expirationdate;
	}

	public String getFingerprint() {
		return m_fingerprint;
	}

	public String getHolderCommonName() {
		return m_holdercommname;
	}

	public String getHolderCountry() {
		return m_holdercountry;
	}

	public String getHolderEmailAddress() {
		return m_holderemail;
	}

	public String getHolderLocality() {
		return m_holderlocality;
	}

	public String getHolderOrg() {
		return m_holderorg;
	}

	public String getHolderOrgUnit() {
		return m_holderorgunit;
	}

	public String getHolderState() {
		return m_holderstate;
	}

	public int getID() {
		return m_id;
	}

	public boolean getIfMatch() {
		return m_ifMatch;
	}

	public String getIssuerCommonName() {
		return m_issuercommname;
	}

	public String getIssuerCountry() {
		return m_issuercountry;
	}

	public String getIssuerEmailAddress() {
		return m_issueremail;
	}

	public String getIssuerLocality() {
		return m_issuerlocality;
	}

	public String getIssuerOrg() {
		return m_issuerorg;
	}

	public String getIssuerOrgUnit() {
		return m_issuerorgunit;
	}

	public String getIssuerState() {
		return m_issuerstate;
	}

	/**
	 * @return start date
	 */
	public String getStartDate() {
		return m_startdate;
	}

	/**
	 * @return type.
	 */
	public String getType() {
		return m_type;
	}

	/**
	 * Calling equals on the literal keeps a null type harmless: null and any unknown type fall
	 * back to string 211.
	 */
	private String getTypeDesc(String type) {
		String typeDesc = m_IC.getString(211);
		if ("Server_Certificate_RSA".equals(type))
			typeDesc = m_IC.getString(212);
		else if ("Server_Certificate_DSA".equals(type))
			typeDesc = m_IC.getString(213);
		else if ("CA_Certificate".equals(type))
			typeDesc = m_IC.getString(214);
		return typeDesc;
	}
	
    /**
     * StringBuffer.append writes null fields as the text "null". For example, with only
     * fingerprint "AB" and type "CA_Certificate" set, the result is
     * "com.syrorio.rts.adminclient.PvAdmCertificate:null:null:null:AB:CA_Certificate".
     */
    String getUniqueName()
    {
        String un = new StringBuffer(String.valueOf(getClass().getName())).append(":").toString();
        un = new StringBuffer(String.valueOf(un)).append(m_holdercommname).append(":").append(m_holderorgunit).append(":").append(m_holderorg).toString();
        un = new StringBuffer(String.valueOf(un)).append(":").append(m_fingerprint).append(":").append(m_type).toString();
        return un;
    }

	public int hashCode() {
        return getUniqueName().hashCode();
    }
    
    public void initFromMetaData(MetaData meta) {

		// The array needs at least 19 entries, or an ArrayIndexOutOfBoundsException is thrown.
		// Entry 0 is the fingerprint, 1 and 2 are the start and expiration dates, 3 to 9 the
		// holder fields, 10 to 16 the issuer fields, 17 the base64 certificate and 18 the match
		// flag.
		String[] certificate = (String[]) meta.getObjectValue("Name");

		/* the metadata can carry no certificate; the fields are left unset then */
		if (certificate!=null) {	
			// A missing "Id" gives -1; when there is no certificate array, m_id keeps its default
			// of 0.
			m_id = meta.getIntValue("Id",-1);
			m_holdercountry = certificate[3];
			m_holderstate = certificate[4];
			m_holderlocality = certificate[5];
			m_holderorg = certificate[6];
			m_holderorgunit = certificate[7];
			m_holdercommname = certificate[8];
			m_holderemail = certificate[9];
			m_issuercountry = certificate[10];
			m_issuerstate = certificate[11];
			m_issuerlocality = certificate[12];
			m_issuerorg = certificate[13];
			m_issuerorgunit = certificate[14];
			m_issuercommname = certificate[15];
			m_issueremail = certificate[16];
			m_fingerprint = certificate[0];
			m_startdate = certificate[1];
			m_expirationdate = certificate[2];
			m_base64Cert = certificate[17];
			// The flag is true only for "true" in any letter case; any other text, or null, gives
			// false.
			m_ifMatch = new Boolean(certificate[18]).booleanValue();
		}	
	}

    public String toString() {
        // The prefix is the class name plus the hex hash of the unique name. Message 86 then takes
        // the holder and issuer common names, start date, expiration date, type description and
        // fingerprint, in that order.
        String str = new StringBuffer(String.valueOf(getClass().getName())).append("@").append(Integer.toHexString(hashCode())).append(": ").toString();
        String summary[] = {
			m_holdercommname,m_issuercommname,m_startdate,m_expirationdate,getTypeDesc(m_type),m_fingerprint };
        str = new StringBuffer(String.valueOf(str)).append(m_IC.buildMessage(86, summary)).toString();
        return str;
    }
}
