/*
 * Opens a TLS connection through a proxy tunnel only when the pooled connection is first claimed.
 * The inherited address and port name the proxy, and the m_ fields name the final target. markUsed
 * binds the connection to the calling thread, builds SSL parameters with a cipher suite list and
 * either CA trust from a jar or a verifier built with false, and sets the inherited streams and
 * reply parser. close clears them so the next claim tunnels again, and a failed connect removes
 * the connection from its server before rethrowing.
 */
package com.syrorio.shr.aghttp;

import com.phaos.SSL.SSLCertificateVerifier;
import com.phaos.SSL.SSLParams;
import com.phaos.SSL.SSLTunneledSocket;
import com.phaos.cert.TrustedCAPolicy;
import com.phaos.cert.X509;
import com.syrorio.rt.util.AGC;
import com.syrorio.shr.mime.MimeParser;
import com.syrorio.shr.mime.MimeParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

class AgoHttpsProxyConnection extends AgoHttpConnection
{
   private static final boolean 	   debug = false; 
   
	/**
	 * A null value means no tunnel is open; markUsed opens it and close resets it.
	 */
	private SSLTunneledSocket          m_socket = null;
 	private String								m_destHost = null;
 	/**
 	 * Stays -1 only until the constructor maps it.
 	 */
 	private int									m_destPort = -1;
     
   public synchronized void close()
   {	
	   // Streams and parser are cleared even when closing fails, so nothing reads from a closed
	   // tunnel.
	   if( m_socket != null ) 
	   {
	   	try
	   	{
		   	m_socket.close(); 
	   	}
	   	catch( IOException e )
	   	{
	   	}
      
		   m_socket = null;
		   output = null;
			input = null;
	      parser = null;
	   }
   }  
  
   
   //==================================================================
   // for persistent connections.
   //==================================================================
   public synchronized boolean markUsed() throws IOException
   {
      // th must be cleared before the connection can be claimed again; a second claim throws.
      if( th != null )
      {
         throw new RuntimeException(this+" already used by "+th);
      }
      
      th = Thread.currentThread();

	   // An open tunnel is reused; unlike a direct connection, no client certificate or session
	   // resumption is set here.
	   if( m_socket == null )
	   {
   		short[] suites = new short[] {0x1302, 0x1301, (short)0xC030, (short)0xC02F, 0xA2}; // AES-GCM: TLS 1.3, ECDHE-RSA, DHE-DSS

	      try
         {
		      SSLParams sslP = new SSLParams();
      		sslP.setClientCipherSuites(suites);
   		   // SSL debugging off
	      	sslP.setDebug(debug); 
			   if (System.getProperty("sssw.ssl.nocacheck") != null)
      		{
		    		sslP.setCertVerifier(new SSLCertificateVerifier(false));
		 		}
			   else
			   {
			   	loadCACerts(sslP);
			   }
		     	// The target host and port come first, then the proxy's host name and port.
		     	m_socket = new SSLTunneledSocket( m_destHost, m_destPort, inetaddr.getHostName(), port, sslP );
            
   			output = m_socket.getOutputStream();
   			input = m_socket.getInputStream();
            parser=new MimeParser( input, reply_factory );
			}
			catch (IOException e) 
			{
				// On failure the tunnel is closed and the connection is removed from the server
				// before the cause is reported.
				close();				
				server.unregisterConnection( this );
				server.deleteConnection( this );
				throw new IOException("Unable to connect: "+e.getMessage());
			}
		}
		server.unregisterConnection( this );
		
		// Always true; failures are thrown instead.
		return true;            
	}
			
	private void loadCACerts(SSLParams sslP)
	{
		// Each jar entry outside META-INF is trusted as a CA certificate; unreadable entries are
		// skipped, and a jar that cannot be opened leaves no trust policy set.
		TrustedCAPolicy ca = new TrustedCAPolicy();
		JarFile caJar = null;
		try
		{
			String caJarFile = "agrootca.jar";
		   String cpath = AGC.getLibraryPath(caJarFile);
			caJar = new JarFile(cpath);
		}
		catch (Exception e)
		{
		}
		if (caJar != null)
		{
			Enumeration it = caJar.entries();
			while ( it.hasMoreElements() )
			{	
				try
				{
					ZipEntry ze = (ZipEntry)it.nextElement();
					if (ze.getName().startsWith("META-INF/"))
					{
						continue;
					}
					InputStream istr = caJar.getInputStream(ze);
					X509 caCert = new X509(istr);
					istr.close();
					ca.addTrustedCA(caCert);
				}
				catch (IOException ioe)
				{
				}
			}
			try
			{
				caJar.close();
			}
			catch (IOException ioe)
			{
			}
			ca.setRequireCAFlag(false);
			sslP.setCertificateTrustPolicy(ca);
		}
	}

   //==================================================================
   // A destination port of -1 means the default HTTPS port.
   //==================================================================
   AgoHttpsProxyConnection( AgoHttpServer s,
                            int id,
                            InetAddress inadr,
                            int    port,
									 String destHost,
									 int destPort,
                            MimeParserFactory rep )  throws IOException
   {
      super( s, id, inadr, port, rep );
      m_destHost = destHost;
      // E.g. a destPort of -1 gives 443, while 8443 is kept as is.
      if( -1 == destPort )
      {
      	m_destPort = 443;
      }
      else
      {
      	m_destPort = destPort;
      }
   }
}
