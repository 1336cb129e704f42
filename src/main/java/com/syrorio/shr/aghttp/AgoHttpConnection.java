package com.syrorio.shr.aghttp;

import com.syrorio.rt.util.ByteBuffer;
import com.syrorio.shr.http.HttpMessage;
import com.syrorio.shr.mime.MimeParser;
import com.syrorio.shr.mime.MimeParserFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;

/**
 * A persistent connection to a server (or to the proxy in front of it). A
 * thread marks it used, sends one request and reads the reply; when the body
 * of the reply has been read or closed, the connection goes back to its server
 * for the next request, unless the server asked to close it.
 */
class AgoHttpConnection
{
	protected AgoHttpServer server;
	protected int id;
	protected InetAddress inetaddr;
	protected int port;
	protected MimeParserFactory reply_factory;

	protected OutputStream output;
	protected InputStream input;
	protected MimeParser parser;
	protected Thread th;

	private Socket socket;
	private boolean viaProxy;
	private int requests;		// requests sent on this connection

	AgoHttpConnection(AgoHttpServer s, int id, InetAddress inadr, int port, MimeParserFactory rep) throws IOException
	{
		this.server = s;
		this.id = id;
		this.inetaddr = inadr;
		this.port = port;
		this.reply_factory = rep;
	}

	/** Requests go to a proxy: the request line carries the absolute URL. */
	void setViaProxy(boolean flag)
	{
		viaProxy = flag;
	}

