/*
 * Holds a server's X.509 certificate with its matching RSA or DSA private key and an optional
 * password, and converts them to and from one byte layout. The layout is three little-endian
 * 16-bit sizes (certificate, password, key), then the certificate, the Base64-encoded password and
 * the key. getBytes writes it with putShort, and read parses it with getShort. Constructors either
 * take the parts directly or call read, which picks the key kind from the certificate's public key
 * algorithm. The serialized bytes are cached in m_data until setPassword clears them.
 */
package com.syrorio.rts.rtsutil;

import com.phaos.cert.X509;
import com.phaos.crypto.Cipher;
import com.phaos.crypto.DSAParams;
import com.phaos.crypto.DSAPrivateKey;
import com.phaos.crypto.Key;
import com.phaos.crypto.PrivateKey;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.PublicKey;
import com.phaos.crypto.RSAPrivateKey;
import com.phaos.crypto.RSApkcs1;
import com.syrorio.shr.codec.Base64Decoder;
import com.syrorio.shr.codec.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;

public class ServerCertificateInfo
{
  /**
   * Tracing through dp is on whenever the sssw.dbg.cert system property is set, whatever its
   * value.
   */
  static boolean debug = System.getProperty("sssw.dbg.cert") != null;
  public static final int SCI_NONE = 0;
  public static final int SCI_RSA = 1;
  public static final int SCI_DSA = 2;

  private int m_type = 0;
  /**
   * Byte sizes that getBytes writes as the header; each is 0 when its part is absent.
   */
  private int m_sz_x509, m_sz_pkey, m_sz_pass;
  private X509 m_x509;
  private PrivateKeyPKCS8 m_rsak; // RSA Private key
  private PrivateKey m_rsap;      // RSA Private key parms
  private DSAPrivateKey m_dsak;   // DSA Private key
  private PrivateKey m_dsap;      // DSA Private key parms
  /**
   * m_pass holds the password already Base64-encoded, as it appears in the layout; m_data caches
   * the bytes built by getBytes.
   */
  private byte[] m_pass, m_data;

  public ServerCertificateInfo(X509 x509, PrivateKeyPKCS8 pkey,
    String pass)
  { initialize(x509,pkey,pass); }
  
  public ServerCertificateInfo(X509 x509, java.security.PrivateKey pkey)
  {
  	m_type = SCI_NONE;
    m_data = null;
    m_x509 = x509;
    m_rsak = null;
    m_rsap = null;
    try {
    	// The key is rebuilt from its standard encoding; if that fails, the DSA fields stay null
    	// and the type stays SCI_NONE.
    	m_dsak = new DSAPrivateKey(pkey.getEncoded());
    }
    catch(IOException e) {
    	m_dsak = null;
    	m_dsap = null;
    }
    m_pass = null;
    m_sz_x509 = (m_x509 == null) ? 0 : x509.length();
    m_sz_pass = (m_pass == null) ? 0 : m_pass.length;
    m_sz_pkey = (m_dsak == null) ? 0 : m_dsak.getEncoded().length;    
    m_type = (m_dsak == null) ? SCI_NONE : SCI_DSA;
  }

  public ServerCertificateInfo(InputStream is) throws Exception
  { read(is,null); }

  public ServerCertificateInfo(InputStream is, String pass) throws Exception
  { read(is,pass); }

  public ServerCertificateInfo(byte[] data) throws Exception
  { read(new ByteArrayInputStream(data),null); }

  public ServerCertificateInfo(byte[] certdata, byte[] pkeydata, String password) throws Exception
  {
    m_x509 = null;
    m_rsak = null;
    m_rsap = null;
    m_dsak = null;
    m_dsap = null;
    m_pass = null;
    m_data = null;
    try {
      String certAlg;
      m_x509 = new X509(new ByteArrayInputStream(certdata));
      m_sz_x509 = (m_x509 == null) ? 0 : m_x509.length();
      certAlg = ((Key)m_x509.getKey()).getAlgorithm();
      if (certAlg.equals("RSA")) {
        m_pass = encode(password);
        m_rsak = new PrivateKeyPKCS8();
        // The password is set before input so the PKCS#8 data can be read with it.
        m_rsak.setPassword(password);
        m_rsak.input(new ByteArrayInputStream(pkeydata));
        m_type = SCI_RSA;
        m_sz_pass = (m_pass == null) ? 0 : m_pass.length;
        m_sz_pkey = (m_rsak == null) ? 0 : m_rsak.length();
      } else if (certAlg.equals("DSA")) {
        m_dsak = new DSAPrivateKey(pkeydata);
        m_type = SCI_DSA;
        m_sz_pkey = (m_dsak == null) ? 0 : m_dsak.getEncoded().length;
      } else
        throw new Exception("Invalid Certificate");
    } catch (Exception e) {
      // On any failure every part and size is reset; the new exception keeps only the message, not
      // the original type or stack.
      m_sz_x509 = 0; m_sz_pkey = 0; m_sz_pass = 0;
      m_x509 = null; m_rsak = null; m_rsap = null;
      m_dsak = null; m_dsap = null; m_pass = null;
      throw new Exception(e.getMessage());
    }
  }
  private java.security.PrivateKey convertToJavaDSAPrivateKey(DSAPrivateKey pkey) {
  	if (pkey == null)
  	  return null;
  	DSAParams parm = pkey.getParams();
  	// The spec combines the private value x with the domain parameters p, q and g from the same
  	// key; any factory or spec failure yields null.
  	DSAPrivateKeySpec spec = new DSAPrivateKeySpec(pkey.getX(), parm.getP(), parm.getQ(), parm.getG());  	    
  	try {
    	KeyFactory fact = KeyFactory.getInstance("DSA");
  	  return fact.generatePrivate(spec); 
    }  	
  	catch(NoSuchAlgorithmException | InvalidKeySpecException e) {
  		return null;
  	}
  }
  private static String decode(byte[] pass)
  {
    if (pass == null) return null;
    try {
      // Any failure, including malformed Base64, gives null instead of an exception.
      return (new Base64Decoder(new String(pass))).processString();
    } catch (Throwable e) {
      return null;
    }
  }

