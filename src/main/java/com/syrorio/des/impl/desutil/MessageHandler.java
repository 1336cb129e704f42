/*
 * Receives build and status messages and copies them line by line into an in-memory buffer and,
 * when present, an output writer and a log writer. The error and warning variants add a prefix and
 * increase a counter. The Throwable variants also print the stack trace, but only to the log.
 * getContent returns everything buffered since the last reset, and reset clears that buffer and
 * both counters.
 */
package com.syrorio.des.impl.desutil;

import com.syrorio.des.impl.build.BuilderListener;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoException;

import java.io.CharArrayWriter;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Collects build and status messages and counts errors and warnings.
 */
public class MessageHandler implements BuilderListener, AgiMessageDisplay
{
	/**
	 * The buffer always exists and receives every line, whether or not out or log is set.
	 */
	private CharArrayWriter m_buf = new CharArrayWriter();
	private PrintWriter	m_bout = new PrintWriter(m_buf);
	private PrintWriter	m_out;
	private PrintWriter	m_log;
	private int			m_warningCount;
	private int			m_errorCount;


	public MessageHandler(OutputStream out, OutputStream log)
	{
		// Both writers are created with autoflush on, so each println reaches the stream
		// immediately.
		this(new PrintWriter(out, true), new PrintWriter(log, true));
	}
	public MessageHandler()
	{
		// The casts choose the PrintWriter constructor; with both writers null, messages go only
		// to the buffer.
		this((PrintWriter) null, (PrintWriter) null);
	}
	/**
	 * @param out	Output where messages should go. Can be null.
	 * @param log	Log for messages and stack traces. Can be null.
	 */
	public MessageHandler(PrintWriter out, PrintWriter log)
	{
		m_out = out;
		m_log = log;
	}
	/**
	 * When build is done.
	 */
	public void buildDone()
	{
	}
	public void displayBuildStatus(String msg)
	{
		displayMessage(msg);
	}
	/**
	 * Display an error message
	 */
	public void displayError(String msg)
	{
		displayMessage("Error: " + msg);
		m_errorCount++;
	}
	public void displayError(Throwable ex)
	{
		// Counts as one error. The exception's message is displayed, and the stack trace goes only
		// to the log.
		displayError(AgoException.getExceptionMessage(ex));
		if (m_log!=null) {
			ex.printStackTrace(m_log);
		}
	}
	public void displayError(Throwable ex, String msg)
	{
		// The caller's text comes first, then a blank line, then the exception message; the error
		// count rises by one.
		displayError(msg + "\n\n" +
			      		 AgoException.getExceptionMessage(ex));
		if (m_log!=null) {
			ex.printStackTrace(m_log);
		}
	}
	/**
	 * Display status message
	 */
	public void displayMessage(String msg)
	{
		// Each line the enumeration yields is printed with println, so every line ends with the
		// writer's line separator in all three targets.
		NewlineEnumeration	ne = new NewlineEnumeration(msg);

		while (ne.hasMoreLines()) {
			String	line = ne.nextLine();
			m_bout.println(line);
			if (m_out!=null) {
				m_out.println(line);
			}
			if (m_log!=null) {
				m_log.println(line);
			}
		}
	}
	public void displayStatus(String msg)
	{
		displayMessage(msg);
	}
	/**
	 * Display a warning message
	 */
	public void displayWarning(String msg)
	{
		displayMessage("Warning: " + msg);
		m_warningCount++;
	}
	public void displayWarning(Throwable ex)
	{
		displayWarning(AgoException.getExceptionMessage(ex));
		if (m_log!=null) {
			ex.printStackTrace(m_log);
		}
	}
	public void displayWarning(Throwable ex, String msg)
	{
		// Same layout as the error variant, but the warning count rises instead.
		displayWarning(msg + "\n\n" +
						AgoException.getExceptionMessage(ex));
		if (m_log!=null) {
			ex.printStackTrace(m_log);
		}
	}
	public void flush()
	{
		m_bout.flush();
		if (m_out!=null) {
			m_out.flush();
		}
		if (m_log!=null) {
			m_log.flush();
		}
	}
	public String getContent()
	{
		// Flushes m_bout first so that everything printed is present in m_buf before it is read.
		m_bout.flush();
		return m_buf.toString();
	}
	public int getErrorCount()
	{
		return m_errorCount;
	}
	public int getWarningCount()
	{
		return m_warningCount;
	}
	/**
	 * Only the buffer and counts are cleared; the out and log writers are left untouched.
	 */
	public void reset()
	{
		resetBuffer();
		resetErrorWarningCounts();
	}
	/**
	 * Reset the content of the message buffer.
	 */
	public void resetBuffer()
	{
		// CharArrayWriter.reset discards the buffered characters but keeps the writer usable for
		// later messages.
		m_buf.reset();
	}
	public void resetErrorWarningCounts()
	{
		m_warningCount = 0;
		m_errorCount = 0;
	}
}
