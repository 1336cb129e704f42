package com.syrorio.rts.adminapi;

/**
 * Iago server certificate properties interface
 *
 */
public interface AgiAdmCertificate
{

	/**
	 * Sub type name of the AgiAdmLBCertificate class that is found in the global
	 * configuration object below /Security.
	 */
	public final static String CERT_SRV_RSA = "Server_Certificate_RSA";
	/**
	 * Sub type names for DSA server and CA certificates, kept next to CERT_SRV_RSA.
	 */
	public final static String CERT_SRV_DSA = "Server_Certificate_DSA";
	public final static String CERT_CA = "CA_Certificate";

	public String getBase64Cert();

	/**
	 * Dates come back as strings rather than date objects. Callers that compare them must parse
	 * them first.
	 */
	public String getExpirationDate();

	public String getFingerprint();

	public String getHolderCommonName();

	public String getHolderCountry();

	public String getHolderEmailAddress();

	public String getHolderLocality();

	public String getHolderOrg();

	public String getHolderOrgUnit();

	public String getHolderState();

	public int getID();

	public boolean getIfMatch();

	public String getIssuerCommonName();

	public String getIssuerCountry();

	public String getIssuerEmailAddress();

	public String getIssuerLocality();

	public String getIssuerOrg();

	public String getIssuerOrgUnit();

	public String getIssuerState();

	public String getStartDate();

	public String getType();
}
