package com.syrorio.shr.util;

import com.phaos.cert.X509;
import com.phaos.crypto.AuthenticationException;
import com.phaos.utils.Utils;
import com.syrorio.rt.util.AgDateHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * Keeps two views of one certificate. The phaos X509 serves names, fingerprint, output, toString
 * and verify(). The java.security copy serves the standard X509Certificate methods.
 */
public class AgX509 extends X509Certificate
{
  /**
   * Both fields refer to the same certificate and are set only by init during construction.
   */
  private X509 m_cX509;
  private X509Certificate m_jX509;

  /* STOP! */
  protected AgX509()
  {
    // Always throws, so no instance exists without init having run.
    throw new RuntimeException("DONT CALL ME");
  }

  /**
   * constructor:
   * create from com.phaos.cert.X509
   */
  public AgX509(X509 cert)
  {
    try
    {
      init(cert);
    }
    catch (IOException ioex) { throw new RuntimeException("X509 convertions: " + ioex, ioex); }
  }

  /**
   * constructor:
   * create from certificate file on disk
   * @param fname file name
   */
  public AgX509(File fname) throws IOException
  {
    init(new X509(fname));
  }
  
  /**
   * constructor:
   * create from certificate byte stream
   * @param is input stream
   */
  public AgX509(InputStream is) throws IOException
  {
    init(new X509(is));
  }

  /**
   * constructor:
   * create from certificate byte stream at URL
   * @param url URL
   */
  public AgX509(URL url) throws IOException
  {
    init(new X509(url));
  }
 
  /**
  * @see java.security.cert.X509Certificate#checkValidity()
  */
  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
  {
    // Validity checks use the java.security copy; this overload compares against the current time.
    m_jX509.checkValidity();  
  }
  
  /**
  * @see java.security.cert.X509Certificate#checkValidity(java.util.Date)
  */
  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
  {
      m_jX509.checkValidity(date);
  }
  
  /**
  * @see java.security.cert.X509Certificate#equals(java.lang.Object)
  */
  public boolean equals(Object x)
  {
      // hashCode is inherited from Certificate and hashes getEncoded(), which delegates to the
      // same copy, so it stays consistent with this equals.
      return m_jX509.equals(x);
  }
  
  /**
   * @see java.security.cert.X509Certificate#getBasicConstraints
   */
  public int getBasicConstraints()
  {
    return m_jX509.getBasicConstraints();
  }
  
  /**
   * @see java.security.cert.X509Certificate#getCriticalExtensionOIDs()
   */
  public Set getCriticalExtensionOIDs()
  {
    return m_jX509.getCriticalExtensionOIDs();
  }
  
  /**
   * @see java.security.cert.X509Certificate#getEncoded()
   */
  public byte[] getEncoded() throws CertificateEncodingException
  {
      return m_jX509.getEncoded();
  }
  
  /**
  * Convenience method, returns the expire date as a string.
  *
  * @return expire date string
  */
  public String getExpDate()
  {
    return AgDateHelper.dateToString(this.getNotAfter());
  }

  /**
   * @see java.security.cert.X509Certificate#getExtensionValue(java.lang.String)
   */
  public byte[] getExtensionValue(String x)
  {
      return m_jX509.getExtensionValue(x);
  }
  
  /**
  * Computes fingerprint for certificate.
  *
  * @return the fingerprint
  */
  public byte[] getFingerprint()
  {
    // Computed by the phaos certificate, not by the java.security copy.
    return m_cX509.getFingerprint();
  }
  
  /**
  * @return the X500 name of the certificate holder
  */
  public AgX500Name getHolder()
  {
    // The cast assumes the holder is a phaos X500Name; any other name type throws
    // ClassCastException.
    return new AgX500Name(m_cX509.getHolder());
  }

  /**
   * @return the X500 name of the certificate issuer
   */
  public AgX500Name getIssuer()
  {
    return new AgX500Name(m_cX509.getIssuer());
  }
  
  /**
   * @see java.security.cert.X509Certificate#getIssuerDN()
   */
  public Principal getIssuerDN()
  {
      return m_jX509.getIssuerDN();
  }
  
