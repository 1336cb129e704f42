package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Utility class for doing low-level POST or PUT of data to URL
 */
public class AgoUpload
{
	private static final String s_HTTP   = "http";
	private static final String s_HTTPS  = "https";
	private static final String s_PUT    = "PUT";
	private static final String s_POST   = "POST";

	private static final int RESULT_TYPE_META = 0;
	private static final int RESULT_TYPE_OBJECT = 1;

	// Published for getResultMessage()
	private String m_message;
	private String[] m_userMessages;

	private URLConnection		m_urlConn;
	private OutputStream		m_outputStream;
   private MetaData m_meta;
   private Object m_object;

   /**
    * Put a file to a URL using an HTTP PUT request.  If the response
    * code is not 2XX,an exception will be thrown. For any other error
    * during the put attempt, simply throw an IOException.
    * @param url the URL that receives the PUT
    * @param stream the data to be put
    * @param contentType the type of the data
    * @exception Error
	 * @exception IOException
    */
   public static void put(URL url, InputStream stream, String contentType)
      throws Error, IOException, AgoHTTPStatusException
   {
      put(url, stream, contentType, -1);
   }
   
   public static void put(
   		URL url, InputStream stream, String contentType, int contentLength)
      throws Error, IOException, AgoHTTPStatusException
   {
      AgoUpload upload = new AgoUpload(url, null, false, contentType, contentLength);
      upload.send(stream);
      upload.complete();
   }

   /**
    * Put a file to a URL using an HTTP PUT request.  Check the status 
    * code and return it; the caller determines if this is acceptable.
    * The return message from the server is stored in the first element
    * of <i>userMessages</i> if it is not null.
    * @param url the URL that receives the PUT
    * @param stream the data to be put
    * @param contentType the type of the data
    * @param contentLength the length of the data
    * @exception Error
    * @exception IOException
    * @returns HTTP result code
    */
   public static int putWithResult(
   		URL url, InputStream stream, String[] userMessages, String contentType,
   		int contentLength)
      throws Error, IOException
   {
      AgoUpload upload = new AgoUpload(url, userMessages, false, contentType, contentLength);      
      upload.send(stream);
      return upload.completeWithResult();
   }

   /**
    * Post a file to a URL using HTTP POST.  Exceptions are thrown as for put().
    * @param url the URL that receives the POST
    * @param stream the data to be posted
    * @param contentType the type of the data
    * @param contentLength the length of the data
    * @exception Error
    * @exception IOException
    */
   public static void post(URL url, InputStream stream, String contentType, int contentLength)
      throws Error, IOException, AgoHTTPStatusException
   {
      AgoUpload upload = new AgoUpload(url, null, true, contentType, contentLength);
      upload.send(stream);
      upload.complete();
   }

	/**
	 * Initialize this helper class for executing a POST or PUT HTTP request
	 */
	public AgoUpload(URL url, String[] userMessages, boolean isPost, String contentType)
		throws IOException
	{
		this(url, userMessages, isPost, contentType, -1, null);
	}

	/**
	 * Initialize this helper class for executing a POST or PUT HTTP request
	 */
	public AgoUpload(URL url, String[] userMessages, boolean isPost, String contentType, int contentLength)
		throws IOException
	{
		this(url, userMessages, isPost, contentType, contentLength, null);
	}
	
	/**
	 * Initialize this helper class for executing a POST or PUT HTTP request
	 */
	public AgoUpload(URL url, String[] userMessages, boolean isPost, String contentType,
			int contentLength, String ifUnmodifiedSince)
		throws IOException
	{
		m_userMessages = userMessages;

		m_urlConn = url.openConnection();
		m_urlConn.setDoOutput(true);

		if ( s_HTTP.equalsIgnoreCase(url.getProtocol())  ||
			  s_HTTPS.equalsIgnoreCase(url.getProtocol()) )
		{
			if (null != ifUnmodifiedSince)
			{
				m_urlConn.setRequestProperty("If-Unmodified-Since", ifUnmodifiedSince);
			}
			
			if (!isPost)
				((HttpURLConnection)m_urlConn).setRequestMethod(s_PUT);
												
			if (contentType != null)
			{
				m_urlConn.setRequestProperty("Content-Type", contentType);
			}
			
			if (contentLength != -1)
				m_urlConn.setRequestProperty("Content-Length", Integer.toString(contentLength));
		}

		m_outputStream = m_urlConn.getOutputStream();
	}

