package com.syrorio.shr.http;

import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.mime.MimeTypeFormatException;

import java.util.StringTokenizer;

/**
 * A message that may carry a body: its length, type and encoding.
 */
public abstract class HttpEntityMessage extends HttpMessage
{
	/** The Content-Length, -1 when absent or unreadable. */
	public int getContentLength()
	{
		String s = values[H_CONTENT_LENGTH];
		if (s == null)
			return -1;
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	public void setContentLength(int length)
	{
		values[H_CONTENT_LENGTH] = (length < 0) ? null : Integer.toString(length);
	}

	/** The Content-Type, null when absent or malformed. */
	public MimeType getContentType()
	{
		String s = values[H_CONTENT_TYPE];
		if (s == null)
			return null;
		try
		{
			return new MimeType(s);
		}
		catch (MimeTypeFormatException e)
		{
			return null;
		}
	}

	public void setContentType(MimeType type)
	{
		values[H_CONTENT_TYPE] = (type == null) ? null : type.toString();
	}

	/** The codings of Content-Encoding, in order, or null. */
	public String[] getContentEncoding()
	{
		String s = values[H_CONTENT_ENCODING];
		if (s == null)
			return null;
		StringTokenizer st = new StringTokenizer(s, ", ");
		String[] codings = new String[st.countTokens()];
		for (int i = 0; i < codings.length; i++)
			codings[i] = st.nextToken();
		return codings;
	}

	public long getExpires()
	{
		return getDateValue(H_EXPIRES);
	}

	public long getLastModified()
	{
		return getDateValue(H_LAST_MODIFIED);
	}
}