  /**
  * @return the issuer PKIX string
  */
  public String getIssuerString()
  {
    return makeX500DN(m_cX509.getIssuer());
  }

  /**
   * @see java.security.cert.X509Certificate#getIssuerUniqueID()
   */
  public boolean[] getIssuerUniqueID()
  {
    return m_jX509.getIssuerUniqueID();
  }
  
  /**
   * @see java.security.cert.X509Certificate#getKeyUsage()
   */
  public boolean[] getKeyUsage()
  {
      return m_jX509.getKeyUsage();
  }

  /**
   * @see java.security.cert.X509Certificate#getNonCriticalExtensionOIDs()
   */
  public Set getNonCriticalExtensionOIDs()
  {
    return m_jX509.getNonCriticalExtensionOIDs();
  }
  
  /**
   * @see java.security.cert.X509Certificate#getNotAfter()
   */
  public Date getNotAfter()
  {
    return m_jX509.getNotAfter();
  }

  /**
   * @see java.security.cert.X509Certificate#getNotBefore()
   */
  public Date getNotBefore()
  {
    return m_jX509.getNotBefore();
  }

  /**
   * @see java.security.cert.X509Certificate#getPublicKey()
   */
  public PublicKey getPublicKey()
  {
    return m_jX509.getPublicKey();
  }

  /**
  * @return the serial number as a <code>BigInteger</code>
  */
  public BigInteger getSerialNumber()
  {
    return m_jX509.getSerialNumber();
  }

  /**
   * @see java.security.cert.X509Certificate#getSigAlgName()
   */
  public String getSigAlgName()
  {
      return m_jX509.getSigAlgName();
  }
  
  /**
   * @see java.security.cert.X509Certificate#getSigAlgOID()
   */
  public String getSigAlgOID()
  {
    return m_jX509.getSigAlgOID();
  }
  
  /**
   * @see java.security.cert.X509Certificate#getSigAlgParams()
   */
  public byte[] getSigAlgParams()
  {
    return m_jX509.getSigAlgParams();
  }
  
  /**
   * @see java.security.cert.X509Certificate#getSignature()
   */
  public byte[] getSignature()
  {
    return m_jX509.getSignature();
  }
  
  /**
  * Convenience method, returns the start date as a string.
  *
  * @return start date string
  */
  public String getStartDate()
  {
    return AgDateHelper.dateToString(this.getNotBefore());
  }
  
  /**
   * @see java.security.cert.X509Certificate#getSubjectDN()
   */
  public Principal getSubjectDN()
  {
      return m_jX509.getSubjectDN();
  }
  
  /**
   * @return the subject email address
   */
  public String getSubjectEmail()
  {
    return (m_cX509.getHolder()).getEmail();
  }
  
  /**
  * @return the subject PKIX string
  */
  public String getSubjectString()
  {
    return makeX500DN(m_cX509.getHolder());
  }
  
  /**
   * @see java.security.cert.X509Certificate#getSubjectUniqueID()
   */
  public boolean[] getSubjectUniqueID()
  {
    return m_jX509.getSubjectUniqueID();
  }
  
  /**
   * @see java.security.cert.X509Certificate#getTBSCertificate()
   */
  public byte[] getTBSCertificate() throws CertificateEncodingException
  {
      return m_jX509.getTBSCertificate();
  }
  
  /**
  * @return version of certificate
  */
  public int getVersion()
  {
    return m_jX509.getVersion();
  }

  /**
   * @see java.security.cert.X509Certificate#hasUnsupportedCriticalExtension()
   */
  public boolean hasUnsupportedCriticalExtension()
  {
    return m_jX509.hasUnsupportedCriticalExtension();
  }

  /* init method: keeps the phaos cert and builds a java.security copy of it
   */
  private void init(X509 cX509) throws IOException
  {
    // The phaos certificate is serialized and the bytes are reparsed with the JDK factory, so both
    // views are built from one encoding.
    this.m_cX509 = cX509;
    this.m_jX509 = null;
    
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    this.m_cX509.output(bo);
    bo.close();
    ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
    
    try
    {
      CertificateFactory fac = CertificateFactory.getInstance("X.509");
      this.m_jX509 = (X509Certificate)fac.generateCertificate(bi);
      bi.close();
    }
    catch (java.security.cert.CertificateException ex)
    {
      // CertificateException is wrapped so the constructors only have to declare IOException.
      throw new IOException("X509 convertions: " + ex);
    }
  }
  