	/** Copies the stream into the request body; a failed copy abandons the request. */
	private void send(InputStream stream) throws IOException
	{
		try
		{
			StreamHelper.copyOut(stream, m_outputStream);
		}
		catch (IOException e)
		{
			try { m_outputStream.close(); } catch (IOException ce) {}
			if (m_urlConn instanceof HttpURLConnection)
				((HttpURLConnection)m_urlConn).disconnect();
			throw e;
		}
	}

	private InputStream openResponseStream() throws IOException
	{
		try
		{
			return m_urlConn.getInputStream();
		}
		catch (IOException e)
		{
			if (!(m_urlConn instanceof HttpURLConnection)
				|| ((HttpURLConnection)m_urlConn).getResponseCode() < 400)
				throw e;
			return ((HttpURLConnection)m_urlConn).getErrorStream();
		}
	}

	public void setContentType(String contentType)
	{
		if (m_urlConn != null)
			m_urlConn.setRequestProperty("content-type", contentType);
	}

	public OutputStream getOutputStream()
	{
		return m_outputStream;
	}

	public String getResultMessage()
	{
		return m_message;
	}
	
	/**
	 * Get the result meta data from a metadata request
	 */
	public MetaData getResultMeta()
	{
		return m_meta;
	}
	
	/**
	 * Get the result object from an object request
	 */
	public Object getResultObject()
	{
		return m_object;
	}

	/**
	 * Complete the upload request. Exceptions are thrown as for put()
    */
	public void complete()
		throws AgoHTTPStatusException, IOException
	{
		int code = completeWithResult();

		if (!(code >= 200 && code <= 299))
		{
			URL url = (m_urlConn != null)?(m_urlConn.getURL()):null;
			AgoHTTPStatusException e = new AgoHTTPStatusException(code, url);
			e.setHTML(m_message);
			throw e;
		}
	}

	/** 
	 * Complete the upload request and return meta data from the server
	 */
	public void completeWithMeta()
		throws IOException, AgoHTTPStatusException, MalformedMetaDataException, AgoException
	{
		int code = completeWithResult(RESULT_TYPE_META, null);
		
		if (!(code >= 200 && code <= 299))
		{
			URL url = (m_urlConn != null)?(m_urlConn.getURL()):null;
			AgoException e = new AgoHTTPStatusException(code, url);
			e.setHTML(m_message);
			throw e;
		}
	}
	
	/** 
	 * Complete the upload request and retrieve a serializable object from the server
	 */
	public void completeWithObject(ClassLoader loader)
		throws IOException, AgoHTTPStatusException, MalformedMetaDataException, AgoException
	{
		int code = completeWithResult(RESULT_TYPE_OBJECT, loader);

		if (!(code >= 200 && code <= 299))
		{
			URL url = (m_urlConn != null)?(m_urlConn.getURL()):null;
			AgoException e = new AgoHTTPStatusException(code, url);
			e.setHTML(m_message);
			throw e;
		}
	}

	/**
	 * Complete the upload request, but leave it up to the caller to check the HTTP 
	 * result code, then return the result code to the caller to determine which codes
	 * are acceptable to the caller's use.
    */
	public int completeWithResult()
		throws IOException
	{
		m_outputStream.close();

		if (m_urlConn != null)
		{
			InputStream inputStream = openResponseStream();
			try
			{
				if (inputStream != null && m_urlConn.getContentLength() != 0)
					m_message = StreamHelper.getString(inputStream);
				
			}
			finally
			{
				if (inputStream != null)
					inputStream.close();
			}
			
			if (null != m_userMessages)
				m_userMessages[0] = m_message;
				
	      return AgoURLHelper.getStatus(m_urlConn);
		}
		else
			return HttpURLConnection.HTTP_OK;
	}

	/** 
	 * Complete the upload request and return data from the server.
	 * If the response cannot be read as the requested type, it is kept
	 * as the result message.
	 */
	 private int completeWithResult(int resultType, ClassLoader loader)
		 throws IOException, MalformedMetaDataException, AgoException
	{
		m_outputStream.close();

		if (m_urlConn != null)
		{
			InputStream inputStream = openResponseStream();

			try
			{
				if (resultType == RESULT_TYPE_META)
					m_meta = MetaDataParser.parseStream(inputStream, null, null);
				else if (resultType == RESULT_TYPE_OBJECT)
					m_object = new AgoObjectInputStream(inputStream, loader).readObject();
			}
			catch(Exception e) { if (inputStream != null) m_message = StreamHelper.getString(inputStream); }
			finally
			{
				if (inputStream != null)
					inputStream.close();
			}
			
			return AgoURLHelper.getStatus(m_urlConn);
		}
		else
			return HttpURLConnection.HTTP_OK;
	}
}
