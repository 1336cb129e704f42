/*
 * Translates between cipher suite names, numeric ids and the CipherSuite constants of the jbroker
 * security API, using one lookup table built when the class loads. Callers fetch the shared
 * instance through getCipherSuitesSingleton, then buildCipherSuiteIDs turns names into ids and
 * buildCipherSuites turns ids into suite objects, so chaining the two converts names to suites.
 * Every table lookup is a linear scan that skips empty slots and stops at the first match. The
 * static CORBA helpers do not touch the table and read only the short array of protection-mode
 * values.
 */
package com.syrorio.shr.util;

import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.rt.util.AgoException;

/**
 * <p>Title: AgCipherSuitesSingleton.java</p>
 * <p>Description: Utility to convert an array of ciphersuite from Strings to ints
 * and vice versa.</p>
 */

public class AgCipherSuitesSingleton
{
    /**
     * All supported CORBA Cipher suites including some not supported by default
     */
    public static final short[] gCORBAcipherSuites = {   3,           //NO_PROTECTION
                                                         4,           //PROTECTEDMODE_A
                                                         5,           //PROTECTEDMODE_A
                                                         8,           //PROTECTEDMODE_B
                                                         9};          //PROTECTEDMODE_C

    /**
     * A singleton to avoid unnecessary re-creation of cipher suites.
     */
    private static final AgCipherSuitesSingleton m_cipherSuiteSingleton =
        new AgCipherSuitesSingleton();

    /**
     * Table of known suites; it is filled only in the private constructor and nothing in this
     * class writes to it afterwards, so every caller of the shared instance reads the same
     * entries.
     */
    private final CipherSuiteEntry[] CIPHER_SUITES;

