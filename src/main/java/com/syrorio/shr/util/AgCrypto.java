package com.syrorio.shr.util;

import com.phaos.crypto.Arcfour;
import com.phaos.crypto.CipherException;
import com.phaos.crypto.DigestRandomBitsSource;
import com.phaos.crypto.InvalidKeyException;
import com.phaos.crypto.Key;
import com.phaos.crypto.KeyPair;
import com.phaos.crypto.MD5;
import com.phaos.crypto.MD5RandomBitsSource;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RSAKeyPairGenerator;
import com.phaos.crypto.RSAPrivateKey;
import com.phaos.crypto.SymmetricKey;
import com.phaos.utils.Utils;
import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.UUID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Java Wrapper for "C" code cryptographic libraries.
 */

public class AgCrypto
{
  public final static int SSL_RSA_WITH_NULL_MD5         =  0x01; //  MD 5 HMAC authentication/encryption
  public final static int SSL_RSA_WITH_NULL_SHA         =  0x02; //  SHA-1 HMAC and authentication/encryption
  public final static int SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 0x03; //  40-bit RC4 encryption, MD 5 authentication.
  public final static int SSL_RSA_WITH_RC4_128_MD5      =  0x04; //  RC4 encryption, MD 5 authentication/HMAC 
  public final static int SSL_RSA_WITH_RC4_128_SHA      =  0x05; //  RC4 encryption, SHA-1 HMAC and authentication/encryption
  public final static int SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA
                                                        =  0x08; //  SHA-1 HMAC authentication/export-weakened DES with a 40-bit key
  public final static int SSL_RSA_WITH_DES_CBC_SHA      =  0x09; //  SHA-1 HMAC/authentication and DES
  public final static int SSL_RSA_WITH_3DES_EDE_CBC_SHA =  0x0a; //  SHA-1 HMAC/authentication and 3DES-EDE
  public final static int SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA
                                                        =  0x11; //  SHA-1 HMAC authentication/export-weakened DES with a 40-bit key, DSA digital signing
  public final static int SSL_DHE_DSS_WITH_DES_CBC_SHA  =  0x12; //  SHA-1 HMAC/authentication and DES, DSA digital signing
  public final static int SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA
                                                        =  0x13; //  SHA-1 HMAC/authentication and 3DES-EDE, DSA digital signing

  public final static int flgRSAMD2 = 2;
  public final static int flgRSAMD5 = 5;

  public static String g_licerror = null;

  static boolean g_dllloaded = false;
  static boolean g_nocrypto = false;

  static
  {
    if(null != System.getProperty("AGNOCRYPTO")) {
      g_nocrypto = true;
      System.out.println("\n*** Warning: Running with Crypto disabled.\n");
    }
    else {
      String libName = null;
      try {
        libName =
            AGC.isMSVM ? "agcrypto_rni" : "agcrypto_jni";
        System.loadLibrary(libName);
        g_dllloaded = true;
        // verify the lib
        if(!natIsCryptoAvailable()) {
          g_nocrypto = true;
          System.out.println("\n*** Warning: Running with Crypto disabled.\n");
        }
      } catch(UnsatisfiedLinkError k) {
        System.out.println("\n*** Warning: " + libName +
            " not found.\n");
      }
    }
  }

  /**
   *  Static method that returns true if the native crypto dll is successfully loaded.
   */

  public static boolean isDllLoaded()
  {
    return g_dllloaded;
  }
  private static native boolean natIsCryptoAvailable();

  static void checkNativeCall() throws AgCryptoException
  {
    if(g_nocrypto && g_dllloaded)
      return;

    if(!g_dllloaded)
      throw new AgCryptoException("Native initialization failure");
  }

  /**
   * Sets the current user on unix.
   * Returns true if successful.
   * This function is only implemented on UNIX OS's, it always
   * returns true on windows.
   */
  public static boolean unixSetUser(String user)
  {
    boolean _ok = true;
    if(AGC.isOS_AnyUNIX)
    {
      try
      {
        checkNativeCall();
        natUnixSetUser(user);
      }
      catch(Throwable t)
      {
        _ok = false;  //failed.
        System.out.println("Warning: " + t);
      }
    }
    return _ok;
  }
  private static native void natUnixSetUser(String user);

  /**
   * Returns a checksum on bytes provided.
   */
  public static byte[] checkSum(byte[] bytes) throws AgCryptoException
  {
    checkNativeCall();
    return natCheckSum(bytes);
  }
  private static native byte[] natCheckSum(byte[] data);