  static void dp(String s) { System.out.println("SCI- "+s); }

  private static byte[] encode(String pass)
  {
   if (pass == null)
     return null;
   return (new Base64Encoder(pass)).processString().getBytes();
  }

  public byte[] getBytes()
  {
    int     sz;
    ByteArrayOutputStream os;

    // sz only sets the starting buffer capacity; the stream grows as needed.
    sz = 4 + m_sz_x509 + m_sz_pkey;
    // The bytes are built once and reused until setPassword resets m_data; a write failure returns
    // null and leaves the cache empty.
    if (m_data == null) {
      os = new ByteArrayOutputStream(sz);
      try {
        putShort(os,m_sz_x509);
        putShort(os,m_sz_pass);
        putShort(os,m_sz_pkey);
        if (m_x509 != null) m_x509.output(os);
        if (m_pass != null) os.write(m_pass);
        // An RSA key is written as PKCS#8 output, a DSA key as its encoded bytes; for RSA, read
        // later checks this length against the header.
        if (m_rsak != null)
          m_rsak.output(os);
        else if (m_dsak != null)
          os.write(m_dsak.getEncoded());
        m_data = os.toByteArray();
      } catch (Exception e) { return null; }
    }
    return m_data;
  }

  public String getCertHostname()
  { return m_x509.getHolder().getName(); }

  public int getCertType()
  { return m_type; }

  public X509 getCertificate()
  { return m_x509; }

  public InputStream getInputStream()
  { return new ByteArrayInputStream(getBytes()); }

  public int getKeyBitLength() {
    try {
      if (m_type == SCI_RSA)
        return ((RSAPrivateKey)m_rsak.getKey()).modulusLength()*8;
      else
        return m_dsak.getX().bitLength();
    }
    catch(Throwable T) {
      // Any failure, such as a missing key, is printed and reported as 0.
      T.printStackTrace();
      return 0;
    }
  }
  public String getPassword()
  { return decode(m_pass); }

  public PrivateKey getPrivateKey()
  {
    return (m_type == SCI_DSA) ? (PrivateKey)m_dsak : m_rsak.getKey();
  }
  public PrivateKeyPKCS8 getPrivateKeyRSA()
  {
    return (m_type == SCI_RSA) ? m_rsak : null;
  }

  private static int getShort(InputStream is) throws IOException {
    int b1, b2, v;
    b1 = is.read();
    b2 = is.read();
    // Little-endian: bytes 0xE8 then 0x03 give 0x03E8 = 1000. At end of stream both reads return
    // -1, which yields 0xFFFF.
    v = (b1 & 0xFF ) | ((b2 << 8) & 0xFF00);
    return v;
  }

  public static X509 getX509withoutPwd(InputStream is) throws Exception {
    try {
      // The three size fields are skipped, so only the certificate is parsed and the password and
      // key bytes stay unread.
      getShort(is);
      getShort(is);
      getShort(is);
      return new X509( is );
    } catch (Exception e) {
      throw new Exception("Invalid Certificate");
    }
  }

  private void initialize(X509 x509, PrivateKeyPKCS8 pkey, String pass)
  {
    m_type = SCI_NONE;
    m_data = null;
    m_x509 = x509;
    m_rsak = pkey;
    m_rsap = null;
    m_dsak = null;
    m_dsap = null;
    // The password is stored Base64-encoded, and getPassword decodes it back.
    m_pass = encode(pass);
    m_sz_x509 = (m_x509 == null) ? 0 : x509.length();
    m_sz_pass = (m_pass == null) ? 0 : m_pass.length;
    m_sz_pkey = (m_rsak == null) ? 0 : m_rsak.length();
    m_type = SCI_RSA;
  }

