/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.security;

import java.net.InetAddress;

/** What the ORB knows of the caller of the request on the current thread. */
public interface SecurityCurrent extends org.omg.CORBA.Current
{
    /** The caller's address, or null when the call did not come over the network. */
    public InetAddress getInetAddress();

    /** The cipher suite of the caller's SSL connection, or null without SSL. */
    public CipherSuite getNegotiatedCipherSuite();

    /** The caller's certificate chain (encoded), or null. */
    public byte[][] getCertificateChain();
}
