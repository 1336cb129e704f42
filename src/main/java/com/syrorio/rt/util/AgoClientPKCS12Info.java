package com.syrorio.rt.util;

import com.phaos.SSL.SSLCertificate;
import com.phaos.cert.KeyPairPKCS12;
import com.phaos.cert.PKCS12;
import com.phaos.cert.X509;
import com.phaos.crypto.DSAPrivateKey;
import com.phaos.crypto.PrivateKey;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RSAPrivateKey;
import com.syrorio.rts.rtsutil.ASN1FormatHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <code>AgoClientPKCS12Info</code>
 *
 * Singleton class that provides an access point for 
 * the entire application to access client SSL certificate
 * information.
 * 
 */
public class AgoClientPKCS12Info 
{
	/**
	 * Created eagerly at class load; all callers share one state, and each setPKCS12 call replaces
	 * the previous certificate.
	 */
	private static final AgoClientPKCS12Info g_clientPKCS12Info = new AgoClientPKCS12Info();
	
	/**
	 * Every getter is gated on this flag: until a setPKCS12 call succeeds they return null or
	 * false. A failed call clears it even though fields may hold values from that attempt.
	 */
	private boolean m_ready = false;
	private KeyPairPKCS12 m_pkcs12 = null;
	private SSLCertificate m_sslCert = null;
	private boolean m_rsa = false;
	
	/**
	 * Public accessor method to get the singleton object
	 */
	public static AgoClientPKCS12Info getClientPKCS12Info()
	{
		return g_clientPKCS12Info;
	}
	
	/**
	 * Hide the constructor
	 */
	private AgoClientPKCS12Info()
	{
		// intentionally empty
	}

	/**
	 * Sets the SSL Client Certificate (in PKCS12 format) of
	 * this object given an array of bytes. It is assumed that 
	 * the array of bytes given is in the PKCS12 format. Also, 
	 * it is assumed that the password is correct in order to 
	 * decode the input stream.
	 *
	 * @param 	pkcs12Bytes 	the byte array that holds the SSL certificate
	 * @param 	password 		a password used to decrypt the input stream
	 * @exception	IOException	if an I/O error occurs
	 */
	public void setPKCS12(byte[] pkcs12Bytes, String password)
		throws IOException
	{
		try
		{
			m_pkcs12 = new KeyPairPKCS12(password, new ByteArrayInputStream(pkcs12Bytes));
			
			PrivateKey privateKey = m_pkcs12.getPrivateKey();
			// The key type is recorded at set time and reported later by ifRSA.
			m_rsa = privateKey instanceof RSAPrivateKey;
			
			// parse the key pair and store the parsed information 
			m_sslCert = new SSLCertificate();
			m_sslCert.setCertificateList(m_pkcs12.getCertificateChain());
			m_sslCert.setPrivateKey(privateKey);
			
			// flip the ready switch 
			m_ready = true;
		}
		catch (IOException e) 
		{ 
			e.printStackTrace();
			m_ready = false;
			throw e;
		}
	}
	
	/**
	 * Sets the PKCS12 Client Certificate of this object given
	 * an SSLCertificate object that is already parsed. The
	 * conversion cannot be done by simply looking into the
	 * internal states of the SSL certificate object. Therefore,
	 * a new key pair containing the same private key and
	 * certificate chain is created, written out and read back.
	 * @param sslCert	the certificate to be set for this object
	 */
	public void setPKCS12(SSLCertificate sslCert)
		throws IOException
	{
		try
		{
			// m_sslCert is replaced before the round trip; if that fails, m_ready is false and
			// getSSLCert returns null.
			this.m_sslCert = sslCert;
			PrivateKey privateKey = this.m_sslCert.getPrivateKey();
			PrivateKeyPKCS8 keyPkcs8 = new PrivateKeyPKCS8(privateKey);
			Vector certificateList = this.m_sslCert.getCertificateList();
			
			// Note: password is irrelevant here since the input stream is only for in memory
			// purpose. Only the encoding flag is important
			m_pkcs12 = new KeyPairPKCS12("SeCuRiTyIsGoOd", keyPkcs8, certificateList, -2);

			// The newly built key pair is written out and parsed again, so m_pkcs12 holds the same
			// kind of object the byte-array setter produces.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			((PKCS12) m_pkcs12).output(out);
			byte[] p12Bytes = out.toByteArray();
			ByteArrayInputStream in = new ByteArrayInputStream(p12Bytes);
			m_pkcs12 = new KeyPairPKCS12("SeCuRiTyIsGoOd", in);

			m_rsa = privateKey instanceof RSAPrivateKey;
				
			// flip the ready switch
			m_ready = true;
		}
		catch (IOException e) 
		{ 
			e.printStackTrace();
			m_ready = false;
			throw e;
		}
	}