  public static int getCPUcount()
  {
    try
    {
      checkNativeCall();
      return natCPUcount();
    }
    catch(AgCryptoException acex)
    {
      System.out.println("Warning: unable to get system information");
    }
    return 1;
  }

  private static native int natCPUcount();

  public static boolean licInstVerify(int keysize, int productId, String licenseKey)
  {
    try
    {
      g_licerror = null;
      checkNativeCall();
      return natLicInstVerify(keysize, productId, licenseKey);
    }
    catch(AgCryptoException acex)
    {
    }
    catch(Throwable t)
    {
      g_licerror = t.getMessage(); //store the message.
    }

    return false;
  }

  private static native boolean natLicInstVerify(int keysize, int productId, String licenseKey);

  /**
   * Registry Functions
   */

  protected static byte[] regGetBinaryValue(String regPath, String keyName)
  {
    byte[] ret = null;
    try
    {
      AgiRegKey regKey = AgToolkit.getToolkit().openRegKey(regPath,
                                            2,
                                            1);
      ret = regKey.getBinaryValue(keyName);
      regKey.close();
    }
    catch (Exception e)
    {
    }
    return ret;
  }

  public static boolean regSetBinaryValue(String regPath, String valueName,
                                        byte[] data)
  {
    boolean ret = false;
    try
    {
      AgiRegKey regKey = AgToolkit.getToolkit().openRegKey(regPath,
                                            2,
                                            2);
      try
      {
        regKey.setValue(valueName, data);
      }
      finally
      {
        regKey.close();
      }
      ret = true;

    }
    catch (Exception e)
    {
    }
    return ret;
  }

  /**
   * Returns the native library's domestic flag.
   * Returns false if crypto is disabled or unavailable.
   */
  public static boolean isDomestic()
  {
    if(g_nocrypto)
      return false;
    try
    {
      checkNativeCall();
      return natIsDomestic();
    }
    catch(AgCryptoException acex)
    {
      return false; //assume not domestic on fail.
    }
  }
  private static native boolean natIsDomestic();

  /**
   * Returns a Maximum RSA key size that the current crypto implementation allows.
   * Returns 0 if crypto is disabled or unavailable.
   */
  public static int maxRSAKeySize()
  {
    if(g_nocrypto)
      return 0;
    try
    {
      checkNativeCall();
      return natMaxRSAKeySize();
    }
    catch(AgCryptoException acex)
    {
      return 0;
    }
  }
  private static native int natMaxRSAKeySize();

  /**
   * Returns a Maximum RC4 key size that the current crypto implementation allows.
   * Returns 0 if crypto is disabled or unavailable.
   */
  public static int maxRC4KeySize()
  {
    if(g_nocrypto)
      return 0;

    try
    {
      checkNativeCall();
      return natMaxRC4KeySize();
    }
    catch(AgCryptoException acex)
    {
      return 0;
    }

  }
  private static native int natMaxRC4KeySize();

  /**
   * Returns an array of cipher suite codes based on the list supplied.
   * Returns null if crypto is disabled or unavailable.
   */
  public static short[] getServerCS(short[] cipscan)
  {
    if(g_nocrypto)
      return null;

    try
    {

      checkNativeCall();
      return natGetServerCS(cipscan);
    }
    catch(AgCryptoException acex)
    {
    }
    return null;
  }
  private static native short[] natGetServerCS(short[] cipscan);

  private static void funcNotAvailable(String fname)
  {
    System.out.println("==========[ AGCRYPTO ]==========");
    System.out.println("AgCrypto."+fname+"() Not avaliable");
    System.out.println("================================");
    Thread.dumpStack();
    System.exit(1);
  }

  private KeyPair keypair;

  /**
   * generateKeys
   *
   * @param seed byte[]
   * @param RSAKeyLen int
   * 
   * @throws AgCryptoException
   */
  public void generateKeys(byte[] seed, int RSAKeyLen) throws AgCryptoException
  {
    RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
    DigestRandomBitsSource RandSource;
    RandSource = new MD5RandomBitsSource(false);
    RandSource.seed(seed);
    generator.initialize(RSAKeyLen, RandSource);
    keypair = generator.generateKeyPair();
  }

