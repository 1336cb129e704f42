package com.syrorio.srv.jsp;

import com.syrorio.rt.util.CharBuffer;
import com.syrorio.rt.util.CharBufferReader;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
* This class extends BodyContent.
*/
public class AgoBodyContent extends BodyContent
{
	/**
	 * All output goes to this private writer, never to the enclosing writer given to super.
	 */
	private AgoJspWriter m_writer;

	/**
	 * Constructor.
	 *
	 * @param response the servlet response.
	 * @param enclosingWriter the enclosing writer.
	 */
	public AgoBodyContent(ServletResponse response, JspWriter enclosingWriter) throws IOException
	{
		super(enclosingWriter);
		// Requests an unbounded buffer with autoFlush off, so the whole body is held until it is
		// read, written out or cleared.
		m_writer = new AgoJspWriter(response, JspWriter.UNBOUNDED_BUFFER, false);
	}

	/**
	 * Clear the contents of this buffered stream, throwing away all buffered
	 * output to the stream. From the package JspWriter.
	 *
	 */
	public void clear() throws IOException
	{
		m_writer.clear();
	}

	/**
	 * From the package JspWriter.
	 */
	public void clearBuffer() throws IOException
	{
		m_writer.clearBuffer();
	}

	/**
	 * Close the enclosed writer. From package JspWriter.
	 */
	public void close() throws IOException
	{
		// Only the inner writer is closed; the enclosing writer is left open.
		m_writer.close();
	}

	/**
	 * Return a Reader that can be used to read the body from this BodyContent.
	 * From package BodyContent.
	 *
	 * @return the reader for this BodyContent or null.
	 */
	public Reader getReader()
	{
		// Returns null rather than an empty reader when the writer has no char buffer.
		CharBuffer cb = m_writer.getCharBuffer();
		if(cb != null)
		{
			char[] data = cb.toCharArray();
			return new CharBufferReader(data);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Number of remaining bytes in the buffer. From package JspWriter.
	 *
	 * @return the number of remaining bytes of the enclosed writer.
	 */
	public int getRemaining()
	{
		return m_writer.getRemaining();
	}

	/**
	 * Return the BodyContent of the tag, as a String. From package BodyContent.
	 *
	 * @return the result as a String.
	 */
	public String getString()
	{
		// Null, not an empty string, when there is no char buffer.
		CharBuffer cb = m_writer.getCharBuffer();
		if(cb != null)
		{
			return cb.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Writes a line terminator. From package JspWriter.
	 */
	public void newLine() throws IOException
	{
		m_writer.newLine();
	}

	/**
	 * Print a character. From package JspWriter.
	 */
	public void print(char c) throws IOException
	{
		m_writer.print(c);
	}

	/**
	 * Print a double. From package JspWriter.
	 */
	public void print(double d) throws IOException
	{
		m_writer.print(d);
	}

	/**
	 * Print a float. From package JspWriter.
	 */
	public void print(float f) throws IOException
	{
		m_writer.print(f);
	}

	/**
	 * Print an int. From package JspWriter.
	 */
	public void print(int i) throws IOException
	{
		m_writer.print(i);
	}

	/**
	 * Print a long. From package JspWriter.
	 */
	public void print(long l) throws IOException
	{
		m_writer.print(l);
	}

	/**
	 * Print an Object. From package JspWriter.
	 */
	public void print(Object obj) throws IOException
	{
		m_writer.print(obj);
	}

	/**
	 * Print a String. From package JspWriter.
	 */
	public void print(String s) throws IOException
	{
		m_writer.print(s);
	}

	/**
	 * Print a boolean. From package JspWriter.
	 */
	public void print(boolean b) throws IOException
	{
		m_writer.print(b);
	}

	/**
	 * Print a char array. From package JspWriter.
	 */
	public void print(char[] s) throws IOException
	{
		m_writer.print(s);
	}

	/**
	 * Print a newline character. From package JspWriter.
	 */
	public void println() throws IOException
	{
		m_writer.println();
	}

	/**
	 * Print a character with a newline character. From package JspWriter.
	 */
	public void println(char x) throws IOException
	{
		m_writer.println(x);
	}

	/**
	 * Print a double with a newline character. From package JspWriter.
	 */
	public void println(double x) throws IOException
	{
		m_writer.println(x);
	}

	/**
	 * Print a float with a newline character. From package JspWriter.
	 */
	public void println(float x) throws IOException
	{
		m_writer.println(x);
	}

	/**
	 * Print an int with a newline character. From package JspWriter.
	 */
	public void println(int x) throws IOException
	{
		m_writer.println(x);
	}

	/**
	 * Print a long with a newline character. From package JspWriter.
	 */
	public void println(long x) throws IOException
	{
		m_writer.println(x);
	}

	/**
	 * Print an Object with a newline character. From package JspWriter.
	 */
	public void println(Object x) throws IOException
	{
		m_writer.println(x);
	}

	/**
	 * Print a String with a newline character. From package JspWriter.
	 */
	public void println(String x) throws IOException
	{
		m_writer.println(x);
	}

	/**
	 * Print a boolean with a newline character. From package JspWriter.
	 */
	public void println(boolean x) throws IOException
	{
		m_writer.println(x);
	}

	/**
	 * Print a char array with a newline character. From package JspWriter.
	 */
	public void println(char[] x) throws IOException
	{
		m_writer.println(x);
	}

	/**
	 * Write a portion of a character buffer. From package JspWriter.
	 */
	public void write(char[] buf, int start, int length) throws IOException
	{
		m_writer.write(buf, start, length);
	}

	/**
	 * Write the contents of this buffered stream to another Writer.
	 *
	 * @param out the writer to write to.
	 */
	public void writeOut(Writer out) throws IOException
	{
		// Writes nothing when there is no char buffer.
		CharBuffer cb = m_writer.getCharBuffer();
		if(cb != null)
		{
			cb.writeTo(out);
		}
	}

}