	public synchronized void close()
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
			socket = null;
			output = null;
			input = null;
			parser = null;
		}
	}

	/** Takes the connection for the current thread, opening it if needed. */
	public synchronized boolean markUsed() throws IOException
	{
		if (th != null)
			throw new RuntimeException(this + " already used by " + th);
		th = Thread.currentThread();
		if (socket == null)
		{
			try
			{
				socket = new Socket(inetaddr, port);
				output = socket.getOutputStream();
				input = new BufferedInputStream(socket.getInputStream());
				parser = new MimeParser(input, reply_factory);
			}
			catch (IOException e)
			{
				close();
				server.unregisterConnection(this);
				server.deleteConnection(this);
				throw new IOException("Unable to connect: " + e.getMessage());
			}
		}
		server.unregisterConnection(this);
		return true;
	}

	/** A kept-alive connection that the server may have closed since. */
	boolean wasUsedBefore()
	{
		return requests > 0;
	}

	/** Ends the use of the thread: back to the server when reusable, else closed. */
	synchronized void release(boolean reusable)
	{
		th = null;
		if (reusable && output != null)
		{
			server.registerConnection(this);
		}
		else
		{
			close();
			server.deleteConnection(this);
		}
	}

	/** Writes the request with its fixed-length body and reads the head of the reply. */
	AgoHttpReply sendRequest(AgoHttpRequest request, ByteBuffer body) throws IOException, AgoHttpException
	{
		requests++;
		URL url = request.getURL();
		StringBuffer head = new StringBuffer();
		String target;
		if (viaProxy && !"https".equals(url.getProtocol()))
		{
			target = url.toExternalForm();
			int hash = target.indexOf('#');
			if (hash >= 0)
				target = target.substring(0, hash);
		}
		else
		{
			target = url.getFile();
			if (target.length() == 0)
				target = "/";
		}
		// A URL may hold characters that a request line may not (the security requests quote
		// their names): they go percent-encoded.
		target = target.replace("\"", "%22").replace(" ", "%20");
		head.append(request.getMethod()).append(' ').append(target).append(" HTTP/1.1\r\n");
		if (!request.hasHeader(HttpMessage.H_HOST))
			head.append("Host: ").append(url.getHost()).append(url.getPort() != -1 ? ":" + url.getPort() : "").append("\r\n");
		for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();)
		{
			String name = (String)e.nextElement();
			if (name.equalsIgnoreCase("Content-Length"))
				continue;
			head.append(name).append(": ").append(request.getValue(name)).append("\r\n");
		}
		for (Enumeration e = request.getManager().getGlobalHeaderNames(); e.hasMoreElements();)
		{
			String name = (String)e.nextElement();
			if (!request.hasHeader(name))
				head.append(name).append(": ").append(request.getManager().getGlobalHeader(name)).append("\r\n");
		}
		String auth = server.getAuthorization();
		if (auth != null)
			head.append(server.isProxyAuthorization() ? "Proxy-Authorization" : "Authorization").append(": ").append(auth).append("\r\n");
		int length = (body != null) ? body.size() : 0;
		if (body != null || request.getMethod().equals("PUT") || request.getMethod().equals("POST"))
			head.append("Content-Length: ").append(length).append("\r\n");
		head.append("\r\n");

		OutputStream out = new BufferedOutputStream(output);
		out.write(head.toString().getBytes("ISO-8859-1"));
		if (body != null)
			out.write(body.toByteArray(), 0, length);
		out.flush();

		AgoHttpReply reply;
		do
		{
			reply = (AgoHttpReply)parser.parse();
			if (reply.getStatus() < 0)
				throw new AgoHttpException("Not an HTTP reply: " + reply.getStatusLine());
		}
		while (reply.getStatus() / 100 == 1);	// skip 100 Continue and the like

		boolean keepAlive = !"close".equalsIgnoreCase(reply.getValue(HttpMessage.H_CONNECTION))
			&& reply.getStatusLine().startsWith("HTTP/1.1");
		int status = reply.getStatus();
		if (request.getMethod().equals("HEAD") || status == 204 || status == 304)
			reply.setInputStream(new BodyInputStream(0, false, keepAlive));
		else if ("chunked".equalsIgnoreCase(reply.getValue(HttpMessage.H_TRANSFER_ENCODING)))
			reply.setInputStream(new BodyInputStream(-1, true, keepAlive));
		else if (reply.getContentLength() >= 0)
			reply.setInputStream(new BodyInputStream(reply.getContentLength(), false, keepAlive));
		else
			reply.setInputStream(new BodyInputStream(-1, false, false));	// up to the end of the connection
		return reply;
	}

	public String toString()
	{
		return "connection " + id + " to " + inetaddr + ":" + port;
	}

	/**
	 * The body of a reply: a fixed number of bytes, chunks, or all up to the end
	 * of the connection. At its end, or when closed, the connection is released.
	 */
	private class BodyInputStream extends InputStream
	{
		private InputStream in;
		private long remaining;		// bytes left in the body or current chunk; -1 reads to EOF
		private boolean chunked;
		private boolean reusable;
		private boolean done;

		BodyInputStream(long length, boolean chunked, boolean reusable)
		{
			this.remaining = chunked ? 0 : length;
			this.chunked = chunked;
			this.reusable = reusable;
			this.in = input;	// shared with the parser, which reads the next reply
			if (!chunked && length == 0)
				finish();
		}

		private void finish()
		{
			if (!done)
			{
				done = true;
				release(reusable);
			}
		}

		/** At a chunk boundary: reads the next chunk size; false at the last chunk. */
		private boolean nextChunk() throws IOException
		{
			if (remaining == -2)
				parser.readLine();	// the CRLF after a chunk
			String line = parser.readLine();
			if (line == null)
				throw new IOException("Connection closed in a chunked body");
			int semi = line.indexOf(';');
			long size = Long.parseLong(((semi < 0) ? line : line.substring(0, semi)).trim(), 16);
			if (size == 0)
			{
				String trailer;
				while ((trailer = parser.readLine()) != null && trailer.length() > 0)
					;
				return false;
			}
			remaining = size;
			return true;
		}

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return (n <= 0) ? -1 : (b[0] & 0xff);
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			if (done)
				return -1;
			if (len == 0)
				return 0;
			if (chunked && remaining <= 0 && !nextChunk())
			{
				finish();
				return -1;
			}
			int want = (remaining < 0) ? len : (int)Math.min(len, remaining);
			int n = in.read(b, off, want);
			if (n < 0)
			{
				if (remaining > 0)
					reusable = false;
				finish();
				if (remaining > 0)
					throw new IOException("Connection closed before the end of the body");
				return -1;
			}
			if (remaining >= 0)
			{
				remaining -= n;
				if (remaining == 0)
				{
					if (chunked)
						remaining = -2;	// a chunk ended
					else
						finish();
				}
			}
			return n;
		}

		public int available() throws IOException
		{
			if (done)
				return 0;
			int a = in.available();
			return (remaining > 0) ? (int)Math.min(a, remaining) : (chunked ? 0 : a);
		}

		/** Reads what is left of the body, so that the connection can serve again. */
		public void close() throws IOException
		{
			if (done)
				return;
			if (remaining == -1 && !chunked)
			{
				finish();
				return;
			}
			byte[] skip = new byte[4096];
			try
			{
				while (read(skip, 0, skip.length) >= 0)
					;
			}
			catch (IOException e)
			{
				reusable = false;
				finish();
			}
		}
	}
}