  /**
   * getEncPrivateKey
   *
   * @param passwd String
   * 
   * @return byte[]
   * @throws AgCryptoException
   */
  public byte[] getEncPrivateKey(String passwd) throws AgCryptoException
  {
    if(keypair == null)
      throw new AgCryptoException("Private Key has not been generated");

    try
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      PrivateKeyPKCS8 privkey = new PrivateKeyPKCS8(keypair.getPrivate(),
                                                    passwd,
                                                    0);
      privkey.output(os);
      return os.toByteArray();
    }
    catch(IOException e)
    {
    }

    throw new AgCryptoException("Private Key has not been generated");
  }

  /**
   * getPublicKey
   *
   * @return byte[]
   */
  public byte[] getPublicKey()
  {
    if(keypair == null)
      return null;
    return ( (Key) keypair.getPublic()).getEncoded();
  }

  /**
   * getPrivateKey
   *
   * @return byte[]
   */
  public byte[] getPrivateKey()
  {
    if(keypair == null)
      return null;
    return ( (Key) keypair.getPrivate()).getEncoded();
  }

  public RSAPrivateKey getPrivateKeyKey()
  {
    if(keypair == null)
      return null;
    return (RSAPrivateKey) keypair.getPrivate();
  }
 
  /**
   * RegEncrypt
   *
   * @param data byte[]
   * 
   * @return byte[]
   * @throws AgCryptoException
   */
  public static byte[] RegEncrypt(byte[] data) throws AgCryptoException
  {
    if(g_nocrypto)
      return data;

    if(data == null)
      return null;

    if(uukey() == null)
      throw new AgCryptoException("AgCrypto.RegEncrypt - uuid generation failed");

    byte[] arckey = natGetRegEncryptKey(uukey(), data);
    Arcfour arc = new Arcfour();
    byte[] crypted;
    try
    {
      arc.setKey(new SymmetricKey(arckey));
      crypted = arc.encrypt(data, 0, data.length, false);
    }
    catch(InvalidKeyException ike)
    {
      throw new AgCryptoException("AgCrypto.RegEncrypt - " + ike);
    }
    catch(CipherException ce)
    {
      throw new AgCryptoException("AgCrypto.RegEncrypt - " + ce);
    }

    return natGetRegEncrypt(arckey, crypted);
  }
  private static native byte[] natGetRegEncryptKey(byte[] uuid, byte[] data);
  private static native byte[] natGetRegEncrypt(byte[] key, byte[] data);
  private static byte[] uukey()
  {
    UUID uuid = UUID.generate();
    return Utils.fromHexString(uuid.toString());
  }

  /**
   * RegDecrypt
   *
   * @param data byte[]
   *
   * @return byte[]
   * @throws AgCryptoException
   */
  public static byte[] RegDecrypt(byte[] data) throws AgCryptoException
  {
    if(g_nocrypto)
      return data;

    byte[] ret = data;

    if(ret == null)
      return ret;

    byte[] key = natGetRegDecryptA(data);
    byte[] dat = natGetRegDecryptB(data);
    int len = natGetRegDecryptN(data);

    Arcfour arc = new Arcfour();
    try 
    { 
      arc.setKey(new SymmetricKey(key));
      ret = arc.decrypt(dat, 0, len, false); 
    }
    catch(InvalidKeyException ike)
    {
      throw new AgCryptoException("AgCrypto.RegDecrypt - " + ike);
    }
    catch(CipherException ce)
    {
      throw new AgCryptoException("AgCrypto.RegDecrypt - " + ce);
    }

    return ret;
  }
  private static native byte[] natGetRegDecryptA(byte[] data);
  private static native byte[] natGetRegDecryptB(byte[] data);
  private static native int natGetRegDecryptN(byte[] data);

  /**
   * Verifies a NIS+ user; only available on Solaris.
   *
   * @param user String
   * @param domain String
   * @param password String
   * @return boolean
   */

  public static boolean verifyNisPlusUser(String user, String domain, String password)
  { 
    if(!AGC.isOS_SunSolaris)
      return false;
    
    boolean ret = false;
    try
    {
      checkNativeCall();
      ret = natVerifyNisPlusUser(user, domain, password);
    }
    catch(AgCryptoException acex)
    {

    }
    return ret;
  }

  private static native boolean natVerifyNisPlusUser(String user, String domain, String password);


  /**
   * MessDigFive.
   * 
   * @param message String
   * @param prefix  byte[]
   * @return byte[]
   */
  public static byte[] MessDigFive(String message, byte[] prefix)
  {
    MD5 md5 = new MD5();
    md5.init();
    if(prefix != null)
    {
      md5.update( prefix );
    }
    md5.update(message);
    md5.computeCurrent();
    return md5.digestBits;
  }


}
