package com.syrorio.rt.util;

import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * URL helpers of the client. A webbase URL has the form
 * protocol://host:port/database/path: the server part, the database
 * (webbase) name and the path below the webbase.
 */
public class AgoURLHelper
{
	/** Content types by lower-case file extension, the dot included. */
	public static final Hashtable commonMimeTypes = new Hashtable();
	static
	{
		String[] types = {
			".htm", "text/html", ".html", "text/html", ".txt", "text/plain",
			".xml", "text/xml", ".css", "text/css", ".js", "application/x-javascript",
			".gif", "image/gif", ".jpg", "image/jpeg", ".jpeg", "image/jpeg", ".png", "image/png",
			".au", "audio/basic", ".wav", "audio/x-wav", ".zip", "application/zip",
			".jar", "application/x-jar-file", ".class", "application/x-java-vm",
			".java", "text/plain", ".pdf", "application/pdf" };
		for (int i = 0; i < types.length; i += 2)
			commonMimeTypes.put(types[i], types[i + 1]);
	}

	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	//------------------------------------------------------------------ URLs

	/** A URL whose handler comes from the client's stream handler factory. */
	public static URL createAgHttpURL(String spec) throws MalformedURLException
	{
		int colon = (spec != null) ? spec.indexOf(':') : -1;
		if (colon <= 0)
			throw new MalformedURLException("no protocol: " + spec);
		return new URL(null, spec, AgoURLStreamHandlerFactory.getURLStreamHandler(spec.substring(0, colon).toLowerCase()));
	}

	public static URL createAgHttpURL(URL url) throws MalformedURLException
	{
		return createAgHttpURL(url.toString());
	}

	/**
	 * Resolves a relative reference against a URL, with the client's handler. The base names a
	 * folder whether or not it ends with '/': a relative path goes below its last segment, and a
	 * query alone keeps its path.
	 */
	public static URL buildUrlWithRelative(URL base, String relative) throws MalformedURLException
	{
		java.net.URLStreamHandler handler = AgoURLStreamHandlerFactory.getURLStreamHandler(base.getProtocol());
		String path = base.getPath();
		if (relative.startsWith("?"))
			return new URL(base.getProtocol(), base.getHost(), base.getPort(), path + relative, handler);
		int colon = relative.indexOf(':');
		boolean absolute = colon > 0 && relative.indexOf('/') > colon;
		if (!absolute && !relative.startsWith("/") && !relative.startsWith("#") && !path.endsWith("/"))
			base = new URL(base.getProtocol(), base.getHost(), base.getPort(), path + "/", handler);
		return new URL(base, relative, handler);
	}