  private static void putShort(OutputStream os, int v) throws IOException {
    // Low byte first, matching getShort; values above 65535 lose their upper bits, so 70000 is
    // written as 4464.
    os.write(v & 0xFF);
    os.write((v >> 8) & 0xFF);
  }

  private void read(InputStream is, String pass) throws Exception {
    String password;
    String certAlg;

    m_x509 = null;
    m_rsak = null;
    m_rsap = null;
    m_dsak = null;
    m_dsap = null;
    m_pass = null;
    // All parts are cleared first so a failed read leaves nothing from an earlier state.
    m_data = null;

    try {
      m_sz_x509 = getShort(is);
      m_sz_pass = getShort(is);
      m_sz_pkey = getShort(is);
      if (debug) dp("size cert: "+ m_sz_x509 +
        " pass: "+ m_sz_pass +" pkey: "+ m_sz_pkey);

      if (m_sz_x509 > 0) {
          m_x509 = new X509(is);
          // The parsed certificate's own length must equal the header size, which rejects a header
          // that does not describe the data.
          if (m_sz_x509 != m_x509.length()) {
              if (debug)
                  dp("Invalid Certificate: "+ m_sz_x509 +
                              " != "+ m_x509.length());
              throw new Exception("Invalid Certificate");
          }
      }

      if (m_sz_pass > 0) {
        m_pass = new byte[m_sz_pass];
        new DataInputStream(is).readFully(m_pass);
        password = decode(m_pass);
        if (debug) dp("Password1: "+ (password == null ? "null" : "****"));
      } else {
        // With no stored password, the caller's password is used, otherwise the default from
        // DBRegistry.getPriKeyPwd.
        password = (pass == null) ? DBRegistry.getPriKeyPwd() : pass;
        if (debug) dp("Password2: "+ (password == null ? "null" : "****"));
      }

      certAlg = ((Key)m_x509.getKey()).getAlgorithm();
      if (certAlg.equals("RSA")) {
          m_rsak = new PrivateKeyPKCS8();
          m_rsak.setPassword(password);
          m_rsak.input(is);
          // Only the RSA key length is compared with the header; the DSA branch reads its key with
          // no size check.
          if (m_sz_pkey != m_rsak.length())
              throw new Exception("Invalid PrivateKey");
          else
            m_type = SCI_RSA;
      } else if (certAlg.equals("DSA")) {
      	m_dsak = new DSAPrivateKey(is);
				m_type = SCI_DSA;
      } else
          throw new Exception("Invalid Certificate");
    } catch (Exception e) {
        // Every part and size is reset before the original exception is rethrown unchanged.
        m_sz_x509 = 0; m_sz_pkey = 0; m_sz_pass = 0;
        m_x509 = null; m_rsak = null; m_rsap = null;
        m_dsak = null; m_dsap = null; m_pass = null;
        throw e;
    }
  }

  public void setPassword(String password) {
      // Dropping the cache makes the next getBytes write the new password and size.
      m_data = null;
      if (password != null) {
          m_pass = encode(password);
          m_sz_pass = m_pass.length;
      } else {
          m_pass = null;
          m_sz_pass = 0;
      }
  }

  public boolean verifyCertificate() {
    if (m_x509 != null) {
      try {
        // Exceptions from verify are printed and count as not verified; without a certificate the
        // result is false.
        return m_x509.verify();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  public boolean verifyKeys()
  {
    Cipher    cipher;
    PrivateKey pri;
    PublicKey  pub;

    // A fixed message is encrypted with the certificate's public key and decrypted with the
    // private key; the pair matches only if the result equals the original byte for byte.
    byte[] testData = "This is a test".getBytes();
    byte[] dencData;

    try {
			cipher = null;
	    if (m_type == SCI_RSA) {
		    cipher = new RSApkcs1();
		    pri = m_rsak.getKey();
		    pub = m_x509.getPublicKey();
		    cipher.initialize(pub.getAlgID(), pub);
		    dencData = cipher.encrypt(testData, 0, testData.length, true);
		    cipher.initialize(pri.getAlgID(), pri);
		    dencData = cipher.decrypt(dencData, 0, dencData.length, true);
		    if (testData.length == dencData.length) {
		      for (int i = 0; i < testData.length; ++i) {
		        if (dencData[i] != testData[i])
		          return false;
		      }
		      return true;
		    }
	    }
	    else if (m_type == SCI_DSA) {
	    	// DSA keys pass without any test.
	    	return true;
	    }
    }
    catch(Throwable T) { T.printStackTrace(); }
    // SCI_NONE, a length mismatch, or any exception printed above ends here with false.
    return false;
  }
}
