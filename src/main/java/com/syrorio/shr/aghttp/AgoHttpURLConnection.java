/*
 * Adapts the URLConnection API to the package's own HTTP request and reply objects. Setters write
 * into a request that is created on first use as a GET of the connection URL. The first reply
 * getter triggers connect(), which fills in body headers and sends the request through the manager
 * in a loop. That loop follows at most five redirects and answers 401/407 challenges by asking the
 * factory for a login, with at most four prompts. Output has to be requested and written before
 * connecting, because the body is buffered in memory and sent whole. The debug flag and the login
 * listener are static and shared by all connections.
 */
package com.syrorio.shr.aghttp;

import com.syrorio.rt.util.AgiLoginNotify;
import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoURLConnectionEx;
import com.syrorio.rt.util.ByteBuffer;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.shr.http.HttpEntityMessage;
import com.syrorio.shr.http.HttpReplyMessage;
import com.syrorio.shr.http.HttpRequestMessage;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.mime.MimeTypeFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AgoHttpURLConnection extends AgoURLConnectionEx
{
	/**
	 * Passed to the manager on every send and server lookup and never changed by redirects, so a
	 * Location with another scheme does not change it.
	 */
	private boolean				 isHttps;				// is HTTPS ?
	/**
	 * When null, every authentication challenge ends as a cancelled login.
	 */
	private AgoURLStreamHandlerFactory factory; 		// performs the user login
	
	/**
	 * Stays null until checkRequest runs, so every setter and connect work on the same single
	 * object.
	 */
	private AgoHttpRequest 		request; 			// the required HTTP request
	/**
	 * Replaced on each round of connect's loop; afterwards it holds the last reply received, which
	 * may be an unfollowed 3xx or a 503.
	 */
	private AgoHttpReply		reply; 				// the HTTP reply
	/**
	 * Set only by getOutputStream; connect takes its whole buffer when doOutput is on, so the body
	 * must be fully written before connecting.
	 */
	private ByteBufferOutputStream		output; 	// place where data can be written

	/**
	 * Static, so it applies to all instances; callers test it before calling debugout, which does
	 * not test it itself.
	 */
	private static boolean		debug;				// trace calls to stdout

	
	//------------------------------------------------------------------
	protected final void checkRequest(){
		if( request == null ){
			request = AgoHttpManager.getManager().createRequest();
			request.setMethod("GET");
			request.setURL( url );
		}
	}
	//------------------------------------------------------------------
	protected final void checkReply()
	{
		// Being connected without a stored reply cannot be repaired by reconnecting, because
		// connect returns early once connected, so it is reported instead.
		if( reply == null && connected ){
			error("Was connected but didn't get any reply !" );

		}else if( !connected ){
			try {
			 	connect();
			} catch (AgoLoginCancelledException e) {
				if (debug)
				{
					debugout ("USER CANCELLED");
				}
				throw new AgoLoginCancelledRuntimeException ("Authentication cancelled");

			} catch (IOException e) {
				if (debug)
				{
					debugout ("ERROR:\n"+e.getMessage());	
				}
				throw new AgoConnectionException (e, null);
			}
		}
	}			
	
	//------------------------------------------------------------------
	protected 	 void error( String emsg )
	{ 
		if (debug)
		{
		debugout("ERROR:\n"+emsg+"");
		}
		throw new RuntimeException(emsg); 
	}
	
	//------------------------------------------------------------------
	protected 	 void debugout( String msg )
	{		
		// The request URL is included only once a request exists.
		System.out.println("[https]: "+
		( (request != null) ?
		  (":"+request.getURL().toExternalForm()+"]: ") :
		   "]: ")+msg);
	}
	
	//================= First the core functionality ===================
	//------------------------------------------------------------------
	// Sends the request and reads the reply.
	// If already connected, then this method has no effect.
	//------------------------------------------------------------------
	public void connect() throws IOException
	{
		if (debug)
		{
			debugout("connect");
		}
		// Makes repeated calls harmless; every reply getter reaches here through checkReply.
		if( connected )return;	
		checkRequest();
	
		ByteBuffer body = null;
		if ( doOutput ) 
		{	
			body = output.getBuffer();
			// An explicit length already on the request wins; otherwise the buffer size is used,
			// e.g. 12 written bytes give a length of 12.
			if( !request.hasHeader(HttpEntityMessage.H_CONTENT_LENGTH) ){
				request.setContentLength(body.size());
			}
			// Default content type: POST is sent form-encoded, any other method as plain text.
			if( !request.hasHeader(HttpEntityMessage.H_CONTENT_TYPE) ){
				MimeType ct=null;
				if( request.getMethod().equals("POST")){
					ct=MimeType.APPLICATION_X_WWW_FORM_URLENCODED; // for forms
				}else{
					ct=MimeType.TEXT_PLAIN;
				}
				request.setContentType( ct );
			}
		}
		// i counts login prompts and redirects counts followed redirects; the two limits are
		// independent, so redirects do not use up login attempts.
		int i =0;
		int redirects = 0;
		// logged turns true as soon as a prompt was shown; loggedIn only when a later reply is
		// neither a challenge nor a 503.
		boolean loggedIn = false;
		boolean logged = false;
		String userName = null;
		try {
			while( i < 5 ){
				// The same buffered body is resent on every round, including after redirects and
				// logins.
				reply = request.getManager().runRequest(request, isHttps, doOutput ? body : null);
	            // 304 is a 3xx code but is a final answer to a conditional request, so it is not
	            // treated as a redirect.
	            if (reply.getStatus() / 100 == 3 && reply.getStatus() != 304) 
	            {
	            	// follow the redirect, if allowed
	            	if (!instanceFollowRedirects || !reply.hasHeader("location") || redirects >= MAX_REDIRECTS)
	            		break;
	            	// Getting here means following is allowed; once five redirects have been
	            	// followed, the next 3xx is kept as the result.
	            	redirects++;
	            	// The replaced reply's stream is closed before the request is reused.
	            	closeReplyInputStream();
	            	URL origURL = request.getURL();
	                try {
	                	url = new URL(origURL,reply.getLocation(),AgoURLStreamHandlerFactory.getURLStreamHandler(origURL.getProtocol()));
	                	request.setURL(url);
		            } catch (MalformedURLException e) {
		            	// A Location that cannot be parsed ends the loop and keeps the 3xx reply
		            	// as the result.
		            	break;
		            }
	            }
	            else if (reply.getStatus() == 401 || reply.getStatus() == 407)
	            {
	            	// A close failure is ignored because the next round replaces this reply
	            	// anyway.
	            	try {
	            		closeReplyInputStream();
	            	} catch (IOException e) { }
		           	// With i counting from 0, prompts run for tries 1 to 4; a fifth challenge
		           	// fails instead of prompting again.
		           	if (i == 4)
		            {
		        		throw new IOException("Access denied - maximum number of authentication requests exceeded.");
		        	}
		           	logged = true;
		           	// A cancellation thrown here leaves connected false, so a later getter calls
		           	// connect again from the start.
		           	userName = userLogin( request, reply, i +1 );
		         	i++;
	            }
	            else
	            {
	            	if (reply.getStatus() == 503)
	            	{
	            		// After a login attempt, drop the credentials stored
	            		// for the server so that the next request asks again.
	            		if (logged)
	            		{
	            			AgoHttpServer server = request.getManager().getServerForRequest(request, isHttps);
	            			if (server != null)
	            			{
	            				server.invalidateUserCredentials();
	            			}
	            		}
	            	}
	            	else if (logged)
	            	{
	            		// a login was needed and succeeded, so notify it
	            		loggedIn = true;
	            	}
	            	// Every other status, including 304 and 4xx/5xx errors, is final.
	            	break;
	            }
            }
		} catch (AgoHttpException e) {
			throw new AgoIOException(e);
		}
			
		// Set only after the loop ends normally; any exception leaves the connection unconnected.
		connected = true;
		// The listener is told once per connect, with the user name from the last prompt.
		if (loggedIn && loginNotify != null)
		{
			loginNotify.loggedIn(request.getURL(), userName);
		}
	}
	
	/**
	 * tryNumber is 1-based. A missing factory or a null user name is treated as a cancellation.
	 */
	private String userLogin( HttpRequestMessage request, HttpReplyMessage reply, int tryNumber ) throws AgoLoginCancelledException
	{
		String user = null;
		if (factory != null)
		{
			user = factory.userLogin(request, reply,  tryNumber);
		}
		if (user == null)
        {
    		throw new AgoLoginCancelledException("Authentication cancelled");
        }
    	return user;
	}
			
	// notified after a successful login
	private static AgiLoginNotify loginNotify = null;
	/**
	 * Replaces the single listener shared by all connections; null turns notification off.
	 */
	public static void setLoginNotify(AgiLoginNotify theLoginNotify)
	{
		loginNotify = theLoginNotify;
	}
	/**
	 * Caps redirects followed per connect, counted separately from login attempts.
	 */
	private static final int MAX_REDIRECTS = 5;
	
	/**
	 * Does nothing before any reply exists or when the reply has no stream.
	 */
	private void closeReplyInputStream()  throws IOException
	{
		 if (reply == null)
		 	return;
		 java.io.InputStream is = reply.getInputStream();
         if (is != null)
         	is.close();
	}
	//------------------------------------------------------------------
	// Returns the value of the named header field <content-length>  
	//------------------------------------------------------------------
	public int getContentLength()
	{
		if( debug )debugout("getContentLength"); 
		// Like every reply getter here, this first forces connect through checkReply, so reading a
		// header sends the request.
		checkReply();
		return reply.getContentLength(); 
	}

	//------------------------------------------------------------------
	// Returns the value of the named header field <content-type> 
	//------------------------------------------------------------------
	public String getContentType()
	{
		if( debug )debugout("getContentType"); 
		checkReply();
		MimeType t = reply.getContentType();
		// A reply without a content type gives null instead of a string.
		if( t== null)return null;
		return t.toString(); 
	}

	//------------------------------------------------------------------
	// Sets the value of the named header field <content-type> 
	//------------------------------------------------------------------
	public void setContentType( String type )
	{
		if( debug )debugout("setContentType("+type+")"); 
		MimeType t = null;
		try {
			t= new MimeType(type);
		} catch (MimeTypeFormatException e) {
			// An unparsable type is only printed; the request is not created or changed, so any
			// earlier type stays.
			System.out.println("Illegal content type "+type+": "+e.getMessage());
			return;
		}
		checkRequest();
		request.setContentType( t );
	}
	
	//------------------------------------------------------------------
	// Sets the value of the named header field <content-type> 
	//------------------------------------------------------------------
	public void setContentType( String main, String sub )
	{
		MimeType t = null;
		// Unlike the one-string form, this has no trace and does not catch format errors.
		t= new MimeType( main, sub );
		checkRequest();
		request.setContentType( t );
	}

	//------------------------------------------------------------------
	// Returns the value of the named header field <content-encoding> 
	//------------------------------------------------------------------
	public String getContentEncoding()
	{
		if( debug )debugout("getContentEncoding"); 
		checkReply();
		String[] t = reply.getContentEncoding();
		// Only the first listed encoding is returned.
		return t!=null ? t[0] : null; 
	}

	//------------------------------------------------------------------
	// Returns the value of the expires header field.
	//------------------------------------------------------------------
	public long getExpiration()
	{
		if( debug )debugout("getExpiration"); 
		checkReply();
	
		return reply.getExpires(); 
	}
	
	//------------------------------------------------------------------
	// Returns the value of the date header field.
	//------------------------------------------------------------------
	public long getDate()
	{
		if( debug )debugout("getDate"); 
		checkReply();
		return reply.getDate(); 
	}

	//------------------------------------------------------------------
	// Returns the value of the last-modified header field.
	//------------------------------------------------------------------
	public long getLastModified()
	{
		if( debug )debugout("getLastModified"); 
		checkReply();
		return reply.getLastModified(); 
	}

	//------------------------------------------------------------------
	// Returns the value of the named field as String
	//------------------------------------------------------------------
	public String getHeaderField( String key )
	{
		if( debug )debugout("getHeaderField"); 
		checkReply();
		return reply.getValue( key ); 
	}
	
	//------------------------------------------------------------------
	// Returns the key for the nth header field.
	//------------------------------------------------------------------
	public String getHeaderFieldKey( int n )
	{
		if( debug )debugout("getHeaderFieldKey"); 
		checkReply();
		// n is passed straight to the reply; getHeaderField(int) below returns null when no key
		// exists at n.
		return reply.getValueKey( n ); 
	}
	
	//==================================================================
	// Returns the value of the nth header field of the reply.
	//==================================================================
	public String getHeaderField( int n )
	{
		if( debug )debugout("getHeaderField(int)"); 
		checkReply();
		String key = reply.getValueKey( n );
		return key != null ? reply.getValue( key ) : null; 
	}
	
	//------------------------------------------------------------------
	// Returns the contents of this connection as an InputStream 
	//------------------------------------------------------------------
	public InputStream getInputStream() throws IOException
	{
		if( debug )debugout("getInputStream"); 
		checkReply();
		return reply.getInputStream(); 
	}

	//------------------------------------------------------------------
	// The reply body serves as the error stream as well.
	//------------------------------------------------------------------
	public InputStream getErrorStream()
	{
		if( debug )debugout("getErrorStream"); 
		try {
			// Only an IOException from reading yields null; runtime exceptions raised while
			// connecting still propagate.
			return getInputStream();
		} catch (IOException e) {
			return null;
		}
	}
	
	//------------------------------------------------------------------
	// Returns stream ready for output of the body to happen
	//------------------------------------------------------------------
	public OutputStream getOutputStream() throws IOException
	{
		if( debug )debugout("getOutputStream"); 

		// Going through setDoOutput may turn a request that has no content type and is not a PUT
		// into a form POST.
		if(!connected && !doOutput ) setDoOutput( true );
		else if( connected ) error("Already connected, too late for getOutputStream.");
		
		
		
		// Each call makes a fresh buffer, so only what is written to the last returned stream is
		// sent.
		output = new ByteBufferOutputStream();

		return (OutputStream)output;
	}
	
	public int getStatus()
	{ 
		if( debug )debugout("getStatus"); 
		checkReply();
		return reply.getStatus(); 
	}
	
	//================= rest is essentially ======================
	// 			very simple pass-thru stuff...
	//==================================================================
	
	public void setIfModifiedSince(long i)
	{
		if( debug )debugout("setIfModifiedSince"); 
		checkRequest();
		// Stored on the request and sent only if connect has not run yet.
		request.setIfModifiedSince( i );
	}

	public long getIfModifiedSince()
	{ 
		if( debug )debugout("getIfModifiedSince"); 
		checkRequest();
		return request.getIfModifiedSince( ); 
	}

	//==================================================================
	// set value of specified field 
	//==================================================================
	public void setRequestProperty( String key, String val )
	{ 
		if( debug )debugout("setRequestProperty"); 
		checkRequest();
		// After connect this still edits the stored request, but nothing is sent again.
		request.setValue(key , val );
	}

	/**
	 * Same as setRequestProperty.
	 */
	public void setHeaderField( String key, String val )
	{ 
		setRequestProperty(key , val );
	}

	
	public String getRequestProperty( String key )
	{ 
		if( debug )debugout("getRequestProperty"); 
		checkRequest();
		return request.getValue(key); 
	}

	//------------------------------------------------------------------
	// set value of specified field in all connections 
	//------------------------------------------------------------------
	static public void setGlobalRequestProperty( String key, String val )
	{
		// Kept in the shared manager rather than on this request; getDefaultRequestProperty reads
		// the same store.
		AgoHttpManager.getManager().setGlobalHeader(key, val);
	}

	//------------------------------------------------------------------
	// get value of specified field in new connections 
	//------------------------------------------------------------------
	static public String getDefaultRequestProperty(String key)
	{
		return AgoHttpManager.getManager().getGlobalHeader(key);
	}
	
	public void setDoOutput( boolean flag )
	{
		if( debug )debugout("DoOutput !!"); 
		// The superclass runs first; the method default below applies only while the request has
		// no content type.
		super.setDoOutput(flag);

		checkRequest();
		// E.g. a plain GET becomes a form POST, while a PUT keeps its method and gets no default
		// type here.
		if (request.getContentType() == null &&
		    ! "PUT".equals( request.getMethod() ) ) {
		    // anything but PUT defaults to a form POST
		    request.setMethod( "POST" );
		    request.setContentType(MimeType.APPLICATION_X_WWW_FORM_URLENCODED);
		}

	}
	
	//------------------------------------------------------------------
	// Sets a method that sends a body
	//------------------------------------------------------------------
	public void setOutputMethod( String meth )
	{
		// Calls the superclass directly, skipping this class's setDoOutput, so a method such as
		// PUT is kept as given.
		super.setDoOutput(true);
		checkRequest();
		request.setMethod( meth );
		if( meth.equals("POST")){
			// Replaces any content type set earlier.
			request.setContentType(MimeType.APPLICATION_X_WWW_FORM_URLENCODED);
		}
	}
				
	//------------------------------------------------------------------
	// Sets a method that sends no body
	//------------------------------------------------------------------
	public void setInputMethod( String meth )
	{
		// Clears doOutput, so connect sends no body even if an output stream was obtained.
		super.setDoOutput(false);
		checkRequest();
		request.setMethod( meth );
	}
				
	public int setRequestContentLength( int length )
	{
		checkRequest();
		// A length set here is left untouched by connect, even if the buffer holds a different
		// number of bytes.
		request.setContentLength(length);
		
		return length;
	}
	
	public String getRequestMethod()
	{
		if( debug )debugout("getRequestMethod"); 
		// Before any request exists, the inherited method field is returned; otherwise that field
		// is refreshed from the request.
		if( request == null )return method;
		method = request.getMethod();
		return method; 
	}
	
	//------------------------------------------------------------------
	// Get the HTTP response status code. If no response yet available, 
	// connect first.
	//------------------------------------------------------------------
	public int getResponseCode() throws IOException
	{
		if( debug )debugout("getResponseCode"); 
		try {
		   checkReply();
		}
		catch (AgoLoginCancelledRuntimeException ace)
		{
			// A cancelled login is handed back as the IOException this method declares; other
			// runtime exceptions from connecting pass through.
			throw new IOException(ace.getMessage());
		}
		responseCode = reply.getStatus(); 
		return responseCode;
	}
	
	public String getResponseMessage() throws IOException
	{
		if( debug )debugout("getResponseMessage"); 
		try {
		   checkReply();
		}
		catch (AgoLoginCancelledRuntimeException ace)
		{
			throw new IOException(ace.getMessage());
		}
		// The reason text comes from the status code alone.
		responseMessage = reply.getStandardReason( reply.getStatus() ); 
		return responseMessage;
	}
	
	public void setRequestMethod( String method )
				throws ProtocolException
	{
		// The superclass check runs before the connected check here, and doOutput is then cleared,
		// so a POST set this way sends no body unless output is turned on again.
		super.setRequestMethod(method);

		if( debug )debugout("getResponseMethod"); 
		if( connected )throw new ProtocolException("Changing the method while connected is not allowed");
		super.setDoOutput(false);
		checkRequest();
		request.setMethod( method );
	}
	
	public boolean usingProxy() 
	{		
		// Reflects the manager's shared proxy setting, the same for every connection.
		return AgoHttpManager.getManager().getProxyURL() != null;
	}
			
	AgoHttpURLConnection(URL u)
	{
	   // Without a factory every auth challenge ends as a cancellation, and isHttps stays false.
	   super(u);
	}
	
	AgoHttpURLConnection(URL u, AgoURLStreamHandlerFactory f, boolean ishttps)
	{
	   super(u);
	   factory = f;
	   isHttps = ishttps;
	}

	public void disconnect()
	{
		try {
			// Only closes the reply stream; connected and the stored reply are kept, so getters
			// keep returning the old reply's values.
			closeReplyInputStream();
		} catch (IOException e) { }
	}
	
	/**
	 * Walks the chain of AgiParentedException parents and returns true if any level is a login
	 * cancellation. It returns false at the first other exception and also for null, since null
	 * matches no instanceof test.
	 */
	static public final boolean userCancelled( Throwable e )
	{
		while (!(e instanceof AgoLoginCancelledException) &&
				!(e instanceof AgoLoginCancelledRuntimeException))
		{
			if (e instanceof AgiParentedException)
			{
				e = ((AgiParentedException)e).getExceptionParent();
			}
			else
			{
				return false;
			}
		}
		return true;
	}
}
