/*
 * Opens a TLS socket for a pooled HTTP connection only when it is first claimed. markUsed binds
 * the connection to the calling thread and builds SSL parameters: the cipher suite list, resumable
 * sessions, trust settings and an optional client certificate. It then hands the socket's streams
 * and a MIME reply parser to the inherited fields. close clears those fields so the next markUsed
 * connects again, and a failed connect removes the connection from its server before rethrowing.
 */
package com.syrorio.shr.aghttp;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLCertificateVerifier;
import com.phaos.SSL.SSLParams;
import com.phaos.SSL.SSLSocket;
import com.phaos.cert.TrustedCAPolicy;
import com.phaos.cert.X509;
import com.phaos.crypto.DSAPrivateKey;
import com.phaos.crypto.Key;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoClientPKCS12Info;
import com.syrorio.shr.mime.MimeParser;
import com.syrorio.shr.mime.MimeParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * @pmd.suppress unused
 */
class AgoHttpsConnection extends AgoHttpConnection 
{
   private static final boolean 	debug = false; 
   
   /**
    * A null value means no socket is open; markUsed opens it and close resets it.
    */
   SSLSocket SSLsocket = null;
      
   /**
    * Synchronized like markUsed, so a socket is not torn down while it is being built. The fields
    * are cleared even when closing fails.
    */
   public synchronized void close()
   {    
      if (SSLsocket != null) 
      {
         try
         {
            SSLsocket.close(); 
         }
         catch( IOException e )
         {
         }
            
	      SSLsocket = null;
	      output = null;
		   input = null;
         parser = null;
      }
   }
    
    
	private void loadCACerts(SSLParams sslP)
	{
		// Each jar entry outside META-INF is read as an X509 certificate and trusted. Entries that
		// fail to read are skipped, and if the jar cannot be found or opened no trust policy is
		// set at all.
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
	
	private void loadClientCerts(SSLParams sslP) throws IOException
	{
		// A client certificate is set only when the PKCS12 info supplies one.
		AgoClientPKCS12Info clientInfo = AgoClientPKCS12Info.getClientPKCS12Info();
		SSLCertificate criptoCert = clientInfo.getSSLCert();
		if(criptoCert != null)
		{
			sslP.setClientCert(criptoCert);
		}
	}

	private void loadCerts(SSLParams sslP)
	{
		System.out.println("--> HTTPS-Connection guy..." + AGC.getApplicationRoot());
		
		// Builds a chain of two certificates and a private key from files under the application
		// root; if any file is missing it returns without setting a client certificate, and any
		// other failure is swallowed.
		File iomeDir = AGC.getApplicationRoot();
		
		SSLCertificate criptoCert = new SSLCertificate();
		try
		{
			criptoCert.certificateList = new Vector<Object>();
			// first is the DSA-certificate
			File dsaCert = new File(iomeDir, "DigitalID/dsa_cert.der");
			if (!dsaCert.exists())
				return;
			X509 cert = new X509(dsaCert);
			criptoCert.certificateList.addElement(cert);
			// second is the user certificate
			File cert1 = new File(iomeDir, "usercert.der");
			if (!cert1.exists())
				return;
			X509 cert2 = new X509(cert1);
			criptoCert.certificateList.addElement(cert2);
			
			File privateRSAkey = new File(iomeDir, "userprik.der");
			if (!privateRSAkey.exists())
				return;
				
			// The key format follows the user certificate's algorithm: RSA keys are read as PKCS8,
			// anything else as a DSA key.
			String algorithm = ((Key)cert2.getKey()).getAlgorithm();
			if (algorithm.equals("RSA"))
			{
			   PrivateKeyPKCS8 priv = new PrivateKeyPKCS8("test", privateRSAkey); 
				criptoCert.privateKey = priv.getKey();
			}
			else
			{		
				criptoCert.privateKey = new DSAPrivateKey(privateRSAkey);
			}
			
			sslP.setClientCert(criptoCert);
		}
		catch (Exception e)
		{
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

	   // An open socket is reused across requests; parameters are built only when none is open.
	   if( SSLsocket == null ) 
      {
   		short[] suites = new short[] {0x1302, 0x1301, (short)0xC030, (short)0xC02F, 0xA2}; // AES-GCM: TLS 1.3, ECDHE-RSA, DHE-DSS
	      try
         {
		      SSLParams sslP = new SSLParams();
      		sslP.setClientCipherSuites(suites);
   		    // SSL debugging off
	      	sslP.setDebug(debug); 
		     	sslP.setResumableSessions(true); 
			   // With the system property set, a verifier built with false replaces the CA
			   // loading.
			   if (System.getProperty("sssw.ssl.nocacheck") != null)
      		{
		    		sslP.setCertVerifier(new SSLCertificateVerifier(false));
		 		}
			   else
			   {
			   	loadCACerts(sslP);
			   }
		   	loadClientCerts(sslP);
		     	// Connects to the host name of the stored address on the stored port.
		     	SSLsocket = new SSLSocket(inetaddr.getHostName(), port, sslP );

   			output = SSLsocket.getOutputStream();
   			input = SSLsocket.getInputStream();
            parser=new MimeParser( input, reply_factory );
			}
			catch (IOException e) 
			{
				// On failure the socket is closed and the connection is removed from the server
				// through both calls before the cause is reported.
				close();
				
				server.unregisterConnection( this );
				server.deleteConnection( this );
				throw new IOException("Unable to connect: "+e.getMessage());
			}
		}
		// Reached both for a new socket and for a reused one; the result is always true, since
		// failures are thrown instead.
		server.unregisterConnection( this );
		
		return true;            
	}
			

   AgoHttpsConnection( AgoHttpServer s, 
                         int id, 
                         InetAddress inadr, 
                         int    port,
                         MimeParserFactory rep )  throws IOException
   {
      // No socket is opened here; that waits for the first markUsed.
      super( s, id, inadr, port, rep );
   }
}
