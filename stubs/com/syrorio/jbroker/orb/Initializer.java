/*
 * Stand-in for the maker's own ORB (not served by any registry): the request interceptors behind
 * its SecurityCurrent. A client sends its host address with each request; the server keeps it
 * for the thread that runs the request, so SecurityCurrent tells remote callers from local ones.
 * The served ORB has no SSL transport, so no cipher suite or certificate is ever negotiated.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.api.security.CipherSuite;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class Initializer extends LocalObject implements ORBInitializer
{
    /** The service context id of the caller's address. */
    static final int CALLER_ADDRESS = 0x53535700;

    static final SecurityCurrentImpl CURRENT = new SecurityCurrentImpl();

    public void pre_init(ORBInitInfo info)
    {
        try {
            info.add_client_request_interceptor(new ClientSide());
            info.add_server_request_interceptor(new ServerSide());
        } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName ex) {
            throw new org.omg.CORBA.INITIALIZE(ex.toString());
        }
    }

    public void post_init(ORBInitInfo info)
    {
    }

    static final class SecurityCurrentImpl extends LocalObject
        implements com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent
    {
        private final ThreadLocal m_caller = new ThreadLocal();

        public InetAddress getInetAddress()
        {
            return (InetAddress) m_caller.get();
        }

        public CipherSuite getNegotiatedCipherSuite()
        {
            return null;
        }

        public byte[][] getCertificateChain()
        {
            return null;
        }
    }

    private static final class ClientSide extends LocalObject implements ClientRequestInterceptor
    {
        private final byte[] m_address;

        ClientSide()
        {
            byte[] address;
            try {
                address = InetAddress.getLocalHost().getAddress();
            } catch (UnknownHostException ex) {
                address = InetAddress.getLoopbackAddress().getAddress();
            }
            m_address = address;
        }

        public void send_request(ClientRequestInfo ri)
        {
            ri.add_request_service_context(new ServiceContext(CALLER_ADDRESS, m_address), true);
        }

        public void send_poll(ClientRequestInfo ri) { }
        public void receive_reply(ClientRequestInfo ri) { }
        public void receive_exception(ClientRequestInfo ri) { }
        public void receive_other(ClientRequestInfo ri) { }
        public String name() { return "CallerAddress"; }
        public void destroy() { }
    }

    private static final class ServerSide extends LocalObject implements ServerRequestInterceptor
    {
        public void receive_request_service_contexts(ServerRequestInfo ri)
        {
            InetAddress caller = null;
            try {
                caller = InetAddress.getByAddress(ri.get_request_service_context(CALLER_ADDRESS).context_data);
            } catch (BAD_PARAM ex) {
                // no address sent: a local call
            } catch (UnknownHostException ex) {
                // an address of the wrong length: left unknown
            }
            CURRENT.m_caller.set(caller);
        }

        public void receive_request(ServerRequestInfo ri) { }

        public void send_reply(ServerRequestInfo ri)
        {
            CURRENT.m_caller.set(null);
        }

        public void send_exception(ServerRequestInfo ri)
        {
            CURRENT.m_caller.set(null);
        }

        public void send_other(ServerRequestInfo ri)
        {
            CURRENT.m_caller.set(null);
        }

        public String name() { return "CallerAddress"; }
        public void destroy() { }
    }
}
