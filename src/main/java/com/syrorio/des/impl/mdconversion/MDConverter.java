/*
 * Runs a metadata upgrade by loading a converter class by name, instantiating it, giving it a
 * message handler and calling its upgrade. The public upgrade overloads wrap a Writer or
 * OutputStream into a PrintWriter and then a MessageHandler before reaching executeUpgrade. It
 * also offers two string-substitution helpers.
 */
package com.syrorio.des.impl.mdconversion;

import com.syrorio.des.impl.desutil.MessageHandler;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;


public class MDConverter {

	public static final int FORM = 1;
	public static final int VIEW = 2;
	public static final int AGENT = 3;
	public static final int PAGEDIR = 4;
	public static final int JARDIR = 5;

	/**
	 * The class needs a public no-argument constructor and must implement PvMDConverter. A missing
	 * class, a failed instantiation or a failed cast is wrapped as
	 * AgoUnrecoverableSystemException.
	 */
	private static boolean executeUpgrade(MetaData md, String converterClassName, Object[] params, MessageHandler handler) throws AgoException {
		try {
			Class clas = Class.forName(converterClassName);
			PvMDConverter converter = (PvMDConverter)clas.newInstance();
			converter.setMessageHandler(handler);
			return converter.upgrade(md, params);
		}
		catch(AgoException ae) {
			// these exceptions are passed on without wrapping
			throw ae;
		}
		catch(Exception e) {
			throw new AgoUnrecoverableSystemException(e, "Exception invoking converter " + converterClassName);
		}
	}

	private static boolean executeUpgrade(MetaData md, String converterClassName, Object[] params, PrintWriter msg) throws AgoException {
		return executeUpgrade(md, converterClassName, params, new MessageHandler(msg, null));
	}

	/**
	 * Replaces every occurrence of orig with rep.
	 */
	public static final String replace(String str, String orig, String rep) {
		int origLen = orig.length();
		int i;
		// Each pass searches again from the start of the string, e.g. replace("a.b.c", ".", "/")
		// gives "a/b/c".
		while ((i=str.indexOf(orig)) != -1) {
			str = new StringBuffer(str.substring(0, i)).append(rep).append( str.substring(i+origLen)).toString();
		}
		return str;
	}

	/**
	 * similar to replace above, but it will only match on a Java token
	 * (similar to \b in regular expressions).
	 */
	public static final String replaceJavaIdentifier(String str, String orig, String rep) {
		int origLen = orig.length();
		int i = -1;
		char prev, after;
		boolean start, stop;
		// A hit counts only if the characters on both sides are not Java identifier parts, or it
		// is at the string's edge. So replacing "foo" with "bar" in "foo.food(foo)" gives
		// "bar.food(bar)". After a replacement the search resumes past the inserted text.
		while ((i=str.indexOf(orig, i+1)) != -1) {
			start = true;
			if (i > 0) {
				prev = str.charAt(i-1);
				start = !Character.isJavaIdentifierPart(prev);
			}
			stop = true;
			if (i + origLen < str.length()) {
				after = str.charAt(i + origLen);
				stop = !Character.isJavaIdentifierPart(after);
			}
			if (start && stop) {
				str = new StringBuffer(str.substring(0, i)).append(rep).append( str.substring(i+origLen)).toString();
				i += rep.length();
			}
		}
		return str;
	}

	public static boolean upgrade(MetaData md, String converterClassName, Object[] params, MessageHandler msg) throws AgoException {
		return executeUpgrade(md, converterClassName, params, msg);
	}

	public static boolean upgrade(MetaData md, String converterClassName, Object[] params, OutputStream msg) throws AgoException {
		PrintWriter secondaryMsg = null;
		if(msg != null) {
			// Autoflush is on, so each println reaches the stream at once. A null stream passes a
			// null writer to MessageHandler.
			secondaryMsg = new PrintWriter(msg, true);
		}
		return executeUpgrade(md, converterClassName, params, secondaryMsg);
	}

	public static boolean upgrade(MetaData md, String converterClassName, Object[] params, Writer msg) throws AgoException {
		PrintWriter secondaryMsg = null;
		// An existing PrintWriter is reused as-is rather than wrapped again.
		if(msg instanceof PrintWriter) {
			secondaryMsg = (PrintWriter)msg;
		}
		else if(msg != null) {
			secondaryMsg = new PrintWriter(msg, true);
		}

		return executeUpgrade(md, converterClassName, params, secondaryMsg);
	}
}