    /**
     * Private so that the instance created by the static field is the only one; it runs once,
     * during class initialization.
     */
    private AgCipherSuitesSingleton()
    {
        int NUM_CIPHER_SUITES=0;
        // The array has 44 slots but only slots 1 to 22 are filled; slot 0 and slots 23 to 43 stay
        // null, and each lookup method checks for null before reading an entry.
        CIPHER_SUITES = new CipherSuiteEntry[(NUM_CIPHER_SUITES = 44)];

        // Each entry pairs an id, a name, a description and the matching CipherSuite constant. The
        // slot number is not the id (slot 11 holds id 17), so the lookups search by the entry's id
        // field rather than indexing the array.
        CIPHER_SUITES[1] = new CipherSuiteEntry(
                                    (short)1,
                                    "SSL_RSA_WITH_NULL_MD5",
                                    "RSA Key Exchange, NULL Cipher, Message Digest 5 (no encryption)",
                                    CipherSuite.SSL_RSA_WITH_NULL_MD5);

        CIPHER_SUITES[2] = new CipherSuiteEntry(
                                    (short)2,
                                    "SSL_RSA_WITH_NULL_SHA",
                                    "RSA Key Exchange, NULL Cipher, Secure Hash Algorithm - (no encryption)",
                                    CipherSuite.SSL_RSA_WITH_NULL_SHA);

        CIPHER_SUITES[3] = new CipherSuiteEntry(
                                    (short)3,
                                    "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                                    "RSA Export Key Exchange (512 bit), RC4 Encryption, Message Digest 5 - (40 bit encryption)",
                                    CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5);

        CIPHER_SUITES[4] = new CipherSuiteEntry(
                                    (short)4,
                                    "SSL_RSA_WITH_RC4_128_MD5",
                                    "RSA Key Exchange, RC4 Encryption, Message Digest 5 - (128 bit encryption)",
                                    CipherSuite.SSL_RSA_WITH_RC4_128_MD5);

        CIPHER_SUITES[5] = new CipherSuiteEntry(
                                    (short)5,
                                    "SSL_RSA_WITH_RC4_128_SHA",
                                    "RSA Key Exchange, RC4 Encryption, Secure Hash Algorithm - (128 bit encryption)",
                                    CipherSuite.SSL_RSA_WITH_RC4_128_SHA);

        CIPHER_SUITES[6] = new CipherSuiteEntry(
                                    (short)6,
                                    "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
                                    "",
                                    CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5);

        // Slots 7 and 8 both carry id 8 and the same constant under two spellings, so
        // translateCipherSuiteID returns 8 for either name, and translateCipherSuite(8) is
        // answered from slot 7 because the scan stops at the first match.
        CIPHER_SUITES[7] = new CipherSuiteEntry(
                                    (short)8,
                                    "SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA",
                                    "RSA Export Key Exchange (512 bit), Data Encryption Standard with Cipher Block Chaining, Secure Hash Algorithm - (40 bit encryption)",
                                    CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA);

        CIPHER_SUITES[8] = new CipherSuiteEntry(
                                    (short)8,
                                    "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                                    "RSA Export Key Exchange (512 bit), Data Encryption Standard with Cipher Block Chaining, Secure Hash Algorithm - (40 bit encryption)",
                                    CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA);

        CIPHER_SUITES[9] = new CipherSuiteEntry(
                                    (short)9,
                                    "SSL_RSA_WITH_DES_CBC_SHA",
                                    "RSA Key Exchange, Data Encryption Standard with Cipher Block Chaining, Secure Hash Algorithm - (56 bit encryption)",
                                    CipherSuite.SSL_RSA_WITH_DES_CBC_SHA);

        CIPHER_SUITES[10] = new CipherSuiteEntry(
                                    (short)10,
                                    "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
                                    "RSA Key Exchange, Triple Data Encryption Standard (Encrypt-Decrpt-Encrypt) with Cipher Block Chaining, Secure Hash Algorithm - (168 bit encryption)",
                                    CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA);

        CIPHER_SUITES[11] = new CipherSuiteEntry(
                                    (short)17,
                                    "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
                                    "Ephemeral Diffie Hellman Export Key Exchange (512 bit) with DSS, Data Encryption Standard with Cipher Block Chaining, Secure Hash Alogorithm - (40 bit encryption)",
                                    CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA);

        CIPHER_SUITES[12] = new CipherSuiteEntry(
                                    (short)18,
                                    "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                                    "Ephemeral Diffie Hellman Key Exchange with DSS, Data Encryption Standard with Cipher Block Chaining, Secure Hash Algorithm - (56 bit encryption)",
                                    CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA);

        CIPHER_SUITES[13] = new CipherSuiteEntry(
                                    (short)19,
                                    "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                                    "Ephemeral Diffie Hellman Key Exchange with DSS, Triple Data Encryption Standard (Encrypt-Decrpt-Encrypt) with Cipher Block Chaining, Secure Hash Algorithm - (168 bit encryption)",
                                    CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA);

        CIPHER_SUITES[14] = new CipherSuiteEntry(
                                    (short)20,
                                    "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                                    "Ephemeral Diffie Hellman Key Exchange with RSA (Export DH - 512 bit), Data Encryption Standard with Cipher Block Chaining, Secure Hash Algorithm - (40 bit encryption)",
                                    CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA);

        CIPHER_SUITES[15] = new CipherSuiteEntry(
                                    (short)21,
                                    "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                                    "Ephemeral Diffie Hellman Key Exchange with RSA, Data Encryption Standard with Cipher Block Chaining, Secure Hash Algorithm - (56 bit encryption)",
                                    CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA);

        CIPHER_SUITES[16] = new CipherSuiteEntry(
                                    (short)22,
                                    "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
                                    "Ephemeral Diffie Hellman Key Exchange with RSA, Triple Data Encryption Standard (Encrypt-Decrpt-Encrypt) with Cipher Block Chaining, Secure Hash Algorithm - (168 bit encryption)",
                                    CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA);


        CIPHER_SUITES[17] = new CipherSuiteEntry(
                                    (short)23,
                                    "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5",
                                    "Anonymous Diffie Hellman Export Key Exchange (512 bit), RC4 Encryption, Message Digest 5 - (40 bit encryption)",
                                    CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5);

        CIPHER_SUITES[18] = new CipherSuiteEntry(
                                    (short)24,
                                    "SSL_DH_anon_WITH_RC4_128_MD5",
                                    "Anonymous Diffie Hellman Key Exchange, RC4 Encryption, Message Digest 5 - (128 bit encryption)",
                                    CipherSuite.SSL_DH_anon_WITH_RC4_128_MD5);

        // Slots 19 and 20 follow the same pattern as slots 7 and 8: two spellings share id 25 and
        // one constant, and id 25 resolves from slot 19.
        CIPHER_SUITES[19] = new CipherSuiteEntry(
                                    (short)25,
                                    "SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA",
                                    "Anonymous Diffie Hellman Export Key Exchange (512 bit), Data Encryption Standard with Cipher Block Chaining, Secure Hash Algorithm - (40 bit encryption)",
                                    CipherSuite.SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA);

        CIPHER_SUITES[20] = new CipherSuiteEntry(
                                    (short)25,
                                    "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
                                    "Anonymous Diffie Hellman Export Key Exchange (512 bit), Data Encryption Standard with Cipher Block Chaining, Secure Hash Algorithm - (40 bit encryption)",
                                    CipherSuite.SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA);

        CIPHER_SUITES[21] = new CipherSuiteEntry(
                                    (short)26,
                                    "SSL_DH_anon_WITH_DES_CBC_SHA",
                                    "Anonymous Diffie Hellman Key Exchange, Data Encryption Standard with Cipher Block Chaining, Secure Hash Algorithm - (56 bit encryption)",
                                    CipherSuite.SSL_DH_anon_WITH_DES_CBC_SHA);

        CIPHER_SUITES[22] = new CipherSuiteEntry(
                                    (short)27,
                                    "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA",
                                    "Anonymous Diffie Hellman Key Exchange, Triple Data Encryption Standard (Encrypt-Decrpt-Encrypt) with Cipher Block Chaining, Secure Hash Algorithm - (168 bit encryption)",
                                    CipherSuite.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA);

    }

