/*
 * Buffers JSP output in a CharBuffer and passes it on to the response's writer. The requested size
 * picks the mode: NO_BUFFER writes straight through, UNBOUNDED_BUFFER never checks capacity, and
 * any other value is a finite buffer sized by getInitBufferSize. Every print and println turns its
 * value into characters and ends in write(char[], int, int), strings going through Writer's
 * default methods. A finite buffer that grows past its capacity is flushed under autoFlush and
 * otherwise throws IOException. After flush, clear fails.
 */
package com.syrorio.srv.jsp;

import com.syrorio.rt.util.CharBuffer;
import com.syrorio.srv.busobj.AgoHttpReplyEvent;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * JspWriter implementation that can be used to wrap the ServletWriter class.
 * The buffer size defaults to 8192.
 */
public class AgoJspWriter extends JspWriter 
                             {

   private ServletResponse   m_response;
   /**
    * Set by the first flush and never reset; clear refuses to discard output once this is true.
    */
   private boolean           m_flushed = false;

   /**
    * Set once close() has been called.
    */
   private boolean           m_closed  = false;
   private Writer            m_writer;
   /**
    * Reused one-character array so printing a char needs no allocation.
    */
   private char[ ]           m_charArrayOne           = new char[1];

   private CharBuffer        m_buf;
   private int               m_bufferKind;
   /**
    * Platform line separator from the system property, appended by newLine and every println.
    */
   private static String     g_linesep                = System.getProperty("line.separator");
   
   private static final int g_defaultBufferSize = 8192;
   
   /**
    * One of the possible values for m_bufferKind
    */
   private final static int  FINITE_BUFFER            = 1;   

   /**
    * @param size requested buffer size, or one of the JspWriter buffer constants
    * @param flush
    */
   public AgoJspWriter(
   		ServletResponse response, 
   		int size, 
   		boolean flush) throws IOException 
		{
		
		// The superclass gets the resolved capacity, which later checks read back as
		// super.bufferSize.
		super(getInitBufferSize(size), flush);		
		m_response = response;
		m_writer = m_response.getWriter();
		
		// The kind is derived from the raw requested size, not the resolved capacity, so
		// DEFAULT_BUFFER becomes a finite 8192-character buffer.
		m_bufferKind = getBufferKind(size);
		
		if (m_bufferKind != NO_BUFFER)
			m_buf = new CharBuffer(super.bufferSize);
   
	}

   private void checkBufferOverflow() throws IOException 
   	{
		// Runs after characters are appended, so the buffer may briefly hold more than its
		// capacity. Example: with capacity 8192 and 8000 buffered, writing 300 gives 8300, which
		// is over, so all 8300 are flushed.
		if (m_bufferKind == FINITE_BUFFER && m_buf.size() > super.bufferSize) 
		{
			if (!super.autoFlush) 
			{
			throw new IOException(JspResources.getIC().buildMessage(
				JspResources.JSPWRITER_BUFFER_OVERFLOW,
				Integer.toString(super.bufferSize),
				null));			
			}
			flush();
		}
   }

   public void clear() throws IOException {

		// After a flush, part of the output has already gone to the client, so discarding the
		// buffer is refused.
		if (m_flushed) {
			throw new IOException(JspResources.getString(JspResources.WRITER_ALREADY_FLUSHED));
		}
		clearBuffer();
   }

   public void clearBuffer() throws IOException {		

		AgoHttpReplyEvent repevt;

		repevt = AgoHttpReplyEvent.getReplyEvent(m_response);
		if (repevt.agentDebug(2)) {
			repevt.dp("AgoJspWriter.clearBuffer called");
		}
		if (m_bufferKind == NO_BUFFER) {
			return;
		}
		m_buf.reset();
   }

   public void close() throws IOException {
		
		AgoHttpReplyEvent repevt;

		repevt = AgoHttpReplyEvent.getReplyEvent(m_response);
		if (repevt.agentDebug(2)) {
			repevt.dp(new StringBuffer("AgoJspWriter.close called m_closed=")
				.append(m_closed)
				.toString());
		}
		// Repeated calls are no-ops. When the reply event reports it is locked, the underlying
		// writer is flushed but left open.
		if (m_closed) {
			return;
		}
		flush();
		if (!repevt.getLocked()) {
			m_writer.close();
		}
		m_closed = true;  
   }

   public void flush() throws IOException {

		AgoHttpReplyEvent repevt;

		repevt = AgoHttpReplyEvent.getReplyEvent(m_response);
		if (repevt.agentDebug(2)) {
			repevt.dp("AgoJspWriter.flush called");
		}
		flushBuffer();
		m_writer.flush();
		// Marked flushed even when the buffer was empty, which still blocks a later clear.
		m_flushed = true;
   }

   protected void flushBuffer() throws IOException 
   	{		

		if (m_bufferKind == NO_BUFFER) 
		{
			return;
		}
		if (m_buf.size() > 0) 
		{
			// Copies buffered characters to the underlying writer without flushing it; flush adds
			// that step.
			m_buf.writeTo(m_writer);
			m_buf.reset();
		}
   }

   

   // --- Convenience methods ---

   private int getBufferKind(int userSize) {
		switch (userSize) 
		{
			case JspWriter.UNBOUNDED_BUFFER: 
				return JspWriter.UNBOUNDED_BUFFER;
			case JspWriter.NO_BUFFER: 
				return JspWriter.NO_BUFFER;
		}
		// Any size other than the two JspWriter constants, including DEFAULT_BUFFER and other
		// negatives, is a finite buffer.
		return FINITE_BUFFER;
	}	

   protected CharBuffer getCharBuffer() {
		return m_buf;
   }

   private static int getInitBufferSize(int userSize) 
   	{

		// DEFAULT_BUFFER, UNBOUNDED_BUFFER and any other negative all start at 8192 characters; a
		// positive size is used as given.
		if (userSize == JspWriter.DEFAULT_BUFFER
			|| userSize == JspWriter.UNBOUNDED_BUFFER 
			|| userSize < 0) 
		{
			return g_defaultBufferSize;			
		}
	
		if (userSize == NO_BUFFER)
			return 0;
		
		return userSize;

   }

   public int getRemaining() 
   	{
   		int rez = 0;
 
   		switch (m_bufferKind) 
		{
			case JspWriter.UNBOUNDED_BUFFER: 
				return Integer.MAX_VALUE;
			case JspWriter.NO_BUFFER: 
				return 0;
		}
		
		// For a finite buffer, capacity minus characters held.
		return super.bufferSize - m_buf.size();
	}

   public void newLine() throws IOException {

		write(g_linesep);
   }

   public void print(char c) throws IOException 
   	{
   		m_charArrayOne[0] = c;
		write(m_charArrayOne, 0, 1);
	}

   public void print(double d) throws IOException 
   	{
   		write(String.valueOf(d));
	}

   public void print(float f) throws IOException 
   	{
   		write(String.valueOf(f));
	}

   public void print(int i) throws IOException 
   	{
   		write(String.valueOf(i));
	}

   public void print(long l) throws IOException 
   	{
   		write(String.valueOf(l));
   }

   public void print(Object obj) throws IOException 
   	{
   		if (obj == null)
   			obj = "null";
		write(obj.toString());
	}

   public void print(String s) throws IOException 
   	{
   		if (s == null)
   			s = "null";
		write(s);
   }

   public void print(boolean b) throws IOException 
   	{
   		write(b ? "true" : "false");
   }

   public void print(char s[]) throws IOException {
		write(s, 0, s.length);
   }

   public void println() throws IOException {
		write(g_linesep);
   }

   public void println(char x) throws IOException 
   	{
   		m_charArrayOne[0] = x;
		write(m_charArrayOne, 0, 1);
		write(g_linesep);
   }

   public void println(double x) throws IOException 
   	{
   		write(String.valueOf(x));
		write(g_linesep);
   }

   public void println(float x) throws IOException 
   	{
   		write(String.valueOf(x));
		write(g_linesep);
   }

   public void println(int x) throws IOException 
   	{
   		write(String.valueOf(x));
		write(g_linesep);
   }

   public void println(long x) throws IOException 
   	{
   		write(String.valueOf(x));
		write(g_linesep);
   }

   public void println(Object x) throws IOException 
   	{
   		if (x == null)
   			x = "null";
		write(x.toString());
		write(g_linesep);
	}

   public void println(String x) throws IOException 
   	{
   		if (x == null)
   			x = "null";
		write(x);
		write(g_linesep);
   }

   public void println(boolean x) throws IOException 
   	{
   		write(x ? "true" : "false");
		write(g_linesep);
	}

   public void println(char x[]) throws IOException 
   	{
		write(x, 0, x.length);
		write(g_linesep);
	}

   public void write(
   		char buf[], 
   		int start, 
   		int length) throws IOException 
		{		

		AgoHttpReplyEvent repevt;

		repevt = AgoHttpReplyEvent.getReplyEvent(m_response);
		if (repevt.agentDebug(5)) 
		{
			repevt.dp(new StringBuffer("AgoJspWriter.write(\"")
				.append(new String(buf, start, length))
				.append("\")")
				.toString());
		}		
		// Unbuffered output bypasses the CharBuffer and the overflow check entirely.
		if (m_bufferKind == JspWriter.NO_BUFFER) 
		{
			m_writer.write(buf, start, length);
			return;
		}
		m_buf.write(buf, start, length);
		checkBufferOverflow();
		
   }
}