	/**
	 * Sets the SSL Client Certificate of this object given two 
	 * arrays of bytes, one for the X509 format certificate and one 
	 * for the PKCS8 format private key in DER format. Also, it 
	 * is assumed that the password is correct in order to decode 
	 * the private key.
	 *
	 * @param 	x509CertBytes 	the certificate in the X509 format
	 * @param 	pkcs8KeyBytes 	the private key in the PKCS8 DER format
	 * @param 	password 		password used to decrypt the private key
	 * @exception	IOException	if the certificate or private key is illegal
	 */
	public void setPKCS12(byte[] x509CertBytes, byte[] pkcs8KeyBytes, String password)
		throws IOException
	{
		// Any failure here, including Base64 decoding or certificate parsing, becomes one
		// IOException with a fixed message; the original exception is only printed.
		try
		{
			// make sure the input byte array is in binary format 
			if (ASN1FormatHelper.ifPossiblyBase64Encoding(x509CertBytes))
				x509CertBytes = ASN1FormatHelper.decodeBase64Cert(new String(x509CertBytes));

			// if the PKCS8 private key is encrypted by a password, parse it with this password
			PrivateKeyPKCS8 keyPkcs8 = new PrivateKeyPKCS8(password, new ByteArrayInputStream(pkcs8KeyBytes));
			// make a fresh copy of it so that the password is no longer used
			PrivateKeyPKCS8 copyKeyPkcs8 = new PrivateKeyPKCS8(keyPkcs8.getKey());
			
			// add the certificate to the chain
			X509 cert = new X509(x509CertBytes);
			// The chain holds just this one certificate, so getCertChain returns a single element
			// for this setter.
			Vector certs = new Vector();
			certs.add(cert);

			// Note: password is irrelevant here since the input stream is only for in memory
			// purpose. Only the encoding flag is important
			m_pkcs12 = new KeyPairPKCS12("SeCuRiTyIsGoOd", copyKeyPkcs8, certs, -2);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			((PKCS12) m_pkcs12).output(out);
			byte[] p12Bytes = out.toByteArray();
			ByteArrayInputStream in = new ByteArrayInputStream(p12Bytes);
			m_pkcs12 = new KeyPairPKCS12("SeCuRiTyIsGoOd", in);
		
			// The key comes from the password-free copy, not from the password-decoded original.
			PrivateKey privateKey = copyKeyPkcs8.getKey();
			m_rsa = privateKey instanceof RSAPrivateKey;

			// parse the key pair and store the parsed information 
			m_sslCert = new SSLCertificate();
			m_sslCert.setCertificateList(m_pkcs12.getCertificateChain());
			m_sslCert.setPrivateKey(privateKey);

			// flip the ready switch 
			m_ready = true;
		}
		catch (Exception e) 
		{ 
			e.printStackTrace();
			m_ready = false;
			throw new IOException("X509 certificate or PKCS8 private key is illegal");
		}
	}
	

	/**
	 * Public accessor method to get the SSL Certificate object
	 */
	public SSLCertificate getSSLCert()
	{
		if (m_ready)
			return m_sslCert;
		else
			return null;
	}

	/**
	 * Gets the certificate chain, an array of byte arrays, where an element is
	 * a certificate in its DER form. 
	 *
	 * @exception 	IOException	if an I/O error occurs
	 * @return the DER encoded certificates, or null if no certificate is set.
	 */
	public byte[][] getCertChain() 
		throws IOException 
	{ 
		if (! m_ready)
			return null;

		// The chain is read from m_pkcs12, not m_sslCert, and every element must be an X509.
		Vector certChain = m_pkcs12.getCertificateChain(); 
		byte[][] retVal = new byte[certChain.size()][]; 

		for (int i = 0; i < certChain.size(); i++) { 
			X509 cert = (X509)certChain.elementAt(i); 
			ByteArrayOutputStream out = new ByteArrayOutputStream(); 
			cert.output(out); 
			retVal[i] = out.toByteArray(); 
		} 

		return retVal; 
	} 

	/**
	 * Gets the RSA or DSA private key in its DER form.
	 *
	 * @exception 	IOException	if an I/O error occurs
	 * @return	the encoded private key, or null if none is available.
	 */
	public byte[] getPriKey() 
		throws IOException 
	{ 
		if (! m_ready)
			return null;

		// Only RSA and DSA keys are encoded; any other key type gives null even when ready.
		PrivateKey priKey = m_pkcs12.getPrivateKey(); 
		if (priKey instanceof RSAPrivateKey) { 
			RSAPrivateKey rsaKey = (RSAPrivateKey)priKey; 
			ByteArrayOutputStream out = new ByteArrayOutputStream(); 
			rsaKey.output(out); 
			return out.toByteArray(); 
		} else if (priKey instanceof DSAPrivateKey) { 
			DSAPrivateKey dsaKey = (DSAPrivateKey)priKey; 
			ByteArrayOutputStream out = new ByteArrayOutputStream(); 
			dsaKey.output(out); 
			return out.toByteArray(); 
		} else { 
			return null; 
		} 
	}
	
	/**	 
	 * Checks if the assigned private key is an RSA key.
	 */
	public boolean ifRSA()
	{
		if (m_ready)
			return m_rsa;
		else
			return false;
	}
	
	/**
	 * Checks if the singleton object is ready to be
	 * used (i.e. if a SSL client certificate has been
	 * assigned to this object).
	 */
	public boolean ifSet()
	{
		return m_ready;
	}
	
}
