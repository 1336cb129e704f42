package com.syrorio.shr.util;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.http.UrlStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/* 
 * For the provided SilverStream URL, open a local server port and request
 * that SilverStream redirect its output to the local port.  Data coming in
 * the port will be written to the given PrintStream.  If no PrintStream is
 * given, the default is System.out.<P>
 */
public class AgoServerOutputHandler implements Runnable
{
	/* 
	 * The port number to use. 
	 * Value from ini setting 'com.syrorio.shr.util.AgoServerOutputHandler.localport', 
	 * with fall back of 0.  Use 0 to indicate server can grab any local port
	 * it wants
	 */
	private static final String g_localport = AGC.getStringFromIni("com.syrorio.shr.util.AgoServerOutputHandler.localport", "0");
	private Thread 				m_thread;
	private URL 	m_serverURL;
	private Socket	m_socket;
	private ServerSocket 	m_ssocket;
	private boolean m_done;
	private boolean                       m_closed  = false;
	private PrintStream m_out;
	
	public AgoServerOutputHandler(URL server) throws IOException, AgoHTTPStatusException, AgoException
	{
		this( server, System.out );
	}
	
	public AgoServerOutputHandler(URL server, PrintStream out) throws IOException, AgoHTTPStatusException, AgoException
	{
		// The ini value is parsed with new Integer, so a non-numeric setting throws
		// NumberFormatException here.
		this( server, out, new Integer(g_localport).intValue() );
	}
	
	/**
	 * Constructor.
	 * If the caller has predetermined a local port number to be used, then 
	 * call this constructor instead of the default ones above.
	 */
	public AgoServerOutputHandler(URL server, PrintStream out, int localPort) throws IOException, AgoHTTPStatusException, AgoException
	{
		m_thread	= new Thread(this, "Server Output Handler");
		m_serverURL	= server;
		m_socket	= null;
		m_done		= false;
		m_out		= out;
		
		// build our method request 
		String request = UrlStrings.buildActionRequest("SilverStream/Administration", "redirectio");
		// make the URL
		URL url = AGC.buildRelativeUrl(m_serverURL, request);

		// Get our port set up.  If localPort is 0, free port is used.
		m_ssocket = new ServerSocket(localPort, 1); // 1 = 1 connection (our server)		
		boolean requested = false;
		try {
		// With port 0 the system picks a free port, so the real port is read back before it is
		// announced.
		localPort = m_ssocket.getLocalPort();			

		InetAddress localAddr = InetAddress.getLocalHost();
		// We want the hostname address our client is using.  If we use
		// getLocalHost(), we sometimes get 127.0.0.1, which doesn't 
		// fly with server.  Really mirror our HTTP client impl.
		Socket s = new Socket(InetAddress.getByName(server.getHost()), ((server.getPort() > 0) ? server.getPort() : server.getDefaultPort()) );
		// The address comes from a throwaway connection to the server host, on the scheme's default port when the
		// URL has none. The announced address is therefore one that reaches that host.
		localAddr = s.getLocalAddress();
		s.close();
		
		// build meta data
		MetaData meta = new MetaData();
		meta.setValue("Host",localAddr.getHostAddress());
		meta.setValue("Port",localPort);

		// send the request and get the reply
		MetaDataStreamer.toURL(meta,url,null,0);
		requested = true;
		} finally {
			if( !requested )
				m_ssocket.close();
		}

		// Started only after the redirect request, so accept begins only once the request has gone
		// through.
		m_thread.start();
	}
	
	/** 
	 * Restore the server's output to normal.
	 * Must be done to ensure proper shutdown
	 */
	public void close() throws IOException, AgoHTTPStatusException
	{
		try {
		  if( !m_closed )
			{
			   // build method request
			   String request = UrlStrings.buildActionRequest("SilverStream/Administration", "restore");

			   // The URL to PUT
			   URL url = AGC.buildRelativeUrl(m_serverURL, request);

			   // dummy body for the PUT
			   InputStream dummy = new StringBufferInputStream(" ");

			   // send the request and get the reply
			   AgoUpload.put(url,dummy,"text/plain", 1);

			   // Set only after the PUT succeeds, so a failed restore is tried again on the next
			   // close. run also calls close, and this flag stops a second restore.
			   m_closed = true;
			}		  
		} finally {
		  
		  // make sure these go away to prevent a hang
		  m_done = true;
		  if( m_ssocket != null )
			{
			  // Closing the sockets unblocks accept or read in the handler thread, which then
			  // exits.
			  m_ssocket.close();
			}
		  m_ssocket = null;
		  if( m_socket != null )
			{
			  m_socket.close();
			}
		  m_socket = null;
		}
	}
	
	/**
	 * Retrieve the thread for the Handler.
	 * Should only need this if setting thread priority
	 */
	public Thread getThread()
	{
		return m_thread;
	}
	
	/**
     * Loop reading from server -> output to PrintStream until done
     */
    public void run()
    {
    	try
    	{
    		// Only one connection is taken, and the listener is closed right after it.
    		m_socket = m_ssocket.accept();
    		m_ssocket.close();
    		m_ssocket = null;
    		
    		InputStream in = m_socket.getInputStream();
    		byte[] buf = new byte[8192];
    		
    		while (!m_done)
    		{
    			int count = in.read(buf);
    			if( count < 0 )
    				{
    					// end of file.  we're done.
    					m_done = true;
    					return;
    				}
    			m_out.write(buf, 0, count);
    		}
    	}
    	catch (Exception ex)
    	{
    		m_out.println(ex.getMessage());
    	} finally {
    		// make sure we shutdown the port we are blocked on
    		try {	
    			close();
    		} catch (Exception ex) {
    			m_out.println(ex.getMessage());	
    		}
    	}
    }
}