	/** A URL from a server spec: "host", "host:port" or a full URL; null if none can be made. */
	public static URL getUrlFromSpec(String spec)
	{
		if (spec == null || spec.trim().length() == 0)
			return null;
		spec = spec.trim();
		try
		{
			if (spec.indexOf("://") < 0)
				spec = "http://" + spec;
			if (spec.indexOf('/', spec.indexOf("://") + 3) < 0)
				spec += "/";
			return createAgHttpURL(spec);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	/**
	 * Splits a URL into {server, webbase name, path below the webbase}:
	 * "http://h:80/db/a/b?q" gives {"http://h:80", "db", "a/b"}. The query is dropped;
	 * missing parts are empty strings.
	 */
	public static String[] splitWebbaseURL(URL url)
	{
		String server = url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
		return split(server, url.getPath());
	}

	public static String[] splitWebbaseURL(String url)
	{
		int q = url.indexOf('?');
		if (q >= 0)
			url = url.substring(0, q);
		int start = url.indexOf("://");
		start = (start < 0) ? 0 : start + 3;
		int slash = url.indexOf('/', start);
		if (slash < 0)
			return new String[] { url, "", "" };
		return split(url.substring(0, slash), url.substring(slash));
	}

	private static String[] split(String server, String path)
	{
		if (path.startsWith("/"))
			path = path.substring(1);
		int slash = path.indexOf('/');
		if (slash < 0)
			return new String[] { server, path, "" };
		return new String[] { server, path.substring(0, slash), path.substring(slash + 1) };
	}

	/** protocol://host:port/ of a URL. */
	public static URL getServerURL(URL url)
	{
		try
		{
			return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/", AgoURLStreamHandlerFactory.getURLStreamHandler(url.getProtocol()));
		}
		catch (MalformedURLException e)
		{
			throw new IllegalArgumentException(e.getMessage());	// the protocol is the URL's own
		}
	}

	/** protocol://host:port/webbase/ of a URL inside a webbase. */
	public static URL getWebbaseURL(URL url) throws MalformedURLException
	{
		String[] parts = splitWebbaseURL(url);
		return buildUrlWithRelative(url, "/" + parts[1] + "/");
	}

	/** The path of a URL below its webbase, as a relative URL from another page of it when both share the webbase. */
	public static String getWebbaseRelativeURL(URL target, URL from)
	{
		String[] t = splitWebbaseURL(target);
		String[] f = splitWebbaseURL(from);
		if (!t[0].equalsIgnoreCase(f[0]) || !t[1].equals(f[1]))
			return target.toString();
		StringBuffer rel = new StringBuffer();
		String fromPath = f[2];
		for (int i = fromPath.indexOf('/'); i >= 0; i = fromPath.indexOf('/', i + 1))
			rel.append("../");
		rel.append(t[2]);
		if (target.getQuery() != null)
			rel.append('?').append(target.getQuery());
		return rel.toString();
	}

	/** The last segment of a URL's path, a trailing slash ignored. */
	public static String getUrlName(URL url)
	{
		String path = url.getPath();
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The file name of a URL: what follows the last slash of its path. */
	public static String getUrlFileName(URL url)
	{
		String path = url.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The URL up to and with the last slash of its path, a trailing slash ignored. */
	public static String getUrlDirectory(URL url)
	{
		String s = url.toString();
		int q = s.indexOf('?');
		if (q >= 0)
			s = s.substring(0, q);
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s.substring(0, s.lastIndexOf('/') + 1);
	}

	/** The extension of a URL's file name, dot included, or null. */
	public static String getExtension(URL url)
	{
		String name = getUrlFileName(url);
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? null : name.substring(dot);
	}

	public static String getContentTypeFromExtension(String extension)
	{
		String type = (String)commonMimeTypes.get(extension.toLowerCase());
		return (type != null) ? type : DEFAULT_CONTENT_TYPE;
	}

	/** full less root, without a leading separator; null if full is not under root. */
	public static String getRelativePath(String full, String root)
	{
		if (!full.startsWith(root))
			return null;
		String rel = full.substring(root.length());
		if (rel.length() > 0 && !root.endsWith("/") && !root.endsWith(File.separator)
			&& !rel.startsWith("/") && !rel.startsWith(File.separator))
			return null;
		while (rel.startsWith("/") || rel.startsWith(File.separator))
			rel = rel.substring(1);
		return rel;
	}

	/** The resource name of a class file URL: its path below the webbase's class path. */
	public static String getResourceName(URL url)
	{
		String path = splitWebbaseURL(url)[2];
		String classes = AGC.getClassPath();
		if (!classes.endsWith("/"))
			classes += "/";
		return path.startsWith(classes) ? path.substring(classes.length()) : path;
	}

	/** The URL of a jar of a webbase, or of its metadata object. */
	public static URL getJarURL(URL webbaseURL, String jarName, boolean meta) throws MalformedURLException
	{
		String path = meta ? AGC.getJarObjectsPath() : AGC.getJarsPath();
		return buildUrlWithRelative(getWebbaseURL(webbaseURL), path + jarName);
	}

	/** The path of a package below the invoked-agents (or class) path of its webbase. */
	public static String getAppObjRelativePath(URL url)
	{
		String path = splitWebbaseURL(url)[2];
		String agents = AGC.getInvokedAgentsPath();
		String classes = AGC.getClassPath() + "/";
		if (path.startsWith(agents))
			return path.substring(agents.length());
		if (path.startsWith(classes))
			return path.substring(classes.length());
		return path;
	}

	/** The package of the class path that matches a design package. */
	public static URL getAppObjPackageURL(URL url) throws MalformedURLException
	{
		return buildUrlWithRelative(getWebbaseURL(url), AGC.getClassPath() + "/" + getAppObjRelativePath(url));
	}

	//------------------------------------------------------------------ requests

	public static int getStatus(URLConnection uc) throws IOException
	{
		if (uc instanceof HttpURLConnection)
			return ((HttpURLConnection)uc).getResponseCode();
		return HttpURLConnection.HTTP_OK;
	}

	/**
	 * Throws when the reply of a connection is not 2xx: 401 and 403 as a security
	 * exception, others as an unrecoverable system exception with the status and the
	 * HTML body of the reply. ic (UtilStrings when null) and msgid give the message.
	 */
	public static void checkForServerError(URL url, URLConnection uc, InputStream in, AgoRsrcMgr ic, int msgid)
		throws IOException, AgoUnrecoverableSystemException, AgoSecurityException
	{
		int status = getStatus(uc);
		if (status / 100 == 2)
			return;
		if (ic == null)
			ic = UtilStrings.getIC();
		if (in == null)
			in = uc.getInputStream();
		String html = (in != null) ? StreamHelper.getString(in) : null;
		AgoHTTPStatusException cause = new AgoHTTPStatusException(status, url);
		cause.setHTML(html);
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
		{
			AgoSecurityException ex = new AgoSecurityException(cause, ic, msgid, String.valueOf(url), String.valueOf(status));
			ex.setHTML(html);
			throw ex;
		}
		AgoUnrecoverableSystemException ex = new AgoUnrecoverableSystemException(cause, ic, msgid, String.valueOf(url), String.valueOf(status));
		ex.setHTML(html);
		ex.setStatus(status);
		throw ex;
	}

	private static URLConnection open(URL url, String method) throws IOException
	{
		URLConnection uc = url.openConnection();
		if (uc instanceof HttpURLConnection)
			((HttpURLConnection)uc).setRequestMethod(method);
		return uc;
	}

	/** True when the URL answers 2xx, false on 404 (or a missing file); other answers throw. */
	public static boolean exists(URL url) throws IOException, AgoUnrecoverableSystemException, AgoSecurityException
	{
		URLConnection uc = open(url, "HEAD");
		if (!(uc instanceof HttpURLConnection))
		{
			try
			{
				uc.getInputStream().close();
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}
		if (getStatus(uc) == HttpURLConnection.HTTP_NOT_FOUND)
			return false;
		checkForServerError(url, uc, null, null, 26);
		return true;
	}

	/** exists without exceptions: false on any failure. */
	public static boolean existsNE(URL url)
	{
		try
		{
			return exists(url);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static InputStream openStream(URL url) throws IOException, AgoUnrecoverableSystemException, AgoSecurityException
	{
		URLConnection uc = url.openConnection();
		InputStream in = uc.getInputStream();
		checkForServerError(url, uc, in, null, 26);
		return in;
	}

	/** Reads a URL: {ByteBuffer of the body, content type}. */
	public static Object[] read(URL url) throws IOException, AgoUnrecoverableSystemException, AgoSecurityException
	{
		URLConnection uc = url.openConnection();
		InputStream in = uc.getInputStream();
		try
		{
			checkForServerError(url, uc, in, null, 26);
			return new Object[] { new ByteBuffer(in), uc.getContentType() };
		}
		finally
		{
			in.close();
		}
	}

	/** The first count lines of the body of a URL; missing lines are null. */
	public static String[] getStringsFromURL(URL url, int count) throws IOException, AgoUnrecoverableSystemException, AgoSecurityException
	{
		String[] result = new String[count];
		BufferedReader reader = new BufferedReader(new InputStreamReader(openStream(url), "UTF-8"));
		try
		{
			for (int i = 0; i < count; i++)
				result[i] = reader.readLine();
		}
		finally
		{
			reader.close();
		}
		return result;
	}

	public static String getContentType(URL url) throws IOException, AgoUnrecoverableSystemException, AgoSecurityException
	{
		URLConnection uc = open(url, "HEAD");
		checkForServerError(url, uc, null, null, 26);
		return uc.getContentType();
	}

	public static long getLastModified(URL url) throws IOException
	{
		return open(url, "HEAD").getLastModified();
	}

	/** The Last-Modified header of a URL, as the server sent it. */
	public static String getLastModifiedDate(URL url) throws IOException
	{
		return open(url, "HEAD").getHeaderField("Last-Modified");
	}

	/** The URL that a URL redirects to, itself when it does not. */
	public static URL redirectURL(URL url)
	{
		if (url == null || !url.getProtocol().startsWith("http"))
			return url;
		try
		{
			URLConnection uc = open(url, "HEAD");
			getStatus(uc);
			return uc.getURL();
		}
		catch (IOException e)
		{
			return url;
		}
	}

	public static boolean deleteURL(URL url) throws IOException, AgoHTTPStatusException
	{
		return deleteURL(url, false);
	}

	/**
	 * DELETE; an answer other than 2xx throws AgoHTTPStatusException with the
	 * status and the HTML body, but with ignoreMissing a 404 gives false.
	 */
	public static boolean deleteURL(URL url, boolean ignoreMissing) throws IOException, AgoHTTPStatusException
	{
		URLConnection uc = open(url, "DELETE");
		InputStream in = uc.getInputStream();
		try
		{
			int status = getStatus(uc);
			if (status / 100 == 2)
				return true;
			if (ignoreMissing && status == HttpURLConnection.HTTP_NOT_FOUND)
				return false;
			AgoHTTPStatusException e = new AgoHTTPStatusException(status, url);
			e.setHTML((in != null) ? StreamHelper.getString(in) : null);
			throw e;
		}
		finally
		{
			if (in != null)
				in.close();
		}
	}

	public static boolean deleteURL(String url, boolean ignoreMissing) throws IOException, AgoHTTPStatusException
	{
		return deleteURL(createAgHttpURL(url), ignoreMissing);
	}

	//------------------------------------------------------------------ copies

	/** PUTs a stream to a URL; a reply other than 2xx throws AgoHTTPStatusException. */
	public static void copyToURL(InputStream in, URL dest, String contentType) throws IOException, AgoHTTPStatusException
	{
		AgoUpload.put(dest, in, (contentType != null) ? contentType : DEFAULT_CONTENT_TYPE);
	}

	public static void copyToURL(byte[] data, URL dest, String contentType) throws IOException, AgoHTTPStatusException
	{
		AgoUpload.put(dest, new java.io.ByteArrayInputStream(data), (contentType != null) ? contentType : DEFAULT_CONTENT_TYPE, data.length);
	}

	public static void copyToURL(File file, URL dest, String contentType) throws IOException, AgoHTTPStatusException
	{
		if (contentType == null)
		{
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			contentType = getContentTypeFromExtension((dot >= 0) ? name.substring(dot) : "");
		}
		InputStream in = new FileInputStream(file);
		try
		{
			AgoUpload.put(dest, in, contentType, (int)file.length());
		}
		finally
		{
			in.close();
		}
	}

	public static void copyToURL(URL source, URL dest, String contentType) throws IOException, AgoException
	{
		copyToURL(source, dest, contentType, false);
	}

	/**
	 * Copies a URL to another; the content type is the source's unless given.
	 * With post the copy is a POST (which overwrites), else a PUT.
	 */
	public static void copyToURL(URL source, URL dest, String contentType, boolean post) throws IOException, AgoException
	{
		Object[] content = read(source);
		ByteBuffer data = (ByteBuffer)content[0];
		if (contentType == null)
			contentType = (String)content[1];
		AgoUpload upload = new AgoUpload(dest, null, post, contentType, data.size());
		data.writeTo(upload.getOutputStream());
		upload.complete();
	}

	public static void copyToFile(URL source, File file) throws IOException, AgoException
	{
		InputStream in = openStream(source);
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			StreamHelper.copyOut(in, out);
		}
		finally
		{
			in.close();
			if (out != null)
				out.close();
		}
	}

	//------------------------------------------------------------------ server

	/**
	 * Asks a server for its version: {AgVersionNumber of the server, URL of the
	 * server that serves this client}. The administration servlet answers the
	 * version on its first line and, on an optional second line, the URL of the
	 * server to dispatch to.
	 */
	public static Object[] exchangeVersionInfo(URL serverURL)
		throws MalformedURLException, AgoVersionUnsupportedException, AgoApiException
	{
		URL url = buildUrlWithRelative(getServerURL(serverURL),
			AGC.getAdministrationPath() + "?action=getVersion&version=" + AgoHTTPHelper.escape(AgVersionNumber.CUR_VALUE.toString()));
		String[] lines;
		try
		{
			lines = getStringsFromURL(url, 2);
		}
		catch (Exception e)
		{
			throw new AgoApiException(e, UtilStrings.getIC(), 26, url.toString(), null);
		}
		AgVersionNumber version = new AgVersionNumber(lines[0]);
		if (!AgVersionNumber.CUR_VALUE.isCompatible(version))
			throw new AgoVersionUnsupportedException(null, UtilStrings.getIC(), 26, version.toString(), AgVersionNumber.CUR_VALUE.toString());
		URL dispatched = (lines[1] != null && lines[1].length() > 0) ? createAgHttpURL(lines[1]) : getServerURL(serverURL);
		return new Object[] { version, dispatched };
	}

	/**
	 * The class files that the IDL compiler made for an IDL object: those of the
	 * object's package folder below the class path whose names start with the
	 * object's name.
	 */
	public static URL[] getIDLClasses(URL objectURL, MetaData meta)
		throws MalformedMetaDataException, IOException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException
	{
		String relative = getAppObjRelativePath(objectURL);
		int slash = relative.lastIndexOf('/');
		String pkg = relative.substring(0, slash + 1);
		String name = relative.substring(slash + 1);
		URL dir = buildUrlWithRelative(getWebbaseURL(objectURL), AGC.getClassPath() + "/" + pkg);
		MetaData list = MetaDataParser.fromURL(dir);
		Vector v = new Vector();
		for (int i = 0; i < list.getChildEntryCount(); i++)
		{
			String childName = list.getChild(i).getStringValue("Name", null);
			if (childName != null && childName.startsWith(name) && childName.endsWith(".class"))
				v.addElement(buildUrlWithRelative(dir, childName));
		}
		URL[] result = new URL[v.size()];
		v.copyInto(result);
		return result;
	}
}