    /**
     * Get ciphersuite constants for ciphersuite names
     * @param names - ciphersuite names
     * @throws AgoException if one of the name is invalid
     */
    public int[] buildCipherSuiteIDs( String[] names ) throws AgoException
    {
        // A null input yields null rather than an exception, and an empty array yields an empty
        // array.
        if ( names == null )
        {
            return null;
        }
        int len = names.length;
        // The result keeps the input order, so ids[i] is the id for names[i].
        int[] ids = new int[len];

        for ( int i = 0; i < len; i++ )
        {
            // A name not in the table makes translateCipherSuiteID throw AgoException, so the
            // whole call fails and no partial array is returned. Matching is an exact equals, so
            // "SSL_RSA_WITH_RC4_128_MD5" gives 4 while a lowercase spelling throws.
            ids[i] = translateCipherSuiteID( names[i] );
        }

        return ids;
    }

    /**
     * Turns suite ids into CipherSuite constants, one per input id in the same order; for example
     * {1, 9} yields the constants registered for SSL_RSA_WITH_NULL_MD5 and
     * SSL_RSA_WITH_DES_CBC_SHA. Null input yields null.
     */
    public CipherSuite[] buildCipherSuites( int[] suiteID ) throws AgoException
    {
        if ( suiteID == null )
        {
            return null;
        }
        int len = suiteID.length;
        CipherSuite[] ciphers = new CipherSuite[len];

        for ( int i = 0; i < len; i++ )
        {
            // Any id with no table entry, such as 0 or 7, makes translateCipherSuite throw
            // AgoException and abandons the whole array.
            ciphers[i] = translateCipherSuite( suiteID[i] );
        }

        return ciphers;
    }

    /**
     * Get CORBA cipher suite constants for common protected modes
     */
    public static short[] getCORBACipherSuites()
    {
        // Returns the static array itself, not a copy, so a caller that writes into it changes
        // what every later call of either getCORBACipherSuites method sees.
        return gCORBAcipherSuites;
    }

    /**
     * Maps positions in gCORBAcipherSuites to their values, widened from short to int; for example
     * {0, 3} yields {3, 8}. Null input yields null.
     */
    public static int[] getCORBACipherSuites( int[] index ) throws AgoException
    {
       if ( index == null )
        {
            return null;
        }
        int len = index.length;
        int[] ciphers = new int[len];

        for ( int i = 0; i < len; i++ )
        {
            // Each index must lie in 0 to 4; any other value makes the array access throw
            // ArrayIndexOutOfBoundsException rather than AgoException.
            ciphers[i] = gCORBAcipherSuites[index[i]];
        }

        return ciphers;
    }

    /**
     * Returns the instance created during class initialization, so every call gets the same object
     * and its table.
     */
    public static AgCipherSuitesSingleton getCipherSuitesSingleton()
    {
        return m_cipherSuiteSingleton;
    }

    /**
     * Scans all slots in order, skipping null ones, and returns the constant of the first entry
     * whose id equals value.
     */
    private CipherSuite translateCipherSuite(int value) throws AgoException
    {
        final int SIZE=CIPHER_SUITES.length;
        CipherSuiteEntry entry=null;
        for(int x=0;x<SIZE;x++)
        {
            if((entry = CIPHER_SUITES[x])!=null)
            {
                if (entry.m_id == value)
                    return entry.m_ORBsuite;
            }
        }
        // Reached only after every slot has been checked without a match; the message carries the
        // rejected id.
        throw new AgoException("Unknown ciphersuite ID: " + value);
    }

    /**
     * Same scan as translateCipherSuite but keyed on the entry name, returning that entry's id; a
     * miss throws AgoException naming the value.
     */
    private int translateCipherSuiteID(String value) throws AgoException
    {
        final int SIZE=CIPHER_SUITES.length;
        CipherSuiteEntry entry=null;
        for(int x=0;x<SIZE;x++)
        {
            if((entry = CIPHER_SUITES[x])!=null)
            {
                if (entry.m_name.equals(value))
                    return entry.m_id;
            }
        }
        throw new AgoException("Unknown ciphersuite name: " + value);
    }

    /**
     * Same name scan as translateCipherSuiteID, but a miss is reported as false instead of an
     * exception, so callers can test a name before passing it to buildCipherSuiteIDs.
     */
    public boolean validCipherSuite(String cipherSuiteName)
    {
        final int SIZE=CIPHER_SUITES.length;
        CipherSuiteEntry entry=null;
        for(int x=0;x<SIZE;x++)
        {
            if((entry = CIPHER_SUITES[x])!=null)
            {
                if (entry.m_name.equals(cipherSuiteName))
                    return true;
            }
        }
        // Only reached when no filled slot carries the name, including names that differ only in
        // letter case.
        return false;
    }
}