  /**
   * Convenience method, returns whether or not cert is te same as 
   * issuer.
   *
   * @return true if self-signed, false otherwise
   */
  public boolean isSelfSigned()
  {
    // Compares DN strings only. No signature is checked, and attributes that makeX500DN leaves out
    // play no part.
    return this.getIssuerString().equals(this.getSubjectString());
  }

  /**
   * Convenience method, returns whether or not this cert is signed
   * by the "signer" cert.<br>
   * Note - a.isSignedBy(b) is not the same as b.isSignedBy(a)
   *
   * @return true if signed, false otherwise
   */
  public boolean isSignedBy(AgX509 signer)
  {
    // Name match only: this certificate's issuer against the signer's subject. The signature is
    // not checked; verify(PublicKey) does that.
    return this.getIssuerString().equals(signer.getSubjectString());
  }

  /* convert X500 name to PKIX string.
   */
  private String makeX500DN(com.phaos.cert.X500Name xname)
  {
    // Builds the DN in the fixed order C, SP, L, O, OU, CN, Email, skipping null parts and leaving
    // a space after each. For example, country US and name host1 give "C=US CN=host1 ". A name
    // with none of these gives an empty string. Other attributes are left out, so different names
    // can give equal strings.
    StringBuffer buf = new StringBuffer();

    if (xname.getCountryName() != null)
      buf.append("C=" + xname.getCountryName() + " ");

    if (xname.getStateName() != null)
      buf.append("SP=" + xname.getStateName() + " ");

    if (xname.getLocalityName() != null)
      buf.append("L=" + xname.getLocalityName() + " ");

    if (xname.getOrganizationName() != null)
      buf.append("O=" + xname.getOrganizationName() + " ");

    if (xname.getOrgUnitName() != null)
      buf.append("OU=" + xname.getOrgUnitName() + " ");

    if (xname.getName() != null)
      buf.append("CN=" + xname.getName() + " ");

    if (xname.getEmail() != null)
      buf.append("Email=" + xname.getEmail() + " ");

    return buf.toString();
  }
  
  /**
   * Outputs a byte-encoding of the cert.
   * Call sequence:<p> <code>
   * FileOutputStream fstream = new FileOutputStream(filename);<br>
   * foo.output(fstream);<br>
   * fstream.close();
   * </code>
  */
  public void output(OutputStream out) throws IOException
  {
    // Writes the phaos encoding. The caller owns the stream and closes it.
    m_cX509.output(out);
  }
  
  /**
   * Returns a hex string of the byte array
   * @param bytes byte array to return as string
   * @return string representation of bytes
   */
  public static String toHexString(byte[] bytes)
  {
    return Utils.toHexString(bytes);
  }
  
  /**
  * Convenience method, returns a text format for a certificate.
  *
  * @return text for certificate
  */
  public String toString()
  {
    return m_cX509.toString();
  }
  
  /**
   * Verifies the certificate signature through the phaos certificate.
   */
  public boolean verify() throws AuthenticationException
  {
    // Unlike the verify(PublicKey) overloads, this goes through the phaos certificate and reports
    // the result as a return value or AuthenticationException.
    return m_cX509.verify();
  }
  
  /**
  * @see java.security.cert.X509Certificate#verify(java.security.PublicKey)
  */
  public void verify(PublicKey pk)
           throws CertificateException,
                  NoSuchAlgorithmException,
                  InvalidKeyException,
                  NoSuchProviderException,
                  SignatureException
  {
    m_jX509.verify(pk);
  }
  
  /**
   * @see java.security.cert.X509Certificate#verify(java.security.PublicKey, java.lang.String)
   */
  public void verify(PublicKey pk, String sig)
           throws CertificateException,
                  NoSuchAlgorithmException,
                  InvalidKeyException,
                  NoSuchProviderException,
                  SignatureException

  {
    m_jX509.verify(pk, sig);
  }

}
