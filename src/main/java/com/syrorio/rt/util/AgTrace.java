package com.syrorio.rt.util;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
  Utility for rudimentary debugging/tracing.
  
  While the code that uses the AgTrace class is <em>shipped</em> with the
  runtime, obviously it has no effect unless the trace flags are set up.
  <p>
  
  Tracing can be enabled/disabled programmatically via setDebugFlag, or via
  Java -D switches.
  
  The trace flags in effect are specified at the time the AgTrace class is
  loaded.
  
  Format of the AG_TRACE java -D command is: java -DAG_TRACE=<option> <program name>, where
  <option> is one or more instances of the following: "dest=<arg>" followed by an optional ",ts".
  <ul>
      <li> dest=<file>: Directs debug output to <file>
      <li> dest=out:    Directs debug output to standard output
      <li> dest=err:    Directs debug output to standard error
  </ul>
  <b>Note:</b> When "dest" is not specified, no output is produced.
  
  <ul>
  	  <li> ts:	  A timestamp will be prepended to all output lines
  	  <li> threads: The thread that produced the output will be emitted
  </ul>
  
  <code>
  <pre>
  Examples:
  
  java -DAG_TRACE="dest=c:\temp\trace.out,ts" sssw.TrialClient
  
  java -DAG_TRACE="dest=out" sssw.TrialClient
  
  java -DAG_TRACE="dest=out,ts,threads" sssw.TrialClient
  </pre>
  </code>
*/
public class AgTrace
{
	// bits indicating the debug destination, if any.
	
	private static final int AG_TRACE_DEST_NOWHERE = 0;
	/**
	 * Compared as exact codes in switch statements, never combined.
	 */
	private static final int AG_TRACE_DEST_STDOUT = 1;
	private static final int AG_TRACE_DEST_STDERR = 2;
	private static final int AG_TRACE_DEST_FILE = 3;

	// debug destination and stream.
	
	private static int g_traceDest;
	/**
	 * Opened only for a file destination; stays null for out and err.
	 */
	private static PrintStream g_traceStream = null;
	
	// debugging is performed when any of these flags is true.
	
	private static boolean g_debugFlag = false;
	private static boolean g_threadFlag = false;
	private static boolean g_timestampFlag = false;
	
	// array mapping month numbers to month names
	
	private static final String[] g_monthNames = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

	/** produces trace output matching pattern "SSSW-D xxxxx" 
	 */			
	private static final String AG_TRACETYPE_DEBUG = "SSSW-D ";
	private static final String AG_TRACETYPE_INFO = "SSSW-I ";
	private static final String AG_TRACETYPE_WARNING = "SSSW-W ";
	private static final String AG_TRACETYPE_ERROR = "SSSW-E ";
	private static final String AG_TRACETYPE_USER = "SSSW-U ";

	// static initializer run when the AgTrace class is loaded
	
	static
	{
		// Read once at class load. Any value, even one with no dest, turns on the debug flag, but
		// output then goes nowhere.
		String traceSpec = System.getProperty("AG_TRACE");
		
		if (traceSpec != null)
		{
			g_debugFlag = true;

			StringTokenizer st = new StringTokenizer(traceSpec, ",");
    
			while (st.hasMoreTokens())
			{
				String tok = st.nextToken();
				// An empty "dest=" is ignored, and a later dest token replaces an earlier one.
				if (tok.startsWith("dest=") && (tok.length() > 5))
				{
					String astr = tok.substring(5);

					// "out" and "err" are reserved names; anything else is taken as a file path.
					if (astr.equals("out"))
					{
						g_traceDest = AG_TRACE_DEST_STDOUT;
						continue;
					}
					else if (astr.equals("err"))
					{
						g_traceDest = AG_TRACE_DEST_STDERR;
						continue;
					}
					
					FileOutputStream fos = null;
					try
					{
						// FileOutputStream truncates an existing file of that name.
						g_traceStream = new PrintStream(new FileOutputStream(astr));
						
						g_traceDest = AG_TRACE_DEST_FILE;
					}
					catch (Exception e)
					{
						System.err.println("ERROR: " + 
							"AgTrace: failed to open trace file <" + 
							astr + ">");
						// Turns debug output off. Later dest tokens do not turn it back on; only
						// setDebugFlag does.
						g_debugFlag=false;
					}
				}
				else if (tok.equals("ts"))
				{
					// Java -DAG_TRACE=ts, turn on time stamping
					AgTrace.setTimestampFlag(true);
				}
				else if (tok.equals("threads"))
				{
					// Java -DAG_TRACE=threads, turn on thread names
					AgTrace.setThreadFlag(true);
				}
			}
		}
	}

	/** Trace debugging information.  Output is only produced when
	 * debugging is enabled (g_debugFlag is true).
	 */
	
    static public void debug(String method, String msg)
	{
		// Only debug checks g_debugFlag. dumpEx and printStackTrace write whenever a destination
		// is set.
		if (g_debugFlag)
		{
			AgTrace.trace(AgTrace.AG_TRACETYPE_DEBUG,method,msg);
		}
	}

