/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.security;

import java.io.Serializable;

/** The cipher suites that give a level of protection. */
public class QualityOfProtection implements Serializable
{
    public static final QualityOfProtection NO_PROTECTION = new QualityOfProtection(new CipherSuite[] {
        CipherSuite.SSL_RSA_WITH_NULL_MD5, CipherSuite.SSL_RSA_WITH_NULL_SHA });
    public static final QualityOfProtection INTEGRITY = NO_PROTECTION;
    public static final QualityOfProtection CONFIDENTIALITY = new QualityOfProtection(new CipherSuite[] {
        CipherSuite.SSL_RSA_WITH_RC4_128_MD5, CipherSuite.SSL_RSA_WITH_RC4_128_SHA,
        CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA, CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
        CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA });

    private final CipherSuite[] m_suites;

    public QualityOfProtection(CipherSuite[] suites)
    {
        m_suites = suites;
    }

    public CipherSuite[] getCipherSuites()
    {
        return m_suites.clone();
    }
}
