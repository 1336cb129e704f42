package com.syrorio.shr.http;

import java.io.Serializable;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * The request that the server hands to pages and their controls: besides the
 * servlet request, the database it addresses, the files of a multipart post,
 * parameters as objects, the server's business objects, and the client
 * connection, which a page can detach to answer it from a later request.
 */
public interface AgiHttpServletRequest extends HttpServletRequest
{
	/** The URL of the database (webbase) that the request addresses. */
	public URL getDatabaseURL();

	/** A parameter: a String, or the parsed value for a non-text form part. */
	public Object getParameterAsObject(String name);

	/** The content type of an uploaded file of a multipart post, or null. */
	public String getFileContentType(String name);

	/** The bytes of an uploaded file of a multipart post, or null. */
	public byte[] getFileContent(String name);

	public Serializable invokeBusinessObject(String objectName) throws Exception;

	public Serializable invokeBusinessObject(String objectName, Serializable params) throws Exception;

	/** Keeps the request but lets its client connection go. */
	public void detachClient();

	/** Takes over the client connection of another request. */
	public void attachClient(AgiHttpServletRequest client);
}