	/**
	 * Print the exception's stack trace to the trace destination.
	 */
	public static void dumpEx(Throwable ex)
	{
		if (ex!=null)
		{
			switch (g_traceDest)
			{
			case AG_TRACE_DEST_STDOUT:
				ex.printStackTrace(System.out);
				break;
			case AG_TRACE_DEST_STDERR:
				ex.printStackTrace(System.err);
				break;
			case AG_TRACE_DEST_FILE:
				if (g_traceStream != null)
				{
					ex.printStackTrace(g_traceStream);
				}
				break;
			}
		}
	}

	/** Return the supplied argument <code>o</code> as a string.  If <code>o</code> is
	 * a null pointer, then the string "NULL" is returned.  Otherwise the string
	 * value is returned enclosed in angle brackets <>.
	 */
	 
	public static String getString(Object o)
	{
		return (o==null ? "NULL" : ("<" + o.toString() + ">"));
	}

	/** Returns a timestamp string in the form dd-MMM-yyyy hh:mm:ss.SSS for
	 *  the current time.
	 */
	 
	public static String getTimestamp()
	{
		String ret_string;
		GregorianCalendar greg = new GregorianCalendar();
		StringBuffer sb = new StringBuffer();
		int year = greg.get(Calendar.YEAR);
		int month = greg.get(Calendar.MONTH);
		int date = greg.get(Calendar.DATE);
		// HOUR is the 12-hour field (0 to 11) and no AM/PM marker follows, so 13:05 and 01:05 both
		// print as 01:05.
		int hour = greg.get(Calendar.HOUR);
		int minute = greg.get(Calendar.MINUTE);
		int second = greg.get(Calendar.SECOND);
		int millisecond = greg.get(Calendar.MILLISECOND);

		/* Put together the date portion:  */

		if (date < 10)
			sb.append("0");
		sb.append(date);
		sb.append("-");
		// MONTH is zero-based, so 0 maps to "Jan". Anything outside 0 to 11 prints "XXX".
		sb.append((month>=0 && month<=11 ? g_monthNames[month] : "XXX"));
		sb.append("-");
		sb.append(year);

		/* Put together to time portion:  */

		sb.append(" ");
		if (hour < 10)
			sb.append("0");
		sb.append(hour);
		sb.append(":");
		if (minute < 10)
			sb.append("0");
		sb.append(minute);
		sb.append(":");
		if (second < 10)
			sb.append("0");
		sb.append(second);
		sb.append(".");
		// Pads milliseconds to three digits: 7 becomes "007" and 45 becomes "045".
		if (millisecond < 100)
			sb.append("0");
		if (millisecond < 10)
			sb.append("0");
		sb.append(millisecond);
		
		ret_string = sb.toString();
		return ret_string;
	}

	/** Print a stack trace to the trace output stream.
	 */
	
    static public void printStackTrace(Throwable th)
	{
		// Reaches only the file destination. With out or err the stream is null and nothing
		// prints.
		if (th!=null && g_traceStream != null)
		{
			th.printStackTrace(g_traceStream);
		}
	}

	/** Turns recording of debugging messages on or off.
	 */
	 
    public static void setDebugFlag(boolean on)
	{
		g_debugFlag=on;
	}

	/** Turns inclusion of the current thread on or off.
	 * When true, the current thread's name is included with
	 * every trace output string.
	 */
	
    public static void setThreadFlag(boolean on)
	{
		g_threadFlag=on;
	}

	/** Turns inclusion of timestamp on or off.
	 */
	 
    public static void setTimestampFlag(boolean on)
	{
		g_timestampFlag=on;
	}

	static private void trace(String t, String method, String msg)
	{
		StringBuffer sb = new StringBuffer(t);
		
		// if current thread and/or timestamp flags are specified,
		// append the timestamp and/or thread name after the trace type.
		// Note that if neither is specified, nothing is added.

		if (g_timestampFlag)
		{
			sb.append(getTimestamp());
			sb.append(" ");
		}

		if (g_threadFlag)
		{
			String tname = Thread.currentThread().getName();
			sb.append(tname);
			sb.append(" ");
		}

		// The type prefix already ends in a space, so a plain line reads "SSSW-D  method msg",
		// with two spaces.
		sb.append(" ");
		sb.append(method);
		sb.append(" ");
		sb.append(msg);

		switch (g_traceDest)
		{
			case AG_TRACE_DEST_STDOUT:
				System.out.println(sb.toString());
				break;
			case AG_TRACE_DEST_STDERR:
				System.err.println(sb.toString());
				break;
			case AG_TRACE_DEST_FILE:
				if (g_traceStream != null)
				{
					g_traceStream.println(sb.toString());
				}
				break;
			// AG_TRACE_DEST_NOWHERE lands here, and the built line is dropped.
			default:
				break;
		}
	}
}
