package com.syrorio.shr.aghttp;

import com.syrorio.shr.http.HttpReplyMessage;
import com.syrorio.shr.mime.MimeHeaderHolder;
import com.syrorio.shr.mime.MimeParserFactory;

import java.io.InputStream;

/**
 * A reply of the client stack: the status line and fields that the parser
 * read, and the stream of its body.
 */
public class AgoHttpReply extends HttpReplyMessage implements MimeHeaderHolder
{
	/** Makes a reply from a status line; a line that is not one leaves the status at -1. */
	static final MimeParserFactory FACTORY = new MimeParserFactory()
	{
		public MimeHeaderHolder createHeaderHolder(String startLine)
		{
			return new AgoHttpReply(startLine);
		}
	};

	private String m_statusLine;
	private InputStream m_body;

	AgoHttpReply(String statusLine)
	{
		m_statusLine = statusLine;
		setStatus(-1);
		// "HTTP/1.1 200 OK"
		if (statusLine.startsWith("HTTP/"))
		{
			int sp = statusLine.indexOf(' ');
			int sp2 = (sp < 0) ? -1 : statusLine.indexOf(' ', sp + 1);
			try
			{
				String code = (sp2 < 0) ? statusLine.substring(sp + 1) : statusLine.substring(sp + 1, sp2);
				setStatus(Integer.parseInt(code.trim()));
				setReason((sp2 < 0) ? "" : statusLine.substring(sp2 + 1));
			}
			catch (RuntimeException e)
			{
				setStatus(-1);
			}
		}
	}

	public void addHeader(String name, String value)
	{
		String old = getValue(name);
		setValue(name, (old == null) ? value : old + ", " + value);
	}

	String getStatusLine()
	{
		return m_statusLine;
	}

	void setInputStream(InputStream body)
	{
		m_body = body;
	}

	public InputStream getInputStream()
	{
		return m_body;
	}
}
